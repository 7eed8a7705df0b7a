/*
 * Holds one merged-video entry: a file path with a status flag, or any object through the
 * single-argument constructor.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo;

public class MyCreationsMediaModelMergeVideo {

	public String url = null;
	public boolean status = false;
	public Object obj;

	public MyCreationsMediaModelMergeVideo(Object obj) {
		this.obj = obj;
	}

	public MyCreationsMediaModelMergeVideo(String url, boolean status) {
		this.url = url;
		this.status = status;
	}

	public Object getObj() {
		return obj;
	}
}
