/*
 * Holds the name of the native library that F2NativeInterface loads.
 */
package com.evvovel;

public class F2Config {
	
	// Name of the underlying native library
	public static final String LIBNAME = "minimal";

}
