/*
 * Holds one media-store folder: its id, its display name, and a video path used as the tile
 * thumbnail. Equality and hash use only bucketId, which lets initVideo drop repeated rows of the
 * same folder with contains.
 */
package com.zaldefen.video.slow.fast.motion.videogallery;

public class CustomList_Bucket {
	public int bucketId;
	public String bucketName;
	public String bucketUrl = null;
	boolean flag = false;
	Object obj;

	public CustomList_Bucket(int bucketId, String bucketName, String imageUrl,
							 boolean flag) {
		this.bucketId = bucketId;
		// A null display name becomes an empty string, so the label and the name-based query
		// always receive a non-null value.
		this.bucketName = ensureNotNull(bucketName);
		this.bucketUrl = imageUrl;
		this.flag = flag;

	}

	/**
	 * Leaves bucketId at 0 and the name and URL null, so such an entry equals any other entry
	 * whose id is 0.
	 */
	public CustomList_Bucket(Object obj, boolean flag) {
		this.obj = obj;
		this.flag = flag;
	}

	public Object getObj() {
		return this.obj;
	}

	public boolean getFlag() {
		return this.flag;
	}

	@Override
	public int hashCode() {
		return bucketId;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof CustomList_Bucket) {
			CustomList_Bucket that = (CustomList_Bucket) other;
			result = (this.bucketId == that.bucketId);
		}
		return result;
	}

	public static String ensureNotNull(String value) {
		return value == null ? "" : value;
	}


}
