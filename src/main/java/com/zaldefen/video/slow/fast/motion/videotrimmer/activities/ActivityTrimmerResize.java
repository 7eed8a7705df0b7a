package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoResize;

/** Activity to trim the selected video and scale its picture up or down. */
public class ActivityTrimmerResize extends ActivityTrimmerFlip {
	private static final int[] SIZE_IDS = { R.id.size5, R.id.size4, R.id.size3,
			R.id.size2, R.id.size1_5, R.id.size1, R.id.sizeMinus1_5,
			R.id.sizeMinus2, R.id.sizeMinus3, R.id.sizeMinus4, R.id.sizeMinus5 };
	// The only factors ServiceVideoResize knows: a positive one enlarges, a negative one shrinks.
	private static final double[] SIZES = { 5, 4, 3, 2, 1.5, 1, -1.5, -2, -3, -4,
			-5 };
	double selectedSize = 1;
	int videoWidth, videoHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextRotation.setText("Size=" + sizeName(selectedSize));

		mAddAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String[] names = new String[SIZES.length];
				int checked = 0;
				for (int i = 0; i < SIZES.length; i++) {
					names[i] = sizeName(SIZES[i]);
					if (SIZES[i] == selectedSize)
						checked = i;
				}
				showOptionDialog(R.layout.resize_dialog, R.id.resizeGroup, R.id.resize_done,
						SIZE_IDS, names, checked, new OnOptionChosen() {

							@Override
							public void onOptionChosen(int index) {
								selectedSize = SIZES[index];
								mTextRotation.setText("Size=" + sizeName(selectedSize));
							}
						});
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		videoWidth = mp.getVideoWidth();
		videoHeight = mp.getVideoHeight();
		mTextRotation.setText("Size=" + sizeName(selectedSize));
		super.onPrepared(mp);
	}

	/**
	 * The factor and the size it gives, computed as ServiceVideoResize does: 640x360 gives "1.5x
	 * (960x540)" at 1.5, "3/4 (480x270)" at -1.5 and "1/2 (320x180)" at -2.
	 */
	String sizeName(double size) {
		if (size == 1.5)
			return "1.5x (" + (int) (videoWidth * 1.5f) + "x"
					+ (int) (videoHeight * 1.5f) + ")";
		if (size == -1.5)
			return "3/4 (" + videoWidth * 3 / 4 + "x" + videoHeight * 3 / 4 + ")";
		int n = (int) Math.abs(size);
		if (size < 0)
			return "1/" + n + " (" + videoWidth / n + "x" + videoHeight / n + ")";
		return n + "x (" + videoWidth * n + "x" + videoHeight * n + ")";
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoResize.class);
		// A double, as the service reads it.
		intent.putExtra("selectedSize", selectedSize);
		return intent;
	}
}
