/*
 * Exports the [min, max] range of a video at a chosen speed to a new MP4 file, optionally adding
 * the source's own audio and a looped music track. onHandleIntent probes the first frame for the
 * size, prepares the recorder, then starts an ImageGrabber thread. That thread decodes, scales and
 * turns frames, rescales their timestamps by the speed and hands them over through a 12-slot
 * blocking queue, which the intent's worker thread drains into the recorder while publishing
 * progress in AppFlags. After the video come the original-audio and music passes, then cleanup, a
 * media scan and a result notification. Both threads poll AppFlags.isVideoDeleteConversionProgress
 * as a cancel flag, and releaseResource resets it, so steps that depend on a cancel must run
 * before that call.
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
import com.zaldefen.video.slow.fast.motion.mycreations.slowfast.ActivitySlowFastCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ServiceVideoSlowFast extends IntentService
{
	/**
	 * Set in the constructor so the static serviceClose can stop the running service; it holds the
	 * last instance created.
	 */
	public static ServiceVideoSlowFast serviceInstance;
	/**
	 * Shared between the ImageGrabber thread, which fills it, and onHandleIntent, which drains it.
	 */
	IPLBuffer iplBuffer;
	String inputVideoFile;
	String outputVideoFile;
	String inputAudioFile;
	String fname;
	Thread grabberThread;
	/**
	 * Output timestamp, in microseconds, of the last recorded video frame; divided by
	 * totalVideoTime to get progress.
	 */
	public static long processingFrame = 0;

	public FFmpegFrameRecorder recorder;
	
	/**
	 * One decoded frame in transit: timeStamp is its output time, and incCounter is the source
	 * time it was read at, which the consumer takes as its loop position. An entry with a null
	 * image marks a frame that couldn't be decoded or the end of decoding.
	 */
	private class IplImageWithInfo
	{
		public IplImageWithInfo(IplImage iplimages, long timestamp, long loopCounter) 
		{
			this.iplImages = iplimages;
			this.timeStamp = timestamp;
			this.incCounter = loopCounter;
		}
		IplImage iplImages;
		long timeStamp;
		long incCounter;
	}

	int orientation;

	/**
	 * Speed rounded to one decimal in onHandleIntent; the original-audio pass uses it to map the
	 * output length back to a source span.
	 */
	public static double speed = 1.0;
	
	/**
	 * Resets the static progress state, since static fields outlive an earlier instance of the
	 * service.
	 */
	public ServiceVideoSlowFast()
	{
		super("ServiceVideoProcessing");

		processingFrame = 0;
		totalVideoTime = 0;
		totalTime = 0;
		serviceInstance = this;
		
		inc = 0;
		AppFlags.vidProcess = 0;
	}
	
	/**
	 * Bounded at 12 entries: put blocks while it is full, so the decoder stays at most 12 frames
	 * ahead of the recorder, and take blocks while it is empty.
	 */
	private class IPLBuffer
	{
		private static final int BUFFER_SIZE = 12;
		private ArrayBlockingQueue<IplImageWithInfo> queue;
		
		public IPLBuffer()
		{
			this.queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
		}
		
		public void put(IplImageWithInfo iplimage) throws InterruptedException
		{
			this.queue.put(iplimage);
		}
		
		public IplImageWithInfo get( ) throws InterruptedException
		{
			return this.queue.take();
		}
		
		/**
		 * Called on cancel; takes queued entries and frees the native memory of their images.
		 */
		public void releaseQueue( )
		{
			for(short i=0; i< queue.size(); i++)
			{
				IplImageWithInfo img;
				try 
				{
					img = queue.take();
					if(img.iplImages!= null)
						img.iplImages.release();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
				
		}
	}
	
	/**
	 * Promotes the service to the foreground with a progress notification that opens
	 * ActivityProgressShow, then lets IntentService queue the intent for onHandleIntent on its
	 * worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Notification noti = new Notification(R.drawable.ic_launcher,"Video Editor", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		noti.setLatestEventInfo(this, "Video Editor", "Exporting Video...", pendingIntent);
		startForeground(4531, noti);
		return super.onStartCommand(intent, flags, startId);
	}
	
	PowerManager.WakeLock wakeLock ;
	int musicPosition = 0;
	double maxSpeed = 1.0;
	boolean flag = false;
	
	/**
	 * Runs the whole export on the IntentService worker thread; the wake lock taken here is
	 * released in releaseResource.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock= mgr.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoEditor");
		if (!wakeLock.isHeld())
		{
			wakeLock.acquire();
		}
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		this.inputVideoFile = intent.getStringExtra("videoUri");
		this.inputAudioFile = intent.getStringExtra("audioUri");
		musicPosition = intent.getIntExtra("musicPosition", 0);
		isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
		maxSpeed = intent.getDoubleExtra("speedValue", 1.0);
		OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
		AppFlags.strVidPath = this.inputVideoFile;
		
		// Scaled by 1000 to match the grabbers' microsecond timestamps, so the extras are taken as
		// milliseconds: a 10 s to 20 s range becomes 10,000,000 to 20,000,000.
		min = intent.getLongExtra("min", 0);
		max = intent.getLongExtra("max", 0);
		
		min *= 1000;
		max *=1000;
		
		// Read the first decodable frame to learn the source dimensions
		FFmpegFrameGrabber imageGrabber ;
		IplImage imageInfo=null;
		try 
		{
			
			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();

			int counter =0;
			// Up to 11 attempts to get an image. The inner loop skips frames that convert to null,
			// such as audio frames, and stops at the end of the stream or on an error. If no image
			// is found, oldWidth and oldHeight stay unchanged.
			do
			{
				imageInfo= converter.convert(imageGrabber.grab());
				while(imageInfo== null)
				{
					try
					{
						Frame f = imageGrabber.grab();
						if(f == null)
							break;
						imageInfo= converter.convert(f);
					}
					catch(Exception e)
					{
						break;
					}
				}
				if(imageInfo!=null)
				{
					oldHeight = imageInfo.height();
					oldWidth =imageInfo.width();
					
					break;
				}
				counter++;
			}
			while(counter <= 10);
			

			try 
			{
				imageGrabber.stop();
				imageGrabber.release();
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
		
		// Scale HD sources down so the shorter side becomes 640
		newHeight = oldHeight;
		newWidth = oldWidth;
		// Only sources whose shorter side is at least 720 are scaled, and the longer side keeps
		// the aspect through integer division. A 1080×1920 portrait becomes 640 wide by 1137 high
		// (1920·640/1080 = 1137.7, truncated). Equal sides are never scaled.
		if(oldHeight> oldWidth && oldWidth>=720)
		{
			newWidth =640;
			newHeight = ( oldHeight * newWidth  )/ oldWidth;	
		}
		else if(oldWidth> oldHeight && oldHeight >= 720)
		{
			newHeight =640;
			newWidth = ( oldWidth * newHeight  )/ oldHeight;
		}
		
		// Opened before prepareRecorder, because the recorder takes its audio channel count from
		// the music when one is given.
		if(this.inputAudioFile!=null)
		{
			prepareSoundGrabber();
		}
		prepareRecorder(maxSpeed);


		// Speed is rounded to one decimal, so 0.33 becomes 0.3. If the formatted text doesn't
		// parse, as with a locale's decimal comma, the value is cut to its whole part instead.
		double d = maxSpeed;
		try 
		{
			 d = Double.parseDouble(String.format("%.1f", d));
		}
		catch(Exception e)
		{
			d = (int)d;
		}
		// Expected output length: a negative speed multiplies the range by its magnitude, and a
		// positive one divides it. A 10 s range gives 20 s at 0.5 or at -2, and 5 s at 2.
		if(d <0 )
			totalTime += (max-min)*(-(d));
		else
			totalTime += (max-min)/(d);

		speed = d;
		totalVideoTime =totalTime;		
		
		// Reads the rotation again, as prepareRecorder did; it decides how ImageGrabber turns each
		// frame. If the key is absent or unparsable, orientation keeps its value.
		if (Build.VERSION.SDK_INT >= 17)
		{
			try
			{
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);
				String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				orientation = Short.parseShort(s);
			} 
			catch (Exception movieException) 
			{}
		}	
		
		iplBuffer = new IPLBuffer();
		
		// Starts the producer thread, which opens its own grabber on the video and seeks to min;
		// this thread then consumes its queue.
		grabberThread=new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();

		IplImageWithInfo iplImageInfo = null;
		int nullcounter = 0;

		try
		{
			Thread.sleep(30);
		}
		catch (InterruptedException e1)
		{
		}

		// i follows the source time of each entry taken, so the loop ends once the producer
		// reports reaching max, or on cancel. Each pass sleeps 20 ms before blocking on the queue.
		long i =min;
		while (i<max && !AppFlags.isVideoDeleteConversionProgress)
		{
			try 
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e2)
			{}
			try
			{
				iplImageInfo=iplBuffer.get();
				
				if(iplImageInfo.iplImages!=null)
				{	
					nullcounter=0;
					// The frame is recorded at its rescaled time, and then its native image is
					// freed.
					i = iplImageInfo.incCounter;
					recorder.setTimestamp(iplImageInfo.timeStamp);
					recorder.record(converter.convert(iplImageInfo.iplImages));
					iplImageInfo.iplImages.release();
					processingFrame = iplImageInfo.timeStamp;	
				}
				else
				{
					// Ten null entries in a row end the video phase; a single one still moves i
					// forward.
					nullcounter++;
					if(nullcounter >=10)
					{
						break;
					}
					i = iplImageInfo.incCounter;
				}

				// Percent of the expected output written, kept to one decimal: 5,000,000 of
				// 20,000,000 µs gives 25.0, published as 25.
				double progressCalc = (double)processingFrame*100/(totalVideoTime);
				
				try 
				{
					progressCalc = Double.parseDouble(String.format("%.1f", progressCalc));
				}
				catch(Exception e)
				{
					progressCalc = (int)progressCalc;
				}
				
				AppFlags.vidProcess = 0;
				inc = (int) progressCalc;

				// progressVal is set only when the value is not below the last one, so the shown
				// progress never steps back.
				if(prevProgress<=inc)
				{
					AppFlags.progressVal = inc;
					prevProgress = inc;
				}	
				// Every 50 entries, while both values are below 8, prevProgress rises by one; this
				// also raises the floor that later values must reach before progressVal changes
				// again.
				progressTemp++;
				if(progressTemp==50)
				{
					if(prevProgress<8 && inc <8 )
					{
						prevProgress++;
						inc = prevProgress;
					}	
					progressTemp=0;
				}
			}

			catch (InterruptedException e)
			{
				e.printStackTrace();
				System.gc();
			}
			catch (FrameRecorder.Exception e)
			{
				// A failed record still frees the frame's native image.
				if(iplImageInfo.iplImages!=null)
					iplImageInfo.iplImages.release();
				e.printStackTrace();
				System.gc();
			}
			finally
			{
				// inc stays 0 until progress reaches 10, so each early iteration triggers a
				// collection.
				if(inc%10==0)
					System.gc();
			}
		}
		System.gc();
		// Copy the source's own audio for the exported range
		try 
		{
			// Runs only if the source's audio was requested and the export wasn't cancelled. The
			// grabber seeks to min and copies audio frames until the source span that maps to the
			// written output is covered.
			if(isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) 
			{
				com.fenrevel.videoeditornew.FFmpegFrameGrabber grabber = new com.fenrevel.videoeditornew.FFmpegFrameGrabber(inputVideoFile);
				try 
				{
					grabber.start();
				} 
				catch (FrameGrabber.Exception e1)
				{
					e1.printStackTrace();
				}
				try
				{
					if(min>0)
					{
					grabber.setTimestamp(min);
					}
				}
				catch (FrameGrabber.Exception e2) 
				{}
				long endpos = 0;
				// Source span of the output: 20 s written at speed 0.5 covers 10 s of source, so
				// endpos lies 10 s past the seek point, while a negative speed divides instead.
				// The loop also stops at the stream's length.
				if(d <0 )
					endpos = (long)((recorder.getTimestamp()/(-1*speed))+grabber.getTimestamp());
				else
					endpos = (long)((recorder.getTimestamp()*speed)+grabber.getTimestamp());
				long tot = grabber.getLengthInTime();
				while ( grabber.getTimestamp() <=endpos  && grabber.getTimestamp() < tot) 
				{
					try
					{
						if (!AppFlags.isVideoDeleteConversionProgress) 
						{
							Frame f = grabber.grabFrame();
							// Only frames without an image are written, so the source's video
							// frames are skipped here.
							if(f.image == null)
							{
								recorder.record(f);
								AppFlags.vidProcess = 1;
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
					catch (Exception e1)
					{
						break;
					}
				}
				try 
				{
					grabber.stop();
					grabber.release();
				}
				catch (FrameGrabber.Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e1)
		{
		}		



		// Mix in the chosen music, looping it until the video length is covered
		if(this.inputAudioFile !=null)
		{
			try
			{
			boolean musicSetData=true;
			long currentTime = 0;
			long startSoundPos=0, endSoundPos=0, streamDuration=0;
			// Each pass reopens the music file, skips to musicPosition, and records until the
			// track ends or the video length is reached. currentTime adds up what was played. For
			// example, an 8 s track under a 20 s video runs three passes. A pass that adds nothing
			// ends the loop.
			do
			{
				// Closes the previous pass's grabber, so the reopened one starts again from the
				// beginning of the music file.
				if(this.inputAudioFile !=null && soundGrabber!=null)
				{
					try {
					    soundGrabber.stop();
					    soundGrabber.release();
					    soundGrabber=null;
					    System.gc();
				    }
					catch(FrameGrabber.Exception e)
					{
						
					}
				}
				prepareSoundGrabber();
				
				// Skips ahead by decoding until the timestamp passes musicPosition times 1000.
				// More than ten null frames in a row stop the skip. startSoundPos keeps the
				// timestamp reached.
				if(musicPosition>0)
				{
					Frame f;
					long timestamp=0;
					int counter=0;
					while(	(musicPosition*1000)>timestamp)
					{
						f = soundGrabber.grabFrame();
						timestamp = soundGrabber.getTimestamp();
						if(f!=null)
						{
							counter=0;
							continue;
						}
						counter++;
						if(counter>10)
						{
							break;
						}
					}
					startSoundPos = timestamp;
				}
				// Set on the first pass only: the music's length, and the output's current length,
				// which the music must cover.
				if(musicSetData)
				{
					endSoundPos = soundGrabber.getLengthInTime();
					streamDuration=recorder.getTimestamp();
					musicSetData=false;
				}
				int error=0;
				// Time played in earlier passes plus this pass so far must stay within
				// streamDuration. With streamDuration at 20 s and 16 s already played, a pass
				// stops about 4 s into the track.
				while((soundGrabber.getTimestamp()+ (currentTime)-startSoundPos) <= streamDuration && soundGrabber.getTimestamp()< endSoundPos
						&& !AppFlags.isVideoDeleteConversionProgress)
				{
					try
					{
						Frame f = soundGrabber.grabFrame();
						if(f.image == null)
						{
							recorder.record(f);
						}
					}
					catch (FrameRecorder.Exception e)
					{
						e.printStackTrace();
						// A recorder or grabber failure releases the recorder, the grabbers and
						// the wake lock, and ends this pass.
						releaseResource();
						break;
					}
					catch (FrameGrabber.Exception e)
					{
						e.printStackTrace();
						releaseResource();
						break;
					}
					catch (Exception e1)
					{
						// Other exceptions, such as a null frame, are skipped twice per pass; the
						// third one ends the pass.
						error++;
						if(error<=2)
							continue;
						
						break;
					}
				}
				
				currentTime = currentTime + (soundGrabber.getTimestamp()-startSoundPos);
			}
			while(currentTime <= streamDuration && soundGrabber.getTimestamp() > startSoundPos && !AppFlags.isVideoDeleteConversionProgress);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			
		}	
		
		// On cancel the partial output is removed from the media store and from storage; this must
		// run before releaseResource clears the flag.
		try
		{		
			if(AppFlags.isVideoDeleteConversionProgress)
			{
				deleteFileFromSDCard(AppFlags.strname);
			}

		}
		catch (Exception e)
		{}
		if(AppFlags.isVideoDeleteConversionProgress)
			iplBuffer.releaseQueue();
		AppFlags.isVideoConversionProgress=false;
		try
		{
			scanMediaCard();
		}
		catch (Exception e)
		{}
		String str;
		if(AppFlags.isVideoDeleteConversionProgress)
			str="Exporting video Cancel";
		else
			str="Export Successful";
		// The result notification uses id 1. It is posted, rebuilt with a tap target that opens
		// the creations screen above MainActivity, posted again, and then cancelled.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor").setContentText(str);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.notify(1, mBuilder.build());

		mBuilder.setContentText(str).setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);

		Intent resultIntent = new Intent(this, ActivitySlowFastCreations.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder .getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(1, mBuilder.build());
		mNotifyMgr.cancel(1);

		// Stopping the recorder here completes the output file, and the scan after it registers
		// the file in its final state.
		releaseResource();
		try
		{
			scanMediaCard();
		}
		catch (Exception e)
		{
		}
	}	

	File dir;
	/**
	 * Picks the output folder from the unrounded speed: below 1 goes to SlowMotion, above 1 to
	 * FastMotion, and anything else to NormalMotion, so 1.04 goes to FastMotion even though it
	 * rounds to 1.0. The file is named by the current time and saved in AppFlags.strname. A probe
	 * frame, scaled the way ImageGrabber scales frames, fixes the recorder's size.
	 */
	private void prepareRecorder(double speedVal) 
	{

		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
		dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();

		file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion";
		dir = new File(file_path);
		if (!dir.exists())
			dir.mkdirs();

		if (speedVal <1) 
		{
			file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/SlowMotion";
			dir = new File(file_path);
			if (!dir.exists())
				dir.mkdirs();
		}
		else if (speedVal >1)
		{
			file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/FastMotion";
			dir = new File(file_path);
			if (!dir.exists())
				dir.mkdirs();
		}
		else 
		{
			file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/SlowFastMotion/NormalMotion";
			dir = new File(file_path);
			if (!dir.exists())
				dir.mkdirs();
		}
		this.outputVideoFile = dir.getAbsolutePath() + "/CE_Video_"+System.currentTimeMillis()+".mp4";
		AppFlags.strname = outputVideoFile;

		FFmpegFrameGrabber grabber = null;
		if (Build.VERSION.SDK_INT >= 17)
		{
			try
			{
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);
				String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				orientation = Short.parseShort(s);
			}
			catch (Exception movieException)
			{}
		}	
		try
		{
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			grabber = new FFmpegFrameGrabber(inputVideoFile);
			grabber.start();
			
			IplImage iplImage= converter.convert(grabber.grab());
			while(iplImage== null)
			{
				Frame f = grabber.grab();
				if(f == null)
					break;
				iplImage= converter.convert(f);
			}
			
			// Same scaling as the producer applies, so the recorder's size matches the frames it
			// will receive.
			if( iplImage!=null && (oldHeight != newHeight || oldWidth != newWidth)) 
			{
				IplImage resizeImage = IplImage.create(newWidth, newHeight,iplImage.depth(), iplImage.nChannels());
				opencv_imgproc.cvResize(iplImage, resizeImage);
				iplImage = resizeImage;
			}
			
			imageWidth = iplImage.width();
			imageHeight = iplImage.height();
			
			// Frames at 90 or 270 leave ImageGrabber transposed, so width and height swap here,
			// while at 0 and 180 they keep the source shape. The audio channel count comes from
			// the music if given, and from the video otherwise.
			if (orientation == 0 || orientation == 180) 
			{
				if (this.inputAudioFile == null)
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,grabber.getAudioChannels());
				else
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
			} 
			else 
			{
				if (this.inputAudioFile == null)
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,grabber.getAudioChannels());
				else
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
			}
			FFmpegLogCallback.set();
			// MPEG-4 video at 3 Mbit/s and 30 fps; each frame's time is set explicitly before it
			// is recorded.
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(3000000);
			recorder.setFrameRate(30);
			recorder.start();
		} 
		catch (FrameRecorder.Exception e)
		{
			e.printStackTrace();
			// No recorder to write to: the export ends as cancelled.
			AppFlags.isVideoDeleteConversionProgress = true;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		}
		finally
		{
			if (grabber != null) 
			{
				try 
				{
					grabber.stop();
					grabber.release();
				}
				catch (FrameGrabber.Exception e2)
				{
					e2.printStackTrace();
				}

			}
		}
	}
	
	public FFmpegFrameGrabber imageGrabber;
	public FFmpegFrameGrabber soundGrabber;

	/**
	 * Opened by the ImageGrabber thread. If start fails, the grabber is left assigned but not
	 * started, and the error is only printed.
	 */
	private void prepareImageGrabber()
	{
		try 
		{
			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();
		}
		catch (FrameGrabber.Exception e) 
		{
			e.printStackTrace();
		}
	}

	int imageWidth;
	int imageHeight;
	/**
	 * totalVideoTime is the expected output length in microseconds, the divisor for progress, and
	 * totalTime accumulates it. inc is the last whole progress percentage.
	 */
	static long totalVideoTime=0;
	static long totalTime = 0;
	static int inc=0;
	
	/**
	 * Releases the wake lock, the music grabber and the recorder, then resets the AppFlags state,
	 * including the cancel flag. It can run twice in one export: from the music loop on failure,
	 * and at the end.
	 */
	private void releaseResource()
	{
		try 
		{
			if (wakeLock.isHeld()) 
			{
				wakeLock.release();
			}
			if(this.inputAudioFile !=null && soundGrabber!=null)
			{
				soundGrabber.stop();
				soundGrabber.release();
			}
			System.gc();
			if (recorder != null)
			{
				recorder.stop();
				recorder.release();
			}
		}
		catch (FrameGrabber.Exception e)
		{
		}
		catch (FrameRecorder.Exception e)
		{
		}
		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.frameValue = 24;
		AppFlags.vidProcess = 0;
	}
	
	/**
	 * Asks the media scanner to index the output file; its callback clears the in-progress flag
	 * again.
	 */
	private void scanMediaCard()
	{
		try
		{
			MediaScannerConnection.scanFile(  getApplicationContext(), 
					new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener()
			{
				public void onScanCompleted(String path, Uri uri) 
				{
					AppFlags.isVideoConversionProgress=false;
				}
			});
		}
		catch (Exception e1)
		{}
	}

	private void prepareSoundGrabber()
	{
		try 
		{
			soundGrabber = new FFmpegFrameGrabber(this.inputAudioFile);
			soundGrabber.start();
		}
		catch (FrameGrabber.Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the last instance created.
	 */
	public static void serviceClose()
	{
		serviceInstance.stopSelf();
	}
	
	/**
	 * Removes the media store row whose data path is f, deletes the file, then rescans the path on
	 * a new thread.
	 */
	private void deleteFileFromSDCard(String f)
	{
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{f});
		File file = new File(f);
		if (file != null && file.exists())
		{
		    file.delete();  
		}
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				MediaScannerConnection.scanFile(  getApplicationContext(), 
						new String[]{f}, null, new MediaScannerConnection.OnScanCompletedListener()
				{
					public void onScanCompleted(String path, Uri uri) 
					{
						
					}
				});
			}
		};

		Thread mythread = new Thread(r);
		mythread.start();
	}

	/**
	 * Deletes children before the directory itself, depth first. Any exception, such as listFiles
	 * returning null, is swallowed and stops that branch.
	 */
	void DeleteRecursive(File fileOrDirectory)
	{
		try{
			if (fileOrDirectory.isDirectory())
			{
				for (File child : fileOrDirectory.listFiles())
				{
					DeleteRecursive(child);
				}
			}	
			fileOrDirectory.delete();
		}catch (Exception e) {
		}
		
	}
	
	// Decodes, resizes and orients frames on a background thread and feeds them to the buffer
	private class ImageGrabber implements Runnable
	{
		public ImageGrabber(IPLBuffer iplBuffer) 
		{
			this.iplBuffer = iplBuffer;
		}
		IPLBuffer iplBuffer;
		@Override
		public void run() 
		{
			long prevTimeStamp = 0;
			long timestampImg = 0;
			IplImage iplImage;
			IplImage resizeImage = null;
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			int nullCounter=0;
			prepareImageGrabber();
			
			try 
			{
				Thread.sleep(40);
			} 
			catch (InterruptedException e2)
			{
				e2.printStackTrace();
			}
			try
			{
				long startTime=min;
				if(startTime!=0 && startTime>0)
				
					imageGrabber.setTimestamp(startTime);
			}
			catch (FrameGrabber.Exception e1) 
			{}
			catch (Exception e1) 
			{}

			long i =min;
			long endTime=max;
			double d = maxSpeed;
			try 
			{
				 d = Double.parseDouble(String.format("%.1f", d));
			}
			catch(Exception e)
			{
				d = (int)d;
			}
			while (i<endTime && !AppFlags.isVideoDeleteConversionProgress)
			{
				try
				{
					Frame f=null;
					try
					{

						// A failed grab is retried once; a second failure goes to the outer
						// handler.
						f = imageGrabber.grab();
					}
					catch (FrameGrabber.Exception e) 
					{
						f = imageGrabber.grab();
					}
					// Frames with audio channels are skipped without counting toward the null
					// limit.
					if(f!=null && f.audioChannels<1)
					{
						iplImage=converter.convert(f);

						if(iplImage!=null && (oldHeight != newHeight || oldWidth != newWidth)) 
						{
							resizeImage = IplImage.create(newWidth, newHeight,iplImage.depth(), iplImage.nChannels());
							opencv_imgproc.cvResize(iplImage, resizeImage);
							iplImage = resizeImage;
						}

						timestampImg=(imageGrabber.getTimestamp());
						i=timestampImg;
						
						// Output time from source time: a frame at 13 s with min at 10 s becomes 6
						// s at speed 0.5 (3 s / 0.5) and 6 s at -2 (3 s × 2). Negative results are
						// clamped to 0.
						if(d <0 )
							timestampImg  = (long) ((timestampImg - min)*(-(d)));
						else
							timestampImg  = (long) ((timestampImg - min)/(d));

						
						if(timestampImg<0)
							timestampImg =0;
						if(iplImage!=null)
						{
							nullCounter =0;
							IplImage transposeImg;

							try
							{

								transposeImg=IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
							}
							catch(OutOfMemoryError e)
							{
								System.gc();
								transposeImg=IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
							}

							// Transpose, then flip: flip code 0 (around the x-axis) gives a
							// quarter turn counter-clockwise, used for 270, and code 1 gives a
							// quarter turn clockwise, used otherwise.
							opencv_core.cvTranspose(iplImage, transposeImg);

							if ( orientation ==270 )
							{
								opencv_core.cvFlip(transposeImg, transposeImg, 0);
							} 
							else
							{ 
								opencv_core.cvFlip(transposeImg, transposeImg, 1);
							}
							if (orientation!=0 && orientation!= 180)
							{

								// Blocks while the queue is full. The scaled copy is freed after
								// the hand-off, since the queued entry holds the turned image.
								iplBuffer.put(new IplImageWithInfo(transposeImg, (prevTimeStamp + timestampImg),i ));
								
								try{
									if(resizeImage!=null)
										resizeImage.release();
								}
								catch(Exception e)
								{}

							}
							else
							{
								
								// For 0 and 180 the quarter turn is undone: transposing back and
								// flipping around the x-axis restores the frame for 0, while
								// flipping around the y-axis gives a half turn for 180.
								IplImage nonTransposeImage=IplImage.create(transposeImg.height(), transposeImg.width(), transposeImg.depth(), transposeImg.nChannels());

								opencv_core.cvTranspose(transposeImg,  nonTransposeImage);

								if (orientation==180) 
								{ 
									opencv_core.cvFlip(nonTransposeImage, nonTransposeImage, 1);
								} 
								else 
								{
									opencv_core.cvFlip(nonTransposeImage, nonTransposeImage, 0); 
								}

								iplBuffer.put(new IplImageWithInfo(nonTransposeImage, (prevTimeStamp + timestampImg),i ));

								transposeImg.release();
								try{
									if(resizeImage!=null)
										resizeImage.release();
								}
								catch(Exception e)
								{}
							}
						}
						else
						{
							// An image that doesn't convert queues a null entry carrying i, so the
							// consumer still advances.
							nullCounter++;
							iplBuffer.put(new IplImageWithInfo(null,0, i ));
							if(nullCounter >=10)
							{
								break;
							}
						}
					}
					else if(f==null)
					{
						nullCounter++;
						iplBuffer.put(new IplImageWithInfo(null,0, i ));
						if(nullCounter >=10)
						{
							break;
						}
					}

				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (FrameGrabber.Exception e)
				{
					// A second grab failure in a row queues the end marker, which ends the
					// consumer's loop, and ends decoding.
					try
					{
						iplBuffer.put(new IplImageWithInfo(null,0, endTime ));
					}
					catch (InterruptedException e1)
					{}
					e.printStackTrace();
					break;
				}
			}
			// On cancel the consumer may be waiting on an empty queue: the end marker frees it.
			if(AppFlags.isVideoDeleteConversionProgress)
				iplBuffer.queue.offer(new IplImageWithInfo(null,0, endTime ));
			try
			{
				imageGrabber.stop();
				imageGrabber.release();
			}
			catch (FrameGrabber.Exception e) 
			{
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Source and scaled frame sizes, set in onHandleIntent before the producer starts and read by
	 * both threads.
	 */
	int oldHeight=0, oldWidth=0, newHeight=0, newWidth=0;
	
	boolean isOrignalSound=false;
	/**
	 * Range bounds, in microseconds once onHandleIntent scales them.
	 */
	long min =0;
	long max =0;
	
	/**
	 * Progress state: progressTemp counts entries toward 50, and prevProgress is the last value
	 * published.
	 */
	int progressTemp = 0;
	int prevProgress=0;
}
