/*
 * Joins the audio of a list of video segments into one output file on a worker thread.
 * onStartCommand makes the service a foreground service, then onHandleIntent holds a wake lock and
 * opens one recorder. It adds up the segment lengths, then for each segment opens a grabber, seeks
 * to the segment's start and records frames that carry no image until the segment's end timestamp,
 * writing progress into AppFlags.progressVal. AppFlags.isVideoDeleteConversionProgress works as a
 * shared cancel flag: it stops the frame loop, and a failed setup sets it too. Finally the
 * resources are released, a success or cancelled notification is posted and the flags are reset.
 */
package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.zaldefen.video.slow.fast.motion.MainActivity;
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessingMerge extends IntentService {

	/**
	 * Sum of all segment lengths in microseconds and the divisor for progress. Being static, it
	 * outlives the instance.
	 */
	static long totalVideoTime = 0;
	long min, max;
	/**
	 * Highest progress published so far, so the shown value never moves backward. It is static, so
	 * the constructor resets it.
	 */
	static int prevprog = 0;
	static long totalTime = 0;
	String fname;
	File dir;
	boolean noAudio = false;
	private FFmpegFrameGrabber imageGrabber;
	private FFmpegFrameRecorder recorder;
	PowerManager.WakeLock wakeLock;
	private String outputAudioFile;
	long startTime;
	/**
	 * Microseconds of segment time already processed in earlier segments.
	 */
	long prevTimeStamp=0;
	long endTime;

	/**
	 * The static counters are reset here because they would otherwise carry values over from an
	 * earlier run.
	 */
	public ServiceAudioProcessingMerge() {
		super("AudioExtractor");
		prevprog = 0;
		totalTime = 0;
	}

	/**
	 * Posts a notification that opens ActivityProgressShow with notificationFlag 1 and moves the
	 * service to the foreground. Then IntentService queues the intent for onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		Notification notification = new Notification(R.drawable.ic_launcher,
				"Video Editor", System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		notificationIntent.putExtra("notificationFlag", 1);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, "Video Editor",
				"Exporting Audio....", pendingIntent);

		startForeground(4531, notification);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"VideoToAudio");
		// The wake lock is acquired only if it is not already held. releaseResource releases it in
		// its finally block.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		// The segment list must not be empty, because get(0) is read here and again in
		// prepareRecorder.
		AppFlags.strVidPath = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath();
		prepareRecorder();

		// Segment times are multiplied by 1000 to match the grabber's microsecond timestamps. For
		// example, segments (0, 4000) and (10000, 16000) add 4,000,000 + 6,000,000 = 10,000,000.
		for (int i = 0; i < AppFlags.VIDEO_DETAILS_LIST_AUDIO.size(); i++) {
			min = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getStartTime();
			max = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getEndTime();
			min = min * 1000;
			max = max * 1000;
			totalTime += (max - min);
		}

		totalVideoTime = totalTime;

		for(int i=0;i<AppFlags.VIDEO_DETAILS_LIST_AUDIO.size();i++)
		{

			prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getVideoPath());
			int progress = 0;
			startTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getStartTime();
			endTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(i).getEndTime();

			startTime = startTime * 1000;
			endTime = endTime * 1000;

			try {
				// The grabber seeks only for a positive start. A start of zero reads from the
				// beginning.
				if (startTime != 0 && startTime > 0) {
					imageGrabber.setTimestamp(startTime);
				}

			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// tim starts at the segment start, so a segment that yields no frame adds zero to
			// prevTimeStamp.
			long tim=startTime;

			// A flag already set by a failed setup skips the loop entirely. Setting it from
			// outside stops the loop before the next frame.
			while (!AppFlags.isVideoDeleteConversionProgress) {
				try {
					Frame frame = null;
					frame = imageGrabber.grabFrame();
					if (frame != null) {
						// Only frames without an image are recorded. Video frames are dropped but
						// still advance tim.
						if (frame.image == null) {
							recorder.record(frame);
						}

						tim=imageGrabber.getTimestamp();

						// Progress adds the time done in earlier segments to this one's time past its
						// start and divides by the total. For example, with a total of 10,000,000 µs,
						// 3,000,000 already done and tim 2,000,000 past the start, the value is 50.0.
						double value=((prevTimeStamp+tim-startTime) * 100.0) / (totalVideoTime);
						try {
							// round to one decimal place
						    value = Double.parseDouble(String.format("%.1f",value));

						} catch (Exception e) {
							// If parsing the formatted text fails, the value is truncated instead.
							value = (int) value;
						}

						progress = (int) value;

						AppFlags.vidProcess = 0;

						// The frame that reaches or passes endTime has already been recorded when
						// this check stops the loop.
						if (prevprog <= progress) {
							AppFlags.progressVal = progress;
							prevprog = progress;
						}

						if (tim < endTime) {
							continue;
						}
					}
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// segment end reached, no more frames or an error occurred
				break;
			}

			// This adds the time actually covered, tim minus start, not the nominal length. For
			// example, a segment from 2,000,000 that ends at tim 5,980,000 adds 3,980,000.
			prevTimeStamp=prevTimeStamp+tim-startTime;

			try {
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}

		}

		// Stopping the recorder completes the output file and releases the wake lock. This must
		// happen before the scan.
		releaseResource();

		String msg;
		prevprog = 100;
		AppFlags.progressVal = 100;

		// The message must be chosen before the flags are reset, further down and by the scan.
		if (AppFlags.isVideoDeleteConversionProgress) {
			msg = "Exporting audio Cancel";
		} else {
			msg = "Export Successful";
		}

		// The scan's callback runs later and clears both flags again.
		scanMediaCard();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(
				"Video Editor").setContentText(msg);

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The first post shows the message at once. The second post, under the same id 1, replaces
		// it with an auto-cancelling notification that opens the creations screen with
		// MainActivity as its parent in the back stack.
		mNotifyMgr.notify(1, mBuilder.build());

		mBuilder.setContentText(msg).setProgress(0, 0, false);

		mBuilder.setAutoCancel(true);

		Intent videoListIntent = new Intent(this,
				ActivityMergeVideoAudioCreations.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(MainActivity.class);

		stackBuilder.addNextIntent(videoListIntent);

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(1, mBuilder.build());

		// Both flags are cleared so the next export does not start as cancelled.
		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
	}

	/**
	 * The output name uses the current time in milliseconds, and its path is also stored in
	 * AppFlags.strname. A temporary grabber on the first video is started only to read its audio
	 * channel count for the recorder. The finally block always stops and releases it. Any failure
	 * sets the cancel flag, so onHandleIntent records nothing.
	 */
	private void prepareRecorder() {
		String file_path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CE_VideoEditor/MyMergeAudios";
		dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		long ts = System.currentTimeMillis();
		outputAudioFile = dir.getAbsolutePath() + "/" + "CE_Audio_" + ts
				+ ".mp3";
		
		AppFlags.strname = outputAudioFile;
		
		FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(
				AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath());

		try {
			audioGrabber.start();
			recorder = new FFmpegFrameRecorder(outputAudioFile,audioGrabber.getAudioChannels());
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (Exception e1) {
			e1.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		} finally {
			try {
				audioGrabber.stop();
				audioGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the media scanner to index the output file. Any exception from starting the scan is
	 * ignored.
	 */
	private void scanMediaCard() {
		try {

			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { outputAudioFile }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

							AppFlags.isVideoConversionProgress = false;
							AppFlags.isVideoDeleteConversionProgress = false;

						}
					});

		} catch (Exception e) {

		}
	}

	/**
	 * The recorder is stopped before the grabber. A FrameRecorder exception leaves the try early,
	 * so the grabber is not released here in that case. The wake lock is still released in the
	 * finally block.
	 */
	private void releaseResource() {
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}

			if (imageGrabber != null) {
				imageGrabber.stop();
				imageGrabber.release();
				imageGrabber = null;
			}

		} catch (FrameRecorder.Exception e) {
			// The file may be unfinished: the export ends as cancelled.
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (Exception e) {
		} finally {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * If start fails, imageGrabber still points at the unstarted grabber, and the export ends as
	 * cancelled.
	 */
	private void prepareImageGrabber(String vidPath) {

		try {
			imageGrabber = new FFmpegFrameGrabber(vidPath);
			imageGrabber.start();

		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		}
	}

	/**
	 * IntentService stops itself once its queued intents are handled, so this toast appears after
	 * the export ends.
	 */
	public void onDestroy() {
		if (noAudio) {
			Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
		}
		super.onDestroy();
	}

}
