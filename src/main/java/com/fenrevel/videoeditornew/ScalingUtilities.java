package com.fenrevel.videoeditornew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes and scales pictures to a target box. Every result is a new ARGB_8888 bitmap, so the
 * services can copy it 4 bytes a pixel into an IplImage.
 */
public class ScalingUtilities {

	/**
	 * CROP fills the whole box, cutting the picture's overflow evenly from both sides; FIT keeps
	 * the whole picture inside the box, so one side may come out shorter than the box.
	 */
	public enum ScalingLogic {
		CROP, FIT
	}

	/**
	 * For example, 200x100 to 50x50 gives the middle 100x100 at 50x50 with CROP, and the whole
	 * picture at 50x25 with FIT.
	 */
	public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		int srcWidth = unscaledBitmap.getWidth();
		int srcHeight = unscaledBitmap.getHeight();
		Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
		Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
		float srcAspect = (float) srcWidth / srcHeight;
		float dstAspect = (float) dstWidth / dstHeight;
		if (scalingLogic == ScalingLogic.CROP) {
			if (srcAspect > dstAspect) {
				int w = Math.round(srcHeight * dstAspect);
				srcRect.left = (srcWidth - w) / 2;
				srcRect.right = srcRect.left + w;
			} else {
				int h = Math.round(srcWidth / dstAspect);
				srcRect.top = (srcHeight - h) / 2;
				srcRect.bottom = srcRect.top + h;
			}
		} else if (srcAspect > dstAspect) {
			dstRect.bottom = Math.max(1, Math.round(dstWidth / srcAspect));
		} else {
			dstRect.right = Math.max(1, Math.round(dstHeight * srcAspect));
		}
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}

	public Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
		Bitmap sampled = BitmapFactory.decodeResource(res, resId, options);
		Bitmap scaled = createScaledBitmap(sampled, dstWidth, dstHeight, scalingLogic);
		sampled.recycle();
		return scaled;
	}

	/**
	 * Reads the picture through the content resolver, sampled down near the box, scales it to the
	 * box, then turns it clockwise by rotation degrees (the EXIF turn that makes it upright). A
	 * picture that cannot be opened gives null.
	 */
	public Bitmap decodeResourceFromURI(int dstWidth, int dstHeight, ScalingLogic scalingLogic, Context context, Uri uri, int rotation) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap sampled = BitmapFactory.decodeStream(in, null, options);
			in.close();
			Bitmap scaled = createScaledBitmap(sampled, dstWidth, dstHeight, scalingLogic);
			sampled.recycle();
			if (rotation % 360 == 0) {
				return scaled;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
			scaled.recycle();
			return rotated;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The largest whole factor that keeps the decoded picture at least as big as the scaling
	 * needs: the side that CROP keeps whole, or the side that FIT fills.
	 */
	private static int sampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		boolean wider = (float) srcWidth / srcHeight > (float) dstWidth / dstHeight;
		int size = (wider == (scalingLogic == ScalingLogic.FIT)) ? srcWidth / dstWidth : srcHeight / dstHeight;
		return Math.max(1, size);
	}
}
