package com.fenrevel.videoeditornew;

import com.zaldefen.video.slow.fast.motion.services.ServiceVideoSlowFast;

import org.bytedeco.javacv.Frame;

/**
 * The grabber ServiceVideoSlowFast copies the original sound with. Each audio frame it grabs is
 * labelled with its sample rate times the speed in ServiceVideoSlowFast.speed (divided by it
 * when negative, that is slow), so a recorder resampling to its own rate makes the sound last as
 * long as the sped-up or slowed-down picture. For example, at 2.0 a 44100 Hz frame is labelled
 * 88200 Hz and plays in half the time; at -2.0 it is labelled 22050 Hz and plays twice as long.
 */
public class FFmpegFrameGrabber extends org.bytedeco.javacv.FFmpegFrameGrabber {

	public FFmpegFrameGrabber(String filename) {
		super(filename);
	}

	@Override
	public synchronized Frame grabFrame(boolean doAudio, boolean doVideo, boolean doProcessing, boolean keyFrames,
			boolean doData) throws org.bytedeco.javacv.FFmpegFrameGrabber.Exception {
		Frame frame = super.grabFrame(doAudio, doVideo, doProcessing, keyFrames, doData);
		if (frame != null && frame.samples != null) {
			double speed = ServiceVideoSlowFast.speed;
			frame.sampleRate = (int) Math.round(speed < 0 ? frame.sampleRate / -speed : frame.sampleRate * speed);
		}
		return frame;
	}
}
