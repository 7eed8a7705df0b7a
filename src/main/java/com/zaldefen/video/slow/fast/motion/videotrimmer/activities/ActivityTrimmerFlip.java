/*
 * Lets the user pick a time range of one video, choose a flip and an audio source, and hands these
 * choices to a background export service. A probe player reads the duration to set the initial
 * range, and a second player drawn on a TextureView previews the clip; that player is released and
 * rebuilt when the surface appears, the screen resumes, the flip dialog is confirmed or the audio
 * dialog is cancelled. Each time the preview player is prepared, the range bar is rebuilt, a
 * background thread samples frames to estimate a frame rate into shared static flags, and the
 * first frame is shown. A Handler polls playback to drive the progress bar and stop at the range
 * end. Saving checks the range length, opens the audio dialog, and its OK starts the service with
 * the range, flip, audio choice and music offset as extras, then finishes the screen.
 */
package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.audiogallery.ActivitySelectAudio;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoFlip;
import com.zaldefen.video.slow.fast.motion.ui.RangeSeekBar;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

/** Activity to trim and flip the video selected by the user. */

public class ActivityTrimmerFlip extends Activity implements TextureView.SurfaceTextureListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Length in microseconds of the opening stretch that GetNoOfFrame counts frames over;
	 * onPrepared always sets it together with NUMBER_OF_SEC, so the two describe the same span.
	 */
	public static int FRAME_RATE_TIME = 3000000;
	/**
	 * Seconds in that sampled span, used as the divisor that turns the frame count into frames per
	 * second.
	 */
	public static int NUMBER_OF_SEC = 3;
	/**
	 * The most recently created instance, set in onCreate; convertToDp reads its resources through
	 * it.
	 */
	public static ActivityTrimmerFlip con;
	/**
	 * Duration of the preview clip in milliseconds, written in onPrepared and used as the upper
	 * bound of each rebuilt range bar.
	 */
	public static int MP_DURATION;
	/**
	 * Request code that links the audio picker launched from the audio dialog to onActivityResult.
	 */
	private static final int RESULT_LOAD_AUDIO = 1111;
	ViewGroup layout;
	Intent intent = null;
	private TextureView mPreview;
	PowerManager.WakeLock wakeLock;
	ProgressBar vidProg;
	boolean flag = true;
	File dir;
	private Settings setting;
	/**
	 * Polls the preview player while it plays; see StateObserver.
	 */
	private StateObserver videoStateObserver = new StateObserver();
	TextView txtStartTime, txtEndTime, txtMidTime;
	public TextView mTextMusicName, mTextMusicPos;
	Surface mSurface;
	long startTime;
	private long endTime;
	RangeSeekBar<Integer> rb;
	/**
	 * Shortest range in milliseconds that may be exported, and shortest clip the screen accepts at
	 * all.
	 */
	private int minCutTime = 1000;
	private MediaPlayer mMediaPlayer;
	String camVideoFile;
	private String audioSource;
	private String viewSource;
	/**
	 * Start offset in milliseconds within the picked audio track, as returned by the picker.
	 */
	int musicPosition = 0;
	public String pathAudio = "";
	int orientation;
	/**
	 * Flip choice: 0 means none, 90 horizontal and 180 vertical, as labelled in the flip dialog.
	 */
	int rotation_degree = 0;
	public LinearLayout mAddAudioButton;
	Dialog dialog;
	Dialog loadingDialog;
	LinearLayout marginSetLayout;
	LinearLayout musicInfoLayout;
	TextView musicInfo;
	TextView musicSeekInfo;
	RadioButton btnRadioMuteAudio;
	RadioButton btnRadioSelectAudio;
	public TextView mTextRotation;
	public Button videoPlayBtn;
	Button btnSave;
	LinearLayout ll;
	/**
	 * True when the export should keep the clip's own sound rather than a picked track.
	 */
	boolean isOriginal = true;
	Thread GetFrameTh;
	public AdView adView;

	/**
	 * Runs on the main thread's Handler to poll the preview player every 50 ms while it plays
	 * inside the selected range.
	 */
	private class StateObserver extends Handler {

		/**
		 * Keeps at most one pending poll message; handleMessage clears it so the next
		 * startVideoProgressObserving call can queue another.
		 */
		private boolean alreadyStarted = false;
		private Runnable observerWork = new Runnable() {
			public void run() {
				startVideoProgressObserving();
			}
		};

		/**
		 * Starts the media player state observing.
		 */
		private void startVideoProgressObserving() {
			// A second call while a message is pending does nothing, so pressing play twice does
			// not start two polling chains.
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			alreadyStarted = false;
			try {
				// Skipping an empty range avoids a division by zero; any exception here, such as a
				// missing bar, only skips the progress update.
				if (rb.getSelectedMaxValue() - rb.getSelectedMinValue() != 0) {

					// Percentage through the range, e.g. range 2000 to 6000 ms at position 4000
					// gives (2000 * 100) / 4000 = 50.
					vidProg.setProgress(((mMediaPlayer.getCurrentPosition() - rb
							.getSelectedMinValue()) * 100)
							/ (rb.getSelectedMaxValue() - rb
									.getSelectedMinValue()));

				}
			} catch (Exception e) {
			}
			// Keep polling only while playing and before the range end; reaching the end pauses,
			// rewinds to the range start and resets the button and bar.
			if (mMediaPlayer.isPlaying()
					&& mMediaPlayer.getCurrentPosition() < rb
							.getSelectedMaxValue()) {
				postDelayed(observerWork, 50);
			} else {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					videoPlayBtn
							.setBackgroundResource(R.drawable.icon_video_play);
					mMediaPlayer.seekTo(rb.getSelectedMinValue());

					vidProg.setProgress(0);
				}
				// Covers playback stopped by anything else, such as the clip ending or a pause, so
				// the icon and bar still reset.
				if (!mMediaPlayer.isPlaying()) {
					videoPlayBtn
							.setBackgroundResource(R.drawable.icon_video_play);
					vidProg.setProgress(0);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer_flip);
		setting = Settings.getSettings(this);
		con = this;

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"ReplaceAudioVideo");
		if (!wakeLock.isHeld()) { // held until onDestroy; not acquired twice
			wakeLock.acquire();
		}
		marginSetLayout = (LinearLayout) findViewById(R.id.marginManageLayout);
		// Ads are set up only when no purchase is recorded; the banner stays hidden behind the
		// spacer layout until an ad has loaded.
		if (!setting.getPurchaseFlag()) {
			adView = (AdView) this.findViewById(R.id.mainadView);
			adView.setVisibility(View.GONE);
			marginSetLayout.setVisibility(View.VISIBLE);
			if (AppFlags.isOnline(this)) {
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						marginSetLayout.setVisibility(View.GONE);
						adView.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		// Path of the video to edit; both players and the frame sampler read from it.
		viewSource = getIntent().getStringExtra("videouripath");

		mPreview = (TextureView) findViewById(R.id.playback_video);
		mPreview.setSurfaceTextureListener(this);
		btnSave = (Button) findViewById(R.id.btSave);
		buttonEffect(btnSave);

		videoPlayBtn = (Button) findViewById(R.id.videoplaybtn);
		videoPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performVideoViewClick();
			}
		});
		buttonEffect(videoPlayBtn);
		txtStartTime = (TextView) findViewById(R.id.left_pointer);
		txtMidTime = (TextView) findViewById(R.id.mid_pointer);
		txtEndTime = (TextView) findViewById(R.id.right_pointer);
		vidProg = (ProgressBar) findViewById(R.id.trimProgressShow);
		mTextRotation = (TextView) findViewById(R.id.txtAudioName);
		mAddAudioButton = (LinearLayout) findViewById(R.id.btnAddAudio);
		buttonEffect(mAddAudioButton);
		showLoadingDialog();

		// The loading dialog shown just above stays up until onPrepared dismisses it.
		displaySelectedVideo();

		mAddAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final Dialog dialog = new Dialog(ActivityTrimmerFlip.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.flip_dialog);
				// Stops the preview so it does not play behind the dialog; the player is rebuilt
				// when Done is pressed.
				try {
					mMediaPlayer.stop();
				} catch (Exception e) {
				}
				RadioButton r0 = (RadioButton) dialog
						.findViewById(R.id.rotation0);
				RadioButton r90 = (RadioButton) dialog
						.findViewById(R.id.rotation90);
				RadioButton r180 = (RadioButton) dialog
						.findViewById(R.id.rotation180);
				Button rotation_done = (Button) dialog
						.findViewById(R.id.rotation_done);

				// Pre-checks the radio button matching the current flip so reopening the dialog
				// shows the last choice.
				if (rotation_degree == 0)
					r0.setChecked(true);
				else if (rotation_degree == 90)
					r90.setChecked(true);
				else if (rotation_degree == 180)
					r180.setChecked(true);

				r0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean b) {

						if (b == true) {
							rotation_degree = 0;
						}

					}
				});

				r90.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean b) {
						if (b == true) {
							rotation_degree = 90;
						}

					}
				});

				r180.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean b) {

						if (b == true) {
							rotation_degree = 180;
						}

					}
				});

				rotation_done.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (rotation_degree == 0)
							mTextRotation.setText("Flip=None");
						else if (rotation_degree == 90)
							mTextRotation.setText("Flip Horizontal");
						else if (rotation_degree == 180)
							mTextRotation.setText("Flip Vertical");

						// A vertical flip is drawn as a 180 degree rotation combined with the
						// horizontal mirror set in adjustAspectRatio; rotating 180 and mirroring
						// left to right together equal a top to bottom mirror.
						if (rotation_degree == 180)
							mPreview.setRotation(rotation_degree);
						else
							mPreview.setRotation(0);
						// The old player is released before preparePlayer() replaces the field with a new
						// one.
						if (mMediaPlayer != null) {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						}

						// The rebuilt player calls onPrepared, which reapplies the mirror through
						// adjustAspectRatio and keeps the selected range.
						preparePlayer();

						dialog.dismiss();
					}
				});
				dialog.show();
				// Without cancel, only Done closes the dialog, so the preview player is always
				// rebuilt after it was stopped.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Darkens a view's background with translucent black while pressed and clears it on release or
	 * cancel; returning false lets the normal click handling still run.
	 */
	public static void buttonEffect(View button) {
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
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the audio picker's result is handled; cancelling it falls back to the original
		// sound and hides the music details.
		if (requestCode == RESULT_LOAD_AUDIO) {
			if (resultCode == Activity.RESULT_CANCELED) {
				isOriginal = true;
				audioSource = null;
				btnRadioMuteAudio.setChecked(true);

				musicInfoLayout.setVisibility(View.GONE);

			} else if (resultCode == Activity.RESULT_OK) {
				try {

					// A successful pick without a path is treated like a cancel.
					pathAudio = data.getStringExtra("path");
					if (pathAudio == null) {
						pathAudio = null;
						isOriginal = true;

						btnRadioMuteAudio.setChecked(true);
						musicInfoLayout.setVisibility(View.GONE);
						return;
					}
					String result = new File(data.getStringExtra("path"))
							.getName();

					// Long names are shortened to the first 18 and last 7 characters around "...",
					// e.g. a 30 character name becomes 28 characters and keeps its extension.
					if (result.length() > 25) {
						result = result.substring(0, 18) + "..."
								+ result.substring(result.length() - 7);
					}
					mTextMusicName.setText("Song Name=" + result);
					// Start position in milliseconds within the track, shown as mm:ss and later
					// passed to the service as musicPosition.
					int muspos = data.getIntExtra("minTime", 0);
					mTextMusicPos.setText("Start Position= "
							+ getTimeForTrackFormat(muspos, true));
					audioSource = pathAudio;
					musicPosition = muspos;

					if (audioSource != null) {
						musicInfoLayout.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Get the real path from the URI
	 * 
	 * @param contentUri
	 * @return {@link String} - the real path
	 */
	private String getRealPathFromURI(Context con, Uri contentUri) {
		Cursor cursor = null;
		try {

			// Returns the DATA column of the first row, or null when the query, column lookup or
			// read throws, including an empty result; the cursor is closed either way.
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = con
					.getContentResolver()
					.query(contentUri,
							proj, // Which columns to return
							null,
							// WHERE clause; which rows to return (all rows)
							null, // WHERE clause selection arguments (none)
							null); // Order-by clause (ascending by name)
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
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

	public void generateVideo(View view) {

		// Rejects ranges shorter than minCutTime, e.g. 800 ms; otherwise the audio dialog decides
		// the sound before export.
		if (minCutTime > (endTime - startTime)) {
			Toast.makeText(ActivityTrimmerFlip.this,
					"Video should be more than 1 second.Try Again",
					Toast.LENGTH_LONG).show();
		} else {

			DoneWithselectAudio();
		}
	}

	/**
	 * The export service and its extras. The editors built on this screen name their own service
	 * and add their own extras to these.
	 */
	Intent createServiceIntent() {

		// startTime and endTime go out as long milliseconds and rotation as 0, 90 or 180.
		Intent intent = new Intent(ActivityTrimmerFlip.this, ServiceVideoFlip.class);

		intent.putExtra("isOrignalSound", isOriginal);
		intent.putExtra("videoUri", viewSource);
		intent.putExtra("audioUri", audioSource);

		intent.putExtra("min", startTime);
		intent.putExtra("max", endTime);
		intent.putExtra("musicPosition", musicPosition);
		intent.putExtra("rotation", rotation_degree);
		return intent;
	}

	void generateCorrectVideoService() {

		// The intent is kept in the field and the service keeps running after this screen
		// finishes.
		intent = createServiceIntent();
		startService(intent);
		AppFlags.isVideoConversionProgress = true;

		try {
			AppFlags.strVidPath = viewSource;
			// Reports success to the caller and closes the editor; the export itself continues in
			// the service.
			setResult(Activity.RESULT_OK);
			finish();
		} catch (Exception e) {
		}

	}

	public static String getTimeForTrackFormat(int timeInMills,
			boolean display2DigitsInMinsSection) {
		String finalTimerString = "";
		String secondsString = "";
		String minString = "";

		// Convert total duration into time
		int mins = (timeInMills / (1000 * 60));
		// Milliseconds split into whole minutes and seconds, e.g. 125000 gives 2 and 5, shown as
		// "02:05", or "2:05" without padding; there is no hours part, so 61 minutes show as
		// "61:..".
		int secs = (timeInMills - mins * 60 * 1000) / 1000;

		if (display2DigitsInMinsSection && mins < 10)
			minString = "0";
		minString = minString + mins + ":";

		if (secs < 10)
			secondsString = "0";
		secondsString = secondsString + secs;

		finalTimerString = finalTimerString + minString + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Toggles preview playback; both ways start from the range start, so pausing rewinds instead
	 * of resuming mid-range.
	 */
	private void performVideoViewClick() {

		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(rb.getSelectedMinValue());
			videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);

			vidProg.setProgress(0);
		} else {
			mMediaPlayer.seekTo(rb.getSelectedMinValue());

			mMediaPlayer.start();
			// Starts the polling that stops playback at the range end.
			videoStateObserver.startVideoProgressObserving();

			videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
		}
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when there is an active network that reports itself connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public void seekLayout(int startTimeTo, int endTimeTo) {

		txtStartTime.setText(""
				+ ActivityTrimmerFlip.getTimeForTrackFormat(startTimeTo, true));
		txtEndTime.setText(""
				+ ActivityTrimmerFlip.getTimeForTrackFormat(endTimeTo, true));
		txtMidTime.setText(""
				+ ActivityTrimmerFlip.getTimeForTrackFormat(endTimeTo
						- startTimeTo, true));

		// Each call replaces the previous range bar with a new one, so the layout never holds two
		// bars.
		if (layout != null) {
			layout.removeAllViews();
			layout = null;
			rb = null;

		}
		layout = (ViewGroup) findViewById(R.id.seekLayout);
		// The bar spans the whole clip; the initial selection comes from the startTime and endTime
		// fields, not from this method's arguments.
		rb = new RangeSeekBar<Integer>(0, MP_DURATION, ActivityTrimmerFlip.this);
		rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {

				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					videoPlayBtn
							.setBackgroundResource(R.drawable.icon_video_play);
				}
				// Starts under 700 ms snap to 0 for the labels and stored start, though the bar's
				// own handle stays where it was dragged.
				if (minValue < 700) {
					minValue = 0;
				}

				txtStartTime.setText(""
						+ ActivityTrimmerFlip.getTimeForTrackFormat(minValue,
								true));
				txtEndTime.setText(""
						+ ActivityTrimmerFlip.getTimeForTrackFormat(maxValue,
								true));
				txtMidTime.setText(""
						+ ActivityTrimmerFlip.getTimeForTrackFormat(maxValue
								- minValue, true));
				// Compares with the previous selection to learn which handle moved: a moved start
				// seeks to the new start, a moved end seeks to the new end so that frame shows.
				if (endTime == maxValue)

					mMediaPlayer.seekTo(minValue);
				else if (startTime == minValue)

					mMediaPlayer.seekTo(maxValue);
				startTime = minValue;
				endTime = maxValue;
			}
		});
		layout.addView(rb);

		// Restores the stored selection, so rebuilding the player after a flip keeps the user's
		// range instead of resetting it.
		rb.setSelectedMinValue((int) startTime);
		rb.setSelectedMaxValue((int) endTime);

		// These labels override the full-clip text written above with the actual selection.
		txtStartTime.setText(ActivityTrimmerFlip.getTimeForTrackFormat(
				(int) startTime, true));
		txtEndTime.setText(ActivityTrimmerFlip.getTimeForTrackFormat(
				(int) endTime, true));

		txtMidTime.setText(ActivityTrimmerFlip.getTimeForTrackFormat(
				(int) (endTime - startTime), true));

		videoPlayBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// Runs each time the preview player is prepared, which rebuilds the range bar and restarts
		// the frame sampler.
		MP_DURATION = mp.getDuration();

		seekLayout( 0, MP_DURATION);

		// Picks how long a stretch to sample from the clip length, e.g. 9000 ms falls in the third
		// branch and samples 7 s; a negative duration lands in the first branch.
		if (MP_DURATION <= 6000) {
			FRAME_RATE_TIME = 3000000;
			NUMBER_OF_SEC = 3;
		} else if (MP_DURATION <= 8000) {
			FRAME_RATE_TIME = 5000000;
			NUMBER_OF_SEC = 5;
		} else if (MP_DURATION <= 10000) {
			FRAME_RATE_TIME = 7000000;
			NUMBER_OF_SEC = 7;
		} else if (MP_DURATION <= 12000) {
			FRAME_RATE_TIME = 9000000;
			NUMBER_OF_SEC = 9;
		} else if (MP_DURATION > 12000) {
			FRAME_RATE_TIME = 10000000;
			NUMBER_OF_SEC = 10;
		}
		// Frame counting runs on its own thread because it decodes the file.
		if (viewSource != null) {
			GetFrameTh = new Thread(new GetFrame());
			GetFrameTh.start();
		}

		// Scales the texture to the clip's proportions and applies the flip mirror before the
		// first frame is shown.
		adjustAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());
		// Starting then pausing leaves the player paused at the seek below; a range starting at 0
		// seeks to 300 ms instead.
		mMediaPlayer.start();
		mMediaPlayer.pause();
		try {
			if (startTime == 0)
				mMediaPlayer.seekTo(300);
			else
				mMediaPlayer.seekTo((int) startTime);
		} catch (Exception e) {
		}
		try {

			videoPlayBtn.setVisibility(View.VISIBLE);
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
		} catch (Exception e) {

		}
	}

	public void showLoadingDialog() {
		loadingDialog = new Dialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.my_progressdialog);
		loadingDialog.setCancelable(false);
		loadingDialog.show();

	}

	@Override
	protected void onStop() {

		// Stopping here means the player must be rebuilt, which onResume does.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		if (mMediaPlayer != null)
			mMediaPlayer.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();

		// Any existing player is released before a new one is built; failures here are ignored.
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();

			}
			preparePlayer();
		} catch (Exception e) {
			
		}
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
			// The wake lock taken in onCreate is released after the player, whatever the player
			// cleanup did.
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;

			}
		} catch (Exception e) {
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	/**
	 * Estimates the clip's frame rate by decoding its opening NUMBER_OF_SEC seconds and compares
	 * the count with the rate the container reports, storing the result in AppFlags.
	 */
	public void GetNoOfFrame() {
		OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

		int frameCount = 0;
		FFmpegFrameGrabber imageGrabber = null;
		try {
			imageGrabber = new FFmpegFrameGrabber(viewSource);
			imageGrabber.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

		long stTime = 0;
		int stampsTaken = 0;

		// The body sets i to the grabber timestamp in microseconds and the update subtracts the
		// first timestamp, so the loop ends once the elapsed time reaches FRAME_RATE_TIME.
		for (int i = 0; i < FRAME_RATE_TIME; i = (int) (i - stTime)) {
			try {
				Frame frame = imageGrabber.grab();
				if (frame == null) // end of a clip shorter than NUMBER_OF_SEC
					break;
				if (converter.convert(frame) != null) {
					frameCount++;
				}
			} catch (Exception e) {
				// a grabber that did not start, or a failing grab, ends the count as the end does
				e.printStackTrace();
				break;
			} catch (UnsatisfiedLinkError e) {
				break;
			} catch (Error e) {
				break;
			}
			// On the first pass stTime becomes this timestamp, making the first elapsed value 0.
			i = (int) imageGrabber.getTimestamp();
			if (stampsTaken == 0) {
				stTime = i;
				stampsTaken++;
			}
		}

		// Both operands are int, so fractions are dropped, e.g. 89 frames over 3 seconds gives
		// 29.0.
		double frameCal = frameCount / NUMBER_OF_SEC; 
		double frameByGrab = imageGrabber.getFrameRate();

		// Negative values are made positive before the two rates are compared.
		if (frameCal < 0)
			frameCal = frameCal * (-1);
		if (frameByGrab < 0)
			frameByGrab = frameByGrab * (-1);

		AppFlags.originalframeValue = frameByGrab;

		double diffVal;
		if (frameCal > frameByGrab)
			diffVal = frameCal - frameByGrab;
		else
			diffVal = frameByGrab - frameCal;

		// Rates within 5 fps of each other keep the reported rate; otherwise the counted rate
		// minus one is used, e.g. counted 30 against reported 60 gives 29.
		if (diffVal <= 5) {
			AppFlags.frameValue = frameByGrab;
		} else {
			AppFlags.frameValue = frameCal - 1;
		}

		try {
			imageGrabber.stop();
			imageGrabber.release();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Probes the clip with a throwaway player to set the initial range to the whole clip and read
	 * its orientation; any setup exception leaves the defaults.
	 */
	private void displaySelectedVideo() {
		MediaPlayer mp = new MediaPlayer();

		try {
			mp.setDataSource(viewSource);
			mp.prepare();

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					startTime = 0;
					endTime = mp.getDuration();
					// Clips shorter than minCutTime close the screen with a message.
					if (mp.getDuration() < minCutTime) {
						Toast.makeText(ActivityTrimmerFlip.this,
								"Video should be more than 1 second.Try Again",
								Toast.LENGTH_LONG).show();
						finish();
					}
					if (mp != null)
						mp.release();
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
						}
					};

					handler.post(r);

				}
			});

			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {

					// Portrait clips set orientation to 2 and others to 0.
					if (width < height)
						orientation = 2;
					else
						orientation = 0;

				}
			});

		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (SecurityException e) {
		} catch (IOException e) {
		}
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {

		// Returning false leaves the player to deliver its completion callback as well.
		Toast.makeText(ActivityTrimmerFlip.this,
				"Video have some problem retry", Toast.LENGTH_LONG).show();
		return false;
	}

	public static int convertToDp(int pixValue) {
		// Multiplies by screen density and rounds half up, e.g. 10 at density 1.5 gives 15.
		float multi = con.getResources().getDisplayMetrics().density;
		return (int) (pixValue * multi + 0.5f);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int arg1,
			int arg2) {
		// The surface is kept so each rebuilt player can draw on it.
		mSurface = new Surface(surface);

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		preparePlayer();

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {

		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1,
			int arg2) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture arg0) {

	}

	public void preparePlayer() {
		try {

			// Callers release any previous player before calling this, since the field is
			// overwritten.
			mMediaPlayer = new MediaPlayer();

			mMediaPlayer.setDataSource(viewSource);

			mMediaPlayer.setSurface(mSurface);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fits the video inside the view without distortion and centres it, then sets the horizontal
	 * mirror for flips.
	 */
	private void adjustAspectRatio(int videoWidth, int videoHeight) {
		int viewWidth = mPreview.getWidth();
		int viewHeight = mPreview.getHeight();
		// Height over width, e.g. a 1920x1080 video gives 0.5625.
		double aspectRatio = (double) videoHeight / videoWidth;

		int newWidth, newHeight;
		// If the view is taller than the scaled video, width fills and the video is letterboxed,
		// e.g. a 1080x1920 view gets 1080x607 with a 656 pixel top offset.
		if (viewHeight > (int) (viewWidth * aspectRatio)) {

			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		} else {

			newWidth = (int) (viewHeight / aspectRatio);
			newHeight = viewHeight;
		}
		int xoff = (viewWidth - newWidth) / 2;
		int yoff = (viewHeight - newHeight) / 2;

		Matrix txform = new Matrix();
		txform.setScale((float) newWidth / viewWidth, (float) newHeight
				/ viewHeight);

		// Horizontal and vertical flips both mirror left to right; the vertical one also gets the
		// 180 degree rotation set elsewhere.
		if (rotation_degree == 90 || rotation_degree == 180)
			mPreview.setScaleX(-1);
		else
			mPreview.setScaleX(1);

		txform.postTranslate(xoff, yoff);
		mPreview.setTransform(txform);

	}

	/**
	 * Audio choice dialog shown before export; each opening resets the choice to the clip's own
	 * sound.
	 */
	public void DoneWithselectAudio() {
		dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);

		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setContentView(R.layout.audio_dialog_flip);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.show();

		isOriginal = true;
		audioSource = null;

		musicInfoLayout = (LinearLayout) dialog
				.findViewById(R.id.musicSeekLayout);

		musicInfo = (TextView) dialog.findViewById(R.id.musicName);
		musicSeekInfo = (TextView) dialog.findViewById(R.id.musicPos);

		btnRadioMuteAudio = (RadioButton) dialog.findViewById(R.id.radio_original);
		btnRadioSelectAudio = (RadioButton) dialog.findViewById(R.id.radio_custom);
		mTextMusicName = (TextView) dialog.findViewById(R.id.musicName);
		mTextMusicPos = (TextView) dialog.findViewById(R.id.musicPos);

		// Matches the reset above so the checked button agrees with isOriginal.
		btnRadioMuteAudio.setChecked(true);

		btnRadioMuteAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isOriginal = true;
				audioSource = null;
				musicInfoLayout.setVisibility(View.GONE);

			}
		});

		btnRadioSelectAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Custom audio is marked before the picker returns; onActivityResult reverts it if
				// nothing is picked.
				isOriginal = false;
				if (audioSource != null) {
					musicInfoLayout.setVisibility(View.VISIBLE);
				}
				try {
					Intent intent = new Intent(ActivityTrimmerFlip.this,
							ActivitySelectAudio.class);
					startActivityForResult(intent, RESULT_LOAD_AUDIO);
				} catch (Exception e) {
				}

			}
		});

		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				// The dialog is dismissed first, then the service starts and the screen finishes.
				generateCorrectVideoService();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				try {

					// Cancelling reapplies the flip and rebuilds the preview player.
					if (rotation_degree == 180)
						mPreview.setRotation(rotation_degree);
					else
						mPreview.setRotation(0);
					if (mMediaPlayer != null) {
						try {
							mMediaPlayer.stop();
							mMediaPlayer.release();
						} catch (Exception e) {
						}

					}
					preparePlayer();
					System.gc();

				} catch (Exception e) {
				}

			}
		});

	}
	/**
	 * Runs the frame count off the main thread; results land only in the AppFlags fields.
	 */
	class GetFrame implements Runnable {
		public void run() { 

			GetNoOfFrame();
			
		}
	}

	/** Hears which entry of an option dialog's radio buttons was picked. */
	interface OnOptionChosen {
		void onOptionChosen(int index);
	}

	/**
	 * The option dialog of the editors built on this screen: LAYOUT holds the RadioGroup GROUPID
	 * with a radio button for each of IDS, named by NAMES where given, and the button DONEID.
	 * CHECKED starts checked; Done hands the checked index to CHOSEN.
	 */
	void showOptionDialog(int layout, int groupId, int doneId, final int[] ids,
			String[] names, int checked, final OnOptionChosen chosen) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		final RadioGroup group = (RadioGroup) dialog.findViewById(groupId);
		// Labels are applied only when names is given, and then names needs an entry for each id.
		for (int i = 0; names != null && i < ids.length; i++)
			((RadioButton) dialog.findViewById(ids[i])).setText(names[i]);
		// checked must be a valid index into ids.
		group.check(ids[checked]);
		dialog.findViewById(doneId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reports the index whose id is checked; if none is checked, chosen is not called.
				for (int i = 0; i < ids.length; i++) {
					if (group.getCheckedRadioButtonId() == ids[i])
						chosen.onOptionChosen(i);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
