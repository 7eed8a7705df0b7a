/*
 * Fills the shared AdapterMyCreations with slow-fast rows and sends its deleteVideo hook to the
 * static method of ActivitySlowFastCreations, passing only the file path.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.slowfast;

import android.content.Context;

import com.zaldefen.video.slow.fast.motion.mycreations.AdapterMyCreations;

import java.util.ArrayList;

/**
 * Two-column grid of the videos of ActivitySlowFastCreations; delete goes to that screen.
 */
public class AdapterGridView_MyCreationsSlowFast extends AdapterMyCreations<MyCreationsMediaModelSlowFast> {

	public AdapterGridView_MyCreationsSlowFast(Context context, int layoutId, ArrayList<MyCreationsMediaModelSlowFast> list) {
		super(context, layoutId, list);
	}

	@Override
	protected void deleteVideo(String path) {
		// The list adapter makes the same call, so both layouts delete alike.
		ActivitySlowFastCreations.deleteVideo(path);
	}
}
