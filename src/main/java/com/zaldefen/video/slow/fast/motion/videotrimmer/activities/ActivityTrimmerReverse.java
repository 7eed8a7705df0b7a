package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldefen.video.slow.fast.motion.services.ServiceVideoReverse;

/** Activity to trim the selected video and play it backwards. */
public class ActivityTrimmerReverse extends ActivityTrimmerFlip {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAddAudioButton.setVisibility(View.GONE);
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoReverse.class);
		// This service names the sound choice "isOriginal", and copies the original sound
		// forward from "startTime" (ms), the start of the range.
		intent.putExtra("isOriginal", isOriginal);
		intent.putExtra("startTime", startTime);
		return intent;
	}
}
