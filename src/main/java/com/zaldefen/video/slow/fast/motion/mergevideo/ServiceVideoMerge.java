/*
 * Exports a merged square video from an Android foreground IntentService. Each clip in
 * AppFlags.VIDEO_DETAILS_LIST is trimmed to its start and end time, its frames are rotated and
 * shaped to dimension x dimension, and they are written to one mp4 through a JavaCV
 * FFmpegFrameRecorder. onHandleIntent opens the music grabber if there is one, then the recorder,
 * then starts an ImageGrabber thread. That thread decodes frames into a 12-slot IPLBuffer, tagging
 * each with its time on the merged timeline and its source time. The worker thread takes each
 * frame, shapes it by the clip's output type, records it and publishes a percentage; after all
 * video it adds per-clip original or filler audio, then optional looped music, finishes the file,
 * notifies and runs the media scanner. AppFlags.isVideoDeleteConversionProgress acts as a cancel
 * flag read by the frame and audio copy loops, and when it is set the output file is deleted.
 */
package com.zaldefen.video.slow.fast.motion.mergevideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.ScalingUtilities;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.opencv.global.opencv_core.cvCopy;
import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2RGBA;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time; the ImageGrabber
 * thread is a second thread that shares iplBuffer, orientation and the size fields with it.
 */
public class ServiceVideoMerge extends IntentService {

    /**
     * The single output; the video loop and every audio pass write to it in turn, and
     * releaseResource stops it, which finishes the file.
     */
    public FFmpegFrameRecorder recorder;
    /**
     * Opened again for each clip and used only by the ImageGrabber thread.
     */
    public FFmpegFrameGrabber imageGrabber;
    /**
     * Holds either the chosen music or the filler track from fillBlankAudio, and is reopened at
     * the start of every audio pass so each pass reads from the beginning.
     */
    public FFmpegFrameGrabber soundGrabber;
    /**
     * Null means no music was chosen; fillBlankAudio sets it to the filler path for its run and
     * back to null afterwards.
     */
    String inputAudioFile;
    String outputVideoFile;
    /**
     * Music start offset; it is multiplied by 1000 before being compared with grabber timestamps,
     * which are in microseconds.
     */
    int musicPosition = 0;
    int dimension = 540;
    /**
     * Per-clip bounds in microseconds, used only to sum totalTime.
     */
    long max, min;
    /**
     * oldH and oldW hold the size of the current clip's first decodable frame, and newH and newW
     * hold the size after optional downscaling; getHeightWidth sets all four and the producer
     * thread reads them.
     */
    int oldH = 0, oldW = 0;
    int newH = 0, newW = 0;
    File dir;
    String fname;
    /**
     * The intent extra defaults to true when it is absent.
     */
    boolean isOrignalSound = false;
    int imageHeight, imageWidth;
    /**
     * progressTemp counts consumer iterations toward the every-50 step; prevProgress is the
     * highest percentage published so far.
     */
    int progressTemp = 0, prevProgress = 0;
    /**
     * Static so serviceClose can reach the running instance; the constructor overwrites it.
     */
    public static ServiceVideoMerge serviceInstance;
    /**
     * Merged-timeline timestamp, in microseconds, of the last recorded frame; it is the numerator
     * of the progress percentage.
     */
    public static long processingFrame;
    IPLBuffer iplBuffer;
    /**
     * Per-clip output type read in the consumer loop: 0 pads to a square on colorFinal, 1 crops a
     * centred square, 2 records the frame as it is.
     */
    int rotationDeg = 0;
    /**
     * Per-clip background colour string passed to Color.parseColor when padding.
     */
    String colorFinal = "#000000";
    /**
     * The image handed to the recorder; cropSquareImage writes it directly.
     */
    IplImage currentFrame = null;
    Thread grabberThread;
    PowerManager.WakeLock wakeLock;
    /**
     * totalTime accumulates the trimmed lengths of all clips in microseconds, and totalVideoTime
     * is the denominator of the progress percentage.
     */
    static long totalVideoTime = 0, totalTime = 0;
    static int inc = 0;
    /**
     * Rotation in degrees from the clip's metadata; if reading it fails, the value from the
     * previous clip (or 0) stays.
     */
    int orientation;

