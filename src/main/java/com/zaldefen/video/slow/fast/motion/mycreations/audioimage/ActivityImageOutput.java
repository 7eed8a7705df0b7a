/*
 * Lists media in one shared grid, either as an audio list from UtilFunctions.listOfSongs or as
 * images queried from MediaStore under a fixed folder path. viewFlag chooses the mode, and two tab
 * buttons switch between them. Both loaders record the item count in count and in Settings, and
 * show or hide the empty view. Tapping an image opens a dialog to view, edit, delete or share it.
 * An OK result from the editor, or the media scan after a delete, sends a message to handler,
 * which reloads whichever mode viewFlag names. A contact-picker round trip sets a contact's custom
 * ringtone from a stored path.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files.CustomAdapter;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files.UtilFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Almost all state is static and reached through activityContext, so only the most recently
 * created instance is served by the list loaders and dialogs.
 */
public class ActivityImageOutput extends Activity {
	public static ActivityImageOutput activityContext = null;
	/**
	 * Number of items in the list loaded last. init, initImages and setAdapter write it, and
	 * onCreate reads it to decide whether the empty view shows.
	 */
	static int count = 0;
	TextView currentPath;
	public static int listFirstPos = 0;
	/**
	 * Request code for the image editor; an OK result with this code triggers a reload through
	 * handler.
	 */
	private static final int RESULT_EDIT_ACTIVITY = 3333;
	public static CustomAdapter customAdapter = null;
	/**
	 * Path to assign as a contact ringtone. setContactRingtone sets it, and onCreate restores it
	 * from the saved-state bundle.
	 */
	String FilePath;
	public LinearLayout mImageButton;
	public LinearLayout mAudioButton;
	View vAudio;
	View vImage;
	AdView adView;
	/**
	 * 1 selects the audio list (init) and 2 the image grid (initImages). In handler and in
	 * onCreate, any value other than 1 is treated as images.
	 */
	static int viewFlag = 1;
	/**
	 * Lets callbacks such as the post-delete media scan request a reload. It rebuilds the list
	 * that viewFlag selects at the moment the message is handled.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (viewFlag == 1) {
				init();
			} else {
				initImages();
			}
		}
	};

	static Settings setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			FilePath = savedInstanceState.getString("FilePath");
		}
		setContentView(R.layout.activity_my_creations_image_audio);
		setting = Settings.getSettings(this);
		// This must be set before init() or initImages() run, because both use this static
		// reference to find views.
		activityContext = this;
		imagegridOutput = (GridView) findViewById(R.id.simpleListview);
		currentPath = (TextView) findViewById(R.id.txt);
		viewFlag = 1;
		mAudioButton = (LinearLayout) findViewById(R.id.btnSlowSpeed);
		mImageButton = (LinearLayout) findViewById(R.id.btnFastSpeed);
		buttonEffect(mAudioButton);
		buttonEffect(mImageButton);
		vAudio = (View) findViewById(R.id.vSlow);
		vImage = (View) findViewById(R.id.vFast);

		// activityType 6 opens on images; 5 and every other value open on audio, so 7 gives
		// viewFlag 1.
		if (AppFlags.activityType == 5) {
			viewFlag = 1;
		} else if (AppFlags.activityType == 6) {
			viewFlag = 2;
		} else {
			viewFlag = 1;
		}

		// Ads run only without the purchase flag. A preloaded interstitial from MainActivity is
		// shown if it is ready, and the banner stays hidden until an ad actually loads.
		if (!setting.getPurchaseFlag()) {
			if (MainActivity.interstitial != null) {

				if (MainActivity.interstitial.isLoaded()) {

					MainActivity.interstitial.show();

				}
			}

			// Create an ad.
			adView = (AdView) findViewById(R.id.ad);
			adView.setVisibility(View.GONE);

			// Create an ad request and load the ad.

			if (AppFlags.isOnline(this)) {
				final AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				adView.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						adView.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		// Each tab sets viewFlag first, so later handler reloads rebuild the same tab. It then
		// reloads that tab and shows only its own marker view.
		mAudioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				viewFlag = 1;
				if (viewFlag == 1) {
					init();
				} else {
					initImages();
				}
				vAudio.setVisibility(View.VISIBLE);
				vImage.setVisibility(View.GONE);
			}

		});

		mImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				viewFlag = 2;
				if (viewFlag == 1) {
					init();
				} else {
					initImages();
				}
				vAudio.setVisibility(View.GONE);
				vImage.setVisibility(View.VISIBLE);
			}

		});

		// This must be assigned before init() or initImages() below, since both call setVisibility
		// on it.
		emptyLayout = (LinearLayout) findViewById(R.id.emptyView);

		if (viewFlag == 1) {
			init();
			vAudio.setVisibility(View.VISIBLE);
			vImage.setVisibility(View.GONE);
		} else {
			initImages();
			vAudio.setVisibility(View.GONE);
			vImage.setVisibility(View.VISIBLE);
		}

		// count has just been set by init() or initImages(), so this reflects the list that is
		// now shown.
		if (count < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful edit may have changed files, so the current list is reloaded; any exception
		// from sending the message is ignored.
		if ((requestCode == RESULT_EDIT_ACTIVITY) && (resultCode == Activity.RESULT_OK)) {

			try {
				handler.sendEmptyMessage(0);

			} catch (Exception e) {
			}
		}

		// Code 22 comes from the contact picker started by setContactRingtone. The picked
		// contact's CUSTOM_RINGTONE column is set to the file URI built from FilePath.
		if (requestCode == 22 && resultCode == RESULT_OK) {
			Uri u = data.getData();
			Uri playUri = android.net.Uri.fromFile(new File(FilePath));
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, playUri.toString());
			getContentResolver().update(u, values, null, null);
			Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shared by both modes, so whichever loader ran last decides the grid's adapter and item-click
	 * listener.
	 */
	public static GridView imagegridOutput;
	public static ImageOutputAdapter mGridAdapterImageOutput;
	static ArrayList<ImageOutputMediaModel> mGalleryModelList;
	static Cursor imageCursorOutput;
	static LinearLayout emptyLayout;

