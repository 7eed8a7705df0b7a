package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoRotate;

/** Activity to trim and rotate the video selected by the user. */
public class ActivityTrimmerRotate extends ActivityTrimmerFlip {
	private static final int[] ROTATE_IDS = { R.id.rotate0, R.id.rotate90,
			R.id.rotate180, R.id.rotate270 };
	// The only angles ServiceVideoRotate knows.
	private static final int[] DEGREES = { 0, 90, 180, 270 };
	int degrees = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextRotation.setText("Rotation=0");

		mAddAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(ActivityTrimmerRotate.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.rotate_dialog);
				final RadioGroup group = (RadioGroup) dialog
						.findViewById(R.id.rotateGroup);
				for (int i = 0; i < DEGREES.length; i++) {
					if (DEGREES[i] == degrees)
						group.check(ROTATE_IDS[i]);
				}
				dialog.findViewById(R.id.rotate_done).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								for (int i = 0; i < ROTATE_IDS.length; i++) {
									if (group.getCheckedRadioButtonId() == ROTATE_IDS[i])
										degrees = DEGREES[i];
								}
								mTextRotation.setText("Rotation=" + degrees);
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoRotate.class);
		intent.putExtra("rotation", degrees);
		return intent;
	}
}
