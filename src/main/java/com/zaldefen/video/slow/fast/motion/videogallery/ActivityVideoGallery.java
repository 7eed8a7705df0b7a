/*
 * Lets the user pick a video either from folders on shared storage or by recording a new one, and
 * passes the chosen file path back to the calling activity through the static videoUri along with
 * RESULT_OK. initVideo fills the grid with one tile per folder. AdapterBucket turns a tapped
 * folder into a video grid through AdapterVideoItem. Each adapter's constructor writes
 * isBucketload, 1 for folders and 2 for videos, and the back handling reads it to either close the
 * screen or return to the folders. The camera path saves its target Uri in videoUrimain before it
 * launches the recorder, then reads it again in onActivityResult.
 */
package com.zaldefen.video.slow.fast.motion.videogallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.util.List;

public class ActivityVideoGallery extends Activity {
	/**
	 * The caller reads this result after RESULT_OK. It holds a filesystem path, not a content Uri,
	 * and is set either after a recording or by AdapterVideoItem when a video is tapped.
	 */
	public static String videoUri = null;
	public int flagShowAllBuckets = 1;
	private Uri videoUrimain;
	private String videoPath;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2;
	GridView imagegrid;
	List<Integer> videoBucketList = new ArrayList<Integer>();
	List<String> videouri = new ArrayList<String>();
	Cursor videoCursor;
	public Button btnBack;
	/**
	 * Holds the most recently created instance, set in onCreate. The static convertToDp reads
	 * resources through it, so convertToDp needs onCreate to have run first.
	 */
	public static ActivityVideoGallery navigation = null;
	boolean adsFlag=true;
	public AdapterBucket mBucketAdaptervideo;
	public AdapterVideoItem mGridAdapterVideo;
	/**
	 * Screen state shared by the activity and both adapters: 1 while the folder grid is shown, 2
	 * while one folder's videos are shown. onCreate and the adapter constructors write it; the
	 * back button and onBackPressed read it.
	 */
	public static int isBucketload = 2;
	LinearLayout btnCamera;
	File dir;
	TextView currentPath;

	private Settings setting;
	private AdView adView;
	String camVideoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the recording target if the activity was recreated while the recorder was open,
		// so onActivityResult still knows which file to read.
		if (savedInstanceState != null)
			videoUrimain = savedInstanceState.getParcelable("videoUrimain");

		setContentView(R.layout.activity_video_gallery);
		setting = Settings.getSettings(this);
		navigation = this;
		imagegrid = (GridView) findViewById(R.id.gridview12);
		currentPath = (TextView) findViewById(R.id.txt);
		btnBack = (Button) findViewById(R.id.btn);
		isBucketload = 1;
		// A caller can pass false to skip the interstitial on entry. If the extra is absent, the
		// interstitial is shown when it is ready.
		adsFlag = getIntent().getBooleanExtra("adsFlag", true);
		btnCamera=(LinearLayout)findViewById(R.id.btnCamera);

		buttonEffect(btnCamera);

		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each recording gets a new file named with the current time in milliseconds, so
				// earlier captures are not overwritten. mkdirs creates the folder on first use.
				String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidEditorCam";
				dir = new File(file_path);
				if (!dir.exists())
					dir.mkdirs();
				camVideoFile = dir.getAbsolutePath() + "/CE_VidEditorCam_"+System.currentTimeMillis()+".mp4";

				File mediaFile = new File(camVideoFile);

