/*
 * Connects Android to the native engine for either an activity or the wallpaper service. onLoad
 * restores bought items from the "F2" preferences and hides the system bars when an activity is
 * given. It also registers the gravity sensor, battery broadcasts and, with fine location
 * permission, GPS, each feeding F2NativeInterface on the main looper. terminate undoes those
 * registrations, so it belongs after exactly one onLoad. The keyboard and camera-starting methods
 * use the activity unchecked, so they work for the activity only.
 */
package com.evvovel;

import android.Manifest;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class F2Functions {
	
	/**
	 * Set to true by onLoad when an activity is given; nothing in this class sets it back, and
	 * being static it is shared by every instance.
	 */
	public static boolean isApplicationInImmersiveMode = false;
	/**
	 * Static so the activity's result handling can find the photo; "" until the first
	 * cameraTakePhoto, then replaced by each later one.
	 */
	public static String cameraLastPath = "";
	
	/**
	 * Filled from preferences by onLoad and written back only by inAppSavePurchasedList. It is
	 * saved as a set, so duplicates collapse and the order after a restart is the set's, not the
	 * order of buying.
	 */
	public ArrayList<String> inAppPurchasedList = new ArrayList<String>();
	// Amazon purchase request id -> SKU
	public HashMap<String, String> amazonRequests = new HashMap<String, String>();
	
	// ms the wallpaper's loop sleeps each turn while hidden
	public int wallpaperSleepPause = 500;
	// frames a second the wallpaper draws, 0 for no limit
	public int wallpaperFPSLimit = 30;
	
	private Context context;
	private String type;
	private NativeActivity activity;
	/**
	 * Carries sensor and battery callbacks and the delayed bar hiding; terminate drops every
	 * message still queued on it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private F2EditText editText;
	/**
	 * Set by onLoad; terminate uses it unchecked, so terminate assumes onLoad ran.
	 */
	private SensorManager sensorManager;
	/**
	 * Stays null when fine location permission was missing at onLoad, which terminate checks.
	 */
	private LocationManager locationManager;
	
	// the engine's feeds, delivered on the main looper (the wallpaper's render thread never loops its own)
	private SensorEventListener gravityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Gravity in m/s² along the device's x, y and z axes, delivered at SENSOR_DELAY_GAME
			// rate.
			F2NativeInterface.javaUpdateGravityVector(event.values[0], event.values[1], event.values[2]);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer percent, rounded down: level 40 of scale 200 gives 4000 / 200 = 20, and
			// level 7 of 9 gives 700 / 9 = 77. An intent without extras gives 0 * 100 / 100 = 0.
			F2NativeInterface.javaUpdateBatteryLevel(level * 100 / scale);
		}
	};
	
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Longitude goes first, then latitude: a fix at longitude 11.5, latitude 48.1 arrives
			// as (11.5, 48.1).
			F2NativeInterface.javaUpdateLocation(location.getLongitude(), location.getLatitude());
		}
		
		// abstract before Android 10
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	
	// type is "activity" or "service"; an activity calls this before it has a context
	public F2Functions(Context context, String type, NativeActivity activity) {
		this.context = context;
		this.type = type;
		// activity is null for the service; onLoad checks for that, the keyboard and
		// camera-starting methods don't.
		this.activity = activity;
	}
	
	public void onLoad() {
		Log.v("F2", "F2Functions onLoad - " + type);
		SharedPreferences preferences = context.getSharedPreferences("F2", Context.MODE_PRIVATE);
		// The empty default covers the first start, when nothing was saved yet; a second onLoad
		// would append the saved items again.
		inAppPurchasedList.addAll(preferences.getStringSet("inAppPurchasedList", new HashSet<String>()));
		if (activity != null) {
			hideBars();
			isApplicationInImmersiveMode = true;
		}
		
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		// Devices without a gravity sensor get no gravity calls at all.
		if (gravity != null)
			sensorManager.registerListener(gravityListener, gravity, SensorManager.SENSOR_DELAY_GAME, handler);
		// ACTION_BATTERY_CHANGED is sticky, so the current level arrives on the handler soon after
		// registering, before any change.
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler);
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The last known fix, if any, is sent first so the engine has a position before the
			// first update.
			if (last != null)
				locationListener.onLocationChanged(last);
			// Updates at least a second apart, with no minimum distance.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
		}
	}
	
	public void terminate() {
		Log.v("F2", "F2Functions terminate - " + type);
		// Cleared first so a hideBars still pending from restoreTranslucentBarsDelayed can't run
		// after terminate.
		handler.removeCallbacksAndMessages(null);
		sensorManager.unregisterListener(gravityListener);
		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
		// so terminate runs once per onLoad.
		context.unregisterReceiver(batteryReceiver);
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}
	
	public void passLayoutChange() {
		F2NativeInterface.javaOnLayoutChange();
	}
	
	public void pressKey(int key) {
		F2NativeInterface.javaPressKey(key);
	}
	
	public boolean isAmazonDevice() {
		// Compared without regard to case, so "AMAZON" counts too.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	private void hideBars() {
		// The LAYOUT flags lay content out as if the bars were gone, so it doesn't shift when they
		// come and go; IMMERSIVE_STICKY lets a swipe show them briefly before they hide again.
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
	
	// back and volume keys show the bars: hide them again after a while
	public void restoreTranslucentBarsDelayed() {
		// Each call queues its own run 500 ms later on the main looper; several calls give several
		// harmless repeats.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideBars();
			}
		}, 500);
	}
	
	// shows the soft keyboard for the engine's text field, which the engine draws itself
	public void keyboardShow(String text, int selectionStart, int selectionEnd, boolean isMultiline) {
		// Handed over through static fields read inside the runnable, so if two calls queue before
		// the UI thread runs, both runnables apply the latest values.
		F2EditText.newText = text;
		F2EditText.newSelectionStart = selectionStart;
		F2EditText.newSelectionEnd = selectionEnd;
		F2EditText.newIsMultiline = isMultiline;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (editText == null) {
					// kept out of sight: it only takes the input method's edits
					editText = new F2EditText(activity);
					// Alpha 0 and a 1 by 1 pixel size keep it out of sight while it can still hold
					// focus and an input connection.
					editText.setAlpha(0);
					activity.addContentView(editText, new ViewGroup.LayoutParams(1, 1));
				}
				editText.setSingleLine(!F2EditText.newIsMultiline);
				editText.setText(F2EditText.newText);
				// Both ends must lie between 0 and the text's length, or setSelection throws
				// IndexOutOfBoundsException.
				editText.setSelection(F2EditText.newSelectionStart, F2EditText.newSelectionEnd);
				// Focus comes first because showSoftInput acts only for the focused view.
				editText.requestFocus();
				((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
			}
		});
	}
	
	public void keyboardHide() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (editText != null)
					((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
	}
	
	// the camera saves its picture at cameraLastPath; the activity takes its result (1337)
	public void cameraTakePhoto() {
		// The current time in ms in the name gives each photo a new file.
		File photo = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo" + System.currentTimeMillis() + ".jpg");
		cameraLastPath = photo.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		activity.startActivityForResult(intent, 1337);
	}
	
	// the activity takes the picked image's uri (1338)
	public void cameraPickFromGallery() {
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1338);
	}
	
	// copies the picture at uri (file:// or content://) into the app's files and returns the copy's path, "" when it can't be read
	public String cameraResaveResult(String uri, boolean isCameraFile) {
		// Fixed names: each result overwrites the previous one of its kind, but a camera copy and
		// a gallery copy never overwrite each other.
		File result = new File(context.getFilesDir(), isCameraFile ? "camera.jpg" : "gallery.jpg");
		try {
			// Any failure from here on, opening or copying, ends in the catch.
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
			OutputStream out = new FileOutputStream(result);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			Log.v("F2", "cameraResaveResult failed for " + uri + ": " + e);
			// Also removes an earlier copy of the same name, so after a failure no such file is
			// left.
			result.delete();
			return "";
		}
		return result.getAbsolutePath();
	}
	
	// asks Amazon for a purchase; NativeF2Activity's observer takes the response
	public void inAppAmazonPurchase(String sku) {
		// The request id maps to its SKU so a response without a receipt, such as
		// ALREADY_ENTITLED, can still be matched; entries are never removed here.
		amazonRequests.put(PurchasingManager.initiatePurchaseRequest(sku), sku);
	}
	
	public void inAppSavePurchasedList() {
		// apply writes to disk in the background, but the in-memory preferences change at once, so
		// a later start in the same process sees the list.
		context.getSharedPreferences("F2", Context.MODE_PRIVATE).edit()
			.putStringSet("inAppPurchasedList", new HashSet<String>(inAppPurchasedList)).apply();
	}

}
