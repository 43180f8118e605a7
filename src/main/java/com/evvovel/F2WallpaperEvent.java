/*
 * A mutable record of one wallpaper input: action must be set, and only the fields for that action
 * are read when fire() hands them to F2NativeInterface.
 */
package com.evvovel;

class F2WallpaperEvent {
	
	public F2WallpaperEventType action;
	
	// touch
	public int touchAction;
	public int x;
	public int y;
	
	// background offset
	public float xOffset;
	public float yOffset;
	public float xOffsetStep;
	public float yOffsetStep;
	public int xPixelOffset;
	public int yPixelOffset;
	
	// hand the event to the native side
	public void fire() {
		switch (action) {
		case EVENT_TOUCH:
			F2NativeInterface.javaTouch(touchAction, x, y);
			break;
		case EVENT_BACK_OFFSET_CHANGE:
			F2NativeInterface.javaBackgroundOffsetChanged(xOffset, yOffset,
					xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			break;
		}
	}

}
