/*
 * Lists the user's merged videos or a song list in one grid, with two tab buttons that switch
 * between them. The video tab queries MediaStore for non-empty videos whose path contains
 * CE_VideoEditor/MyMergeVideo, newest first, and binds them to AdapterMergeVideo. The audio tab
 * fills UtilFunctionsMergeAudio.SONGS_LIST and binds it to CustomAdapterMergeAudio. Grid, adapters
 * and counters are static, so deleteVideo and the handler can reload whichever tab viewFlag names
 * once onCreate has set activityContext. A picked file path can also become a contact's ringtone,
 * and banner and interstitial ads appear unless the purchase flag is set.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;

import java.io.File;
import java.util.ArrayList;

public class ActivityMergeVideoAudioCreations extends Activity {

	/**
	 * The only link from the static members to a live activity. initVideo, init, listOfVideos,
	 * deleteVideo and the handler all reach views, context and resources through it, so they need
	 * onCreate to have run first.
	 */
	public static ActivityMergeVideoAudioCreations activityContext = null;
	/**
	 * Request code whose RESULT_OK reply makes onActivityResult reload the current tab through the
	 * handler.
	 */
	private static final int RESULT_EDIT_ACTIVITY = 3333;
	/**
	 * Item count from the last initVideo or init; onCreate reads it to choose between the grid and
	 * the empty view.
	 */
	static int count = 0;

	/**
	 * First visible grid row saved by deleteVideo; the next initVideo or init scrolls back to it
	 * and resets it to 0.
	 */
	public static int listFirstPos = 0;
	public static GridView imagegridOutput;
	public static CustomAdapterMergeAudio customAdapter = null;
	public static AdapterMergeVideo mGridAdapterVideoOutput;
	
	/**
	 * Selects the tab: 1 is the video list, 2 the audio list; onCreate, the tab buttons and the
	 * handler read it to pick which loader runs.
	 */
	static int viewFlag = 1;
	static Settings setting;
	public int flag_isshowallbuceketsOutput = 1;
	TextView currentPath;
	public LinearLayout mVideoButton, mAudioButton;
	AdView adView;
	static Dialog audDialog;
	static LinearLayout emptyLayout;
	
	View vVideo, vAudio;
	static Button tvViewImg, tvEditImg, tvShareImg, tvDeleteImg;
	/**
	 * Column projection for the video query; of these columns only DATA is read back.
	 */
	static String[] proj =
		{ MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DATE_TAKEN, };
	static Cursor videoCursorOutput;
	/**
	 * Any message, whatever its what value, reloads the tab viewFlag selects. The scan callback in
	 * deleteVideo posts here so that the reload runs on the handler's looper thread.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (viewFlag==1)
			{
			initVideo();
			}
			else
			{
				init();
			}	
			
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the path awaiting the contact picker, so a ringtone result that arrives after
		// recreation still has its file.
		if (savedInstanceState != null) {
			FilePath = savedInstanceState.getString("FilePath");
		}
		setContentView(R.layout.activity_my_creations_mergeaudiovideo);
		setting = Settings.getSettings(this);
		// Must be set before initVideo or init runs below, since both reach views and context
		// through it.
		activityContext = this;
		imagegridOutput = (GridView)findViewById(R.id.simpleListview);

		currentPath = (TextView) findViewById(R.id.txt);
		viewFlag=1;

		mVideoButton = (LinearLayout) findViewById(R.id.btnSlowSpeed);
		mAudioButton = (LinearLayout) findViewById(R.id.btnFastSpeed);
		
		buttonEffect(mVideoButton);
		buttonEffect(mAudioButton);
		vVideo = findViewById(R.id.vSlow);
		vAudio = findViewById(R.id.vFast);
		
		// Activity type 15 opens the video tab, 16 the audio tab, and any other value falls back
		// to video.
		if (AppFlags.activityType == 15)
		{
			viewFlag =1;
		}
		else if (AppFlags.activityType == 16)
		{
			viewFlag =2;
		}
		else
		{
			viewFlag =1;
		}
	    // The banner starts hidden and appears only in onAdLoaded, so no blank space shows when
	    // offline or when loading fails.
	    if(!setting.getPurchaseFlag()) {
	        if (MainActivity.interstitial != null && MainActivity.interstitial.isLoaded()) {
	            MainActivity.interstitial.show();
	        }
	        adView = (AdView) findViewById(R.id.ad);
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

		mVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Because viewFlag was just set to 1, this test always calls initVideo.
				viewFlag=1;
				if (viewFlag==1)
				{
					initVideo();
				}
				else
				{
					init();
				}
				vVideo.setVisibility(View.VISIBLE);
				vAudio.setVisibility(View.GONE);
			}
		});

		mAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Because viewFlag was just set to 2, this test always calls init.
				viewFlag=2;
				if (viewFlag==1)
				{
					initVideo();
				}
				else
				{
					init();
				}
				vVideo.setVisibility(View.GONE);
				vAudio.setVisibility(View.VISIBLE);
			}
		});
		
		// Must be found before the initial load below, because initVideo and init both toggle it.
		emptyLayout = (LinearLayout) findViewById(R.id.emptyView);

		if (viewFlag==1)
		{
		initVideo();
		vVideo.setVisibility(View.VISIBLE);
		vAudio.setVisibility(View.GONE);
		}
		else
		{
			init();
			vVideo.setVisibility(View.GONE);
			vAudio.setVisibility(View.VISIBLE);
		}
		
		// count was just set by initVideo or init above.
		if(count<1){
			emptyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyLayout.setVisibility(View.GONE);
		}

		
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("FilePath", FilePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_EDIT_ACTIVITY && resultCode
				== Activity.RESULT_OK) {
			try {
				handler.sendEmptyMessage(0);
			}
			catch(Exception e)
			{
				
			}
		}
		
		//set ringtone
		if(requestCode == 22)
		{
		    if(resultCode == RESULT_OK)
		    {
		        Uri u = data.getData();
		        Uri playUri = Uri.fromFile(new File(FilePath));
		        ContentValues values = new ContentValues();
		        values.put("custom_ringtone",playUri.toString());
		        getContentResolver().update(u, values, null, null);
		        Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
		   }
		}
	}

	/**
	 * Reloads the video tab: count comes from listOfVideos, and only a positive count is saved to
	 * settings. With items it binds a fresh AdapterMergeVideo and restores the saved scroll row.
	 * Otherwise it hides the grid, shows the empty view and shows a toast.
	 */
	private static void initVideo() {

		count = 0;

		imagegridOutput.setVisibility(View.VISIBLE);

		ArrayList<MyCreationsMediaModelMergeVideo> videoListItems = listOfVideos();

		count = videoListItems.size();
		if (count>0)
		{
			setting.setVideoCount(count);
			
		}
		
		try {
			imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);

			if (count > 0) {
				emptyLayout.setVisibility(View.GONE);

				mGridAdapterVideoOutput = new AdapterMergeVideo(activityContext, R.layout.adapter_gridview_my_creations, videoListItems);

				imagegridOutput.setAdapter(mGridAdapterVideoOutput);
				// Restores the scroll position that deleteVideo saved, once.
				imagegridOutput.setSelection(listFirstPos);
				listFirstPos = 0;
			} else {
				// In this branch count is below 1, so the empty view is always shown.
				if(count<1 || videoCursorOutput == null) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
				imagegridOutput.setVisibility(View.GONE);
				
				Toast.makeText(activityContext, "No video Found.", Toast.LENGTH_SHORT).show();
			}

		} finally {
			// listOfVideos closes its own cursor, so this only closes a cursor stored in
			// videoCursorOutput.
			if (videoCursorOutput != null) {
				videoCursorOutput.close();
			}
		}

	}

	/**
	 * Queries MediaStore on the calling thread through loadInBackground. A file such as
	 * .../CE_VideoEditor/MyMergeVideo/a.mp4 with size above 0 matches, and rows come back newest
	 * DATE_TAKEN first. Returns an empty list, never null, when the cursor is null or has no rows.
	 */
	public static ArrayList<MyCreationsMediaModelMergeVideo> listOfVideos() {
		System.gc();
		CursorLoader cursorLoader;
		// Both branches build the same query, so the result does not depend on viewFlag.
		if (viewFlag==1)
		{
			cursorLoader = new CursorLoader(activityContext,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + " like ? AND " + MediaStore.Video.Media.SIZE + " > ?", new String[]
					{ "%CE_VideoEditor/MyMergeVideo%", "0" }, MediaStore.Video.Media.DATE_TAKEN + " DESC"); // DESC,ASC
		}
		else
		{
			cursorLoader = new CursorLoader(activityContext,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + " like ? AND " + MediaStore.Video.Media.SIZE + " > ?", new String[]
					{ "%CE_VideoEditor/MyMergeVideo%", "0" }, MediaStore.Video.Media.DATE_TAKEN + " DESC"); // DESC,ASC
			
		}
		Cursor videocursor = cursorLoader.loadInBackground();
		ArrayList<MyCreationsMediaModelMergeVideo> videoListItems = new ArrayList<MyCreationsMediaModelMergeVideo>();
		if (videocursor != null) {
			// The count check keeps the do-while body from reading an empty cursor, and
			// moveToFirst positions it before the first read.
			if (videocursor.getCount() > 0) {
				videocursor.moveToFirst();
				do {
					int dataColumnIndex = videocursor
							.getColumnIndex(MediaStore.Video.Media.DATA);
					videoListItems.add(new MyCreationsMediaModelMergeVideo(
							videocursor.getString(dataColumnIndex).toString(),
							false));

				} while (videocursor.moveToNext());
			}
			videocursor.close();
		}

		return videoListItems;
	}

	/**
	 * Saves the scroll row before asking, even if the user then cancels. On OK it removes the
	 * MediaStore row, then scans the path on a new thread, and the scan callback reloads the list
	 * through the handler.
	 */
	public static void deleteVideo(final String fileToDelete) {


		listFirstPos = imagegridOutput.getFirstVisiblePosition();

		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activityContext);
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you want to delete this video?");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				deleteFileFromSDCard(fileToDelete);
				new Thread(new Runnable() {
					@Override
					public void run() {
						MediaScannerConnection.scanFile(activityContext.getApplicationContext(), new String[] { fileToDelete }, null,
								new MediaScannerConnection.OnScanCompletedListener() {

									public void onScanCompleted(String path, Uri uri) {
										handler.sendEmptyMessage(0);
									}
								});
					}
				}).start();
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		alertDialog.create().show();

	}

	/**
	 * Deletes MediaStore video rows whose DATA equals filePath exactly; no java.io.File call is
	 * made here.
	 */
	static void deleteFileFromSDCard(String filePath) {
		activityContext.getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
				new String[] { String.valueOf(filePath) });
	}

	/**
	 * Multiplies by display density and rounds to the nearest int, e.g. 10 at density 2.0 gives
	 * (int)(20.5) = 20 pixels.
	 */
	public static int convertToDp(int input) {
		float scale = activityContext.getResources().getDisplayMetrics().density;
		int pixels = (int) (input * scale + 0.5f);
		return pixels;
	}

	@SuppressLint("NewApi")
	private static int getDimension() {
		Display display = activityContext.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		if (width > height) {
			width = height;
		}

		return width;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}
        // Hides the banner if the purchase flag became set after onCreate loaded it.
        if (setting.getPurchaseFlag()) {
            if (adView != null)
            adView.setVisibility(View.GONE);
        }
	}

	@Override
	public void onPause() {
        // Pauses the banner before the superclass call.
        if(adView != null) {
            adView.pause();
        }
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
        // Releases the banner; any exception thrown while destroying it is ignored.
        try {
            if(adView != null) {
                adView.destroy();
            }
        }
        catch(Exception e)
        {

        }
		super.onDestroy();
	}

	public static void DoneWithselectAudio(String audioName) {

	}


	/**
	 * On press it tints the background with a translucent black (alpha 0x4D of 0xFF) and clears
	 * the tint on up or cancel. It returns false so the click listener still fires, and it needs
	 * the view to have a background drawable.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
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
	 * Takes a View argument so it has the signature an android:onClick handler needs.
	 */
	public void actFinish(View v) {
		finish();
	}

	/**
	 * Reloads the audio tab: it empties the old SONGS_LIST, replaces it with a fresh listOfSongs
	 * result and saves the count even when it is zero. A new CustomAdapterMergeAudio is then bound
	 * with the saved scroll row restored.
	 */
	private static void init() {
		
		try{
		if (UtilFunctionsMergeAudio.SONGS_LIST != null) {
			if (UtilFunctionsMergeAudio.SONGS_LIST.size() > 0) {
				UtilFunctionsMergeAudio.SONGS_LIST.clear();
			}
	
		}
		}catch(Exception e){}
		imagegridOutput = null;
		System.gc();

		imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);
		
		UtilFunctionsMergeAudio.SONGS_LIST = UtilFunctionsMergeAudio.listOfSongs(activityContext);

		count = UtilFunctionsMergeAudio.SONGS_LIST.size();
		setting.setVideoCount(count);
		// isShown also checks ancestors, so the empty view is flipped only when its visible state
		// disagrees with the count.
		if(emptyLayout.isShown() && count > 0) {
			emptyLayout.setVisibility(View.GONE);
			imagegridOutput.setVisibility(View.VISIBLE);
		} else if(!emptyLayout.isShown() && count<1) { // no videos
			emptyLayout.setVisibility(View.VISIBLE);
		}
		
		customAdapter = null;

		System.gc();
		customAdapter = new CustomAdapterMergeAudio(activityContext, R.layout.adaptor_videolistitem,UtilFunctionsMergeAudio.SONGS_LIST);

		imagegridOutput.setAdapter(customAdapter);
		imagegridOutput.setSelection(listFirstPos);
		listFirstPos = 0;
		imagegridOutput.setFastScrollEnabled(true);
	
		
	}
    /**
     * Holds the path between setContactRingtone and the picker result, kept by
     * onSaveInstanceState if the screen is recreated meanwhile.
     */
    String FilePath;
    
    /**
     * Stores the path first, so onActivityResult code 22 can apply it to whichever contact the
     * picker returns.
     */
    public void setContactRingtone(String path)
    {
    	 FilePath = path;
 	    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
 	    startActivityForResult(intent, 22);
    }
    
}
