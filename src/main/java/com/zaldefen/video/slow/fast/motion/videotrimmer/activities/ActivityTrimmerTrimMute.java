package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoTrimMute;

/**
 * Activity to trim the selected video (AppFlags.activityType 11) or trim it and drop its sound
 * (12).
 */
public class ActivityTrimmerTrimMute extends ActivityTrimmerFlip {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAddAudioButton.setVisibility(View.GONE);
	}

	/** No sound to choose: Save starts the export at once. */
	@Override
	public void DoneWithselectAudio() {
		generateCorrectVideoService();
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoTrimMute.class);
		intent.putExtra("isOrignalSound", AppFlags.activityType == 11);
		return intent;
	}
}
