/*
 * Collects the engine calls from Robolectric's captured log in the order they were made, so tests
 * can compare sequences.
 */
package com.evvovel;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the engine stand-in received: its calls as logged under "F2 engine". */
final class EngineLog {

	static List<String> calls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("F2 engine"))
			calls.add(item.msg);
		return calls;
	}

	static String last() {
		List<String> calls = calls();
		// Throws IndexOutOfBoundsException when nothing has been logged yet.
		return calls.get(calls.size() - 1);
	}

	// for the wallpaper's render thread: waits up to five seconds for the call
	static void waitFor(String call) throws InterruptedException {
		// 500 tries of 10 ms give about five seconds; the final assert then fails with the whole
		// call list if the call never came.
		for (int i = 0; i < 500 && !calls().contains(call); i++)
			Thread.sleep(10);
		assertTrue(call + " in " + calls(), calls().contains(call));
	}

}
