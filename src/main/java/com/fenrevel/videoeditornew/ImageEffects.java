package com.fenrevel.videoeditornew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * The image editor's effects. Each returns a new ARGB_8888 bitmap and leaves its input as it
 * was; alpha is kept, and every colour channel is held to 0..255.
 */
public class ImageEffects {

	/** Luma grey: 0.299 red + 0.587 green + 0.114 blue. */
	public static Bitmap doGreyscale(Bitmap src) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			int grey = grey(p[i]);
			p[i] = Color.argb(Color.alpha(p[i]), grey, grey, grey);
		}
		return result(src, p);
	}

	/** Each channel c becomes 255 - c. */
	public static Bitmap doInvert(Bitmap src) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = (p[i] & 0xFF000000) | (~p[i] & 0x00FFFFFF);
		}
		return result(src, p);
	}

	/**
	 * The picture, a 4 px gap, then the lower half of the picture mirrored upside down, fading from
	 * about 44% opacity to clear. The result is half as tall again plus the gap.
	 */
	public static Bitmap applyReflection(Bitmap src) {
		final int gap = 4;
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(src, 0, height / 2, width, height - height / 2, matrix, false);
		Bitmap out = Bitmap.createBitmap(width, height + gap + reflection.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + gap, null);
		reflection.recycle();
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + gap, 0, out.getHeight(), 0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + gap, width, out.getHeight(), fade);
		return out;
	}

	/** Keeps only the bits of each channel that the colour has: BLUE keeps blue alone. */
	public static Bitmap applyShadingFilter(Bitmap src, int shadingColor) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = (p[i] & 0xFF000000) | (p[i] & shadingColor & 0x00FFFFFF);
		}
		return result(src, p);
	}

	/** type 1, 2 or 3 multiplies red, green or blue by 1 + percent / 100. */
	public static Bitmap boost(Bitmap src, int type, float percent) {
		int[] p = pixels(src);
		int shift = type == 1 ? 16 : type == 2 ? 8 : 0;
		for (int i = 0; i < p.length; i++) {
			int c = (p[i] >> shift) & 0xFF;
			c = clamp(Math.round(c * (1 + percent / 100)));
			p[i] = (p[i] & ~(0xFF << shift)) | (c << shift);
		}
		return result(src, p);
	}

	/**
	 * The grey of each pixel (0.3 red + 0.59 green + 0.11 blue) plus depth times red, green and
	 * blue on the matching channel.
	 */
	public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			double grey = 0.3 * Color.red(p[i]) + 0.59 * Color.green(p[i]) + 0.11 * Color.blue(p[i]);
			p[i] = Color.argb(Color.alpha(p[i]), clamp((int) (grey + depth * red)),
					clamp((int) (grey + depth * green)), clamp((int) (grey + depth * blue)));
		}
		return result(src, p);
	}

	/** Adds value to every channel; a negative value darkens. */
	public static Bitmap doBrightness(Bitmap src, int value) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = Color.argb(Color.alpha(p[i]), clamp(Color.red(p[i]) + value),
					clamp(Color.green(p[i]) + value), clamp(Color.blue(p[i]) + value));
		}
		return result(src, p);
	}

	/** type 1 turns the picture upside down, type 2 mirrors it left to right. */
	public static Bitmap flip(Bitmap src, int type) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] p = pixels(src);
		int[] out = new int[p.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int fromX = type == 2 ? width - 1 - x : x;
				int fromY = type == 1 ? height - 1 - y : y;
				out[y * width + x] = p[fromY * width + fromX];
			}
		}
		return result(src, out);
	}

	/** Turns each pixel's hue by degree degrees around the colour wheel, as red to green at 120. */
	public static Bitmap tintImage(Bitmap src, int degree) {
		int[] p = pixels(src);
		float[] hsv = new float[3];
		for (int i = 0; i < p.length; i++) {
			Color.colorToHSV(p[i], hsv);
			hsv[0] = ((hsv[0] + degree) % 360 + 360) % 360;
			p[i] = Color.HSVToColor(Color.alpha(p[i]), hsv);
		}
		return result(src, p);
	}

	/**
	 * Raised relief: each channel becomes 128 plus its lower-right neighbour minus its upper-left
	 * one, so flat areas turn mid grey and edges light or dark. Border pixels use their own edge.
	 */
	public static Bitmap emboss(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] p = pixels(src);
		int[] out = new int[p.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int a = p[Math.max(y - 1, 0) * width + Math.max(x - 1, 0)];
				int b = p[Math.min(y + 1, height - 1) * width + Math.min(x + 1, width - 1)];
				int c = p[y * width + x];
				out[y * width + x] = Color.argb(Color.alpha(c), clamp(128 + Color.red(b) - Color.red(a)),
						clamp(128 + Color.green(b) - Color.green(a)), clamp(128 + Color.blue(b) - Color.blue(a)));
			}
		}
		return result(src, out);
	}

	private static int grey(int c) {
		return (int) (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c));
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	private static int[] pixels(Bitmap src) {
		int[] p = new int[src.getWidth() * src.getHeight()];
		src.getPixels(p, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return p;
	}

	private static Bitmap result(Bitmap src, int[] p) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		out.setPixels(p, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		return out;
	}
}
