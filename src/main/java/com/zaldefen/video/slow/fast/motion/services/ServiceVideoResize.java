/*
 * Re-encodes a video, trimmed to a requested time range and scaled in frame size, into an mp4
 * under external storage, with the source's own audio, a separate music track or no audio.
 * onHandleIntent first reads the size of the first decodable frame, derives the target size from
 * the selectedSize code and opens the recorder. A producer thread (ImageGrabber) then decodes,
 * resizes and rotates frames into a bounded IPLBuffer, while the service thread takes them,
 * records them and publishes progress through static AppFlags fields. Audio is appended after all
 * video. Both threads watch AppFlags.isVideoDeleteConversionProgress, and when it is set the
 * partial output file is deleted.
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
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;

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

import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class ServiceVideoResize extends IntentService {
	/**
	 * Set by the constructor so that the static serviceClose() can stop the most recently
	 * constructed instance.
	 */
	public static ServiceVideoResize serviceInstance;
	String inputVideoFile, inputAudioFile;
	File dir;
	/**
	 * totalVideoTime is the trimmed length in microseconds and is the divisor for progress;
	 * totalTime accumulates into it and is zeroed per instance.
	 */
	static long totalVideoTime = 0L, totalTime = 0L;
	/**
	 * Timestamp in microseconds, relative to min, of the last recorded video frame; used as the
	 * progress numerator.
	 */
	public static long processingFrame = 0;
	String outputVideoFile, orignalaudioFile;
    /**
     * musicPosition is in milliseconds (compared against musicPosition*1000 grabber microseconds);
     * orientation is the rotation in degrees read from the video metadata.
     */
    int musicPosition = 0,orientation;
    /**
     * Source frame size from the first decodable frame; both stay 0 if no frame could be decoded.
     */
    int oldH = 0, oldW = 0;
    int newH = 0, newW = 0;

	static int inc = 0;
	public FFmpegFrameGrabber soundGrabber, imageGrabber;
	public FFmpegFrameRecorder recorder;
	/**
	 * Trim range: received in milliseconds, then converted to microseconds to match FFmpeg
	 * timestamps.
	 */
	long min, max;
	PowerManager.WakeLock wakeLock;
	boolean isOrignalSound = false;
	Thread grabberThread;
	IPLBuffer iplBuffer;
	int imageWidth, imageHeight;
/**
 * selectedSize encodes the scale: positive values multiply the frame size, negative values divide
 * it, and 1 keeps it.
 */
