/*
 * Lists the user's saved videos from one of two MediaStore folders, in a two-column grid or a
 * one-column list, with tab buttons to switch folders and a delete prompt per video. Most state is
 * static (activityContext, videolist, emptyLayout, viewFlag, viewType, count, handler), so the
 * static methods always act on the most recently created instance and need onCreate to have run
 * first. Every refresh goes through dataSetChanged, which calls listOfVideos for a fresh query and
 * sets a newly built adapter on the GridView. Refreshes come from tab clicks, from onStart through
 * the handler, and from the media scan that follows a delete. Banner and interstitial ads appear
 * only while the purchase flag is false.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio;

import android.annotation.SuppressLint;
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

public class ActivityReverseAddAudioCreations extends Activity {

    Button btnBackCreate, btnGrid_ListView;
    @SuppressLint("StaticFieldLeak")
    public static AdapterListView_MyCreationsReverseAddAudio videoAdapterList;
    /**
     * Adapter built for grid mode on the latest refresh, replaced the same way.
     */
    public static AdapterGridView_MyCreationsReverseAddAudio videoAdapter;
    @SuppressLint("StaticFieldLeak")
    static GridView videolist;
    int currentListItemPosition = 0;
    @SuppressLint("StaticFieldLeak")
    static LinearLayout emptyLayout;
    Dialog dialog;
    /**
     * Scroll position saved by deleteVideo so the refresh after a deletion lands on the same rows.
     */
    public static int listFirstPos = 0;
    /**
     * viewType is 1 for list and 2 for grid, copied from the saved setting. viewFlag picks the
     * folder.
     */
    static int viewType = 2, viewFlag = 1;
    /**
     * Columns requested from MediaStore; listOfVideos reads only DATA.
     */
    static String[] proj = {MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN,};
    /**
     * Number of videos found by the last query.
     */
    static int count;
    private AdView adView;
    @SuppressLint("StaticFieldLeak")
    static Settings setting;
    @SuppressLint("StaticFieldLeak")
    public static ActivityReverseAddAudioCreations activityContext;
    public LinearLayout mAddAudioButton, mReverseButton;
    View vAddAudio, vReverse;
    boolean refView = false;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations_reverse_addaudio);
        // setting and activityContext must be assigned before init_phone_video_grid, because
        // listOfVideos reads both.
        setting = Settings.getSettings(this);
        activityContext = this;
        refView = false;

        // Reset because static values outlive a previous instance of this screen.
        viewFlag = 1;

        mAddAudioButton = findViewById(R.id.btnSlowSpeed);
        mReverseButton = findViewById(R.id.btnFastSpeed);
        buttonEffect(mAddAudioButton);
        buttonEffect(mReverseButton);

        vAddAudio = findViewById(R.id.vSlow);
        vReverse = findViewById(R.id.vFast);

        // viewFlag picks which output folder listOfVideos queries: 1 for AudioVideoMix, 2 for
        // MyReverseVideo. activityType 8 opens on the second tab; 7 and any other value open on
        // the first.
        if (AppFlags.activityType==7){
            viewFlag = 1;

            vAddAudio.setVisibility(View.VISIBLE);
            vReverse.setVisibility(View.GONE);
        }else if (AppFlags.activityType==8){
            viewFlag = 2;

            vAddAudio.setVisibility(View.GONE);
            vReverse.setVisibility(View.VISIBLE);
        }else {
            viewFlag = 1;

            vAddAudio.setVisibility(View.VISIBLE);
            vReverse.setVisibility(View.GONE);
        }

        // The flag is set before dataSetChanged so that the query uses the newly chosen folder.
        mAddAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewFlag = 1;

                dataSetChanged();

                vAddAudio.setVisibility(View.VISIBLE);
                vReverse.setVisibility(View.GONE);
            }
        });
        mReverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewFlag = 2;

                dataSetChanged();

                vAddAudio.setVisibility(View.GONE);
                vReverse.setVisibility(View.VISIBLE);
            }
        });

        // The banner stays GONE until onAdLoaded fires, so a failed or offline load leaves no
        // empty space.
        if (!setting.getPurchaseFlag()) {

            // The shared interstitial from MainActivity is shown only if it has already loaded.
            if (MainActivity.interstitial != null && MainActivity.interstitial.isLoaded()) {
                MainActivity.interstitial.show();
            }

            adView = findViewById(R.id.mainadView);
            adView.setVisibility(View.GONE);
            if (AppFlags.isOnline(this)) {
                AdRequest adRequestAd = new AdRequest.Builder().build();
                adView.loadAd(adRequestAd);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        btnBackCreate = findViewById(R.id.btnFinish);
        buttonEffect(btnBackCreate);
        btnGrid_ListView = findViewById(R.id.btnView);
        // The toggle icon reflects the saved mode. A stored value other than 1 or 2 leaves the
        // default background.
        viewType = setting.getViewType();
        if (setting.getViewType() == 1) {
            btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
        } else if (setting.getViewType() == 2) {
            btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
        }

        emptyLayout = findViewById(R.id.emptyView);
        // grid view or list view
        init_phone_video_grid();
        // count was set by init_phone_video_grid just above.
        if (count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Flips the saved mode between 1 and 2. Any other stored value is left as is and nothing
        // is rebuilt.
        btnGrid_ListView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unused")
            @Override
            public void onClick(View v) {
                if (setting.getViewType() == 1) {
                    setting.setViewType(2);
                    btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
                } else if (setting.getViewType() == 2) {
                    setting.setViewType(1);
                    btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
                }
                viewType = setting.getViewType();
                // When this query finds nothing, neither branch runs and the GridView keeps its
                // previous adapter.
                ArrayList<MyCreationsMediaModelReverseAddAudio> videoListItems = listOfVideos();
                if (count > 0 && viewType == 2) {
                    videoAdapter = new AdapterGridView_MyCreationsReverseAddAudio(
                            ActivityReverseAddAudioCreations.this,
                            R.layout.adapter_gridview_my_creations, videoListItems);
                    videolist.setNumColumns(2);

                    videolist.setAdapter(videoAdapter);
                } else if (count > 0 && viewType == 1) {
                    videoAdapterList = new AdapterListView_MyCreationsReverseAddAudio(
                            ActivityReverseAddAudioCreations.this,
                            R.layout.adaptor_listview_my_creations, videoListItems);
                    videolist.setNumColumns(1);

                    videolist.setAdapter(videoAdapterList);
                }
            }
        });
        // A second full refresh that also sets emptyLayout in both directions, which
        // init_phone_video_grid does not do.
        dataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the list each time the activity becomes visible, for example after returning
        // from the editor. The work runs through the handler rather than on this thread.
        new Thread(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Any message, whatever its contents, triggers a full requery and rebuild.
     */
    static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dataSetChanged();
        }
    };

    private void init_phone_video_grid() {
        // First build of the list. Unlike dataSetChanged, it leaves emptyLayout alone.
        System.gc();
        ArrayList<MyCreationsMediaModelReverseAddAudio> videoListItems = listOfVideos();
        count = videoListItems.size();
        videolist = findViewById(R.id.simpleListview);
        videolist.setVisibility(View.VISIBLE);
        if (count > 0 && viewType == 2) {
            videoAdapter = new AdapterGridView_MyCreationsReverseAddAudio(this,
                    R.layout.adapter_gridview_my_creations, videoListItems);
            videolist.setNumColumns(2);
            videolist.setAdapter(videoAdapter);
        } else if (count > 0 && viewType == 1) {
            videoAdapterList = new AdapterListView_MyCreationsReverseAddAudio(
                    this, R.layout.adaptor_listview_my_creations, videoListItems);
            videolist.setNumColumns(1);
            videolist.setAdapter(videoAdapterList);
        } else {
            // With no videos the grid is hidden so that emptyLayout shows in its place.
            videolist.setVisibility(View.GONE);
        }
        videolist.setFastScrollEnabled(true);
    }

    /**
     * Queries MediaStore directly on the calling thread (loadInBackground does not defer). The
     * LIKE pattern matches any path containing the folder name, SIZE > 0 drops zero-byte entries,
     * and the newest DATE_TAKEN comes first.
     */
    public static ArrayList<MyCreationsMediaModelReverseAddAudio> listOfVideos() {
        System.gc();
        Cursor videocursor = null;
        CursorLoader cursorLoader = null;
        if (viewFlag==1){
            cursorLoader = new CursorLoader(activityContext,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Video.Media.DATA + " like ?"
                            + " AND " + MediaStore.Video.Media.SIZE + " > ?",
                    new String[]{"%CE_VideoEditor/AudioVideoMix%", "0"},
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");
        }else {
            cursorLoader = new CursorLoader(activityContext,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Video.Media.DATA + " like ?"
                            + " AND " + MediaStore.Video.Media.SIZE + " > ?",
                    new String[]{"%CE_VideoEditor/MyReverseVideo%", "0"},
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");
        }
        videocursor = cursorLoader.loadInBackground();
        ArrayList<MyCreationsMediaModelReverseAddAudio> videoitem = new ArrayList<>();
        if (videocursor != null) {
            // The row count is stored in settings too. If the cursor is null, count keeps its old
            // value and an empty list is returned; callers then reset count from the list size.
            count = videocursor.getCount();
            setting.setVideoCount(count);
            if (videocursor.getCount() > 0) {
                videocursor.moveToFirst();
                do {
                    int dataColumnIndex = videocursor
                            .getColumnIndex(MediaStore.Video.Media.DATA);
                    // Only the file path is kept, and each model starts with a false flag.
                    videoitem.add(new MyCreationsMediaModelReverseAddAudio(videocursor
                            .getString(dataColumnIndex).toString(), false));
                } while (videocursor.moveToNext());
            }
            // Closed once every path has been copied into the list.
            videocursor.close();
        }
        return videoitem;
    }

    public static void deleteVideo(final String fileToDelete) {
        // Saved before the dialog appears, so a cancelled prompt still leaves the position for the
        // next refresh to use.
        listFirstPos = videolist.getFirstVisiblePosition();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Do you want to delete this video?");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Removes the MediaStore row for the path, then rescans the path on a worker
                // thread. The scan callback posts to handler, which refreshes the list only after
                // the scan finishes.
                deleteFileFromSDCard(fileToDelete);
                new Thread(new Runnable() {
                    public void run() {
                        MediaScannerConnection.scanFile(
                                activityContext.getApplicationContext(),
                                new String[]{fileToDelete}, null,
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
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialog.create().show();

    }

    /**
     * Each call builds a new adapter from a fresh query instead of updating the existing one.
     */
    public static void dataSetChanged() {
        ArrayList<MyCreationsMediaModelReverseAddAudio> videoListItems = listOfVideos();
        count = videoListItems.size();
        // isShown is checked so that visibility is changed only when it has to flip.
        if (emptyLayout.isShown() && count > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else if (!emptyLayout.isShown() && count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Shown first so that a grid hidden for an empty folder reappears when videos exist. The
        // else branch hides it again.
        videolist.setVisibility(View.VISIBLE);
        if (count > 0 && viewType == 2) {
            videoAdapter = new AdapterGridView_MyCreationsReverseAddAudio(activityContext,
                    R.layout.adapter_gridview_my_creations, videoListItems);
            videolist.setNumColumns(2);
            videoAdapter.notifyDataSetChanged();
            videolist.setAdapter(videoAdapter);
        } else if (count > 0 && viewType == 1) {
            videoAdapterList = new AdapterListView_MyCreationsReverseAddAudio(activityContext,
                    R.layout.adaptor_listview_my_creations, videoListItems);
            videolist.setNumColumns(1);
            videoAdapterList.notifyDataSetChanged();
            videolist.setAdapter(videoAdapterList);
        } else {
            videolist.setVisibility(View.GONE);
        }
        // listFirstPos is 0 unless a delete recorded a position; it is used once, so other
        // refreshes scroll to the top.
        videolist.setSelection(listFirstPos);
        listFirstPos = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Deletes MediaStore video entries whose DATA exactly equals filePath.
     */
    static void deleteFileFromSDCard(String filePath) {
        activityContext.getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
    }

    @SuppressLint("ClickableViewAccessibility")
    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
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

    public void actFinish(View v) {
        finish();
    }

    @Override
    protected void onPause() {
        // adView is null when the purchase flag is set, so every ad lifecycle call checks for null
        // first.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Multiplies by the screen density and adds 0.5 so the int cast rounds to nearest; for example
     * 3 at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
     */
    public static int convertToDp(int pixValue) {
        final float scale = activityContext.getResources().getDisplayMetrics().density;
        return (int) (pixValue * scale + 0.5f);
    }

    /**
     * Returns the shorter side of the default display: a 1080x1920 screen gives 1080 in either
     * orientation.
     */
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
}
