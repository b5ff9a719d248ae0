/*
 * Robolectric tests for the food search screen, the product details and the add-to-favourites,
 * diary and list actions. Most run against the StubServer account; a few use a Jetty server
 * started per test by serve. setUp logs in, starts the activity and opens the food screen, and
 * tearDown stops any Jetty server a test started. openDetails chains a search, a tap on the first
 * result and a wait for the details, and stub reads the server's stored state back for checks.
 * Other tests call the loaders and AddProductDialog directly, using at to compute the expected
 * epoch-second timestamps.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.After;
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
	private Server server;

	@Before
	public void setUp() {
		StubServer.login(RuntimeEnvironment.getApplication());
		activity = MainActivityTest.start();
		MainActivityTest.open(activity, activity.getString(R.string.screen_food));
	}

	@After
	public void tearDown() throws Exception {
		// Only tests that called serve have a server to stop.
		if (server != null) server.stop();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	private String row(int position, int textId) {
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	private void waitForFirstRow(String name) throws InterruptedException {
		// Results arrive asynchronously, so this polls until there is an adapter, at least one
		// row, and a first row with the expected name.
		waitFor(() -> list().getAdapter() != null && list().getCount() > 0 && row(0, R.id.produkt_name).equals(name));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int color(int id) {
		// The cast assumes the view's background is a ColorDrawable, as the colour-coded detail
		// fields have.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0);
	}

	private Fragment screen() {
		// This returns whichever fragment currently fills content_frame, so tests can tell which
		// screen is showing.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Searches by the button, taps the first result and waits for its details. */
	private void openDetails(String query, String name) throws InterruptedException {
		((EditText) activity.findViewById(R.id.search_text)).setText(query);
		activity.findViewById(R.id.search_button).performClick();
		waitForFirstRow(name);
		shadowOf(list()).performItemClick(0);
		// The details load asynchronously, so this waits until the details view exists and its
		// name has been filled in.
		waitFor(() -> activity.findViewById(R.id.pd_produkt_name) != null && text(R.id.pd_produkt_name).length() > 0);
	}

	/** Scan from the menu; the scanner app answers with code. */
	private void scan(String code) {
		shadowOf(activity).clickMenuItem(R.id.menu_pd_fragment_scan_barcode);
		// The menu item starts the scanner for a result. The test checks the intent's action and
		// then answers it the way the scanner app would: RESULT_OK with SCAN_RESULT set.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Details of the first Spaghetti result, then "add to list" into a new list. */
	private void addToNewList(String name, String amount) throws InterruptedException {
		// Child 1 of list_select_group is "Neue Liste", so the dialog creates a new list with the
		// given name and amount.
		openDetails("spaghetti", "Spaghetti, trocken");
		shadowOf(activity).clickMenuItem(R.id.menu_add_to_liste);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) ((RadioGroup) dialog.findViewById(R.id.list_select_group)).getChildAt(1)).setChecked(true);
		((EditText) dialog.findViewById(R.id.new_list_name)).setText(name);
		((EditText) dialog.findViewById(R.id.la_menge_value)).setText(amount);
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the error dialog that ends a failed task. */
	private static void waitForErrorDialog() throws InterruptedException {
		// This waits until the latest dialog is a showing support AlertDialog, which is the error
		// dialog a failed task ends with.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private static String helpText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.html_text)).getText().toString();
	}

	/** The stand-in's answer to an authenticated GET below the API base. */
	static String stub(String path) {
		HttpGetClient client = new HttpGetClient();
		// This performs the same authenticated GET the app would, with apikey appended to the path
		// below apiBaseUrl.
		client.requestGetWithAuth(ApiConfig.apiBaseUrl + path + "?apikey=k", StubServer.USER, StubServer.PASSWORD,
				RuntimeEnvironment.getApplication());
		assertEquals(200, client.responseCode);
		// The "\\A" delimiter makes the whole response one token. An empty body would make next()
		// throw.
		return new Scanner(client.responseStream, "UTF-8").useDelimiter("\\A").next();
	}

	/** Serves one answer per path on 127.0.0.1 (any other path: 500) and sends the app's requests there over http. */
	private int serve(String... pathAndBody) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector at the
		// end.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				// Every request is marked handled, and its status stays 500 unless its path
				// matches one of the (path, body) pairs, which are read two at a time.
				base.setHandled(true);
				res.setStatus(500);
				for (int i = 0; i < pathAndBody.length; i += 2) {
					if (target.equals(pathAndBody[i])) {
						res.setStatus(200);
						res.getWriter().write(pathAndBody[i + 1]);
					}
				}
			}
		});
		server.start();
		prefs().edit().putString("use_https", "0").commit();
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private AddProductDialog dialog(long timestampSeconds) {
		AddProductDialog dialog = new AddProductDialog("Eintrag");
		AddProductDialog.ProductInfo info = new AddProductDialog.ProductInfo();
		// Only the timestamp is set; the dialog's day list is built from it.
		info.timestampSeconds = Long.toString(timestampSeconds);
		dialog.show(activity, info, new Handler());
		return dialog;
	}

	private static void select(AddProductDialog dialog, int day, int time) {
		((Spinner) dialog.dialog.findViewById(R.id.day_spinner)).setSelection(day);
		((Spinner) dialog.dialog.findViewById(R.id.time_spinner)).setSelection(time);
		// The main looper is run so the spinners' selection listeners fire before buildEntry reads
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Epoch seconds of hour:00 on today + days (hour < 0: the time now). */
	private static long at(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		if (hour >= 0) {
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
		}
		// For example, at(-1, 13) gives yesterday at 13:00:00. Milliseconds are not reset, but the
		// division by 1000 drops them.
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void searchByButtonAndKeyboardShowsResults() throws Exception {
		EditText field = (EditText) activity.findViewById(R.id.search_text);
		field.setText("apfel");
		activity.findViewById(R.id.search_button).performClick();
		waitForFirstRow("Apfel, roh");
		// The data line ends with a trailing space.
		assertEquals("52 kcal   11.4 g KH   0.3 g EW   0.2 g Fett ", row(0, R.id.produkt_daten));

		field.setText("gouda");
		// The keyboard's search action runs the same search as the button.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForFirstRow("Gouda, 48 % Fett i. Tr.");
		assertEquals("Käserei Weidegrund", row(0, R.id.hersteller));

		activity.findViewById(R.id.clear_search).performClick();
		assertEquals("", field.getText().toString());
		int dialogs = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.search_button).performClick();
		// With an empty query, the button opens no dialog, so the count of shown dialogs stays the
		// same.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void scannedBarcodeIsSearched() throws Exception {
		// the scanner app on the device
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		// A resolver is registered for the SCAN intent, so the package manager reports a scanner
		// app as installed.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);

		scan("2000000001036");
		waitForFirstRow("Gouda, 48 % Fett i. Tr.");
		// The barcode matches exactly one product.
		assertEquals(1, list().getCount());
		// an empty scan empties the list
		scan("");
		waitFor(() -> list().getCount() == 0);
	}

	@Test
	public void tappedResultShowsItsDetails() throws Exception {
		// Turning this pref on makes the details colour-code sugar, as well as energy density.
		prefs().edit().putString("zeige_fsa_farben", "1").commit();
		openDetails("apfel", "Apfel, roh");
		assertEquals("Apfel roh", text(R.id.pd_produkt_name));
		assertEquals("100 g enthalten", text(R.id.pd_label_einheiten));
		assertEquals("52", text(R.id.pd_produkt_kcal));
		assertEquals("218", text(R.id.pd_produkt_kj));
		assertEquals("11.4 g", text(R.id.pd_produkt_kh));
		assertEquals("0.3 g", text(R.id.pd_produkt_ew));
		assertEquals("0.2 g", text(R.id.pd_produkt_fett));
		assertEquals("0.95", text(R.id.pd_produkt_be));
		assertEquals("0.03", text(R.id.pd_produkt_fpe));
		// 52 kcal per 100 g is about 0.5 kcal/g. That is at most 1.5, so the value shows green.
		assertEquals("0.5 kcal/g", text(R.id.pd_produkt_ed));
		assertEquals(NutritionPrefs.resolveThemeColor(activity, R.attr.ampelGruenColor), color(R.id.pd_produkt_ed));
		assertEquals(NutritionPrefs.resolveThemeColor(activity, R.attr.ampelGelbColor), color(R.id.pd_produkt_zucker));
		assertEquals("0.3", text(R.id.pd_produkt_m_eisen));
		assertEquals("12.0", text(R.id.pd_produkt_v_c));
		ViewGroup servings = (ViewGroup) activity.findViewById(R.id.pd_portionen_frame);
		assertEquals(2, servings.getChildCount());
		// Child 0 is the first serving, "Stück", with its weight in parentheses.
		assertEquals("Stück (150g) ", ((TextView) servings.getChildAt(0)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.pd_imageView1)).getDrawable());
	}

	@Test
	public void addToFavouritesStoresLocallyAndOnTheStandIn() throws Exception {
		openDetails("haferflocken", "Haferflocken, zart");
		shadowOf(activity).clickMenuItem(R.id.menu_pd_fragment_add_favorite);
		// Adding happens asynchronously, so the check polls the server's favourites until 1004
		// appears. Both of its servings are stored locally as well.
		waitFor(() -> stub("user/favorites.xml").contains("<objectid>1004</objectid>"));
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		assertTrue(db.hasFavorite("1004"));
		assertEquals(2, db.getServings("1004").size());
		db.close();
	}

	@Test
	public void addToDiaryPostsTheChosenServingDayAndTime() throws Exception {
		// With this pref set, the app returns to the search screen after saving, which is what the
		// wait at the end of this test relies on.
		prefs().edit().putString("fl_jump_back_to_search", "1").commit();
		openDetails("vollmilch", "Vollmilch, 3,5 % Fett");
		shadowOf(activity).clickMenuItem(R.id.menu_pd_fragment_add_tagebuch);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) ((RadioGroup) dialog.findViewById(R.id.servings_group)).getChildAt(1)).setChecked(true);
		// Milk has 64 kcal and 4.8 g carbohydrate per 100 ml, so the 200 ml serving gives 128.0
		// kcal and 9.6 g.
		assertEquals("128.0 kcal", ((TextView) dialog.findViewById(R.id.d_kcal)).getText().toString());
		assertEquals("9.6g", ((TextView) dialog.findViewById(R.id.d_kh)).getText().toString());
		((Spinner) dialog.findViewById(R.id.day_spinner)).setSelection(3);
		((Spinner) dialog.findViewById(R.id.time_spinner)).setSelection(2);
		// Day position 3 is yesterday (positions 1 to 4 are tomorrow, today, yesterday and the day
		// before). Time position 2 is 13:00 among the daytime slots, where position 0 is "Jetzt"
		// and is followed by 8, 13 and 18.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> screen() instanceof FoodSearchFragment);

		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DAY_OF_MONTH, -1);
		String day = stub("diary/day_" + noon.get(Calendar.DAY_OF_MONTH) + "_" + (noon.get(Calendar.MONTH) + 1) + "_"
				+ noon.get(Calendar.YEAR) + ".xml");
		noon.set(Calendar.HOUR_OF_DAY, 13);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		// The expected timestamp is yesterday at 13:00:00 in epoch seconds, matching the chosen
		// day and slot.
		assertTrue(day, day.contains("<diary_date>" + noon.getTimeInMillis() / 1000 + "</diary_date><diary_type>1</diary_type>"
				+ "<itemid>1003</itemid><name>Vollmilch</name><option>3,5 % Fett</option><amount>200</amount>"));
	}

	@Test
	public void addToNewAndExistingListStoresOnTheStandInAndSyncsTheLocalTables() throws Exception {
		addToNewList("Nudeln & Soße", "250");
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		// The list and its item reach the local tables only after the server has answered, so this
		// polls for both.
		waitFor(() -> !db.getLists().isEmpty() && !db.getListItems(db.getLists().get(0).uid).isEmpty());
		FoodLoggerDatabase.ShoppingList list = db.getLists().get(0);
		assertEquals("Nudeln & Soße", list.name);
		assertEquals("1011", db.getListItems(list.uid).get(0).itemId);
		assertTrue(stub("list/id_" + list.uid + ".xml").contains("<itemid>1011</itemid><nicename>Spaghetti, trocken</nicename><serving>250</serving>"));

		// the same product once more into the list that now exists
		shadowOf(activity).clickMenuItem(R.id.menu_add_to_liste);
		Dialog dialog = ShadowDialog.getLatestDialog();
		RadioGroup choice = (RadioGroup) dialog.findViewById(R.id.list_select_group);
		// Switching to "Neue Liste" and back checks that choosing "Vorhandene Liste" again shows
		// the list spinner and re-enables the OK button.
		choice.getChildAt(1).performClick(); // "Neue Liste", then back to "Vorhandene Liste"
		choice.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.la_listen_liste).getVisibility());
		assertTrue(((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((Spinner) dialog.findViewById(R.id.la_listen_liste)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.la_menge_value)).setText("100");
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The same product added again becomes a second item with its own serving of 100.
		waitFor(() -> db.getListItems(list.uid).size() == 2);
		db.close();
		assertTrue(stub("list/id_" + list.uid + ".xml").contains("<itemid>1011</itemid><nicename>Spaghetti, trocken</nicename><serving>100</serving>"));
	}

	@Test
	public void helpOnBothScreens() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_show_help);
		assertEquals(Html.fromHtml(activity.getString(R.string.help_lebensmittel)).toString(), helpText());
		openDetails("banane", "Banane, roh");
		shadowOf(activity).clickMenuItem(R.id.menu_show_help);
		// The details screen has its own help text, separate from the one on the search screen.
		assertEquals(Html.fromHtml(activity.getString(R.string.help_lebensmittel_details)).toString(), helpText());
	}

	@Test
	public void parsersReadTheStandInsAnswers() throws Exception {
		ProductSearchLoader search = new ProductSearchLoader();
		List<ProductSearchLoader.ProductSearchItem> items = search.searchProducts(ApiConfig.SEARCH_URL + "?apikey=k&lang=de&q=milchhof", activity);
		assertEquals(200, search.responseCode);
		assertEquals(2, items.size());
		ProductSearchLoader.ProductSearchItem milk = items.get(0);
		// The search loader reads id, name, variant, producer and the four nutrient values from
		// each result.
		assertEquals("1003 Vollmilch 3,5 % Fett Milchhof Sonnental 64 4.8 3.3 3.5", milk.id + " " + milk.name + " " + milk.variant
				+ " " + milk.producer + " " + milk.kcal + " " + milk.carbs + " " + milk.protein + " " + milk.fat);
		// A query with no hits gives an empty list rather than null.
		assertEquals(0, search.searchProducts(ApiConfig.SEARCH_URL + "?apikey=k&lang=de&q=zzz", activity).size());

		FoodInfoLoader loader = new FoodInfoLoader();
		FoodInfoLoader.FoodInfo info = loader.load(ApiConfig.itemBaseUrl + "id_1003.xml?apikey=k&lang=de", true, activity);
		assertEquals(200, loader.responseCode);
		// kcalPerAmount is the energy divided by the amount: 64.0 / 100.0 = 0.64.
		assertEquals("Vollmilch|3,5 % Fett|Milchprodukte|100.0|ml|64.0|268.0|45.0|0.64", info.name + "|" + info.option + "|"
				+ info.group + "|" + info.amount + "|" + info.amountMeasuringSystem + "|" + info.energyKcal + "|"
				+ info.energyKj + "|" + info.sodiumMg + "|" + info.kcalPerAmount);
		assertEquals("Tasse 150", info.servings.get(1).name + " " + info.servings.get(1).weightGram);
		// the unit is the part in parentheses, "gram" shortened to "g"
		assertEquals("g", loader.load(ApiConfig.itemBaseUrl + "id_1001.xml?apikey=k&lang=de", true, activity).amountMeasuringSystem);
		loader.load(ApiConfig.itemBaseUrl + "id_999.xml?apikey=k&lang=de", true, activity);
		// An unknown id leaves the 404 status in responseCode.
		assertEquals(404, loader.responseCode);
	}

	@Test
	public void thumbnailThatFailsToLoadKeepsTheProduct() throws Exception {
		// The thumbnail URL points at a path on the stub server that has no image.
		int port = serve("/item.xml", "<result><item><name>Birne</name><thumbsrc>http://127.0.0.1:" + Integer.getInteger("stub.port")
				+ "/img/missing.png</thumbsrc><amount>100</amount><amount_measuring_system>ml</amount_measuring_system></item></result>");
		FoodInfoLoader loader = new FoodInfoLoader();
		FoodInfoLoader.FoodInfo info = loader.load("//127.0.0.1:" + port + "/item.xml?apikey=k", false, activity);
		assertEquals(200, loader.responseCode);
		assertEquals("Birne", info.name);
		assertEquals("ml", info.amountMeasuringSystem); // a unit without parentheses stays
		// The failed image leaves thumbnail null, while the other fields are still parsed.
		assertNull(info.thumbnail);
	}

	/** Energy density: green up to 1.5 kcal/g, yellow up to 2.4, red above; FSA bands for solids (g) and drinks (ml). */
	@Test
	public void energyDensityAndFsaColourBands() throws Exception {
		prefs().edit().putString("zeige_fsa_farben", "1").commit();
		int g = NutritionPrefs.resolveThemeColor(activity, R.attr.ampelGruenColor);
		int y = NutritionPrefs.resolveThemeColor(activity, R.attr.ampelGelbColor);
		int r = NutritionPrefs.resolveThemeColor(activity, R.attr.ampelRotColor);
		Object[][] cases = {
				// query, first row, energy density, sugar, fat, salt
				{ "gouda", "Gouda, 48 % Fett i. Tr.", r, g, r, r }, // 3.56 kcal/g; 0 g, 27.5 g, 2 g
				{ "vollmilch", "Vollmilch, 3,5 % Fett", g, y, y, g }, // 0.64; 4.8 ml-band yellow, 3.5, 0.1
				{ "vollkornbrot", "Vollkornbrot, Roggen", y, g, g, y } }; // 2.1; 3, 1.5, 1.2
		for (Object[] c : cases) {
			openDetails((String) c[0], (String) c[1]);
			assertEquals(c[1] + " ED", c[2], color(R.id.pd_produkt_ed));
			assertEquals(c[1] + " sugar", c[3], color(R.id.pd_produkt_zucker));
			assertEquals(c[1] + " fat", c[4], color(R.id.pd_produkt_fett));
			assertEquals(c[1] + " salt", c[5], color(R.id.pd_produkt_salz));
			// Popping back to the search screen lets the next case search again.
			activity.getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/** AddProductDialog.buildEntry: the time of each slot of both slot lists on each day the day list offers. */
	@Test
	public void diaryDialogTimestampForEachSlotAndDay() throws Exception {
		// The last pref written in the loop is "1", so the dialog created after the loop uses the
		// mealtime slots.
		int[][] hours = { { 8, 13, 18 }, { 8, 10, 12, 14, 18, 22 } }; // fddb_group_diary "0" (daytime), "1" (mealtime)
		int[] days = { 1, 0, -1, -2 }; // day positions 1..4
		for (int mode = 0; mode < 2; mode++) {
			prefs().edit().putString("fddb_group_diary", "" + mode).commit();
			AddProductDialog dialog = dialog(at(0, -1));
			for (int d = 0; d < days.length; d++) {
				// h = -1 stands for the "Jetzt" slot at time position 0. Slot h sits at position h
				// + 1.
				for (int h = -1; h < hours[mode].length; h++) {
					select(dialog, d + 1, h + 1);
					long timestamp = Long.parseLong(dialog.buildEntry().timestamp);
					// "Jetzt" is checked with a tolerance of 5 seconds, because at() is evaluated
					// after the dialog has computed its own time.
					if (h < 0) assertEquals(at(days[d], -1), timestamp, 5); // "Jetzt": the time now on that day
					else assertEquals(at(days[d], hours[mode][h]), timestamp);
				}
			}
			dialog.dialog.dismiss();
		}
		// an entry of another day starts on its own date in position 0 and keeps it (mealtime slot 3: 12:00)
		AddProductDialog dialog = dialog(at(-10, 9));
		select(dialog, 0, 3);
		// Mealtime slot 3 is hours[1][2], i.e. 12:00 on the entry's own date, ten days ago.
		assertEquals(at(-10, 12), Long.parseLong(dialog.buildEntry().timestamp));
	}

	@Test
	public void addToListAfterAFailedLoadOpensNothing() throws Exception {
		((EditText) activity.findViewById(R.id.search_text)).setText("banane");
		activity.findViewById(R.id.search_button).performClick();
		waitForFirstRow("Banane, roh");
		// With no active network, loading the tapped product fails and the test waits for the
		// error dialog.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(list()).performItemClick(0);
		waitForErrorDialog();
		int dialogs = ShadowDialog.getShownDialogs().size();
		shadowOf(activity).clickMenuItem(R.id.menu_add_to_liste);
		// After a failed load, "add to list" opens no dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void newListWithAWrongPasswordShowsTheCredentialsMessage() throws Exception {
		// This stores an encoded wrong password under the pref key, so the server refuses the
		// new-list request.
		prefs().edit().putString("automode6", CryptoUtils.encodeBase64("falsch")).commit();
		addToNewList("Abendessen", "1");
		waitForErrorDialog();
		assertEquals(activity.getString(R.string.dialog_noCredentials_error_22), helpText()); // the stand-in's 403
	}

	/** A serving of 12.5 g taken twice counts 25 g, its fraction included. */
	@Test
	public void servingWithAFractionCountsWithIt() {
		AddProductDialog.ProductInfo info = new AddProductDialog.ProductInfo();
		info.timestampSeconds = Long.toString(at(0, -1));
		info.unit = "g";
		info.kcal = "200";
		info.baseAmount = "100";
		info.servings.add(new AddProductDialog.Serving("Scheibe", "12.5"));
		AddProductDialog dialog = new AddProductDialog("Eintrag");
		dialog.show(activity, info, new Handler());
		((RadioButton) ((RadioGroup) dialog.dialog.findViewById(R.id.servings_group)).getChildAt(1)).setChecked(true);
		((EditText) dialog.dialog.findViewById(R.id.s_amount)).setText("2");
		// 12.5 g taken twice is 25 g, and at 200 kcal per 100 g that gives 50.0 kcal.
		assertEquals("50.0 kcal", ((TextView) dialog.dialog.findViewById(R.id.d_kcal)).getText().toString());
		// The stored amount keeps the fraction: "25.0", not 24 or 26.
		assertEquals("25.0", dialog.buildEntry().amount);
	}

	@Test
	public void newListWhoseFetchFailsIsNotStoredLocally() throws Exception {
		// Creating the list succeeds and returns id 77, but fetching id_77.xml afterwards gets the
		// default 500.
		int port = serve("/list/list_add.xml", "<result><insertedid>77</insertedid></result>"); // id_77.xml: 500
		String lists = ApiConfig.listBaseUrl;
		// listBaseUrl is a static field, so it is pointed at Jetty only inside the try and
		// restored in finally for the tests that follow.
		ApiConfig.listBaseUrl = "//127.0.0.1:" + port + "/list/";
		try {
			addToNewList("Kaputt", "1");
			waitForErrorDialog();
			FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
			// A list whose fetch failed leaves no local row.
			assertTrue(db.getLists().isEmpty());
			db.close();
		} finally {
			ApiConfig.listBaseUrl = lists;
		}
	}
}
