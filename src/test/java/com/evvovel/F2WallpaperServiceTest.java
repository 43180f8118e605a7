/*
 * Plays the system's part for F2WallpaperService by calling its engine's callbacks directly, then
 * checks the F2 engine log. The render loop runs on its own thread, so the tests wait for calls or
 * sleep before counting, and parts of the checks rely on timing. They cover drawing within the FPS
 * limit and stopping when hidden, the window's life across a surface loss, battery percent, and
 * the order of touches, taps and offsets.
 */
package com.evvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class F2WallpaperServiceTest {

	/**
	 * The test calls onCreate itself, then waits because javaInitCore runs on the render thread.
	 */
	private static WallpaperService.Engine create() throws InterruptedException {
		WallpaperService.Engine engine = Robolectric.setupService(F2WallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		EngineLog.waitFor("javaInitCore()");
		return engine;
	}

	private static int frames(List<String> calls) {
		// Only draws that returned true count, which needs both a window and an initialised
		// display.
		return Collections.frequency(calls, "javaDrawFrame() = true");
	}

	@Test
	public void loopDrawsWhileVisibleWithinFpsLimit() throws Exception {
		WallpaperService.Engine engine = create();
		// The engine's private render thread, reached by reflection to lower its FPS limit and
		// later check it ended.
		RenderThread renderer = ReflectionHelpers.getField(engine, "renderer");
		// At 5 frames a second, one second should give about 5 draws; the bounds 2 to 7 leave room
		// for thread scheduling.
		renderer.functions.wallpaperFPSLimit = 5;
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
		engine.onVisibilityChanged(true);
		// Both calls must be logged before counting starts, so the count measures the visible loop
		// only.
		EngineLog.waitFor("javaResize(320, 480)");
		EngineLog.waitFor("javaSetVisibility(true)");
		int before = frames(EngineLog.calls());
		Thread.sleep(1000);
		int drawn = frames(EngineLog.calls()) - before;
		assertTrue(drawn + " frames", drawn >= 2 && drawn <= 7);
		// the window is freed before onSurfaceDestroyed returns, and a new surface is set after it
		engine.onSurfaceDestroyed(holder);
		assertTrue(EngineLog.calls().contains("javaFreeWindow()"));
		// A new surface, which the expected sequence below shows set again and its display
		// initialised again.
		engine.onSurfaceCreated(holder);

		engine.onVisibilityChanged(false);
		EngineLog.waitFor("javaSetVisibility(false)");
		before = EngineLog.calls().size();
		Thread.sleep(400);
		List<String> hidden = EngineLog.calls();
		// With the wallpaper hidden, 400 ms must pass without one successful draw.
		assertEquals(0, frames(hidden.subList(before, hidden.size())));

		engine.onDestroy();
		List<String> calls = EngineLog.calls();
		// The calls list's toString is matched with gaps allowed between the steps, so only their
		// order is checked.
		assertTrue(calls.toString().matches(".*javaInitCore\\(\\).*javaSetWindow\\(Surface.*javaInitDisplay\\(\\).*javaResize\\(320, 480\\)"
				+ ".*javaFreeWindow\\(\\).*javaSetWindow\\(Surface.*javaInitDisplay\\(\\).*javaSetVisibility\\(false\\).*"));
		assertEquals("javaTermDisplay()", EngineLog.last());
		// Checked right after onDestroy, so onDestroy waits for the render thread to end.
		assertFalse(renderer.isAlive());
	}

	@Test
	public void batteryLevelReachesEngineInPercent() throws Exception {
		WallpaperService.Engine engine = create();
		// 40 of 200 must arrive as 40 * 100 / 200 = 20.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200));
		// The receiver runs on the main looper, so idling it delivers the broadcast.
		ShadowLooper.idleMainLooper();
		assertEquals("javaUpdateBatteryLevel(20)", EngineLog.last());
		engine.onDestroy();
		// After onDestroy the receiver is gone: this extra-less broadcast would otherwise log
		// javaUpdateBatteryLevel(0).
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		ShadowLooper.idleMainLooper();
		assertEquals("javaTermDisplay()", EngineLog.last());
	}

	@Test
	public void touchesTapsAndOffsetsReachEngine() throws Exception {
		WallpaperService.Engine engine = create();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		// A tap is expected to reach the engine as touch action 3, after the down 0, move 2 and up
		// 1.
		engine.onCommand(WallpaperManager.COMMAND_TAP, 30, 40, 0, null, false);
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -540, 0);
		// Waits for the last event sent and relies on events being handled in the order sent, so
		// the touches are logged by then.
		EngineLog.waitFor("javaBackgroundOffsetChanged(0.5, 0.0, 0.25, 0.0, -540, 0)");
		List<String> calls = EngineLog.calls();
		int first = calls.indexOf("javaTouch(0, 10, 20)");
		// Four touches in a row from the first, with no other call between them.
		assertEquals(Arrays.asList("javaTouch(0, 10, 20)", "javaTouch(2, 11, 21)", "javaTouch(1, 12, 22)", "javaTouch(3, 30, 40)"),
				calls.subList(first, first + 4));
		engine.onDestroy();
	}

}
