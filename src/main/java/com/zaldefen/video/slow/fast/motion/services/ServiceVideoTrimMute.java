/*
 * Exports a trimmed copy of a video, with or without its original audio, as an MP4 file in an app
 * folder on external storage. onHandleIntent first probes the source for its frame size. When the
 * shorter side is at least 720 it scales that side to 720, and it opens the recorder through
 * prepareRecorder. An ImageGrabber thread then decodes, resizes and rotates frames between min and
 * max and passes them through a 12-slot IPLBuffer to the service thread, which records them. When
 * the original sound is kept, a second grabber then copies audio frames up to the recorded length.
 * Progress and cancellation pass through static AppFlags fields, and releaseResource closes the
 * recorder and resets those flags.
 */
package com.zaldefen.video.slow.fast.motion.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.trimmute.ActivityTrimMuteCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

/**
 * As an IntentService, onHandleIntent runs on a worker thread and handles one export intent at a
 * time.
 */
public class ServiceVideoTrimMute extends IntentService {
    /**
     * Set by the constructor to the newest instance, so serviceClose can stop the service from
     * outside.
     */
    public static ServiceVideoTrimMute serviceInstance;
    /**
     * Offset in microseconds of the last recorded frame from min. It is the numerator of the
     * progress percentage in both the video and the audio phase.
     */
    public static long processingFrame;
    /**
     * Last progress percentage as an integer. It is static, so the constructor resets it for each
     * new instance.
     */
    static int inc = 0;
    /**
     * Trimmed length in microseconds, copied from totalTime, that progress divides by.
     */
    static long totalVideoTime = 0;
    static long totalTime = 0;
    /**
     * Created and started in prepareRecorder and written only by the service thread. It is stopped
     * in releaseResource, which completes the output file.
     */
    public FFmpegFrameRecorder recorder;
    /**
     * Used only by the ImageGrabber thread: opened in prepareImageGrabber and stopped at the end
     * of its run.
     */
    public FFmpegFrameGrabber imageGrabber;
    File dir;
    int imageHeight;
    int imageWidth;
    /**
     * Rotation in degrees from the source's metadata, left at 0 when missing or unreadable. It
     * decides the recorder's width and height order and how ImageGrabber turns each frame.
     */
    int orientation;
    Thread grabberThread;
    String inputVideoFile, outputVideoFile;
    PowerManager.WakeLock wakeLock;
    IPLBuffer iplBuffer;
    int musicPosition = 0;
    Handler handler = new Handler();
    /**
     * Source frame size from the probe and the output size chosen from it. Whenever the two
     * differ, frames are resized before they are rotated.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    /**
     * Trim bounds in microseconds, after onHandleIntent scales the intent's extras by 1000.
     */
    long min, max;
    /**
     * True keeps the source audio and writes to MyTrimVideo. False writes a silent video to
     * MyMuteVideo.
     */
    boolean isOrignalSound = false;
    String fname;
    /**
     * progressTemp counts consumer passes for the slow early bump made every 50 passes.
     */
    int progressTemp = 0;
    /**
     * Highest value published to AppFlags.progressVal, so published progress does not move
     * backwards within a phase.
     */
    int prevProgress = 0;


