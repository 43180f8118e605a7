/*
 * Stand-in for the native engine libminimal, which is not rebuilt: a Robolectric shadow of F2NativeInterface.
 * It logs every call with its arguments under the tag "F2 engine" and keeps only the state that javaDrawFrame
 * answers from: a frame is drawn while a window is set and the display is initialised.
 */
package com.evvovel.host;

import android.util.Log;

import com.evvovel.F2NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Both flags are static, so every caller shares them, and Robolectric's resetter clears them to
 * false between tests. javaDrawFrame returns true only after a javaSetWindow with a non-null
 * window and a javaInitDisplay, and until the next javaFreeWindow, javaSetWindow(null) or
 * javaTermDisplay. Every other method changes no state and only logs.
 */
@Implements(F2NativeInterface.class)
public class ShadowF2NativeInterface {

	private static boolean isWindowSet;
	private static boolean isDisplayInitialised;

	private static void log(String call) {
		Log.v("F2 engine", call);
	}

	@Resetter
	public static void reset() {
		isWindowSet = false;
		isDisplayInitialised = false;
	}

	// no native library to load
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void javaBackgroundWorker() {
		log("javaBackgroundWorker()");
	}

	@Implementation
	protected static void javaInitCore() {
		log("javaInitCore()");
	}

	@Implementation
	protected static void javaInitDisplay() {
		isDisplayInitialised = true;
		log("javaInitDisplay()");
	}

	@Implementation
	protected static void javaTermDisplay() {
		isDisplayInitialised = false;
		log("javaTermDisplay()");
	}

	@Implementation
	protected static void javaSetWindow(Object window) {
		isWindowSet = window != null;
		log("javaSetWindow(" + window + ")");
	}

	@Implementation
	protected static void javaFreeWindow() {
		isWindowSet = false;
		log("javaFreeWindow()");
	}

	@Implementation
	protected static boolean javaDrawFrame() {
		boolean isDrawn = isWindowSet && isDisplayInitialised;
		log("javaDrawFrame() = " + isDrawn);
		return isDrawn;
	}

	@Implementation
	protected static void javaUpdateGravityVector(double x, double y, double z) {
		log("javaUpdateGravityVector(" + x + ", " + y + ", " + z + ")");
	}

	@Implementation
	protected static void javaUpdateLocation(double x, double y) {
		log("javaUpdateLocation(" + x + ", " + y + ")");
	}

	@Implementation
	protected static void javaUpdateBatteryLevel(int level) {
		log("javaUpdateBatteryLevel(" + level + ")");
	}

	@Implementation
	protected static void javaResize(int width, int height) {
		log("javaResize(" + width + ", " + height + ")");
	}

	@Implementation
	protected static void javaOnLayoutChange() {
		log("javaOnLayoutChange()");
	}

	@Implementation
	protected static void javaTouch(int action, int x, int y) {
		log("javaTouch(" + action + ", " + x + ", " + y + ")");
	}

	@Implementation
	protected static void javaBackgroundOffsetChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep,
			int xPixelOffset, int yPixelOffset) {
		log("javaBackgroundOffsetChanged(" + xOffset + ", " + yOffset + ", " + xOffsetStep + ", " + yOffsetStep
				+ ", " + xPixelOffset + ", " + yPixelOffset + ")");
	}

	@Implementation
	protected static void javaPressKey(int key) {
		log("javaPressKey(" + key + ")");
	}

	@Implementation
	protected static void javaSetVisibility(boolean isVisible) {
		log("javaSetVisibility(" + isVisible + ")");
	}

	@Implementation
	protected static void javaSetService(Object service) {
		log("javaSetService(" + service + ")");
	}

	@Implementation
	protected static void javaCameraResult(boolean isOk, String result) {
		log("javaCameraResult(" + isOk + ", " + result + ")");
	}

	@Implementation
	protected static void javaCommitText(String text, int newCursorPosition,
			int mode, int selStart, int selEnd) {
		log("javaCommitText(" + text + ", " + newCursorPosition + ", " + mode + ", " + selStart + ", " + selEnd + ")");
	}

}
