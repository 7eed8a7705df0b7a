package com.zaldefen.video.slow.fast.motion.mycreations.trimmute;

import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.MyCreationsMediaModelMergeVideo;

/**
 * Row model for this creations screen's list: the same url and status as the merge-video model.
 */
public class MyCreationsMediaModelTrimMute extends MyCreationsMediaModelMergeVideo {

	public MyCreationsMediaModelTrimMute(String url, boolean status) {
		super(url, status);
	}
}
