package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoSquare;

/**
 * Activity to trim the selected video and make it square: fitted on a colour, cropped or
 * stretched.
 */
public class ActivityTrimmerSquare extends ActivityTrimmerFlip {
	private static final int[] COLOR_IDS = { R.id.ci0, R.id.ci1, R.id.ci2,
			R.id.ci3, R.id.ci4, R.id.ci5, R.id.ci6, R.id.ci7, R.id.ci8, R.id.ci9,
			R.id.ci10, R.id.ci11 };
	private static final String[] TYPE_NAMES = { "Fit", "Crop", "Stretch" };
	// ServiceVideoSquare's "rotation": 0 fits the frame on colorFinal, 1 crops it, 2 stretches it.
	int viewType = 1;
	String colorFinal = "#000000";
	int checkColorId = R.id.ci0;
	Dialog squareDialog;
	Button btnViewSquareFit, btnViewSquareCropside, btnViewSquareStretch;
	LinearLayout viewColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSquareText();

		mAddAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				squareDialog = new Dialog(ActivityTrimmerSquare.this);
				squareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				squareDialog.setContentView(R.layout.square_dialog);
				btnViewSquareFit = (Button) squareDialog
						.findViewById(R.id.btnViewSquareFit);
				btnViewSquareCropside = (Button) squareDialog
						.findViewById(R.id.btnViewSquareCropside);
				btnViewSquareStretch = (Button) squareDialog
						.findViewById(R.id.btnViewSquareStretch);
				viewColor = (LinearLayout) squareDialog
						.findViewById(R.id.freecolorLayout);

				btnViewSquareFit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setSquareType(0);
					}
				});
				btnViewSquareCropside.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setSquareType(1);
					}
				});
				btnViewSquareStretch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setSquareType(2);
					}
				});
				// Each swatch's tag carries its colour, as in ActivityTrimmerMerge.
				for (int id : COLOR_IDS) {
					squareDialog.findViewById(id).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									colorFinal = (String) v.getTag();
									setCheckMark((Button) v);
								}
							});
				}
				setSquareType(viewType);
				setCheckMark((Button) squareDialog.findViewById(checkColorId));

				squareDialog.findViewById(R.id.square_done).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								setSquareText();
								squareDialog.dismiss();
							}
						});
				squareDialog.show();
			}
		});
	}

	/**
	 * Marks the chosen mode in green. The colour can be chosen only for fit, the one mode that
	 * leaves background around the picture.
	 */
	void setSquareType(int type) {
		viewType = type;
		btnViewSquareFit.setBackgroundResource(type == 0 ? R.drawable.square_filcolor_green
				: R.drawable.square_filcolor);
		btnViewSquareCropside.setBackgroundResource(type == 1 ? R.drawable.square_crop_green
				: R.drawable.square_crop);
		btnViewSquareStretch.setBackgroundResource(type == 2 ? R.drawable.square_stretch_green
				: R.drawable.square_stretch);
		viewColor.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
	}

	/** Gives the chosen swatch a 4 px margin, which shows its frame, and takes it off the last one. */
	private void setCheckMark(Button v) {
		LayoutParams none = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		((Button) squareDialog.findViewById(checkColorId)).setLayoutParams(none);
		LayoutParams checked = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		checked.setMargins(4, 4, 4, 4);
		v.setLayoutParams(checked);
		checkColorId = v.getId();
	}

	private void setSquareText() {
		mTextRotation.setText("Square=" + TYPE_NAMES[viewType]
				+ (viewType == 0 ? " " + colorFinal : ""));
	}

	@Override
	Intent createServiceIntent() {
		Intent intent = super.createServiceIntent();
		intent.setClass(this, ServiceVideoSquare.class);
		intent.putExtra("rotation", viewType);
		// Always put: the service takes it in place of its own default, null when missing.
		intent.putExtra("colorBack", colorFinal);
		return intent;
	}
}
