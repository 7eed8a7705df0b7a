package com.zaldefen.video.slow.fast.motion.mycreations.audioimage.audio.files;

/**
 * One audio file of a list: its path and its length in milliseconds.
 */
public class MediaItem {

	private String path;
	private long duration;

	public MediaItem(String path, long duration) {
		this.path = path;
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public long getDuration() {
		return duration;
	}
}
