/*
 * Shows a running export's progress on its own screen and, once the export ends, sends the user to
 * the matching results screen. onCreate resets the shared progress value, starts a background
 * polling thread and loads a video thumbnail without blocking the main thread. The thread reads
 * the static AppFlags fields while AppFlags.isVideoConversionProgress stays true and posts each
 * view change to the main thread. When the loop ends it relabels the button from Cancel to Result.
 * That label decides what the button and the back key do: cancel and close, or open the creations
 * screen picked by AppFlags.activityType.
 */
package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;

import java.io.IOException;

public class ActivityProgressShow extends Activity {

    Button btnCancel;
    LinearLayout progressLayout;
    AdView adView;
    ImageView imgIcon, imgSmallIcon;
    private ProgressBar progBar;
    /**
     * Built during activity construction on the main thread, so every Runnable posted through it
     * runs on the main thread.
     */
    private Handler progressHandler = new Handler();
    /**
     * Kept as a field so onDestroy can interrupt the polling loop.
     */
    private Thread progressThread;
    private TextView text;
    private TextView textprevPath;

    boolean b = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        // Cleared before polling starts, so the bar does not begin at a value left over from an
        // earlier export.
        AppFlags.progressVal = 0;
        adView = (AdView) findViewById(R.id.mainadView);
        // The ad stays hidden until a load succeeds, and it is only requested when a network
        // connection is active.
        adView.setVisibility(View.GONE);
        if (AppFlags.isOnline(ActivityProgressShow.this)) {
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                 public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }


        progBar = (ProgressBar) findViewById(R.id.progressBar);
        text = (TextView) findViewById(R.id.textView1);
        textprevPath = (TextView) findViewById(R.id.progresstitle);
        imgIcon=(ImageView)findViewById(R.id.vidIcon);
        btnCancel = (Button) findViewById(R.id.nbtnCancel);
        progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label is read back as the state: it reads Cancel while polling and Result
                // once the polling thread's final post has run.
                if (btnCancel.getText().equals("Cancel")) {
                    AppFlags.isVideoDeleteConversionProgress = true;
                    // Clearing this flag ends the polling loop on its next check, at most one 200
                    // ms sleep later.
                    AppFlags.isVideoConversionProgress = false;
                    ActivityProgressShow.this.finish();

                } else {
                    // Each pair of activityType values maps to one creations screen. For example,
                    // 3 or 4 opens the rotate/flip list.
                    if(AppFlags.activityType==1 ||AppFlags.activityType==2 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivitySlowFastCreations.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }
                    else if(AppFlags.activityType==3 ||AppFlags.activityType==4 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivityRotateFlipCreations.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }
                    else if(AppFlags.activityType==5 ||AppFlags.activityType==6 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivityImageOutput.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }
                    else if(AppFlags.activityType==7 ||AppFlags.activityType==8 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivityReverseAddAudioCreations.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }
                    else if(AppFlags.activityType==11 ||AppFlags.activityType==12 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivityTrimMuteCreations.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }
                    else if(AppFlags.activityType==13 ||AppFlags.activityType==14 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivityResizeSquareCreations.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }
                    else if(AppFlags.activityType==15 ||AppFlags.activityType==16 )
                    {
                        Intent mainIntent = new Intent(ActivityProgressShow.this,ActivityMergeVideoAudioCreations.class);
                        ActivityProgressShow.this.startActivity(mainIntent);
                    }

                    // Reached for every activityType, so a value outside the listed pairs, such as
                    // 0, 9 or 10, only closes this screen.
                    ActivityProgressShow.this.finish();
                }

            }
        });

        // Polling starts before the thumbnail task, so the first progress update does not wait for
        // the frame to decode.
        updateProgressBar();


