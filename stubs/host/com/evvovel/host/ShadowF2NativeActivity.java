/*
 * The host's part: Android's NativeActivity loads the native code through a BaseDexClassLoader, which fails under
 * Robolectric. This shadow's onCreate runs Activity's own onCreate only; the engine is ShadowF2NativeInterface.
 */
package com.evvovel.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowF2NativeActivity extends ShadowActivity {

	@RealObject
	private NativeActivity realNativeActivity;

	/**
	 * Unlike NativeActivity's onCreate, no surface or input queue is taken and no native content
	 * view is set.
	 */
	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}

}
