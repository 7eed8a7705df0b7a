/*
 * Tests frame capture on ActivityGrabFrame with a clip that exists only in Robolectric's media
 * shadows. The player reports a 40 min duration, and the metadata retriever holds one solid 64 by
 * 48 frame at the 37 min mark. Before each test the screen opens on that path and its VideoView
 * gets a prepared player. Capture then writes a JPEG into CE_VideoEditor/MyImages, or while
 * playing it only shows a toast. Native graphics mode makes bitmap encoding and decoding real, so
 * the saved pixels can be checked.
 */
package com.zaldefen.video.slow.fast.motion.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.zaldefen.video.slow.fast.motion.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityGrabFrameTest {

    private static final int DURATION_MS = 40 * 60000;
    /**
     * 37 min is 2220000 ms; in microseconds that is 2220000000, past the int maximum of
     * 2147483647, so it must be computed as a long.
     */
    private static final int PAUSE_MS = 37 * 60000;

    private ActivityGrabFrame activity;
    private VideoView video;

    @Before
    public void openPreparedClip() throws Exception {
        String clip = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 40, 40));
        // The retriever is keyed in microseconds, so the frame is registered at PAUSE_MS × 1000L.
        ShadowMediaMetadataRetriever.addFrame(clip, PAUSE_MS * 1000L, frame);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip),
                new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));

        activity = Robolectric.buildActivity(ActivityGrabFrame.class,
                new Intent().putExtra("videouripath", clip)).setup().get();
        video = activity.findViewById(R.id.addcutsvideoview);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(clip);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
    }

    private File[] savedImages() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyImages").listFiles();
        // listFiles gives null when the folder does not exist, which counts as no images.
        return files == null ? new File[0] : files;
    }

    @Test
    public void getImageSavesTheFrameAtThePausedPositionAsJpeg() throws Exception {
        ((SeekBar) activity.findViewById(R.id.musicGrabSeekBar)).setProgress(PAUSE_MS);
        activity.findViewById(R.id.btnCapture).performClick();

        File[] saved = savedImages();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // outMimeType checks the bytes really are JPEG, not just the name.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        int pixel = image.getPixel(32, 24);
        // JPEG is lossy, so each channel of the centre pixel may differ from the solid colour 200,
        // 40, 40 by less than 12.
        assertTrue(Math.abs(Color.red(pixel) - 200) < 12 && Math.abs(Color.green(pixel) - 40) < 12
                && Math.abs(Color.blue(pixel) - 40) < 12);
    }

    @Test
    public void getImageWhilePlayingSavesNothing() {
        activity.findViewById(R.id.videoplaybtn).performClick();
        assertTrue(video.isPlaying());

        activity.findViewById(R.id.btnCapture).performClick();

        // Capture during play writes no file and shows only the toast.
        assertEquals(0, savedImages().length);
        assertEquals("Please. pause the Video To capture Image", ShadowToast.getTextOfLatestToast());
    }
}
