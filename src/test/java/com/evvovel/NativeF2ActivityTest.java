package com.evvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeF2ActivityTest {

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
		assertEquals(BARS_HIDDEN, bars(activity));
	}

	@Test
	public void keysReachEngineButBackDoesNotAndBarsHideAgain() {
		NativeF2Activity activity = start();
		int[] keys = { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_BACK };
		for (int key : keys)
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hé", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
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
		ShadowLooper.idleMainLooper();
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
		showKeyboard(activity, "a", false).commitText("\n", 1);
		assertEquals("javaPressKey(10)", EngineLog.calls().get(EngineLog.calls().size() - 1));
		assertEquals("a", ((F2EditText)activity.getWindow().getDecorView().findFocus()).getText().toString());

		showKeyboard(activity, "b", true).commitText("\n", 1);
		assertEquals("javaCommitText(b\n, 1, 4, 2, 2)", EngineLog.calls().get(EngineLog.calls().size() - 1));
	}

	@Test
	public void googlePlayPurchaseIsKeptForTheNextStart() {
		NativeF2Activity activity = start();
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gold\"}"));
		activity.onActivityResult(1001, 7, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"silver\"}"));
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"iron\"}"));
		assertEquals(Arrays.asList("gold", "silver"), activity.functions.inAppPurchasedList);
		assertTrue(start().functions.inAppPurchasedList.containsAll(Arrays.asList("gold", "silver")));
	}

	@Test
	public void amazonPurchaseOnAmazonDevice() {
		ShadowBuild.setManufacturer("Amazon");
		NativeF2Activity activity = start();
		PurchasingManager.observer.onPurchaseResponse(
				new PurchaseResponse("1", new Receipt("gold"), PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
		assertEquals(Arrays.asList("gold"), activity.functions.inAppPurchasedList);
	}

	@Test
	public void cameraAndGalleryResultsReachEngine() throws Exception {
		NativeF2Activity activity = start();
		File photo = new File(activity.getFilesDir(), "taken.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		F2Functions.cameraLastPath = photo.getPath();
		activity.onActivityResult(1337, Activity.RESULT_OK, null);
		String copy = EngineLog.calls().get(EngineLog.calls().size() - 1);
		assertTrue(copy, copy.startsWith("javaCameraResult(true, /"));
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(copy.substring(23, copy.length() - 1)).toPath())));

		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 4, 5 }));
		activity.onActivityResult(1338, Activity.RESULT_OK, new Intent().setData(picked));
		copy = EngineLog.calls().get(EngineLog.calls().size() - 1);
		assertTrue(Arrays.equals(new byte[] { 4, 5 }, Files.readAllBytes(new File(copy.substring(23, copy.length() - 1)).toPath())));

		activity.onActivityResult(1338, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/none/1")));
		activity.onActivityResult(1337, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("javaCameraResult(true, )", "javaCameraResult(false, )"),
				EngineLog.calls().subList(EngineLog.calls().size() - 2, EngineLog.calls().size()));
	}

}
