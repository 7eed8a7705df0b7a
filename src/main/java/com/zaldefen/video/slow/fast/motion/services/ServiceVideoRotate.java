/*
 * Exports a trimmed, rotated copy of a video as an MPEG-4 file, optionally adding the source's own
 * sound or a looped music track. onHandleIntent reads the request, probes the first video frame to
 * pick a downscaled size, opens the optional music grabber and then the recorder, and starts an
 * ImageGrabber thread. That thread decodes, resizes and orientation-corrects frames into a 12-slot
 * IPLBuffer. The service thread takes those frames, applies the chosen rotation, records them and
 * publishes progress in AppFlags, then appends audio, deletes the output on cancel, posts a
 * notification and releases everything. AppFlags.isVideoDeleteConversionProgress is the shared
 * cancel flag that the frame and audio loops check.
 */
package com.zaldefen.video.slow.fast.motion.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.rotateflip.ActivityRotateFlipCreations;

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
 * onHandleIntent runs on the single IntentService worker thread, while frame decoding runs on a
 * second thread created for each request; the two exchange data only through iplBuffer.
 */
public class ServiceVideoRotate extends IntentService {



    /**
     * Trim range from the "min" and "max" extras, multiplied by 1000 so it is in the microsecond
     * units that JavaCV grabber and recorder timestamps use.
     */
    long min, max;

    boolean flag = false;


    /**
     * Start offset into the music track, multiplied by 1000 before it is compared with the sound
     * grabber's microsecond timestamps.
     */
    int musicPosition = 0;
    /**
     * Timestamp, relative to min, of the last frame or audio sample recorded; it is the numerator
     * of the progress percentage.
     */
    public static long processingFrame = 0;
    /**
     * totalTime adds max - min for each handled intent, and totalVideoTime copies it as the
     * progress denominator; the constructor resets both.
     */
    static long totalVideoTime = 0, totalTime = 0;
    /**
     * Rotation metadata of the input in degrees; it stays 0 when the metadata is missing or not a
     * number.
     */
    int orientation;

    /**
     * Size of the first decoded video frame, set by the probe in onHandleIntent; both stay 0 if no
     * frame could be decoded.
     */
    int oldW, oldH;
    /**
     * Target frame size, equal to oldW and oldH unless the shorter side is at least 720; every
     * frame is resized whenever the two pairs differ.
     */
    int newW, newH;

    /**
     * Current progress as a whole percentage; it also decides when the consumer loop requests
     * garbage collection.
     */
    static int inc = 0;

    /**
     * SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen dimly lit during the export;
     * releaseResource lets it go.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * inputAudioFile is the optional music path from the "audioUri" extra; when it is null no
     * sound grabber is opened and the recorder takes its channel count from the input video.
     */
    String inputAudioFile,inputAudioFileorignal;
    /**
     * When true, the input video's own audio over the trimmed range is copied after the frames are
     * written.
     */
    boolean isOrignalSound = false;
    String inputVideoFile;
    String outputVideoFile;

    Thread grabberThread;

    /**
     * These counters are static and outlive an instance, so each new service resets them.
     * serviceInstance points at the newest instance for serviceClose.
     */
    public ServiceVideoRotate() {
        // The string names the worker thread that IntentService creates.
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceInstance = this;
        inc = 0;
        // vidProcess is 0 while frames are encoded and 1 during the original-sound pass, so a new
        // export starts in the video phase.
        AppFlags.vidProcess = 0;
    }

    /**
     * Set by the constructor so serviceClose can reach the service from static code.
     */
    public static ServiceVideoRotate serviceInstance;
    /**
     * imageGrabber is opened, stopped and released by the ImageGrabber thread.
     */
    public FFmpegFrameGrabber imageGrabber;

    /**
     * recorder is built in prepareRecorder and closed in releaseResource; soundGrabber is reopened
     * for each pass over the music track.
     */
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber;

