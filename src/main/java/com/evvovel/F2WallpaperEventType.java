/*
 * Kinds of F2WallpaperEvent; each picks the native call fire() makes.
 */
package com.evvovel;

public enum F2WallpaperEventType {
	
	// Touch on the wallpaper (action 0 down, 1 up, 2 move, 3 tap)
	EVENT_TOUCH,
	// Home screen offsets changed
	EVENT_BACK_OFFSET_CHANGE

}
