/*
 * Exports the part of a video between two times as a new mp4. Large frames are scaled down and
 * each frame is turned by the video's rotation metadata. Audio is then written from the source
 * video, from a separate audio file repeated to the video's length, or from both. onHandleIntent
 * runs the job on the IntentService worker: it probes the frame size, opens the recorder, and
 * starts an ImageGrabber thread that fills a bounded IPLBuffer, which the worker drains into the
 * recorder while publishing progress through AppFlags. Audio is written only after the video loop
 * ends; the output is then finished and scanned or, on cancel, deleted, and the static AppFlags
 * cancel flag stops every loop.
 */
package com.zaldefen.video.slow.fast.motion.services;

import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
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
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ServiceVideoAddAudio extends IntentService
{
    /**
     * Output writer. prepareRecorder creates it; it takes video frames first and audio frames
     * afterwards, and releaseResource stops it, which finishes the mp4.
     */
    public FFmpegFrameRecorder recorder;
    File                       dir;
    String                     outputVideoFile;
    /**
     * Decoder used only by the ImageGrabber thread; prepareImageGrabber opens it and that thread
     * closes it when its loop ends.
     */
    public FFmpegFrameGrabber  imageGrabber;
    /**
     * Decoder for the separate audio file. It must be open before prepareRecorder, which reads its
     * channel count, and it is reopened for each pass of the repeating audio.
     */
    public FFmpegFrameGrabber  soundGrabber;
    String                     inputVideoFile;
    String                     inputAudioFile;
    String                     inputAudioFileorignal;
    int                        imageWidth;
    int                        imageHeight;
    /**
     * Rotation in degrees from the video's metadata, left at 0 when unreadable. For values other
     * than 0 and 180 the recorder swaps width and height and ImageGrabber turns each frame by 90
     * degrees.
     */
    int                        orientation;
    PowerManager.WakeLock      wakeLock;
    /**
     * Offset in microseconds from min of the last recorded frame; it is the numerator of the
     * progress percentage.
     */
    public static long         processingFrame=0l;
    /**
     * Start point in the audio file in milliseconds; it is multiplied by 1000 to compare with
     * grabber timestamps.
     */
    int                        musicPosition=0;
    boolean                    unusedFlag    =false;
    String                     fname;
    /**
     * The old pair is the decoded size of the first frame and the new pair is the size frames are
     * scaled to; they differ only when the short side is at least 720.
     */
    int                        oldH          =0;
    int                        oldW          =0;
    int                        newH          =0;
    int                        newW          =0;
    /**
     * Clip bounds. onHandleIntent reads them from the intent and multiplies them by 1000, after
     * which both threads use them as microsecond timestamps.
     */
    long                       min;
    long                       max;
    /**
     * When set, the source video's own audio for the clip is copied after the video frames.
     */
    boolean                    isOrignalSound=false;
    
    /**
     * Resets the static progress counters so a new export starts from zero, and stores this
     * instance for serviceClose.
     */
    public ServiceVideoAddAudio()
    {
        super("ServiceVideoProcessing");
        processingFrame=0l;
        totalVideoTime=0l;
        totalTime     =0l;
        serviceInstance     =this;
        inc           =0;
        AppFlags.vidProcess=0;
    }
    
    /**
     * Puts the service in the foreground with a notification that opens ActivityProgressShow, then
     * hands the intent to IntentService, which queues it for onHandleIntent on its worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent,final int flags,final int startId)
    {
        final Notification notification=new Notification(R.drawable.ic_launcher,"Video Editor",System.currentTimeMillis());
        final Intent notificationIntent=new Intent(this,ActivityProgressShow.class);
        final PendingIntent pendingIntent=PendingIntent.getActivity(this,0,notificationIntent,0);
        notification.setLatestEventInfo(this,"Video Editor","Exporting Video...",pendingIntent);
        startForeground(4531,notification);
        return super.onStartCommand(intent,flags,startId);
    }
    
    /**
     * The steps depend on their order: frame size, then sound grabber, then recorder, then the
     * frame thread, then audio.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final PowerManager mgr=(PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake through a long export; releaseResource
        // releases it.
        wakeLock=mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"VideoEditor");
        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        // Clears the cancel flag for this run. Setting isVideoDeleteConversionProgress later stops
        // each loop below, because they check it on every pass.
        AppFlags.isVideoConversionProgress      =true;
        AppFlags.isVideoDeleteConversionProgress=false;
        inputVideoFile                          =intent.getStringExtra("videoUri");
        inputAudioFile                          =intent.getStringExtra("audioUri");
        musicPosition                           =intent.getIntExtra("musicPosition",0);
        isOrignalSound                          =intent.getBooleanExtra("isOrignalSound",false);
        final OpenCVFrameConverter.ToIplImage converter=new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath=inputVideoFile;
        min                 =intent.getLongExtra("min",0);
        max                 =intent.getLongExtra("max",0);
        try
        {
            // Scales the bounds to match the grabbers' microsecond timestamps; for example, min
            // 2000 becomes 2,000,000.
            min        *=1000;
            max        *=1000;
            // Probes the source frame size. Audio packets convert to null, so the inner loop grabs
            // until a picture arrives or the stream ends, and the outer loop allows up to 11
            // tries. If none succeeds, oldH and oldW stay 0.
            int tryCount=0;
            FFmpegFrameGrabber frameGrabber=new FFmpegFrameGrabber(inputVideoFile);
            frameGrabber.start();
            IplImage inputImage;
            do
            {
                inputImage=converter.convert(frameGrabber.grab());
                while (inputImage==null)
                {
                    try
                    {
                        final Frame f=frameGrabber.grab();
                        if (f==null)
                        {
                            break;
                        }
                        inputImage=converter.convert(f);
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                if (inputImage!=null)
                {
                    oldH=inputImage.height();
                    oldW=inputImage.width ();
                    break;
                }
                tryCount++;
            }
            while (tryCount<=10);
            try
            {
                frameGrabber.stop   ();
                frameGrabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
            System.gc();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
        newH=oldH;
        newW=oldW;
        // Scales down only when the short side is 720 or more: that side becomes 640 and the long
        // side is scaled by integer division. Example: 1080 wide and 1920 high gives newW 640 and
        // newH 1920*640/1080 = 1137; 1920 by 1080 gives newW 1137 and newH 640. Square or smaller
        // videos keep their size.
        if ((oldH>oldW) && (oldW>=720))
        {
            newW=640;
            newH=(oldH*newW)/oldW;
        }
        else
        {
            if ((oldW>oldH) && (oldH>=720))
            {
                newH=640;
                newW=(oldW*newH)/oldH;
            }
        }
        // The sound grabber has to exist before prepareRecorder, which reads its channel count.
        if (inputAudioFile!=null)
        {
            prepareSoundGrabber();
        }
        prepareRecorder();
        // totalVideoTime, the clip length in microseconds, is the denominator of the progress
        // percentage.
        totalTime+=(max-min);
        totalVideoTime=totalTime;
        // Reading rotation metadata needs API 17; a missing or unparsable value leaves orientation
        // as it was.
        if (Build.VERSION.SDK_INT>=17)
        {
            try
            {
                final MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                final String v=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                orientation=Short.parseShort(v);
            }
            catch (Exception e)
            {
            }
        }
        // Starts the producer. ImageGrabber decodes, scales and rotates frames into the 12-slot
        // queue while this thread records them, and the short sleep gives it time to open its
        // grabber.
        iplBuffer=new IPLBuffer();
        grabberThread=new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        int nullcounter           =0;
        IplImageWithInfo iplImageInfo=null;
        try
        {
            Thread.sleep(30);
        }
        catch (InterruptedException e)
        {
        }
        final long startTimeTemp =min;
        final long endDurationTemp=max;
        
        // Filling the video data.
        for (long index=startTimeTemp;index<endDurationTemp;)
        {
            // The loop ends on cancel, after 10 null entries in a row, or once an entry's
            // incCounter (the absolute source timestamp) reaches max. The producer's end marker
            // carries max to force that last exit.
            if (AppFlags.isVideoDeleteConversionProgress)
            {
                break;
            }
            try
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                }
                try
                {
                    // take blocks until the producer queues an entry, so this thread waits
                    // whenever decoding falls behind.
                    iplImageInfo=iplBuffer.get();
                    if (iplImageInfo.iplImages!=null)
                    {
                        nullcounter=0;
                        index      =iplImageInfo.incCounter;
                        recorder.record(converter.convert(iplImageInfo.iplImages));
                        // Each queued image is a fresh native image made by ImageGrabber, so it is
                        // freed as soon as it is recorded.
                        iplImageInfo.iplImages.release();
                        processingFrame=iplImageInfo.timeStamp;
                    }
                    else
                    {
                        // A null entry marks a frame that could not be decoded; ten in a row end
                        // the video loop, matching the producer's own limit.
                        nullcounter++;
                        if (nullcounter>=10)
                        {
                            break;
                        }
                        index=iplImageInfo.incCounter;
                    }
                    double progressCalc=0;
                    // Percentage of the clip recorded, rounded to one decimal and then truncated
                    // into inc. Example: 4,500,000 of 30,000,000 microseconds gives 15.0 and inc
                    // 15. If the formatted text fails to parse, for instance because it uses a
                    // comma as the decimal separator, the raw value is truncated instead.
                    progressCalc=processingFrame*100.0/totalVideoTime;
                    try
                    {
                        progressCalc=Double.parseDouble(String.format("%.1f",progressCalc));
                    }
                    catch (Exception e)
                    {
                        progressCalc=(int)progressCalc;
                    }
                    AppFlags.vidProcess=0;
                    inc=(int)progressCalc;
                    // progressVal only moves forward: a computed value below prevProgress is not
                    // published.
                    if (prevProgress<=inc)
                    {
                        AppFlags.progressVal=inc;
                        prevProgress        =inc;
                    }
                    progressTemp++;
                    // Every 50 entries, while both values are under 8, prevProgress is raised by
                    // one without publishing, so the published value then waits until the computed
                    // percentage reaches it.
                    if (progressTemp==50)
                    {
                        if ((prevProgress<8) && (inc<8))
                        {
                            prevProgress++;
                            inc=prevProgress;
                        }
                        progressTemp=0;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    System.gc();
                }
            }
            catch (FrameRecorder.Exception e)
            {
                // A recording error skips only this frame: its image is freed and the loop
                // continues.
                if (iplImageInfo.iplImages!=null)
                {
                    iplImageInfo.iplImages.release();
                }
                e.printStackTrace();
                System.gc();
            }
            finally
            {
                // Triggers garbage collection whenever the truncated progress is a multiple of 10,
                // which includes every pass while progress is 0.
                if ((inc%10)==0)
                {
                    System.gc();
                }
            }
        }
        System.gc();
        /////////////////////////////////////////////////////////
        // Copy Original Sound
        /////////////////////////////////////////////////////////
        try
        {
            // Copies the source's own audio for the clip: it reopens the video, seeks to min, and
            // writes audio frames until the grabber passes the clip end or the stream ends. Any
            // error ends the copy.
            if (isOrignalSound && (!AppFlags.isVideoDeleteConversionProgress))
            {
                final FFmpegFrameGrabber audioGrabber=new FFmpegFrameGrabber(inputVideoFile);
                try
                {
                    audioGrabber.start();
                }
                catch (FrameGrabber.Exception e1)
                {
                    e1.printStackTrace();
                }
                try
                {
                    if (min>0)
                    {
                        audioGrabber.setTimestamp(min);
                    }
                }
                catch (FrameGrabber.Exception e1)
                {
                }
                // After the seek the grabber timestamp is about min, so recTime is roughly min
                // plus the recorded length, which is the clip end in source time.
                final long recTime=recorder.getTimestamp()+audioGrabber.getTimestamp();
                final long lengthOfSound1=audioGrabber.getLengthInTime();
                while ((true) && (audioGrabber.getTimestamp()<=recTime) && (audioGrabber.getTimestamp()<lengthOfSound1))
                {
                    try
                    {
                        if (!AppFlags.isVideoDeleteConversionProgress)
                        {
                            final Frame frame=audioGrabber.grabFrame();
                            // Only frames without an image are audio, so video frames from the
                            // same file are skipped.
                            if (frame.image==null)
                            {
                                recorder.record(frame);
                                // vidProcess 1 marks the audio stage for code that reads AppFlags.
                                AppFlags.vidProcess=1;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    catch (FrameGrabber.Exception e)
                    {
                        break;
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                }
                try
                {
                    audioGrabber.stop();
                    audioGrabber.release();
                }
                catch (FrameGrabber.Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
        }
        
        if (inputAudioFile!=null)
        {
            try
            {
                // prev is the audio length already written over all passes, strtpos the start
                // position in the track, and recTime the target length taken from the recorder on
                // the first pass.
                long prev      =0;
                long strtpos   =0;
                long recTime   =0;
                long duration  =0;
                boolean condition=true;
                // Each pass reopens the audio file and writes it from strtpos, so a track shorter
                // than the video repeats until the video length is covered. Example: 30 s of video
                // and a 12 s track from position 0 give passes of 12 s, 12 s and about 6 s. A pass
                // that writes nothing, or a cancel, ends the loop.
                do
                {
                    try
                    {
                        // Each pass closes the previous grabber and opens a new one, which
                        // restarts the track from its beginning.
                        if ((inputAudioFile!=null) && (soundGrabber!=null))
                        {
                            soundGrabber.stop();
                            soundGrabber.release();
                            soundGrabber=null;
                            System.gc();
                        }
                    }
                    catch (FrameGrabber.Exception e)
                    {
                    }
                    if (inputAudioFile!=null)
                    {
                        prepareSoundGrabber();
                    }
                    // Skips to musicPosition by grabbing and discarding frames until the timestamp
                    // reaches it; more than 10 null frames in a row stop early. Example:
                    // musicPosition 5000 skips to about 5,000,000 microseconds, and that position
                    // becomes strtpos.
                    if (musicPosition>0)
                    {
                        Frame frame;
                        long curPosition  =0;
                        int  counterBreaks=0;
                        while ((musicPosition*1000)>curPosition)
                        {
                            frame      =soundGrabber.grabFrame();
                            curPosition=soundGrabber.getTimestamp();
                            if (frame!=null)
                            {
                                counterBreaks=0;
                            }
                            else
                            {
                                counterBreaks++;
                                if (counterBreaks>10)
                                {
                                    break;
                                }
                            }
                        }
                        strtpos=curPosition;
                    }
                    // Only the first pass reads the track length and the recorded length, and
                    // later passes reuse them. recTime is read after any original sound has
                    // already been written.
                    if (condition)
                    {
                        duration=soundGrabber.getLengthInTime();
                        recTime =recorder.getTimestamp();
                        condition=false;
                    }
                    Frame frame;
                    int  counterFail=0;
                    // Writes until the total written, the current position minus strtpos plus
                    // prev, passes recTime, or until the track ends or the export is cancelled.
                    while (((soundGrabber.getTimestamp()+prev-strtpos)<=recTime) && (soundGrabber.getTimestamp()<duration) && (!AppFlags.isVideoDeleteConversionProgress))
                    {
                        try
                        {
                            frame=soundGrabber.grabFrame();
                            // Frames with an image are dropped. A null frame throws here and
                            // counts as a failure, and more than two failures end the pass.
                            if (frame.image==null)
                            {
                                recorder.record(frame);
                            }
                        }
                        catch (FrameRecorder.Exception e)
                        {
                            // A recorder or grabber error stops the recorder and the sound grabber
                            // through releaseResource and then leaves the pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (FrameGrabber.Exception e)
                        {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (Exception e)
                        {
                            counterFail++;
                            if (counterFail>2)
                            {
                                break;
                            }
                        }
                    }
                    // Adds this pass's length to prev. Example with strtpos 0: a 12 s track ends
                    // near 12,000,000, so prev grows by about that amount.
                    prev+=(soundGrabber.getTimestamp()-strtpos);
                }
                while ((prev<=recTime) && (soundGrabber.getTimestamp()>strtpos) && (!AppFlags.isVideoDeleteConversionProgress));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // On cancel, the partial output whose path prepareRecorder stored in AppFlags.strname
            // is removed from the media store and from disk.
            if (AppFlags.isVideoDeleteConversionProgress)
            {
                deleteFileFromSDCard(AppFlags.strname);
            }
        }
        catch (Exception e)
        {
        }
        if (AppFlags.isVideoDeleteConversionProgress)
        {
            // Frees the images the producer left in the queue.
            this.iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress=false;
        
        String msg="Export Successful";
        if (AppFlags.isVideoDeleteConversionProgress)
        {
            msg="Exporting video Cancel";
        }
        // Posts the result under id 1, reposts it with a tap target that opens the creations list
        // over MainActivity, and then cancels id 1, so no completion notification is left
        // afterwards.
        final NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setContentText(msg);
        final NotificationManager           mNotifyMgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(1,mBuilder.build());
        mBuilder.setContentText(msg).setProgress(0,0,false);
        mBuilder.setAutoCancel(true);
        final Intent videoListIntent=new Intent(this,ActivityReverseAddAudioCreations.class);
        final TaskStackBuilder stackBuilder=TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(videoListIntent);
        final PendingIntent              resultPendingIntent=stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(1,mBuilder.build());
        mNotifyMgr.cancel(1);
        // Stopping the recorder finishes the mp4, so the scan comes after it.
        releaseResource();
        try
        {
            // The scan adds the output path to the media library.
            scanMediaCard();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Creates the output folder and a time-stamped mp4 path, then opens the recorder sized from
     * the first scaled frame. It needs the old and new sizes and, when an audio file is given,
     * soundGrabber to be set first. Any failure sets the cancel flag, so the loops in
     * onHandleIntent stop at their first check.
     */
    private void prepareRecorder()
    {
        dir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor");
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        dir            =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor/AudioVideoMix");
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        outputVideoFile=new StringBuilder(dir.getAbsolutePath())
                .append("/CE_Video_")
                .append(System.currentTimeMillis())
                .append(".mp4").toString();
        // Publishes the path so the cancel branch can delete this file.
        AppFlags.strname=outputVideoFile;
        FFmpegFrameGrabber grabber=null;
        if (Build.VERSION.SDK_INT>=17)
        {
            try
            {
                final MediaMetadataRetriever mediaMetadataRetriever=new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                final String rotation=mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                orientation=Short.parseShort(rotation);
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            final OpenCVFrameConverter.ToIplImage converter=new OpenCVFrameConverter.ToIplImage();
            grabber=new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            IplImage inputImage=converter.convert(grabber.grab());
            while (inputImage==null)
            {
                final Frame f=grabber.grab();
                if (f==null)
                {
                    break;
                }
                inputImage=converter.convert(f);
            }
            if (inputImage!=null)
            {
                // The frame is scaled here only to learn the output size.
                if ((oldH!=newH)||(oldW!=newW))
                {
                    final IplImage outputImage=IplImage.create(newW,newH,inputImage.depth(),inputImage.nChannels());
                    cvResize(inputImage,outputImage);
                    inputImage=outputImage;
                }
                imageWidth =inputImage.width();
                imageHeight=inputImage.height();
                // Frames at 0 and 180 keep their shape, while any other rotation is turned 90
                // degrees by ImageGrabber, so width and height swap. Audio channels come from the
                // video unless a separate audio file is used.
                if ((orientation==0)||(orientation==180))
                {
                    if (inputAudioFile==null)
                    {
                        recorder=new FFmpegFrameRecorder(outputVideoFile,imageWidth,imageHeight,grabber.getAudioChannels());
                    }
                    else
                    {
                        recorder=new FFmpegFrameRecorder(outputVideoFile,imageWidth,imageHeight,soundGrabber.getAudioChannels());
                    }
                }
                else
                {
                    if (inputAudioFile==null)
                    {
                        recorder=new FFmpegFrameRecorder(outputVideoFile,imageHeight,imageWidth,grabber.getAudioChannels());
                    }
                    else
                    {
                        recorder=new FFmpegFrameRecorder(outputVideoFile,imageHeight,imageWidth,soundGrabber.getAudioChannels());
                    }
                }
                FFmpegLogCallback.set();
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
                recorder.setFormat("mp4");
                recorder.setVideoBitrate(3000000);
                // The frame rate comes from AppFlags.frameValue truncated to an int;
                // releaseResource resets that value to 24.
                recorder.setFrameRate((int)AppFlags.frameValue);
                recorder.start();
            }
        }
        catch (FrameRecorder.Exception e)
        {
            e.printStackTrace();
            // No recorder to write to: the export ends as cancelled.
            AppFlags.isVideoDeleteConversionProgress=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress=true;
        }
        finally
        {
            // The probe grabber is closed whether or not the recorder started.
            try
            {
                grabber.stop   ();
                grabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Opens the decoder for the producer thread; an open error is only printed.
     */
    private void prepareImageGrabber()
    {
        try
        {
            imageGrabber=new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Releases the wake lock, stops the sound grabber and then the recorder, whose stop finishes
     * the mp4, and resets the shared AppFlags to idle values. It runs at the end of onHandleIntent
     * and also when an audio pass hits a recorder or grabber error.
     */
    private void releaseResource()
    {
        try
        {
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
            if (inputAudioFile!=null)
            {
                if (soundGrabber!=null)
                {
                    soundGrabber.stop   ();
                    soundGrabber.release();
                }
            }
            System.gc();
            try
            {
                if (recorder!=null)
                {
                    recorder.stop   ();
                    recorder.release();
                }
            }
            catch (FrameRecorder.Exception e)
            {
            }
        }
        catch (FrameGrabber.Exception e)
        {
        }
        // Resets the flags so other screens see no export running and the next export starts
        // without a pending cancel.
        AppFlags.isVideoConversionProgress=false;
        AppFlags.isVideoDeleteConversionProgress=false;
        AppFlags.frameValue=24;
        AppFlags.vidProcess=0;
    }
    
    /**
     * Asks the media scanner to index the output; the callback marks the conversion finished once
     * the scan completes.
     */
    private void scanMediaCard()
    {
        try
        {
            MediaScannerConnection.scanFile(getApplicationContext(),new String[] { outputVideoFile },null,new OnScanCompletedListener()
            {
                @Override
                public void onScanCompleted(final String path,final Uri uri)
                {
                    AppFlags.isVideoConversionProgress=false;
                }
            });
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Opens the separate audio file as soundGrabber. Errors are printed rather than thrown, so
     * callers carry on.
     */
    private void prepareSoundGrabber()
    {
        try
        {
            soundGrabber=new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        }
        catch (FrameGrabber.Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Set by the constructor so serviceClose can stop the running service from other classes.
     */
    public static ServiceVideoAddAudio serviceInstance;
    /**
     * Static progress totals, reset in the constructor: totalVideoTime is the clip length in
     * microseconds and inc is the last truncated percentage.
     */
    static long              totalVideoTime=0l;
    static long              totalTime     =0l;
    static int               inc           =0;
    
    /**
     * Producer thread: it opens its own grabber, seeks to min, and decodes frames up to max,
     * turning each one into a new scaled and rotated native image queued in IPLBuffer. put blocks
     * when the 12 slots are full, so it stays about 12 entries ahead of the recorder at most.
     * Undecodable frames go in as null entries, and a grab error or a cancel queues an end marker
     * whose incCounter is max.
     */
    private class ImageGrabber implements Runnable
    {
        IPLBuffer iplBuffer;
        
        public ImageGrabber(final IPLBuffer iplBuffer)
        {
            this.iplBuffer=iplBuffer;
        }
        
        @Override
        public void run()
        {
            long prevTimeStamp=0;
            long timestampImg =0;
            IplImage resizeImage=null;
            final OpenCVFrameConverter.ToIplImage converter=new OpenCVFrameConverter.ToIplImage();
            int nullcounter=0;
            prepareImageGrabber();
            try
            {
                Thread.sleep(40);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            try
            {
                final long starttime=min;
                // Seeks only for a positive start; with min 0, decoding begins at the first frame.
                if (starttime!=0)
                {
                    if (starttime>0)
                    {
                        imageGrabber.setTimestamp(starttime);
                    }
                }
            }
            catch (FrameGrabber.Exception e1)
            {
            }
            catch (Exception e)
            {
            }
            IplImage inputImage=null;
            final long startTimeTemp    =min;
            final long endDurationTemp =max;
            for (long index1=startTimeTemp;index1<endDurationTemp;)
            {
                if (AppFlags.isVideoDeleteConversionProgress)
                {
                    break;
                }
                try
                {
                    try
                    {
                        Frame frameobj=null;
                        try
                        {
                            frameobj=imageGrabber.grab();
                        }
                        catch (FrameGrabber.Exception e1)
                        {
                            // One retry after a grab error; a second error reaches the outer
                            // catch, which queues the end marker and ends the thread.
                            frameobj=imageGrabber.grab();
                        }
                        // Only frames without audio channels count as video; audio frames are
                        // skipped without touching the null counter.
                        if ((frameobj!=null)&&(frameobj.audioChannels<1))
                        {
                            inputImage=converter.convert(frameobj);
                            if (inputImage!=null)
                            {
                                if ((oldH!=newH)||(oldW!=newW))
                                {
                                    resizeImage=IplImage.create(newW,newH,inputImage.depth(),inputImage.nChannels());
                                    cvResize(inputImage,resizeImage);
                                    inputImage=resizeImage;
                                }
                            }
                            // index1 holds the absolute position checked against max. The queued
                            // timestamp is the offset from the clip start, never below 0. Example:
                            // min 2,000,000 and a frame at 2,040,000 give 40,000.
                            timestampImg=imageGrabber.getTimestamp();
                            index1      =timestampImg;
                            timestampImg-=startTimeTemp;
                            if (timestampImg<0)
                            {
                                timestampImg=0;
                            }
                            if (inputImage!=null)
                            {
                                nullcounter=0;
                                // Creating the Transpose of Image.
                                IplImage transposeImg=null;
                                try
                                {
                                    // After an OutOfMemoryError the allocation is tried once more
                                    // after garbage collection.
                                    transposeImg=IplImage.create(inputImage.height(),inputImage.width(),inputImage.depth(),inputImage.nChannels());
                                }
                                catch (OutOfMemoryError e)
                                {
                                    System.gc();
                                    transposeImg=IplImage.create(inputImage.height(),inputImage.width(),inputImage.depth(),inputImage.nChannels());
                                }
                                // Transposing and then flipping turns the frame by 90 degrees:
                                // flip code 0 turns it counterclockwise for 270, and flip code 1
                                // turns it clockwise for any other value.
                                cvTranspose(inputImage,transposeImg);
                                if (orientation==270)// Checking for Rotation Angle
                                {
                                    cvFlip(transposeImg,transposeImg,0);
                                }
                                else
                                {
                                    cvFlip(transposeImg,transposeImg,1);
                                }
                                // prevTimeStamp is still 0 inside the loop, so the queued
                                // timestamp is the offset from min.
                                if ((orientation!=0)&&(orientation!=180))
                                {
                                    iplBuffer.put(new IplImageWithInfo(transposeImg,prevTimeStamp+timestampImg,index1));
                                    if (resizeImage!=null)
                                    {
                                        try
                                        {
                                            resizeImage.release();
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                }
                                else
                                {
                                    // For 0 and 180 the clockwise-turned image is transposed back,
                                    // which leaves it upside down: a vertical flip then restores
                                    // the decoded frame for 0, and a horizontal flip gives a
                                    // 180-degree turn.
                                    final IplImage nonTransposeImage=IplImage.create(transposeImg.height(),transposeImg.width(),transposeImg.depth(),transposeImg.nChannels());
                                    cvTranspose(transposeImg,nonTransposeImage);
                                    if (orientation==180)
                                    {
                                        cvFlip(nonTransposeImage,nonTransposeImage,1);
                                    }
                                    else
                                    {
                                        cvFlip(nonTransposeImage,nonTransposeImage,0);
                                    }
                                    iplBuffer.put(new IplImageWithInfo(nonTransposeImage,prevTimeStamp+timestampImg,index1));
                                    // The intermediate image and any scaled copy are freed here;
                                    // the queued image is freed by the recording thread.
                                    transposeImg.release();
                                    if (resizeImage!=null)
                                    {
                                        try
                                        {
                                            resizeImage.release();
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A frame that converts to no image is queued as a null entry so
                                // the consumer keeps counting; ten in a row end this thread.
                                nullcounter++;
                                iplBuffer.put(new IplImageWithInfo(null,0,index1));
                                if (nullcounter>=10)
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            if (frameobj==null)
                            {
                                nullcounter++;
                                iplBuffer.put(new IplImageWithInfo(null,0,index1));
                                if (nullcounter>=10)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (FrameGrabber.Exception e)
                {
                    // The end marker ends the consumer's loop.
                    try
                    {
                        iplBuffer.put(new IplImageWithInfo(null,0,endDurationTemp));
                    }
                    catch (InterruptedException e1)
                    {
                    }
                    e.printStackTrace();
                    break;
                }
            }
            // On cancel the consumer may be waiting on an empty queue: the end marker frees it.
            if (AppFlags.isVideoDeleteConversionProgress)
            {
                // offer does not block, so when the queue is full this marker is not added.
                iplBuffer.queue.offer(new IplImageWithInfo(null,0,endDurationTemp));
            }
            try
            {
                prevTimeStamp+=timestampImg;
                // The grabber is closed however the loop ended.
                imageGrabber.stop   ();
                imageGrabber.release();
            }
            catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();
            }
            System.gc();
        }
    }
    
    IPLBuffer         iplBuffer;
    Thread            grabberThread;
    
    /**
     * Stops the instance created last, so other classes can end the service without holding a
     * reference to it.
     */
    public static void serviceClose()
    {
        serviceInstance.stopSelf();
    }
    
    /**
     * Removes the media store row whose path matches, deletes the file, and then rescans the path
     * on a new thread so the library drops it.
     */
    private void deleteFileFromSDCard(final String nameOfFile)
    {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.MediaColumns.DATA+"=?",new String[] { nameOfFile });
        final File f=new File(nameOfFile);
        if ((f!=null)&&(f.exists()))
        {
            f.delete();
        }
        final Thread t=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                MediaScannerConnection.scanFile(getApplicationContext(),new String[] { nameOfFile },null,new OnScanCompletedListener()
                {
                    @Override
                    public void onScanCompleted(final String path,final Uri uri)
                    {
                    }
                });
            }
        });
        t.start();
    }
    
    /**
     * Highest published progress; progressVal is only set to values at or above it.
     */
    int prevProgress=0;
    
    /**
     * One queue entry. A null image marks an undecodable frame or the end marker; timeStamp is the
     * offset from min used for progress, and incCounter is the absolute source timestamp compared
     * against max.
     */
    private class IplImageWithInfo
    {
        IplImage iplImages;
        long     timeStamp;
        long     incCounter;
        
        public IplImageWithInfo(final IplImage iplimages,final long timestamp,final long reverseTimeStamp)
        {
            iplImages =iplimages;
            timeStamp =timestamp;
            incCounter=reverseTimeStamp;
        }
    }
    
    /**
     * Counts consumer passes for the slow-start raise and goes back to 0 at 50.
     */
    int progressTemp=0;
    
    /**
     * Bounded queue between the two threads: put blocks while 12 entries are waiting, and get
     * blocks while none are.
     */
    private class IPLBuffer
    {
        private static final int      BUFFER_SIZE=12;
        private ArrayBlockingQueue<IplImageWithInfo> queue;
        
        public IPLBuffer()
        {
            queue=new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
        }
        
        public void put(final IplImageWithInfo iplImageInfo) throws InterruptedException
        {
            queue.put(iplImageInfo);
        }
        
        public IplImageWithInfo get() throws InterruptedException
        {
            return queue.take();
        }
        
        /**
         * Takes queued entries and frees their native images; it is called only when the export
         * was cancelled.
         */
        public void releaseQueue()
        {
            for (short i=0;i<queue.size();i++)
            {
                try
                {
                    final IplImageWithInfo iplImageInfo=queue.take();
                    if (iplImageInfo.iplImages!=null)
                    {
                        iplImageInfo.iplImages.release();
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    

}
