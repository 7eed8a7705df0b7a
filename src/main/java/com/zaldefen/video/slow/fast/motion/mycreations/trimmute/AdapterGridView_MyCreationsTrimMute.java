/*
 * Fills the shared AdapterMyCreations with trim-mute rows and sends its deleteVideo hook to the
 * static method of ActivityTrimMuteCreations, passing only the file path.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.trimmute;

import android.content.Context;

import com.zaldefen.video.slow.fast.motion.mycreations.AdapterMyCreations;

import java.util.ArrayList;

/**
 * Two-column grid of the videos of ActivityTrimMuteCreations; delete goes to that screen.
 */
public class AdapterGridView_MyCreationsTrimMute extends AdapterMyCreations<MyCreationsMediaModelTrimMute> {

	public AdapterGridView_MyCreationsTrimMute(Context context, int layoutId, ArrayList<MyCreationsMediaModelTrimMute> list) {
		super(context, layoutId, list);
	}

	@Override
	protected void deleteVideo(String path) {
		// The list adapter makes the same call, so both layouts delete alike.
		ActivityTrimMuteCreations.deleteVideo(path);
	}
}
