package com.zaldefen.video.slow.fast.motion.mycreations.resizesquare;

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

/**
 * MY_CREATIONS activity class.
 */
public class ActivityResizeSquareCreations extends Activity {
	/**
	 * Handler that reloads the video list on any message.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dataSetChanged();
		}
	};

	/**
	 * GridView videolist for viewing the received thumbnails list.
	 */
	static GridView videolist;

	/**
	 * The video adapter instance for grid view.
	 */
	public static AdapterGridView_MyCreationsResizeSquare videoAdapter;

	/**
	 * The video adapter instance for list view.
	 */
	public static AdapterListView_MyCreationsResizeSquare videoAdapterList;

	/**
	 * LinearLayout for showing emptyView.
	 */
	static LinearLayout emptyLayout;

	/**
	 * Button to handle the back and create button clicks.
	 */
	Button btnBackCreate;

	/**
	 * Button to handle the viewChange functionality.
	 */
	Button btnGrid_ListView;

	/**
	 * Setting instance variable.
	 */
	static Settings setting;

	/**
	 * Variable for holding thumbnails count.
	 */
	static int count;

	/**
	 * Current view type: 1 for list, 2 for grid.
	 */
	static int viewType = 2;
	
	View vSquare,vResize;

	/**
	 * First visible position of the list, restored after reloading.
	 */
	public static int listFirstPos = 0;

	/**
	 * Dialog instance variable.
	 */
	Dialog dialog;

	/**
	 * ActivityResizeSquareCreations view instance variable.
	 */
	public static ActivityResizeSquareCreations activityContext;

	/**
	 * Column projections in the content provider.
	 */
	static String[] proj = new String[]{ MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN};
	
	int currentListItemPosition = 0;
	boolean refView = false;
	
	/**
	 * Variable for tracking the visible form
	 */
	static int viewFlag = 1;
	
	public LinearLayout mSquareButton,mResizeButton;
	
	/**
	 * AdView variable to display banner ads
	 */
	private AdView adView;
	
