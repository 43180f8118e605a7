/*
 * Static native entry points implemented in the library named by F2Config.LIBNAME. RenderThread
 * drives the display lifecycle through these calls: init core, set or free the window, init or
 * terminate the display, resize, draw. The wallpaper and input classes push touches, offsets, keys
 * and text through them. The static initializer loads the library when the class is first
 * initialized, so the first call to any method here triggers the load.
 */
package com.evvovel;

public class F2NativeInterface {
	
	// Background worker
    public native static void javaBackgroundWorker();
    // Core initialization
    public native static void javaInitCore();
    // Called on render surface is acquired
    public native static void javaInitDisplay();
    // Called on render surface is destroyed, so that we can't use EGL functions anymore
    public native static void javaTermDisplay();
    // Called on render surface was changed
    public native static void javaSetWindow(Object window);
    // Called on render surface was destroyed
    public native static void javaFreeWindow();
    // Draw single frame
    public native static boolean javaDrawFrame();
    // Gravity updated
    public native static void javaUpdateGravityVector(double x, double y, double z);
    // Updated location
    public native static void javaUpdateLocation(double x, double y);
    // Updated battery level
    public native static void javaUpdateBatteryLevel(int level);
    // Called on Surface area was changed
    public native static void javaResize(int width, int height);
    // Layout changed
	public native static void javaOnLayoutChange();
	// Touch event
	public native static void javaTouch(int action, int x, int y);
	// Background offset changed
	public native static void javaBackgroundOffsetChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep,
			int xPixelOffset, int yPixelOffset);
	// Keyboard input
	public native static void javaPressKey(int key);
	// Visibility changed
	public native static void javaSetVisibility(boolean isVisible);
	// Set service
	public native static void javaSetService(Object service);
	
	/**
	 * Receives a success flag and the path returned by F2Functions.cameraResaveResult;
	 * NativeF2Activity passes false and an empty string on failure.
	 */
	public native static void javaCameraResult(boolean isOk, String result);
	
	/**
	 * Callers use mode 0 for composing text, 3 for a composing region, and 4 for committed text,
	 * finished composition or deleted text.
	 */
	public native static void javaCommitText(String text, int newCursorPosition, 
			int mode, int selStart, int selEnd);
	
	// load library
	static {
		    // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and
		    // this class fails to initialize, so every native call here becomes unusable.
		    System.loadLibrary(F2Config.LIBNAME);
	}

}
