package com.zaldefen.video.slow.fast.motion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
