/*
 * Exports a trimmed copy of a video as an mp4, turned upright by its rotation metadata and
 * optionally mirrored, with either its own sound or a music track. onHandleIntent runs on the
 * IntentService worker thread. It probes the first video frame for size, picks a smaller size for
 * large videos, and opens the music grabber and the recorder. An ImageGrabber thread then decodes
 * frames between min and max, rotates them and hands them through the 12-slot IPLBuffer to the
 * worker loop, which mirrors and records them. Audio is appended afterwards. AppFlags statics
 * carry progress and the cancel flag (isVideoDeleteConversionProgress) that every loop checks.
 */
package com.zaldefen.video.slow.fast.motion.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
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

/**
 * Foreground service whose single job is one export per intent; static fields expose progress to
 * other classes.
 */
public class ServiceVideoFlip extends IntentService {

	String fname;
	PowerManager.WakeLock wakeLock;
	File dir;
	/**
	 * Trim bounds; after the scaling in onHandleIntent they are grabber timestamps in
	 * microseconds.
	 */
	long min, max;
	/**
	 * Offset into the music track, multiplied by 1000 before it is compared with grabber
	 * timestamps.
	 */
	int musicPosition = 0;
	public FFmpegFrameRecorder recorder;
	String inputVideoFile, inputAudioFile,inputAudioFileorignal;
	public FFmpegFrameGrabber soundGrabber;
	boolean flag = false;
	Thread grabberThread;

	/**
	 * Source frame size from the probe and the target size; whenever they differ, each frame is
	 * resized before it is rotated.
	 */
	int oldH = 0, oldW = 0, newH = 0, newW = 0;
	/**
	 * Output-relative timestamp of the last recorded frame or audio sample; the numerator of the
	 * progress percentage.
	 */
	public static long processingFrame = 0;
	/**
	 * totalVideoTime holds max - min for this export and is the denominator of the progress
	 * percentage.
	 */
	static long totalVideoTime = 0, totalTime = 0;
	boolean isOrignalSound = false;
	static int inc = 0;

	/**
	 * Producer half of the pipeline: decodes, resizes and orients frames on its own thread so
	 * decoding overlaps with encoding.
	 */
	private class ImageGrabber implements Runnable {
		IPLBuffer iplBuffer;

		public ImageGrabber(IPLBuffer iplBuffer) {
			this.iplBuffer = iplBuffer;
		}

