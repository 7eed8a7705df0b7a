package com.zaldefen.video.slow.fast.motion.ui.scalablevideoview;

/**
 * How ScalableVideoView fits the picture to itself: FIT_XY stretches it to fill, FIT_CENTER shows
 * it whole and centred with its aspect kept, CENTER_CROP fills the view, cutting the overflow
 * evenly from both sides.
 */
public enum ScalableType {
  FIT_XY, FIT_CENTER, CENTER_CROP
}
