/*
 * The host's part: starts the app under Robolectric as a device would (README, "Start"). Its name keeps it out of
 * the plain test run. NativeF2Activity is launched through to resumed and visible; F2WallpaperService is set as
 * live wallpaper (engine created, given a surface and a size, made visible), draws for a few seconds and is hidden;
 * then both are stopped. Run with -Drobolectric.logging=stdout to read Android's log and the engine stand-in's calls.
 */
package com.evvovel.host;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.evvovel.F2WallpaperService;
import com.evvovel.NativeF2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ActivityController<NativeF2Activity> activity = Robolectric.buildActivity(NativeF2Activity.class).setup();

		WallpaperService.Engine engine = Robolectric.setupService(F2WallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		Thread.sleep(3000);

		engine.onVisibilityChanged(false);
		Thread.sleep(1000);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		activity.pause().stop().destroy();
	}

}