    /**
     * The progress, time and instance fields are static, so each new instance resets them here.
     * serviceInstance is what serviceClose() stops.
     */
    public ServiceVideoMerge() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceInstance = this;
        inc = 0;
        AppFlags.vidProcess = 0;
        // Instance field initializers run right after super(), so recorderTimeStamp already exists
        // here; clearing it keeps its indexes aligned with clip indexes.
        recorderTimeStamp.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification(R.drawable.ic_launcher,
                "Video Editor", System.currentTimeMillis());
        Intent notificationIntent = new Intent(this,
                ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        notification.setLatestEventInfo(this, "Video Editor", "Exporting Video...",
                pendingIntent);
        // This id differs from id 1, which the completion notification in onHandleIntent uses.
        startForeground(4531, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With 4 channels of 8 bits, each row is width*4 bytes, which matches an ARGB_8888 bitmap, so
     * the raw copy fills the image byte for byte.
     */
    public IplImage bitmaptoIpl(Bitmap newBitmap) {
        IplImage img = IplImage.create(newBitmap.getWidth(),
                newBitmap.getHeight(), opencv_core.IPL_DEPTH_8U, 4);
        newBitmap.copyPixelsToBuffer(img.getByteBuffer());
        return img;
    }

    /**
     * Expects a 3-channel BGR image such as a decoded frame, converts it to RGBA of the same depth
     * and copies those bytes into an ARGB_8888 bitmap.
     */
    public Bitmap ipltoBitmap(IplImage transposeImage) {
        IplImage image = IplImage.create(transposeImage.width(),
                transposeImage.height(), transposeImage.depth(), 4);
        cvCvtColor(transposeImage, image, CV_BGR2RGBA);
        Bitmap grabBitmap = Bitmap.createBitmap(image.width(),
                image.height(), Bitmap.Config.ARGB_8888);
        grabBitmap.copyPixelsFromBuffer(image.getByteBuffer());
        return grabBitmap;
    }

    /**
     * Pads the frame to a square of side max(width, height) filled with colorFinal and centres it,
     * then scales the square to width x height. For example, a 960x540 frame becomes a 960x960
     * square drawn at (0, 210), with bars above and below, then 540x540; the result is a 4-channel
     * image.
     */
    public IplImage createSquaredBitmap(IplImage srcBmpipl, int width, int height) {
        int dim;
        Bitmap srcBmp = ipltoBitmap(srcBmpipl);
        dim = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
        Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        canvas.drawColor(Color.parseColor(colorFinal));
        canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2,
                (dim - srcBmp.getHeight()) / 2, null);

        Bitmap bmp = new ScalingUtilities().createScaledBitmap(dstBmp,
                width, height, ScalingUtilities.ScalingLogic.CROP);

        IplImage squaredImage = bitmaptoIpl(bmp);
        // Only the two intermediate bitmaps are recycled here; the returned IplImage is released
        // by the caller after recording.
        dstBmp.recycle();
        bmp.recycle();
        return squaredImage;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The dim wake lock keeps the device awake for the whole export and is released in
        // releaseResource.
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MergeVideo");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Marks an export as running and clears the cancel flag, which prepareRecorder sets again
        // if the recorder cannot start.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        // Null audioUri means no music: clips then get their own sound or filler audio, and the
        // music pass is skipped.
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", true);
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath();
        // Must come before prepareRecorder, which reads the channel count from soundGrabber when
        // there is music.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }
        prepareRecorder();
        // Sums the trimmed lengths in microseconds; clips of 0–10000 ms and 2000–5000 ms give
        // 13,000,000.
        for (int c = 0; c < AppFlags.VIDEO_DETAILS_LIST.size(); c++) {
            min = AppFlags.VIDEO_DETAILS_LIST.get(c).getStartTime();
            max = AppFlags.VIDEO_DETAILS_LIST.get(c).getEndTime();
            min *= 1000;
            max *= 1000;
            totalTime += max - min;
        }
        totalVideoTime = totalTime;
        // The producer starts only after the recorder is ready and runs through all clips on its
        // own; the 12-slot queue keeps it at most 12 frames ahead of the recording.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        IplImageWithInfo iplImageWithInfo = null;
        // Visits clips in the same order as the producer, so each inner loop consumes exactly the
        // items the producer queued for that clip.
        for (int k = 0; k < AppFlags.VIDEO_DETAILS_LIST.size(); k++) {
            rotationDeg = AppFlags.VIDEO_DETAILS_LIST.get(k).getOutputType();
            colorFinal = AppFlags.VIDEO_DETAILS_LIST.get(k).getBgColor();
            int nullcounter = 0;
            garbageCollectMethod();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e2) {

            }
            long startTime = AppFlags.VIDEO_DETAILS_LIST.get(k).getStartTime() * 1000;
            long endTime = AppFlags.VIDEO_DETAILS_LIST.get(k).getEndTime() * 1000;
            // i moves only through incCounter, the producer's source timestamp, so the loop ends
            // once the producer queues a frame at or past endTime, or the end marker it queues
            // after a grab error, which carries endTime.
            for (long i = startTime; i < endTime; ) {
                currentFrame = null;
                if (AppFlags.isVideoDeleteConversionProgress) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e2) {

                }
                try {
                    // Blocks until the producer has queued the next frame or marker.
                    iplImageWithInfo = iplBuffer.get();
                    if (iplImageWithInfo.iplImages != null) {
                        nullcounter = 0;
                        i = iplImageWithInfo.incCounter;
                        // Sets the output time to the frame's merged-timeline position, so each
                        // clip follows the previous one, whatever its source start time.
                        recorder.setTimestamp(iplImageWithInfo.timeStamp);
                        if (rotationDeg == 0) {
                            currentFrame = iplImageWithInfo.iplImages;
                            currentFrame = createSquaredBitmap(currentFrame, dimension, dimension);
                        } else if (rotationDeg == 1) {
                            // crops into currentFrame
                            cropSquareImage(iplImageWithInfo.iplImages);
                        } else if (rotationDeg == 2) {
                            currentFrame = iplImageWithInfo.iplImages;
                        }
                        recorder.record(converter.convert(currentFrame));
                        iplImageWithInfo.iplImages.release();
                        currentFrame.release();
                        processingFrame = iplImageWithInfo.timeStamp;
                    } else {
                        // Ten null markers in a row end this clip; the producer also stops a clip
                        // after ten nulls, which keeps both sides on the same clip.
                        ++nullcounter;
                        if (nullcounter >= 10) {
                            break;
                        } else {
                            i = iplImageWithInfo.incCounter;
                        }
                    }
                    // Percentage with one decimal: 6,500,000 of 13,000,000 gives 50.0 and inc 50.
                    // String.format uses the default locale, so where the decimal mark is a comma,
                    // parsing fails and the value is truncated instead.
                    double progressCalc = processingFrame * 100.0 / totalVideoTime;
                    try {
                        progressCalc = Double.parseDouble(String.format("%.1f", progressCalc));
                    } catch (Exception e) {
                        progressCalc = (int) progressCalc;
                    }
                    AppFlags.vidProcess = 0;
                    inc = (int) progressCalc;
                    // AppFlags.progressVal only rises; a smaller value is not published.
                    if (prevProgress <= inc) {
                        AppFlags.progressVal = inc;
                        prevProgress = inc;
                    }
                    ++progressTemp;
                    // Every 50 iterations, while both values are below 8, prevProgress steps up by
                    // one; since only values at least prevProgress are published, this raises the
                    // floor for the next published value.
                    if (progressTemp == 50) {
                        if (prevProgress < 8 && inc < 8) {
                            ++prevProgress;
                            inc = prevProgress;
                        }
                        progressTemp = 0;
                    }
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    garbageCollectMethod();
                } catch (FFmpegFrameRecorder.Exception e) {
                    if (iplImageWithInfo.iplImages != null) {
                        iplImageWithInfo.iplImages.release();
                    }
                    e.printStackTrace();
                    garbageCollectMethod();
                } finally {
                    // Runs on each iteration whose integer progress is a multiple of 8, so on
                    // every iteration while progress is below 1 percent.
                    if (inc % 8 == 0) {
                        garbageCollectMethod();
                    }
                }
            }
            // Stores the recorder's timestamp after clip k's video, one entry per clip in clip
            // order; the audio pass reads entry k.
            recorderTimeStamp.add(recorder != null ? recorder.getTimestamp() : 0);
            garbageCollectMethod();
        }
        // Audio is recorded only after all video has been recorded. Without music, a clip without
        // its audio flag gets filler audio from AppFlags.getaudiopath(). Otherwise its own sound is
        // copied, and only if isOrignalSound is set and the export was not cancelled.
        for (int k = 0; k < AppFlags.VIDEO_DETAILS_LIST.size(); k++) {
            if (inputAudioFile == null && !AppFlags.VIDEO_DETAILS_LIST.get(k).getAudioFlag()) {
                // Fills with filler audio up to the clip's trimmed length in microseconds; a clip
                // of 2000–5000 ms gives 3,000,000.
                fillBlankAudio(recorderTimeStamp.get(k), (AppFlags.VIDEO_DETAILS_LIST.get(k).getEndTime()
                        - AppFlags.VIDEO_DETAILS_LIST.get(k).getStartTime()) * 1000);
            } else {
                try {
                    if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                        // Opens clip k's file again only to copy its audio frames; the recorder
                        // already holds its video.
                        FFmpegFrameGrabber tempGrabber = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST
                                .get(k).getVideoPath());
                        try {
                            tempGrabber.start();
                        } catch (FFmpegFrameGrabber.Exception e1) {
                            e1.printStackTrace();
                        }
                        long val;
                        try {
                            val = AppFlags.VIDEO_DETAILS_LIST.get(k).getStartTime() * 1000;
                            // Seeks to the clip start; a start of 0 reads from the file's
                            // beginning.
                            if (val > 0) {
                                tempGrabber.setTimestamp(val);
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        // The copy stops at the first of du, the file length, the clip's end in
                        // source time, or cancel. For a 2000–5000 ms clip, it seeks to 2,000,000
                        // µs and copies until the timestamp passes 5,000,000.
                        long du = recorderTimeStamp.get(k) + tempGrabber.getTimestamp();
                        long duration = tempGrabber.getLengthInTime();
                        long endTimeSound = AppFlags.VIDEO_DETAILS_LIST.get(k).getEndTime() * 1000;
                        Frame f;
                        while (tempGrabber.getTimestamp() <= du && tempGrabber.getTimestamp() < duration &&
                                tempGrabber.getTimestamp() <= endTimeSound && !AppFlags.isVideoDeleteConversionProgress) {
                            try {
                                f = tempGrabber.grabFrame();
                                // Only frames without an image are recorded, so the clip's video
                                // frames are skipped here; vidProcess = 1 marks that audio is
                                // being written.
                                if (f.image == null) {
                                    recorder.record(f);
                                    AppFlags.vidProcess = 1;
                                }
                            } catch (FFmpegFrameGrabber.Exception e) {
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                        try {
                            tempGrabber.stop();
                            tempGrabber.release();
                        } catch (FFmpegFrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
        if (inputAudioFile != null) {
            try {
                Frame f;
                long strtpos = 0, duration = 0, du = 0;
                long prevTimestamp = 0;
                boolean musicSetData = true;
                int c = 0;
                // Each pass reopens the music from its start, so a track shorter than the video
                // plays again until du is covered.
                do {
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FFmpegFrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }
                    // skip ahead to the chosen music start position
                    if (musicPosition > 0) {
                        long ts = 0;
                        int nullCount = 0;
                        // Skips frames until the timestamp reaches musicPosition * 1000; more than
                        // ten null frames in a row, as at the end of the file, stop the skip.
                        while (musicPosition * 1000 > ts) {
                            f = soundGrabber.grabFrame();
                            ts = soundGrabber.getTimestamp();
                            if (f == null) {
                                ++nullCount;
                                if (nullCount > 10) {
                                    break;
                                }
                            } else {
                                nullCount = 0;
                            }
                        }
                        strtpos = ts;
                    }

                    // Read once, on the first pass: du is the recorder's timestamp after all
                    // video, the full merged length.
                    if (musicSetData) {
                        duration = soundGrabber.getLengthInTime();
                        du = recorder.getTimestamp();
                        musicSetData = false;
                    }
                    c = 0;
                    // Copies while the music already played (earlier passes plus this pass, minus
                    // the skipped start) stays within du.
                    while (soundGrabber.getTimestamp() + prevTimestamp - strtpos <= du && soundGrabber.getTimestamp() < duration
                            && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            f = soundGrabber.grabFrame();
                            if (f.image == null) {
                                recorder.record(f);
                            }
                        } catch (FFmpegFrameRecorder.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FFmpegFrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // Other exceptions, such as reading image on a null frame at the end
                            // of the track, are counted, and the third ends this pass.
                            ++c;
                            if (c > 2) {
                                break;
                            }
                        }
                    }
                    // Adds the length played in this pass. With du = 30 s and a 12 s track from
                    // position 0, the passes add 12 s and 12 s, and the third pass stops near 6 s.
                    // prevTimestamp then passes du and the loop ends. A pass that adds nothing
                    // (cancel, a start past the track's end, a track that does not open) ends it too.
                    prevTimestamp += soundGrabber.getTimestamp() - strtpos;
                } while (prevTimestamp <= du && soundGrabber.getTimestamp() > strtpos
                        && !AppFlags.isVideoDeleteConversionProgress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // On cancel, the partial output and its media entry are removed.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }

        } catch (Exception e) {

        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Releases the native images still waiting in the queue.
            iplBuffer.releaseQueue();
        }
        String msg = "Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress) {
            msg = "Exporting video Cancel";
        }
        // Posts the result under id 1, then posts it again below with the progress bar cleared,
        // auto-cancel and a tap target.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(
                "Video Editor").setContentText(msg);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(1, mBuilder.build());
        mBuilder.setContentText(msg).setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);

        // Tapping opens the creations list, with a back stack built from MainActivity's declared
        // parents.
        Intent videoListIntent = new Intent(this, ActivityMergeVideoAudioCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(videoListIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(1, mBuilder.build());
        // Stopping the recorder here finishes the mp4 before the media scanner is asked to index
        // it.
        releaseResource();
        try {
            // Registers the new file so gallery apps can list it.
            scanMediaCard();
        } catch (Exception e) {

        }
    }

    /**
     * One recorder timestamp per clip, filled by the video loop and read by index in the audio
     * loop.
     */
    List<Long> recorderTimeStamp = new ArrayList<Long>();

    /**
     * Creates the output file under external storage, named with the current time. Opens a
     * recorder of dimension x dimension at 30 fps and 3,500,000 bit/s, with the channel count
     * taken from the music if there is music, otherwise from clip 0 (at least one, for the filler
     * of a clip 0 without sound).
     */
    private void prepareRecorder() {
        // Output folder under external storage; it is created if missing.
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor/MyMergeVideo";
        dir = new File(file_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() +
                ".mp4";
        // Kept in AppFlags so a cancelled export can delete this exact file.
        AppFlags.strname = outputVideoFile;
        FFmpegFrameGrabber tempGrabber = null;

        try {
            IplImage grabbedImage = null;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            tempGrabber = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath());
            tempGrabber.start();
            // Reads clip 0 until the first decodable image or the end of the clip.
            while (true) {
                Frame frame = tempGrabber.grab();
                if (frame == null) {
                    break;
                }
                grabbedImage = converter.convert(frame);
                if (grabbedImage != null) {
                    break;
                }
            }

            imageWidth = dimension;
            imageHeight = dimension;

            // A clip with no audio stream reports 0 channels, so at least one channel is
            // requested, which leaves room for filler audio.
            if (inputAudioFile == null) {
                recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                        imageHeight, Math.max(1, tempGrabber.getAudioChannels()));
            } else {
                recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth,
                        imageHeight, soundGrabber.getAudioChannels());
            }
            // Routes FFmpeg's native log output through JavaCV's logger.
            FFmpegLogCallback.set();
            // MPEG-4 video in an mp4 container at the fixed size, bitrate and frame rate set
            // below.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3500000);
            recorder.setFrameRate(30);
            recorder.start();

        } catch (FFmpegFrameRecorder.Exception e) {
            e.printStackTrace();
            // A failed setup sets the cancel flag, so the frame loops of both threads exit at
            // their first check and the file is deleted at the end.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {
            // The probe grabber is closed in every case; it was needed only for the channel count.
            if (tempGrabber != null) {
                try {
                    tempGrabber.stop();
                    tempGrabber.release();
                } catch (FFmpegFrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the clip for the producer thread; a failure is only printed.
     */
    private void prepareImageGrabber(String vidPath) {
        try {
            imageGrabber = new FFmpegFrameGrabber(vidPath);
            imageGrabber.start();
        } catch (FFmpegFrameGrabber.Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the wake lock, the music grabber and the recorder, then resets the shared flags so
     * a later export starts clean. It is also called from the audio loops on a recorder or grabber
     * error, which stops the recording early.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // The music grabber is closed only when music was chosen.
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }

            garbageCollectMethod();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {
        }

        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output; when it is done, the callback clears
     * isVideoConversionProgress.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Opens whatever path inputAudioFile holds, music or filler; a failure is only printed.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FFmpegFrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only after an instance has been created, because serviceInstance is set in the constructor.
     */
    public static void serviceClose() {
        serviceInstance.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, then rescans
     * the path on a new thread so the scanner drops the entry.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
        File f = new File(filePath);

        if (f != null && f.exists()) {
            f.delete();
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath},
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        });
        t.start();
    }

    /**
     * Grabs up to 11 frames, with tries from 0 to 10, to find the first image and store its size.
     * If none decodes, the previous clip's size stays.
     */
    public void getHeightWidth(String vidPath) {
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        try {
            int tries = 0;
            FFmpegFrameGrabber tempGrabber = new FFmpegFrameGrabber(vidPath);
            tempGrabber.start();
            IplImage frame;
            do {
                frame = converter.convert(tempGrabber.grab());
                if (frame != null) {
                    oldH = frame.height();
                    oldW = frame.width();
                    break;
                }
            } while (++tries <= 10);
            try {
                tempGrabber.stop();
                tempGrabber.release();
            } catch (FFmpegFrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        } catch (FFmpegFrameGrabber.Exception e) {
            e.printStackTrace();
        }
        garbageCollectMethod();
        newH = oldH;
        newW = oldW;
        // Downscales so the shorter side is 540 when that side is at least 720: 1920x1080 gives
        // newH 540 and newW 1920 * 540 / 1080 = 960. Square frames and smaller frames keep their
        // size.
        if (oldH > oldW && oldW >= 720) {
            newW = 540;
            newH = (oldH * newW / oldW);
        } else if (oldW > oldH && oldH >= 720) {
            newH = 540;
            newW = (oldW * newH / oldH);
        }
        garbageCollectMethod();
    }

    /**
     * Producer run on its own thread. For each clip it reads the size and rotation, opens and
     * seeks the grabber, then queues rotated frames, or null markers, until the source time
     * reaches the clip's end.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            IplImage grabbedImage = null, transposeImg;
            IplImage resized_image = null, nonTransposeImage;
            int nullCounter = 0;
            long prevTimeStamp = 0;
            long timestampImg = 0;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            for (int k = 0; k < AppFlags.VIDEO_DETAILS_LIST.size(); k++) {
                getHeightWidth(AppFlags.VIDEO_DETAILS_LIST.get(k).getVideoPath());
                // Rotation metadata is read only on API 17 and later; on older versions,
                // orientation stays 0.
                if (Build.VERSION.SDK_INT >= 17) {
                    try {
                        MediaMetadataRetriever m = new MediaMetadataRetriever();
                        m.setDataSource(AppFlags.VIDEO_DETAILS_LIST.get(k).getVideoPath());
                        String rotationText = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        orientation = Short.parseShort(rotationText);
                        m.release();
                    } catch (Exception e) {
                    }
                }
                long seekTime;
                long i;
                nullCounter = 0;
                prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST.get(k).getVideoPath());
                try {
                    // A short pause after opening the grabber, before seeking.
                    Thread.sleep(40);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                try {
                    seekTime = AppFlags.VIDEO_DETAILS_LIST.get(k).getStartTime() * 1000;
                    if (seekTime != 0 && seekTime > 0) {
                        imageGrabber.setTimestamp(seekTime);
                    }
                } catch (FrameGrabber.Exception e) {
                } catch (Exception e) {
                }
                long startTime = AppFlags.VIDEO_DETAILS_LIST.get(k).getStartTime() * 1000;
                long endTime = AppFlags.VIDEO_DETAILS_LIST.get(k).getEndTime() * 1000;
                for (i = startTime; i < endTime; ) {
                    try {
                        if (AppFlags.isVideoDeleteConversionProgress) {
                            break;
                        }
                        Frame framegrabedImage = null;
                        try {
                            // A failed grab is retried once. A second failure falls through to the
                            // outer handler, which queues an end marker for the consumer and ends
                            // this clip.
                            try {
                                framegrabedImage = imageGrabber.grab();
                            } catch (FrameGrabber.Exception e) {
                                framegrabedImage = imageGrabber.grab();
                            }
                            // Frames with audio channels are dropped here, since audio is written
                            // only after all video.
                            if (framegrabedImage != null && framegrabedImage.audioChannels < 1) {
                                grabbedImage = converter.convert(framegrabedImage);
                                if (grabbedImage != null && (oldH != newH || oldW != newW)) {
                                    resized_image = IplImage.create(newW, newH,
                                            grabbedImage.depth(), grabbedImage.nChannels());
                                    cvResize(grabbedImage, resized_image);
                                    grabbedImage = resized_image;
                                }
                                // i is set before the null check, so a null marker still tells the
                                // consumer how far the source has got.
                                timestampImg = imageGrabber.getTimestamp();
                                i = timestampImg;
                                // Offset within the trimmed clip, clamped to 0 when the seek lands
                                // before the start time.
                                timestampImg -= startTime;
                                if (timestampImg < 0) {
                                    timestampImg = 0;
                                }
                                if (grabbedImage == null) {
                                    ++nullCounter;
                                    // A null marker carries timestamp 0; the consumer does not
                                    // record it and advances only i.
                                    iplBuffer.put(new IplImageWithInfo(null, 0, i));
                                    if (nullCounter >= 10) {
                                        break;
                                    }
                                } else {
                                    nullCounter = 0;
                                    // rotate the frame according to the video's rotation metadata
                                    transposeImg = IplImage.create(grabbedImage.height(),
                                            grabbedImage.width(), grabbedImage.depth(), grabbedImage.nChannels());
                                    // Transposing and flipping around the y-axis (code 1) turns
                                    // the image 90° clockwise for 90, while code 0 turns it 90°
                                    // counter-clockwise for 270. Any other value is handled like
                                    // 90.
                                    cvTranspose(grabbedImage, transposeImg);

                                    if (orientation == 270) {
                                        cvFlip(transposeImg, transposeImg, 0);
                                    } else {
                                        cvFlip(transposeImg, transposeImg, 1);
                                    }
                                    // For 0 and 180, a second transpose brings back the original
                                    // width and height: flip code 0 then gives the frame unchanged
                                    // for 0, and code 1 gives it turned 180° for 180.
                                    if (orientation == 0 || orientation == 180) {
                                        nonTransposeImage = IplImage.create(transposeImg.height(),
                                                transposeImg.width(), transposeImg.depth(), transposeImg.nChannels());
                                        cvTranspose(transposeImg, nonTransposeImage);

                                        if (orientation == 180) {
                                            cvFlip(nonTransposeImage, nonTransposeImage, 1);
                                        } else {
                                            cvFlip(nonTransposeImage, nonTransposeImage, 0);
                                        }

                                        // The timestamp is the clip's base on the merged timeline
                                        // plus this frame's offset within the trim.
                                        iplBuffer.put(new IplImageWithInfo(nonTransposeImage,
                                                (prevTimeStamp + timestampImg), i));
                                        transposeImg.release();
                                    } else {
                                        iplBuffer.put(new IplImageWithInfo(transposeImg,
                                                (prevTimeStamp + timestampImg), i));
                                    }
                                    // resized_image has already been transposed into a new image,
                                    // so it is no longer needed.
                                    if (resized_image != null) {
                                        try {
                                            resized_image.release();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } else if (framegrabedImage == null) {
                                ++nullCounter;
                                // A grab that returns nothing still queues a marker, so the
                                // consumer's take does not wait forever.
                                iplBuffer.put(new IplImageWithInfo(null, 0, i));
                                if (nullCounter >= 10) {
                                    break;
                                }
                            }
                        } catch (FrameGrabber.Exception e) {
                            // The end marker carries endTime, which ends the consumer's loop for
                            // this clip right away.
                            iplBuffer.put(new IplImageWithInfo(null, 0, endTime));
                            e.printStackTrace();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Moves the merged-timeline base forward by the last frame's offset. If clip 0's
                // last frame sits 9,966,667 µs into its trim, clip 1's frames start from there.
                prevTimeStamp = prevTimeStamp + timestampImg;
                try {
                    imageGrabber.stop();
                    imageGrabber.release();
                } catch (FFmpegFrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                garbageCollectMethod();
            }
        }
    }

    /**************************************************
     * Buffer implementation.
     *******************************************************/
    private class IPLBuffer {
        /**
         * At most 12 frames wait at once, which bounds native memory; put blocks the producer when
         * the queue is full.
         */
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new
                ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public IPLBuffer() {
        }

        /**
         * Puts data into the buffer. If buffer is full, it blocks.
         */
        public void put(IplImageWithInfo iplImageInfo) throws InterruptedException {
            queue.put(iplImageInfo);
        }

        /**
         * Returns data from buffer. If buffer is empty, it blocks.
         */
        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains only the items present at call time and releases their native images; take does
         * not wait, because count is at most the current size.
         */
        public void releaseQueue() {
            int count = queue.size();
            for (short i = 0; i < count; i++) {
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
     * A frame passed from producer to consumer: a null image is a marker, timeStamp is the merged
     * output time and incCounter is the source time that advances the consumer's loop.
     */
    private class IplImageWithInfo {

        IplImage iplImages;
        long timeStamp, incCounter;

        public IplImageWithInfo(IplImage images, long timeStamp,
                                long counter) {
            iplImages = images;
            this.timeStamp = timeStamp;
            incCounter = counter;
        }
    }

    /**
     * Copies the filler track from its start, looping it like the music pass does, until it covers
     * endTimeSound, the clip's trimmed length, or reaches timStampRecorder. A 5 s clip with a 2 s
     * filler takes passes of about 2 s, 2 s and 1 s.
     */
    public void fillBlankAudio(long timStampRecorder, long endTimeSound) {
        inputAudioFile = AppFlags.getaudiopath();
        long prevTimestamp = 0;
        long strtpos = 0, duration = 0, du = 0;
        boolean musicSetData = true;
        try {
            Frame f;
            do {
                // Always true here, because inputAudioFile was just set to the filler path, so
                // every pass reopens the filler from its start.
                if (inputAudioFile != null) {
                    try {
                        if (soundGrabber != null) {
                            soundGrabber.stop();
                            soundGrabber.release();
                            soundGrabber = null;
                            garbageCollectMethod();
                        }
                    } catch (FFmpegFrameGrabber.Exception e) {
                    }
                    prepareSoundGrabber();
                }

                if (musicSetData) {
                    duration = soundGrabber.getLengthInTime();
                    du = timStampRecorder;
                    musicSetData = false;
                }
                int c = 0;
                // Besides the music pass's bounds, the copy also stops once the filler played in
                // all passes reaches endTimeSound.
                while (soundGrabber.getTimestamp() + prevTimestamp - strtpos <= du && soundGrabber.getTimestamp() < duration &&
                        (soundGrabber.getTimestamp() + prevTimestamp) <= endTimeSound && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        f = soundGrabber.grabFrame();
                        if (f.image == null) {
                            recorder.record(f);
                        }
                    } catch (FFmpegFrameRecorder.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (FFmpegFrameGrabber.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (Exception e) {
                        ++c;
                        if (c > 2) {
                            break;
                        }
                    }
                }
                prevTimestamp += soundGrabber.getTimestamp() - strtpos;
            } while (prevTimestamp <= du && prevTimestamp <= endTimeSound && soundGrabber.getTimestamp() > strtpos
                    && !AppFlags.isVideoDeleteConversionProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resetting to null keeps later clips on their own rules and keeps the music pass, which
        // checks this field, from running.
        inputAudioFile = null;

    }

    /**
     * Both target sides are dimension, so the target aspect is 1 and the crop is a centred square
     * with side equal to the shorter side. For example, 960x540 gives a 540x540 crop at x = 210.
     * The result goes into currentFrame and the source image is released.
     */
    void cropSquareImage(IplImage origImg) {

        int origWidth = 0;
        int origHeight = 0;
        if (origImg != null) {
            origWidth = origImg.width();
            origHeight = origImg.height();
        }

        // The aspect is computed as a float, so a wide frame takes the first branch and a tall or
        // square one the second.
        float origAspect = (float) origWidth / (float) origHeight;
        float newAspect = (float) dimension / (float) dimension;
        CvRect cropRect = null;
        if (origAspect > newAspect) {
            int targetWidth = (dimension * origHeight) / (dimension);
            cropRect = cvRect((origWidth - targetWidth) / 2, 0, targetWidth,
                    origHeight);
        } else {
            int targetHeight = (dimension * origWidth) / (dimension);
            cropRect = cvRect(0, (origHeight - targetHeight) / 2, origWidth,
                    targetHeight);
        }

        // The region of interest limits cvCopy to the crop rectangle, so only the centred square
        // is copied into currentFrame.
        cvSetImageROI(origImg, cropRect);

        currentFrame = IplImage.create(cropRect.width(),
                cropRect.height(), origImg.depth(), origImg.nChannels());
        cvCopy(origImg, currentFrame);
        origImg.release();
        garbageCollectMethod();

    }

    /**
     * Asks the runtime for a garbage collection through Runtime.gc or System.gc; a failure in one
     * path falls back to System.gc.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception e) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        } catch (Exception e) {
            System.gc();
        }
    }
}
