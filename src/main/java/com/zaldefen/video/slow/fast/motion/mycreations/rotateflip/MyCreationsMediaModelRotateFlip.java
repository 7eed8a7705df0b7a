package com.zaldefen.video.slow.fast.motion.mycreations.rotateflip;

import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.MyCreationsMediaModelMergeVideo;

/**
 * Row model for this creations screen's list: the same url and status as the merge-video model.
 */
public class MyCreationsMediaModelRotateFlip extends MyCreationsMediaModelMergeVideo {

	public MyCreationsMediaModelRotateFlip(String url, boolean status) {
		super(url, status);
	}
}
