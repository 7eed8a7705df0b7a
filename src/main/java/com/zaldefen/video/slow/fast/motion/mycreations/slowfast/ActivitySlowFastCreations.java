/*
 * Lists the videos saved under one of three speed folders by querying the MediaStore, and shows
 * them in one GridView as either a two-column grid or a one-column list. The selected speed
 * (viewFlag) and layout (viewType) live in static fields. So do the activity, the GridView, the
 * empty-state layout and the item count, so the static methods listOfVideos, dataSetChanged and
 * deleteVideo only work after onCreate has set them. Reloads from the speed buttons, from onStart
 * and from a finished delete all go through dataSetChanged, which rebuilds the adapter from a
 * fresh query.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.slowfast;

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
import android.util.Log;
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

public class ActivitySlowFastCreations extends Activity {

	/**
	 * Set in onCreate; the static methods use it as their Context for queries, dialogs and the
	 * content resolver.
	 */
	public static ActivitySlowFastCreations activityContext;

	static Settings setting;

	/**
	 * First visible row saved by deleteVideo; dataSetChanged scrolls back to it and then resets it
	 * to 0.
	 */
	public static int listFirstPos = 0;
	int currentListItemPosition = 0;

	static LinearLayout emptyLayout;
	
	Button btnBackCreate, btnGrid_ListView;

	public LinearLayout mSlowButton,mNormalButton,mFastButton;
	Dialog dialog;
	/**
	 * Number of videos found for the current speed; 0 makes the grid hide and the empty layout
	 * show.
	 */
	static int count = 0;

	/**
	 * One GridView serves both layouts: two columns with the grid adapter, one column with the
	 * list adapter.
	 */
	static GridView videolist;
	public static AdapterGridView_MyCreationsSlowFast videoAdapter;
	public static AdapterListView_MyCreationsSlowFast videoAdapterList;

	/**
	 * Layout mode: 2 is the two-column grid, 1 the one-column list; loaded from Settings in
	 * onCreate and saved again by the toggle button.
	 */
	static int viewType = 2;
	/**
	 * Selected speed: 1 slow, 2 normal, 3 fast; it picks the folder pattern in listOfVideos.
	 */
	static int viewFlag = 1;

	/**
	 * Columns requested from the MediaStore; only DATA, the file path, is read when building
	 * models.
	 */
	static String[] proj = new String[] { MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN, };

	boolean refView = false;
	private AdView adView;

	/**
	 * Any message, whatever its content, triggers a full reload; onStart and the delete scan
	 * callback send message 0 to it from other threads.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dataSetChanged();
		}
	};

	View vSlow,vNormal,vFast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations_slowfast);

		setting = Settings.getSettings(this);

		// Must be set before init_phone_video_grid runs below, since the query uses it as its
		// Context.
		activityContext = this;
		refView = false;
		viewFlag = 1;

		this.mSlowButton = (LinearLayout) this.findViewById(R.id.btnSlowSpeed);
		this.mNormalButton = (LinearLayout) this.findViewById(R.id.btnNormalSpeed);
		this.mFastButton = (LinearLayout) this.findViewById(R.id.btnFastSpeed);

		buttonEffect(mSlowButton);
		buttonEffect(mNormalButton);
		buttonEffect(mFastButton);
		
		vSlow = (View) this.findViewById(R.id.vSlow);
		vNormal = (View) this.findViewById(R.id.vNormal);
		vFast = (View) this.findViewById(R.id.vFast);
		
		// The opening tab follows AppFlags.activityType: 1 opens slow, 2 opens fast, and any other
		// value opens normal, with only the matching marker view shown.
		if(AppFlags.activityType == 1){
			viewFlag = 1;
			vSlow.setVisibility(View.VISIBLE);
			vNormal.setVisibility(View.GONE);
			vFast.setVisibility(View.GONE);
		}else if(AppFlags.activityType == 2){
			viewFlag = 3;
			vSlow.setVisibility(View.GONE);
			vNormal.setVisibility(View.GONE);
			vFast.setVisibility(View.VISIBLE);
		}else {
			viewFlag = 2;
			vSlow.setVisibility(View.GONE);
			vNormal.setVisibility(View.VISIBLE);
			vFast.setVisibility(View.GONE);
		}
		
		// Each speed button sets viewFlag first, so the reload that follows queries the new
		// folder, and then it moves the marker.
		mSlowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				viewFlag = 1;

				dataSetChanged();

				vSlow.setVisibility(View.VISIBLE);
				vNormal.setVisibility(View.GONE);
				vFast.setVisibility(View.GONE);
			}
		});

		// Normal speed selection
		mNormalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				viewFlag = 2;

				dataSetChanged();

				
				vSlow.setVisibility(View.GONE);
				vNormal.setVisibility(View.VISIBLE);
				vFast.setVisibility(View.GONE);
			}
		});

		// Fast speed selection
		mFastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				viewFlag = 3;

				dataSetChanged();

				
				vSlow.setVisibility(View.GONE);
				vNormal.setVisibility(View.GONE);
				vFast.setVisibility(View.VISIBLE);
			}
		});

		// Ads only for non-purchasers; adView stays null otherwise, which is why onPause, onResume
		// and onDestroy null-check it.
		if (!setting.getPurchaseFlag()) {

			if (MainActivity.interstitial != null&& MainActivity.interstitial.isLoaded())
				 MainActivity.interstitial.show();

			adView = (AdView) this.findViewById(R.id.mainadView);
			// Kept hidden until onAdLoaded fires, so no blank ad space shows when offline or when
			// the load fails.
			adView.setVisibility(View.GONE);
			if (AppFlags.isOnline(this)) {
				adView.loadAd(new AdRequest.Builder().build());
				adView.setAdListener(new AdListener(){
					public void onAdLoaded()
					{
						adView.setVisibility(View.VISIBLE);
					}
				});
				
			} 
		}
		btnBackCreate = (Button) this.findViewById(R.id.btnFinish);
		buttonEffect(btnBackCreate);
		
		btnGrid_ListView = (Button) this.findViewById(R.id.btnView);
		
		// The button icon mirrors the current mode: the list icon for 1, the grid icon for 2.
		viewType = setting.getViewType();
		
		if(setting.getViewType() == 1){
			btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);  
		}
		else if(setting.getViewType() == 2){
			btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
		}
		
		emptyLayout = (LinearLayout) this.findViewById(R.id.emptyView);
		
		// Sets count and videolist; the empty-layout check just below depends on that count.
		init_phone_video_grid();
		
		if (count < 1) {
			emptyLayout.setVisibility(View.VISIBLE);
		}

		// Flips the mode between 1 and 2 and saves it, then rebuilds the adapter for the new mode.
		// With count 0 no adapter is set, so the grid stays hidden.
		btnGrid_ListView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (setting.getViewType() == 1) {
					setting.setViewType(2);
					btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
				}
				else if (setting.getViewType() == 2) {
					setting.setViewType(1);
					btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
				}
				
				viewType = setting.getViewType();
				ArrayList<MyCreationsMediaModelSlowFast> videoListItems = ActivitySlowFastCreations.listOfVideos();
				
				if (count > 0 && viewType == 2) {
					videoAdapter = new AdapterGridView_MyCreationsSlowFast(
							ActivitySlowFastCreations.this,
							R.layout.adapter_gridview_my_creations, videoListItems);
					videolist.setNumColumns(2);
					videolist.setAdapter(videoAdapter);
				}

				else if (count > 0 && viewType == 1) {
					videoAdapterList = new AdapterListView_MyCreationsSlowFast(
							ActivitySlowFastCreations.this,
							R.layout.adaptor_listview_my_creations, videoListItems);
					videolist.setNumColumns(1);
					videolist.setAdapter(videoAdapterList);
				}
			}
		});
		// Queries again and, unlike init_phone_video_grid, also syncs emptyLayout with the result.
		dataSetChanged();

		
	}

	@Override
	public void onStart() {
		super.onStart();

		// Posts to the shared handler from a new thread, so each start reloads the list with a
		// fresh query.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		})
		.start();
	}

	// Grid Loading***** All Videos loads***************
	private void init_phone_video_grid() {
		System.gc();
		ArrayList<MyCreationsMediaModelSlowFast> videoListItems = ActivitySlowFastCreations.listOfVideos();
		count = videoListItems.size();

		videolist = (GridView) findViewById(R.id.simpleListview);
		videolist.setVisibility(View.VISIBLE);

		// The adapter is chosen by count and viewType: for example, 5 videos with viewType 1 give
		// the list adapter in one column, while 0 videos hide the grid in either mode.
		if (count > 0 && viewType == 2) {

			videoAdapter = new AdapterGridView_MyCreationsSlowFast(this, R.layout.adapter_gridview_my_creations, videoListItems);
			videolist.setNumColumns(2);
			videolist.setAdapter(videoAdapter);
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreationsSlowFast(this, R.layout.adaptor_listview_my_creations, videoListItems);
			videolist.setNumColumns(1);
			videolist.setAdapter(videoAdapterList);
		} else
			videolist.setVisibility(View.GONE);

		videolist.setFastScrollEnabled(true);

	}
	
	// Loads the saved videos of the selected speed, newest first******
		public static ArrayList<MyCreationsMediaModelSlowFast> listOfVideos() {
			
			System.gc();
			
			Log.e("hiiiii", viewFlag+"    lll");
			// loadInBackground is called directly below, so the query runs on the caller's thread
			// without a LoaderManager.
			CursorLoader cursorLoader ;
			// The branches differ only in the folder substring, which LIKE matches anywhere in the
			// path, while _size > 0 drops zero-byte entries. Any viewFlag other than 1 or 2 uses
			// the fast folder.
			if(viewFlag == 1){
				cursorLoader = new CursorLoader(
			      activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
			      "_data like ? AND _size > ?", new String[]{ "%CE_VideoEditor/SlowFastMotion/SlowMotion%" ,"0"},
			      "datetaken DESC");
			}else if(viewFlag == 2){
				cursorLoader = new CursorLoader(
					      activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					      "_data like ? AND _size > ?", new String[]{ "%CE_VideoEditor/SlowFastMotion/NormalMotion%" ,"0"},
					      "datetaken DESC");
			}else{
				cursorLoader = new CursorLoader(
					      activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					      "_data like ? AND _size > ?", new String[]{ "%CE_VideoEditor/SlowFastMotion/FastMotion%" ,"0"},
					      "datetaken DESC");
			}
		   
			
		    Cursor videocursor = cursorLoader.loadInBackground();
			
			ArrayList<MyCreationsMediaModelSlowFast> tempModels = new ArrayList<MyCreationsMediaModelSlowFast>();

			// A null cursor yields an empty list and leaves count and the stored video count
			// unchanged.
			if (videocursor != null) {
				

				// The count is kept both in the static field and in Settings.
				count = videocursor.getCount();
				setting.setVideoCount(count);
				if (videocursor.getCount() > 0) {
					videocursor.moveToFirst();
					do {
						int vdoPathColumn = videocursor
								.getColumnIndex(MediaStore.Video.Media.DATA);
						
						// Each row becomes a model holding its path, with false as the second
						// argument.
						tempModels.add(new MyCreationsMediaModelSlowFast(
								videocursor.getString(vdoPathColumn).toString(), false));
					} while (videocursor.moveToNext());
				}
				videocursor.close();
			}
			
			return tempModels;

		}

	// Used to delete selected video from SD Card****************
		public static void deleteVideo(final String fileToDelete) {
			// Saved before the dialog opens, so the reload after a deletion scrolls back near the
			// removed item.
			listFirstPos = videolist.getFirstVisiblePosition();

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					activityContext);

			alertDialog.setTitle("Delete");
			alertDialog.setMessage("Do you want to delete this video?");

			alertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteFileFromSDCard(fileToDelete);
							// Rescan the path and reload the list once the media store is updated
							new Thread(new Runnable() {
								@Override
								public void run() {
									MediaScannerConnection.scanFile(activityContext.getApplicationContext(),
											new String[] { fileToDelete }, null,
											new MediaScannerConnection.OnScanCompletedListener() {
												@Override
												public void onScanCompleted(String path, Uri uri) {
													// Reloads only after the scan completes, so the new
													// query sees the updated store.
													handler.sendEmptyMessage(0);
												}
											});
								}
							}).start();
						}
					});

			alertDialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						// Cancel does nothing; listFirstPos stays set until the next
						// dataSetChanged uses it.
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			alertDialog.create().show();
		}

	// To reload our gridview after deleting it....*****
	public static void dataSetChanged() {
		
		ArrayList<MyCreationsMediaModelSlowFast> videoListItems = listOfVideos();
		count = videoListItems.size();

		// emptyLayout is only toggled when its shown state disagrees with count.
		if (emptyLayout.isShown() && count > 0)
			emptyLayout.setVisibility(View.GONE);
		else if (!(emptyLayout.isShown()) && count < 1)
			emptyLayout.setVisibility(View.VISIBLE);

		// Made visible first, then hidden again below when there are no videos.
		videolist.setVisibility(View.VISIBLE);

		// A new adapter is built on each call from the freshly queried list.
		if (count > 0 && viewType == 2) {
			videoAdapter = new AdapterGridView_MyCreationsSlowFast(activityContext, R.layout.adapter_gridview_my_creations, videoListItems);
			videolist.setNumColumns(2);
			videoAdapter.notifyDataSetChanged();
			videolist.setAdapter(videoAdapter);
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreationsSlowFast(activityContext, R.layout.adaptor_listview_my_creations, videoListItems);
			videolist.setNumColumns(1);
			videoAdapterList.notifyDataSetChanged();
			videolist.setAdapter(videoAdapterList);
		} else
			videolist.setVisibility(View.GONE);

		// Restores the position saved by deleteVideo, once. It is 0 unless a delete happened.
		videolist.setSelection(listFirstPos);
		listFirstPos = 0;
	}

	@Override
	protected void onStop() {
		super.onStop();
	
	}

	/**
	 * Removes the MediaStore row whose DATA column equals the full path; a path with no row
	 * matches nothing.
	 */
	static void deleteFileFromSDCard(String filePath) {
		activityContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.DATA + "=?", new String[] { filePath });
	}

	// To handle image press effect
	@SuppressWarnings("deprecation")
	private void buttonEffect(View button) {
		// Returning false lets the touch still reach the click listener. DOWN darkens the
		// background with a SRC_ATOP color filter, and UP or CANCEL clear it.
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4d000000,PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Takes a View parameter, the signature an XML onClick handler needs.
	 */
	public void actFinish(View view) {
		finish();
	}

	@Override
	protected void onPause() {
		// Pauses the ad before the activity pauses; adView is null for purchasers.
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
		// Multiplies by the screen density and adds 0.5, so the cast rounds to the nearest whole
		// number: at density 1.5, 15 gives 22.5 + 0.5 = 23.
		final float scale = activityContext.getResources().getDisplayMetrics().density;

		// convert the DP into pixel
		return (int) (pixValue * scale + 0.5f);
	}

	/**
	 * Returns the shorter screen side: a 1080 by 1920 display gives 1080 in either orientation.
	 */
	private static int getDimension() {
		Display display = activityContext.getWindowManager()
				.getDefaultDisplay();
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
	
}
