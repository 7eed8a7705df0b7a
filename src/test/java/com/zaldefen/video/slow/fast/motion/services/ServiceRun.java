package com.zaldefen.video.slow.fast.motion.services;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** An export service run as the system runs it, on a thread of its own, for the tests of its failures. */
final class ServiceRun {
	private ServiceRun() {
	}

	/**
	 * Creates the service INTENT names and runs its onHandleIntent(INTENT) on a new thread; fails if that
	 * has not ended within 60 s or has thrown. Returns the service.
	 */
	static IntentService run(Intent intent) throws Exception {
		Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(IntentService.class);
		IntentService service = Robolectric.buildIntentService(type, intent).create().get();
		Throwable[] thrown = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
						ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		thread.join(60000);
		if (thread.isAlive())
			throw new AssertionError(type.getSimpleName() + " has not ended within 60 s");
		if (thrown[0] != null)
			throw new AssertionError(type.getSimpleName() + " threw", thrown[0]);
		return service;
	}
}
