/*
 * Test helpers for the shared app state: reset clears RadioService and RadioList static fields by
 * reflection and deletes the app's files. saveList plants the sample list as fresh. waitFor
 * alternates running the main looper with handing started intents to a RadioService, so work on
 * other threads and in the service can finish. A test calls reset first, then saveList if it needs
 * a list, then waitFor as often as needed.
 */
package com.garrorel.pcradiq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrorel.pcradiq.data.RadioList;
import com.garrorel.pcradiq.service.RadioService;
import com.garrorel.pcradiq.utils.FileUtils;
import com.spoledge.aacdecoder.MultiPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import radioserver.RadioServer;

/**
 * The host's part in the tests: the stand-in radio server, a clean app state, the service that
 * Robolectric only records as started, and waiting for the app's threads.
 */
public final class TestSupport {

	/**
	 * One instance for all intents until the next reset, so later intents reach the service state
	 * the first one made.
	 */
	static ServiceController<RadioService> service;

	/** Fresh state: no saved list, no singleton list, no player left from another test. */
	static void reset() throws Exception {
		RadioServer.start();
		RadioServer.failingHost = null;
		MultiPlayer player = ReflectionHelpers.getStaticField(RadioService.class, "multiPlayer");
		if (player != null) {
			// a player left by a failed test: stop it for good and let its thread end
			ReflectionHelpers.setStaticField(RadioService.class, "sendStop", true);
			player.stop();
			// Waits at most 250 × 20 ms = 5 s for player threads to leave MultiPlayer code, by
			// scanning thread stacks.
			for (int i = 0; i < 250 && runs(MultiPlayer.class.getName()); i++)
				Thread.sleep(20);
		}
		for (String f : new String[] {"multiPlayer", "currentChannel"})
			ReflectionHelpers.setStaticField(RadioService.class, f, null);
		for (String f : new String[] {"isPlaying", "sendStop"})
			ReflectionHelpers.setStaticField(RadioService.class, f, false);
		ReflectionHelpers.setStaticField(RadioService.class, "connectionAttempts", 0);
		ReflectionHelpers.setStaticField(RadioList.class, "instance", null);
		// Files.copy in saveList has no replace option and throws if the list file exists, so
		// saveList works once per reset.
		FileUtils.deleteFile(Dependence.FILES_BASE_DIR);
		FileUtils.checkDir(Dependence.RADIO_LIST_FILE);
		service = null;
	}

	/** True while some thread runs code of a class whose name starts so. */
	static boolean runs(String className) {
		// The scan includes the calling thread and matches by prefix, so "X$" matches only classes
		// nested in X.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith(className))
					return true;
		return false;
	}

	/** The stand-in server's channel list saved as if downloaded a moment ago. */
	static void saveList() throws Exception {
		Files.copy(Paths.get("stubs/radioserver/data/radio_list.xml"), Paths.get(Dependence.RADIO_LIST_FILE));
		// The same preferences name and mode 0 that the app's tests read.
		RuntimeEnvironment.getApplication().getSharedPreferences("PCRadio", 0).edit()
				.putLong("lastUpdateTime", System.currentTimeMillis()).commit();
	}

	/** Hands every service intent that the app started to one RadioService, as Android would. */
	static void runServices() {
		Intent intent;
		// getNextStartedService removes each intent as it returns it, so the loop ends once the
		// queue is drained.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(RadioService.class, intent).create();
			// Every intent is started with flags 0 and start id 1.
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Runs the main looper and the service until the condition holds, for at most 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second deadline. Each round pumps once before testing the condition, which runs on
		// this thread; any exception it throws ends the wait.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		// Fails the test with "timed out" instead of returning.
		assertTrue("timed out", false);
	}
}