				try{
					Intent takeVideoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
					// Saved before launch because the recorder writes to this path, and
					// onActivityResult uses only this path, not the returned Intent data.
					videoUrimain = Uri.fromFile(mediaFile);

					takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
					startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
				}
				catch(Exception exception)
				{
					Toast.makeText(ActivityVideoGallery.this, ("There is some issue with Camera."), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Ads run only for users without a purchase. Otherwise adView stays null, which is why the
		// lifecycle methods check it for null.
		if (!setting.getPurchaseFlag()) {
			if (MainActivity.interstitial != null) {
				if (adsFlag && MainActivity.interstitial.isLoaded()) {
					MainActivity.interstitial.show();
				}
			}

			adView = (AdView) findViewById(R.id.ad);
			// The banner stays hidden until onAdLoaded fires, and no request is made while
			// offline, so no empty ad space appears.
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

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On the folder grid the button closes the screen. On a video grid it rebuilds the
				// folder grid instead.
				if (isBucketload == 1) {
					finish();
				} else {
					initVideo();
					currentPath.setText("Video");
					flagShowAllBuckets = 1;
				}
			}
		});
		initVideo();
	}

	/**
	 * Rebuilds the folder grid from every video row in the external media store. Rows arrive
	 * newest first, and CustomList_Bucket equality compares only bucketId, so the first row seen
	 * for each folder is kept and each tile's thumbnail is that folder's newest video. Example:
	 * rows (A, a3), (B, b1), (A, a2) give tile A with a3 and tile B with b1.
	 */
	private void initVideo() {
		System.gc();
		final String[] PROJECTION_BUCKET = {
				MediaStore.Video.Media.BUCKET_ID,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.VideoColumns.DATA};

		videoCursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				PROJECTION_BUCKET, null, null,
				MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");
		ArrayList<CustomList_Bucket> buffer = new ArrayList<CustomList_Bucket>();
		try {
			while (videoCursor != null && videoCursor.moveToNext()) {
				int bucketId = videoCursor.getInt(0);
				String bucketname = videoCursor.getString(1);
				String bucketUrl = videoCursor.getString(2);

				CustomList_Bucket entry = new CustomList_Bucket(bucketId, bucketname, bucketUrl, false);


				// contains scans the whole list, so this dedupe costs about rows times folders
				// comparisons.
				if (!buffer.contains(entry))
					buffer.add(entry);
			}
			flagShowAllBuckets = 1;
			imagegrid = (GridView) findViewById(R.id.gridview12);
			// The count is read before the finally block closes the cursor. With no rows, the
			// current adapter stays in place and only a toast is shown.
			if (videoCursor != null && videoCursor.getCount() > 0) {
				mBucketAdaptervideo = new AdapterBucket(ActivityVideoGallery.this, 0, buffer);
				imagegrid.setAdapter(mBucketAdaptervideo);
			}

			else {
				Toast.makeText(ActivityVideoGallery.this, "No Media Files available.", Toast.LENGTH_SHORT).show();
			}

		} finally {
			if (videoCursor != null)
				videoCursor.close();
		}
	}

	@Override
	public void onBackPressed() {

		// Same branching as the back button, except the header reads "Gallery" when returning to
		// the folders.
		if (isBucketload == 1) {
			super.onBackPressed();
		} else {
			initVideo();
			currentPath.setText("Gallery");
			flagShowAllBuckets = 1;
		}
	}

	/**
	 * Multiplies by the screen density and rounds half up: 15 at density 1.5 gives 22.5 + 0.5 =
	 * 23.
	 */
	public static int convertToDp(int pixValue) {
		Resources r = navigation.getResources();
		float px = pixValue * r.getDisplayMetrics().density;
		return ((int) (px + 0.5f));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for onActivityResult, which may reach a new instance made while the camera was in front.
		outState.putParcelable("videoUrimain", videoUrimain);
	}

	/**
	 * Accepts a recording only if its duration metadata exceeds 1500 ms. For example, a 1200 ms
	 * clip opens alertDialogCamera to offer a retry. Any failure while reading the file or parsing
	 * the duration is swallowed, leaving the screen open with no message. A cancelled recording
	 * shows nothing, and any other non-OK code shows a toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				videoPath = videoUrimain.getPath().trim();

				try {
					long timeInMilliSec=0;
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(videoPath);
					String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					// The retriever is released right after extraction and before parseLong, which
					// throws on a null or non-numeric duration.
					retriever.release();
					timeInMilliSec = Long.parseLong(time);

					if (timeInMilliSec > 1500) {
						videoUri = videoPath;
						setResult(RESULT_OK);
						finish();
					} else {
						alertDialogCamera();
					}
				} catch (Exception e) {

				}
			} else if (resultCode != RESULT_CANCELED) {
				Toast.makeText(this, "Failed to record video. Try again.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Offers a retry after a too-short clip. Yes starts a new recording into a fresh timestamped
	 * file, the same way the camera button does; No only closes the dialog.
	 */
	public void alertDialogCamera() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder
				.setMessage("Video should be more than 1 second. Try Again")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidEditorCam";
						dir = new File(file_path);
						if (!dir.exists())
							dir.mkdirs();
						camVideoFile = dir.getAbsolutePath() + "/CE_VidEditorCam_"+System.currentTimeMillis()+".mp4";

						File mediaFile = new File(camVideoFile);

						try{
							Intent takeVideoIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
							videoUrimain = Uri.fromFile(mediaFile);

							takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUrimain);
							startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
						}
						catch(Exception exception)
						{

						}

						dialog.cancel();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.setIcon(R.drawable.info);
		alertDialog.show();
	}

	/**
	 * Tints the background while the view is pressed and clears the tint on release or cancel.
	 * Returning false leaves the event unconsumed, so the click listener still fires.
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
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
	 * Passes pause and resume on to the banner only when it was created, which happens only for
	 * users without a purchase.
	 */
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Errors while tearing down the banner are ignored so that super.onDestroy still runs.
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
