/*
 * Carries an id and two strings for one media row, with identity based only on bucketId. equals
 * and hashCode ignore the name and url, so contains() and hash collections treat entries with the
 * same id as one.
 */
package com.zaldefen.video.slow.fast.motion.mycreations.audioimage;

public class ImageOutPutBucketEntry {
	public int bucketId;
    public String bucketName;
    public String bucketUrl = null;
    public Object obj;
	
    public ImageOutPutBucketEntry(int bucketId, String bucketName, String bucketUrl) {
        this.bucketId = bucketId;
        this.bucketName = ensureNotNull(bucketName);
        this.bucketUrl = bucketUrl;
    }
    /**
     * Leaves bucketId at 0, so every entry built this way equals the others and any entry with id
     * 0.
     */
    public ImageOutPutBucketEntry(Object ob) {
        this.obj = ob;
    }
    
    @Override
    public int hashCode() {
        return bucketId;
    }
    
    public Object getObj() {
    	return obj;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ImageOutPutBucketEntry) {
            ImageOutPutBucketEntry entry = (ImageOutPutBucketEntry)
                    object;
            return bucketId == entry.bucketId;
        }
        return false;
    }
    
    /**
     * Maps null to an empty string; any other value passes through unchanged.
     */
    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }

}
