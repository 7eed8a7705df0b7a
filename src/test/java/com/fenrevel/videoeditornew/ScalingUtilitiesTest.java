/*
 * Pins ScalingUtilities: createScaledBitmap with CROP or FIT, and decodeResourceFromURI, which
 * decodes a PNG, scales it and then turns it. The pictures are split into two colour areas, so
 * sampling a pixel on each side shows which part was kept and where it ended up.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalingUtilitiesTest {

    private final ScalingUtilities scaling = new ScalingUtilities();

    private static boolean isColour(int pixel, int colour) {
        // A 40-per-channel margin absorbs RGB_565 rounding and the blending at filtered edges.
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }

    @Test
    public void cropFillsTheBoxFromTheMiddleAndFitKeepsTheWholePicture() {
        // A 200×100 picture that is green, with its left 50 columns painted red through the clip
        // below.
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565);
        new Canvas(src).drawColor(Color.GREEN);
        Canvas c = new Canvas(src);
        c.clipRect(0, 0, 50, 100);
        c.drawColor(Color.RED);

        // CROP to 50×50 keeps the middle 100×100 square, columns 50–150, so the red strip is cut
        // away and even x = 2 is green.
        Bitmap crop = scaling.createScaledBitmap(src, 50, 50, ScalingUtilities.ScalingLogic.CROP);
        assertEquals(50, crop.getWidth());
        assertEquals(50, crop.getHeight());
        // The result is ARGB_8888 even though the source is RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, crop.getConfig());
        assertTrue(isColour(crop.getPixel(2, 25), Color.GREEN));

        Bitmap fit = scaling.createScaledBitmap(src, 50, 50, ScalingUtilities.ScalingLogic.FIT);
        assertEquals(50, fit.getWidth());
        // FIT keeps the 2:1 shape: 200×100 into a 50-wide box gives 50×25, and the red strip
        // becomes 12.5 px wide.
        assertEquals(25, fit.getHeight());
        assertTrue(isColour(fit.getPixel(2, 12), Color.RED));
        assertTrue(isColour(fit.getPixel(47, 12), Color.GREEN));

        Bitmap same = scaling.createScaledBitmap(crop, 50, 50, ScalingUtilities.ScalingLogic.FIT);
        // Even when no resize is needed, FIT returns a new bitmap, not its input.
        assertNotSame(crop, same);
        assertEquals(Bitmap.Config.ARGB_8888, same.getConfig());
    }

    @Test
    public void decodeFromUriScalesThenTurnsClockwise() throws Exception {
        // A 400×200 picture with the left half red and the right half blue.
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        new Canvas(src).drawColor(Color.BLUE);
        Canvas c = new Canvas(src);
        c.clipRect(0, 0, 200, 200);
        c.drawColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // FIT into 40×40 gives 40×20, and the 90° turn then makes it 20×40.
        Bitmap b = scaling.decodeResourceFromURI(40, 40, ScalingUtilities.ScalingLogic.FIT,
                RuntimeEnvironment.getApplication(), Uri.fromFile(file), 90);
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        // the left half (red) is on top after a quarter turn clockwise
        assertTrue(isColour(b.getPixel(10, 5), Color.RED));
        assertTrue(isColour(b.getPixel(10, 35), Color.BLUE));

        // CROP keeps the middle 200×200 square, columns 100–300: red on the left and blue on the
        // right, scaled down to 40×40 and not turned.
        Bitmap upright = scaling.decodeResourceFromURI(40, 40, ScalingUtilities.ScalingLogic.CROP,
                RuntimeEnvironment.getApplication(), Uri.fromFile(file), 0);
        assertEquals(40, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertTrue(isColour(upright.getPixel(5, 20), Color.RED));
        assertTrue(isColour(upright.getPixel(35, 20), Color.BLUE));
    }
}
