/*
 * Mutable data holder describing one video segment, with a plain getter and setter per field and
 * no validation. The fields are package-visible, so code in the same package can read or change
 * them without going through these accessors.
 */
package com.zaldefen.video.slow.fast.motion.mergevideo;

public class VideoSegmentsDetailsMerge {

	String vidPath;
	String segName;
	long startTime;
	long endTime;
	int outputType;
	String bgColor;
	boolean audioContains;
	int colorBtnId;
	
	/**
	 * The segment name comes before the path here, the reverse of the getter pairs below. Every
	 * value is stored unchanged, with no check that endTime is after startTime or that the strings
	 * are non-null.
	 */
	public VideoSegmentsDetailsMerge(String segName,	String videoPath, long startTime, long endTime, int outputType, String bgColor, boolean audioContains, int colorBtnId) {
		
		this.segName = segName;
		this.vidPath = videoPath;
		this.startTime = startTime;
		this.endTime = endTime;
		this.outputType = outputType;
		this.bgColor = bgColor;
		this.audioContains = audioContains;
		this.colorBtnId = colorBtnId;
				
	}

	public String getVideoPath() {
		return vidPath;
	}

	public void setVideoPath(String videoPath) {
		this.vidPath = videoPath;
	}

	public String getSegmentName() {
		return segName;
	}

	public void setSegmentName(String segmentName) {
		this.segName = segmentName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getOutputType() {
		return outputType;
	}

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * Accessor names differ from the field names: getVideoPath reads vidPath, and this pair reads
	 * and writes audioContains.
	 */
	public boolean getAudioFlag() {
		return audioContains;
	}

	public void setAudioFlag(boolean audioFlag) {
		this.audioContains = audioFlag;
	}

	public int getColorBtnId() {
		return colorBtnId;
	}

	public void setColorBtnId(int colorBtnId) {
		this.colorBtnId = colorBtnId;
	}
	
}
