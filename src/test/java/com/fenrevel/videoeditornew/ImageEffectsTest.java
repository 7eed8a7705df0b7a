/*
 * Pins the pixel results of ImageEffects on tiny bitmaps, using native graphics so colours are
 * real. The colour rules are checked on a 2×2 bitmap of two colours, and then the source is
 * checked again to show each effect returned a new bitmap. The shape rules (flip, reflection,
 * emboss) are checked by where given pixels end up.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEffectsTest {

    /**
     * A and B differ in every channel, so each rule shows its effect on red, green and blue
     * separately.
     */
    private static final int A = Color.rgb(200, 100, 60), B = Color.rgb(10, 20, 250);

    /** Two columns, A left and B right, two rows high; immutable like a decoded picture. */
    private static Bitmap source() {
        return Bitmap.createBitmap(new int[] { A, B, A, B }, 2, 2, Bitmap.Config.ARGB_8888);
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void colourRulesGiveTheirPixelsAndLeaveTheInputAlone() {
        Bitmap src = source();
        // The weights from the sepia line below give 125.6 for A, which comes out as 125.
        assertEquals(Color.rgb(125, 125, 125), ImageEffects.doGreyscale(src).getPixel(0, 0));
        // 255 − 200 = 55, 255 − 100 = 155, 255 − 60 = 195.
        assertEquals(Color.rgb(55, 155, 195), ImageEffects.doInvert(src).getPixel(0, 0));
        // Shading keeps only the channels that the given colour has: blue keeps A's 60 blue, and
        // yellow keeps its 200 red and 100 green.
        assertEquals(Color.rgb(0, 0, 60), ImageEffects.applyShadingFilter(src, Color.BLUE).getPixel(0, 0));
        assertEquals(Color.rgb(200, 100, 0), ImageEffects.applyShadingFilter(src, Color.YELLOW).getPixel(0, 0));
        // blue boosted by 67%: 60 -> 100, 250 -> 255; red and green untouched
        Bitmap boosted = ImageEffects.boost(src, 3, 67f);
        assertEquals(Color.rgb(200, 100, 100), boosted.getPixel(0, 0));
        assertEquals(Color.rgb(10, 20, 255), boosted.getPixel(1, 0));
        // grey of A is 0.3*200 + 0.59*100 + 0.11*60 = 125.6
        assertEquals(Color.rgb(225, 225, 125), ImageEffects.createSepiaToningEffect(src, 10, 10, 10, 0).getPixel(0, 0));
        Bitmap dark = ImageEffects.doBrightness(src, -60);
        // 200 − 60 = 140, 100 − 60 = 40, and 60 − 60 = 0.
        assertEquals(Color.rgb(140, 40, 0), dark.getPixel(0, 0));
        // B's red 10 and green 20 go below zero and are held at 0; blue 250 − 60 = 190.
        assertEquals(Color.rgb(0, 0, 190), dark.getPixel(1, 0));
        float[] hsv = new float[3];
        Color.colorToHSV(ImageEffects.tintImage(Bitmap.createBitmap(new int[] { Color.RED }, 1, 1,
                Bitmap.Config.ARGB_8888), 120).getPixel(0, 0), hsv);
        // Pure red, hue 0, tinted by 120 must come out at a hue of 120 degrees, within one degree.
        assertEquals(120f, hsv[0], 1f);
        // The source is immutable, so every effect above had to build a new bitmap.
        assertArrayEquals(new int[] { A, B, A, B }, pixels(src));
    }

    @Test
    public void shapeRulesMirrorFlipReflectAndEmboss() {
        Bitmap src = Bitmap.createBitmap(new int[] { A, B, B, B }, 2, 2, Bitmap.Config.ARGB_8888);
        // Type 2 swaps the columns, so {A, B / B, B} becomes {B, A / B, B}. Type 1 swaps the rows,
        // giving {B, B / A, B}.
        assertArrayEquals(new int[] { B, A, B, B }, pixels(ImageEffects.flip(src, 2)));
        assertArrayEquals(new int[] { B, B, A, B }, pixels(ImageEffects.flip(src, 1)));

        Bitmap tall = Bitmap.createBitmap(4, 10, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.RED);
        tall.setPixel(0, 9, Color.GREEN);
        Bitmap reflected = ImageEffects.applyReflection(tall);
        assertEquals(4, reflected.getWidth());
        // 10 rows of picture, a 4-row transparent gap (rows 10–13), then a mirror half as tall as
        // the picture (5 rows).
        assertEquals(10 + 4 + 5, reflected.getHeight());
        // Row 5 is still inside the unchanged top picture.
        assertEquals(Color.RED, reflected.getPixel(0, 5));
        assertEquals(0, Color.alpha(reflected.getPixel(0, 11)));
        // the bottom row comes first below the gap, and the mirror fades out downwards
        int top = reflected.getPixel(0, 14), bottom = reflected.getPixel(1, 18);
        assertTrue(Color.green(top) > 0 && Color.red(top) == 0);
        assertTrue(Color.alpha(top) > Color.alpha(bottom) && Color.alpha(top) < 255);

        Bitmap flat = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(90, 90, 90));
        // A flat picture embosses to mid grey 128. A white corner drives the centre up to 255, the
        // most it can be.
        assertEquals(Color.rgb(128, 128, 128), ImageEffects.emboss(flat).getPixel(1, 1));
        flat.setPixel(2, 2, Color.WHITE);
        assertEquals(Color.rgb(255, 255, 255), ImageEffects.emboss(flat).getPixel(1, 1));
    }
}