int progressTemp=0,prevProgress=0;double selectedSize=1.0f;
	/**
	 * Statics hold progress shared across runs, so each new instance zeroes them. serviceInstance lets
	 * serviceClose() reach the live instance.
	 */
	public ServiceVideoResize() {
		super("ServiceVideoProcessing");
		processingFrame = 0L;
		totalVideoTime = 0L;totalTime=0L;
		serviceInstance = ServiceVideoResize.this;
		inc = 0;
		AppFlags.vidProcess = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs the service in the foreground with a notification that opens ActivityProgressShow,
		// then lets IntentService queue the intent for onHandleIntent on its worker thread.
		Notification notification = new Notification(R.drawable.ic_launcher,"Video Editor", System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
		notification.setLatestEventInfo(this, "Video Editor", "Exporting Video...", pendingIntent);
		startForeground(4531, notification);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The wake lock is held for the whole export and released in releaseResource().
		PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ResizeVideoApp");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		inputVideoFile = intent.getStringExtra("videoUri");
		inputAudioFile = intent.getStringExtra("audioUri");
		musicPosition = intent.getIntExtra("musicPosition",0);
		isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
		selectedSize=intent.getDoubleExtra("selectedSize",1);
		OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

		AppFlags.strVidPath = inputVideoFile;
		// Up to 11 passes (attempts 0 through 10); each one grabs until a frame converts to an
		// image, or grab returns null or throws.
		int attempts=0;
		min = intent.getLongExtra("min", 0L);
        max = intent.getLongExtra("max", 0);
        // Example: min 2000 ms becomes 2,000,000 µs, the unit of grabber and recorder timestamps.
        min*=1000;
        max*=1000;
		try {
			FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
			grabber.start();
			do {
				IplImage iplimage;
				iplimage = converter.convert(grabber.grab());
				while (iplimage == null) {
					try {
						Frame f = grabber.grab();
						if (f == null)
							break;
						iplimage = converter.convert(f);
					} catch (Exception e) {
						break;
					}
				}

				if (iplimage != null) {
					oldH = iplimage.height();
					oldW = iplimage.width();
					break;
				}
				attempts++;
			} while (attempts<=10);
			
			try {
				grabber.stop();
				grabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		System.gc();
	
		 // Example: a 640x480 source with -1.5 gives 640*3/4 by 480*3/4 = 480x360, and with 1.5
		 // gives 960x720. A value matching none of the branches keeps the source size.
		 newH=oldH;
		 newW=oldW;
		if(selectedSize==5.0f){
			newH = oldH*5;
		    newW = oldW*5;
		}else if(selectedSize==4.0f){
			newH = oldH*4;
		    newW = oldW*4;
		}else if(selectedSize==3.0f){
			newH = oldH*3;
		    newW = oldW*3;
		}else if(selectedSize==2.0f){
			newH = oldH*2;
		    newW = oldW*2;
		}else if(selectedSize==1.5f){
			newH = (int) (oldH*1.5f);
		    newW = (int) (oldW*1.5f);
		}else if(selectedSize==1f){
		
		}else if(selectedSize==-1.5f){
			newH = oldH*3/4;
		    newW = oldW*3/4;
		}else if(selectedSize==-2f){
			newH = oldH/2;
		    newW = oldW/2;
		}else if(selectedSize==-3f){
			newH = oldH/3;
		    newW = oldW/3;
		}else if(selectedSize==-4f){
			newH = oldH/4;
		    newW = oldW/4;
		}else if(selectedSize==-5f){
			newH = oldH/5;
		    newW = oldW/5;
			}	

		// The music grabber must be open before prepareRecorder(), which reads its audio channel
		// count.
		if (inputAudioFile != null) {
			prepareSoundGrabber();
		}

		prepareRecorder();
		// totalTime is static, so it is added to here and zeroed by the constructor.
		totalTime+=max-min;
		totalVideoTime =totalTime;

		// If the metadata is missing or cannot be parsed, orientation keeps its previous value, 0
		// for a new instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource((inputVideoFile));
				String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				orientation = Short.parseShort(s);
			} catch (Exception e) {
				
			}
			
		}

		
		 // The producer thread fills iplBuffer and this thread drains it; the queue's blocking put
		 // and take pace the two threads against each other.
		 iplBuffer = new IPLBuffer();
		grabberThread = new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();
		IplImageWithInfo images=null;
		// counter follows the producer's grab position (incCounter), so the loop ends once
		// decoding reaches max.
		long counter = min;
		int nullcounter=0;
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
		while (counter < max && !AppFlags.isVideoDeleteConversionProgress) {
		
			 try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			
			}
			try {
				images = iplBuffer.get();
				
				// A null image is a failed grab or the end marker; ten in a row end recording. The
				// end marker carries incCounter = max, which also ends the loop.
				if (images.iplImages != null) {
					nullcounter=0;
					counter = images.incCounter;
					// The timestamp is already relative to min, so the output starts at zero.
					recorder.setTimestamp(images.timeStamp);
					recorder.record(converter.convert(images.iplImages));
					// Frees the native image that the producer allocated for this entry.
					images.iplImages.release();
					processingFrame =images.timeStamp;
				
				}
				else 
				{nullcounter++;
					if(nullcounter>=10){
						break;
					}
					counter = images.incCounter;	
				}
				// Example: 3,000,000 µs recorded of 12,000,000 gives 25.0, so inc is 25.
				// String.format uses the default locale, so where the decimal separator is a comma
				// the parse throws and the fallback casts the value directly.
				double progressCalc = processingFrame * 100.0 / totalVideoTime;
				try {
					inc = (int) Double.parseDouble(String.format("%.1f", progressCalc));
				} catch (Exception e) {
					inc = (int) progressCalc;
				}
				AppFlags.vidProcess = 0;

			
				
				// The published progress only moves upward.
				if (prevProgress <= inc) {
					AppFlags.progressVal = inc;
					prevProgress = inc;
				}

				// Nudge the shown progress forward while real progress is still very low
				progressTemp++;
				// With a 20 ms sleep in each pass, 50 passes take at least about a second.
				if (progressTemp == 50) {
					if(prevProgress<8 && inc<8){
						prevProgress++;
						inc = prevProgress;
						}
					
					progressTemp = 0;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			
				System.gc();
			} catch (FrameRecorder.Exception e) {
				if (images.iplImages!=null) {
					images.iplImages.release();
				}
				e.printStackTrace();
				
				System.gc();
			} finally {
				// Runs a collection whenever inc is a multiple of ten, including every pass while
				// inc is still 0.
				if (inc % 10 == 0) {
					System.gc();
				}
			}

		}
		System.gc();
		try {

			// Copies the source's own audio: the file is reopened, seeked to min, and only audio
			// frames are recorded until the grabber passes the recorded video length.
			if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {

				FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);

				try {
					grabber.start();
				} catch (FrameGrabber.Exception e1) {
					e1.printStackTrace();
				}

				try {
					if (min > 0) {
						grabber.setTimestamp(min);
					}

				} catch (FrameGrabber.Exception e) {
				}

				// Example: with min at 2 s and 5 s of video recorded, the grabber sits near 2 s
				// after the seek, so du is about 7 s and the source's audio from 2 s to 7 s is
				// copied.
				long du = recorder.getTimestamp() + grabber.getTimestamp();
				long duration = grabber.getLengthInTime();
				while (grabber.getTimestamp() <= du && grabber.getTimestamp() < duration) {
					try {
						if (!AppFlags.isVideoDeleteConversionProgress) {

							Frame f = grabber.grabFrame();
							// Frames with an image are video and are skipped; only audio frames
							// are recorded.
							if (f.image == null) {
								recorder.record(f);
								AppFlags.vidProcess = 1;
							}
						}
						else{
							break;
						}
					} catch (FrameGrabber.Exception e) {
						break;
					} catch (Exception e) {
						break;
					}
				}
				try {
					grabber.stop();
					grabber.release();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception r) {
		}

		// Music track: it is looped from musicPosition until its accumulated length reaches the
		// recorded video length.
		if (inputAudioFile != null) {
			try {
				long duration = 0, du = 0,c=0,strtpos=0;
				long prevTimestamp=0;
				boolean musicSetData=true;

				// Each pass reopens the music file so it loops until the audio covers the whole
				// video, while a pass adds to it and the export is not cancelled.
				do {
					if (inputAudioFile != null) {
						try {
							if (soundGrabber != null) {
								soundGrabber.stop();
								soundGrabber.release();
								soundGrabber = null;
								System.gc();
							}
						} catch (FrameGrabber.Exception e) {
						}
						prepareSoundGrabber();
					}
					
					Frame f;
					c=0;
					// Example: musicPosition 3000 grabs and discards frames until the timestamp
					// passes 3,000,000 µs; strtpos is where recorded audio then begins. More than
					// ten null frames in a row stop the skip.
					if(musicPosition>0){
						long ts = 0;
						int nullCount=0;
						
						while(musicPosition*1000>ts){
							 f = soundGrabber.grabFrame();
							ts = soundGrabber.getTimestamp();
								if(f!=null){
									nullCount=0;
								}
								else{
									nullCount++;
									if(nullCount>10){
										break;
									}
								}
					    }
						 strtpos=ts;
					}
					// duration and the target length du are read only on the first pass; du is the
					// recorder's timestamp after all video was written.
					if(musicSetData){
						 duration = soundGrabber.getLengthInTime();
						 du=recorder.getTimestamp();
						 musicSetData=false;
					}
					
					
					// Audio written so far is this pass's progress (timestamp minus strtpos) plus
					// the total of earlier passes (prevTimestamp).
					while (soundGrabber.getTimestamp() + prevTimestamp-strtpos<= du && soundGrabber.getTimestamp()  < duration && !AppFlags.isVideoDeleteConversionProgress) {

						try {
							
							 f = soundGrabber.grabFrame();
							if (f.image == null){
								recorder.record(f);
								AppFlags.vidProcess = 1;
							} 
						} catch (FrameRecorder.Exception e) {
							e.printStackTrace();
							releaseResource();
							break;
						} catch (FrameGrabber.Exception e) {
							e.printStackTrace();
							releaseResource();
							break;
						} catch (Exception e) {
							// Any other exception is tolerated twice in a pass; the third one ends
							// the pass.
							if (++c > 2) {
								break;
							}
						}
					}
                // Example: a 10 s video with 4 s of music from position 0 takes passes adding
                // about 4 s, 4 s and 2 s, and the outer loop stops once the total exceeds du.
                prevTimestamp+=soundGrabber.getTimestamp()-strtpos;
				} while (prevTimestamp <= du && soundGrabber.getTimestamp() > strtpos && !AppFlags.isVideoDeleteConversionProgress);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// AppFlags.strname holds the output path set in prepareRecorder().
		try {
			if (AppFlags.isVideoDeleteConversionProgress) {
				deleteFileFromSDCard(AppFlags.strname);
			}
		} catch (Exception e) {
		}

		// Frees any images still queued after a cancel.
		if (AppFlags.isVideoDeleteConversionProgress) {
			iplBuffer.releaseQueue();
		}

		AppFlags.isVideoConversionProgress = false;
		String msg;
		if (AppFlags.isVideoDeleteConversionProgress) {
			msg = "Exporting video Cancel";
		} else {
			msg = "Export Successful";
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor").setContentText(msg);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotifyMgr.notify(1, mBuilder.build());

		mBuilder.setContentText(msg).setProgress(0, 0, false);

		mBuilder.setAutoCancel(true);

		// Tapping the notification opens the creations list, with MainActivity placed beneath it
		// in the back stack.
		Intent videoListIntent = new Intent(this, ActivityResizeSquareCreations.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		stackBuilder.addParentStack(MainActivity.class);

		stackBuilder.addNextIntent(videoListIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(1, mBuilder.build());
		mNotifyMgr.cancel(1);

		// Stopping the recorder finishes the mp4, so the scan comes after it.
		releaseResource();
		// Registers the finished file with the media store so that it shows up in galleries.
		try {
			scanMediaCard();
		} catch (Exception e) {

		}

	}

	/**
	 * Creates the output folders, names the file from the current time in milliseconds, and stores
	 * that path in AppFlags.strname so that a cancel can delete it. If it fails, it sets the
	 * cancel flag, so the main loop is skipped and the file is removed.
	 */
	private void prepareRecorder() {
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyResizeVideo";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
		AppFlags.strname = outputVideoFile;

        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource((inputVideoFile));
				String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				orientation = Short.parseShort(s);
			} catch (Exception e) {
				
			}
			
		}
		
		FFmpegFrameGrabber grabber=null;
		try {
			IplImage iplimage;
			 grabber = new FFmpegFrameGrabber(inputVideoFile);
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			grabber.start();
			iplimage = converter.convert(grabber.grab());
			while (iplimage == null) {
				Frame f = grabber.grab();
				if (f == null)
					break;
				iplimage = converter.convert(f);
			}
			
			
			if (iplimage != null) {
				 if (oldH != newH
							|| oldW != newW) {

						// The resized image is used only to measure the output size, which equals
						// newW by newH.
						IplImage im = IplImage.create(newW, newH, iplimage.depth(), iplimage.nChannels());
						cvResize(iplimage, im);
						iplimage = im;
					}
				imageWidth=iplimage.width();
				imageHeight=iplimage.height();
				
				// Rotated videos get width and height swapped
				if (orientation != 0 && orientation != 180 ) {

					// Audio channels come from the music file when one is given, otherwise from
					// the source when its own sound is kept; with neither, the recorder is video
					// only.
					if (inputAudioFile == null) {
						if (isOrignalSound) {

							recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
									grabber.getAudioChannels());
						} else {
							recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
						}
					} else {
						recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
								soundGrabber.getAudioChannels());
					}
				} else {
					if (inputAudioFile == null) {
						if (isOrignalSound) {
							recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
									grabber.getAudioChannels());
						} else {
							recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
						}
					} else {
						recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
								soundGrabber.getAudioChannels());
					}
				}

				FFmpegLogCallback.set();

				// MPEG-4 video at 3 Mbit/s; the frame rate is AppFlags.frameValue cast to int, and
				// releaseResource() later resets it to 24.
				recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
				recorder.setFormat("mp4");
				recorder.setVideoBitrate(3000000);
				recorder.setFrameRate((int)AppFlags.frameValue);
				recorder.start();
			}
		
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// No recorder to write to: the export ends as cancelled.
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (Exception e) {
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		}finally {
		try {
			grabber.stop();
			grabber.release();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}
	}

	private void prepareImageGrabber() {
		try {
			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Producer half of the pipeline: it decodes frames from min up to max, scales them, applies
	 * the rotation and queues them with their timestamps.
	 */
	private class ImageGrabber implements Runnable {
		IPLBuffer iplBuffer;

		public ImageGrabber(IPLBuffer iplBuffer) {
			this.iplBuffer = iplBuffer;
		}

		public void run() {
			long prevTimeStamp = 0L, timestampImg=0;
			
			IplImage resizeImage = null;
			int nullCounter = 0;
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			prepareImageGrabber();

			try {
				Thread.sleep(40);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// Seeks to the start of the trim; at zero, decoding begins at the file start.
				long starttime = min;

				if (starttime != 0 && starttime > 0) {
					imageGrabber.setTimestamp(starttime);
					
				}

			} catch (FrameGrabber.Exception e) {
			
			} catch (Exception e) {
			}

			long counter = min,imageCounter=0,endCounter=max;
			while (counter < endCounter && !AppFlags.isVideoDeleteConversionProgress) {

				try {

					    Frame fb;
					    try {
					    // A failed grab is retried once before the producer gives up.
					    fb = imageGrabber.grab();
						}
					catch(FrameGrabber.Exception e){
                    try {
						fb = imageGrabber.grab();
					} catch (FrameGrabber.Exception e2) {
						// A second failure in a row queues the end marker, which ends the consumer's loop.
						iplBuffer.put(new IplImageWithInfo(null, 0L, endCounter));
						e2.printStackTrace();
						break;
					}
                 }			    

						// Only frames with no audio channels are treated as video; audio frames
						// fall through and leave counter unchanged.
						if (fb != null && fb.audioChannels < 1) {
							
							
							IplImage iplimage,transposeImg;
							iplimage = converter.convert(fb);

							if (iplimage!=null) {
								// A new scaled image is allocated for each frame and released
								// further down, after its rotated copy has been queued.
								if (oldH != newH
										|| oldW != newW) {

									resizeImage = IplImage.create(newW, newH, iplimage.depth(), iplimage.nChannels());
									cvResize(iplimage, resizeImage);
									iplimage = resizeImage;
								}
							}
							
							
							imageCounter=imageGrabber.getTimestamp();
							counter=imageCounter;
							 // Position relative to min, clamped to 0 for frames decoded before
							 // min after the seek.
							 timestampImg = imageCounter-min;
							 if(timestampImg<0){
								 timestampImg=0;
							 }

							if (iplimage!=null) {
								nullCounter = 0;
							
								   // Transpose and flip to apply the video rotation; unrotated videos are transposed back
								   transposeImg = IplImage.create(iplimage.height(), iplimage.width(), iplimage.depth(), iplimage.nChannels());
									
									cvTranspose(iplimage, transposeImg);
	               // A transpose followed by flip code 1 (around the y axis) turns the frame 90°
	               // clockwise; with flip code 0 (around the x axis) it turns 90°
	               // counterclockwise, which is used for 270.
	               if(orientation == 270){
								   cvFlip(transposeImg, transposeImg, 0);
							   }
								   else{
								   cvFlip(transposeImg, transposeImg, 1);
								   }
								   
								   // For 90 and 270 the rotated image itself is queued, and the
								   // consumer releases it after recording.
								   if (orientation != 0 && orientation != 180) {
									   iplBuffer.put(new IplImageWithInfo(transposeImg,prevTimeStamp+timestampImg ,counter));
									   
								   }
								   else{
									   // Transposing back and flipping undoes the first step: for
									   // 0 the net result is the original frame, and for 180 the
									   // extra flip around the y axis makes a 180° turn.
									   IplImage nonTransposeImage = IplImage.create(transposeImg.height(), transposeImg.width(), transposeImg.depth(), transposeImg.nChannels());
										
									   cvTranspose(transposeImg, nonTransposeImage);
									   
									   if(orientation == 180){
										   cvFlip(nonTransposeImage, nonTransposeImage, 1);
									   }
									   else{
										   cvFlip(nonTransposeImage, nonTransposeImage, 0);
									   }
									   iplBuffer.put(new IplImageWithInfo(nonTransposeImage,prevTimeStamp+timestampImg ,counter));
									   transposeImg.release();
								   }
							   if (resizeImage!=null) {
								try {
								   resizeImage.release();
								} 
								catch (Exception e1) {
								
								}
							
							}
							} else {
								// Null entries still carry counter, so the consumer's position
								// keeps advancing.
								nullCounter++;

								iplBuffer.put(new IplImageWithInfo(null, 0L,counter ));
								if (nullCounter >= 10) {
									break;
								}

							}
						} else if (fb == null) {
							nullCounter++;
							iplBuffer.put(new IplImageWithInfo(null, 0L,counter));
							if (nullCounter >= 10) {
								break;
							}

						}
	
				} catch (InterruptedException e) {
					e.printStackTrace();
					
				}
			}
			// On cancel the consumer may be waiting on an empty queue: the end marker frees it.
			if (AppFlags.isVideoDeleteConversionProgress)
				iplBuffer.queue.offer(new IplImageWithInfo(null, 0L, endCounter));
			try {
				prevTimeStamp += timestampImg;
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Releases the wake lock, then stops the music grabber and the recorder (stopping the recorder
	 * finishes the mp4), and resets the shared AppFlags for the next export.
	 */
	private void releaseResource() {

		try {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			if (inputAudioFile != null) {
				if (soundGrabber != null) {
					soundGrabber.stop();
					soundGrabber.release();
				}
			}
			 System.gc();
			if (recorder != null) {
				recorder.stop();
				recorder.release();
			}
		} catch (FrameGrabber.Exception e) {
			
		} catch (FrameRecorder.Exception e) {
		}

		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.frameValue = 24;
		AppFlags.vidProcess = 0;

	}

	/**
	 * When the scan completes, the conversion flag is cleared again.
	 */
	private void scanMediaCard() {
		try {
			MediaScannerConnection.scanFile(getApplicationContext(), new String[] { outputVideoFile }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							AppFlags.isVideoConversionProgress = false;
						}
					});
		} catch (Exception e) {
		}
	}

	private void prepareSoundGrabber() {
		try {
			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);

			soundGrabber.start();

		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires an instance to have been constructed, since it uses the static reference.
	 */
	public static void serviceClose() {
		serviceInstance.stopSelf();
	}

	/**
	 * Removes the media store row that matches the path, deletes the file, then rescans the path
	 * on a separate thread so that the store drops the entry.
	 */
	private void deleteFileFromSDCard(String filePath) {
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
		File f = new File(filePath);
		if(f!=null){
		if (f.exists()) {
			f.delete();
		}}
		new Thread(new Runnable() {
			
			public void run() {
				MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});
			}
		}).start();

	}

	/**
	 * Bounded queue of 12 between producer and consumer: put blocks while it is full, so decoding
	 * never runs more than 12 entries ahead, and take blocks while it is empty.
	 */
	private class IPLBuffer {
		private ArrayBlockingQueue<IplImageWithInfo> queue;

		private static final int BUFFER_SIZE = 12;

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
		 * Drains queued entries, freeing the native memory of each image that is present.
		 */
		public void releaseQueue() {
			IplImageWithInfo img;
			for (short i = 0; i < queue.size(); i++) {
				try {
					img = queue.take();
					if (img.iplImages!=null) {
						img.iplImages.release();
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One queue entry: an image (null for a failed grab or the end marker), its timestamp in
	 * microseconds relative to min for the recorder, and the grab position in microseconds that
	 * drives the consumer's loop.
	 */
	private class IplImageWithInfo {
		IplImage iplImages;
		long timeStamp;
		long incCounter;

		public IplImageWithInfo(IplImage iplimages, long timestamp, long count) {
			iplImages = iplimages;
			timeStamp = timestamp;
			incCounter=count;
		}
	}

}
