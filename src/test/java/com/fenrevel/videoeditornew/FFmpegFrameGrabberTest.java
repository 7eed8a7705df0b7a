/*
 * Checks the FFmpegFrameGrabber of this package, the one the slow/fast export uses, by copying
 * only its sound frames into a new MP4 and timing the copy. The speed is the static
 * ServiceVideoSlowFast.speed, so each call sets it and the @After method puts it back to 1.0. The
 * copy is measured with javacv's own grabber, so the length read back is the recorded one.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;

import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.services.ServiceVideoSlowFast;

import java.io.File;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FFmpegFrameGrabberTest {

    @After
    public void normalSpeed() {
        ServiceVideoSlowFast.speed = 1.0;
    }

    /** Copies the clip's sound as the slow/fast service does, at 44100 Hz; returns the copy's length in seconds. */
    private static double copiedSoundSeconds(String clip, double speed) throws Exception {
        // The speed lives in a static field shared with the service, so it has to be set before
        // the grabber is created here.
        ServiceVideoSlowFast.speed = speed;
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound" + speed + ".mp4");
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(clip);
        grabber.start();
        // The recorder gets only a channel count and no picture size, so it writes a file with
        // sound only.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out, grabber.getAudioChannels());
        recorder.setFormat("mp4");
        recorder.setSampleRate(44100);
        recorder.start();
        for (Frame f; (f = grabber.grabFrame()) != null;) {
            // Frames without an image are the sound frames; picture frames are skipped.
            if (f.image == null) {
                recorder.record(f);
            }
        }
        recorder.stop();
        recorder.release();
        grabber.stop();
        grabber.release();
        // The fully qualified name picks javacv's grabber over the package's own class, so reading
        // the copy back does not go through the speed handling under test.
        org.bytedeco.javacv.FFmpegFrameGrabber copy = new org.bytedeco.javacv.FFmpegFrameGrabber(out);
        copy.start();
        // getLengthInTime() is in microseconds, hence the division by 1e6.
        double seconds = copy.getLengthInTime() / 1e6;
        copy.stop();
        copy.release();
        return seconds;
    }

    @Test
    public void soundOfAFourSecondClipLastsAsLongAsThePictureAtTheSpeed() throws Exception {
        String clip = MediaHost.clip("DCIM/clip.mp4");
        // For the 4 s clip, speed 2 gives 4 / 2 = 2 s of sound. Speed -2 is expected to slow it to
        // 8 s, with a wider tolerance.
        assertEquals(2.0, copiedSoundSeconds(clip, 2.0), 0.15);
        assertEquals(8.0, copiedSoundSeconds(clip, -2.0), 0.3);
    }
}