// for Video
        try {
            // The 200 by 200 size is passed as raw pixels, without convertToDp.
            setBitmapOnTop(AppFlags.strVidPath, imgIcon,200,200 );
        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    /**
     * A background thread polls AppFlags.progressVal every 200 ms. View changes are posted through
     * progressHandler, because views may only be touched on the main thread.
     */
    private void updateProgressBar() {

        progressThread = new Thread() {

            // Lives on the thread object, so a posted Runnable reads inc when it runs on the main
            // thread, not when it was posted.
            int inc = 0;

            public void run() {
                // Reads the shared static flag on every pass, so the loop stops as soon as the
                // flag turns false.
                while (AppFlags.isVideoConversionProgress) {

                    try {
                        // never let the bar move backwards; one assignment, so a posted Runnable
                        // never reads the raw value before it is raised to the bar's
                        inc = Math.max(AppFlags.progressVal, progBar.getProgress());
                        // For vidProcess 1 with the bar above 95, the raw value replaces the
                        // maximum. For example, a bar at 97 and progressVal 10 give inc 10, and
                        // the bar drops to 10, as when a second export phase starts from zero.
                        if (AppFlags.vidProcess == 1 ) {
                            if (progBar.getProgress() > 95) {
                                inc = AppFlags.progressVal;
                            }
                        }
                        progressHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    textprevPath.setText(AppFlags.strname);
                                } catch (Exception e) {
                                }
                                try {
                                    // Only values below 99 are shown as they are, and anything
                                    // above 100 is shown as 99. Exactly 99 or 100 leaves the bar
                                    // and text unchanged until the closing post sets 100.
                                    if (inc < 99) {

                                        progBar.setProgress(inc);
                                        if(AppFlags.vidProcess==0) {

                                            // activityType 5 uses the audio wording even when
                                            // vidProcess is 0.
                                            if(AppFlags.activityType==5) // output image creation
                                            {
                                                text.setText("Exporting Audio... " + inc + "%");
                                            }
                                            else {
                                                text.setText("Exporting Video... " + inc + "%");
                                            }
                                        }
                                        else
                                            text.setText("Exporting Audio... " + inc + "%");

                                    } else if (inc>100){
                                        progBar.setProgress(99);
                                        if(AppFlags.vidProcess==0) {
                                            if(AppFlags.activityType==5) // output image creation
                                            {
                                                text.setText("Exporting Audio... " + "99" + "%");
                                            }
                                            else {
                                                text.setText("Exporting Video... " + "99" + "%");
                                            }
                                        }
                                        else
                                            text.setText("Exporting Audio... " + "99" + "%");

                                    }

                                } catch (Exception e) {
                                }
                            }
                        });

                    } catch (Exception err) {
                    }
                    try {
                        // Sets the polling rate to about five updates a second.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // onDestroy interrupts: the closed screen stops following the export
                        break;
                    }
                }

                // This runs after the loop ends, whether the export finished, was cancelled or the screen closed.
                progressHandler.post(new Runnable() {

                    public void run() {
                        // Changing the label switches the button, and onBackPressed, from cancel
                        // behaviour to result behaviour.
                        btnCancel.setText("Result");
                        progBar.setProgress(100);
                        text.setText("Export Successful");
                    }
                });
            }
        };
        progressThread.start();


    }
    /**
     * Rounds to the nearest pixel. For example, at density 1.5 an input of 15 gives 22.5 + 0.5 =
     * 23.0, which truncates to 23.
     */
    public int convertToDp(int input) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (input * d + 0.5f);
    }
    public void setBitmapOnTop(final String path, final ImageView iv, final int w, final int h) {
        AsyncTask<Void, Void, Drawable> asyncTask = new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void[] params) {
                Drawable drawable=null;
                try {
                    Bitmap bitmap = null;
                    // Decodes a frame from the video file, then scales and centre-crops it to
                    // exactly w by h.
                    Bitmap bit = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    bitmap= ThumbnailUtils.extractThumbnail(bit, w, h);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                } catch (Exception err) {
                    // On failure the drawable stays null, and onPostExecute then sets a null
                    // background on the view.
                    err.printStackTrace();
                }
                return drawable;
            }
            @Override
            protected void onPostExecute(Drawable result) {
                super.onPostExecute(result);
                // make the image visible for the user
                iv.setBackgroundDrawable(result);
            }
        };
        // An AsyncTask instance runs only once, so each call builds and starts a new task.
        asyncTask.execute();
    }

    @Override
    public void onBackPressed() {
        try {
            // While the export is still shown as running, this reports RESULT_OK and also finishes
            // the activity held in MainActivity's static field. Any exception there is swallowed,
            // so the default back handling below always runs.
            if (btnCancel.getText().equals("Cancel")) {
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                MainActivity.activityContext.finish();
            }
        }catch (Exception e){}
        super.onBackPressed();

    }


    /**
     * Tints the background while the view is pressed and clears the tint on release or cancel. The
     * view needs a non-null background.
     */
    public static void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(Color.parseColor("#880f0f10"), PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                // Returning false leaves the event unconsumed, so click listeners on the same view
                // still fire.
                return false;
            }
        });
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. For example, ORIENTATION_ROTATE_90 gives
     * 90.
     */
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        try {

            exif = new ExifInterface(filepath);


        } catch (IOException ex) {
        }

        // An unreadable file, a missing tag, or any other tag value such as normal or flipped
        // leaves the result at 0.
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                }

            }
        }

        return degree;
    }
    @Override
    protected void onPause() {
        // Pauses and resumes the ad view together with the activity lifecycle.
        if(adView != null){
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null){
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if(adView != null){
                adView.destroy();
            }
        }catch (Exception e){}
        // Interrupting ends the thread's sleep with an exception, or makes the next sleep throw at
        // once. The loop then breaks and posts its closing update.
        progressThread.interrupt();
        super.onDestroy();
    }


}
