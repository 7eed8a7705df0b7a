/*
 * Home screen of a video editor: a two-page pager with tab buttons, an ad banner, a shared
 * interstitial ad, a rating prompt, and a router that sends a picked video to an editing screen.
 * When the gallery returns a video for RESULT_LOAD_VIDEO, onActivityResult checks its duration and
 * opens the editor chosen by AppFlags.activityType, expecting RESULT_TRIMMER_ACTIVITY back. If a
 * conversion is running (AppFlags.isVideoConversionProgress), the progress screen opens on
 * creation and after an editor returns OK, and its own OK result closes this activity. The
 * interstitial and the current instance are kept in static fields so other classes can reach them.
 */
package com.zaldefen.video.slow.fast.motion;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zaldefen.video.slow.fast.motion.mergevideo.ActivitySelectedVideoListMerge;
import com.zaldefen.video.slow.fast.motion.videogallery.ActivityVideoGallery;
import com.zaldefen.video.slow.fast.motion.videotoaudioextractor.ActivitySelectedVideoList;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityGrabFrame;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerAddAudio;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerFlip;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerMp3;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerResize;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerReverse;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerRotate;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerSlowFast;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerSquare;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerTrimMute;

public class MainActivity extends FragmentActivity {
    private ViewPager viewPager;
    /**
     * Supplies the two pages that tab1 and tab2 switch between, by index 0 and 1.
     */
    private TabPagerAdapter tabPagerAdapter;
    /**
     * Holds the launch counter and the rating flag that decide when rateAlert is shown.
     */
    private Settings setting;
    Button btnMore;
    Button tab1, tab2;
    /**
     * Request code for the gallery picker; alertDialogGallery starts ActivityVideoGallery with it,
     * and an OK result for it starts the duration check and dispatch.
     */
    public static final int RESULT_LOAD_VIDEO = 1111;
    /**
     * Filled from ActivityVideoGallery.videoUri only when a RESULT_LOAD_VIDEO result comes back,
     * then passed to the chosen editor as the "videouripath" extra.
     */
    private String videoPath;
    /**
     * Request code used for every editor screen; an OK result for it reopens the progress screen
     * if a conversion is now running.
     */
    public static final int RESULT_TRIMMER_ACTIVITY = 2222;
    /**
     * Request code for the progress screen; an OK result for it finishes this activity.
     */
    public static final int RESULT_PROGRESS_ACTIVITY = 3333;
    AdView adView;
    /**
     * One interstitial shared through this static field; its listener reloads it after each close,
     * so a fresh ad is requested every time one is dismissed.
     */
    public static InterstitialAd interstitial;
    /**
     * Set in onCreate so convertToDp can read display metrics without a Context; it stays null
     * until the first onCreate runs.
     */
    public static MainActivity activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_main_new);
        // Must be assigned before anything calls convertToDp, or that method falls back to its
        // Context argument.
        activityContext = this;

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabPagerAdapter);

        setting = Settings.getSettings(this);
        btnMore = (Button) findViewById(R.id.btnInfo);
        tab1 = (Button) findViewById(R.id.btntab1);
        tab2 = (Button) findViewById(R.id.btntab2);

        // Sets page 0 as the highlighted tab up front, so the buttons are right before any page
        // change fires; btn_tab2 marks the selected tab and btn_tab1 the other.
        tab1.setBackgroundResource(R.drawable.btn_tab2);
        tab2.setBackgroundResource(R.drawable.btn_tab1);
        // Opens the progress screen at once if a conversion is still running, with
        // RESULT_PROGRESS_ACTIVITY so that its OK result closes this screen.
        if (AppFlags.isVideoConversionProgress) {
            try {
                Intent intent = new Intent(MainActivity.this, ActivityProgressShow.class);
                startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
            } catch (Exception e) {

            }
        }
        // The banner stays hidden until onAdLoaded makes it visible; offline, no request is made
        // and it stays GONE.
        adView = (AdView) this.findViewById(R.id.ad);
        adView.setVisibility(View.GONE);
        if (AppFlags.isOnline(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(getString(R.string.interstitialId));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            // Loads a new ad as soon as the current one is closed, so the shared interstitial has
            // an ad ready for its next show.
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        });
        // Starts the first interstitial load; later loads happen only in onAdClosed.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {

        }

        btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ActivityMoreInfo.class);
                startActivity(intent);
            }
        });

        tab1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);

            }
        });
        tab2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);

            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Swaps the two tab backgrounds so the one for the shown page gets btn_tab2; any
                // position other than 0 counts as the second tab.
                if (position == 0) {
                    tab1.setBackgroundResource(R.drawable.btn_tab2);
                    tab2.setBackgroundResource(R.drawable.btn_tab1);
                } else {
                    tab1.setBackgroundResource(R.drawable.btn_tab1);
                    tab2.setBackgroundResource(R.drawable.btn_tab2);
                }

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // Counts each creation of this screen. Example: with the counter at 2, it becomes 3 here
        // and, if online, with no conversion running and no rating given, rateAlert shows and the
        // counter is reset to 0, so the prompt can return only after three more creations.
        setting.setCounter(setting.getCounter() + 1);
        if (AppFlags.isOnline(this)) {
            if ((!AppFlags.isVideoConversionProgress) && (setting.getCounter() >= 3) && (!setting.getRatingFlag())) {
                rateAlert();
                setting.setCounter(0);
            }
        }
    }

    public static void refFragments() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three checks are independent and each needs RESULT_OK; a cancelled or failed result
        // from any screen does nothing here.
        if ((requestCode == RESULT_PROGRESS_ACTIVITY) && (resultCode == MainActivity.RESULT_OK)) {
            finish();
        }
        if ((resultCode == MainActivity.RESULT_OK) && (requestCode == RESULT_TRIMMER_ACTIVITY)) {
            if (AppFlags.isVideoConversionProgress) {
                try {
                    Intent intent = new Intent(MainActivity.this, ActivityProgressShow.class);
                    startActivityForResult(intent, RESULT_PROGRESS_ACTIVITY);
                } catch (Exception e) {

                }
            }
        }
        if (resultCode == MainActivity.RESULT_OK && requestCode == RESULT_LOAD_VIDEO) {
            // The picked path is read from a static field on the gallery class, not from the
            // returned Intent, so data may be null here.
            videoPath = ActivityVideoGallery.videoUri;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                // Duration comes back as a string of milliseconds; a null or non-numeric value
                // makes parseLong throw, which lands in the catch and shows the "not supported"
                // toast.
                String video_length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                long video_len = Long.parseLong(video_length);

                // Only clips longer than 1500 ms go to an editor. Example: a 1200 ms clip opens
                // alertDialogGallery to pick again, and a 4000 ms clip is dispatched by
                // activityType.
                if (video_len > 1500) {
                    // Types 1 and 2 share the slow/fast editor and differ only in the "vidType"
                    // extra; 11 and 12 both open the trim/mute editor with the same extras; a type
                    // not listed here starts nothing.
                    if (AppFlags.activityType == 1) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerSlowFast.class);
                        intent.putExtra("videouripath", videoPath);
                        intent.putExtra("vidType", "slow");
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 2) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerSlowFast.class);
                        intent.putExtra("videouripath", videoPath);
                        intent.putExtra("vidType", "fast");
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 3) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerRotate.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 4) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerFlip.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 5) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerMp3.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 6) {
                        Intent intent = new Intent(MainActivity.this, ActivityGrabFrame.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 7) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerAddAudio.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 8) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerReverse.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 11) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerTrimMute.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 12) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerTrimMute.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 13) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerSquare.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 14) {
                        Intent intent = new Intent(MainActivity.this, ActivityTrimmerResize.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 15) {
                        Intent intent = new Intent(MainActivity.this, ActivitySelectedVideoListMerge.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    } else if (AppFlags.activityType == 16) {
                        Intent intent = new Intent(MainActivity.this, ActivitySelectedVideoList.class);
                        intent.putExtra("videouripath", videoPath);
                        startActivityForResult(intent, RESULT_TRIMMER_ACTIVITY);
                    }
                } else {
                    alertDialogGallery();
                }

            } catch (Exception e) {
                Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tells the user the clip is too short; "Yes" reopens the gallery with RESULT_LOAD_VIDEO, so
     * the next pick goes through the same duration check, and "No" just dismisses.
     */
    public void alertDialogGallery() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle("Info");
        alertDialogBuilder.setMessage("Video should be more than 1 second.Try Again");
        // Not cancelable, so the dialog closes only through one of its two buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(MainActivity.this, ActivityVideoGallery.class);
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
     * Asks for a store rating; the dialog can close only through its buttons, and "Later" leaves
     * the rating flag unset, so the counter in onCreate can show it again.
     */
    public void rateAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Rating!");
        builder.setCancelable(false);
        builder.setMessage("Please Rate us in Play Store.");
        builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is set before the store is opened, so the prompt is not shown again
                // even if opening the store fails.
                setting.setRatingFlag(true);
                try {
                    // The market: scheme needs an installed store app; when none handles it,
                    // ActivityNotFoundException falls back to the web page for the same package
                    // id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zaldefen.video.slow.fast.motion")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.zaldefen.video.slow.fast.motion")));
                }

            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity itself pauses and, in onResume, resumed after
        // it; the null checks cover the case where onCreate did not reach the findViewById.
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
    protected void onDestroy() {
        // Destroys the banner before the activity is torn down, releasing what the AdView holds.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    // Scales a value by the screen density (dp to pixels), falling back to the given context.
    public static int convertToDp(int pixValue, Context c) {
        // Result is rounded to nearest by adding 0.5 before the int cast. Example: pixValue 10 at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        int px;
        try {

            // If activityContext is still null, this dereference throws and the catch repeats the
            // calculation with the density from c.
            float scale = activityContext.getResources().getDisplayMetrics().density;
            px = (int) (pixValue * scale + 0.5f);

        } catch (Exception e) {
            float scale = c.getResources().getDisplayMetrics().density;
            px = (int) (pixValue * scale + 0.5f);
        }
        return px;

    }

}