	/**
	 * OnCreate method is called whenever Activity MyCreations class initializes.
	 *
	 * @param savedInstanceState is saved instance for storing state data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations_resizesquare);
		setting = Settings.getSettings(this);
		activityContext = this;
		refView=false;
		viewFlag=1;
		mSquareButton = (LinearLayout)findViewById(R.id.btnSlowSpeed);
		mResizeButton = (LinearLayout)findViewById(R.id.btnFastSpeed);
		buttonEffect(mSquareButton);
		buttonEffect(mResizeButton);
		vSquare = findViewById(R.id.vSlow);
		vResize = findViewById(R.id.vFast);
		// Values 13 and 14 open the first and second tab. Any other value falls back to the first
		// tab.
		if(AppFlags.activityType==13)
		{
			viewFlag = 1;
			vSquare.setVisibility(View.VISIBLE);
			vResize.setVisibility(View.GONE);
		}else if(AppFlags.activityType==14)
		{
			viewFlag = 2;
			vSquare.setVisibility(View.GONE);
			vResize.setVisibility(View.VISIBLE);
		}else
		{
			viewFlag = 1;
			vSquare.setVisibility(View.VISIBLE);
			vResize.setVisibility(View.GONE);
		}
		
		// viewFlag must be set before dataSetChanged, because listOfVideos reads it to choose the
		// folder.
		mSquareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				viewFlag = 1;
				dataSetChanged();
				vSquare.setVisibility(View.VISIBLE);
				vResize.setVisibility(View.GONE);
			}
		});
		
		mResizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				viewFlag = 2;
				dataSetChanged();
				vSquare.setVisibility(View.GONE);
				vResize.setVisibility(View.VISIBLE);
			}
		});
		
		// Ads are set up only when nothing is purchased. Otherwise adView stays null, which is why
		// the lifecycle methods check it.
		if (!setting.getPurchaseFlag()){
			if(MainActivity.interstitial!=null){
				if(MainActivity.interstitial.isLoaded()){
					MainActivity.interstitial.show();	
				}
			}
			adView = (AdView)findViewById(R.id.mainadView);
			// The banner stays hidden until an ad loads, and the listener then shows it.
			adView.setVisibility(View.GONE);
			if (AppFlags.isOnline(this)){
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
		buttonEffect(btnBackCreate);
		btnGrid_ListView = (Button) findViewById(R.id.btnView);
		// viewType 1 shows a one-column list and 2 shows a two-column grid. Any other value sets
		// no icon, and init_phone_video_grid then hides the list.
		viewType = setting.getViewType();
		if (setting.getViewType() == 1)
			btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
		else if (setting.getViewType() == 2)
			btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
		emptyLayout = (LinearLayout) findViewById(R.id.emptyView);
		init_phone_video_grid();
		if (count < 1)
			emptyLayout.setVisibility(View.VISIBLE);
		btnGrid_ListView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The toggle only switches between 1 and 2. When there are no videos, the adapter
				// is left unchanged.
				if (setting.getViewType() == 1) {
					setting.setViewType(2);
					btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
				} else if (setting.getViewType() == 2) {
					setting.setViewType(1);
					btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
				}
				viewType = setting.getViewType();
				ArrayList<MyCreationsMediaModelResizeSquare> videoListItems = listOfVideos();
				if (count > 0 && viewType == 2) {
					videoAdapter = new AdapterGridView_MyCreationsResizeSquare(ActivityResizeSquareCreations.this, R.layout.adapter_gridview_my_creations, videoListItems);
					videolist.setNumColumns(2);
					videolist.setAdapter(videoAdapter);
				} else if (count > 0 && viewType == 1) {
					videoAdapterList = new AdapterListView_MyCreationsResizeSquare(ActivityResizeSquareCreations.this, R.layout.adaptor_listview_my_creations, videoListItems);
					videolist.setNumColumns(1);
					videolist.setAdapter(videoAdapterList);
				} 
			}
		});
		// The list is rebuilt right after init_phone_video_grid, and onStart posts another reload.
		dataSetChanged();
	}

	/**
	 * This method is used to notify changes made to list data
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Each time the activity becomes visible, a reload is posted, so deletions or new files
		// made elsewhere show up.
		new Thread(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * This method is used to init/create VideoList to display videos from phone.
	 */
	private void init_phone_video_grid() {
		System.gc();
		ArrayList<MyCreationsMediaModelResizeSquare> videoListItems = listOfVideos();
		count = videoListItems.size();
		videolist = (GridView) findViewById(R.id.simpleListview);
		videolist.setVisibility(View.VISIBLE);
		if (count > 0 && viewType == 2) {
			videoAdapter = new AdapterGridView_MyCreationsResizeSquare(ActivityResizeSquareCreations.this, R.layout.adapter_gridview_my_creations, videoListItems);
			videolist.setNumColumns(2);
			videolist.setAdapter(videoAdapter);
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreationsResizeSquare(ActivityResizeSquareCreations.this, R.layout.adaptor_listview_my_creations, videoListItems);
			videolist.setNumColumns(1);
			videolist.setAdapter(videoAdapterList);


		} else
			videolist.setVisibility(View.GONE);
		videolist.setFastScrollEnabled(true);
	}

	/**
	 * This method returns the list of created videos from the phone.
	 *
	 * @return ArrayList of MyCreationsMediaModelResizeSquare class
	 */
	public static ArrayList<MyCreationsMediaModelResizeSquare> listOfVideos() {
		System.gc();
		CursorLoader cursorLoader;
		// viewFlag picks the folder to list: 1 matches paths containing MySquareVideo, any other
		// value matches MyResizeVideo. The LIKE pattern has % on both sides, so the folder can sit
		// anywhere in the path. SIZE > 0 drops zero-byte entries, and rows come newest first by
		// DATE_TAKEN.
		if(viewFlag==1)
		{
			cursorLoader = new CursorLoader(activityContext, 
				        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				        proj,MediaStore.Video.Media.DATA  + " like ? AND " + MediaStore.Video.Media.SIZE +" > ?",
				        new String[]{"%CE_VideoEditor/MySquareVideo%","0"}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		}else
		{
			cursorLoader = new CursorLoader(activityContext, 
			        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
			        proj,MediaStore.Video.Media.DATA  + " like ? AND " + MediaStore.Video.Media.SIZE +" > ?",
			        new String[]{"%CE_VideoEditor/MyResizeVideo%","0"}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		}
		Cursor videocursor = cursorLoader.loadInBackground();
		ArrayList<MyCreationsMediaModelResizeSquare> videoListItems = new ArrayList<MyCreationsMediaModelResizeSquare>();
		if(videocursor!=null)
		{
			// count and the stored video count come from the cursor here. If the cursor is null,
			// count keeps its old value, so callers reset count from the returned list size.
			count = videocursor.getCount();
			setting.setVideoCount(count);
			if (videocursor.getCount() > 0) {
				// The loop is entered only when the cursor has rows, so moveToFirst always lands
				// on a row.
				videocursor.moveToFirst();
				do {
					int dataColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
					videoListItems.add(new MyCreationsMediaModelResizeSquare(videocursor.getString(dataColumnIndex).toString(), false));
				} while (videocursor.moveToNext());
			}
			// The cursor is closed once each path is copied into a model, so the models hold only
			// path strings.
			videocursor.close();
		}
		return videoListItems;
	}

	/**
	 * Asks for confirmation and then deletes the video and rescans its path.
	 */
	public static void deleteVideo(final String fileToDelete) {
		// The scroll position is saved before the dialog opens, so the reload after a delete
		// returns near the same item.
		listFirstPos=videolist.getFirstVisiblePosition();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you want to delete this video?");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// This removes the MediaStore row whose DATA equals the path exactly. The result
				// of the delete is not checked.
				deleteFileFromSDCard(fileToDelete);
				new Thread(new Runnable() {
					public void run() {
						MediaScannerConnection.scanFile(activityContext.getApplicationContext(), new String[]{
								fileToDelete
						}, null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								// The reload goes through handler instead of running in the scan
								// callback, because dataSetChanged touches views and the callback
								// does not run on the UI thread.
								handler.sendEmptyMessage(0);
							}
						});
					}
				}).start();
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		alertDialog.create().show();
	}