	/**
	 * Queries MediaStore for images whose path contains CE_VideoEditor/MyImages and whose size is
	 * above zero, newest DATE_TAKEN first. It passes the cursor to setAdapter and then closes it
	 * in finally. With no rows, the grid is hidden, the empty view is shown and a toast appears.
	 */
	private static void initImages() {

		String[] PROJECTION_BUCKET = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,

		MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE,
				MediaStore.Images.Media.DATE_TAKEN, };

		// Resetting first means a null or empty query leaves count at 0.
		count = 0;
		imageCursorOutput = null;
		mGridAdapterImageOutput = null;
		mGalleryModelList = null;
		imagegridOutput.setVisibility(View.VISIBLE);
		CursorLoader cursorLoader = new CursorLoader(activityContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET,
				MediaStore.Images.Media.DATA + " like ? AND " + MediaStore.Images.Media.SIZE + " > ?", new String[] { "%CE_VideoEditor/MyImages%", "0" }, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		imageCursorOutput = cursorLoader.loadInBackground();

		if (imageCursorOutput != null) {
			count = imageCursorOutput.getCount();
			// Settings holds the size of the list just loaded, whether images here or songs in
			// init.
			setting.setVideoCount(count);
		}
		ArrayList<ImageOutPutBucketEntry> buffer = new ArrayList<ImageOutPutBucketEntry>();
		try {

			// Each row becomes an entry of _ID, DATA and DISPLAY_NAME; contains() compares ids
			// only, so a repeated _ID is kept once. The loop leaves the cursor past its last row.
			while ((imageCursorOutput != null) && imageCursorOutput.moveToNext()) {
				ImageOutPutBucketEntry entry = new ImageOutPutBucketEntry(imageCursorOutput.getInt(0), imageCursorOutput.getString(1), imageCursorOutput.getString(2));

				if (!buffer.contains(entry)) {
					buffer.add(entry);
				}
			}
			imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);
			if (imageCursorOutput != null && imageCursorOutput.getCount() > 0) {
				count = imageCursorOutput.getCount();

				if (count < 1) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
				// Only the first entry supplies the values passed on, which is the newest image
				// given the DESC sort. Its bucketName holds the DATA path and its bucketId holds
				// the _ID.
				setAdapter(imageCursorOutput, buffer.get(0).bucketName, buffer.get(0).bucketId);

			}

			else {

				if (count >= 1 && imageCursorOutput != null) {
					emptyLayout.setVisibility(View.GONE);
				} else {
					emptyLayout.setVisibility(View.VISIBLE);
				}
				// Hiding the grid leaves only the empty view and the toast.
				imagegridOutput.setVisibility(View.GONE);
				Toast.makeText(activityContext, "No Image Found.", Toast.LENGTH_SHORT).show();

			}
		} finally {
			// setAdapter has already copied each path and id into mGalleryModelList, so the
			// adapter does not depend on this cursor once it is closed.
			if (imageCursorOutput != null) {
				imageCursorOutput.close();
			}
		}

	}

	/**
	 * Turns each cursor row into an ImageOutputMediaModel holding the DATA path, the _ID as a
	 * string, and false. It then installs a new ImageOutputAdapter on the shared grid and wires
	 * image taps to showImageOptions.
	 */
	private static void setAdapter(Cursor imagecursor, String bucketname, int bucketid) {

		if (imagecursor.getCount() > 0) {
			mGalleryModelList = new ArrayList<ImageOutputMediaModel>();
			for (int i = 0; i < imagecursor.getCount(); i++) {
				// Explicit positioning is required because initImages has already moved the cursor
				// past the end.
				imagecursor.moveToPosition(i);
				int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int idColumnIndex = imagecursor.getColumnIndex(MediaStore.MediaColumns._ID);

				mGalleryModelList.add(new ImageOutputMediaModel(imagecursor.getString(dataColumnIndex).toString(), imagecursor.getInt(idColumnIndex)

						+ "", false));
			}
			// count becomes the model count, which matches the cursor count.
			count = mGalleryModelList.size();
			mGridAdapterImageOutput = new ImageOutputAdapter(activityContext, 0, mGalleryModelList, false,

			bucketname, bucketid);

			imagegridOutput.setAdapter(mGridAdapterImageOutput);
			imagegridOutput.setSelection(listFirstPos);
			// The tapped path is found by position in mGalleryModelList, so the list must keep the
			// adapter's order.
			imagegridOutput.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					System.gc();
					showImageOptions(mGalleryModelList.get(pos).url);
				}
			});

			activityContext.registerForContextMenu(imagegridOutput);

		}
	}

	/**
	 * Asks for confirmation. On OK, the file is removed from MediaStore and from disk at once. A
	 * background scan of the same path then runs, and its completion callback sends the handler
	 * message that reloads the list. Cancel only closes the dialog.
	 */
	public static void alertForDelete(final String fileToDelete) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
		// Setting Dialog Title
		alertDialog.setTitle("Delete");

		// Setting Dialog Message
		alertDialog.setMessage("Do you want to delete this Image");

		// On pressing the OK button.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteFileFromSDCard(fileToDelete);

				// The outer thread only starts the inner one, which requests the scan.
				new Thread(new Runnable() {
					public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								MediaScannerConnection.scanFile(activityContext, new String[] { fileToDelete }, null, new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										handler.sendEmptyMessage(0);
									}
								});
							}
						}).start();
					}
				}).start();
			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * Deletes MediaStore image rows whose DATA equals filePath exactly, then the file itself if it
	 * still exists.
	 */
	static void deleteFileFromSDCard(String filePath) {
		activityContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });
		File f = new File(filePath);
		if (f != null && f.exists()) {
			f.delete();
		}
	}

	/**
	 * Scales a dp value by screen density into pixels, rounding half up. At density 1.5, 10 gives
	 * 10*1.5+0.5 = 15.5, which is cast to 15.
	 */
	public static int convertToDp(int input) {
		float scale = activityContext.getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (input * scale + 0.5f);

		return dpAsPixels;
	}

	public int flag_isshowallbuceketsOutput = 1;

	List<Integer> videoBucketListOutput = new ArrayList<Integer>();

	@SuppressLint("NewApi")
	private static int getDimension() {
		int dimension;

		Display display = activityContext.getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		if (width > height) {
			dimension = height;
		} else {
			dimension = width;
		}
		return dimension;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	@Override
	protected void onResume() {
		// Resumes the banner, then hides it if the purchase flag became true while the screen was
		// away.
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
		if (setting.getPurchaseFlag()) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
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
		// Exceptions from destroying the banner are swallowed so that super.onDestroy() still
		// runs.
		try {
			if (adView != null) {
				adView.destroy();
			}

		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Only one options dialog is tracked; each showImageOptions call replaces these references.
	 */
	static Dialog optionsDialog;
	static Button tvViewImg, tvEditImg,tvDeleteImg, tvShareImg;
	/**
	 * Shows a full-screen, untitled dialog with view, edit, delete and share actions for one image
	 * path. Every action also dismisses it.
	 */
	public static void showImageOptions(final String filename) {
		optionsDialog = new Dialog(activityContext);
		optionsDialog.getWindow();
		// The no-title feature must be requested before setContentView, because Android rejects
		// window feature requests once content has been added.
		optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = optionsDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		optionsDialog.setContentView(R.layout.img_options_dialog);
		optionsDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		optionsDialog.setCanceledOnTouchOutside(true);
		optionsDialog.setCancelable(true);
		optionsDialog.show();

		tvViewImg = (Button) optionsDialog.findViewById(R.id.viewImg);
		tvEditImg = (Button) optionsDialog.findViewById(R.id.editImg);
		tvDeleteImg = (Button) optionsDialog.findViewById(R.id.deleteImg);
		tvShareImg = (Button) optionsDialog.findViewById(R.id.shareImg);

		buttonEffect(tvViewImg);
		buttonEffect(tvEditImg);
		buttonEffect(tvDeleteImg);
		buttonEffect(tvShareImg);

		tvViewImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File imgFile = new File(filename);
				intent.setDataAndType(Uri.fromFile(imgFile), "image/*");
				activityContext.startActivity(intent);
				optionsDialog.dismiss();
			}
		});
		
		tvEditImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(activityContext, ActivitEditImage.class);
				intent.putExtra("imagePath", filename);
				// Started with RESULT_EDIT_ACTIVITY, so an OK result reloads the list in
				// onActivityResult.
				activityContext.startActivityForResult(intent, RESULT_EDIT_ACTIVITY);
				optionsDialog.dismiss();
			}
		});
		tvDeleteImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				alertForDelete(filename);

				optionsDialog.dismiss();
			}
		});

		tvShareImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, "Video Editor");
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
				// If no app accepts the share intent, the tap only dismisses the dialog.
				try {
					activityContext.startActivity(Intent.createChooser(share, "Upload image via:"));
				} catch (ActivityNotFoundException e) {
				}
				optionsDialog.dismiss();
			}
		});
	}

	/**
	 * Darkens the view on press and clears the tint on release or cancel. The view must have a background.
	 * Returning false leaves the touch unconsumed, so click listeners still fire.
	 */
	public static void buttonEffect(View button) {

		button.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);

					v.invalidate();

					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					v.getBackground().clearColorFilter();

					v.invalidate();
					break;
				}
				}

				return false;
			}

		});
	}

	public void actFinish(View v) {

		finish();
	}

	/**
	 * Loads the audio list. It empties UtilFunctions.SONGS_LIST, fetches a fresh list with
	 * listOfSongs, and records its size in count and Settings. It then binds a new CustomAdapter
	 * to the shared grid and turns on fast scroll.
	 */
	private static void init() {

		try {
			// Failures while clearing the old list are ignored, since the list is replaced below
			// anyway.
			if (UtilFunctions.SONGS_LIST != null && UtilFunctions.SONGS_LIST.size() > 0) {
				UtilFunctions.SONGS_LIST.clear();
			}
		} catch (Exception e) {
		}
		imagegridOutput = null;
		System.gc();
		imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);
		imagegridOutput.setVisibility(View.VISIBLE);
		// Replaces the image-options listener left by setAdapter with one that does nothing, so
		// taps in audio mode open no dialog.
		imagegridOutput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,

					View item,

					int position,

					long id) {

			}

		});
		UtilFunctions.SONGS_LIST = UtilFunctions.listOfSongs(activityContext);
		count = UtilFunctions.SONGS_LIST.size();
		setting.setVideoCount(count);
		// The empty view is toggled only when its current state disagrees with count.
		if (emptyLayout.isShown() && count > 0) {
			emptyLayout.setVisibility(View.GONE);
		} else if (!emptyLayout.isShown() && count < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapter(activityContext, R.layout.adaptor_videolistitem,

		UtilFunctions.SONGS_LIST);

		imagegridOutput.setAdapter(customAdapter);

		imagegridOutput.setFastScrollEnabled(true);

	}

	/**
	 * FilePath must be stored here because the picker result arrives later, in onActivityResult
	 * with code 22; onSaveInstanceState keeps it if the screen is recreated meanwhile.
	 */
	public void setContactRingtone(String path) {
		FilePath = path;
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

		startActivityForResult(intent, 22);
	}

}