    /**
     * Size of the probed first frame after any resize, before orientation correction;
     * prepareRecorder swaps these as needed to size the recorder.
     */
    int imageWidth;
    int imageHeight;
    File dir;

    /**
     * On failure the stack trace is printed and imageGrabber stays unstarted.
     */
    private void prepareImageGrabber()
    {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the music file at its start; the music loop calls this again for every pass so the
     * track restarts from its beginning.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the output folder and file name, measures the first frame as the producer will
     * deliver it, and starts an MPEG-4 recorder sized for the chosen rotation. It needs newW, newH
     * and, when music is set, an open soundGrabber, so it runs after those are ready. Any failure
     * raises the cancel flag.
     */
    private void prepareRecorder() {

        OpenCVFrameConverter.ToIplImage grabberConverter = null;
        FFmpegFrameGrabber probeGrabber = null;
        try {

            // Output goes under CE_VideoEditor/MyRotateVideo on external storage, and each folder
            // level is created first if it is missing.
            String file_path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/CE_VideoEditor";
            dir = new File(file_path);
            if (!dir.exists())
                dir.mkdirs();

            file_path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/CE_VideoEditor/MyRotateVideo";
            dir = new File(file_path);
            if (!dir.exists())
                dir.mkdirs();


            // The current time in milliseconds makes each file name distinct; AppFlags.strname
            // keeps the path so a cancel can delete it.
            outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
            AppFlags.strname = outputVideoFile;

            // The rotation metadata key exists from API level 17; below that, or when the value is
            // missing or not a number, orientation keeps its previous value.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(inputVideoFile);
                    String degree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    orientation = Short.parseShort(degree);
                } catch (Exception ffe) {
                }
            }

            grabberConverter = new OpenCVFrameConverter.ToIplImage();
            probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
            probeGrabber.start();

            IplImage tempIplImage = grabberConverter.convert(probeGrabber.grab());

            // Audio frames convert to null, so grabbing continues until the first video frame or
            // the end of the stream.
            while (tempIplImage == null) {
                Frame f = probeGrabber.grab();
                if (f == null) break;
                tempIplImage = grabberConverter.convert(f);
            }
            IplImage resizeImage = null;
            // Resizing here mirrors the producer so imageWidth and imageHeight match the frames
            // that reach the recorder, such as 1137 by 640 for a 1920 by 1080 source. If no video
            // frame was found, tempIplImage is null and the width call throws into the general
            // catch below.
            if (tempIplImage != null && (oldH != newH || oldW != newW)) {
                resizeImage = IplImage.create(newW, newH, tempIplImage.depth(), tempIplImage.nChannels());
                opencv_imgproc.cvResize(tempIplImage, resizeImage);
                tempIplImage = resizeImage;
            }
            imageWidth = tempIplImage.width();
            imageHeight = tempIplImage.height();

            // The producer turns frames of a 90 or 270 degree source upright, swapping width and
            // height, and a 90 or 270 user rotation swaps them again. So the recorder takes the
            // swapped size when exactly one of the two is a quarter turn. Example: a 1920 by 1080
            // source tagged 90, downscaled to 1137 by 640, records at 640 by 1137 with rotation 0
            // and at 1137 by 640 with rotation 90.
            if (orientation == 0 || orientation == 180) {
                // Audio channels come from the music file when one is given, otherwise from the
                // input video.
                if (inputAudioFile == null) {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, probeGrabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, probeGrabber.getAudioChannels());
                    }
                } else {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                    }
                }
            } else {
                if (inputAudioFile == null) {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, probeGrabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, probeGrabber.getAudioChannels());
                    }
                } else {
                    if (rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                    }
                }
            }

            // Routes FFmpeg's native log output through JavaCV's logging callback.
            FFmpegLogCallback.set();

            // Video is encoded as MPEG-4 Part 2 at 3,000,000 bits per second in an mp4 container,
            // at AppFlags.frameValue truncated to an int.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);

            recorder.setFrameRate((int) AppFlags.frameValue);

            recorder.start();


        } catch (FrameRecorder.Exception efr) {
            efr.printStackTrace();
            // Without a started recorder the export ends through the cancel path: the loops stop,
            // the partial output is deleted and the notification does not claim success.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        } finally {

            // The probe grabber is closed on every path so its decoder does not stay open beside
            // the producer's grabber.
            if (probeGrabber != null) {
                try {
                    probeGrabber.stop();
                    probeGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
            probeGrabber = null;
            grabberConverter = null;
        }
    }

    /**
     * Promotes the service to the foreground with notification id 4531, whose tap opens
     * ActivityProgressShow. It then lets IntentService queue the intent for onHandleIntent on its
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, "Video Editor", "Exporting Video...", pendingIntent);
        startForeground(4531, notification);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bounded hand-off between the producer thread and the service thread. With 12 slots, put
     * blocks the producer once it is 12 entries ahead, which caps how many decoded images wait for
     * encoding.
     */
    private class IPLBuffer {
        private final static int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            super();
            queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }

        public void put(IplImageWithInfo i) throws InterruptedException {
            queue.put(i);
        }

        /**
         * Blocks until the producer adds an entry, so the consumer relies on the producer's
         * placeholders to stop waiting.
         */
        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Used after a cancel; it takes entries off the queue and frees the native image of each
         * entry it takes.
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
     * Producer run on grabberThread. It decodes video frames from min toward max, scales them,
     * turns them upright per the orientation metadata and queues them with their timestamps.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer buffer) {
            iplBuffer = buffer;
        }

        @Override
        public void run() {
            // prevTimeStamp is only updated after the loop, so each queued timestamp is the frame
            // time minus min.
            long prevTimeStamp = 0, timestampImg = 0;

            IplImage resizeImage = null;
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            // Counts consecutive grabs that yield no image; ten in a row end the loop.
            int nullCounter = 0;

            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                // Seeking is skipped when min is 0 so decoding starts at the first frame; a failed
                // seek is ignored and decoding goes on from the grabber's current position.
                long starttime = min;
                if ((starttime != 0) && (starttime > 0)) {
                    imageGrabber.setTimestamp(starttime);
                }

            } catch (FFmpegFrameGrabber.Exception e) {
            } catch (Exception e) {

            }
            long startTime =  min;
            long endTime =  max;
            // i holds the source position in microseconds and moves only when a video frame is
            // decoded; the first frame at or past max is still queued, and then the loop ends.
            for (long i = startTime; i < endTime; ) {
                // Checked before each grab, so a cancel stops decoding before the next frame.
                if (AppFlags.isVideoDeleteConversionProgress) {
                    break;
                }
                Frame fb = null;
                try {
                    try {
                        fb = imageGrabber.grab();
                    } catch (FrameGrabber.Exception efg) {
                        // one retry before giving up
                        fb = imageGrabber.grab();
                    }
                    // Frames carrying audio are skipped without moving i or the null counter; only
                    // frames without audio channels go on to conversion.
                    if (fb != null && fb.audioChannels < 1){
                        IplImage grabbedImage = grabberConverter.convert(fb);
                        // Each frame gets a fresh resize target, which is released once the
                        // rotated copy has been queued.
                        if (grabbedImage != null && (oldH != newH || oldW != newW)) {
                            resizeImage = IplImage.create(newW, newH, grabbedImage.depth(), grabbedImage.nChannels());
                            opencv_imgproc.cvResize(grabbedImage, resizeImage);
                            grabbedImage = resizeImage;
                        }
                        // Example: with min at 5,000,000 and a frame at 5,040,000, i becomes
                        // 5,040,000 and the frame is stamped 40,000; a frame that lands before min
                        // after a seek is clamped to 0.
                        timestampImg = imageGrabber.getTimestamp();
                        i = timestampImg;
                        timestampImg = timestampImg - startTime;
                        if (timestampImg < 0)
                            timestampImg = 0;
                        if (grabbedImage != null) {
                            nullCounter = 0;
                            IplImage transposeImg = null;
                            // An allocation failure requests a collection and tries once more; a
                            // second failure is not caught inside run.
                            try {
                                transposeImg = IplImage.create(grabbedImage.height(), grabbedImage.width(), grabbedImage.depth(), grabbedImage.nChannels());
                            } catch (OutOfMemoryError oe) {
                                garbageCollectMethod();
                                transposeImg = IplImage.create(grabbedImage.height(), grabbedImage.width(), grabbedImage.depth(), grabbedImage.nChannels());
                            }
                            // With OpenCV flip codes, a transpose followed by a flip about the
                            // vertical axis (code 1) turns the frame a quarter turn clockwise, and
                            // code 0 gives a quarter turn counterclockwise. Sources tagged 270 get
                            // the counterclockwise turn and all others the clockwise one.
                            opencv_core.cvTranspose(grabbedImage, transposeImg);
                            if (orientation == 270)
                                opencv_core.cvFlip(transposeImg, transposeImg, 0);
                            else
                                opencv_core.cvFlip(transposeImg, transposeImg, 1);
                            // Sources tagged 90 or 270 are queued in the turned form, with width
                            // and height swapped.
                            if (orientation != 0 && orientation != 180) {
                                iplBuffer.put(new IplImageWithInfo(transposeImg, prevTimeStamp + timestampImg, i));
                                if (resizeImage != null)
                                    try {
                                        resizeImage.release();
                                    } catch (Exception e) {

                                    }
                            } else {
                                // For 0 and 180 the frame is transposed back. With flip code 0
                                // this undoes the quarter turn and leaves a 0 degree source as
                                // decoded, while code 1 for 180 leaves the frame turned by half a
                                // turn.
                                IplImage nonTransposeImage = IplImage.create(transposeImg.height(), transposeImg.width(), transposeImg.depth(), transposeImg.nChannels());
                                opencv_core.cvTranspose(transposeImg, nonTransposeImage);
                                if (orientation == 180)
                                    opencv_core.cvFlip(nonTransposeImage, nonTransposeImage, 1);
                                else
                                    opencv_core.cvFlip(nonTransposeImage, nonTransposeImage, 0);

                                iplBuffer.put(new IplImageWithInfo(nonTransposeImage, prevTimeStamp + timestampImg, i));

                                transposeImg.release();
                                if (resizeImage != null)
                                    try {
                                        resizeImage.release();
                                    } catch (Exception e) {

                                    }
                            }
                        } else {
                            // A frame that converts to no image is sent as a placeholder carrying
                            // i, so the consumer still tracks the current position and counts the
                            // same run of nulls.
                            nullCounter += 1;
                            iplBuffer.put(new IplImageWithInfo(null, 0, i));
                            if (nullCounter >= 10) {
                                break;
                            }
                        }
                    }else{
                        // Null grabs, as at the end of the stream, also send placeholders, so ten
                        // in a row stop the producer.
                        if (fb == null){
                            nullCounter += 1;
                            iplBuffer.put(new IplImageWithInfo(null, 0, i));
                            if (nullCounter >= 10) {
                                break;
                            }
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (FrameGrabber.Exception efg) {
                    // A second failed grab in a row stops producing. A placeholder at endTime ends
                    // the consumer's loop, and the service thread then releases the recorder and
                    // the wake lock itself.
                    try {
                        iplBuffer.put(new IplImageWithInfo(null, 0, endTime));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    efg.printStackTrace();
                    break;
                }
            }
            // A consumer already waiting in take when a cancel stopped this loop gets a placeholder
            // at endTime and leaves its loop. offer does not block when no one takes any more.
            iplBuffer.queue.offer(new IplImageWithInfo(null, 0, endTime));
            try {
                prevTimeStamp = prevTimeStamp + timestampImg;
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            grabberConverter = null;
            garbageCollectMethod();
        }
    }

    /**
     * Created for each request in onHandleIntent and shared with that request's ImageGrabber.
     */
    IPLBuffer iplBuffer;

    /**
     * User rotation from the "rotation" extra; the consumer loop has branches only for 0, 90, 180
     * and 270.
     */
    int rotationDeg = 0;

    /**
     * progressTemp counts consumer iterations up to 50. prevProgress is the highest percentage
     * published in the current phase, so AppFlags.progressVal does not move backward within a
     * phase.
     */
    int progressTemp = 0;
    int prevProgress = 0;

    /**
     * Runs the whole export on the worker thread, in order: probe the size, open music and
     * recorder, encode the producer's frames, append original sound, append music, then clean up
     * and notify.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Both flags are set fresh for this request; prepareRecorder raises the cancel flag if the
        // recorder cannot start.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        rotationDeg = intent.getIntExtra("rotation", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound",false);




        // This converter serves the size probe below and later turns rotated images back into
        // Frames for the recorder.
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;

        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);

        // Example: a "min" of 2000 and a "max" of 7000 become 2,000,000 and 7,000,000, a span of
        // 5,000,000 for the progress denominator.
        min = min * 1000L;
        max = max * 1000L;


        FFmpegFrameGrabber probeGrabber = null;
        //Get old Hight & Width of Video

        try {
            probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
            probeGrabber.start();
            // Up to 11 probe attempts, each grabbing until a frame converts to an image or the
            // stream ends; a grab that throws ends the current attempt.
            int retryCount = 0;
            do {
                IplImage tempIplImage = grabberConverter.convert(probeGrabber.grab());
                while (tempIplImage == null) {
                    try {
                        Frame f = probeGrabber.grab();
                        if (f == null) break;
                        tempIplImage = grabberConverter.convert(f);
                    } catch (Exception e) {
                        break;
                    }
                }
                if (tempIplImage != null) {
                    oldH = tempIplImage.height();
                    oldW = tempIplImage.width();
                    break;
                }
                retryCount++;
            } while (retryCount <= 10);

            if (probeGrabber != null) {
                try {
                    probeGrabber.stop();
                    probeGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
            probeGrabber = null;
            garbageCollectMethod();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        garbageCollectMethod();
        newH = oldH;
        newW = oldW;
        // Only frames whose shorter side is at least 720 are scaled, to 640 on that side, with the
        // longer side kept in proportion by integer division. Example: 1920 by 1080 gives 1920 *
        // 640 / 1080 = 1137, so 1137 by 640. Square frames, smaller frames and a failed probe keep
        // the old size.
        if (oldH > oldW) {
            if (oldW >= 720) {
                newW = 640;
                newH = (oldH * newW) / oldW;
            }
        } else if (oldW > oldH) {
            if (oldH >= 720) {
                newH = 640;
                newW = (oldW * newH) / oldH;
            }
        }
        // The sound grabber is opened before prepareRecorder because the recorder takes its
        // channel count from it.
        if (inputAudioFile != null) {
            prepareSoundGrabber();

        }
        prepareRecorder();


        totalTime = totalTime + (max - min);

        totalVideoTime = totalTime;


        // ImageGrabber reads orientation for every frame, so it is set before the thread starts
        // below.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String degree = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                orientation = Short.parseShort(degree);
            } catch (Exception ffe) {
            }
        }

        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();

        IplImageWithInfo iplImageInfo = null;
        int nullcounter = 0;
        try {
            Thread.sleep(30);
        } catch (InterruptedException e1) {
        }


        long startTime =  min;
        long endTime =  max;

        // Consumer loop. i follows the incCounter of each entry it takes, so the producer's
        // closing placeholder, which carries max, ends it.
        for (long i = startTime; i < endTime; ) {
            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e1) {
            }

            try {
                // Blocks until the producer queues an entry.
                iplImageInfo = iplBuffer.get();
                if (iplImageInfo.iplImages != null) {
                    nullcounter = 0;
                    i = iplImageInfo.incCounter;
                    // Output timestamps are relative to min, so the recorded video starts at zero.
                    recorder.setTimestamp(iplImageInfo.timeStamp);
                    IplImage im = null;
                    //Rotation as per selection
                    if (rotationDeg == 0) {
                        im = iplImageInfo.iplImages;
                    } else if (rotationDeg == 90) {
                        // For 90, a new image with the swapped size receives the transpose, and
                        // flip code 1 completes a clockwise quarter turn; 270 below uses code 0
                        // for the counterclockwise turn.
                        im = IplImage.create(iplImageInfo.iplImages.height(), iplImageInfo.iplImages.width(), iplImageInfo.iplImages.depth(), iplImageInfo.iplImages.nChannels());
                        opencv_core.cvTranspose(iplImageInfo.iplImages, im);
                        opencv_core.cvFlip(im, im, 1);
                    } else if (rotationDeg == 180) {
                        im = iplImageInfo.iplImages;
                        // Flipping about both axes in place turns the frame half a turn without
                        // allocating a new image.
                        opencv_core.cvFlip(im, im, 1);
                        opencv_core.cvFlip(im, im, 0);
                    } else if (rotationDeg == 270) {
                        im = IplImage.create(iplImageInfo.iplImages.height(), iplImageInfo.iplImages.width(), iplImageInfo.iplImages.depth(), iplImageInfo.iplImages.nChannels());
                        opencv_core.cvTranspose(iplImageInfo.iplImages, im);
                        opencv_core.cvFlip(im, im, 0);
                    }
                    // Converts the rotated image back to a Frame with the shared converter and
                    // encodes it at the timestamp set above.
                    recorder.record(grabberConverter.convert(im));

                    iplImageInfo.iplImages.release();
                    im.release();
                    processingFrame = iplImageInfo.timeStamp;
                } else {
                    // Ten placeholders in a row end the loop, matching the producer's own limit.
                    nullcounter += 1;
                    if (nullcounter >= 10) {
                        break;
                    }
                    i = iplImageInfo.incCounter;
                }
                // Example: processingFrame 2,500,000 against totalVideoTime 10,000,000 gives 25.0,
                // published as 25.
                double progressPercentage1 = (double) processingFrame;
                progressPercentage1 = (progressPercentage1 * 100) / ((double) totalVideoTime);

                try {
                    // Rounds to one decimal through String.format. Where the default locale writes
                    // a decimal comma, the parse throws and the value is truncated to a whole
                    // number instead.
                    progressPercentage1 = Double.parseDouble(String.format("%.1f", progressPercentage1));
                } catch (Exception ex) {
                    progressPercentage1 = Integer.parseInt(String.valueOf((int) progressPercentage1));
                }


                AppFlags.vidProcess = 0;

                inc = (int) progressPercentage1;
                if (prevProgress <= inc) {
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                progressTemp++;
                // Every 50 iterations, while both values are below 8, prevProgress is raised by
                // one, so publishing waits until the computed percentage reaches it.
                if (progressTemp == 50) {
                    if (prevProgress < 8 && inc < 8) {
                        inc = ++prevProgress;
                    }
                    progressTemp = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                garbageCollectMethod();
            } catch (FrameRecorder.Exception efr) {
                if (iplImageInfo.iplImages != null) {
                    iplImageInfo.iplImages.release();
                }
                efr.printStackTrace();
                garbageCollectMethod();
            } finally {
                // Because inc starts at 0, a collection is requested after every frame until
                // progress reaches 1 percent, and afterward on every frame while the percentage is
                // a multiple of 10.
                if (inc % 10 == 0) {
                    garbageCollectMethod();
                }
            }
        }
        garbageCollectMethod();

        try {
            // Original-sound pass: reads the input video again from min and records its audio
            // frames; it is skipped after a cancel.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress){
                FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    audioGrabber.start();
                } catch (FrameGrabber.Exception efr) {
                    efr.printStackTrace();
                }
                if (min > 0){
                    audioGrabber.setTimestamp(min);
                }
                // The audio end point is the start position plus the recorded video length.
                // Example: with min 5,000,000 and 10,000,000 microseconds recorded, audio runs
                // from about 5,000,000 to 15,000,000 in the source.
                long totalAudioTimeStamp = recorder.getTimestamp() + audioGrabber.getTimestamp();
                long totalSoundLengthInTime = audioGrabber.getLengthInTime();
                // Reset so this phase's progress, which starts again near 0 percent, can be
                // published.
                prevProgress = 0;
                while (audioGrabber.getTimestamp() <= totalAudioTimeStamp && audioGrabber.getTimestamp() < totalSoundLengthInTime && !AppFlags.isVideoDeleteConversionProgress) {
                    Frame f = null;
                    try {
                        f = audioGrabber.grabFrame();
                        // Only frames without image data are recorded; a null frame at the end of
                        // the stream throws on this check, and the generic catch ends the loop.
                        if (f.image==null) {
                            recorder.record(f);
                            // vidProcess 1 marks the audio phase in AppFlags.
                            AppFlags.vidProcess = 1;
                            processingFrame = audioGrabber.getTimestamp() - startTime;

                            double progressPercentage1 = (double) processingFrame;
                            progressPercentage1 = (progressPercentage1 * 100) / ((double) totalVideoTime);

                            try {
                                progressPercentage1 = Double.parseDouble(String.format("%.1f", progressPercentage1));
                            } catch (Exception ex) {
                                progressPercentage1 = Integer.parseInt(String.valueOf((int) progressPercentage1));
                            }

                            inc = (int) progressPercentage1;
                            if (prevProgress <= inc) {
                                AppFlags.progressVal = inc;
                                prevProgress = inc;
                            }
                        }
                    } catch (FrameGrabber.Exception efg) {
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
                audioGrabber = null;
            }
        }catch (Exception e){

        }

        // State for the music passes: duration is the track length, startPosition is the offset
        // where each pass begins recording, and prevTimestamp is the music written by earlier
        // passes.
        long duration = 0;
        boolean isInit = true;
        long startPosition = 0;
        long prevTimestamp = 0;
        if (inputAudioFile != null) {
            try {

                // the music track is looped until it covers the recorded video length; a cancel or a
                // pass that adds no music (start past the track's end, a file that fails to open)
                // ends it sooner
                do {
                    // Each pass closes the previous sound grabber and reopens the file, so
                    // decoding restarts at the beginning of the track.
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FFmpegFrameGrabber.Exception e) {
              /* problem stopping audio*/
                        }
                        prepareSoundGrabber();
                    }
                    // With a music offset, frames are decoded and discarded until the grabber
                    // reaches musicPosition * 1000; for example, 3000 skips to 3,000,000. More
                    // than 10 null frames in a row end the skip early.
                    if (musicPosition > 0) {
                        long starttime = 0;
                        int goCounter = 0;
                        while (musicPosition*1000> starttime) {
                            Frame f = null;
                            f = soundGrabber.grabFrame();
                            starttime = soundGrabber.getTimestamp();
                            if (f != null) {
                                goCounter = 0;
                            } else {
                                goCounter++;
                                if (goCounter > 10)
                                    break;
                            }
                        }
                        // startPosition is where recording begins in the track; it is subtracted
                        // from each pass's length.
                        startPosition = starttime;
                    }
                    // On the first pass, startTime is reused to hold the recorder's current
                    // timestamp, the length already recorded, which caps how much music is
                    // written.
                    if (isInit) {
                        duration = soundGrabber.getLengthInTime();
                        startTime = recorder.getTimestamp();

                        isInit = false;
                    }
                    int c = 0;
                    // Records music while the total written so far (this pass's position plus
                    // prevTimestamp, minus the offset) stays within the recorded length and within
                    // the track.
                    while (((soundGrabber.getTimestamp() + prevTimestamp) - startPosition) <= startTime && soundGrabber.getTimestamp() < duration && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame f = soundGrabber.grabFrame();
                            if (f.image == null){

                                recorder.record(f);
                            }
                        } catch (FrameRecorder.Exception efr) {
                            // A recorder or grabber failure closes the recorder and grabbers
                            // through releaseResource and stops the pass.
                            efr.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception efg) {
                            efg.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // Other exceptions, such as a null frame at the end of the track, are
                            // tolerated twice; the third ends the pass.
                            c++;
                            if (c > 2)
                                break;

                        }
                    }
                    // Example: 25,000,000 recorded and a 10,000,000 track with no offset give
                    // about 10,000,000 after the first pass and 20,000,000 after the second; the
                    // third stops near 5,000,000 into the track, ending near 25,000,000.
                    prevTimestamp = prevTimestamp + soundGrabber.getTimestamp() - startPosition;

                } while (prevTimestamp <= startTime && soundGrabber.getTimestamp() > startPosition && !AppFlags.isVideoDeleteConversionProgress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // On cancel, the partial file is removed from the media store and from storage, and frames
        // left in the buffer are freed.
        try {
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception ef) {

        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }

        AppFlags.isVideoConversionProgress = false;
        try {
            scanMediaCard();
        } catch (Exception e) {
        }

        String txtTitle = "Export Successful";
        // The cancel flag is still set here because releaseResource, which clears it, runs only
        // after the title is chosen.
        if (AppFlags.isVideoDeleteConversionProgress) {
            txtTitle = "Exporting video Cancel";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setContentText(txtTitle);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posted under id 1, separate from foreground id 4531. It is then rebuilt with a tap
        // action opening ActivityRotateFlipCreations over MainActivity's parent stack, posted
        // again and cancelled.
        mNotifyMgr.notify(1, mBuilder.build());

        mBuilder.setContentText(txtTitle).setProgress(0, 0, false);

        mBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(this, ActivityRotateFlipCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(1, mBuilder.build());


        mNotifyMgr.cancel(1);

        // Closes the recorder before the second media scan, so that scan runs on the finished
        // output.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {

        }

    }

    /**
     * Also called from the music loop when grabbing or recording fails. Releases the wake lock,
     * closes the sound grabber and recorder, and resets the shared flags, including frameValue
     * back to 24.
     */
    private void releaseResource() {
        // releaseResource can run twice in one request, from the music loop and at the end, so the
        // wake lock is released only while it is held.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null && soundGrabber != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }
            garbageCollectMethod();

            try {

                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FFmpegFrameRecorder.Exception ffre) {
               /* problem stopping recorder*/
            }

        } catch (FrameGrabber.Exception fge) {
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output file; the scan callback clears the
     * conversion-in-progress flag again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Stops the most recently constructed instance; serviceInstance is null until one is built.
     */
    public static void serviceClose() {
        serviceInstance.stopSelf();
    }

    /**
     * Removes the file's MediaStore row by matching the DATA column, deletes the file, then
     * requests a scan of the path from a new thread.
     */
    private void deleteFileFromSDCard(final String filePath) {

        this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{filePath});

        File f = new File(filePath);
        if (f != null && f.exists()) {
            f.delete();
        }
        new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
        }).start();

    }

    /**
     * One buffer entry: a null image marks a placeholder, timeStamp is the recorder timestamp
     * relative to min, and incCounter is the source position the consumer copies into its loop
     * counter.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long incCounter;

        public IplImageWithInfo(IplImage iplmages, long ts, long i) {
            super();
            this.iplImages = iplmages;
            timeStamp = ts;
            incCounter = i;
        }
    }

    /**
     * Requests a collection through Runtime on API 23 and above and through System.gc below that,
     * falling back to System.gc if the call throws.
     */
    public void garbageCollectMethod() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