	/**
	 * This method is used to populate VideoList from phone.
	 */
	public static void dataSetChanged() {
		ArrayList<MyCreationsMediaModelResizeSquare> videoListItems = listOfVideos();
		count = videoListItems.size();
		// The empty view is toggled only when its state differs from the new count.
		if (emptyLayout.isShown() && count > 0)
			emptyLayout.setVisibility(View.GONE);
		else if (!emptyLayout.isShown() && count < 1)
			emptyLayout.setVisibility(View.VISIBLE);
		videolist.setVisibility(View.VISIBLE);
		// A fresh adapter is built on every reload instead of updating the old one.
		if (count > 0 && viewType == 2) {
			videoAdapter = new AdapterGridView_MyCreationsResizeSquare(activityContext, R.layout.adapter_gridview_my_creations, videoListItems);
			videolist.setNumColumns(2);
			videoAdapter.notifyDataSetChanged();
			videolist.setAdapter(videoAdapter);
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreationsResizeSquare(activityContext, R.layout.adaptor_listview_my_creations, videoListItems);
			videolist.setNumColumns(1);
			videoAdapterList.notifyDataSetChanged();
			videolist.setAdapter(videoAdapterList);
		} else {
			videolist.setVisibility(View.GONE);
		}
		// Restores the position saved in deleteVideo, or 0 if nothing was saved. The saved value
		// is used once, so later reloads start at the top.
		videolist.setSelection(listFirstPos);
		listFirstPos = 0;
	}

	/**
	 * This method is called when the activity stops
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * This method is used to delete file from SDCard
	 */
	static void deleteFileFromSDCard(String filePath) {
		activityContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
	}

	/**
	 * This method is used to apply the customized effects on the button touches
	 */
	private void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// This darkens the background with translucent black while the button is
						// pressed. Returning false still lets the click listener fire.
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
				return false;
			}
		});
	}

	/**
	 * Method used as click listener for the back button
	 */
	public void actFinish(View v)
	{
		finish();
	}
	/**
		 * This method is the life cycle method of the Activity 
		 * which is called when the application pauses
		 */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * This method is the life cycle method of the Activity
	 * which is called when the application resumes
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/**
	 * Finishes the activity
	 */
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * This method is the life cycle method of the Activity
	 * which is called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * converts the pixels value to the density pixel value
	 *
	 * @param pixValue  : This is the input pixel value
	 *                  Returns the converted value in density
	 *                  pixels
	 */
	public static int convertToDp(int pixValue) {
		final float scale = activityContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest integer, for example 3 px at density 1.5 gives 4.5,
		// then 5.0, then 5.
		return (int) (pixValue * scale + 0.5f);
	}

	/**
	 * calculates the screen width and height and returns the minimum of two
	 */
	private static int getDimension() {
		Display display = activityContext.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// Returns the shorter screen side, for example 1080 for a 1080x1920 screen.
		if (width > height)
			width = height;
		return width;
	}

	/**
	 * Handles the back button press with the default behaviour
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
