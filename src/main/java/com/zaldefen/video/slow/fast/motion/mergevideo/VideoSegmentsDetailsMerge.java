package com.zaldefen.video.slow.fast.motion.mergevideo;

/**
 * Mutable holder for one segment to merge. Nothing here checks that startTime precedes endTime or
 * that the path or color is non-null, so callers must keep those rules.
 */
public class VideoSegmentsDetailsMerge {

	String vidPath;
	String segName;
	long startTime;
	long endTime;
	int outputSementType;
	String bgColor;
	boolean audioContains;
	int clrBtnId;
	
	/**
	 * The name comes before the path, which is the reverse of the field order. Swapping the two
	 * strings still compiles, so check the argument order at call sites.
	 */
	public VideoSegmentsDetailsMerge(String segNm,	String vidp, long st, long et, int sqType, String bgclr, boolean audFlag, int btnid) {
		
		this.segName = segNm;
		this.vidPath = vidp;
		this.startTime = st;
		this.endTime = et;
		this.outputSementType = sqType;
		this.bgColor = bgclr;
		this.audioContains = audFlag;
		this.clrBtnId = btnid;
				
	}

	public String getVideoPath() {
		return vidPath;
	}

	public void setVideoPath(String vidp) {
		this.vidPath = vidp;
	}

	public String getSegmentName() {
		return segName;
	}

	public void setSegmentName(String seNm) {
		this.segName = seNm;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long st) {
		this.startTime = st;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long et) {
		this.endTime = et;
	}

	public int getOutputType() {
		return outputSementType;
	}

	public void setOutputType(int ov) {
		this.outputSementType = ov;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String clr) {
		this.bgColor = clr;
	}

	public boolean getAudioFlag() {
		return audioContains;
	}

	public void setAudioFlag(boolean audF) {
		this.audioContains = audF;
	}

	public int getColorBtnId() {
		return clrBtnId;
	}

	public void setColorBtnId(int btnid) {
		this.clrBtnId = btnid;
	}
	
}
