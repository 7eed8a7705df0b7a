package com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo;

import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files.MediaItem;

/**
 * One file of the merge-audio list: the same path and length as the audio list's item.
 */
public class MediaItemMergeAudio extends MediaItem {

	public MediaItemMergeAudio(String path, long duration) {
		super(path, duration);
	}
}
