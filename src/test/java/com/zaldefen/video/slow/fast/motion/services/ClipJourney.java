package com.zaldefen.video.slow.fast.motion.services;

import com.zaldefen.video.slow.fast.motion.host.Journey;
import com.zaldefen.video.slow.fast.motion.host.MediaHost;
import com.zaldefen.video.slow.fast.motion.host.ShadowMediaScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Where each tool's path test starts: the home screen, and a 4 s clip registered in the camera folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public abstract class ClipJourney {
	protected Journey journey;
	protected String clip;

	@Before
	public void setUp() throws Exception {
		journey = Journey.home();
		clip = MediaHost.clip("DCIM/Camera/clip.mp4");
		MediaHost.register(clip);
	}

	@After
	public void tearDown() throws Exception {
		journey.end();
	}
}
