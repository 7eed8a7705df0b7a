package com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio;

import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.MyCreationsMediaModelMergeVideo;

/**
 * Row model for this creations screen's list: the same url and status as the merge-video model.
 */
public class MyCreationsMediaModelReverseAddAudio extends MyCreationsMediaModelMergeVideo {

	public MyCreationsMediaModelReverseAddAudio(String url, boolean status) {
		super(url, status);
	}
}