		/**
		 * Opens its own grabber, seeks to min and queues frames until a timestamp reaches max, a
		 * cancel is seen, a grab fails twice in a row or 10 empty results arrive in a row.
		 */
		public void run() {

			long timeStamp = 0;
			long prevTimeStamp = 0;
			int nullCounter = 0;
			IplImage resizeImage = null;
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			prepareImageGrabber();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			try {
				// Seeking only happens for a positive start; with min 0 the grabber starts at the
				// beginning.
				long starttime = min;
				if (starttime != 0 && starttime > 0)
					imageGrabber.setTimestamp(starttime);
			} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			} catch (Exception e) {
			}
			long startTime = min;
			long endTime = max;
			long i = startTime;
			// i is the absolute source timestamp of the latest video frame, so the loop ends once
			// decoding passes max.
			while (i < endTime) {
				if (AppFlags.isVideoDeleteConversionProgress) {
					break;
				}
				try {
					Frame frameBuf = null;
					try {
						// One grab failure is retried once; a second failure in a row queues the
						// end marker, which ends the consumer's loop, and ends decoding.
						frameBuf = imageGrabber.grab();
					} catch (org.bytedeco.javacv.FrameGrabber.Exception ex) {
						try {
							frameBuf = imageGrabber.grab();
						} catch (org.bytedeco.javacv.FrameGrabber.Exception exr) {
							iplBuffer.put(new IplImageWithInfo(null, 0, endTime));
							exr.printStackTrace();
							break;
						}
					}
					// Frames with audio channels fall to the else branch and are skipped with
					// continue, without moving i.
					if (frameBuf != null && frameBuf.audioChannels < 1) {
						IplImage frame = converter.convert(frameBuf);
						// Downscaled copy; it is freed after queueing because the queued image is
						// always the transposed copy, never this one.
						if (frame != null
								&& (oldH != newH || oldW != newW)) {
							resizeImage = IplImage.create(newW, newH,
									frame.depth(), frame.nChannels());
							opencv_imgproc.cvResize(frame, resizeImage);
							frame = resizeImage;
						}
						// Example: min 2,000,000 and a frame at 2,040,000 give an output time of
						// 40,000; frames just before min clamp to 0.
						timeStamp = imageGrabber.getTimestamp();
						i = timeStamp;
						timeStamp = timeStamp - startTime;
						if (timeStamp < 0)
							timeStamp = 0;

						if (frame != null) {
							nullCounter = 0;
							IplImage nonFlipImage, transposeImg;

							// On OutOfMemoryError the allocation is retried once after a gc; a
							// second failure propagates out of run.
							try {
								transposeImg = IplImage.create(frame.height(),
										frame.width(), frame.depth(),
										frame.nChannels());
							} catch (OutOfMemoryError e) {
								System.gc();
								transposeImg = IplImage.create(frame.height(),
										frame.width(), frame.depth(),
										frame.nChannels());
							}

							// Transpose followed by flip code 1 (around the y axis) turns the
							// frame a quarter turn clockwise; flip code 0 (around the x axis)
							// turns it counter-clockwise, used for 270.
							opencv_core.cvTranspose(frame, transposeImg);

							if (orientation == 270)
								opencv_core.cvFlip(transposeImg, transposeImg,
										0);
							else
								opencv_core.cvFlip(transposeImg, transposeImg,
										1);

							// For 0 and 180 the frame is transposed back. Orientation 0 then
							// undoes the clockwise turn, a net no-op, and 180 adds a second
							// clockwise turn, a half turn. Any other value keeps the single
							// quarter turn.
							if (orientation == 0 || orientation == 180) {
								nonFlipImage = IplImage.create(
										transposeImg.height(),
										transposeImg.width(),
										transposeImg.depth(),
										transposeImg.nChannels());
								opencv_core.cvTranspose(transposeImg,
										nonFlipImage);

								if (orientation == 180)
									opencv_core.cvFlip(nonFlipImage,
											nonFlipImage, 1);
								else
									opencv_core.cvFlip(nonFlipImage,
											nonFlipImage, 0);
							} else {
								// Here the queued image is transposeImg itself, so it must not be
								// released below; the consumer frees it.
								nonFlipImage = transposeImg;
							}
							// prevTimeStamp is still 0 inside the loop, so the queued time is the
							// offset from min; put blocks while the queue holds 12 entries.
							iplBuffer.put(new IplImageWithInfo(nonFlipImage,
									prevTimeStamp + timeStamp, i));
							// A separate transposed copy was queued, so the intermediate
							// transposeImg can be freed here.
							if (orientation == 0 || orientation == 180) {
								transposeImg.release();
								nonFlipImage = null;
							}

							if (resizeImage != null) {
								try {
									resizeImage.release();
									resizeImage = null;
								} catch (Exception e) {
								}
							}

						} else {
							// An empty image is queued as a marker carrying i, so the consumer
							// counts it and can stop on the same 10-in-a-row rule.
							nullCounter++;
							iplBuffer.put(new IplImageWithInfo(null, 0, i));

							if (nullCounter >= 10)
								break;
						}

					} else {
						// A null Frame counts toward the same limit; a non-null audio frame is
						// ignored.
						if (frameBuf == null) {
							nullCounter++;
							iplBuffer.put(new IplImageWithInfo(null, 0, i));

							if (nullCounter >= 10)
								break;
						} else {
							continue;
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			// On cancel the consumer may be waiting on an empty queue: the end marker frees it.
			if (AppFlags.isVideoDeleteConversionProgress)
				iplBuffer.queue.offer(new IplImageWithInfo(null, 0, endTime));

			try {
				prevTimeStamp += timeStamp;
				imageGrabber.stop();
				imageGrabber.release();
			} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Queue entry: an image, or null as an empty or end marker. timeStamp is the output time;
	 * incCounter is the source timestamp the consumer copies into its own loop counter.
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

	/**
	 * Set by the constructor so serviceClose can reach the running service.
	 */
	public static ServiceVideoFlip serviceInstance;

	/**
	 * Enters the foreground with notification id 4531 before the base class queues the intent for
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Notification saveNotification = new Notification(R.drawable.ic_launcher,
				"Video Editor", System.currentTimeMillis());
		Intent saveNotificationIntent = new Intent(this,ActivityProgressShow.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				saveNotificationIntent, 0);

		saveNotification.setLatestEventInfo(this, "Video Editor",
				"Exporting Video...", contentIntent);

		startForeground(4531, saveNotification);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Resets the static progress fields, because they outlive any single instance.
	 */
	public ServiceVideoFlip() {
		super("ServiceVideoProcessing");
		processingFrame = 0;
		totalVideoTime = 0;
		totalTime = 0;
		serviceInstance = this;
		inc = 0;
		AppFlags.vidProcess = 0;
	}

	/**
	 * Runs the whole export synchronously. The steps are in this order: video frames, then
	 * original sound or music, then cleanup and notification.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		/* To acquire wake lock on your phone */
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the device awake through the export; releaseResource
		// releases it.
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoEditor");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		inputVideoFile = intent.getStringExtra("videoUri");
		inputAudioFile = intent.getStringExtra("audioUri");
		musicPosition = intent.getIntExtra("musicPosition", 0);
		// The rotation extra selects mirroring in the consumer loop: 0 none, 90 around the y axis,
		// 180 around the x axis.
		flipMode = intent.getIntExtra("rotation", 0);
		isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
		OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
		AppFlags.strVidPath = inputVideoFile;
		// Scaled by 1000 into grabber microseconds, for example 1500 becomes 1,500,000, that is
		// 1.5 s.
		min = intent.getLongExtra("min", 0);
		max = intent.getLongExtra("max", 0);
		min = min * 1000;
		max = max * 1000;
		IplImage frame = null;

		try {
			FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
			grabber.start();
			int tryCounter = 0;
			// Probe for the source size. convert returns null for audio frames, so the inner loop
			// grabs on until a video frame or the stream's end. Up to 11 rounds are made.
			do {
				frame = converter.convert(grabber.grab());
				while (frame == null) {
					try { /* It may be null in case of audio */
						Frame f = grabber.grab();
						if (f == null)
							break;
						frame = converter.convert(f);
					} catch (Exception r) {
						break;
					}
				}
				if (frame != null) {
					oldH = frame.height();
					oldW = frame.width();
					break;
				}
				tryCounter++;
			} while (tryCounter <= 10);
			try {
				grabber.stop();
				grabber.release();
			} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		System.gc();

		// Downscale videos whose shorter side is 720 or more to 640
		newH = oldH;
		newW = oldW;
		// Example: 1280x720 is wider and its height is at least 720, so newH = 640 and newW =
		// 1280*640/720 = 1137 by integer division. Square frames are left unchanged.
		if (oldH > oldW && oldW >= 720) {
			newW = 640;
			newH = (oldH * newW / oldW);
		} else if (oldW > oldH && oldH >= 720) {
			newH = 640;
			newW = ((oldW * newH / oldH));
		}
		// The music grabber must exist before prepareRecorder, which reads its channel count.
		if (inputAudioFile != null) {
			prepareSoundGrabber();
		}
		prepareRecorder();

		totalTime = totalTime + (max - min);
		totalVideoTime = totalTime;

		// A missing or non-numeric rotation makes parseShort throw, leaving the earlier
		// orientation value.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);
				String orientation = mediaMetadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

				this.orientation = Short.parseShort(orientation);
			} catch (Exception ex) {
			}
		}
		// The producer thread is started only after the recorder, sizes and orientation are set,
		// because it reads them all.
		iplBuffer = new IPLBuffer();
		grabberThread = new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();

		IplImageWithInfo iplImageInfo = null;
		int nullcounter = 0;
		try {
			Thread.sleep(30);
		} catch (InterruptedException e1) {
		}

		startTime = min;
		endTime = max;

		long i = startTime;
		// Consumer loop; i follows each entry's incCounter, so it stops when the producer's frames
		// reach max.
		while (i < endTime) {
			if (AppFlags.isVideoDeleteConversionProgress)
				break;
			try {
				// A short pause each iteration; take below blocks anyway until the producer queues
				// an entry.
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			try {
				iplImageInfo = iplBuffer.get();
				if (iplImageInfo.iplImages != null) {
					nullcounter = 0;
					i = iplImageInfo.incCounter;
					long videoTS = iplImageInfo.timeStamp;
					// Output timestamps are offsets from min, so the exported clip starts at zero.
					recorder.setTimestamp(videoTS);

					IplImage im = null;
					if (flipMode == 0) {
						im = iplImageInfo.iplImages;
					} else if (flipMode == 90) {
						im = iplImageInfo.iplImages;
						opencv_core.cvFlip(im, im, 1);
					} else if (flipMode == 180) {
						im = iplImageInfo.iplImages;
						opencv_core.cvFlip(im, im, 0);
					}
					recorder.record(converter.convert(im));

					// Both names refer to the same native image for the handled flip modes; it is
					// freed once its frame has been recorded.
					iplImageInfo.iplImages.release();
					im.release();
					processingFrame = videoTS;
				} else {
					nullcounter++;
					if (nullcounter >= 10)
						break;

					i = iplImageInfo.incCounter;
				}

				// Example: 3,000,000 of 10,000,000 gives 30.0. Where the default locale writes a
				// decimal comma, parseDouble throws and the value is truncated to 30 instead.
				double progressCalc = processingFrame * 100.0 / totalVideoTime;
				try {
					progressCalc = Double.parseDouble(String.format("%.1f",
							progressCalc));
				} catch (Exception e) {
					progressCalc = (int) progressCalc;
				}
				AppFlags.vidProcess = 0;
				inc = (int) (progressCalc);

				// progressVal only moves upward, so a late frame with a smaller timestamp cannot
				// lower the shown progress.
				if (prevProgress <= inc) {
					AppFlags.progressVal = inc;
					prevProgress = inc;
				}
				progressTemp++;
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
			} catch (FrameRecorder.Exception se) {
				if (iplImageInfo.iplImages != null)
					iplImageInfo.iplImages.release();
				se.printStackTrace();
				System.gc();
			} finally {
				// inc is 0 until progress reaches 10, so the gc runs on every iteration at first.
				if (inc % 10 == 0)
					System.gc();
			}
		}
		System.gc();

		try {
			// Copies the source's own audio from min until min plus the recorded video length, or
			// the file's end. Example: min 2 s and 5 s recorded stop the copy at 7 s.
			if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
				FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(
						inputVideoFile);
				try {
					grabber.start();
				} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
					e.printStackTrace();
				}
				if (min > 0)
					grabber.setTimestamp(min);
				long rTimestamp = grabber.getTimestamp()
						+ recorder.getTimestamp();
				long timelength = grabber.getLengthInTime();
				prevProgress = 0;
				while (grabber.getTimestamp() <= rTimestamp
						&& grabber.getTimestamp() < timelength) {
					if (AppFlags.isVideoDeleteConversionProgress)
						break;
					try {
						Frame frame1 = grabber.grabFrame();
						// Only frames without an image, that is audio, are written; video frames
						// from this pass are discarded.
						if (frame1.image == null) {
							recorder.record(frame1);
							// vidProcess is 1 while audio is copied and 0 during the video phase.
							AppFlags.vidProcess = 1;
							processingFrame = grabber.getTimestamp() - min;
							double progressCalc = processingFrame * 100.0
									/ totalVideoTime;
							try {
								progressCalc = Double.parseDouble(String
										.format("%.1f", progressCalc));
							} catch (Exception e) {
								progressCalc = (int) progressCalc;
							}
							inc = (int) (progressCalc);
							if (prevProgress <= inc) {
								AppFlags.progressVal = inc;
								prevProgress = inc;
							}
						}
					} catch (FrameGrabber.Exception e) {
						break;
					} catch (Exception ex) {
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
		} catch (Exception exp) {
		}
		boolean setData = true;
		// strtpos is where the music starts after the skip. rTimestamp is the recorded length and
		// timelength is the track length, both set in the first round. previousTimeStamp is the
		// music already written in earlier rounds.
		long strtpos = 0, rTimestamp = 0, timelength = 0, previousTimeStamp = 0;
		if (inputAudioFile != null) {
			try {
				Frame musicFrame = null;
				// Repeat the music track until it covers the recorded length, while a round adds
				// to it and the export is not cancelled.
				do {

					// Each round reopens the music file so playback restarts from its beginning.
					try {
						if (inputAudioFile != null && soundGrabber != null) {
							soundGrabber.stop();
							soundGrabber.release();
							soundGrabber = null;
							System.gc();
						}
					} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
					}
					prepareSoundGrabber();
					// Grabbers cannot jump here, so frames are grabbed and discarded up to
					// musicPosition; 11 null frames in a row give up.
					if (musicPosition > 0) {
						int nullMusicCounter = 0;
						strtpos = 0;
						while ((musicPosition * 1000) > strtpos) {
							musicFrame = soundGrabber.grabFrame();
							strtpos = soundGrabber.getTimestamp();
							if (musicFrame == null) {
								nullMusicCounter++;
								if (nullMusicCounter > 10)
									break;
							} else
								nullMusicCounter = 0;
						}
					}

					if (setData) {
						timelength = soundGrabber.getLengthInTime();
						rTimestamp = recorder.getTimestamp();
						setData = false;
					}
					int counterFail = 0;
					// Example: rTimestamp 10 s, previousTimeStamp 6 s and strtpos 1 s make this
					// round copy until the track passes 5 s.
					while (soundGrabber.getTimestamp() + previousTimeStamp
							- strtpos <= rTimestamp
							&& soundGrabber.getTimestamp() < timelength) {
						if (AppFlags.isVideoDeleteConversionProgress)
							break;
						try {
							musicFrame = soundGrabber.grabFrame();
							if (musicFrame.image == null)
								recorder.record(musicFrame);
						} catch (FrameRecorder.Exception e) {
							e.printStackTrace();
							releaseResource();
							break;
						} catch (FrameGrabber.Exception e) {
							e.printStackTrace();
							releaseResource();
							break;
						} catch (Exception exp) {
							// Other exceptions, such as a null frame at the track's end, are
							// tolerated twice; the third ends the round.
							counterFail++;
							if (counterFail > 2)
								break;
						}
					}
					// Adds the music length this round contributed, measured from the skipped-to
					// position.
					previousTimeStamp += soundGrabber.getTimestamp() - strtpos;
				} while (previousTimeStamp <= rTimestamp && soundGrabber.getTimestamp() > strtpos
						&& !AppFlags.isVideoDeleteConversionProgress);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			// On cancel the partial output named by prepareRecorder is removed from storage and
			// the media store.
			if (AppFlags.isVideoDeleteConversionProgress)
				deleteFileFromSDCard(AppFlags.strname);
		} catch (Exception ex) {

		}
		// Frees images the producer queued but the consumer never took.
		if (AppFlags.isVideoDeleteConversionProgress)
			iplBuffer.releaseQueue();
		AppFlags.isVideoConversionProgress = false;
		
		
		try {
			scanMediaCard();
		} catch (Exception exp) {
		}
		
		String msg = "Export Successful";
		if (AppFlags.isVideoDeleteConversionProgress)
			msg = "Exporting video Cancel";
	
		// The completion notification reuses id 1; its tap target is the creations screen with
		// MainActivity as parent in the back stack.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(
				"Video Editor").setContentText(msg);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		mNotifyMgr.notify(1, mBuilder.build());
		mBuilder.setContentText(msg).setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);
		
		Intent intentContent = new Intent(this,ActivityRotateFlipCreations.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	    // Adds the back stack
	    stackBuilder.addParentStack(MainActivity.class);
	    // Adds the Intent to the top of the stack
	    stackBuilder.addNextIntent(intentContent);
	    // Gets a PendingIntent containing the entire back stack
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(1, mBuilder.build());
		mNotifyMgr.cancel(1);
		// Stopping the recorder here finalizes the output file, after both the video and audio
		// phases have finished.
		releaseResource();

		try {
			scanMediaCard();
		} catch (Exception exp) {
		}
	}

	/**
	 * Creates the output folder and a time-stamped file name, then sizes and starts the recorder
	 * from the first video frame.
	 */
	private void prepareRecorder() {
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CE_VideoEditor";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		file_path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CE_VideoEditor/MyFlipVideo";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		outputVideoFile = dir.getAbsolutePath() + "/CE_Video_"
				+ System.currentTimeMillis() + ".mp4";
		AppFlags.strname = outputVideoFile;
		
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);
				String orientation = mediaMetadataRetriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				this.orientation = Short.parseShort(orientation);
			} catch (Exception ex) {
			}
		}
		FFmpegFrameGrabber grabber = null;
		try {

			IplImage frame;
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			grabber = new FFmpegFrameGrabber(inputVideoFile);
			grabber.start();
			// If the stream ends with no video frame, the thrown exception lands in the catch
			// below and marks the export as cancelled.
			do {
				frame = converter.convert(grabber.grab());
				while (frame == null) { /* It may be null in case of sound */
					Frame f = grabber.grab();
					if (f == null)
						throw new FrameGrabber.Exception("No video frame");
					frame = converter.convert(f);
				}
			} while (frame == null);
			// The recorder is sized from the resized frame, so it gets the downscaled dimensions.
			if (frame != null && (oldH != newH || oldW != newW)) {
				IplImage resizeImage = IplImage.create(newW, newH,
						frame.depth(), frame.nChannels());
				opencv_imgproc.cvResize(frame, resizeImage);
				frame = resizeImage;
			}

			imageWidth = frame.width();
			imageHeight = frame.height();

			// Quarter-turn orientations swap width and height, matching the producer's rotation;
			// for example, 1137x640 with rotation 90 gives a 640x1137 recorder.
			if (orientation == 0 || orientation == 180) {
				if (inputAudioFile == null) {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							imageWidth, imageHeight,
							grabber.getAudioChannels());
				} else {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							imageWidth, imageHeight,
							soundGrabber.getAudioChannels());
				}
			} else {
				if (inputAudioFile == null) {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							imageHeight, imageWidth,
							grabber.getAudioChannels());
				} else {
					recorder = new FFmpegFrameRecorder(outputVideoFile,
							imageHeight, imageWidth,
							soundGrabber.getAudioChannels());
				}
			}
			FFmpegLogCallback.set();
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(3 * 1000 * 1000);
			// frameValue is set by other code and reset to 24 in releaseResource.
			recorder.setFrameRate((int) AppFlags.frameValue);
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// No recorder to write to: the export ends as cancelled.
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (Exception e) {
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		} finally {
			try {
				grabber.stop();
				grabber.release();
			} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The only link between the producer thread and the consumer loop.
	 */
	IPLBuffer iplBuffer;

	/**
	 * Consumer-side copies of min and max.
	 */
	long startTime, endTime;
	String outputVideoFile;

	/**
	 * Used only by the ImageGrabber thread after prepareImageGrabber opens it.
	 */
	public FFmpegFrameGrabber imageGrabber;
	/**
	 * prevProgress is the highest progress reported so far; it is reset to 0 before the
	 * original-sound phase.
	 */
	int progressTemp = 0, prevProgress = 0;

	/**
	 * Opens the producer's own grabber on the input; a failure is only printed.
	 */
	private void prepareImageGrabber() {
		try {

			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();

		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			e.printStackTrace();
		}

	}
	int flipMode = 0;
	/**
	 * Rotation metadata in degrees, 0 unless it can be read.
	 */
	int orientation;
	int imageWidth, imageHeight;

	/**
	 * Releases the wake lock, stops the music grabber and stops the recorder, then resets the
	 * shared AppFlags state for the next export.
	 */
	private void releaseResource() {
		try {
			if (wakeLock.isHeld())
				wakeLock.release();
			if (inputAudioFile != null && soundGrabber != null) {
				soundGrabber.stop();
				soundGrabber.release();
			}
			System.gc();
			try {
				if (recorder != null) {
					recorder.stop();
					recorder.release();
				}
			} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {

			}
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
		}
		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.frameValue = 24;
		AppFlags.vidProcess = 0;
	}

	/**
	 * Asks the media scanner to index the output; its callback clears the in-progress flag.
	 */
	private void scanMediaCard() {
		try {
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { outputVideoFile }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							AppFlags.isVideoConversionProgress = false;
						}
					});
		} catch (Exception ex) {

		}
	}

	/**
	 * Opens and starts the music grabber on the audio file; a failure is only printed.
	 */
	private void prepareSoundGrabber() {
		try {
			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
			soundGrabber.start();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the most recently constructed instance; serviceInstance is null until one exists.
	 */
	public static void serviceClose() {
		serviceInstance.stopSelf();
	}

	/**
	 * A bounded queue of 12 entries; put blocks when full, so the producer stays at most 12 frames
	 * ahead and native image memory stays capped.
	 */
	private class IPLBuffer {
		private static final int BUFFER_SIZE = 12;
		private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(
				BUFFER_SIZE);

		public void put(IplImageWithInfo iplImageInfo)
				throws InterruptedException {
			queue.put(iplImageInfo);
		}

		public IplImageWithInfo get() throws InterruptedException {
			return queue.take();
		}

		/**
		 * Takes entries still queued after a cancel and frees their native images.
		 */
		public void releaseQueue() {
			for (short i = 0; i < queue.size(); i++) {
				IplImageWithInfo img;
				try {
					img = queue.take();
					if (img.iplImages != null) {
						img.iplImages.release();
						img = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Removes the media store row for the path, deletes the file, then rescans the path on a
	 * separate thread.
	 */
	private void deleteFileFromSDCard(final String filePath) {
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.DATA + "=?", new String[] { filePath });
		File f = new File(filePath);
		if (f != null) {
			if (f.exists()) {
				f.delete();
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaScannerConnection.scanFile(ServiceVideoFlip.this.getApplicationContext(),
						new String[] { filePath }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
							}
						});
			}
		}).start();
	}
}
