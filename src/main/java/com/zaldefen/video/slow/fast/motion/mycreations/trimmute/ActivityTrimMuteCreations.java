/*
 * Lists the videos that MediaStore holds under one of two output folders, trim or mute, chosen by
 * viewFlag. It shows them in a single GridView, either as a two-column grid or as a one-column
 * list, and keeps that choice in Settings. The shared state (activityContext, videolist,
 * emptyLayout, count, viewFlag, viewType) lives in static fields so the static methods
 * listOfVideos, dataSetChanged and deleteVideo can reach it without an instance, which means
 * onCreate must run before any of them. Every refresh re-queries MediaStore and builds a new
 * adapter rather than updating the old one. Deleting removes the MediaStore row, then a media scan
 * of the path posts to the handler, which refreshes the list.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.trimmute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;

import java.util.ArrayList;

public class ActivityTrimMuteCreations extends Activity {

	static Settings setting;
	Dialog dialog;
	int currentListItemPosition = 0;
	public static ActivityTrimMuteCreations activityContext;
	public LinearLayout mTrimButton, mMuteButton;
	View vTrim, vMute;
	public static AdapterListView_MyCreationsTrimMute videoAdapterList;
	public static AdapterGridView_MyCreationsTrimMute videoAdapter;
	static GridView videolist;

	/**
	 * 1 means a one-column list and 2 a two-column grid; onCreate replaces this default with the
	 * value stored in Settings.
	 */
	static int viewType = 2;

	/**
	 * deleteVideo saves the scroll position here before its dialog opens, and the next
	 * dataSetChanged restores it once and resets it to 0, so later refreshes start at the top.
	 */
	public static int listFirstPos = 0;

	// if viewFlag=1 for trim video
	// 2 for mute video creations
	static int viewFlag = 1;
	boolean refView = false;

	/**
	 * listOfVideos sets this from the cursor, and callers set it again from the list size; if the
	 * cursor is null, only the caller's assignment runs and it becomes 0.
	 */
	static int count;

	Button btnBackCreate, btnGrid_ListView;

	/**
	 * Only the DATA column is read back in listOfVideos; the other columns are fetched but unused
	 * there.
	 */
	static String proj[] = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN, };

	static LinearLayout emptyLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations_trimmute);

		setting = Settings.getSettings(this);
		activityContext = this;
		refView = false;
		viewFlag = 1;

		mTrimButton = (LinearLayout) findViewById(R.id.btnSlowSpeed);
		mMuteButton = (LinearLayout) findViewById(R.id.btnFastSpeed);
		// The effect apply when button is pressed touched and released
		buttonEffect(mTrimButton);
		buttonEffect(mMuteButton);

		vTrim = findViewById(R.id.vSlow);
		vMute = findViewById(R.id.vFast);

		// 11 opens the trim tab and 12 the mute tab; any other value falls back to trim.
		if (AppFlags.activityType == 11) {
			viewFlag = 1;
			vTrim.setVisibility(View.VISIBLE);
			vMute.setVisibility(View.GONE);
		} else if (AppFlags.activityType == 12) {
			viewFlag = 2;
			vTrim.setVisibility(View.GONE);
			vMute.setVisibility(View.VISIBLE);
		} else {
			viewFlag = 1;
			vTrim.setVisibility(View.VISIBLE);
			vMute.setVisibility(View.GONE);
		}

		mTrimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// viewFlag must be set before dataSetChanged, because listOfVideos reads it to
				// choose the folder filter.
				viewFlag = 1;
				dataSetChanged();

				vTrim.setVisibility(View.VISIBLE);
				vMute.setVisibility(View.GONE);
			}
		});
		mMuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				viewFlag = 2;
				dataSetChanged();

				vTrim.setVisibility(View.GONE);
				vMute.setVisibility(View.VISIBLE);
			}
		});

		// Ads run only when no purchase is recorded; the banner stays hidden until onAdLoaded
		// fires, so nothing blank shows while it loads or when offline.
		if (!setting.getPurchaseFlag()) {
			if (MainActivity.interstitial != null && MainActivity.interstitial.isLoaded()) {
				MainActivity.interstitial.show();
			}
			adView = (AdView) findViewById(R.id.mainadView);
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

		btnBackCreate = (Button) findViewById(R.id.btnFinish);
		// The effect apply when button is pressed touched and released
		buttonEffect(btnBackCreate);

		/* GridView/ListView */
		btnGrid_ListView = (Button) findViewById(R.id.btnView);

		// Only 1 and 2 are handled; any other stored value leaves the default icon, and
		// init_phone_video_grid then hides the view because neither adapter branch matches.
		viewType = setting.getViewType();
		if (setting.getViewType() == 1) {
			btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
		} else if (setting.getViewType() == 2) {
			btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
		}

		emptyLayout = (LinearLayout) findViewById(R.id.emptyView);

		init_phone_video_grid();

		// count was just set by init_phone_video_grid, so the placeholder appears when the query
		// found nothing.
		if (count < 1)
			emptyLayout.setVisibility(View.VISIBLE);
		btnGrid_ListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Toggles between 1 and 2 and persists the result before rebuilding; when count is
				// 0 the adapter is left as it is.
				if (setting.getViewType() == 1) {
					setting.setViewType(2);
					btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
				} else if (setting.getViewType() == 2) {
					setting.setViewType(1);
					btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
				}
				viewType = setting.getViewType();

				ArrayList<MyCreationsMediaModelTrimMute> videoListItems = listOfVideos();

				// Example: with 3 videos and viewType just switched to 2, a grid adapter over the
				// same 3 items replaces the list adapter and the view gets 2 columns.
				if (count > 0 && viewType == 2) {
					videoAdapter = new AdapterGridView_MyCreationsTrimMute(ActivityTrimMuteCreations.this,
							R.layout.adapter_gridview_my_creations, videoListItems);
					videolist.setNumColumns(2);
					videolist.setAdapter(videoAdapter);
				} else if (count > 0 && viewType == 1) {
					videoAdapterList = new AdapterListView_MyCreationsTrimMute(ActivityTrimMuteCreations.this,
							R.layout.adaptor_listview_my_creations, videoListItems);
					videolist.setNumColumns(1);
					videolist.setAdapter(videoAdapterList);
				}

			}
		});

		// Repeats the query for the current viewFlag and also applies and clears listFirstPos.
		dataSetChanged();

	}

	// for refreshing list.
	static Handler handler = new Handler() {
		// Any message triggers a refresh, so background threads can hand the view work to the
		// thread this handler is bound to.
		public void handleMessage(Message msg) {
			dataSetChanged();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The thread only posts a message; the refresh itself runs through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/* Initializing GridView class */
	private void init_phone_video_grid() {
		System.gc();
		ArrayList<MyCreationsMediaModelTrimMute> videoListItems = listOfVideos();

		// count drives which adapter is built below; 0 hides the view entirely.
		count = videoListItems.size();

		videolist = (GridView) findViewById(R.id.simpleListview); // init GridView

		videolist.setVisibility(View.VISIBLE);
		if (count > 0 && viewType == 2) {

			videoAdapter = new AdapterGridView_MyCreationsTrimMute(this, R.layout.adapter_gridview_my_creations,
					videoListItems);
			videolist.setNumColumns(2);
			videolist.setAdapter(videoAdapter); // set grid view to GridAdapter
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreationsTrimMute(this, R.layout.adaptor_listview_my_creations,
					videoListItems);
			videolist.setNumColumns(1);
			videolist.setAdapter(videoAdapterList); // set grid view to GridAdapter
		} else
			videolist.setVisibility(View.GONE);

		videolist.setFastScrollEnabled(true);

	}

	/* Getting all the Videos in the list */
	public static ArrayList<MyCreationsMediaModelTrimMute> listOfVideos() {
		System.gc();

		CursorLoader cursorLoader;

		// viewFlag 1 filters on the trim folder and anything else on the mute folder; the % on
		// both sides matches the folder anywhere in the path, SIZE > 0 drops empty files, and the
		// newest DATE_TAKEN comes first.
		if (viewFlag == 1) {
			cursorLoader = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + " like ?" + " AND " + MediaStore.Video.Media.SIZE + " > ?",
					new String[] { "%CE_VideoEditor/MyTrimVideo%", "0" }, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		} else {
			cursorLoader = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + " like ?" + " AND " + MediaStore.Video.Media.SIZE + " > ?",
					new String[] { "%CE_VideoEditor/MyMuteVideo%", "0" }, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		}

		// loadInBackground runs synchronously on the calling thread here, so the query blocks
		// whichever thread calls listOfVideos.
		Cursor videocursor = cursorLoader.loadInBackground();

		ArrayList<MyCreationsMediaModelTrimMute> videoListItems = new ArrayList<MyCreationsMediaModelTrimMute>();

		if (videocursor != null) {
			count = videocursor.getCount();
			// The count is also persisted to Settings on every query.
			setting.setVideoCount(count);
			if (videocursor.getCount() > 0) {
				videocursor.moveToFirst();
				// do-while is safe here because getCount() > 0 guarantees moveToFirst() landed on
				// a row.
				do {
					int videocolumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
					videoListItems.add(new MyCreationsMediaModelTrimMute(
							(videocursor.getString(videocolumnIndex)).toString(), false));
				} while (videocursor.moveToNext());

			}
			videocursor.close();
		}
		return videoListItems;
	}

	private AdView adView;

	/* Deleting selected video */
	public static void deleteVideo(final String fileToDelete) {
		// Captured before the dialog so the refresh after deletion can scroll back near the
		// removed item.
		listFirstPos = videolist.getFirstVisiblePosition();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you want to delete this video?");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			// On pressing OK button
			public void onClick(DialogInterface dialog, int id) {

				// The row is deleted first; the scan of the same path then reports completion and
				// triggers the refresh that drops it from the list.
				deleteFileFromSDCard(fileToDelete);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// for refreshing the list data for new deleted video will removed from the list
						MediaScannerConnection.scanFile(activityContext.getApplicationContext(),
								new String[] { fileToDelete }, null, new MediaScannerConnection.OnScanCompletedListener() {

									@Override
									public void onScanCompleted(String path, Uri uri) {
										handler.sendEmptyMessage(0);
									}
								});

					}
				}).start();

			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		alertDialog.create().show();
	}

	// refreshing the grid/list view
	public static void dataSetChanged() {
		ArrayList<MyCreationsMediaModelTrimMute> videoListItems = listOfVideos();
		count = videoListItems.size();

		// The placeholder is toggled only when its state disagrees with count, so repeated
		// refreshes leave it untouched.
		if (emptyLayout.isShown() && count > 0) {
			emptyLayout.setVisibility(View.GONE);
		} else if (!emptyLayout.isShown() && count < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
		}

		videolist.setVisibility(View.VISIBLE);
		if (count > 0 && viewType == 2) {

			videoAdapter = new AdapterGridView_MyCreationsTrimMute(activityContext,
					R.layout.adapter_gridview_my_creations, videoListItems);
			videolist.setNumColumns(2);
			// Notifies the new adapter before attaching it; the fresh item list is what actually
			// updates the view.
			videoAdapter.notifyDataSetChanged(); // notifying data set changes
			videolist.setAdapter(videoAdapter); // set grid view to GridAdapter
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreationsTrimMute(activityContext,
					R.layout.adaptor_listview_my_creations, videoListItems);
			videolist.setNumColumns(1);
			videoAdapterList.notifyDataSetChanged(); // notifying data set changes
			videolist.setAdapter(videoAdapterList); // set grid view to GridAdapter
		} else
			videolist.setVisibility(View.GONE);

		// Restores the position saved by deleteVideo, or 0 if none was saved.
		videolist.setSelection(listFirstPos);
		listFirstPos = 0;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	static void deleteFileFromSDCard(String filePath) {
		// Removes the MediaStore rows whose DATA column equals the path exactly.
		activityContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
				new String[] { filePath });
	}

	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// The color 0x4D000000 is black at alpha 0x4D (about 30%), laid over the
						// background with SRC_ATOP while the finger is down.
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
				// Returning false lets the touch continue, so click listeners on the same view
				// still fire.
				return false;
			}
		});
	}

	// click listener for back button
	public void actFinish(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		// The banner is paused before super.onPause, resumed after super.onResume, and destroyed
		// before super.onDestroy.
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
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public static int convertToDp(int pixValue) {
		final float scale = activityContext.getResources().getDisplayMetrics().density;
		// Multiplies by the screen density and rounds half up; for example, 7 at density 1.5 gives
		// 10.5 + 0.5 = 11.
		return (int) (pixValue * scale + 0.5f);
	}

	// smaller side of the screen
	private static int getDimension() {
		Display display = activityContext.getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		int displayW = size.x;
		int displayH = size.y;

		// Keeps the smaller of width and height; for example, 1080 × 1920 returns 1080.
		if (displayW > displayH) {
			displayW = displayH;
		}

		return displayW;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

}
