package com.zaldefen.video.slow.fast.motion.ui.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one file through its own MediaPlayer onto this TextureView and fits the picture to the
 * view by its ScalableType (FIT_XY until set). The player lives until the view leaves its window.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnVideoSizeChangedListener {

	private MediaPlayer mediaPlayer;
	private Surface surface;
	private ScalableType scalableType = ScalableType.FIT_XY;

	public ScalableVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public ScalableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	/** A player that already has a file is reset first. */
	public void setDataSource(String path) throws IOException {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.reset();
		}
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setDataSource(path);
		if (surface != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	/** Prepares in the background; listener is called once the player is ready. */
	public void prepare(MediaPlayer.OnPreparedListener listener) {
		mediaPlayer.setOnPreparedListener(listener);
		mediaPlayer.prepareAsync();
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mediaPlayer.setOnErrorListener(listener);
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public void setScalableType(ScalableType scalableType) {
		this.scalableType = scalableType;
		if (mediaPlayer != null) {
			scaleVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		scaleVideoSize(width, height);
	}

	/**
	 * The texture is stretched over the whole view by default, which is FIT_XY; the other types
	 * scale it back about the view's centre. For example, 1920x1080 in a 500x500 view: FIT_CENTER
	 * shows it 500x281, CENTER_CROP 889x500 with 194 px cut from each side.
	 */
	private void scaleVideoSize(int videoWidth, int videoHeight) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		Matrix matrix = new Matrix();
		if (scalableType != ScalableType.FIT_XY) {
			float sx = (float) viewWidth / videoWidth;
			float sy = (float) viewHeight / videoHeight;
			float s = scalableType == ScalableType.FIT_CENTER ? Math.min(sx, sy) : Math.max(sx, sy);
			matrix.setScale(s / sx, s / sy, viewWidth / 2f, viewHeight / 2f);
		}
		setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
			scaleVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		if (mediaPlayer != null) {
			scaleVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		surface.release();
		surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
