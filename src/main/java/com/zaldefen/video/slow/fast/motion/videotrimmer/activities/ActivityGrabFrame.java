/*
 * Plays the video named by the "videouripath" extra and saves the frame at the paused position as
 * a JPEG. onPrepared sets the seekbar range to the duration and leaves playback paused at zero.
 * The play button toggles playback, and while the video plays, StateObserver moves the seekbar
 * every 50 ms. While the video is paused, moving the seekbar seeks the video. The capture button
 * reads the frame at the current position through MediaMetadataRetriever, and saveImage writes it
 * under CE_VideoEditor/MyImages and asks the media scanner to index it. A banner ad is requested
 * only when online and replaces the margin layout once it loads.
 */
package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenrevel.videoeditornew.AppFlags;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityGrabFrame extends Activity implements
		MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

	AdView adView;
	File inputDir;
	ListView audiolist;
	String filePath;
	Button btnConvert;
	/**
	 * Video length in milliseconds, set in onPrepared. The observer stops repeating when playback
	 * reaches it.
	 */
	public static int MP_DURATION;
	int count;
	ViewGroup layout;
	TextView emptyText;
	SeekBar musicSeekBar;
	View videoPlayBtn;
	String imageLoc;
	private VideoView videoView;
	static int startTime,endTime;
	LinearLayout marginSetLayout;
	private String videoPath = null;
	int currentListItemPosition = 0;
	String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.DATE_ADDED };

	private StateObserver videoStateObserver = new StateObserver();

	// Handler that keeps the seekbar in step with the playing video by
	// re-posting itself every 50 ms while playback runs.
	private class StateObserver extends Handler {
		/**
		 * This is true while a message is pending, so a second call does not queue a duplicate.
		 * handleMessage clears it.
		 */
		private boolean alreadyStarted = false;

		private Runnable observerWork = new Runnable() {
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

		public void handleMessage(Message msg) {
			alreadyStarted = false;

			// here we set our seek bar with the current video position
			musicSeekBar.setProgress(videoView.getCurrentPosition());

			// The observer reposts while playing before the end. At the end it pauses, restores
			// the play icon and seeks to the last shown position.
			if (videoView.isPlaying()
					&& videoView.getCurrentPosition() < MP_DURATION) {
				postDelayed(observerWork, 50);
			} else if (videoView.isPlaying()) {
				videoView.pause();
				videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
				musicSeekBar.setProgress(videoView.getCurrentPosition());
				videoView.seekTo(musicSeekBar.getProgress());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_grab_frame_new);

		marginSetLayout=(LinearLayout)findViewById(R.id.marginManageLayout);
		
		adView=(AdView)findViewById(R.id.ad);
		adView.setVisibility(View.GONE);	
		marginSetLayout.setVisibility(View.VISIBLE);
		
		if(AppFlags.isOnline(this))
		{
			AdRequest adRequest = new AdRequest.Builder().build();					
			adView.loadAd(adRequest);
			
			adView.setAdListener(new AdListener(){
				@Override
				public void onAdLoaded() {
					marginSetLayout.setVisibility(View.GONE);	
					adView.setVisibility(View.VISIBLE);
				}			
			});			
		}
		
		videoView = (VideoView) findViewById(R.id.addcutsvideoview);
		videoPath = getIntent().getStringExtra("videouripath");
		// The same string serves as a URI for the VideoView and as a path for
		// MediaMetadataRetriever.
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.setOnPreparedListener(this);

		videoPlayBtn = findViewById(R.id.videoplaybtn);
		buttonEffect(videoPlayBtn);

		musicSeekBar = (SeekBar) findViewById(R.id.musicGrabSeekBar);
		musicSeekBar.setOnSeekBarChangeListener(this);

		// button initialization
		videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
		videoPlayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoPath == null) {
					Toast.makeText(ActivityGrabFrame.this,
							"Pl. Select a Video.", Toast.LENGTH_LONG).show();
				} else {
					try {
						performVideoViewClick();
					} catch (Exception e) {
						// After a failure videoPath is null, so later taps show the select-a-video
						// toast instead.
						videoPath = null;
					}
				}
			}
		});

		// convert click

		btnConvert = (Button) findViewById(R.id.btnCapture);
		buttonEffect(btnConvert);

		btnConvert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Capture is allowed only while paused, so the frame matches the shown position.
				if (videoView.isPlaying()) {
					Toast.makeText(ActivityGrabFrame.this,"Please. pause the Video To capture Image", Toast.LENGTH_LONG).show();
				}

				else {

					Bitmap bmFrame; 

					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				  
					mediaMetadataRetriever.setDataSource(videoPath);
					
					int timeInMilliseconds=videoView.getCurrentPosition();
					
					// getFrameAtTime takes microseconds, so 2,500 ms becomes 2,500,000.
					// OPTION_CLOSEST_SYNC returns the nearest sync frame, which can differ from
					// the frame on screen.
					bmFrame = mediaMetadataRetriever.getFrameAtTime(timeInMilliseconds*1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); //unit in microsecond
					 
  					if (bmFrame!=null) {
						
						saveImage(bmFrame);
						
					} else {
						Toast.makeText(ActivityGrabFrame.this,"There is some issue. Pl. try again", Toast.LENGTH_LONG).show();
					  
					}
					
				}
			}
		});

	}

	/**
	 * Multiplies by the display density and rounds to the nearest value. For example, 10 at
	 * density 2.0 gives (int) 20.5 = 20.
	 */
	public int convertToDp(int input) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (input * scale + 0.5f);
	}

	/**
	 * On pause, the current position is written to the seekbar and the video seeks to it. On play,
	 * the observer starts after start() so that isPlaying is already true.
	 */
	private void performVideoViewClick() {

		if (videoView.isPlaying()) {
			videoView.pause();
			musicSeekBar.setProgress(videoView.getCurrentPosition());
			videoView.seekTo(musicSeekBar.getProgress());

			videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
			
		} else {
			videoView.start();
			musicSeekBar.setProgress(videoView.getCurrentPosition());
			videoStateObserver.startVideoProgressObserving();
			videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		MP_DURATION = mp.getDuration();

		startTime = 0;
		endTime = MP_DURATION;

		videoView.seekTo(0);
		musicSeekBar.setMax(mp.getDuration());
		musicSeekBar.setProgress(0);

		// Starting and then pausing leaves the player paused at position 0.
		videoView.start();
		videoView.pause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Tints the background while it is pressed and clears the tint on up or cancel. Returning
	 * false lets the click listener still run.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("deprecation")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {

					v.getBackground().setColorFilter(0xe0f47521,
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

	void saveImage(Bitmap myBitmap) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File myDir = new File(root + "/CE_VideoEditor");

		if (!myDir.exists()) {
			myDir.mkdirs();
		}

		File file = new File(Environment.getExternalStorageDirectory()+ "/CE_VideoEditor/MyImages");
		try {
			if (!file.exists()) {
				file.mkdirs();
			}

			String newlyCreateImageName = "CE_Image"+ System.currentTimeMillis()	+ ".jpg";

			imageLoc = file + "/" + newlyCreateImageName;
			// imageLoc is built before file is reassigned to the image itself. The toast and the
			// scan use this path, and an IOException shows nothing.
			file = new File(file, newlyCreateImageName);
			FileOutputStream out = new FileOutputStream(file);
			myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			Toast.makeText(this, "Image Saved: " + imageLoc, Toast.LENGTH_LONG).show(); 

			try {
				// Update media scanner.
				 MediaScannerConnection.scanFile(getApplicationContext(),
				 new String[]{imageLoc}, null,
				 new MediaScannerConnection.OnScanCompletedListener() {
					 public void onScanCompleted(String path, Uri uri) {
 					   }
				 });
								
				 
			} catch (Exception e) {
 			}

		} catch (IOException ie) {
		}

	}
	
	/**
	 * The ad is paused and resumed with the activity's lifecycle.
	 */
	@Override
	protected void onPause() {
		if(adView != null){
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(adView != null){
			adView.resume();
		}
	}

	@Override
	public void finish() {

		super.finish();
	}
	
	/**
	 * Any exception from destroying the ad is ignored so the super call still runs.
	 */
	@Override
	protected void onDestroy() {
		try{
			if(adView != null){
				adView.destroy();
			}
		}
		catch(Exception e)
		{}
	
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Seeking only while paused stops the observer's own setProgress calls during playback
		// from causing seeks.
		if (!videoView.isPlaying()) {
			videoView.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	public void actFinish(View v)
	{
		finish();
	}
	
}
