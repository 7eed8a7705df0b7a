/*
 * Holds one clip segment: a name, the source video path, a start and end time, and a flag for
 * whether it contains audio, each with a getter and setter. The merge service multiplies the two
 * times by 1000 before comparing them with grabber timestamps.
 */
package com.zaldefen.video.slow.fast.motion.videotoaudioextractor;

public class VideoSegmentsDetails {

	String vidPath;
	long startTime, endTime;
	boolean audioContains;
	String segName;
	
	public VideoSegmentsDetails(String segName,String videoPath, long startTime, long endTime,boolean audioContains) {
		this.segName=segName;
		this.vidPath = videoPath;
		this.startTime = startTime;
		this.endTime = endTime;
		this.audioContains=audioContains;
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
	
	public boolean getAudioFlag() {
		return audioContains;
	}

	public void setAudioFlag(boolean audioFlag) {
		this.audioContains = audioFlag;
	}
	
	
}
