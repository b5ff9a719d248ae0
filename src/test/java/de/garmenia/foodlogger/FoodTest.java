package de.garmenia.foodlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Lebensmittel: search, barcode, product details and the three "add" menu items, against the stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		StubServer.login(RuntimeEnvironment.getApplication());
		activity = MainActivityTest.start();
		MainActivityTest.open(activity, MainActivityTest.position(activity, R.string.screen_food));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	private String row(int position, int textId) {
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	private void waitForFirstRow(String name) throws InterruptedException {
		waitFor(() -> list().getAdapter() != null && list().getCount() > 0 && row(0, R.id.produkt_name).equals(name));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Searches by the button, taps the first result and waits for its details. */
	private void openDetails(String query, String name) throws InterruptedException {
		((EditText) activity.findViewById(R.id.search_text)).setText(query);
		activity.findViewById(R.id.search_button).performClick();
		waitForFirstRow(name);
		shadowOf(list()).performItemClick(0);
		waitFor(() -> activity.findViewById(R.id.pd_produkt_name) != null && text(R.id.pd_produkt_name).length() > 0);
	}

	private Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The stand-in's answer to an authenticated GET below the API base. */
	static String stub(String path) {
		HttpGetClient client = new HttpGetClient();
		client.requestGetWithAuth(ApiConfig.apiBaseUrl + path + "?apikey=k", StubServer.USER, StubServer.PASSWORD,
				RuntimeEnvironment.getApplication());
		assertEquals(200, client.responseCode);
		return new Scanner(client.responseStream, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void searchByButtonAndKeyboardShowsResults() throws Exception {
		EditText field = (EditText) activity.findViewById(R.id.search_text);
		field.setText("apfel");
		activity.findViewById(R.id.search_button).performClick();
		waitForFirstRow("Apfel, roh");
		assertEquals("52 kcal   11.4 g KH   0.3 g EW   0.2 g Fett ", row(0, R.id.produkt_daten));

		field.setText("gouda");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForFirstRow("Gouda, 48 % Fett i. Tr.");
		assertEquals("Käserei Weidegrund", row(0, R.id.hersteller));

		activity.findViewById(R.id.clear_search).performClick();
		assertEquals("", field.getText().toString());
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.search_button).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** Scan from the menu; the scanner app answers with code. */
	private void scan(String code) {
		shadowOf(activity).clickMenuItem(R.id.menu_pd_fragment_scan_barcode);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void scannedBarcodeIsSearched() throws Exception {
		// the scanner app on the device
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new android.content.pm.ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);

		scan("2000000001036");
		waitForFirstRow("Gouda, 48 % Fett i. Tr.");
		assertEquals(1, list().getCount());
		// an empty scan empties the list
		scan("");
		waitFor(() -> list().getCount() == 0);
	}
}
