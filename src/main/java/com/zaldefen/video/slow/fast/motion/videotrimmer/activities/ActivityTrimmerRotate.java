/*
 * Adds a rotation choice to the shared trim screen. mAddAudioButton opens a four-option dialog,
 * and the chosen angle is shown in mTextRotation. The intent from the parent's createServiceIntent
 * is then pointed at ServiceVideoRotate and carries that angle.
 */
package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoRotate;

/** Activity to trim and rotate the video selected by the user. */
public class ActivityTrimmerRotate extends ActivityTrimmerFlip {
	/**
	 * ROTATE_IDS and DEGREES are parallel, so the button at index i means DEGREES[i]; reorder both
	 * together.
	 */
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
				// If the current angle matches no entry, index 0 stays pre-checked.
				int checked = 0;
				for (int i = 0; i < DEGREES.length; i++) {
					if (DEGREES[i] == degrees)
						checked = i;
				}
				showOptionDialog(R.layout.rotate_dialog, R.id.rotateGroup, R.id.rotate_done,
						ROTATE_IDS, null, checked, new OnOptionChosen() {

							@Override
							public void onOptionChosen(int index) {
								degrees = DEGREES[index];
								mTextRotation.setText("Rotation=" + degrees);
							}
						});
			}
		});
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoRotate.class);
		// This is always a value from DEGREES, and it is 0 unless the user picked another.
		intent.putExtra("rotation", degrees);
		return intent;
	}
}
