/*
 * Hands every row's views, thumbnail, play and share to AdapterMyCreations; the only piece added
 * here is where a delete tap goes.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio;

import android.content.Context;

import com.zaldefen.video.slow.fast.motion.mycreations.AdapterMyCreations;

import java.util.ArrayList;

/**
 * Two-column grid of the videos of ActivityReverseAddAudioCreations; delete goes to that screen.
 */
public class AdapterGridView_MyCreationsReverseAddAudio extends AdapterMyCreations<MyCreationsMediaModelReverseAddAudio> {

	/**
	 * The grid layout gets square tiles sized from the screen, so context must be an Activity.
	 */
	public AdapterGridView_MyCreationsReverseAddAudio(Context context, int layoutId, ArrayList<MyCreationsMediaModelReverseAddAudio> list) {
		super(context, layoutId, list);
	}

	@Override
	protected void deleteVideo(String path) {
		// A static call, so this adapter holds no reference to the screen.
		ActivityReverseAddAudioCreations.deleteVideo(path);
	}
}
