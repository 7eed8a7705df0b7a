/*
 * Holds one video's file path for the video grid, together with status and flag booleans, or holds
 * an arbitrary object through the second constructor.
 */
package com.zaldefen.video.slow.fast.motion.videogallery;

public class CustomList_VideoItem {
	boolean flag = false;
	Object obj;
	public boolean status = false;
	public String url = null;
	public CustomList_VideoItem(String url, boolean status,boolean flag) {
		this.status = status;
		this.url = url;
		this.flag=flag;
	}

	/**
	 * Leaves url null, whereas AdapterVideoItem is given entries built with the path constructor.
	 */
	public CustomList_VideoItem(Object obj, boolean flag) {
		this.obj = obj;
		this.flag = flag;
	}

	public boolean getFlag() {
		return this.flag;
	}

	public Object getObj() {
		return this.obj;
	}

}
