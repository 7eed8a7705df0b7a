package com.zaldefen.video.slow.fast.motion.mycreations.slowfast;

import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.MyCreationsMediaModelMergeVideo;

/**
 * Row model for this creations screen's list: the same url and status as the merge-video model.
 */
public class MyCreationsMediaModelSlowFast extends MyCreationsMediaModelMergeVideo {

	public MyCreationsMediaModelSlowFast(String url, boolean status) {
		super(url, status);
	}
}
