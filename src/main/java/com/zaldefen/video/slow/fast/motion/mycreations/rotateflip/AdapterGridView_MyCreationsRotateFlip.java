/*
 * Fills the shared AdapterMyCreations with rotate-flip rows and sends its deleteVideo hook to the
 * static method of ActivityRotateFlipCreations, passing only the file path.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.rotateflip;

import android.content.Context;

import com.zaldefen.video.slow.fast.motion.mycreations.AdapterMyCreations;

import java.util.ArrayList;

/**
 * Two-column grid of the videos of ActivityRotateFlipCreations; delete goes to that screen.
 */
public class AdapterGridView_MyCreationsRotateFlip extends AdapterMyCreations<MyCreationsMediaModelRotateFlip> {

	public AdapterGridView_MyCreationsRotateFlip(Context context, int layoutId, ArrayList<MyCreationsMediaModelRotateFlip> list) {
		super(context, layoutId, list);
	}

	@Override
	protected void deleteVideo(String path) {
		// The list adapter makes the same call, so both layouts delete alike.
		ActivityRotateFlipCreations.deleteVideo(path);
	}
}
