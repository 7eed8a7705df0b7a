/*
 * Builds the second menu page from fragment_main2 in the same pattern as Fragment_Main1. Tool
 * buttons store a number in the shared static AppFlags.activityType and have MainActivity open
 * ActivityVideoGallery for a result. Creations buttons open their list activities directly. One
 * extra button opens a store listing instead. Every button gets a press tint from a touch listener
 * that returns false, so clicks still arrive.
 */
package com.zaldefen.video.slow.fast.motion;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

public class Fragment_Main2 extends Fragment {

	/**
	 * Six tool buttons plus a store-link button; only the tool buttons set an activity-type
	 * number.
	 */
	LinearLayout btnTrim, btnMerge, btnSquare, btnMute, btnResize,
			btnMergeAudios, btnSplitPlaystore;
	/**
	 * Creations buttons; each opens a list activity with no result expected.
	 */
	LinearLayout btnTrimMute_Creations, btnMergeVideoAudio_Creations,
			btnSquareResize_Creations;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main2, container,
				false);
		super.onCreate(savedInstanceState);

		btnTrim = (LinearLayout) rootView.findViewById(R.id.btnTrim);

		btnMerge = (LinearLayout) rootView.findViewById(R.id.btnMergeVideo);

		btnSquare = (LinearLayout) rootView.findViewById(R.id.btnSquareVideo);

		btnMute = (LinearLayout) rootView.findViewById(R.id.btnMute);

		btnResize = (LinearLayout) rootView.findViewById(R.id.btnResizeVideo);

		btnMergeAudios = (LinearLayout) rootView
				.findViewById(R.id.btnMergeAudio);

		btnSplitPlaystore = (LinearLayout) rootView
				.findViewById(R.id.btnSplitPlaystore);

		// btnSplitPlaystore is tinted too, even though it leaves the app instead of opening the
		// picker.
		buttonEffect(btnTrim);
		buttonEffect(btnMerge);
		buttonEffect(btnSquare);
		buttonEffect(btnMute);
		buttonEffect(btnResize);
		buttonEffect(btnMergeAudios);
		buttonEffect(btnSplitPlaystore);

		btnTrimMute_Creations = (LinearLayout) rootView
				.findViewById(R.id.btnMyTrimMuteCreation);
		btnMergeVideoAudio_Creations = (LinearLayout) rootView
				.findViewById(R.id.btnMyMergeVideoAudioCreation);
		btnSquareResize_Creations= (LinearLayout) rootView
				.findViewById(R.id.btnMySquareResizeCreation);

		buttonEffect(btnTrimMute_Creations);
		buttonEffect(btnMergeVideoAudio_Creations);
		buttonEffect(btnSquareResize_Creations);


		btnSplitPlaystore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Open the store app page, falling back to the web page
				try {
					// Launched from the fragment itself rather than through
					// MainActivity.activityContext, and no result is requested.
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.example.moviestudio.filters")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=com.example.moviestudio.filters")));
				}
			}
		});

		btnTrim.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trim stores 11; like every tool button, it overwrites any number left by an
				// earlier tap on either page.
				AppFlags.activityType = 11;
				Intent intent = new Intent(MainActivity.activityContext,
						ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				// The result goes to MainActivity, not to this fragment, because the launch
				// is made on the activity.
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);

			}

		});

		btnMute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppFlags.activityType = 12;
				Intent intent = new Intent(MainActivity.activityContext,
						ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});

		// The numbers do not follow the wiring order: Resize, wired first, stores 14 and Square
		// stores 13.
		btnResize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppFlags.activityType = 14;
				Intent intent = new Intent(MainActivity.activityContext,
						ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});

		btnSquare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppFlags.activityType = 13;
				Intent intent = new Intent(MainActivity.activityContext,
						ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});

		// Merge video uses 15 and merge audio uses 16. Both open the same video picker, so this
		// number is all that separates them afterwards.
		btnMerge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppFlags.activityType = 15;
				Intent intent = new Intent(MainActivity.activityContext,
						ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});

		btnMergeAudios.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppFlags.activityType = 16;
				Intent intent = new Intent(MainActivity.activityContext,
						ActivityVideoGallery.class);
				intent.putExtra("adsFlag", true);
				MainActivity.activityContext.startActivityForResult(intent, MainActivity.RESULT_LOAD_VIDEO);
			}

		});
		// Creations launches leave AppFlags.activityType untouched.
		btnTrimMute_Creations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.activityContext,
						ActivityTrimMuteCreations.class);
				MainActivity.activityContext.startActivity(i);
			}

		});
		btnMergeVideoAudio_Creations
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.activityContext,
						ActivityMergeVideoAudioCreations.class);
				MainActivity.activityContext.startActivity(i);
			}

		});
		btnSquareResize_Creations
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.activityContext,
						ActivityResizeSquareCreations.class);
				MainActivity.activityContext.startActivity(i);
			}

		});
		




		return rootView;

	}



	/**
	 * Finishes the hosting activity. The fragment must be attached, since getActivity() returns
	 * null otherwise and the call would throw.
	 */
	public void actFinish(View button) {
		this.getActivity().finish();
	}

	// Darkens the button background while it is pressed
	private void buttonEffect(View button) {
		// Same pressed-state tint as in Fragment_Main1: translucent black applied with SRC_ATOP to
		// the background, cleared on UP or CANCEL. Each button needs a background drawable.
		button.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4D000000,
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				// Not consuming the touch lets normal click handling run, so the onClick listeners
				// above still fire.
				return false;
			}
		});
	}
}
