/*
 * Lists the user's rotated or flipped videos from MediaStore in one GridView, with two tabs
 * (rotate and flip) and a switch between list and grid layouts. Most state is static (the grid,
 * the empty view, both adapters, viewFlag, viewType, count, activityContext, setting), so the
 * static methods listOfVideos, dataSetChanged and deleteVideo work only after onCreate has
 * assigned it. onCreate builds the first list through init_phone_video_grid. onStart and completed
 * deletions both post to the handler, which re-queries and rebuilds the adapter through
 * dataSetChanged.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.rotateflip;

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

public class ActivityRotateFlipCreations extends Activity
{
	/**
	 * One grid serves both layouts: it is set to 2 columns for grid mode and 1 column for list
	 * mode.
	 */
	static GridView videolist;
	Button btnBackCreate;
	Button btnGrid_ListView;
	private AdView adView;
	/**
	 * Visible when the latest query found no videos.
	 */
	static LinearLayout emptyLayout;
	public static AdapterGridView_MyCreationsRotateFlip videoAdapter;
	public static AdapterListView_MyCreationsRotateFlip videoAdapterList;

	/**
	 * Scroll position saved by deleteVideo and restored once by dataSetChanged, which then resets
	 * it to 0.
	 */
	public static int listFirstPos = 0;
	/**
	 * Written by listOfVideos from the cursor count and again by each caller from the returned
	 * list size.
	 */
	static int count;

	// viewType: 1 = list, 2 = grid; viewFlag: 1 = rotated videos, 2 = flipped videos
	static int viewType = 2, viewFlag = 1;
	/**
	 * Only the DATA column is read from the cursor. SIZE and DATE_TAKEN are used in the query's
	 * filter and sort order.
	 */
	static String[] proj = { MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
			MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN };
	/**
	 * Gives the static methods a Context for the query, the content resolver and the delete
	 * dialog.
	 */
	public static ActivityRotateFlipCreations activityContext;
	Dialog dialog;
	static Settings setting;
	public LinearLayout mRotateButton, mFlipButton;

	View vRotate, vFlip;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_creations_rotateflip);

		// setting and activityContext must be assigned before init_phone_video_grid, because the
		// static listOfVideos reads both.
		setting = Settings.getSettings(this);

		activityContext = ActivityRotateFlipCreations.this;
		refView = false;
		viewFlag = 1;

		mRotateButton = (LinearLayout) findViewById(R.id.btnSlowSpeed);
		mFlipButton = (LinearLayout) findViewById(R.id.btnFastSpeed);

		buttonEffect(mRotateButton);
		buttonEffect(mFlipButton);

		vRotate = (View) findViewById(R.id.vSlow);
		vFlip = (View) findViewById(R.id.vFast);

		// An activityType of 3 opens on rotated videos and 4 on flipped ones; any other value
		// falls back to rotated. vRotate and vFlip mark the selected tab.
		if (AppFlags.activityType == 3)
		{
			viewFlag = 1;
			vRotate.setVisibility(View.VISIBLE);
			vFlip.setVisibility(View.GONE);
		}
		else if (AppFlags.activityType == 4)
		{
			viewFlag = 2;
			vRotate.setVisibility(View.GONE);
			vFlip.setVisibility(View.VISIBLE);
		}
		else
		{
			viewFlag = 1;
			vRotate.setVisibility(View.VISIBLE);
			vFlip.setVisibility(View.GONE);
		}

		mRotateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				viewFlag = 1;
				dataSetChanged();
				vRotate.setVisibility(View.VISIBLE);
				vFlip.setVisibility(View.GONE);
			}
		});

		mFlipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				viewFlag = 2;
				dataSetChanged();
				vRotate.setVisibility(View.GONE);
				vFlip.setVisibility(View.VISIBLE);
			}
		});

		// Ads are only set up when no purchase is recorded.
		if (!setting.getPurchaseFlag())
		{
			if (MainActivity.interstitial != null
					&& MainActivity.interstitial.isLoaded())
			{
				MainActivity.interstitial.show();
			}

			adView = (AdView) findViewById(R.id.mainadView);
			// Hidden until onAdLoaded fires, so a failed load leaves no empty ad slot.
			adView.setVisibility(View.GONE);

			if (AppFlags.isOnline(ActivityRotateFlipCreations.this))
			{
				adView.loadAd(new AdRequest.Builder().build());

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

		btnBackCreate = (Button) findViewById(R.id.btnFinish);
		buttonEffect(btnBackCreate);

		btnGrid_ListView = (Button) findViewById(R.id.btnView);

		viewType = setting.getViewType();

		if (setting.getViewType() == 1)
			btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
		else if (setting.getViewType() == 2)
			btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);

		emptyLayout = (LinearLayout) findViewById(R.id.emptyView);

		init_phone_video_grid();

		// count was just set by init_phone_video_grid.
		if (count < 1)
		{
			emptyLayout.setVisibility(View.VISIBLE);
		}

		btnGrid_ListView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{

				// Toggles 1 and 2. Any other stored value is left unchanged, and so is the icon.
				if (setting.getViewType() == 1)
				{
					setting.setViewType(2);
					btnGrid_ListView
							.setBackgroundResource(R.drawable.gridviewicon);
				}
				else if (setting.getViewType() == 2)
				{
					setting.setViewType(1);
					btnGrid_ListView
							.setBackgroundResource(R.drawable.listviewicon);
				}

				viewType = setting.getViewType();

				final ArrayList<MyCreationsMediaModelRotateFlip> videoListItems = listOfVideos();

				// With no videos, neither branch runs and the current adapter stays in place.
				if (count > 0 && viewType == 2)
				{
					videoAdapter = new AdapterGridView_MyCreationsRotateFlip(
							ActivityRotateFlipCreations.this,
							R.layout.adapter_gridview_my_creations,
							videoListItems);

					videolist.setNumColumns(2);
					videolist.setAdapter(videoAdapter);
				}
				else if (count > 0 && viewType == 1)
				{
					videoAdapterList = new AdapterListView_MyCreationsRotateFlip(
							ActivityRotateFlipCreations.this,
							R.layout.adaptor_listview_my_creations,
							videoListItems);

					videolist.setNumColumns(1);
					videolist.setAdapter(videoAdapterList);
				}
			}
		});

		// Queries again so that the empty view and the grid match the current tab.
		dataSetChanged();
	}

	/**
	 * Handler() binds to the Looper of the thread that initializes this class. Messages sent from
	 * worker threads therefore run dataSetChanged, and its view updates, on that thread.
	 */
	static Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			dataSetChanged();
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();

		// The worker thread only posts an empty message, so each time the activity becomes visible
		// the list is re-queried on the handler's thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void init_phone_video_grid()
	{
		System.gc();
		ArrayList<MyCreationsMediaModelRotateFlip> videoListItems = listOfVideos();

		// Drives the branch below. With 0 videos, no adapter is created and the grid is hidden.
		ActivityRotateFlipCreations.count = videoListItems.size();

		videolist = (GridView) findViewById(R.id.simpleListview);
		videolist.setVisibility(View.VISIBLE);

		if (count > 0 && viewType == 2)
		{
			videoAdapter = new AdapterGridView_MyCreationsRotateFlip(this,
					R.layout.adapter_gridview_my_creations, videoListItems);

			videolist.setNumColumns(2);
			videolist.setAdapter(videoAdapter);
		}
		else if (count > 0 && viewType == 1)
		{
			videoAdapterList = new AdapterListView_MyCreationsRotateFlip(this,
					R.layout.adaptor_listview_my_creations, videoListItems);

			videolist.setNumColumns(1);
			videolist.setAdapter(videoAdapterList);
		}
		else
		{
			videolist.setVisibility(View.GONE);
		}

		videolist.setFastScrollEnabled(true);
	}

	/**
	 * Runs a blocking MediaStore query for videos whose path contains the folder pattern for the
	 * current tab and whose size is above 0, newest DATE_TAKEN first. For example, viewFlag 2
	 * matches paths containing CE_VideoEditor/MyFlipVideo. It returns an empty list if the cursor
	 * is null, and it also stores the count in settings.
	 */
	public static ArrayList<MyCreationsMediaModelRotateFlip> listOfVideos()
	{
		System.gc();

		CursorLoader cursorLoader = null;

		if (viewFlag == 1)
		{

			cursorLoader = new CursorLoader(activityContext,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + " like ? AND "
							+ MediaStore.Video.Media.SIZE + " > ?",
					new String[] { "%CE_VideoEditor/MyRotateVideo%", "0" },
					MediaStore.Video.Media.DATE_TAKEN + " DESC");
		}
		else
		{
			cursorLoader = new CursorLoader(activityContext,
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + " like ? AND "
							+ MediaStore.Video.Media.SIZE + " > ?",
					new String[] { "%CE_VideoEditor/MyFlipVideo%", "0" },
					MediaStore.Video.Media.DATE_TAKEN + " DESC");
		}

		// loadInBackground is called directly, so the query runs on the calling thread.
		Cursor videocursor = cursorLoader.loadInBackground();

		ArrayList<MyCreationsMediaModelRotateFlip> videoListItems = new ArrayList<MyCreationsMediaModelRotateFlip>();

		if (videocursor != null)
		{
			count = videocursor.getCount();
			setting.setVideoCount(count);

			if (videocursor.getCount() > 0)
			{
				videocursor.moveToFirst();

				do
				{
					int dataColumnIndex = videocursor
							.getColumnIndex(MediaStore.Video.Media.DATA);

					// Each item is built from the file path and a false flag.
					videoListItems.add(new MyCreationsMediaModelRotateFlip(
							videocursor.getString(dataColumnIndex).toString(),
							false));
				}
				while (videocursor.moveToNext());
			}

			videocursor.close();
		}

		return videoListItems;
	}

	/**
	 * Asks for confirmation before deleting. On OK, it removes the MediaStore row, rescans the
	 * path, and refreshes the list once the scan completes.
	 */
	public static void deleteVideo(final String fileToDelete)
	{
		// Saved before the list is rebuilt, so the refresh can scroll back to the same place.
		listFirstPos = videolist.getFirstVisiblePosition();

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				activityContext);

		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you want to delete this video?");

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				deleteFileFromSDCard(fileToDelete);

				new Thread(new Runnable()
				{
					public void run()
					{
						// The scan runs on a separate thread. Its completion callback posts to the
						// handler instead of touching views directly.
						MediaScannerConnection.scanFile(activityContext.getApplicationContext(),
								new String[]
								{
								fileToDelete
								}, null,
								new MediaScannerConnection.OnScanCompletedListener()
								{
									public void onScanCompleted(String path,
											Uri uri)
									{
										handler.sendEmptyMessage(0);
									}
								});
					}
				}).start();
			}
		});

		// Cancel only closes the dialog.
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		alertDialog.create().show();

	}

	/**
	 * Needs emptyLayout, videolist and activityContext from onCreate. For example, with count 3
	 * and viewType 1, it builds a list adapter and sets 1 column. With count 0, it hides the grid
	 * and shows the empty view.
	 */
	@SuppressWarnings("deprecation")
	public static void dataSetChanged()
	{
		ArrayList<MyCreationsMediaModelRotateFlip> videoListItems = listOfVideos();
		count = videoListItems.size();

		// isShown guards keep the visibility from being set again when it is already correct.
		if (emptyLayout.isShown() && (count > 0))
		{
			emptyLayout.setVisibility(View.GONE);
		}
		else if (!emptyLayout.isShown() && (count < 1))
		{
			emptyLayout.setVisibility(View.VISIBLE);
		}

		videolist.setVisibility(View.VISIBLE);

		if (count > 0 && viewType == 2)
		{
			videoAdapter = new AdapterGridView_MyCreationsRotateFlip(
					activityContext, R.layout.adapter_gridview_my_creations,
					videoListItems);

			videolist.setNumColumns(2);
			videoAdapter.notifyDataSetChanged();
			videolist.setAdapter(videoAdapter);
		}
		else if (count > 0 && viewType == 1)
		{
			videoAdapterList = new AdapterListView_MyCreationsRotateFlip(
					activityContext, R.layout.adaptor_listview_my_creations,
					videoListItems);

			videolist.setNumColumns(1);
			videoAdapterList.notifyDataSetChanged();
			videolist.setAdapter(videoAdapterList);
		}
		else
		{
			videolist.setVisibility(View.GONE);
		}

		// Restores the position saved by deleteVideo. For other callers the value is 0, so this
		// scrolls to the top.
		videolist.setSelection(listFirstPos);
		listFirstPos = 0;
	}

	int currentListItemPosition = 0;
	boolean refView = false;

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Deletes the MediaStore entry whose DATA column equals the given path exactly.
	 */
	static void deleteFileFromSDCard(String filePath)
	{
		activityContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.DATA + "=?", new String[] { filePath });
	}

	/**
	 * While the view is pressed, a translucent black filter darkens its background, and the filter
	 * is cleared on release or cancel. Returning false lets click listeners still receive the
	 * touch.
	 */
	private void buttonEffect(View button)
	{
		button.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						v.getBackground().setColorFilter(0x4d000000,
								PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}

					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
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
	 * Closes the activity.
	 */
	public void actFinish(View v)
	{
		finish();
	}

	@Override
	protected void onPause()
	{
		// adView stays null when a purchase is recorded, hence the null checks here and in
		// onResume and onDestroy.
		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
		{
			adView.resume();
		}
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		if (adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Multiplies the value by screen density and rounds half up. For example, 10 at density 1.5
	 * gives 15.5, which truncates to 15.
	 */
	@SuppressWarnings("unused")
	public static int convertToDp(int pixValue)
	{
		float scale = activityContext.getResources().getDisplayMetrics().density;
		return (int) (pixValue * scale + 0.5f);
	}

	@SuppressWarnings("unused")
	private static int getDimension()
	{
		Display display = activityContext.getWindowManager()
				.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;

		// smaller of the two screen sides
		if (width > height)
			width = height;

		return width;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