    /**
     * Resets the static counters, which outlive any one instance in the same process.
     */
    public ServiceVideoTrimMute() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceInstance = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }


    /**
     * Moves the service to the foreground with notification 51016, which opens
     * ActivityProgressShow. The intent is then passed to IntentService, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification = new Notification(R.drawable.ic_launcher,
                "Video Editor", System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(this, "Video Editor", "Exporting Video...",
                pendingIntent);
        startForeground(51016, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override

    protected void onHandleIntent(Intent intent) {

        PowerManager mgr = (PowerManager) getSystemService(this.POWER_SERVICE);
        // A SCREEN_DIM wake lock keeps the device awake through the export. releaseResource
        // releases it.
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MuteVideo");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Marks a conversion as running and clears any earlier cancel request. Setting
        // isVideoDeleteConversionProgress, from elsewhere or from a failure in prepareRecorder, is
        // what stops the loops below.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;

        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        // JavaCV grabber and recorder timestamps are in microseconds, hence the factor of 1000.
        // For example min 1500 and max 4500 become 1,500,000 and 4,500,000.
        min = min * 1000;
        max = max * 1000;

        try {
            int tryindex = 0;
            // A throwaway grabber reads only the first decodable image to learn the source size,
            // and it is closed before the real passes start. If nothing decodes, oldH and oldW
            // stay 0.
            FFmpegFrameGrabber probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
            probeGrabber.start();
            do {
                IplImage orignalImg = converter.convert(probeGrabber.grab());
                // The inner loop keeps grabbing until a frame converts to an image, since audio
                // frames convert to null. It leaves at end of stream or when a grab throws, and
                // the do-while then tries again, up to 11 passes.
                while (orignalImg == null) {
                    try {
                        Frame f = probeGrabber.grab();
                        if (f == null) break;
                        orignalImg = converter.convert(f);
                    } catch (Exception ex) {
                        break;
                    }
                }
                if (orignalImg != null) {
                    oldH = orignalImg.height();
                    oldW = orignalImg.width();
                    break;
                }
                tryindex++;
            } while (tryindex <= 10);
            try {
                probeGrabber.stop();
                probeGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();

        } catch (FrameGrabber.Exception e1) {
            e1.printStackTrace();
        }
        System.gc();
        // The output keeps the source size unless the shorter side is at least 720. In that case
        // that side becomes 720 and the other keeps the ratio by integer division. A 1080x1920
        // portrait gives 720x1280 and a 1920x1080 landscape gives 1280x720, while a square frame
        // is left as it is.
        newH = oldH;
        newW = oldW;
        if (oldH > oldW) {

            if (oldW >= 720) {
                newW = 720;
                newH = (newW * oldH) / oldW;
            }
        } else if (oldW > oldH) {

            if (oldH >= 720) {
                newH = 720;
                newW = (newH * oldW) / oldH;
            }
        }
        // Must run after newW and newH are set, because the recorder is sized from them.
        prepareRecorder();
        // For example, min 2,000,000 and max 8,000,000 add 6,000,000 to totalTime.
        totalTime = totalTime + (max - min);
        totalVideoTime = totalTime;


        if (Build.VERSION.SDK_INT >= 17) {
            MediaMetadataRetriever m = null;
            try {
                m = new MediaMetadataRetriever();
                m.setDataSource(inputVideoFile);
                String str = m
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                orientation = Short.parseShort(str);
            } catch (Exception er) {
            }
        }


        // The grabber thread produces and this thread consumes. The bounded buffer makes the
        // producer wait whenever 12 entries are pending.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();

        long counterForAudio = 0;
        IplImageWithInfo localImage = null;
        int nullcounter = 0;
        try {
            Thread.sleep(30);
        } catch (Exception ex) {
        }

        // Runs until an entry reports a source position at or past max, until a cancel, or until
        // 10 null markers arrive in a row. counterForAudio follows each entry's absolute position,
        // not the recorded offset.
        for (counterForAudio = min; counterForAudio < max && !AppFlags.isVideoDeleteConversionProgress; ) {
            try {
                Thread.sleep(20);
            } catch (Exception ex) {
            }
            try {
                // take blocks until the producer queues an entry, so each pass waits for decoding
                // on top of the 20 ms sleep.
                localImage = iplBuffer.get();
                if (localImage.iplImages != null) {
                    nullcounter = 0;
                    counterForAudio = localImage.incCounter;
                    // Each frame is stamped with its offset from min, so the output starts at
                    // zero. A frame at 3,200,000 with min 2,000,000 is recorded at 1,200,000.
                    recorder.setTimestamp(localImage.timeStamp);
                    recorder.record(converter.convert(localImage.iplImages));
                    // The consumer owns queued images and frees their native memory once the frame
                    // is written.
                    localImage.iplImages.release();
                    processingFrame = localImage.timeStamp;

                } else {
                    nullcounter++;
                    if (nullcounter >= 10) {
                        break;
                    }
                    counterForAudio = localImage.incCounter;
                }
                // Progress is the recorded offset over the trimmed length, so 1,200,000 of
                // 6,000,000 gives 20.0 and inc 20. Where the default locale writes a decimal
                // comma, parseDouble throws and the catch truncates instead.
                double incTemp = ((processingFrame * 100.0) / totalVideoTime);
                try {
                    incTemp = Double.parseDouble(String.format("%.1f", incTemp));
                } catch (Exception ex) {
                    incTemp = (int) incTemp;
                }
                // vidProcess 0 marks the video phase; the audio loop sets it to 1.
                AppFlags.vidProcess = 0;
                inc = (int) incTemp;


                // Only values at or above the last published one reach AppFlags.progressVal.
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                progressTemp++;
                // Every 50 passes, while both values are below 8, the floor prevProgress rises by
                // one. Later computed values below that floor are then not published until the
                // real progress reaches it.
                if (progressTemp == 50) {
                    if (prevProgress < 8 && inc < 8) {
                        prevProgress++;
                        inc = prevProgress;
                    }
                    progressTemp = 0;
                }


            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                // A failed record leaves the image unreleased, so it is freed here before the next
                // entry is taken.
                if (localImage.iplImages != null) {
                    localImage.iplImages.release();
                }
                e.printStackTrace();
                System.gc();
            } finally {

                // A GC is requested on each pass whose inc is a multiple of 10, which includes
                // every pass while progress is below 1 percent.
                if ((inc % 10) == 0) {
                    System.gc();
                }
            }
        }
        System.gc();

        try {

            // Audio is copied in a second pass after the video, from a fresh grabber seeked to
            // min. This happens only when the original sound is kept and no cancel is pending.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                //Audio processing

                FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(inputVideoFile);

                try {
                    audioGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (min > 0) {
                        audioGrabber.setTimestamp(min);
                    }
                } catch (FrameGrabber.Exception e) {
                }
                try {
                    // recorder.getTimestamp() is the length written so far, relative to min.
                    // Adding the grabber's position after the seek gives the absolute source time
                    // where copying stops: with min 2,000,000 and 6,000,000 recorded, it stops
                    // past 8,000,000.
                    long timeUpdateOnrecorder = recorder.getTimestamp() + audioGrabber.getTimestamp();
                    long maxLength = audioGrabber.getLengthInTime();
                    Frame frame = null;
                    // Resetting the floor lets the audio phase publish progress again from 0.
                    prevProgress = 0;
                    while (audioGrabber.getTimestamp() <= timeUpdateOnrecorder && audioGrabber.getTimestamp() < maxLength) {
                        try {
                            if (AppFlags.isVideoDeleteConversionProgress) {
                                break;
                            }
                            frame = audioGrabber.grabFrame();
                            // Only frames without an image are recorded here, as audio; video
                            // frames from this pass are skipped. Progress becomes the audio
                            // position minus min over the trimmed length.
                            if (frame.image == null) {
                                recorder.record(frame);
                                AppFlags.vidProcess = 1;
                                processingFrame = audioGrabber.getTimestamp() - min;
                                double incAudio = ((processingFrame * 100.0) / totalVideoTime);

                                try {
                                    incAudio = Double.parseDouble(String.format("%.1f", incAudio));
                                } catch (Exception ex) {
                                    incAudio = (int) incAudio;
                                }
                                inc = (int) incAudio;


                                if (prevProgress <= inc) {
                                    AppFlags.progressVal = inc;
                                    prevProgress = inc;
                                }

                            }

                        } catch (FrameGrabber.Exception e) {
                            // A grab error, or any other exception such as reading a null frame at
                            // end of stream, ends the audio copy.
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }

                    try {
                        audioGrabber.stop();
                        audioGrabber.release();
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {

        }


        try {
            // On cancel, the partial output is removed from the media store and from disk, and
            // pending queued images are freed.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);

            }
        } catch (Exception ex) {

        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;

        try {
            scanMediaCard();
        } catch (Exception e) {
        }
        // The message depends only on the cancel flag, which prepareRecorder also sets when the
        // recorder cannot start.
        String msg = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress) {
            msg = "Exporting video Cancel";
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor ").setContentText(msg);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(1, mBuilder.build());

        // Notification 1 is posted, rebuilt with a tap target that opens ActivityTrimMuteCreations
        // over MainActivity, and posted again; cancel(1) then removes it.
        mBuilder.setContentText(msg).setProgress(0, 0, false);


        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this,
                ActivityTrimMuteCreations.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(1, mBuilder.build());

        mNotifyMgr.cancel(1);


        // Stops the recorder and the wake lock and resets AppFlags for the next export.
        releaseResource();

    }

    /**
     * Picks the output folder and a file name stamped with the current time, and publishes the
     * path in AppFlags.strname so a cancel can delete it. It then opens the recorder at the scaled
     * size of the first decodable frame.
     */
    private void prepareRecorder() {

        String string = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(string);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!isOrignalSound) {
            string = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor" + "/MyMuteVideo";
            dir = new File(string);
            if (!dir.exists()) {
                dir.mkdirs();
            }

        } else {
            string = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor" + "/MyTrimVideo";
            dir = new File(string);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }


        // For example, a kept-sound export is written to CE_VideoEditor/MyTrimVideo/CE_Video_
        // followed by the milliseconds and .mp4.
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_"
                + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= 17) {
            MediaMetadataRetriever m = null;
            try {
                m = new MediaMetadataRetriever();
                m.setDataSource(inputVideoFile);
                String str = m
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                orientation = Short.parseShort(str);
            } catch (Exception er) {
            }
        }
        FFmpegFrameGrabber recordergrabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter;

            converter = new OpenCVFrameConverter.ToIplImage();
            recordergrabber = new FFmpegFrameGrabber(inputVideoFile);
            recordergrabber.start();
            IplImage tempImg = null;

            tempImg = converter.convert(recordergrabber.grab());

            while (tempImg == null) {
                Frame f = recordergrabber.grab();
                if (f == null) break;
                tempImg = converter.convert(f);

            }
            // This frame is resized only to learn the output size; it is not recorded.
            if (tempImg != null && (oldH != newH || oldW != newW)) {

                IplImage thumbnail = IplImage.create(newW, newH,
                        tempImg.depth(), tempImg.nChannels());
                opencv_imgproc.cvResize(tempImg, thumbnail);
                tempImg = thumbnail;
            }

            imageWidth = tempImg.width();
            imageHeight = tempImg.height();
            // For 90 or 270 degrees, width and height are swapped to match the transposed frames
            // that ImageGrabber queues. Passing the source's channel count adds an audio stream
            // only when the sound is kept.
            if (orientation == 0 || orientation == 180) {
                if (isOrignalSound) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight, recordergrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth, imageHeight);
                }

            } else {
                /* video frameheight and frame width interchange if video is rotated */
                if (isOrignalSound) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight, imageWidth, recordergrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight, imageWidth);
                }

            }
            FFmpegLogCallback.set();
            // Uses MPEG-4 video in an MP4 container at 3,000,000 bits per second, with the frame
            // rate from AppFlags.frameValue cut to an int. releaseResource sets that value back to
            // 24.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();


        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export ends through the cancel path: the loops stop,
            // the partial output is deleted and the notification does not claim success.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            // The probe grabber is closed whether or not the recorder started.
            try {
                recordergrabber.stop();
                recordergrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the producer's own grabber, separate from the probe and the audio pass, so seeking
     * here does not move their positions.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();

        } catch (FrameGrabber.Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Stopping the recorder completes the output file, so this must follow every record call,
     * video and audio. The AppFlags resets below run even when stopping fails.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            System.gc();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception exception) {
            }
        } catch (Exception ex) {
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output. Its callback clears the conversion flag, which
     * onHandleIntent has already set to false.
     */
    private void scanMediaCard() {
        try {

            MediaScannerConnection
                    .scanFile(
                            getApplicationContext(),
                            new String[]{outputVideoFile},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                public void onScanCompleted(String path, Uri uri) {
                                    AppFlags.isVideoConversionProgress = false;
                                }
                            });
        } catch (Exception ex) {
        }
    }


    /**
     * Stops the instance most recently constructed, since the constructor is what sets
     * serviceInstance.
     */
    public static void serviceClose() {

        serviceInstance.stopSelf();
    }

    /**
     * Removes the MediaStore row whose _data column equals the path, deletes the file, then
     * rescans the path on a new thread so the index drops it.
     */
    private void deleteFileFromSDCard(String fileName) {
        getContentResolver()
                .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        "_data=?", new String[]{fileName});
        File f = new File(fileName);
        if (f != null && f.exists()) {
            f.delete();
        }

        final String filePath = fileName;
        new Thread(new Runnable() {

            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

            }
        }).start();
    }

    /**
     * Producer thread: seeks to min and decodes video frames, resizing them and turning them by
     * the rotation metadata. It queues each frame with its offset from min and its absolute
     * position, and queues null entries for missing or failed frames, stopping after 10 in a row.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        public void run() {

            IplImage frame;

            long prevTimeStamp = 0, timestampImg = 0;
            long incCounter;
            IplImage thumbnail = null;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            Frame fb = null;
            int nullCounter = 0;
            // The grabber is opened on this thread and used only here.
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            try {
                // A min of 0 needs no seek.
                if (min != 0 && min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (FrameGrabber.Exception e) {

            } catch (Exception e) {

            }
            for (incCounter = min; incCounter < max
                    && !AppFlags.isVideoDeleteConversionProgress; ) {
                try {

                    try {
                        // A failed grab is retried once before the thread gives up.
                        fb = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) { // try again once

                        try {
                            fb = imageGrabber.grab();
                        } catch (FrameGrabber.Exception rre) {
                            // A second failed grab in a row stops producing. A null marker at max
                            // ends the consumer's loop, and the service thread then releases the
                            // recorder and the wake lock itself.
                            iplBuffer.put(new IplImageWithInfo(null, 0, max));
                            rre.printStackTrace();
                            break;
                        }

                    }


                    // Only frames without audio channels are handled as video. Audio frames are
                    // dropped without a marker, while a null frame counts toward the end-of-stream
                    // limit.
                    if (fb != null && fb.audioChannels < 1) {

                        frame = converter.convert(fb);
                        if (frame != null
                                && (oldH != newH || oldW != newW)) {
                            thumbnail = IplImage.create(newW,
                                    newH, frame.depth(), frame.nChannels());
                            opencv_imgproc.cvResize(frame, thumbnail);
                            frame = thumbnail;

                        }
                        // incCounter becomes the grabber's absolute position, which ends this loop
                        // and the consumer's at max. timestampImg is the offset from min, clamped
                        // at 0 so a frame before min gets no negative time.
                        timestampImg = imageGrabber.getTimestamp();

                        incCounter = timestampImg;
                        timestampImg = timestampImg - min;
                        if (timestampImg < 0) {
                            timestampImg = 0;
                        }

                        if (frame != null) {
                            nullCounter = 0;

                            // A transpose followed by a flip about the y axis turns the frame 90
                            // degrees clockwise. For orientation 270 the flip is about the x axis,
                            // which turns it 90 degrees counterclockwise.
                            IplImage transposed = IplImage
                                    .create(frame.height(), frame.width(),
                                            frame.depth(), frame.nChannels());
                            opencv_core.cvTranspose(frame, transposed);
                            if (orientation == 270) {
                                opencv_core.cvFlip(transposed, transposed, 0);
                            } else {
                                opencv_core.cvFlip(transposed, transposed, 1);
                            }
                            // For 90 and 270 the turned frame is queued as it is. prevTimeStamp
                            // stays 0 inside the loop, so the queued time equals timestampImg.
                            if (orientation != 0 && orientation != 180) {

                                iplBuffer.put(new IplImageWithInfo(transposed,
                                        prevTimeStamp + timestampImg,
                                        incCounter));

                            } else {
                                // For 0 and 180, a second transpose and flip restores the source
                                // dimensions. With 0 the two turns cancel and leave the frame
                                // unchanged; with 180 the result is turned 180 degrees. The
                                // intermediate image is released because only this second copy is
                                // queued.
                                IplImage newtransposed = IplImage
                                        .create(transposed.height(),
                                                transposed.width(),
                                                transposed.depth(),
                                                transposed.nChannels());
                                opencv_core.cvTranspose(transposed,
                                        newtransposed);

                                if (orientation == 180) {
                                    opencv_core.cvFlip(newtransposed,
                                            newtransposed, 1);
                                } else {
                                    opencv_core.cvFlip(newtransposed,
                                            newtransposed, 0);
                                }
                                iplBuffer.put(new IplImageWithInfo(newtransposed,
                                        prevTimeStamp + timestampImg,
                                        incCounter));

                                transposed.release();
                            }
                            // The resized frame served only as the source of the queued copy, so
                            // it is freed here. Frames that were not resized are not released
                            // here.
                            if (thumbnail != null) {
                                try {
                                    thumbnail.release();
                                } catch (Exception ex) {
                                }
                                thumbnail = null;
                            }
                        } else {
                            // A frame that fails to convert sends a null marker carrying the
                            // current position, so the consumer counts it too.
                            nullCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, incCounter));
                            if (nullCounter >= 10) {
                                break;
                            }
                        }

                    } else {

                        if (fb == null) {
                            nullCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, incCounter));
                            if (nullCounter >= 10) {
                                //Have reached end of stream couple of time
                                //Stoping image processing thread.
                                break;
                            }
                        }

                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A consumer already waiting in take when a cancel stopped this loop gets a marker at
            // max and leaves its loop. offer does not block when no one takes any more.
            iplBuffer.queue.offer(new IplImageWithInfo(null, 0, max));
            try {
                prevTimeStamp = prevTimeStamp + timestampImg;
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Bounded handoff between the producer thread and the service thread. put waits while 12
     * entries are pending, and get waits while there are none.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }


        public void put(IplImageWithInfo iplImageInfo) throws InterruptedException {

            queue.put(iplImageInfo);

        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }


        /**
         * On cancel, takes pending entries and frees their native images, since no consumer will
         * record them.
         */
        public void releaseQueue() {
            for (short i = 0; i < queue.size(); i++) {
                try {
                    IplImageWithInfo img = queue.take();
                    if (img.iplImages != null) {
                        img.iplImages.release();
                    }
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * One queued entry. iplImages is null for an end or failure marker. timeStamp is the offset
     * from min used for recording, and incCounter is the absolute source position that the
     * consumer compares with max.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp, incCounter;

        public IplImageWithInfo(IplImage iplimages, long timestamp, long count) {
            this.iplImages = iplimages;
            this.timeStamp = timestamp;
            this.incCounter = count;
        }
    }
}
