package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
				final Dialog dialog = new Dialog(ActivityTrimmerSlowFast.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.speed_dialog);
				final RadioGroup group = (RadioGroup) dialog
						.findViewById(R.id.speedGroup);
				for (int i = 0; i < SPEED_IDS.length; i++) {
					RadioButton r = (RadioButton) dialog.findViewById(SPEED_IDS[i]);
					r.setText(speedName(speeds[i]));
					r.setChecked(speeds[i] == speedValue);
				}
				dialog.findViewById(R.id.speed_done).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								for (int i = 0; i < SPEED_IDS.length; i++) {
									if (group.getCheckedRadioButtonId() == SPEED_IDS[i])
										speedValue = speeds[i];
								}
								mTextRotation.setText("Speed=" + speedName(speedValue));
								dialog.dismiss();
							}
						});
				dialog.show();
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
