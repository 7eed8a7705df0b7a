/*
 * Exports a trimmed video as a square MP4 on the IntentService worker thread, with optional sound
 * from the source or from a looping music file. onHandleIntent first probes a decodable frame for
 * the source size, works out a scaled size and opens the recorder. An ImageGrabber thread then
 * decodes, resizes and orients frames into a bounded IPLBuffer, while the worker thread takes each
 * one, makes it square according to the mode and records it. Audio is appended after the video,
 * then the service handles cancel cleanup, media scanning, the final notification and resource
 * release. Both threads poll AppFlags.isVideoDeleteConversionProgress as the cancel flag and
 * publish progress through static fields and AppFlags.
 */
package com.zaldefen.video.slow.fast.motion.services;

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
import com.zaldefen.video.slow.fast.motion.mycreations.resizesquare.ActivityResizeSquareCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.opencv.global.opencv_core.IPL_DEPTH_8U;
import static org.bytedeco.opencv.global.opencv_core.cvCopy;
import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvRect;
import static org.bytedeco.opencv.global.opencv_core.cvSetImageROI;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_BGR2RGBA;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class ServiceVideoSquare extends IntentService {
	/**
	 * Output time in microseconds of the last recorded frame, relative to the trim start; divided
	 * by totalVideoTime to get the percent shown.
	 */
	public static long processingFrame = 0;
	/**
	 * Length of the trimmed range in microseconds divided by the speed; it is the denominator of
	 * every progress percentage.
	 */
	static long totalVideoTime = 0, totalTime = 0;
	/**
	 * Current progress as a whole percent; the main loop also uses its multiples of 8 to decide
	 * when to request garbage collection.
	 */
	static int inc = 0;
	File dir;
	String fname;
	/**
	 * Set by the constructor so that the static serviceClose can reach the running instance.
	 */
	public static ServiceVideoSquare serviceInstance;
	PowerManager.WakeLock wakeLock;
	/**
	 * musicPosition is multiplied by 1000 before it is compared with grabber timestamps in
	 * microseconds, so it is in milliseconds; dimension is the side of the square output.
	 */
	int musicPosition = 0, dimension = 540;
	/**
	 * The only link between the decoding thread and the recording loop.
	 */
	IPLBuffer iplBuffer;
	public FFmpegFrameGrabber imageGrabber, soundGrabber;
	Thread grabberThread;
	String inputVideoFile, inputAudioFile, inputAudioFileorignal, outputVideoFile;
	public FFmpegFrameRecorder recorder;
	/**
	 * Trim bounds, in milliseconds in the intent and in microseconds once scaled in
	 * onHandleIntent.
	 */
	long min, max;
	boolean b = false;
	int imageHeight, imageWidth;
	/**
	 * Source frame size from the probe, and the size each decoded frame is resized to when the two
	 * differ.
	 */
	int oldH = 0, oldW = 0, newH = 0, newW = 0;
	/**
	 * Rotation metadata in degrees; it stays 0 when the metadata cannot be read.
	 */
	int orientation;
	boolean isOrignalSound = false;
	/**
	 * progressTemp counts loop passes for the early progress nudge; prevProgress is the highest
	 * percent published, so progressVal does not go backward.
	 */
	int progressTemp = 0, prevProgress = 0;
	/**
	 * Holds the squaring mode read from the "rotation" extra, not an angle; see the recording
	 * loop.
	 */
	int rotationDeg = 0;
	/**
	 * colorFinal must be a string Color.parseColor accepts, because mode 0 fills the padding with
	 * it.
	 */
	String orignalaudioFile, colorFinal = "#000000";
	/**
	 * Frame handed to the recorder; cropSquareImage writes its result here rather than returning
	 * it.
	 */
	IplImage im = null;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */

	public ServiceVideoSquare() {
		super("ServiceVideoProcessing");
		// Static fields outlive an instance within the process, so each new service zeroes the
		// progress state left by an earlier export.
		processingFrame = 0;
		totalVideoTime = 0;
		totalTime = 0;
		serviceInstance = this;
		inc = 0;
		AppFlags.vidProcess = 0;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs the export in the foreground with a notification that opens ActivityProgressShow;
		// super then queues the intent for onHandleIntent.
		Notification note = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
		Intent i = new Intent(this, ActivityProgressShow.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		note.setLatestEventInfo(this, "Video Editor", "Exporting Video...", pi);
		startForeground(4531, note);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is held for the whole export and given back in releaseResource.
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SquareVideo");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// Marks an export as running and clears any cancel request left over from an earlier run.
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		// Gets data from the incoming Intent
		inputVideoFile = workIntent.getStringExtra("videoUri");
		inputAudioFile = workIntent.getStringExtra("audioUri");
		musicPosition = workIntent.getIntExtra("musicPosition", 0);
		rotationDeg = workIntent.getIntExtra("rotation", 0);
		isOrignalSound = workIntent.getBooleanExtra("isOrignalSound", false);
		colorFinal = workIntent.getStringExtra("colorBack");
		// convert to JavaCV frame
		OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
		int index = 0;
		AppFlags.strVidPath = inputVideoFile;
		// speedVal is fixed at 1.0, so totalTime becomes exactly max - min.
		double speedVal = 1.0;
		/**
		 * Getting trim video start time and end time
		 */
		min = workIntent.getLongExtra("min", 0);
		max = workIntent.getLongExtra("max", 0);
		// Milliseconds to microseconds, the unit of FFmpegFrameGrabber timestamps: a 2000 to 12000
		// ms trim becomes 2,000,000 to 12,000,000, so totalTime is 10,000,000.
		min = min * 1000;
		max = max * 1000;
		IplImage frameImgtemp;
		FrameGrabber grabbertemp;
		try {
			grabbertemp = new FFmpegFrameGrabber(inputVideoFile);
			grabbertemp.start();
			// Probes the first frame that converts to an image, since audio frames convert to
			// null; the inner loop stops at a null frame, and the outer loop allows up to 11 such
			// attempts before giving up with oldH and oldW at 0.
			while (true) {
				if (index <= 10) {
					frameImgtemp = converter.convert(grabbertemp.grab());
					while (frameImgtemp == null) {
						Frame f = grabbertemp.grab();
						if (f == null)
							break;
						frameImgtemp = converter.convert(f);
					}
					if (frameImgtemp != null) {
						oldH = frameImgtemp.height();
						oldW = frameImgtemp.width();
						break;
					}

					index++;
				} else {
					break;
				}
			}
			try {
				grabbertemp.stop();
				grabbertemp.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			garbageCollectMethod();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		garbageCollectMethod();
		// By default the frame keeps its size; only a short side of 720 or more is reduced to 540.
		newH = oldH;
		newW = oldW;

		// Portrait 1080x1920 gives newW 540 and newH 1920*540/1080 = 960; landscape 1280x720 gives
		// newH 540 and newW 960. Square frames match neither branch and keep their size.
		if (oldH > oldW) {
			if (oldW >= 720) {
				newW = 540;
				newH = (oldH * newW) / oldW;
			}
		} else if (oldW > oldH) {
			if (oldH >= 720) {
				newH = 540;
				newW = (oldW * newH) / oldH;
			}
		}

		// The music grabber must be open before prepareRecorder, which reads its channel count.
		if (inputAudioFile != null) {
			prepareSoundGrabber();
		}

		// Sets outputVideoFile; if the recorder cannot start it raises the cancel flag, so the
		// loops below end at once.
		prepareRecorder();

		try {
			// String.format uses the default locale, so a comma decimal separator makes
			// parseDouble throw and the catch falls back to truncation.
			speedVal = Double.parseDouble(String.format("%.1f", speedVal));
		} catch (Exception e) {
			speedVal = (int) speedVal;
		}
		// A negative speed stretches the duration: -2.0 over 10,000,000 microseconds gives
		// 20,000,000.
		if (speedVal < 0) {
			totalTime = totalTime
					+ (long) (((max - min)) * -(speedVal));
		} else {
			totalTime = totalTime + (long) (((max - min)) / speedVal);
		}
		totalVideoTime = totalTime;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);
				String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				// A missing or non-numeric value throws and leaves orientation as it was.
				orientation = Short.parseShort(rotation);
			} catch (Exception e) {

			}
		}

		iplBuffer = new IPLBuffer();
		// Starts the producer; from here on frames reach this thread only through iplBuffer.
		grabberThread = new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();

		IplImageWithInfo iplImageInfo = null;
		int nullcounter = 0;
		try {
			// Gives the producer a head start; get still blocks until a frame arrives.
			Thread.sleep(30);
		} catch (InterruptedException e1) {

		}
		long nextIndex = min;
		// The index is not stepped but taken from each item's incCounter, the source timestamp the
		// producer reached, so the loop ends once the source passes max, at the end marker whose
		// incCounter is max, or on cancel.
		for (long index1 = min; index1 < max; index1 = nextIndex) {
			if (AppFlags.isVideoDeleteConversionProgress) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
			}
			try {
				im = null;
				iplImageInfo = iplBuffer.get();

				if (iplImageInfo.iplImages != null) {
					nullcounter = 0;
					// The item timestamp is already relative to the trim start, so the output
					// starts near zero.
					nextIndex = iplImageInfo.incCounter;
					recorder.setTimestamp(iplImageInfo.timeStamp);
					// Mode 0 pads the frame to a square in colorFinal and scales it to dimension,
					// mode 1 center-crops it to a square, and mode 2 records the frame unchanged.
					if (rotationDeg == 0) {
						im = iplImageInfo.iplImages;
						im = createSquaredBitmap(im, dimension, dimension);
					} else if (rotationDeg == 1) {
						cropSquareImage(iplImageInfo.iplImages);
					} else if (rotationDeg == 2) {
						im = (iplImageInfo.iplImages);
					}
					// converter turns the IplImage back into a Frame for the recorder.
					recorder.record(converter.convert(im));
					iplImageInfo.iplImages.release();
					im.release();
					processingFrame = iplImageInfo.timeStamp;
				} else {
					// Ten null items in a row end recording; any image resets the count.
					nullcounter = nullcounter + 1;
					if (nullcounter >= 10) {
						break;
					}
					nextIndex = iplImageInfo.incCounter;
				}
				// Example: processingFrame 2,500,000 of totalVideoTime 10,000,000 gives 25.0, so
				// inc is 25.
				double temp = (processingFrame * 100.0 / totalVideoTime);
				try {
					temp = Double.parseDouble(String.format("%.1f", temp));
				} catch (Exception e) {
					temp = (int) temp;
				}
					// vidProcess 0 tells observers the video phase is running; the audio phase
					// sets it to 1.
					AppFlags.vidProcess = 0;
				inc = (int) temp;
				// Only rises are published to progressVal, so the displayed value never drops.
				if (prevProgress <= inc) {
					AppFlags.progressVal = inc;
					prevProgress = inc;
				}
				progressTemp++;
				// Every 50 passes while both values are under 8, prevProgress and inc go up by
				// one; progressVal only follows once a later computed percent reaches the raised
				// prevProgress.
				if (progressTemp == 50) {
					if (prevProgress < 8 && inc < 8) {

						prevProgress += 1;
						inc = prevProgress;
					}
					progressTemp = 0;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				garbageCollectMethod();
			} catch (FrameRecorder.Exception e) {
				if (iplImageInfo.iplImages != null) {
					iplImageInfo.iplImages.release();
				}
				e.printStackTrace();
				garbageCollectMethod();
			} finally {

				// inc is 0 until progress reaches 1%, so collection is requested on every pass
				// early on.
				if (inc % 8 == 0) {
					garbageCollectMethod();
				}

			}
		}
		garbageCollectMethod();
		try {

			/**
			 * Copy audio of original video file
			 */
			if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
				// A separate grabber on the source file so the audio is read from the trim start,
				// independent of the producer's grabber.
				FrameGrabber sgrabber = new FFmpegFrameGrabber(inputVideoFile);
				// First start the recorder and then grabber.
				try {
					sgrabber.start();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}
				if (min > 0) {
					sgrabber.setTimestamp(min);

				}
				long videotime = recorder.getTimestamp();
				// Source time at which copying stops: the grabber's start position plus the
				// recorded video length, so a 2 s trim start with 10 s recorded stops at 12 s.
				long videoTimeTemp = videotime
						+ sgrabber.getTimestamp();
				// Bounds the copy by the source length as well.
				long commonDuration = sgrabber.getLengthInTime();
				prevProgress = 0;

				// check grabber timestamp time not pass video record time
				while (1 == 1) {
					if (sgrabber.getTimestamp() <= videoTimeTemp) {
						if (sgrabber.getTimestamp() < commonDuration) {
							try {
								if (AppFlags.isVideoDeleteConversionProgress) {
									try {
										sgrabber.stop();
										sgrabber.release();
									} catch (FrameGrabber.Exception e1) {
										e1.printStackTrace();
									}
									break;
								}
								Frame frame = sgrabber.grabFrame();

								// Only audio frames are written; processingFrame is made relative
								// to min so the percentage continues from the same scale as the
								// video.
								if (frame.image == null) {
									recorder.record(frame);
									AppFlags.vidProcess = 1;
									processingFrame = sgrabber.getTimestamp() - min;

									double temp = (processingFrame * 100.0 / totalVideoTime);
									try {
										temp = Double.parseDouble(String.format("%.1f", temp));
									} catch (Exception e) {
										temp = (int) temp;
									}
									inc = (int) temp;
									if (prevProgress <= inc) {
										prevProgress = inc;
										AppFlags.progressVal = (int) temp;
									}
								}
							} catch (Exception e) {
								try {
									sgrabber.stop();
									sgrabber.release();
									break;
								} catch (FrameGrabber.Exception e1) {
									e1.printStackTrace();
								}
								break;
							}
						} else {
							// The grabber reached the end of the source, so copying stops.
							sgrabber.stop();
							sgrabber.release();
							break;
						}
					} else {
						sgrabber.stop();
						sgrabber.release();
						break;
					}
				}
			}

		} catch (Exception sme) {
		}
		if (inputAudioFile != null) {
			try {
				long audiotimetemp = 0;
				long strtpos = 0;
				long strtpostemp = 0, videorectime = 0;
				long commonDuration = 0;
				boolean musicSetData = true;
				// Each pass reopens the music file, seeks to musicPosition and copies audio until
				// the music ends or the recorded video length is covered. strtpostemp adds up the
				// audio already written, so the music loops: 30 s of music from 5 s adds about 25
				// s per pass, so a 60 s video takes about three passes. A pass that adds nothing,
				// or a cancel, ends the loop.
				while (1 == 1) {
					// Each pass closes and reopens the music grabber so it starts from the
					// beginning of the file.
					if (inputAudioFile != null) {
						try {
							if (soundGrabber != null) {
								soundGrabber.stop();
								soundGrabber.release();
								soundGrabber = null;
								garbageCollectMethod();
							}
						} catch (FrameGrabber.Exception e) {
						}

						prepareSoundGrabber();

					}
					// Skips to musicPosition by reading frames rather than seeking, giving up
					// after more than 10 null frames in a row.
					if (musicPosition > 0) {
						boolean isprcs = true;
						int nullcounteraud = 0;
						// the grabber was reopened, so seek to the music position again
						strtpos = 0;
						while (isprcs) {
							if (musicPosition * 1000 <= strtpos) {
								break;
							}
							Frame frm = soundGrabber.grabFrame();
							strtpos = soundGrabber.getTimestamp();
							if (frm != null) {
								nullcounteraud = 0;

							} else {
								nullcounteraud = nullcounteraud + 1;
								if (nullcounteraud > 10) {
									break;
								}

							}

						}

					}
					// Only on the first pass: the music length, and the recorder's timestamp after
					// the video and any source audio, which is the length the music must fill.
					if (musicSetData) {
						commonDuration = soundGrabber.getLengthInTime();
						videorectime = recorder.getTimestamp();
						musicSetData = false;
					}
					int trycount = 0;
					audiotimetemp = soundGrabber.getTimestamp();
					// Left side is the music written this pass plus all earlier passes; copying
					// stops once it passes the recorded length.
					while ((audiotimetemp + strtpostemp - strtpos) <= videorectime) {
						if (audiotimetemp >= commonDuration) {
							break;
						}
						try {
							if (AppFlags.isVideoDeleteConversionProgress) {
								break;
							}

							Frame frm = soundGrabber.grabFrame();
							// A null frame at the end of the file throws inside the try and counts
							// as a failed try; three of those end the pass.
							if (frm.image == null) {
								recorder.record(frm);
							}
						} catch (FrameRecorder.Exception e) {
							e.printStackTrace();
							// A recorder or grabber error stops the recorder and releases
							// resources before ending the pass.
							releaseResource();
							break;
						} catch (FrameGrabber.Exception e) {
							e.printStackTrace();
							releaseResource();
							break;
						} catch (Exception em) {
							trycount = trycount + 1;
							if (trycount > 2) {
								break;
							}
						}
						audiotimetemp = soundGrabber.getTimestamp();
					}
					// Adds this pass's length; a pass that did not move past strtpos ends the loop
					// in the next check.
					strtpostemp = strtpostemp + (soundGrabber.getTimestamp() - strtpos);
					if ((strtpostemp) > videorectime || soundGrabber.getTimestamp() <= strtpos || AppFlags.isVideoDeleteConversionProgress) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (AppFlags.isVideoDeleteConversionProgress) {
				// On cancel the partial output is removed from the media store and from disk.
				deleteFileFromSDCard(AppFlags.strname);
			}
		} catch (Exception efds) {
		}

		if (AppFlags.isVideoDeleteConversionProgress) {
			// Releases the images of frames still queued when the export was cancelled.
			iplBuffer.releaseQueue();
		}
		AppFlags.isVideoConversionProgress = false;
		try {

			scanMediaCard();
		} catch (Exception sme) {

		}

		// The result message depends only on the cancel flag as it stands at this point.
		String msg = "Export Successful";
		if (AppFlags.isVideoDeleteConversionProgress) {
			msg = "Exporting video Cancel";
		}
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor").setContentText(msg);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification under id 1 is shown with the result, rebuilt with a tap target that
		// opens the creations list above MainActivity, posted again and then cancelled.
		mNotifyMgr.notify(1, mBuilder.build());

		mBuilder.setContentText(msg).setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(this, ActivityResizeSquareCreations.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(1, mBuilder.build());
		mNotifyMgr.cancel(1);
		// Stops the recorder, which finishes the MP4, and resets the shared flags; the scan after
		// it therefore sees the finished file.
		releaseResource();

		try {

			scanMediaCard();
		} catch (Exception sme) {

		}
	}

	/**
	 * Creates /CE_VideoEditor/MySquareVideo on external storage, names the output after the
	 * current time in milliseconds and records the path in AppFlags.strname, which the cancel path
	 * deletes. It then opens a square recorder with the audio channel count taken from the chosen
	 * sound source.
	 */
	private void prepareRecorder() {
		String videoName = "";
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MySquareVideo";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		videoName = System.currentTimeMillis() + "";
		outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + videoName + ".mp4";
		AppFlags.strname = outputVideoFile;
		FFmpegFrameGrabber grabber = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(inputVideoFile);
				String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				orientation = Short.parseShort(rotation);
			} catch (Exception e) {

			}
		}
		try {
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			grabber = new FFmpegFrameGrabber(inputVideoFile);
			grabber.start();
			// Same first-image probe as in onHandleIntent, on a grabber of its own.
			IplImage frameImgtemp = converter.convert(grabber.grab());
			while (frameImgtemp == null) {
				Frame f = grabber.grab();
				if (f == null)
					break;
				frameImgtemp = converter.convert(f);
			}
			if ((frameImgtemp != null) && (oldH != newH || oldW != newW)) {
				IplImage resizeImage = IplImage.create(newW, newH, frameImgtemp.depth(), frameImgtemp.nChannels());
				cvResize(frameImgtemp, resizeImage);
			}
			// The output is always dimension by dimension, whatever the source size.
			imageWidth = dimension;
			imageHeight = dimension;

			// For 90 and 270 width and height are passed swapped; with a square output both equal
			// dimension. Channels come from the music file when one is set, otherwise from the
			// source video when its sound is kept, otherwise the output has no audio.
			if (orientation == 0 || orientation == 180) {

				if (inputAudioFile == null) {
					if (isOrignalSound) {
						recorder = new FFmpegFrameRecorder(
								outputVideoFile, imageWidth,
								imageHeight, grabber.getAudioChannels());
					} else {
						recorder = new FFmpegFrameRecorder(
								outputVideoFile, imageWidth,
								imageHeight);
					}
				} else {
					recorder = new FFmpegFrameRecorder(
							outputVideoFile, imageWidth,
							imageHeight,
							soundGrabber.getAudioChannels());
				}

			} else {

				if (inputAudioFile == null) {
					if (isOrignalSound) {
						recorder = new FFmpegFrameRecorder(
								outputVideoFile, imageHeight,
								imageWidth, grabber.getAudioChannels());

					} else {
						recorder = new FFmpegFrameRecorder(
								outputVideoFile, imageHeight,
								imageWidth);
					}
				} else {
					recorder = new FFmpegFrameRecorder(
							outputVideoFile, imageHeight,
							imageWidth,
							soundGrabber.getAudioChannels());
				}
			}
			// Routes FFmpeg's own log messages through JavaCV's logger.
			FFmpegLogCallback.set();

			// MPEG-4 video in an mp4 container at 3 Mbit/s; the frame rate comes from
			// AppFlags.frameValue, which releaseResource resets to 24.
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(3000000);
			recorder.setFrameRate((int) AppFlags.frameValue);

			// Must be started before the first record call in the loops.
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// No recorder to write to: the export ends as cancelled.
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (Exception ee) {
			ee.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		} finally {
			//stop grabber
			try {
				// The probe grabber is closed whether or not the recorder started.
				grabber.stop();
				grabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}

	}


	private void prepareImageGrabber() {
		try {
			// Used only by the decoding thread, which owns this grabber until it stops it.
			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();
		} catch (FrameGrabber.Exception e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * Gives back the wake lock, closes the music grabber and the recorder, which finishes the
	 * file, and resets the shared flags so a new export can start. It is also called from the
	 * music loop on errors.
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
			garbageCollectMethod();
			try {
				if (recorder != null) {
					recorder.stop();
					recorder.release();
				}
			} catch (FrameRecorder.Exception efe) {

			}
		} catch (FrameGrabber.Exception e) {

		}

		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.frameValue = 24;
		AppFlags.vidProcess = 0;
	}

	/**
	 * Adds the output file to the media index; the callback clears the progress flag again once
	 * the scan completes.
	 */
	private void scanMediaCard() {
		try {
			MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							AppFlags.isVideoConversionProgress = false;
						}
					});
		} catch (Exception se) {

		}
	}

	/**
	 * On failure the error is only printed, and soundGrabber keeps the object that was created.
	 */
	private void prepareSoundGrabber() {
		try {
			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
			soundGrabber.start();
		} catch (FrameGrabber.Exception e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * Relies on serviceInstance, which the constructor sets.
	 */
	public static void serviceClose() {
		// Acts on the most recently constructed instance.
		serviceInstance.stopSelf();
	}

	private void deleteFileFromSDCard(final String filePath) {
		// Removes the media store row whose DATA column matches the path, deletes the file, then
		// rescans the path on a background thread so the index drops it.
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
		File file = new File(filePath);
		if (file != null && file.exists())
			file.delete();
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaScannerConnection.
						scanFile(ServiceVideoSquare.this.getApplicationContext(), new String[]{filePath}, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(
											final String p, final Uri u) {
									}
								});
			}
		}).start();
	}

	/**
	 * Center-crops the frame to a square and stores the result in im, releasing origImg. With a
	 * square target new_aspect is 1 and the crop side is the short side: 960x540 gives a 540-wide
	 * rectangle at x = (960 - 540) / 2 = 210, and 540x960 gives one at y = 210.
	 */
	void cropSquareImage(IplImage origImg) {
		int orig_height = 0, orig_width = 0;
		if (origImg != null) {
			orig_width = origImg.width();
			orig_height = origImg.height();
		}
		float orig_aspec = (float) orig_width / orig_height;
		float new_aspect = (float) dimension / dimension;
		CvRect cropRec;
		if (orig_aspec > new_aspect) {
			int targetWidth = (dimension * orig_height) / dimension;
			cropRec = cvRect((orig_width - targetWidth) / 2, 0, targetWidth, orig_height);
		} else {
			int targetHeight = (dimension * orig_width) / dimension;
			cropRec = cvRect(0, (orig_height - targetHeight) / 2, orig_width, targetHeight);
		}
		// The region of interest limits cvCopy to the crop rectangle, so im receives only that
		// part.
		cvSetImageROI(origImg, cropRec);
		im = IplImage.create(cropRec.width(), cropRec.height(), origImg.depth(), origImg.nChannels());
		cvCopy(origImg, im);
		origImg.release();
		garbageCollectMethod();
	}

	public IplImage bitmaptoIpl(Bitmap newBitmap) {
		// Makes a 4-channel 8-bit image whose bytes take the bitmap's ARGB_8888 pixels unchanged,
		// in RGBA byte order.
		IplImage img = IplImage.create(newBitmap.getWidth(), newBitmap.getHeight(), IPL_DEPTH_8U, 4);
		newBitmap.copyPixelsToBuffer(img.getByteBuffer());
		return img;
	}

	public Bitmap ipltoBitmap(IplImage transposeImage) {
		// Expects 3-channel BGR input, as CV_BGR2RGBA requires; the RGBA bytes then match the
		// memory layout of an ARGB_8888 bitmap.
		IplImage image = IplImage.create(transposeImage.width(), transposeImage.height(), transposeImage.depth(), 4);
		cvCvtColor(transposeImage, image, CV_BGR2RGBA);
		Bitmap grabBitmap = null;
		grabBitmap = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888);
		grabBitmap.copyPixelsFromBuffer(image.getByteBuffer());
		return grabBitmap;
	}

	/**
	 * Pads the frame to a square of its longest side filled with colorFinal, centers it, and
	 * scales the square to width by height. Example: 960x540 gives a 960 square with the frame
	 * drawn at (0, 210), then scaled to 540x540. The result is a 4-channel image.
	 */
	public IplImage createSquaredBitmap(IplImage srcBmpipl, int width, int height) {
		Bitmap srcBmp = ipltoBitmap(srcBmpipl);
		int dim = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
		Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBmp);
		canvas.drawColor(Color.parseColor(colorFinal));
		canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2, (dim - srcBmp.getHeight()) / 2, null);
		Bitmap bmp = new ScalingUtilities().createScaledBitmap(dstBmp, width, height, ScalingUtilities.ScalingLogic.CROP);
		IplImage squared = bitmaptoIpl(bmp);
		dstBmp.recycle();
		bmp.recycle();
		return squared;
	}

	/**
	 * Producer side: opens its own grabber, seeks to min, decodes frames until the source passes
	 * max, skips audio frames, then resizes and orients each image and queues it. put blocks while
	 * 12 items wait, so decoding stays at most that far ahead.
	 */
	private class ImageGrabber implements Runnable {
		IPLBuffer iplBuffer;

		public ImageGrabber(IPLBuffer iplBuffer) {
			this.iplBuffer = iplBuffer;
		}

		@Override
		public void run() {
			IplImage frameImg = null;
			long prevTimeStamp = 0, timestampImg = 0;
			IplImage resizeImage = null;
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			IplImage transposeImage;
			int nullCounter = 0;
			prepareImageGrabber();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			long starttime = min;
			try {
				// Only a positive trim start causes a seek; seek errors are ignored and decoding
				// starts from the beginning.
				if (starttime != 0) {
					if (starttime > 0) {
						imageGrabber.setTimestamp(starttime);
					}
				}
			} catch (FrameGrabber.Exception e3) {

			} catch (Exception e) {

			}
			long incimg = min;
			// The index moves to the source timestamp of the last image frame; null frames leave
			// it unchanged.
			for (long i = min; i < max; i = incimg) {
				if (AppFlags.isVideoDeleteConversionProgress) {
					break;
				}
				try {
					Frame frame = null;
					try {
						// A failed grab is retried once; a second failure reaches the outer catch,
						// which queues the end marker and ends the thread.
						frame = imageGrabber.grab();
					} catch (FrameGrabber.Exception fex) {
						frame = imageGrabber.grab();
					}
					// Audio frames are dropped silently; a null frame is queued as an empty item
					// so the consumer counts it too.
					if (frame == null || frame.audioChannels > 0) {
						if (frame == null) {
							nullCounter = nullCounter + 1;
							iplBuffer.put(new IplImageWithInfo(null, 0, incimg));
							if (nullCounter >= 10) {
								break;
							}
						}
					} else {
						frameImg = converter.convert(frame);
						if ((frameImg != null) && (oldH != newH || oldW != newW)) {
							resizeImage = IplImage.create(newW, newH, frameImg.depth(), frameImg.nChannels());
							cvResize(frameImg, resizeImage);
							frameImg = resizeImage;
						}
						timestampImg = imageGrabber.getTimestamp();
						incimg = timestampImg;
						// Relative to the trim start and clamped at 0 for frames that decode
						// before min.
						timestampImg = timestampImg - starttime;
						if (timestampImg < 0) {
							timestampImg = 0;
						}
						if (frameImg != null) {
							nullCounter = 0;
							try {
								transposeImage = IplImage.create(frameImg.height(), frameImg.width(), frameImg.depth(), frameImg.nChannels());
							} catch (OutOfMemoryError e) {
								// One retry after requesting a collection; a second
								// OutOfMemoryError leaves the thread.
								garbageCollectMethod();
								transposeImage = IplImage.create(frameImg.height(), frameImg.width(), frameImg.depth(), frameImg.nChannels());
							}
							// Transpose followed by a flip around the y axis (code 1) rotates 90
							// degrees clockwise; around the x axis (code 0) it rotates 90 degrees
							// counterclockwise, as used for 270.
							cvTranspose(frameImg, transposeImage);
							if (orientation == 270) {
								cvFlip(transposeImage, transposeImage, 0);
							} else {
								cvFlip(transposeImage, transposeImage, 1);
							}
							if (orientation != 0 && orientation != 180) {
								// For 90 and 270 the rotated image is queued as is, and the
								// consumer takes ownership of it.
								iplBuffer.put(new IplImageWithInfo(transposeImage, prevTimeStamp + timestampImg, incimg));
								if (resizeImage != null) {
									try {
										resizeImage.release();
										resizeImage = null;
									} catch (Exception e) {

									}
								}
							} else {
								try {
									frameImg = IplImage.create(transposeImage.height(), transposeImage.width(), transposeImage.depth(), transposeImage.nChannels());
								} catch (OutOfMemoryError e) {
									garbageCollectMethod();
									frameImg = IplImage.create(transposeImage.height(), transposeImage.width(), transposeImage.depth(), transposeImage.nChannels());
								}
								// A second transpose and flip: after the clockwise turn, another
								// clockwise turn gives 180 in total, while the counterclockwise
								// one for 0 restores the frame unchanged.
								cvTranspose(transposeImage, frameImg);
								if (orientation == 180) {
									cvFlip(frameImg, frameImg, 1);
								} else {
									cvFlip(frameImg, frameImg, 0);
								}
								iplBuffer.put(new IplImageWithInfo(frameImg, prevTimeStamp + timestampImg, incimg));
								// The intermediate is released here because only frameImg goes
								// into the queue.
								transposeImage.release();
								transposeImage = null;
								if (resizeImage != null) {

									try {
										resizeImage.release();
										resizeImage = null;
									} catch (Exception e) {

									}
								}
							}
						} else {
							nullCounter = nullCounter + 1;
							iplBuffer.put(new IplImageWithInfo(null, 0, incimg));
							if (nullCounter >= 10) {
								break;
							}
						}
					}
				} catch (FrameGrabber.Exception e) {
					// The end marker ends the consumer's loop.
					try {
						iplBuffer.put(new IplImageWithInfo(null, 0, max));
					} catch (InterruptedException e1) {
					}
					e.printStackTrace();
					break;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}
			// On cancel the consumer may be waiting on an empty queue: the end marker frees it.
			if (AppFlags.isVideoDeleteConversionProgress)
				iplBuffer.queue.offer(new IplImageWithInfo(null, 0, max));
			try {
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {

				e.printStackTrace();
			}
			garbageCollectMethod();
		}

	}
	/**
	 * Requests a collection from the runtime; it is called after frames, bitmaps or grabbers are
	 * released.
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

	/**
	 * Queue item: a null image marks an empty grab or, with incCounter equal to max, the end of
	 * the stream; timeStamp is the output time relative to min, and incCounter is the source
	 * timestamp the consumer uses as its loop index.
	 */
	private class IplImageWithInfo {
		IplImage iplImages;
		long timeStamp, incCounter;

		public IplImageWithInfo(IplImage iplImage, long timestamp1, long incCounter1) {
			this.iplImages = iplImage;
			this.timeStamp = timestamp1;
			this.incCounter = incCounter1;
		}
	}

	/**
	 * Bounded queue of 12 items between the decoding thread and the recording loop: put waits
	 * while it is full and get waits while it is empty.
	 */
	private class IPLBuffer {
		private static final int BUFFER_SIZE = 12;
		private ArrayBlockingQueue<IplImageWithInfo> queue;

		public IPLBuffer() {
			this.queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);
		}

		public void put(IplImageWithInfo iplImageInfo) throws InterruptedException {
			queue.put(iplImageInfo);
		}

		public IplImageWithInfo get() throws InterruptedException {
			return queue.take();
		}

		/**
		 * Takes queued items and releases their images; onHandleIntent calls it only after a
		 * cancel.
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


}
