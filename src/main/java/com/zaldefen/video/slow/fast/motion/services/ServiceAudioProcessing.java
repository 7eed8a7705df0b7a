/*
 * Extracts the audio between two times of a video into a timestamped mp3 file, running as a
 * foreground IntentService so the work happens on a worker thread. onStartCommand posts the
 * foreground notification; onHandleIntent then seeks a JavaCV grabber, copies audio frames into a
 * recorder, and publishes progress and the output path through static AppFlags fields. Another
 * part of the app can stop the copy loop by setting AppFlags.isVideoDeleteConversionProgress.
 * Afterwards the file is media-scanned, a result notification is posted, and the shared flags are
 * cleared so a later export starts unflagged.
 */
package com.zaldefen.video.slow.fast.motion.services;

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
import com.zaldefen.video.slow.fast.motion.R;
import com.zaldefen.video.slow.fast.motion.mycreations.audioimage.ActivityImageOutput;
import com.zaldefen.video.slow.fast.motion.videotrimmer.activities.ActivityTrimmerMp3;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessing extends IntentService {
	private FFmpegFrameRecorder recorder;
	/**
	 * Static progress high-water mark; it is reset in the constructor and only rises during a run,
	 * so the reported percentage never moves backwards.
	 */
	static int prevprog = 0;
	long startTime, endTime;
	private String inputVideoFile;
	private FFmpegFrameGrabber imageGrabber;
	private String outputAudioFile;
	String fname;
	File dir;
	public static long processingFrame, numberofRecordedFrames;
	PowerManager.WakeLock wakeLock;

	public ServiceAudioProcessing() {
		super("AudioExtractor");
		prevprog = 0;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification noti = new Notification(R.drawable.ic_launcher,
				"Video Editor", System.currentTimeMillis());
		Intent resultIntent = new Intent(this, ActivityProgressShow.class);
		resultIntent.putExtra("notificationFlag", 1);
		PendingIntent pending = PendingIntent.getActivity(this, 0, resultIntent,
				0);
		noti.setLatestEventInfo(this, "Video Editor", "Exporting Audio....",
				pending);
		// Notification id 4531 differs from id 1 used for the result notification, so cancelling
		// that one does not touch this one.
		startForeground(4531, noti);

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the device awake during a long export; releaseResource
		// releases it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"VideoEditor");
		if (!wakeLock.isHeld())
			wakeLock.acquire();
		inputVideoFile = workIntent.getStringExtra("videoUri");
		fname = workIntent.getStringExtra("fileName");
		// Grabber timestamps are in microseconds, so both bounds are scaled by 1000; for example
		// minVal 2000 becomes 2,000,000.
		startTime = workIntent.getLongExtra("minVal", 0) * 1000;
		endTime = workIntent.getLongExtra("maxVal", 0) * 1000;
		AppFlags.strVidPath = inputVideoFile;
		imageGrabber = new FFmpegFrameGrabber(inputVideoFile);

		try {
			imageGrabber.start();

			// A start of zero needs no seek because the grabber already begins at the start of the
			// stream.
			if (startTime != 0 && startTime > 0)
				imageGrabber.setTimestamp(startTime);

		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		// Span back in thousandths of the timestamp unit: 2,000,000 to 12,000,000 gives 10000, the
		// denominator for progress.
		numberofRecordedFrames = (int) ((endTime - startTime) / 1000);
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// With no audio channels no recorder is created and the loop is skipped; noAudio selects
		// the message shown in onDestroy.
		if (imageGrabber.getAudioChannels() > 0) {
			prepareRecorder();

			// The loop also ends on a null frame, on reaching endTime, or on any exception from
			// grabbing or recording.
			while (!AppFlags.isVideoDeleteConversionProgress) {
				//Grab frame

				try {
					Frame image = imageGrabber.grabFrame();
					if (image == null)
						break;
					if (image.image == null)// a frame without image data is audio
						recorder.record(image);// record on the recorder
					// Remaining span to endTime, in the same units as numberofRecordedFrames.
					processingFrame = (endTime - imageGrabber.getTimestamp()) / 1000; // Calculate
																						// processing
																						// Frames
					try {
						// With a span of 10000 and 2500 remaining, temp is 25 and progress becomes
						// 75; a zero span throws ArithmeticException, which the empty catch
						// swallows, so progress simply stays unchanged.
						int temp = (int) ((processingFrame * 100) / numberofRecordedFrames);
						if (100 - temp > prevprog) {
							prevprog = 100 - temp;
							AppFlags.progressVal = 100 - temp;
						}
					} catch (Exception e) {

					}
					long curTime = imageGrabber.getTimestamp();
					// The end check runs after recording, so the frame that reaches endTime is
					// still written.
					if (curTime >= endTime)
						break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

			}
		} else
			noAudio = true;
		// Stops the recorder before the grabber and releases the wake lock, even if stopping the
		// recorder fails.
		releaseResource();
		processingFrame = 0;
		prevprog = 100;
		AppFlags.progressVal = 100;
		numberofRecordedFrames = 0;

		String status;
		
			// This reads the cancel flag before the scan's callback and the lines below clear it.
			if (AppFlags.isVideoDeleteConversionProgress)
				status = "Exporting audio Cancel";
			else
				status = "Export Successful";
		scanMediaCard();


		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor").setContentText(status);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 1 is reused, so the second notify replaces this one, and the cancel right after
		// removes it.
		mNotifyMgr.notify(1, mBuilder.build());

		mBuilder.setContentText(status).setProgress(0, 0, false);
		mBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(ServiceAudioProcessing.this,ActivityImageOutput.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// The back stack from the notification follows the parent chain declared for
		// ActivityTrimmerMp3.
		stackBuilder.addParentStack(ActivityTrimmerMp3.class);

		stackBuilder.addNextIntent(resultIntent);
		
		PendingIntent resultPendingIntent = stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		mNotifyMgr.notify(1, mBuilder.build());
		mNotifyMgr.cancel(1);

		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;

	}

	/**
	 * Requires imageGrabber to be started, because the recorder takes its channel count; any
	 * failure sets the cancel flag.
	 */
	private void prepareRecorder() {

		String extStore = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CE_VideoEditor";
		dir = new File(extStore);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		extStore = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CE_VideoEditor";
		dir = new File(extStore);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		extStore = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CE_VideoEditor/MyAudio";
		dir = new File(extStore);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The millisecond timestamp gives each export its own file name.
		outputAudioFile = dir.getAbsolutePath() + "/CE_Audio_" + System.currentTimeMillis()
				+ ".mp3";

		AppFlags.strname = outputAudioFile;

		try {
			recorder = new FFmpegFrameRecorder(outputAudioFile,
					imageGrabber.getAudioChannels());

			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp3");

			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// Without a started recorder the export ends through the cancel path, so the loop
			// does not run and the notification does not claim success.
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (Exception e) {
			e.printStackTrace();
			AppFlags.isVideoDeleteConversionProgress = true;
		}

	}

	/**
	 * Written on the worker thread and read in onDestroy, so it reflects the last handled intent.
	 */
	boolean noAudio = false;

	private void scanMediaCard() {
		try {

			// The scan callback runs asynchronously and clears the same progress flags that
			// onHandleIntent clears at its end.
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { outputAudioFile }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(final String path,
								final Uri uri) {
							AppFlags.isVideoConversionProgress = false;
							AppFlags.isVideoDeleteConversionProgress = false;

						}
					});
		} catch (Exception ex) {

		}

	}

	private void releaseResource() {

		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}

		} catch (FrameRecorder.Exception e) {

		} catch (Exception e) {

		} finally {
			// A failed recorder stop above still frees the grabber and the wake lock.
			try {
				if (imageGrabber != null) {
					imageGrabber.stop();
					imageGrabber.release();
					imageGrabber = null;
				}
			} catch (Exception e) {
			}
			// onHandleIntent assigns wakeLock before anything that can reach this method, so it is
			// non-null here.
			if (wakeLock.isHeld())
				wakeLock.release();
		}

	}

	@Override
	public void onDestroy() {

		// IntentService stops itself once its queue is empty, so this toast appears only after the
		// export has finished.
		if (noAudio)
			Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}
}
