package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoSlowFast;

/**
 * Activity to trim the selected video and slow it down or speed it up; the "vidType" extra
 * ("slow" or "fast") picks which.
 */
public class ActivityTrimmerSlowFast extends ActivityTrimmerFlip {
	private static final int[] SPEED_IDS = { R.id.speed1, R.id.speed2, R.id.speed3 };
	// ServiceVideoSlowFast reads a negative speed as a slow-down factor: -2.0 plays at 1/2x.
	private static final double[] SLOW_SPEEDS = { -2.0, -3.0, -4.0 };
	private static final double[] FAST_SPEEDS = { 2.0, 3.0, 4.0 };
	double[] speeds;
	double speedValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speeds = "fast".equals(getIntent().getStringExtra("vidType")) ? FAST_SPEEDS
				: SLOW_SPEEDS;
		speedValue = speeds[0];
		mTextRotation.setText("Speed=" + speedName(speedValue));

		mAddAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String[] names = new String[speeds.length];
				int checked = 0;
				for (int i = 0; i < speeds.length; i++) {
					names[i] = speedName(speeds[i]);
					if (speeds[i] == speedValue)
						checked = i;
				}
				showOptionDialog(R.layout.speed_dialog, R.id.speedGroup, R.id.speed_done,
						SPEED_IDS, names, checked, new OnOptionChosen() {

							@Override
							public void onOptionChosen(int index) {
								speedValue = speeds[index];
								mTextRotation.setText("Speed=" + speedName(speedValue));
							}
						});
			}
		});
	}

	/** 2.0 shows as "2x", -2.0 as "1/2x". */
	static String speedName(double speed) {
		if (speed < 0)
			return "1/" + (int) -speed + "x";
		return (int) speed + "x";
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoSlowFast.class);
		// A double: the service reads an int or float extra as 1.0.
		intent.putExtra("speedValue", speedValue);
		return intent;
	}
}
