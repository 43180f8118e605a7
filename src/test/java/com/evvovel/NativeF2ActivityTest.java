/*
 * Starts NativeF2Activity under Robolectric and checks both the F2 engine log and what Android
 * shows: bars, soft keyboard, started intents. start() builds a new activity through to resumed
 * each time; calling it a second time in a test makes a fresh F2Functions reload the saved
 * preferences, which is how persistence and location permission are checked.
 */
package com.evvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeF2ActivityTest {

	/**
	 * Only the two flags that really hide the bars; bars() masks the layout and sticky flags away.
	 */
	private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	private static NativeF2Activity start() {
		return Robolectric.buildActivity(NativeF2Activity.class).setup().get();
	}

	private static int bars(Activity activity) {
		return activity.getWindow().getDecorView().getSystemUiVisibility() & BARS_HIDDEN;
	}

	@Test
	public void startTellsEngineOfLayoutWithBarsHidden() {
		NativeF2Activity activity = start();
		assertTrue(EngineLog.calls().contains("javaOnLayoutChange()"));
		// Right after start the engine has heard of the layout and the bars are hidden.
		assertEquals(BARS_HIDDEN, bars(activity));
	}

	@Test
	public void keysReachEngineButBackDoesNotAndBarsHideAgain() {
		NativeF2Activity activity = start();
		// Expected as character codes: A gives 97, lowercase as no shift is held, ENTER 10, DEL 8,
		// SPACE 32; BACK gives nothing.
		int[] keys = { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_BACK };
		for (int key : keys)
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// One multiple-character event, expected as one press per character: 'h' 104, 'é' 233.
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hé", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		// Index 0 is the layout change from start; a total of 7 proves BACK added no call.
		assertEquals(Arrays.asList("javaPressKey(97)", "javaPressKey(10)", "javaPressKey(8)", "javaPressKey(32)",
				"javaPressKey(104)", "javaPressKey(233)"), EngineLog.calls().subList(1, 7));
		assertEquals(7, EngineLog.calls().size());

		// the back key showed the bars: they are hidden again after a short delay
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(BARS_HIDDEN, bars(activity));
	}

	private static InputConnection showKeyboard(NativeF2Activity activity, String text, boolean isMultiline) {
		activity.functions.keyboardShow(text, text.length(), text.length(), isMultiline);
		// Idling lets any posted UI work finish before the focused view is looked up.
		ShadowLooper.idleMainLooper();
		// The focused view is the hidden F2EditText, and its input connection plays the input
		// method.
		return activity.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo());
	}

	@Test
	public void keyboardCarriesTypedTextToEngine() {
		NativeF2Activity activity = start();
		InputConnection connection = showKeyboard(activity, "hello", false);
		F2EditText field = (F2EditText)activity.getWindow().getDecorView().findFocus();
		InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		assertEquals("hello", field.getText().toString());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());

		// Traced: "hello" with the cursor at 5 gets composing "wor", logged with the old selection
		// 5, 5; committing "ld" replaces "wor", giving "hellold", cursor 7; deleting one char
		// before the cursor gives "hellol", cursor 6.
		connection.setComposingText("wor", 1);
		connection.commitText("ld", 1);
		connection.deleteSurroundingText(1, 0);
		List<String> calls = EngineLog.calls();
		assertEquals(Arrays.asList("javaCommitText(wor, 1, 0, 5, 5)", "javaCommitText(hellold, 1, 4, 7, 7)",
				"javaCommitText(hellol, 0, 4, 6, 6)"), calls.subList(calls.size() - 3, calls.size()));

		activity.functions.keyboardHide();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void newlineIsAKeyInASingleLineField() {
		NativeF2Activity activity = start();
		// In a single-line field a typed newline becomes key 10 and the text stays "a".
		showKeyboard(activity, "a", false).commitText("\n", 1);
		assertEquals("javaPressKey(10)", EngineLog.last());
		assertEquals("a", ((F2EditText)activity.getWindow().getDecorView().findFocus()).getText().toString());

		// In a multiline field the newline joins the text, "b\n", cursor 2.
		showKeyboard(activity, "b", true).commitText("\n", 1);
		assertEquals("javaCommitText(b\n, 1, 4, 2, 2)", EngineLog.last());
	}

	@Test
	public void googlePlayPurchaseIsKeptForTheNextStart() {
		// Not an Amazon device here, so start must leave the Amazon observer unset.
		PurchasingManager.observer = null;
		NativeF2Activity activity = start();
		assertNull(PurchasingManager.observer);
		// Request code 1001; result codes RESULT_OK and 7 are expected to count as bought,
		// RESULT_CANCELED not.
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\"}"));
		activity.onActivityResult(1001, 7, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"silver\"}"));
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"iron\"}"));
		assertEquals(Arrays.asList("gold", "silver"), activity.functions.inAppPurchasedList);
		// A second start reads the "F2" preferences, so both items were saved.
		assertTrue(start().functions.inAppPurchasedList.containsAll(Arrays.asList("gold", "silver")));
	}

	@Test
	public void amazonPurchaseOnAmazonDevice() {
		ShadowBuild.setManufacturer("Amazon");
		NativeF2Activity activity = start();
		activity.functions.inAppAmazonPurchase("gold");
		activity.functions.inAppAmazonPurchase("silver");
		ShadowLooper.idleMainLooper();
		// Nothing counts as bought before a response arrives.
		assertEquals(Arrays.asList(), activity.functions.inAppPurchasedList);

		// ALREADY_ENTITLED comes without a receipt, so gold can only be found through
		// amazonRequests.
		for (String requestId : activity.functions.amazonRequests.keySet())
			if (activity.functions.amazonRequests.get(requestId).equals("gold"))
				PurchasingManager.observer.onPurchaseResponse(
						new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED));
		// An unknown request id but a receipt: the SKU comes from the receipt. Silver never gets a
		// response and stays out.
		PurchasingManager.observer.onPurchaseResponse(
				new PurchaseResponse("other", new Receipt("iron"), PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
		assertEquals(Arrays.asList("gold", "iron"), activity.functions.inAppPurchasedList);
		assertTrue(start().functions.inAppPurchasedList.containsAll(Arrays.asList("gold", "iron")));
	}

	@Test
	public void gravityReachesEngineUntilDestroyed() {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		// Added before setup so onLoad's getDefaultSensor finds a gravity sensor.
		shadowOf(sensors).addSensor(gravity);
		ActivityController<NativeF2Activity> controller = Robolectric.buildActivity(NativeF2Activity.class).setup();
		SensorEvent event = SensorEventBuilder.newBuilder(gravity, new float[] { 0.5f, 9.7f, 1.2f }).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
		// The floats are widened to double, so 9.7f logs as (double)9.7f, not 9.7, while 0.5 stays
		// exact.
		assertEquals("javaUpdateGravityVector(0.5, " + (double)9.7f + ", " + (double)1.2f + ")", EngineLog.last());

		controller.pause().stop().destroy();
		int calls = EngineLog.calls().size();
		shadowOf(sensors).sendSensorEventToListeners(event);
		// After destroy the listener is unregistered, so the log doesn't grow.
		assertEquals(calls, EngineLog.calls().size());
	}

	@Test
	public void locationReachesEngineOnlyWithPermission() {
		LocationManager locations = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(11.5);
		location.setLatitude(48.1);
		start();
		shadowOf(locations).simulateLocation(location);
		ShadowLooper.idleMainLooper();
		// Without permission no updates were requested, so the fix is not delivered.
		assertFalse(EngineLog.calls().toString().contains("javaUpdateLocation"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The earlier fix at 48.1 is now the last known location, sent by onLoad; 48.2 then
		// arrives as an update.
		start();
		location.setLatitude(48.2);
		shadowOf(locations).simulateLocation(location);
		ShadowLooper.idleMainLooper();
		assertTrue(EngineLog.calls().containsAll(Arrays.asList("javaUpdateLocation(11.5, 48.1)", "javaUpdateLocation(11.5, 48.2)")));
	}

	// the file whose path the engine was given last
	private static byte[] cameraResult() throws Exception {
		String call = EngineLog.last();
		// Cuts the path out of the last call between "javaCameraResult(true, " and the closing
		// bracket; only a successful result parses.
		return Files.readAllBytes(new File(call.substring("javaCameraResult(true, ".length(), call.length() - 1)).toPath());
	}

	private static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");

	// the device's media provider: Android hands it the camera's file:// output uri (target below 30) for a content:// one
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers any method with SCANNED under EXTRA_STREAM; the other operations return nothing.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, SCANNED);
			return scanned;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void photoTakenReachesEngine() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		NativeF2Activity activity = start();
		activity.functions.cameraTakePhoto();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1337, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(SCANNED, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The test plays the camera by writing three bytes where the photo was to go.
		Files.write(new File(F2Functions.cameraLastPath).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, cameraResult()));

		activity.functions.cameraTakePhoto();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled photo reaches the engine as not OK with an empty path.
		assertEquals("javaCameraResult(false, )", EngineLog.last());
	}

	@Test
	public void photoPickedReachesEngine() throws Exception {
		NativeF2Activity activity = start();
		activity.functions.cameraPickFromGallery();
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1338, gallery.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Makes openInputStream on the picked uri yield the bytes 4 and 5.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 4, 5 }));
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(Arrays.equals(new byte[] { 4, 5 }, cameraResult()));

		activity.functions.cameraPickFromGallery();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/none/1")));
		// The unregistered uri can't be copied, so the result is OK but the path is empty.
		assertEquals("javaCameraResult(true, )", EngineLog.last());
	}

}
