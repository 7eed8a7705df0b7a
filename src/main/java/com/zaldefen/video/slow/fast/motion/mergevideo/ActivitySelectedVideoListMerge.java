/*
 * Shows the list of video segments to be merged and drives how it is built, keeping the segments
 * in the shared AppFlags.VIDEO_DETAILS_LIST. On creation the list is cleared and the trimmer opens
 * at once for the video path passed in. Each OK result from the trimmer posts to handler, which
 * rebuilds the adapter from the shared list. Adding more goes gallery, then a duration check, then
 * the trimmer. With at least two segments, a dialog chooses original sound or a picked audio file,
 * and OK starts ServiceVideoMerge with that choice and finishes. The static navigation field lets
 * CustomAdapterMerge reach this screen's handler and start the trimmer through it.
 */
package com.zaldefen.video.slow.fast.motion.mergevideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.audiogallery.ActivitySelectAudio;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivitySelectedVideoListMerge extends Activity {

	private Settings setting;
	/**
	 * Request codes for the gallery and audio picker; the trimmer code is public because
	 * CustomAdapterMerge starts the trimmer with it and needs the result to come back here.
	 */
	private static final int RESULT_LOAD_VIDEO = 1111;
	private static final int RESULT_LOAD_AUDIO = 3333;
	public static final int RESULT_TRIMMER_ACTIVITY = 2222;

	/**
	 * Set to the current instance in onCreate; convertToDp and CustomAdapterMerge read it, so they
	 * depend on onCreate having run.
	 */
	public static ActivitySelectedVideoListMerge navigation = null;
	public static CustomAdapterMerge customAdapter = null;
	public static ListView mediaListView = null;
	
	private String videoPath;
	Button btnAddMoreSeg,btnfinish,btnfinish2;

	int count = 0;
	
	String FilePath;
	Intent intent = null;
	int musicPosition = 0;
	
	
	private AdView adView;
	Dialog dialog;
	public TextView mTextMusicName, mTextMusicPos;
	private String audioSource;
	public String pathAudio = "";
	/**
	 * True means keep the original sound. It is reset to true when the dialog opens, when the
	 * picker is cancelled and when no path comes back.
	 */
	boolean isOriginal = true;
	RadioButton btnRadioMuteAudio, btnRadioSelectAudio;
	TextView musicInfo, musicSeekInfo;
	LinearLayout musicInfoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_video);
		
		setting =Settings.getSettings(ActivitySelectedVideoListMerge.this);
		navigation=this;
		
		
		// The ad view stays hidden until onAdLoaded fires, and a request is made only when no
		// purchase is recorded and the device is online.
		if(!setting.getPurchaseFlag())
		{
						adView = (AdView) findViewById(R.id.ad);
						adView.setVisibility(View.GONE);
						if(AppFlags.isOnline(ActivitySelectedVideoListMerge.this))
						{
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
							adView.setAdListener(new AdListener()
							{
							     @Override
							     public void onAdLoaded() 
							     {
							    	 adView.setVisibility(View.VISIBLE);
							     }
							});
						}
		}
		
		btnAddMoreSeg=(Button) findViewById(R.id.btnAddMore);
		btnAddMoreSeg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The limit is checked before the gallery opens, so the list never grows past 5
				// through this button.
				if(AppFlags.VIDEO_DETAILS_LIST.size()>=5)
				{
					Toast.makeText(ActivitySelectedVideoListMerge.this, "Maximum 5 videos added", Toast.LENGTH_LONG).show();
				}
				else
				{
				Intent intent = new Intent(ActivitySelectedVideoListMerge.this, ActivityVideoGallery.class);
				intent.putExtra("adsFlag", false);
				startActivityForResult(intent, RESULT_LOAD_VIDEO);
				}
			}
		});
		
		btnfinish = (Button) findViewById(R.id.btnfinish);
		buttonEffect(btnfinish);
		
		
		// init binds the adapter to the shared list object before it is cleared, so the clear
		// below also empties what the list view shows.
		init();
		
		AppFlags.VIDEO_DETAILS_LIST.clear();
		videoPath = getIntent().getStringExtra("videouripath");

		Intent i = new Intent(ActivitySelectedVideoListMerge.this, ActivityTrimmerMerge.class);
		i.putExtra("videouripath", videoPath);
		i.putExtra("editMode", false);
		// listIndex is the list size, which is 0 right after the clear, so the first trimmed
		// segment becomes entry 0.
		i.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST.size());
		startActivityForResult(i, RESULT_TRIMMER_ACTIVITY);
		// The boolean result is ignored; the blank audio file is written on every creation of this
		// screen.
		saveBlankAudio();
	}

	private void init() {
		mediaListView = null;
		System.gc();
		mediaListView = (ListView) findViewById(R.id.PhoneAudioList);

		mediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {}
		});

		// The segment count is mirrored into Settings each time the list is bound.
		count = AppFlags.VIDEO_DETAILS_LIST.size();
		setting.setVideoCount(count);
		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapterMerge(ActivitySelectedVideoListMerge.this, R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
			// The chosen path is read from the gallery's static field, not from the result intent.
			videoPath = ActivityVideoGallery.videoUri;
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

				mediaMetadataRetriever.setDataSource(videoPath);
				String time = mediaMetadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				mediaMetadataRetriever.release();
				// Duration is in milliseconds. A missing duration makes parseLong throw, which
				// lands in the catch below and shows the toast. For example, 1200 ms opens the
				// alert, while 3000 ms opens the trimmer.
				long timeInMillisec = Long.parseLong(time);
				if (timeInMillisec > 1500) {
					Intent i = new Intent(ActivitySelectedVideoListMerge.this,
							ActivityTrimmerMerge.class);
					i.putExtra("videouripath", videoPath);
					i.putExtra("editMode", false);
					i.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST.size());
					startActivityForResult(i, RESULT_TRIMMER_ACTIVITY);
				} else {
					alertDialogGallery();
				}
			} catch (Exception e) {
				Toast.makeText(ActivitySelectedVideoListMerge.this,
						"Selected video not supported.", Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Both new and edited segments come back under this code, so any OK result rebuilds the
		// list.
		if (requestCode == RESULT_TRIMMER_ACTIVITY && resultCode == RESULT_OK) {
			handler.sendEmptyMessage(0);
		}

		if (requestCode == RESULT_LOAD_AUDIO) {

			// The dialog views used here exist only because the audio picker is started from the
			// dialog built in DoneWithselectAudio.
			if (resultCode == RESULT_CANCELED) {
				audioSource = null;
				isOriginal = true;
				btnRadioMuteAudio.setChecked(true);
				musicInfoLayout.setVisibility(View.GONE);
			} else if (resultCode == RESULT_OK) {
				try {
					pathAudio = data.getStringExtra("path");

					if (pathAudio == null) {
						pathAudio = null;
						audioSource = null;
						isOriginal = true;
						btnRadioMuteAudio.setChecked(true);
						musicInfoLayout.setVisibility(View.GONE);
					} else {
						String name = new File(data.getStringExtra("path")).getName();
						String nm;
						// Long names are shortened to the first 18 and last 7 characters. For
						// example, a 30-character name becomes 18 + "..." + 7 = 28 characters.
						if (name.length() > 25) {
							nm = name.substring(0, 18) + "..." + name.substring(name.length() - 7);
						} else {
							nm = name;
						}

						mTextMusicName.setText("Song Name=" + nm);
						// minTime is in milliseconds and becomes the music start position handed
						// to the merge service.
						int muspos = data.getIntExtra("minTime", 0);
						mTextMusicPos.setText("Start Position= " + getTimeForTrackFormat(muspos, true));
						mTextMusicPos.setVisibility(View.GONE);

						audioSource = pathAudio;
						musicPosition = muspos;
						if (audioSource != null) {
							musicInfoLayout.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Every message, whatever its content, rebuilds the list; the trimmer result and the adapter's
	 * delete both use it.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			setListItems();
		}

	};

	/**
	 * A new adapter is created on every call instead of refreshing the old one, so row positions
	 * stored in view tags are rebuilt too.
	 */
	public  void setListItems() {

		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapterMerge(ActivitySelectedVideoListMerge.this, R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);

		count = AppFlags.VIDEO_DETAILS_LIST.size();
		setting.setVideoCount(count);
	}

	/**
	 * Multiplies by screen density and adds 0.5 before truncation to round. For example, 3 at
	 * density 1.5 gives 4.5 + 0.5 = 5.
	 */
	public static int convertToDp(int pixValue) {
		
	
		final float scale = navigation.getResources().getDisplayMetrics().density;
		return (int) (pixValue * scale + 0.5f);
	}
	
	/**
	 * Returning false lets the normal click handling still run after the press effect.
	 */
	private void buttonEffect(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					{
						v.getBackground().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
					{
						v.getBackground().clearColorFilter();
						v.invalidate();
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
		super.onDestroy();
	}

	public void actFinish(View v) {
		finish();
	}

	/**
	 * audioSource is null when original sound is kept, and the service gets that together with
	 * musicPosition and the isOrignalSound flag.
	 */
	private void generateCorrectVideoService() {
		intent = new Intent(this, ServiceVideoMerge.class);
		intent.putExtra("audioUri", audioSource);
		intent.putExtra("musicPosition", musicPosition);
		intent.putExtra("isOrignalSound", isOriginal);
		startService(intent);

		AppFlags.isVideoConversionProgress = true;
		try {
			// The first segment's path is published as AppFlags.strVidPath. If the list were
			// empty, get(0) would throw and the catch would skip setResult and finish.
			AppFlags.strVidPath=AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath();
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
		}
	}

	public void startAct(View v) {

		// A merge needs two or more segments, so the audio dialog opens only from two upward.
		if (AppFlags.VIDEO_DETAILS_LIST.size() < 2) {
			Toast.makeText(this, "Select at least 2 Videos", Toast.LENGTH_LONG).show();
		}
		else
		{
			DoneWithselectAudio();
		}
	}

	public void alertDialogGallery() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ActivitySelectedVideoListMerge.this);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder.setMessage("Video should be more than 1 second.Try Again");
		alertDialogBuilder.setCancelable(false);
		// Yes reopens the gallery under RESULT_LOAD_VIDEO, so the new pick goes through the same
		// duration check.
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(ActivitySelectedVideoListMerge.this, ActivityVideoGallery.class);
						startActivityForResult(intent, RESULT_LOAD_VIDEO);
					}
				});

		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.info);
		alertDialog.show();
	}

	/**
	 * Builds a full-screen audio choice dialog. The audio choice is reset on each open, so a
	 * choice made earlier is not carried over.
	 */
	public void DoneWithselectAudio() {
		dialog = new Dialog(ActivitySelectedVideoListMerge.this);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		dialog.setContentView(R.layout.audio_dialog_merge);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.show();
		audioSource = null;
		isOriginal = true;
		musicInfoLayout = (LinearLayout) dialog.findViewById(R.id.musicSeekLayout);
		musicInfo = (TextView) dialog.findViewById(R.id.musicName);
		musicSeekInfo = (TextView) dialog.findViewById(R.id.musicPos);
		btnRadioMuteAudio = (RadioButton) dialog.findViewById(R.id.radio_original);
		btnRadioSelectAudio = (RadioButton) dialog.findViewById(R.id.radio_custom);
		// These refer to the same views as musicInfo and musicSeekInfo, since they use the same
		// ids.
		mTextMusicName = (TextView) dialog.findViewById(R.id.musicName);
		mTextMusicPos = (TextView) dialog.findViewById(R.id.musicPos);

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
				// isOriginal turns false before the picker returns; a cancel in onActivityResult
				// sets it back.
				isOriginal = false;
				if (audioSource != null) {
					musicInfoLayout.setVisibility(View.VISIBLE);
				}
				try {
					Intent intent = new Intent(ActivitySelectedVideoListMerge.this, ActivitySelectAudio.class);
					startActivityForResult(intent, RESULT_LOAD_AUDIO);
				} catch (Exception e) {
				}
			}
		});

		Button ok = (Button) dialog.findViewById(R.id.btn_ok);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, because generateCorrectVideoService finishes this
				// activity.
				dialog.dismiss();
				generateCorrectVideoService();
			}
		});

	}

	/**
	 * Splits milliseconds into whole minutes and leftover seconds, always padding seconds to two
	 * digits. For example, 125000 gives 2 min 5 s, which is "02:05" with the flag and "2:05"
	 * without.
	 */
	public static String getTimeForTrackFormat(int timeInMills,boolean display2DigitsInMinsSection)
	{
		String result = "";

		int minutes, seconds;
		minutes = timeInMills / 1000 / 60;
		seconds = (timeInMills - minutes * 60 * 1000) / 1000;

		if (display2DigitsInMinsSection && minutes < 10)
		{
			result += "0";
		}
		result += minutes + ":";

		if (seconds < 10)
			result += "0" + seconds;
		else
			result = result + seconds;

		return result;
	}

	/**
	 * Reads the whole raw resource into a buffer sized by available() and writes it to
	 * AppFlags.getaudiopath(). It returns true only after the write and close succeed; a read
	 * failure returns false before any file is opened.
	 */
	public boolean saveBlankAudio() {
		boolean flag = false;
		InputStream fIn = getBaseContext().getResources().openRawResource(R.raw.blankaudio);
		byte[] buffer = null;

		try {
			int size = fIn.available();
			// Read the entire raw into buffer.
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {

			return flag;

		}

		// Write the raw audio data into the audio file
		try {
			FileOutputStream save = new FileOutputStream(AppFlags.getaudiopath());
			save.write(buffer);
			save.flush();
			save.close();
			flag = true;

		} catch (FileNotFoundException e) {
			// FileNotFoundException in saveBlankAudio, return flag
		} catch (IOException e) {
			// IOException in saveBlankAudio, return flag
		}
		return flag;
	}
}
