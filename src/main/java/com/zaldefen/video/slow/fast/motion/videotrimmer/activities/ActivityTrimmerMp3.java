/*
 * Previews a video whose path arrives in the "videouripath" intent extra, lets the user choose a
 * start and end point on a RangeSeekBar, and hands the path and range to ServiceAudioProcessing.
 * Startup shows a loading dialog and calls displaySelectedVideo, which registers a listener that
 * resets the range and posts VideoSeekBar. VideoSeekBar binds the VideoView, and its onPrepared
 * builds the seek bar through seekLayout and dismisses the dialog. The fields startTime and
 * endTime, in milliseconds, hold the current selection; the seek bar listener updates them and
 * generateVideoService sends them. While playing, StateObserver polls every 50 ms to drive the
 * progress bar and stop at the selected end.
 */
package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;
import com.zaldefen.video.slow.fast.motion.services.ServiceAudioProcessing;
import com.zaldefen.video.slow.fast.motion.ui.RangeSeekBar;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;

public class ActivityTrimmerMp3 extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	/**
	 * Static and shared across instances; onCreate creates it only when ads are enabled and the
	 * device is online, and it reloads itself after each close.
	 */
	public static InterstitialAd interstitial;
	private static final int RESULT_LOAD_VIDEO = 1111;
	PowerManager.WakeLock wakeLock;
	LinearLayout seekLayoutBackground, marginSetLayout, ll;
	public AdView adView;
	RangeSeekBar<Integer> rb;
	File dir;
	TextView txtStartTime, txtMidTime, txtEndTime;
	ViewGroup layout;
	/**
	 * Set in onCreate; convertToDp reads screen density through it, so an instance must have been
	 * created before that static method is called.
	 */
	public static ActivityTrimmerMp3 con;
	/**
	 * Duration in milliseconds reported by the VideoView's player in onPrepared; it becomes the
	 * upper bound of the range bar.
	 */
	public static int MP_DURATION;
	Button btnSave;
	boolean flag = true;
	ProgressBar vidProg;
	public Button videoPlayBtn;
	Dialog loadingDialog;
	private VideoView videoView;
	private String viewSource;
	/**
	 * Selected range start in milliseconds; sent to the service as "minVal".
	 */
	protected long startTime;
	/**
	 * Selected range end in milliseconds; sent as "maxVal", after the adjustment in
	 * generateVideoService.
	 */
	protected long endTime;
	private Settings setting;
	String camVideoFile;
	Intent intent = null;
	/**
	 * Set to 2 when the video is narrower than it is tall, otherwise 0, by the size listener in
	 * displaySelectedVideo.
	 */
	int orientation;
	protected String videoPath;

	/**
	 * Built with the activity, so its Handler is tied to the looper of the thread that constructs
	 * the activity.
	 */
	private StateObserver videoStateObserver = new StateObserver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer_mp3);

		setting = Settings.getSettings(ActivityTrimmerMp3.this);
		con = this;

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held while the screen is in front (released in onPause, taken again in onResume), keeping
		// the screen on while the video is previewed.
		this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ReplaceAudioVideo");
		if (!this.wakeLock.isHeld()) {
			this.wakeLock.acquire();
		}

		marginSetLayout = (LinearLayout) findViewById(R.id.marginManageLayout);
		// Ads load only when no purchase is recorded; the margin layout fills the space until a
		// banner actually loads.
		if (!setting.getPurchaseFlag()) {

			adView = (AdView) findViewById(R.id.mainadView);
			adView.setVisibility(View.GONE);
			marginSetLayout.setVisibility(View.VISIBLE);

			if (AppFlags.isOnline(this)) {
				adView.loadAd(new AdRequest.Builder().build());
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						marginSetLayout.setVisibility(View.GONE);
						adView.setVisibility(View.VISIBLE);
					}
				});
			}

			if (AppFlags.isOnline(this)) {
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getString(R.string.interstitialId));

				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdClosed() {
						// Loading a new ad on each close keeps one ready for the next show.
						interstitial.loadAd(new AdRequest.Builder().build());
					}
				});
				interstitial.loadAd(new AdRequest.Builder().build());
			}
		}

		btnSave = (Button) findViewById(R.id.btSave);
		buttonEffect(btnSave);

		videoView = (VideoView) findViewById(R.id.addcutsvideoview);

		videoPlayBtn = (Button) findViewById(R.id.videoplaybtn);
		videoPlayBtn.setVisibility(View.GONE);
		buttonEffect(videoPlayBtn);

		txtStartTime = (TextView) findViewById(R.id.left_pointer);
		txtMidTime = (TextView) findViewById(R.id.mid_pointer);
		txtEndTime = (TextView) findViewById(R.id.right_pointer);

		vidProg = (ProgressBar) findViewById(R.id.trimProgressShow);

		seekLayoutBackground = (LinearLayout) findViewById(R.id.seekLayoutBackground);
		seekLayoutBackground.setVisibility(View.GONE);

		// May be null; generateVideo checks for this before starting any work.
		videoPath = getIntent().getStringExtra("videouripath");

		viewSource = videoPath;

		// Any exception here is swallowed, so the loading dialog stays up unless onPrepared or
		// onError dismisses it.
		try {
			showLoadingDialog();
			displaySelectedVideo();
		} catch (Exception e) {

		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Darkens the view's background with a semi-transparent black filter on press and removes it
	 * on release or cancel.
	 */
	public static void buttonEffect(View button) {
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
				}
				}
				// Returning false leaves the event unconsumed, so the view's normal click handling
				// still runs.
				return false;
			}
		});
	}

	public void generateVideo(View v) {

		// Without a selected path there is nothing to trim, so the user is told and no service
		// starts.
		if (videoPath == null) {
			Toast.makeText(ActivityTrimmerMp3.this, "No video Selected", Toast.LENGTH_LONG).show();
			return;

		} else {
			generateCorrectVideoService();
		}
	}

	public void MyCreations(View v) {
		Intent mainIntent = new Intent(this, ActivitySlowFastCreations.class);
		startActivity(mainIntent);
	}

	/**
	 * The service starts only if the video has an audio track and the selection is longer than 2
	 * of the seek bar's millisecond units; otherwise the user gets a toast or the no-audio dialog.
	 */
	private void generateCorrectVideoService() {
		if (checkVideoContainsAudio(viewSource)) {
			if ((endTime - startTime) > 2) {
				generateVideoService(viewSource);
			} else {
				Toast.makeText(ActivityTrimmerMp3.this, "Pl. Select a longer segment!", Toast.LENGTH_SHORT).show();
			}
		} else {
			noAudio_dialog();
		}
	}

	private void generateVideoService(String path) {
		Intent intservice = new Intent(ActivityTrimmerMp3.this, ServiceAudioProcessing.class);
		intservice.putExtra("videoUri", path);
		intservice.putExtra("minVal", startTime);
		// When the end precedes the start, the end becomes their sum: start 5000 and end 3000 send
		// maxVal 8000.
		if (endTime < startTime) {
			endTime = startTime + endTime;
		}
		intservice.putExtra("maxVal", endTime);
		startService(intservice);
		// The global flags record the running conversion and its source; the activity then returns
		// RESULT_OK to its caller and closes.
		AppFlags.isVideoConversionProgress = true;

		try {
			AppFlags.strVidPath = path;
			setResult(RESULT_OK);
			finish();

		} catch (Exception e) {
		}
	}

	public void noAudio_dialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityTrimmerMp3.this);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder.setMessage("This video have no audio.Select another Video.");

		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		alertDialogBuilder.create().show();
	}

	/**
	 * Makes this activity the VideoView's prepared and error listener, so the seek bar is built in
	 * onPrepared once the video is ready.
	 */
	public void VideoSeekBar() {
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.setOnPreparedListener(ActivityTrimmerMp3.this);
		videoView.setOnErrorListener(ActivityTrimmerMp3.this);

		videoPlayBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				performVideoViewClick();
			}
		});

	}

	/**
	 * Drops leftover milliseconds: 125000 ms gives 2 minutes and 5 seconds, shown as "02:05" with
	 * the flag or "2:05" without it.
	 */
	public static String getTimeForTrackFormat(int milliseconds, boolean display2DigitsInMinsSection) {
		int minutes = milliseconds / (60 * 1000);
		int seconds = (milliseconds - (minutes * 60 * 1000)) / (1000);

		String output = "";
		if (display2DigitsInMinsSection && minutes < 10) {
			output += "0";
		}
		output += minutes + ":";
		if (seconds < 10) {
			output += "0";
		}
		output += seconds;
		return output;
	}

	/**
	 * Pausing rewinds to the selected start and clears progress; playing always starts from the
	 * selected start and begins polling, which stops playback at the selected end.
	 */
	private void performVideoViewClick() {

		if (videoView.isPlaying()) {
			videoView.pause();
			videoView.seekTo(rb.getSelectedMinValue());
			videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
			vidProg.setProgress(0);

		} else {
			videoView.seekTo(rb.getSelectedMinValue());
			videoView.start();
			videoStateObserver.startVideoProgressObserving();

			videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
		}

	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the range bar from scratch over 0..MP_DURATION, then restores the current startTime
	 * and endTime selection.
	 */
	public void seekLayout(int min, int max) {
		txtStartTime.setText("" + ActivityTrimmerMp3.getTimeForTrackFormat(0, true));
		txtEndTime.setText("" + ActivityTrimmerMp3.getTimeForTrackFormat(MP_DURATION, true));
		txtMidTime.setText("" + ActivityTrimmerMp3.getTimeForTrackFormat(MP_DURATION + 0, true));
		seekLayoutBackground.setVisibility(View.VISIBLE);

		// Clears the previous bar so repeated calls don't stack several bars in the layout.
		if (layout != null) {
			layout.removeAllViews();
			layout = null;
			rb = null;
		}

		layout = (ViewGroup) findViewById(R.id.seekLayout);

		rb = new RangeSeekBar<Integer>(0, MP_DURATION, this);

		rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

				if (videoView.isPlaying()) {
					videoView.pause();

					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
				}

				// Snaps starts under 700 ms to zero, so a start of 650 shows and stores as 0.
				if (minValue < 700) {
					minValue = 0;
				}

				txtStartTime.setText(ActivityTrimmerMp3.getTimeForTrackFormat(minValue, true));
				txtEndTime.setText(ActivityTrimmerMp3.getTimeForTrackFormat(maxValue, true));
				txtMidTime.setText(ActivityTrimmerMp3.getTimeForTrackFormat((maxValue - minValue), true));

				// Compares with the stored values to find which thumb moved: an unchanged end
				// means the start moved, so the preview jumps to the new start; an unchanged start
				// means it jumps to the new end.
				if (endTime == maxValue) {
					videoView.seekTo(minValue);
				} else if (startTime == minValue) {
					videoView.seekTo(maxValue);
				}

				// Stored only after the comparison above, which needs the previous values.
				startTime = minValue;
				endTime = maxValue;
			}
		});

		layout.addView(rb);

		// The long fields are narrowed to int to match the Integer bar.
		rb.setSelectedMinValue((int) startTime);
		rb.setSelectedMaxValue((int) endTime);
		txtStartTime.setText(getTimeForTrackFormat((int) startTime, true));
		txtEndTime.setText(getTimeForTrackFormat((int) endTime, true));
		txtMidTime.setText(getTimeForTrackFormat((int) (endTime - startTime), true));

		videoPlayBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the shorter screen side in pixels, whatever the orientation.
	 */
	private int getDimension() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		return width > height ? height : width;
	}

	/**
	 * Scales by the physical horizontal dpi over 160: with xdpi 320, 10 dp gives 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// This callback comes from the VideoView set up in VideoSeekBar, not from the player in
		// displaySelectedVideo.
		MP_DURATION = mp.getDuration();
		Log.e("prepairrrrr meida", 	MP_DURATION+"     hiii");
		seekLayout(0, MP_DURATION);
		// Starting, pausing and seeking to 300 ms leaves the view paused at that position.
		videoView.start();
		videoView.pause();
		videoView.seekTo(300);

		try {
			videoPlayBtn.setVisibility(View.VISIBLE);

			// The progress dialog from showLoadingDialog is dismissed here once the VideoView prepares,
			// or in onError if the video cannot be played.
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();

		} catch (Exception e) {
		}

	}

	/**
	 * Not cancelable by the user; only onPrepared or onError dismisses it.
	 */
	public void showLoadingDialog() {
		loadingDialog = new Dialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.my_progressdialog);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		if (this.wakeLock.isHeld())
			this.wakeLock.release();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		if (!this.wakeLock.isHeld())
			this.wakeLock.acquire();
	}

	@Override
	public void finish() {

		super.finish();
	}

	@Override
	protected void onDestroy() {
		try {
			if (adView != null)
				adView.destroy();

		} catch (Exception e) {
		}
		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}

		super.onDestroy();
	}

	/**
	 * prepare() runs synchronously, so a bad path or format throws, and onError then shows a toast
	 * and dismisses the loading dialog.
	 */
	private void displaySelectedVideo() {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(viewSource);
			mp.prepare();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The listener resets the selection to the whole video and releases this probe
					// player before the VideoView is set up.
					startTime = 0;
					endTime = mp.getDuration();
					if (mp != null) {
						mp.release();
					}
					// Posts VideoSeekBar to the looper of the current thread instead of calling it
					// inside the player callback.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							VideoSeekBar();
						}
					});
				}
			});

			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					if (width < height) {
						orientation = 2;
					} else {
						orientation = 0;
					}
				}
			});

		} catch (Exception e) {
			// Reports failure with what and extra both 0, reusing the VideoView error path.
			onError(mp, 0, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(ActivityTrimmerMp3.this, "Video have some problem retry", Toast.LENGTH_LONG).show();
		if (loadingDialog.isShowing())
			loadingDialog.dismiss();
		return false;
	}

	/**
	 * Multiplies by screen density and rounds half up: 7 at density 1.5 gives 10.5 + 0.5, so 11.
	 */
	public static int convertToDp(int pixValue) {
		final float scale = con.getResources().getDisplayMetrics().density;
		return (int) (pixValue * scale + 0.5f);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Opens the file with FFmpeg and reports whether it has any audio channels; the result starts
	 * as true, so if opening throws, the check passes.
	 */
	public boolean checkVideoContainsAudio(String vidPath) {
		boolean audio = true;
		FFmpegFrameGrabber imageGrabber = new FFmpegFrameGrabber(vidPath);
		try {
			imageGrabber.start();
			audio = imageGrabber.getAudioChannels() > 0;

			if (imageGrabber != null) {
				imageGrabber.stop();
				imageGrabber.release();
				System.gc();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		return audio;
	}
 
	/**
	 * Polls playback position on its Handler; alreadyStarted stops a second trigger from queuing
	 * another message while one is pending.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;
		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		/**
		 * Clearing the flag first allows the next poll to be scheduled below.
		 */
		public void handleMessage(Message msg) {
			alreadyStarted = false;

			try {
				// A zero-length selection is skipped, avoiding division by zero in the percentage.
				if ((rb.getSelectedMaxValue() - rb.getSelectedMinValue()) == 0) {
				} else {
					// Percent through the selection: start 2000, end 6000 and position 3000 give
					// (1000*100)/4000 = 25.
					vidProg.setProgress(((videoView.getCurrentPosition() - rb.getSelectedMinValue()) * 100)
							/ (rb.getSelectedMaxValue() - rb.getSelectedMinValue()));
				}
			} catch (Exception e) {
			}

			// Polling continues every 50 ms while playing and before the selected end; otherwise
			// playback pauses, rewinds to the start and the progress resets.
			if (videoView.isPlaying() && videoView.getCurrentPosition() < rb.getSelectedMaxValue()) {
				postDelayed(observerWork, 50);
			} else {
				if (videoView.isPlaying()) {
					videoView.pause();

					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
					videoView.seekTo(rb.getSelectedMinValue());
					vidProg.setProgress(0);
				}
				if (!videoView.isPlaying()) {
					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
					vidProg.setProgress(0);
				}
			}
		}
	}

	/**
	 * Opens the in-app gallery with request code 1111.
	 */
	public void openGallery(View view) {
		Intent intent = new Intent(this, ActivityVideoGallery.class);
		startActivityForResult(intent, RESULT_LOAD_VIDEO);
	}

	/**
	 * Prefers the MediaStore file path for the URI; if that lookup fails, it falls back to the
	 * URI's own path component, then reloads the preview.
	 */
	public void openAppByIntent (Uri path) {

		videoPath = getRealPathFromURI(getApplicationContext(), path);
		if (videoPath == null)
			videoPath = path.getPath();
		viewSource = videoPath;

		try {
			showLoadingDialog();
			displaySelectedVideo();
		} catch (Exception e) {
			Toast.makeText(ActivityTrimmerMp3.this, "Selected video not supported.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the DATA column of the first row; any failure, including a null cursor or no rows,
	 * returns null, and the cursor is closed in every case.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
