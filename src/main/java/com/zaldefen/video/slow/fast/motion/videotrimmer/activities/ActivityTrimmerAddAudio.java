package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldefen.video.slow.fast.motion.services.ServiceVideoAddAudio;

/**
 * Activity to trim the selected video and give it music from ActivitySelectAudio, chosen in the
 * sound dialog that Save opens.
 */
public class ActivityTrimmerAddAudio extends ActivityTrimmerFlip {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAddAudioButton.setVisibility(View.GONE);
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoAddAudio.class);
		return intent;
	}
}
