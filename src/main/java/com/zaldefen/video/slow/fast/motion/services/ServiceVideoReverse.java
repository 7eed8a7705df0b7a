/*
 * Reverses a trimmed section of a video and exports it as an MP4 from a foreground IntentService,
 * then appends audio from the source or from a separate file. onHandleIntent first probes the
 * spacing of frames near the cut end to size a backward window and a downscale, then opens the
 * recorder and starts an ImageGrabber thread. That thread walks the cut backward one window at a
 * time, rotates each frame and hands batches through the four-slot blocking IPLBuffer. The service
 * thread records each batch from its last frame to its first and skips timestamps it has already
 * written. The two threads share grabFlag, prevfrmTime, frameBackCounter, difFrame and the target
 * size, and both read the cancel flag in AppFlags.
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
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter.ToIplImage;

public class ServiceVideoReverse extends IntentService
{
	/**
	 * Cut bounds in microseconds, derived from startCut and endCut.
	 */
	long min,max;
	int orientation;
	File dir;
	/**
	 * Cut bounds in milliseconds from the "min" and "max" extras; they are multiplied by 1000
	 * wherever they are compared with grabber timestamps, which are in microseconds.
	 */
	long endCut,startCut;
	Handler handler = new Handler();
	IPLBuffer iplBuffer;
	Thread grabberThread;
	/**
	 * Distance in microseconds from the cut start to the most recently recorded frame; it shrinks
	 * as recording moves backward and drives the progress value.
	 */
	public static long processingFrame;
	static long totalVideoTime = 0,totalTime = 0;
	/**
	 * Width in microseconds of each backward grab window; onHandleIntent replaces it with a
	 * multiple of difFrame before the grabber thread starts.
	 */
	long frameBackCounter = 500000;
	public FFmpegFrameRecorder recorder;
	public FFmpegFrameGrabber imageGrabber,soundGrabber;
	private boolean isOriginalAudio;
	String inputVideoFile;
	String inputAudioFile;
	String outputVideoFile;
	PowerManager.WakeLock wakeLock;
	int musicPosition = 0,imageWidth,imageHeight;
	public static ServiceVideoReverse serviceInstance;
	static int inc = 0;
	/**
	 * Timestamps collected by the probe near the cut end; cleared once difFrame is taken from
	 * them.
	 */
	List<Long> frmTime = new ArrayList<Long>();
	/**
	 * Timestamps already recorded. It is synchronized because the service thread adds to it while
	 * the grabber thread calls contains on it.
	 */
	List<Long> prevfrmTime = Collections.synchronizedList(new ArrayList<Long>());
	int countSkipFrame = 0;
	/**
	 * difFrame is the gap in microseconds between the last two probed frames, and it also sets the
	 * fake per-frame step in the grabber's counters.
	 */
	long lstframetime = 0,difFrame = 0;
	/**
	 * The grabber loop runs while grabFlag is true; the grabber clears it on reaching the cut
	 * start and the service clears it on cancel. recordFlag ends the consumer loop when the end
	 * marker arrives.
	 */
	boolean grabFlag = true,recordFlag = true;
	/**
	 * Timestamp of the last recorded frame; only strictly earlier frames are recorded after it,
	 * which keeps the output in descending source time.
	 */
	long prevFramePos = 0;
	boolean prevFrameSetFlag = true;
	/**
	 * Source frame size found by the probe and the downscaled size the grabber and recorder use;
	 * the two pairs are equal when no downscale applies.
	 */
	int oldH = 0,oldW = 0;
	int newH = 0,newW = 0;
	
	/**
	 * Static state is reset here because it outlives a single run; serviceInstance lets serviceClose
	 * stop the running instance.
	 */
	public ServiceVideoReverse() 
	{
		// The string passed to super names the IntentService worker thread.
		super("ServiceVideoCreater");
		processingFrame = 0;
		totalVideoTime = 0;
		totalTime = 0;
		serviceInstance = this;
		inc = 0;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// The notification goes up before the intent is queued, so the service runs in the
		// foreground while onHandleIntent works on the worker thread.
		Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
		notification.setLatestEventInfo(this, "Video Editor","Exporting Video...",pendingIntent);
		startForeground(9953, notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the device awake during the export; releaseResource lets it go.
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoEditor");
		if(wakeLock.isHeld() == false)
		{
			wakeLock.acquire();
		}

		orientation = intent.getIntExtra("orientation", 0);
		inputAudioFile = intent.getStringExtra("audioUri");
		inputVideoFile = intent.getStringExtra("videoUri");
		isOriginalAudio = intent.getBooleanExtra("isOriginal", false);
		musicPosition = intent.getIntExtra("musicPosition",0);
		startCut = intent.getLongExtra("min",0);
		endCut = intent.getLongExtra("max",0);
		
		ToIplImage converter = new ToIplImage();
		
		//Calculate the time difference between frames near the end of the cut
		
		AppFlags.strVidPath = inputVideoFile;
		long videoTimeStamp  = 0;
		long endCut = this.endCut;
		try
		{
			// Example: endCut 10000 ms puts videoTimeStamp at 9,500,000 µs. The grabber then seeks
			// to 9,800,000 and the loop reads until a timestamp reaches 10,000,000.
			videoTimeStamp = (endCut-500)*1000;
			int missCntr = 0;
			long longestFrameTime = 0;
			FFmpegFrameGrabber	probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
			probeGrabber.start();
			probeGrabber.setTimestamp((this.endCut-200)*1000);
			
			while(videoTimeStamp < this.endCut*1000)
			{
				Frame f =  probeGrabber.grab();
				IplImage frame = converter.convert(f);
				videoTimeStamp = probeGrabber.getTimestamp();
				if(frame != null)
				{
					videoTimeStamp = probeGrabber.getTimestamp();
					frmTime.add(videoTimeStamp);
					longestFrameTime = videoTimeStamp;
				
					missCntr = 0;
					oldH = frame.height();
					oldW = frame.width();
				}
				else
				{
					missCntr++;
					// More than 15 consecutive frames that fail to convert end the probe, so a
					// stream that stops early cannot keep the loop spinning.
					if(missCntr > 15)
						break;
				}
			}
			// Each pass overwrites difFrame, so it ends as the gap between the last two probed
			// frames; for 9,833,333 and 9,866,666 it becomes 33,333. With fewer than two frames it
			// stays 0.
			for(int i=0;i<frmTime.size()-1;i++)
				difFrame = frmTime.get(i+1) - frmTime.get(i);
			lstframetime = longestFrameTime;
			frmTime.clear();
			// Sources 720 or more pixels high get a window of 6 frame gaps, others 10; 33,333
			// gives 199,998 or 333,330 µs. A zero or negative result falls back to 200,000.
			frameBackCounter = difFrame*10;
			if(oldH >= 720)
				frameBackCounter = difFrame*6;
			else
				frameBackCounter = difFrame*10;
			if(frameBackCounter <= 0)
				frameBackCounter = 200000;
			
			try
			{
		    	probeGrabber.stop();
		    	probeGrabber.release();
		    }
			catch (org.bytedeco.javacv.FrameGrabber.Exception e) { e.printStackTrace(); }
			System.gc();
		}
		catch(org.bytedeco.javacv.FrameGrabber.Exception e){e.printStackTrace();}
	    System.gc();
	    
	    // The shorter side is scaled to 640 only when it is at least 720. For 1920x1080, newH
	    // becomes 640 and newW becomes 1920*640/1080, which integer division turns into 1137.
	    newH = oldH;
	    newW = oldW;
	    if(oldH > oldW && oldW >= 720)
		{
			newW = 640;
			newH = (oldH*newW)/oldW;
		}
		else if(oldW > oldH && oldH >= 720)
		{
			newH = 640;
			newW = (oldW*newH)/oldH;
		}
		// soundGrabber has to be open before prepareRecorder, which takes its audio channel count.
		if(inputAudioFile != null)
			prepareSoundGrabber();
		prepareRecorder();
		
		
		// The body runs at most once, and not at all if the export was already cancelled. Example:
		// a cut from 2000 to 10000 ms gives totalTime 8,000,000 µs.
		for(int i=0;i<1;i++)
		{
			if(AppFlags.isVideoDeleteConversionProgress == true)
				break;
			min = startCut;
			max = endCut;
			min = min * 1000 ;
			max = max * 1000;
			totalTime = (max - min);
		}
		totalVideoTime = totalTime;
		
		// The rotation tag, when it parses, replaces the orientation extra; a missing tag throws
		// on parse and the extra is kept.
		if (android.os.Build.VERSION.SDK_INT >= 17)
		{
			try
			{
			    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			    mediaMetadataRetriever.setDataSource(inputVideoFile);     
			    String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			    orientation = Short.parseShort(s);
			}
			catch (Exception e) {}
		}
		
		
		iplBuffer = new IPLBuffer();
		// The grabber thread produces batches and this thread consumes them. Because the buffer
		// holds only four batches, the grabber blocks when recording falls behind.
		grabberThread= new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();
		
		try 
		{
			Thread.sleep(30);
		} catch (InterruptedException e1) {}
		
		int nullcounter = 0;
		while( recordFlag ==true && AppFlags.isVideoDeleteConversionProgress == false)
		{
			try 
			{
				Thread.sleep(60);
			} catch (InterruptedException e) {}
			try 
			{
				IplImageWithInfo iplImageWithInfo = iplBuffer.get();
				// Matches the end marker the grabber puts after its loop: one null image with
				// timestamp 0 and counter 0.
				if(iplImageWithInfo.iplImages.size() == 1 && iplImageWithInfo.timeStampFrame.get(0) == 0 &&
						iplImageWithInfo.iplImages.get(0) == null && iplImageWithInfo.incCounter.get(0) == 0)
				{
					recordFlag = false;
					break;
				}
				int skpframe = 0;
				// A batch holds one window's frames in forward decode order, so walking it from
				// the end emits frames in descending time. Windows overlap, so the prevfrmTime
				// check releases frames that were already written.
				for(int z=iplImageWithInfo.iplImages.size()-1;z>=0;z--)
				{
					if(AppFlags.isVideoDeleteConversionProgress == true)
						break;
					if(iplImageWithInfo.iplImages.get(z) != null)
					{
						nullcounter = 0;
						if(prevfrmTime.contains(iplImageWithInfo.timeStampFrame.get(z)))
						{
							iplImageWithInfo.iplImages.get(z).release();
							
							skpframe++;
							if(skpframe % 10 == 0 )
							{
								System.gc();
							}
						}
						else
						{
							if(prevFrameSetFlag)
							{
								// On the first recorded frame the position is set 100 µs above
								// that frame, so the check below lets it through.
								prevFramePos = iplImageWithInfo.timeStampFrame.get(z)+ 100;
								prevFrameSetFlag = false;
							}
							if(prevFramePos > iplImageWithInfo.timeStampFrame.get(z))
							{
								recorder.record(converter.convert(iplImageWithInfo.iplImages.get(z)));
								prevfrmTime.add((iplImageWithInfo.timeStampFrame.get(z)));
								iplImageWithInfo.iplImages.get(z).release();
								// Example: a frame at 6,000,000 µs with startCut 2000 gives
								// processingFrame 4,000,000.
								processingFrame = iplImageWithInfo.timeStampFrame.get(z) - (startCut*1000);
								prevFramePos = iplImageWithInfo.timeStampFrame.get(z);
								
								
								
								// Trims the recorded-timestamp list once it holds 6000 entries, so
								// contains calls on both threads do not scan an ever-growing list.
								try{if(prevfrmTime.size() >= 6000) {for(int h=0;h<200;h++) prevfrmTime.remove(h);}} catch(Exception e){}
							}
							else
							{
								iplImageWithInfo.iplImages.get(z).release();
							}
						}
					}
					else
					{
						nullcounter++;
						// nullcounter is declared outside the loop and reset only by a real image,
						// so a run of nulls counts across batches. Five in a row end the current
						// batch early.
						if(nullcounter > 4)
						{
							break;
						}
					}
				}
				// Example: 2,000,000 left of 8,000,000 gives 25.0, so inc becomes 75. As recording
				// moves backward inc rises toward 100. Where String.format writes a decimal comma,
				// parsing throws and the value is truncated instead.
				double progressCalc = ((double)processingFrame*100.0)/(double)totalVideoTime;
				try
				{
					progressCalc = Double.parseDouble(String.format("%.1f", progressCalc));
				}
				catch(Exception e)
				{
					progressCalc = (int)progressCalc;
				}
				inc = (int) (100.0 - progressCalc);
				if(inc % 10 == 0)
				{
					System.gc();
				}
				AppFlags.progressVal = inc;
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
				System.gc();
			}
			catch (org.bytedeco.javacv.FrameRecorder.Exception e)
			{
				e.printStackTrace();
				System.gc();
			}
			finally
			{
				if(inc % 10 == 0)
				{
					System.gc();
				}
			}
		}
		System.gc();
		
		try
		{
			// Audio from the source is appended after the video. du is the recorder's current
			// timestamp plus the seek position, so about one video length of audio is read from
			// "startTime" onward.
			if(isOriginalAudio == true && AppFlags.isVideoDeleteConversionProgress == false)
			{
				FFmpegFrameGrabber tempGrabber =  new FFmpegFrameGrabber(inputVideoFile);
				try
				{
					tempGrabber.start();
				}
				catch (org.bytedeco.javacv.FrameGrabber.Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					// "startTime" is in milliseconds and is scaled to the grabber's microseconds;
					// 0 or less leaves the grabber at the stream start.
					long val = intent.getLongExtra("startTime", 0);
					if(val > 0)
					{
						val = val * 1000;
						tempGrabber.setTimestamp(val);
					}
				}
				catch(org.bytedeco.javacv.FrameGrabber.Exception e){}
				long du = recorder.getTimestamp()+tempGrabber.getTimestamp();
				long duration = tempGrabber.getLengthInTime();
				while (tempGrabber.getTimestamp()<=du && tempGrabber.getTimestamp()<duration)
				{
					if(AppFlags.isVideoDeleteConversionProgress == true)
						break;
					try 
					{
						Frame soundFrame = tempGrabber.grabFrame();
						// Only frames without an image are written, so video frames from the same
						// grab are dropped.
						if (soundFrame.image==null)
								recorder.record(soundFrame);
					}
					catch(org.bytedeco.javacv.FrameGrabber.Exception e)
					{
						break;
					}
					catch(Exception e)
					{
						break;
					}
				}
				try
				{
					tempGrabber.stop();
					tempGrabber.release();
				}
				catch (org.bytedeco.javacv.FrameGrabber.Exception e){e.printStackTrace();}
			}
		}
		catch (Exception e) {}
			
		//MAIN MUSIC LOOP
		if(inputAudioFile != null)
		{
			try
			{
				
				// Skips the music forward to musicPosition, in milliseconds. More than 10
				// consecutive null frames end the skip early.
				if(musicPosition > 0)
				{
					int nullCount = 0;
					long ts = 0;
					while(true)
					{
						if(musicPosition*1000 > ts)
						{
							Frame f = soundGrabber.grabFrame();
							ts = soundGrabber.getTimestamp();
							if(f == null)
							{
								nullCount++;
								if(nullCount > 10)
									break;
							}
							else 
							{
								nullCount = 0;
							}
						}
						else
							break;
					}
				}
				int incrCounter = 0;
				long duration = soundGrabber.getLengthInTime();
				// As with the source audio, the music is bounded by the recorded video length and
				// by the music's own length.
				long du = recorder.getTimestamp() + soundGrabber.getTimestamp();
				while (soundGrabber.getTimestamp()<=du && soundGrabber.getTimestamp()<duration)
				{
					try 
					{
						if(AppFlags.isVideoDeleteConversionProgress == true)
							break;
						Frame soundFrame = soundGrabber.grabFrame();
						if (soundFrame.image==null)
								recorder.record(soundFrame);
					}catch(org.bytedeco.javacv.FrameRecorder.Exception e)
					 {
						e.printStackTrace();
						releaseResource();
						break;
					} catch(org.bytedeco.javacv.FrameGrabber.Exception e) {
						e.printStackTrace();
						releaseResource();	
						break;
					}
					catch(Exception e)
					{
						// Any other exception, such as the NullPointerException when grabFrame
						// returns null at the end, is tolerated twice; the third one ends the
						// loop.
						incrCounter++;
						if(incrCounter > 2)
							break;
					}
				}
			}
			catch (Exception e) {	}
		}
		// On cancel, the grabber thread is told to stop and queued batches are released so their
		// native images are freed; that also frees a grabber waiting to put.
		if(AppFlags.isVideoDeleteConversionProgress == true)
		{
			// On cancel the grabber thread is told to stop. Draining the queue also frees a
			// grabber that is blocked on put.
			grabFlag = false;
			iplBuffer.releaseQueue();
		}
		// Stopping the recorder here finalizes the output file before the notification and the
		// media scan.
		releaseResource();
		AppFlags.isVideoConversionProgress = false;
		
		String msg = "Export Successful";
		if(AppFlags.isVideoDeleteConversionProgress == true)
		{
			msg = "Exporting video Cancel";
		}
		
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle("Video Editor")
				.setContentText(msg);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.notify(1, mBuilder.build());
		
		// The same builder gets a tap target that opens the creations list with MainActivity as
		// its parent, is posted again under id 1, and is then cancelled.
		mBuilder.setContentText(msg).setProgress(0,0,false);
		mBuilder.setAutoCancel(true);
		Intent videoListIntent = new Intent(this, ActivityReverseAddAudioCreations.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(videoListIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,	PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(1, mBuilder.build());
		mNotifyMgr.cancel(1);
	 
		// Registers the new file with the media store; the scan callback clears both progress
		// flags.
		scanMediaCard();
		AppFlags.isVideoConversionProgress = false;
		processingFrame = 0;
	}
	/**
	 * A hand-off between the grabber thread and the service thread: put blocks while four batches
	 * are waiting and get blocks while none are.
	 */
	private class IPLBuffer
	{
		private static final int BUFFER_SIZE = 4;

		private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

		public  void put(IplImageWithInfo iplImageInfo) throws InterruptedException 
		{
			queue.put(iplImageInfo); // no need of synchronizations
		}

		public IplImageWithInfo get() throws InterruptedException
		{
			return queue.take();    // no need of synchronizations
		}
		public void releaseQueue()
		{
			// Takes only as many batches as were queued when it was called, and frees every
			// non-null image in each.
			int size = queue.size();
			for(short i=0;i<size;i++)
			{
				try {
					IplImageWithInfo img = queue.take();
					for(short j=0;j<img.iplImages.size();j++)
					{
						if(img.iplImages.get(j) != null)
							img.iplImages.get(j).release();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * One window's frames. iplImages and incCounter get an entry for every grab attempt, nulls
	 * included, while timeStampFrame gets one only for each image kept.
	 */
	private class IplImageWithInfo 
	{
		List<IplImage> iplImages;
		List<Long> incCounter;
		List<Long> timeStampFrame;
		
		public IplImageWithInfo(List<IplImage> iplimages,List<Long> count,List<Long> timeStampf) 
		{
			this.iplImages = iplimages;
			this.incCounter = count;
			this.timeStampFrame = timeStampf;
		}
	}
	/**
	 * Producer that walks the cut from endCut back to startCut in overlapping windows and puts one
	 * batch per window, followed by an end marker.
	 */
	private class ImageGrabber implements Runnable
	{
		
		IPLBuffer iplBuffer;
		
		public ImageGrabber(IPLBuffer iplBuffer)  
		{
			this.iplBuffer = iplBuffer;
		}

		@Override
		public void run()
		{
			IplImage transposeImg,resizeImage,image;
			transposeImg = resizeImage = null;
			List<IplImage> im;
			List<Long> timeStamp,countIval;
			
			long timestampImg = 0;
			long prevTimeStamp = 0;
			long countStamp = 0;
			int backoffSteps = 0;
			ToIplImage converter = new ToIplImage();
			
			int nullcounter = 0;
			
			prepareImageGrabber();
			long grabStartTime = 0;
			long grabEndTime = 0;
			
			countStamp = startCut*1000;
			
			// The first window ends at the cut end; the "Prev" values let a repeat of the same
			// window be spotted.
			long grabStartTimePrev = endCut*1000;
			long grabEndTimePrev   = endCut*1000;
			long grabEndTimetemp   = endCut*1000;
			int  setEndTimeFlagTemp = 1;
			int duplicateFrame = 0;
			while(grabFlag) 
			{
				System.gc();
				im = new ArrayList<IplImage>();
				countIval = new ArrayList<Long>();
				timeStamp = new ArrayList<Long>();
				// A window ends at the timestamp of the second frame grabbed in the previous
				// window, so consecutive windows overlap slightly and keep some frames in common.
				grabEndTime = grabEndTimetemp;
				// Example: an end of 10,000,000 and a window of 333,330 start at 9,666,670. The
				// start is pulled back another 200,000 after more than 5 duplicates or when no end
				// time was found. When the start would reach the cut start, it is clamped and this
				// becomes the last window.
				if((grabEndTime - frameBackCounter) > (startCut*1000))
				{
					if(duplicateFrame > 5 || setEndTimeFlagTemp == 0)
						grabStartTime = (grabEndTime - frameBackCounter) - 200000;
					else
						grabStartTime = (grabEndTime - frameBackCounter);
					
				}
				else
				{
					grabStartTime = startCut*1000;
					grabFlag = false;
				}
				try 
				{
					// Same window as last time: step further back to get past the stuck position
					if(grabStartTime == grabStartTimePrev && grabEndTime == grabEndTimePrev)
					{
						// Each repeat pulls the start back by 100,000 times the step count, as
						// long as it stays within the cut. The count starts over after the fifth
						// repeat.
						backoffSteps++;
						if((grabStartTime - (100000*backoffSteps)) >= (startCut*1000))
						{
							grabStartTime -= (100000*backoffSteps);
							System.gc();
						}
						if(backoffSteps >= 5)
						{
							backoffSteps = 0;
							
						}
					}
					
					imageGrabber.setTimestamp(grabStartTime);
					long frameTime = 0;
					int j = 0;
					int setEndTimeFlag = 0;
					duplicateFrame = 0;
					grabStartTimePrev = grabStartTime;
					grabEndTimePrev = grabEndTime;
					// grabStartTime is advanced to each frame's timestamp, so the loop ends once
					// decoding passes the window end.
					while(grabStartTime < grabEndTime)
					{
						j++;
						Frame fb;
						try
						{
							fb=imageGrabber.grab();
						}
						catch(org.bytedeco.javacv.FrameGrabber.Exception e)
						{
							// One retry after a grab error. A second failure reaches the outer
							// catch, which ends the thread loop and leads to the end marker.
							fb = imageGrabber.grab();
						}
						
						// Frames with audio channels are audio and are skipped without counting
						// toward nulls.
						if(fb != null && fb.audioChannels < 1)
						{
							image = converter.convert(fb);
							if(image != null && (oldH != newH || oldW != newW))
							{
								resizeImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
								opencv_imgproc.cvResize(image, resizeImage);
								image = resizeImage;
							}
							
							frameTime = imageGrabber.getTimestamp();
							if(setEndTimeFlag == 0)
							{
								// The second frame with a nonzero timestamp becomes the next
								// window's end.
								if(j >= 2 && frameTime != 0)
								{
									grabEndTimetemp = frameTime;
									setEndTimeFlag = 1;
								}
							}
							setEndTimeFlagTemp = setEndTimeFlag;
							
							grabStartTime = frameTime;
							
							if(timestampImg < 0)
								timestampImg = 0 ;
						
							if(image != null)
							{	
								if(prevfrmTime.contains(frameTime))
									duplicateFrame++;
								else
									duplicateFrame = 0;
								nullcounter = 0;
								try
								{
									// Transposing and then flipping around the y axis turns the
									// image a quarter turn clockwise; the flip around the x axis
									// used for 270 turns it counterclockwise instead.
									transposeImg = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
								}catch(Exception e)
								{
									System.gc();
									transposeImg = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
								}
								opencv_core.cvTranspose(image, transposeImg);
								if(orientation == 270)
								{
									opencv_core.cvFlip(transposeImg, transposeImg, 0);
								}
								else
								{
									opencv_core.cvFlip(transposeImg, transposeImg, 1);
								}
								// For 0 and 180 the second transpose and flip undo the quarter
								// turn: 0 ends with the image as decoded, and 180 ends turned a
								// half turn.
								if(orientation == 0 || orientation == 180)
								{
									IplImage nonTransposeImage = IplImage.create(transposeImg.height(), transposeImg.width(), transposeImg.depth(), transposeImg.nChannels());
									opencv_core.cvTranspose(transposeImg, nonTransposeImage);
									if(orientation == 180)
									{
										opencv_core.cvFlip(nonTransposeImage, nonTransposeImage, 1);
									}
									else
									{
										opencv_core.cvFlip(nonTransposeImage, nonTransposeImage, 0);
									}
									
									// The counter moves one difFrame per kept frame and is
									// independent of the source timestamps.
									countStamp = prevTimeStamp = prevTimeStamp + difFrame;
									im.add(nonTransposeImage);
									timeStamp.add((frameTime - 0));
									countIval.add(countStamp);
									
									// The rotated copy holds the pixels, so the intermediate
									// transpose and the resize buffer can be freed here.
									transposeImg.release();
									if(resizeImage != null)try{resizeImage.release();}catch(Exception e){}
								}
								else
								{
									countStamp = prevTimeStamp = prevTimeStamp + difFrame;
									im.add(transposeImg);
									timeStamp.add((frameTime - 0));
									countIval.add(countStamp);
									if(resizeImage != null)
										try{resizeImage.release();}catch(Exception e){}
								}
							}
							else
							{
								nullcounter++;
								im.add(null);
								countIval.add(countStamp);
								if(nullcounter >= 10)
								{
									break;
								}
							}
							
						}
						else if(fb == null)
						{
							nullcounter++;
							im.add(null);
							countIval.add(countStamp);
							if(nullcounter >= 10)
							{
								break;
							}
						}
					}
					// The counters are reversed to match the consumer reading the batch from its
					// end.
					Collections.reverse(countIval);
					iplBuffer.put(new IplImageWithInfo(im, countIval, timeStamp));
				} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
					e.printStackTrace();
					break;
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				System.gc();
			}
			
			
			
			// End marker batch that the consumer recognises and stops on.
			im = new ArrayList<IplImage>();
			countIval = new ArrayList<Long>();
			timeStamp = new ArrayList<Long>();
			im.add(null);
			countIval.add(0L);
			timeStamp.add(0L);
			try {
				iplBuffer.put(new IplImageWithInfo(im, countIval, timeStamp));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try
			{
				imageGrabber.stop();
				imageGrabber.release();
			}
			catch (org.bytedeco.javacv.FrameGrabber.Exception e) {e.printStackTrace(); }
			System.gc();
		}
	}

	private void prepareRecorder()
	{
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor";
		dir = new File(file_path);
		if(!dir.exists())
			dir.mkdirs();	
		
		file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_VideoEditor/MyReverseVideo";
		dir = new File(file_path);
		if(!dir.exists())
			dir.mkdirs();	
		// The file name uses the current time in milliseconds, and AppFlags.strname publishes the
		// path.
		outputVideoFile = dir.getAbsolutePath()+"/CE_Video_"+System.currentTimeMillis()+".mp4";
		AppFlags.strname = outputVideoFile;
		
		
		if (android.os.Build.VERSION.SDK_INT >= 17)
		{
			try
			{
			    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			    mediaMetadataRetriever.setDataSource(inputVideoFile);     
			    String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			    orientation = Short.parseShort(s);
			}
			catch (Exception e) {}
		}
	
		ToIplImage converter;  
		IplImage frame = null;
		FFmpegFrameGrabber probeGrabber = null;
		try
		{
			converter = new ToIplImage();
		
			probeGrabber =  new FFmpegFrameGrabber(inputVideoFile);
			probeGrabber.start();
			
			// Grabs until the first frame that converts to an image, or the end of the stream; its
			// size, after the same downscale the grabber thread applies, sizes the recorder.
			Frame f;
			// Grabs until a frame converts to an image or the stream ends. If none does, frame
			// stays null and width() throws, which the generic catch turns into a cancel.
			while( (f = probeGrabber.grab()) != null && (frame = converter.convert(f)) == null){}
			if(frame != null && ( oldH != newH || oldW != newW) )
			{
				IplImage resizeImage = IplImage.create(newW, newH, frame.depth(), frame.nChannels());
				opencv_imgproc.cvResize(frame, resizeImage);
				frame = resizeImage;
			}
			imageWidth =  frame.width();
			imageHeight = frame.height();
			
			// Frames for 90 and 270 are transposed by the grabber thread, so the recorder takes
			// the probed height as its width.
			if(orientation != 0 && orientation != 180)
			{
				if(inputAudioFile ==null)
					recorder =  new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,probeGrabber.getAudioChannels());
				else
					recorder =  new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,soundGrabber.getAudioChannels());
			}
			else
			{
				if(inputAudioFile ==null)
					recorder =  new FFmpegFrameRecorder(outputVideoFile, imageWidth,imageHeight,probeGrabber.getAudioChannels());
				else
					recorder =  new FFmpegFrameRecorder(outputVideoFile, imageWidth,imageHeight,soundGrabber.getAudioChannels());
			}
			
			FFmpegLogCallback.set();
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(3000000);
			// The frame rate comes from AppFlags.frameValue, which releaseResource sets back to 29
			// afterwards.
			recorder.setFrameRate((int)AppFlags.frameValue);
			
			recorder.start();
		}
		catch (org.bytedeco.javacv.FrameRecorder.Exception e)
		{
			e.printStackTrace();
			// Without a started recorder the export ends through the cancel path: the loops stop
			// and the notification does not claim success.
			AppFlags.isVideoDeleteConversionProgress = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		}
		finally
		{
			try
			{
				probeGrabber.stop();
				probeGrabber.release();
			}
			 catch (org.bytedeco.javacv.FrameGrabber.Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Runs on the grabber thread before its first seek; a failure to open is only printed.
	 */
	private void prepareImageGrabber()
	{
		try
		{
			imageGrabber =  new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();
		}
		catch (org.bytedeco.javacv.FrameGrabber.Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Releases the wake lock, the music grabber and the recorder, in that order. A grabber error
	 * skips the recorder stop, but the flags below are still reset.
	 */
	private void releaseResource()
	{
		try
		{
			
			if(wakeLock.isHeld())
			{
				wakeLock.release();
			}
			if(inputAudioFile != null)
			{
				soundGrabber.stop();
				soundGrabber.release();
			}
			System.gc();
			try
			{
				if(recorder != null)
				{
					recorder.stop();
					recorder.release();
				}
			}
			catch (org.bytedeco.javacv.FrameRecorder.Exception e) {}
		}
		catch (org.bytedeco.javacv.FrameGrabber.Exception e){}
		AppFlags.isVideoConversionProgress = false;
		AppFlags.frameValue = 29;
		
	}

	private void scanMediaCard()
	{
		try
		{
			// Scanning makes the output visible to other apps; the callback resets the cancel flag
			// for the next export.
			MediaScannerConnection.scanFile(getApplicationContext(), 
			      new String[] { outputVideoFile }, null,  new MediaScannerConnection.OnScanCompletedListener() {
			      
			      @Override
				public void onScanCompleted(String path, Uri uri) 
			      {
			    	  AppFlags.isVideoConversionProgress = false;
			    	  AppFlags.isVideoDeleteConversionProgress = false;
			    	  
			      }
			     });
		}
		catch (Exception e) {
		}
		
	}
	private void prepareSoundGrabber() 
	{
		try
		{
			// Opens the separate audio file, if one is given; a failure is only printed, and later
			// calls on this grabber then fail.
			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
			soundGrabber.start();
		}
		catch (org.bytedeco.javacv.FrameGrabber.Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Works only after an instance has been constructed, since serviceInstance is set in the
	 * constructor.
	 */
	public static void serviceClose()
	{
		serviceInstance.stopSelf();
	}
	
}
