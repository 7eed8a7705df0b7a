/*
 * Lets the user pick a start and end point within one source video and choose how it sits in a
 * square preview: fit with a background color, center crop, or stretch. The choice is recorded as
 * a segment in the shared AppFlags.VIDEO_DETAILS_LIST. onCreate reads the intent, sums the lengths
 * of the other listed segments, restores framing and color when an existing entry is being edited,
 * and opens a loading dialog; VideoSeekBar, called from onResume and after the probe in
 * displaySelectedVideo, prepares the preview player and builds the range bar through seekLayout.
 * The range bar listener keeps startTime and endTime in step with the thumbs, while a Handler
 * subclass polls playback every 50 ms to drive the progress bar and stop at the end thumb.
 * generateVideo checks the range against the overall limit and a one-second minimum, then adds or
 * updates the list entry and returns RESULT_OK.
 */
package com.zaldefen.video.slow.fast.motion.mergevideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.ui.RangeSeekBar;
import com.zaldefen.video.slow.fast.motion.ui.scalablevideoview.ScalableType;
import com.zaldefen.video.slow.fast.motion.ui.scalablevideoview.ScalableVideoView;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class ActivityTrimmerMerge extends Activity implements OnErrorListener {
	
	/**
	 * Duration in milliseconds of the preview video, set when the preview player is prepared;
	 * seekLayout uses it as the range bar's upper bound, and being static it keeps the last value
	 * across instances.
	 */
	public static int MP_DURATION;
	/**
	 * Scaling mode applied to the preview, kept in step with viewType: FIT_CENTER for 0,
	 * CENTER_CROP for 1, FIT_XY for 2.
	 */
	ScalableType scalableType;
	LinearLayout viewColor;
	
	LinearLayout btnViewColorLayout;
	Button btnViewColor, btnViewSquareFit, btnViewSquareCropside,
			btnViewSquareStretch;
	LinearLayout viewSquareType;
	
	FrameLayout frmVidViewLayout;

	ProgressBar vidProg;
	/**
	 * Background color string drawn behind the video in fit mode; Color.parseColor must accept it,
	 * and generateVideo stores it with the segment.
	 */
	String colorFinal = "#000000";

	/**
	 * View id of the swatch currently shown as checked; setCheckMark compares against it to clear
	 * the old swatch, and it is stored with the segment so editing can restore the check.
	 */
	int checkColorId = R.id.ci3;

	/**
	 * Trim range in milliseconds within the source video; set by the probe's prepared listener,
	 * changed by the range bar listener, and read back by seekLayout so a rebuilt bar keeps the
	 * selection.
	 */
	private long startTime;
	private long endTime;
	
	private String viewSource;
	
	/**
	 * Framing code saved with the segment: 0 fit with background color, 1 center crop, 2 stretch;
	 * only 0 shows the color button.
	 */
	int viewType = 1;

	public Button videoPlayBtn;
	
	/**
	 * True when an existing list entry is reopened; editListPos then indexes that entry in
	 * AppFlags.VIDEO_DETAILS_LIST.
	 */
	boolean editModeVal = false;
	int editListPos = 0;
	/**
	 * Set by the size listener to 2 when the video is taller than it is wide, otherwise 0.
	 */
	int orientation;
	
	private ScalableVideoView videoView;
	Button btnSave;
	LinearLayout.LayoutParams prm;

	boolean flag = true;
	/**
	 * Static reference to the latest instance, which convertToDp uses to reach resources.
	 */
	public static ActivityTrimmerMerge con;

	Intent intent = null;

	Dialog dialog;

	/**
	 * Shortest allowed segment in milliseconds; both the probe in displaySelectedVideo and
	 * generateVideo reject anything shorter.
	 */
	private int minCutTime = 1000;
	Dialog loadingDialog;
	LinearLayout ll;
	public AdView adView;
	
	/**
	 * Summed length in milliseconds of every listed segment except the one being edited;
	 * generateVideo adds the current range to this to test the overall limit.
	 */
	public long totalVidTime = 0;
	String videoPath;
	String camVideoFile;
	File dir;
	TextView txtStartTime, txtEndTime, txtMidTime;

	/**
	 * Dim-screen wake lock, acquired in onCreate and onResume and released in onPause and
	 * onDestroy, so the display stays on while the preview is in front.
	 */
	WakeLock wakeLock;
	private Settings setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimmer_merge);
		setting  = Settings.getSettings(this);
		con = ActivityTrimmerMerge.this;

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"ReplaceAudioVideo");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		frmVidViewLayout = (FrameLayout) findViewById(R.id.frmLayout);
		prm = (LinearLayout.LayoutParams) frmVidViewLayout.getLayoutParams();

		// Both sides take the shorter screen dimension so the preview frame is square; on a 1080 x
		// 1920 display the frame becomes 1080 x 1080.
		prm.width = getDimension();
		prm.height = getDimension();
		frmVidViewLayout.setLayoutParams(prm);

		totalVidTime = 0;
		
		// Ads are requested only without the purchase flag; the view stays hidden until
		// onAdLoaded, so an offline or failed load leaves no empty space.
		if(!setting.getPurchaseFlag())
		{
			adView = (AdView) findViewById(R.id.mainadView);
			adView.setVisibility(View.GONE);
	
			if (AppFlags.isOnline(this)) {
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
	
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
	
					}
				});
			}
			
		}

		// FOR GETING DATA FROM PREVIOUS ACTIVITY----------------------------------------------------

		editModeVal = getIntent().getBooleanExtra("editMode", false);
		// Defaulting to the list size means a new clip matches no existing index, so the loop
		// below sums every entry.
		editListPos = getIntent().getIntExtra("listIndex",AppFlags.VIDEO_DETAILS_LIST.size());
		viewSource = getIntent().getStringExtra("videouripath");
		videoPath = viewSource;
        
		// To get TotalVideo Length----------------------------------------------------------------

		for (int i = 0; i < AppFlags.VIDEO_DETAILS_LIST.size(); i++) {
			// Skipping the edited entry keeps its old length from being counted twice. Example:
			// entries of 10 s, 20 s and 30 s with editListPos 1 give totalVidTime 40000 ms.
			if (i != editListPos)
				totalVidTime += AppFlags.VIDEO_DETAILS_LIST.get(i)
						.getEndTime()
						- AppFlags.VIDEO_DETAILS_LIST.get(i).getStartTime();

		}
		
		//-----------------------------------------------------------------------------------------

		btnSave = (Button) findViewById(R.id.btSave);
		buttonEffect(btnSave);
		videoView = (ScalableVideoView) findViewById(R.id.addcutsvideoview);
		videoPlayBtn = (Button) findViewById(R.id.videoplaybtn);
		videoPlayBtn.setVisibility(View.GONE);
		buttonEffect(videoPlayBtn);

		txtStartTime = (TextView) findViewById(R.id.left_pointer);
		txtMidTime = (TextView) findViewById(R.id.mid_pointer);
		txtEndTime = (TextView) findViewById(R.id.right_pointer);

		vidProg = (ProgressBar) findViewById(R.id.trimProgressShow);

		btnViewColorLayout = (LinearLayout) findViewById(R.id.btnViewColorTop);
		btnViewColor = (Button) findViewById(R.id.btnViewColor);
		btnViewSquareFit = (Button) findViewById(R.id.btnViewSquareFit);
		btnViewSquareCropside = (Button) findViewById(R.id.btnViewCropSide);
		btnViewSquareStretch = (Button) findViewById(R.id.btnViewSquareStretch);
		viewColor = (LinearLayout) findViewById(R.id.freecolorLayout);
		viewSquareType = (LinearLayout) findViewById(R.id.viewSquareLayout);

		viewColor.setVisibility(View.GONE);
		viewSquareType.setVisibility(View.VISIBLE);

		// ---------------------------------------------------------------------
		buttonEffect(btnViewColor);
		buttonEffect(btnViewSquareFit);
		buttonEffect(btnViewSquareCropside);
		buttonEffect(btnViewSquareStretch);

		// when videoType is NEW VIDEO

		scalableType = ScalableType.CENTER_CROP;
		viewType = 1;
		resetSquareIcon();
		btnViewSquareFit.setBackgroundResource(R.drawable.square_crop_green);


		try {
			// Restores the saved background color, framing code and checked swatch from the edited
			// entry. Any exception here, such as a bad index or an unparsable color, falls to the
			// catch, which resets to black and center crop.
			if (editModeVal == true) {
				colorFinal = AppFlags.VIDEO_DETAILS_LIST.get(editListPos)
						.getBgColor();
				viewType = AppFlags.VIDEO_DETAILS_LIST.get(editListPos)
						.getOutputType();
				checkColorId = AppFlags.VIDEO_DETAILS_LIST.get(editListPos)
						.getColorBtnId();

			} else {
				colorFinal = "#000000";
				scalableType = ScalableType.CENTER_CROP;
				viewType = 1;
				checkColorId = R.id.ci3;
			}

			setCheckMark((Button) findViewById(checkColorId));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			// Maps the framing code back to its scalable type and green icon; a code outside 0..2
			// leaves the defaults set above.
			if (viewType == 0)
			{
				scalableType = ScalableType.FIT_CENTER;
				viewType = 0;
				resetSquareIcon();
				btnViewSquareFit
						.setBackgroundResource(R.drawable.square_filcolor_green);
			} else if (viewType == 1) 
			{
				scalableType = ScalableType.CENTER_CROP;
				viewType = 1;
				resetSquareIcon();
				btnViewSquareCropside
						.setBackgroundResource(R.drawable.square_crop_green);
			} else if (viewType == 2)
			{
				scalableType = ScalableType.FIT_XY;
				viewType = 2;
				resetSquareIcon();
				btnViewSquareStretch
						.setBackgroundResource(R.drawable.square_stretch_green);
			}

		} catch (Exception e) {
			colorFinal = "#000000";
			scalableType = ScalableType.CENTER_CROP;
			viewType = 1;
			checkColorId = R.id.ci0;
		}

		// The color button is offered only in fit mode, where the background shows around the
		// video.
		if (viewType == 0) {
			btnViewColorLayout.setVisibility(View.VISIBLE);
		} else {
			btnViewColorLayout.setVisibility(View.GONE);
		}
		// Swaps the framing row for the color palette; tapping the preview frame swaps them back.
		btnViewColor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				viewColor.setVisibility(View.VISIBLE);
				viewSquareType.setVisibility(View.GONE);

			}
		});

		frmVidViewLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewColor.setVisibility(View.GONE);
				viewSquareType.setVisibility(View.VISIBLE);
			}
		});

		// Each framing button resets all three icons, highlights itself, applies the new scaling
		// to the preview at once, and records the matching viewType, showing the color button only
		// for fit.
		btnViewSquareFit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSquareIcon();
				btnViewSquareFit
						.setBackgroundResource(R.drawable.square_filcolor_green);
				scalableType = ScalableType.FIT_CENTER;
				videoView.setScalableType(scalableType);
				videoView.invalidate();


				viewType = 0;

				if (viewType == 0) {
					btnViewColorLayout.setVisibility(View.VISIBLE);
				} else {
					btnViewColorLayout.setVisibility(View.GONE);
				}

			}
		});

		btnViewSquareCropside.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSquareIcon();
				btnViewSquareCropside
						.setBackgroundResource(R.drawable.square_crop_green);
				scalableType = ScalableType.CENTER_CROP;
				videoView.setScalableType(scalableType);
				videoView.invalidate();


				viewType = 1;

				if (viewType == 0) {
					btnViewColorLayout.setVisibility(View.VISIBLE);
				} else {
					btnViewColorLayout.setVisibility(View.GONE);
				}

			}
		});
		btnViewSquareStretch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetSquareIcon();
				btnViewSquareStretch
						.setBackgroundResource(R.drawable.square_stretch_green);
				scalableType = ScalableType.FIT_XY;
				videoView.setScalableType(scalableType);
				videoView.invalidate();


				viewType = 2;

				if (viewType == 0) {
					btnViewColorLayout.setVisibility(View.VISIBLE);
				} else {
					btnViewColorLayout.setVisibility(View.GONE);
				}

			}
		});
		
		//----------------display dialog -- when user open this first------------------

		showLoadingDialog();

		// Display Selected Video----------------------------------------------------
		displaySelectedVideo();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Darkens a view's background with a translucent black filter while it is pressed and clears
	 * the filter on release or cancel. Returning false leaves the touch unconsumed, so the view's
	 * click listener still fires. The view needs a background, since getBackground is
	 * dereferenced.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new OnTouchListener() {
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

	/**
	 * Click handler for saving. Example: with totalVidTime 40000 and a range of 5000 to 30000, the
	 * sum of 65000 ms is checked against AppFlags.maxlimit, then the 25000 ms length against
	 * minCutTime. If both pass, a new entry with a timestamp id is added, or the edited entry is
	 * updated in place.
	 */
	public void generateVideo(View view) {

		if (totalVidTime + (endTime - startTime) > AppFlags.maxlimit) {
			Toast.makeText(
					this,
					"Video limit reached. Maximum video limit is 1 hr. Please reselect.",
					Toast.LENGTH_LONG).show();

		} else if (minCutTime > (endTime - startTime)) {

			Toast.makeText(this,
					"Video should be more than 1 second.Try Again",
					Toast.LENGTH_LONG).show();
		} else {
			// Probes the source for audio channels before storing, so the segment records whether
			// it carries sound.
			boolean hasAudio = checkVideoContainsAudio(videoPath);

			if (editModeVal == false) {

				AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetailsMerge(
						("" + System.currentTimeMillis()), viewSource,
						startTime, endTime, viewType, colorFinal,hasAudio,checkColorId));

			} else if (editModeVal == true) {

				AppFlags.VIDEO_DETAILS_LIST.get(editListPos).setStartTime(
						startTime);
				AppFlags.VIDEO_DETAILS_LIST.get(editListPos).setEndTime(
						endTime);

				AppFlags.VIDEO_DETAILS_LIST.get(editListPos).setBgColor(
						colorFinal);
				AppFlags.VIDEO_DETAILS_LIST.get(editListPos).setOutputType(
						viewType);
				AppFlags.VIDEO_DETAILS_LIST.get(editListPos).setColorBtnId(
						checkColorId);

			}
			// RESULT_OK tells the calling screen that the list changed.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Opens the selected-clips list with request code 88.
	 */
	public void startAct(View v) {
		Intent i = new Intent(this, ActivitySelectedVideoListMerge.class);
		startActivityForResult(i, 88);
	}

	/**
	 * Loads videoPath into the preview view and prepares it. On prepared it records the duration,
	 * rebuilds the range bar, then starts, pauses and seeks to 300 ms so a still frame shows
	 * instead of a blank view. A setup exception is routed to onError with a null player.
	 */
	public void VideoSeekBar() {

		try {
			videoView.setDataSource(videoPath);
			videoView
					.prepare(new android.media.MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer arg0) {
							MP_DURATION = arg0.getDuration();
							seekLayout(0, MP_DURATION);

							videoView.start();
							videoView.pause();
							videoView.seekTo(300);
							// The try swallows any failure while dismissing the loading dialog
							// opened by showLoadingDialog.
							try {
								videoPlayBtn.setVisibility(View.VISIBLE);
								if (loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
							} catch (Exception e) {

							}

						}
					});
			videoView.setOnErrorListener(this);

		} catch (Exception e) {
			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}

		videoPlayBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performVideoViewClick();

			}
		});
	}

	/**
	 * Toggles playback within the trim range. Pausing rewinds to the start thumb and clears the
	 * progress bar; playing seeks to the start thumb and starts the observer, which halts playback
	 * at the end thumb.
	 */
	private void performVideoViewClick() {

		viewColor.setVisibility(View.GONE);
		viewSquareType.setVisibility(View.VISIBLE);

		if (videoView.isPlaying()) {
			videoView.pause();
			videoView.seekTo(rb.getSelectedMinValue());
			videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
			vidProg.setProgress(0);
		} else {
			videoView.seekTo(rb.getSelectedMinValue());
			videoView.start();
			videoTimeObserver.startVideoProgressObserving();
			videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
		}
	}

	RangeSeekBar<Integer> rb;
	ViewGroup layout;

	/**
	 * Builds a fresh range bar spanning 0 to MP_DURATION in the seekLayout container, dropping any
	 * bar left by an earlier call. It then sets the thumbs from startTime and endTime and
	 * refreshes the start, end and selected-length labels.
	 */
	public void seekLayout(final int mindur, final int maxdur) {
		txtStartTime.setText(""
				+ AppFlags.getTimeForTrackFormat(0, true));
		txtEndTime.setText(""
				+ AppFlags.getTimeForTrackFormat(MP_DURATION, true));
		txtMidTime.setText(""
				+ AppFlags.getTimeForTrackFormat(MP_DURATION, true));
		if (layout != null) {
			layout.removeAllViews();
			layout = null;
			rb = null;
		}
		layout = (ViewGroup) findViewById(R.id.seekLayout);
		rb = new RangeSeekBar<Integer>(0, MP_DURATION, this);

		rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {

				if (videoView.isPlaying())
				{
					videoView.pause();
					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
					
				}

				// Starts under 700 ms snap to 0, so a thumb at 650 ms trims from the very
				// beginning.
				if(minValue < 700)
				{
					minValue = 0;
					
				}
				
				txtStartTime.setText(AppFlags.getTimeForTrackFormat(
						minValue, true));
				txtEndTime.setText(AppFlags.getTimeForTrackFormat(
						maxValue, true));
				txtMidTime.setText(AppFlags.getTimeForTrackFormat(
						(maxValue - minValue), true));
				// Seeks the preview to the thumb that moved: an unchanged end means the start
				// thumb moved, so the start frame shows; otherwise an unchanged start shows the
				// end frame. Example: going from 2000..9000 to 3500..9000 seeks to 3500. This
				// comparison must run before startTime and endTime are overwritten below.
				if (endTime == maxValue) {
					videoView.seekTo(minValue);
				} else if (startTime == minValue) {
					videoView.seekTo(maxValue);
				}

				startTime = minValue;
				endTime = maxValue;

			}
		});
		layout.addView(rb);

		rb.setSelectedMinValue((int) startTime);
		rb.setSelectedMaxValue((int) endTime);

		txtStartTime.setText(AppFlags.getTimeForTrackFormat(
				(int) startTime, true));
		txtEndTime.setText(AppFlags.getTimeForTrackFormat((int) endTime,
				true));
		
		txtMidTime.setText(AppFlags.getTimeForTrackFormat((int) (endTime - startTime),
				true));
		
		videoPlayBtn.setVisibility(View.VISIBLE);

		videoView.setScalableType(scalableType);
		videoView.invalidate();		

	}

	/**
	 * Returns the shorter of the screen's pixel width and height.
	 */
	private int getDimension() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		return width > height ? height : width;
	}

	/**
	 * Not cancelable. It is dismissed when the preview player reports prepared or an error.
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
		if (adView != null) {
			adView.pause();
		}

		// Leaving the screen stops playback, rewinds to the start thumb, resets the icon and
		// progress, and releases the wake lock so the screen may sleep.
		if (videoView.isPlaying()) {
			videoView.pause();
			videoView.seekTo(rb.getSelectedMinValue());
			videoPlayBtn
					.setBackgroundResource(R.drawable.icon_video_play);
			vidProg.setProgress(0);
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Reacquires the lock released in onPause and reloads the preview, which also rebuilds the
		// range bar.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		VideoSeekBar();

	}



	@Override
	public void finish() {
		
		super.finish();
	}

	@Override
	protected void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {

		}
		// The lock is held only while the activity is in the foreground.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	/**
	 * Probes the source with a separate MediaPlayer, prepared synchronously, for its duration and
	 * dimensions. Its prepared listener sets the trim range from the edited entry or to the whole
	 * video, closes the screen for videos shorter than minCutTime, releases this player and posts
	 * VideoSeekBar. The size listener records orientation, and setup failures release the player.
	 */
	private void displaySelectedVideo() {
		MediaPlayer mp = new MediaPlayer();

		try {

			mp.setDataSource(viewSource);

			mp.prepare();

			mp.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					if (editModeVal == true) {
						startTime = AppFlags.VIDEO_DETAILS_LIST.get(
								editListPos).getStartTime();
						endTime = AppFlags.VIDEO_DETAILS_LIST.get(
								editListPos).getEndTime();
					} else {
						startTime = 0;
						endTime = mp.getDuration();
					}

					if (mp.getDuration() < minCutTime) {

						Toast.makeText(
								ActivityTrimmerMerge.this,
								"Video should be more than 1 second.Try Again",
								Toast.LENGTH_LONG).show();
						finish();
					}
					if (mp != null) { // To disable mMediaPlayer is leaked
										// error
						mp.release();
					}

					// Posting defers building the preview until after this callback has returned.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							VideoSeekBar();
						}
					});

				}
			});
			mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {
					if (width < height) {
						orientation = 2;

					} else {
						orientation = 0;

					}
				}
			});

		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException | IOException e) {
			mp.release();
		}
	}

	/**
	 * Shared by the preview player and the setup catch in VideoSeekBar, which passes a null
	 * player. Returning false reports the error as unhandled to MediaPlayer, which then calls its
	 * completion listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		Toast.makeText(this, "Video have some problem retry",
				Toast.LENGTH_LONG).show();
		// The loading dialog opened by showLoadingDialog would otherwise block the screen.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		return false;
	}

	/**
	 * Multiplies the value by the screen density and rounds to the nearest integer by adding 0.5
	 * before truncating; with density 2.0, an input of 10 gives 20. It needs con, which onCreate
	 * sets.
	 */
	public static int convertToDp(int px) {
		float scale = con.getResources().getDisplayMetrics().density;

		return (int) (px * scale + 0.5f);
	}

	@Override
	public void onBackPressed() {
		// With no segments left, the list screen behind is finished too, so back leaves both
		// screens instead of returning to an empty list.
		if(AppFlags.VIDEO_DETAILS_LIST.size()<1 && ActivitySelectedVideoListMerge.navigation !=null)
		{
			ActivitySelectedVideoListMerge.navigation.finish();
		}
		
		super.onBackPressed();
	}

	/**
	 * Puts all three framing buttons back to their plain icons before one is highlighted.
	 */
	public void resetSquareIcon() {
		btnViewSquareCropside
				.setBackgroundResource(R.drawable.square_crop);
		btnViewSquareFit
				.setBackgroundResource(R.drawable.square_filcolor);
		btnViewSquareStretch
				.setBackgroundResource(R.drawable.square_stretch);

	}

	/**
	 * Click handler for the palette swatches. A swatch's tag holds its color string, which becomes
	 * colorFinal and the preview frame's background, and that swatch gets the check mark. Every
	 * listed case does the same; an id outside ci0..ci36 still changes colorFinal but not the
	 * check or the background.
	 */
	public void setBckColor(View v) {
		int id = v.getId();
		colorFinal = (String) v.getTag();
		switch (id) {
		case R.id.ci0:
			setCheckMark((Button) findViewById(R.id.ci0));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;

		case R.id.ci1:
			setCheckMark((Button) findViewById(R.id.ci1));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;

		case R.id.ci2:
			setCheckMark((Button) findViewById(R.id.ci2));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;

		case R.id.ci3:
			setCheckMark((Button) findViewById(R.id.ci3));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci4:
			setCheckMark((Button) findViewById(R.id.ci4));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;

		case R.id.ci5:
			setCheckMark((Button) findViewById(R.id.ci5));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci6:
			setCheckMark((Button) findViewById(R.id.ci6));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci7:
			setCheckMark((Button) findViewById(R.id.ci7));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci8:
			setCheckMark((Button) findViewById(R.id.ci8));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;

		case R.id.ci9:
			setCheckMark((Button) findViewById(R.id.ci9));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci10:
			setCheckMark((Button) findViewById(R.id.ci10));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci11:
			setCheckMark((Button) findViewById(R.id.ci11));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci12:
			setCheckMark((Button) findViewById(R.id.ci12));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci13:
			setCheckMark((Button) findViewById(R.id.ci13));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci14:
			setCheckMark((Button) findViewById(R.id.ci14));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci15:
			setCheckMark((Button) findViewById(R.id.ci15));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci16:
			setCheckMark((Button) findViewById(R.id.ci16));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci17:
			setCheckMark((Button) findViewById(R.id.ci17));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci18:
			setCheckMark((Button) findViewById(R.id.ci18));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci19:
			setCheckMark((Button) findViewById(R.id.ci19));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci20:
			setCheckMark((Button) findViewById(R.id.ci20));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci21:
			setCheckMark((Button) findViewById(R.id.ci21));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci22:
			setCheckMark((Button) findViewById(R.id.ci22));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci23:
			setCheckMark((Button) findViewById(R.id.ci23));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci24:
			setCheckMark((Button) findViewById(R.id.ci24));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci25:
			setCheckMark((Button) findViewById(R.id.ci25));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci26:
			setCheckMark((Button) findViewById(R.id.ci26));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci27:
			setCheckMark((Button) findViewById(R.id.ci27));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci28:
			setCheckMark((Button) findViewById(R.id.ci28));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci29:
			setCheckMark((Button) findViewById(R.id.ci29));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci30:
			setCheckMark((Button) findViewById(R.id.ci30));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci31:
			setCheckMark((Button) findViewById(R.id.ci31));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci32:
			setCheckMark((Button) findViewById(R.id.ci32));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci33:
			setCheckMark((Button) findViewById(R.id.ci33));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci34:
			setCheckMark((Button) findViewById(R.id.ci34));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci35:
			setCheckMark((Button) findViewById(R.id.ci35));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		case R.id.ci36:
			setCheckMark((Button) findViewById(R.id.ci36));
			frmVidViewLayout.setBackgroundColor(Color.parseColor(colorFinal));
			break;
		}
	}

	/**
	 * Marks a swatch with 4 px margins, which shrinks it inside its cell, then clears the margins
	 * of the previously checked swatch and records the new id. When the ids match, as on the call
	 * from onCreate, only the margins are set.
	 */
	private void setCheckMark(Button v) {

		int checkid;
		checkid = v.getId();
		final LayoutParams checkedParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		checkedParams.setMargins(4, 4, 4, 4);
		v.setLayoutParams(checkedParams);

		if (checkColorId != checkid) {
			Button bt = (Button) findViewById(checkColorId);
			final LayoutParams uncheckedParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			uncheckedParams.setMargins(0, 0, 0, 0);
			bt.setLayoutParams(uncheckedParams);
			checkColorId = checkid;
		}

	}
	
	/**
	 * Opens the file with FFmpegFrameGrabber and reports whether it has at least one audio
	 * channel. If the grabber throws, the result stays true, so an unreadable file counts as
	 * having audio.
	 */
	public boolean checkVideoContainsAudio(String vidPath)
	{
		boolean audio = true;
		FFmpegFrameGrabber imageGrabber = new FFmpegFrameGrabber(vidPath);
		
		try {
			imageGrabber.start();
			
			if(imageGrabber.getAudioChannels()>0){
				audio = true;
			}
			else
			{
				audio = false;
			}
			if (imageGrabber != null) {
				imageGrabber.stop();
				imageGrabber.release();
				System.gc();
			}
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();			
		}
		return audio;
	}

	//-------------------------------------------------------------------------------------------------
		private class videoTimeStateObserver extends Handler {

			/**
			 * Prevents a second pending message. Each handled message clears this flag, updates
			 * progress and, while playback is running before the end thumb, re-posts observerWork
			 * after 50 ms. Once playback reaches the end thumb, it pauses, rewinds to the start
			 * thumb and resets the icon and progress.
			 */
			private boolean alreadyStarted = false;

			private void startVideoProgressObserving() {
				if (!alreadyStarted) {
					alreadyStarted = true;
					sendEmptyMessage(0); // 0 is the only token used
				}
			}

			private Runnable observerWork = new Runnable() {

				@Override
				public void run() {
					startVideoProgressObserving();
				}
			};

			@Override
			public void handleMessage(Message msg) {
				alreadyStarted = false;
				try {
					if (rb.getSelectedMaxValue()- rb.getSelectedMinValue() != 0) {
						// Progress is the percentage of the selected range already played.
						// Example: a range of 2000..12000 at position 7000 gives 5000 * 100 /
						// 10000 = 50. The zero check avoids dividing by an empty range.
						vidProg.setProgress(((videoView
								.getCurrentPosition() - rb.getSelectedMinValue())
								* 100 / (rb.getSelectedMaxValue()- rb.getSelectedMinValue())));
					}
				} catch (Exception e) {

				}
				try {
					if (videoView != null
							&& videoView.isPlaying()
							&& videoView.getCurrentPosition() < rb
									.getSelectedMaxValue()) {

						postDelayed(observerWork, 50);
					} else {
						if (videoView.isPlaying()) {
							videoView.pause();

							videoPlayBtn
									.setBackgroundResource(R.drawable.icon_video_play);

							videoView.seekTo(rb.getSelectedMinValue());
							vidProg.setProgress(0);

						}
						// Also resets the icon and progress when playback had already stopped
						// before the end thumb, such as after a pause from the play button.
						if (!videoView.isPlaying()) {

							videoPlayBtn
									.setBackgroundResource(R.drawable.icon_video_play);

							vidProg.setProgress(0);

						}
					}
				} catch (Exception e) {

				}
			}
		}

		/**
		 * Created with the activity, so the handler binds to the main thread's looper and can
		 * touch the views.
		 */
		private videoTimeStateObserver videoTimeObserver = new videoTimeStateObserver();
}
