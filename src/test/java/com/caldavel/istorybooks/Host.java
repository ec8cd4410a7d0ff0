/*
 * Test helpers that drive the app's asynchronous work under Robolectric and reset its process-wide
 * state.
 */
package com.caldavel.istorybooks;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the launcher and the tests: lets the main looper and the app's background
 * threads run, the clock moving on, until done.
 */
class Host {
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up silently after 400 rounds, about 4 s of sleep and 40 s of looper time, so
		// callers must assert the outcome themselves.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** A new process: no Library loaded yet. */
	static void newProcess() {
		// Works only while Library keeps its singleton in a static field named instance.
		ReflectionHelpers.setStaticField(Library.class, "instance", null);
	}
}
