/*
 * Collects trimmed video segments in the shared static list AppFlags.VIDEO_DETAILS_LIST_AUDIO,
 * shows them through CustomAdapter, and starts ServiceAudioProcessingMerge when the user finishes.
 * onCreate clears the list and sends the incoming video straight to ActivityTrimmerNew. The "add
 * more" button opens the gallery; a picked clip longer than 1.5 seconds goes to the trimmer, and a
 * shorter one brings up a retry dialog. Each successful trimmer result, and each delete made in
 * the adapter, posts to handler, which rebuilds the list adapter. The static navigation field lets
 * the adapter reach the live activity.
 */
package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

public class ActivitySelectedVideoList extends Activity {
	String FilePath;
	private String videoPath;
	private static final int RESULT_LOAD_VIDEO = 1111;
	/**
	 * Set in onCreate so that CustomAdapter can start the trimmer and post to handler on the
	 * current instance; convertToDp also reads it, so it must not be called before onCreate.
	 */
	public static ActivitySelectedVideoList navigation = null;
	public static CustomAdapter customAdapter = null;
	public static ListView mediaListView = null;
	int count = 0;
	Intent intent = null;
	private Settings setting;
	Button btnAddMoreSeg, btnfinish, btnfinish2;
	public static final int RESULT_TRIMMER_ACTIVITY = 2222;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_video);
		setting = Settings.getSettings(this);
		navigation = this;
		// Ads are used only when no purchase is recorded; otherwise adView stays null, which is
		// why onPause, onResume and onDestroy check it for null.
		if (!setting.getPurchaseFlag()) {
			adView = (AdView) this.findViewById(R.id.ad);
			// The banner stays hidden until onAdLoaded fires, so no empty ad slot shows when
			// offline or when loading fails.
			adView.setVisibility(View.GONE);
			if (AppFlags.isOnline(this)) {

				adView.loadAd(new AdRequest.Builder().build());
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		btnAddMoreSeg = (Button) findViewById(R.id.btnAddMore);
		btnAddMoreSeg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// At most five segments are allowed; once the list holds five, the gallery is not
				// opened.
				if (AppFlags.VIDEO_DETAILS_LIST_AUDIO.size() >= 5) {
					Toast.makeText(ActivitySelectedVideoList.this, "Maximum 5 videos added", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(ActivitySelectedVideoList.this, ActivityVideoGallery.class);
					intent.putExtra("adsFlag", false);
					startActivityForResult(intent, RESULT_LOAD_VIDEO);
				}
			}
		});

		btnfinish = (Button) findViewById(R.id.btnfinish);
		buttonEffect(btnfinish);

		init();
		// This runs after init has bound the adapter, so each new activity starts from an empty
		// segment list and drops segments from any earlier session.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		videoPath = getIntent().getStringExtra("videouripath");
		Intent trimmer = new Intent(this, ActivityTrimmerNew.class);
		trimmer.putExtra("videouripath", videoPath);
		trimmer.putExtra("editMode", false);
		// listIndex equal to the list size tells the trimmer to append a new segment; right after
		// the clear this is 0.
		trimmer.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
		startActivityForResult(trimmer, RESULT_TRIMMER_ACTIVITY);
	}

	private void init() {
		mediaListView = null;
		System.gc();
		mediaListView = (ListView) findViewById(R.id.PhoneAudioList);
		mediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, android.view.View item, int position, long id) {

			}
		});
		count = AppFlags.VIDEO_DETAILS_LIST_AUDIO.size();

		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapter(this, R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST_AUDIO);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen path is read from the static ActivityVideoGallery.videoUri, not from data.
		if (resultCode == Activity.RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
			videoPath = ActivityVideoGallery.videoUri;
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(videoPath);
				String timeArgs = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				mediaMetadataRetriever.release();
				// The duration metadata is in milliseconds; a null or non-numeric value throws
				// here and ends in the "not supported" toast.
				long duration = Long.parseLong(timeArgs);
				// Only clips longer than 1.5 s are trimmed, e.g. "1501" opens the trimmer while
				// "1200" shows alertDialogGallery.
				if (duration > 1500) {
					Intent intent = new Intent(this, ActivityTrimmerNew.class);
					intent.putExtra("videouripath", videoPath);
					intent.putExtra("editMode", false);
					intent.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
					startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
				} else {
					alertDialogGallery();

				}
			} catch (Exception ex) {
				Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
				return;
			}

		}
		// A cancelled trimmer leaves the list as it was; only an OK result, for a new or edited
		// segment, rebuilds it.
		if (requestCode == RESULT_TRIMMER_ACTIVITY && resultCode == Activity.RESULT_OK) {
			handler.sendEmptyMessage(0);
		}
	}

	// Rebuilds the segment list whenever a segment is added, edited or removed.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setListItems();
		}
	};

	/**
	 * A fresh adapter is built over the same shared list instead of notifying the old one, and
	 * count is brought back in line with the list size.
	 */
	public void setListItems() {
		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapter(this, R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST_AUDIO);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);
		count = AppFlags.VIDEO_DETAILS_LIST_AUDIO.size();
	}

	/**
	 * Scales by screen density and adds 0.5 so the cast rounds to the nearest pixel, e.g. 3 at
	 * density 1.5 gives 4.5 + 0.5 = 5.
	 */
	public static int convertToDp(int pixValue) {
		float scale = navigation.getResources().getDisplayMetrics().density;
		return (int) ((pixValue) * scale + 0.5f);
	}

	/**
	 * Darkens the background with a translucent black filter on press and clears it on release or
	 * cancel; returning false lets the normal click handling still run.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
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
				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	public void finish() {
		super.finish();
	};

	@Override
	protected void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	public void actFinish(View v) {
		finish();
	}

	/**
	 * Starts the merge service, marks conversion as in progress, stores the first segment's path
	 * and returns RESULT_OK to the caller; startAct calls this only when the list has at least one
	 * segment.
	 */
	private void generateCorrectVideoService() {
		intent = new Intent(this, ServiceAudioProcessingMerge.class);
		startService(intent);
		AppFlags.isVideoConversionProgress = true;
		try {
			AppFlags.strVidPath = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath();
			setResult(Activity.RESULT_OK);
			finish();
		} catch (Exception ex) {
		}
	}

	public void startAct(View v) {
		if (AppFlags.VIDEO_DETAILS_LIST_AUDIO.size() < 1) {
			Toast.makeText(this, "Please select a video first", Toast.LENGTH_LONG).show();
		} else {
			generateCorrectVideoService();
		}
	}

	/**
	 * The "Yes" button reopens the gallery under RESULT_LOAD_VIDEO, so the new pick goes through
	 * the same duration check; "No" only closes the dialog.
	 */
	public void alertDialogGallery() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder.setMessage("Video should be more than 1 second.Try Again");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ActivitySelectedVideoList.this, ActivityVideoGallery.class);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
			}
		});

		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.info);
		alertDialog.show();
	}

	/**
	 * Splits milliseconds into whole minutes and leftover seconds, always padding seconds to two
	 * digits, e.g. 65000 with the flag set gives "01:05" and 605000 gives "10:05".
	 */
	public static String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {

		int minutes = timeInMills / 60000;
		int seconds = (int) (timeInMills - minutes * 60L * 1000L) / 1000;

		String result = "";

		if (display2DigitsInMinsSection && minutes < 10) {
			result = result + "0";
		}

		result = result + minutes + ":";

		if (seconds < 10) {
			result = result + "0";
			result = result + seconds;
		} else {
			result = result + seconds;
		}

		return result;

	}

}
