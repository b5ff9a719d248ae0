/*
 * Robolectric tests of the profile and weight screens against StubServer, plus stand-alone checks
 * of WeightListAdapter and the weight history parser. open starts MainActivity lazily, keeps it in
 * the activity field and waits for downloads before and after switching screens. text, html and
 * rows read what the screens and the latest dialog show. Several tests go through the weight
 * screen first or write to prefs, because the BMI, target and delta figures depend on
 * current_weight, fddb_heightcm and weight_target there.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileWeightTest {

	/**
	 * The preference file the app keeps its settings in; tests both seed it and read results back
	 * from it.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0);
	private MainActivity activity;

	/**
	 * Returns true unless the latest dialog is a ProgressDialog that is showing. waitFor pairs it
	 * with a row check, so a test goes on only after the save and reload have ended.
	 */
	private static boolean idle() {
		Dialog d = ShadowDialog.getLatestDialog();
		return !(d instanceof ProgressDialog && d.isShowing());
	}

	/** Starts the app (on its first screen) and opens the drawer entry once no download runs any more. */
	private void open(int title) throws Exception {
		// The activity is kept after the first call, so a second open in the same test switches
		// screens within one activity.
		if (activity == null) activity = MainActivityTest.start();
		// Waiting before the drawer click lets the first screen's download end, so its progress
		// dialog is not mistaken for the new screen's.
		MainActivityTest.waitForTasks();
		MainActivityTest.open(activity, activity.getString(title));
		MainActivityTest.waitForTasks();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String html(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Rows of a weight list as "weekday date kg bmi delta". */
	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds a new row view per position with no parent or recycled view, then joins the
			// five texts with single spaces, for example 'Mi. 15.11.2023 80.1kg 24.7 5.1kg ↓'.
			View v = adapter.getView(i, null, null);
			StringBuilder row = new StringBuilder();
			for (int id : new int[] { R.id.gewicht_wochentag, R.id.gewicht_datum, R.id.gewicht_wert, R.id.gewicht_bmi, R.id.gewicht_deltaZiel })
				row.append(row.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
			rows.add(row.toString());
		}
		return rows;
	}

	private List<String> weightRows() {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.weight_list)).getAdapter();
		// The list has no adapter until the screen has loaded, so an empty list is returned
		// instead of failing.
		return adapter == null ? new ArrayList<String>() : rows(adapter);
	}

	private static boolean anyContains(List<String> rows, String part) {
		for (String row : rows) if (row.contains(part)) return true;
		return false;
	}

	@Test
	public void profileLoadsOnOpening() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		open(R.string.screen_weight); // stores the newest weight as the current one
		open(R.string.screen_profile);
		assertEquals("demo", text(R.id.profil_user));
		assertEquals("2102", text(R.id.tagesbedarf)); // 8800 kJ
		assertTrue(text(R.id.geschlecht).matches("[mf]"));
		assertTrue(text(R.id.geburtstag).matches("\\d+\\.\\d+\\.\\d{4}"));
		assertTrue(text(R.id.profil_alter).matches("\\d+"));
		// Height is shown in cm. The BMI is recomputed from it and current_weight, and formatted
		// to one decimal as the screen shows it.
		float m = Float.parseFloat(text(R.id.height)) / 100;
		float kg = Float.parseFloat(prefs.getString("current_weight", ""));
		assertEquals(NutritionPrefs.formatFloat(kg / (m * m), 1), text(R.id.profil_BMI));
	}

	@Test
	public void refreshReloadsTheProfile() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		open(R.string.screen_profile);
		((TextView) activity.findViewById(R.id.profil_user)).setText("");
		shadowOf(activity).clickMenuItem(R.id.menu_profil_fragment_refresh);
		waitFor(() -> text(R.id.profil_user).equals("demo"));
	}

	@Test
	public void profileWithoutCredentialsShowsTheMessage() throws Exception {
		// No login here, so the screen shows the no-credentials warning and leaves the user field
		// empty.
		open(R.string.screen_profile);
		assertEquals(activity.getString(R.string.dialog_noCredentials_warning_29), html(R.id.html_text));
		assertEquals("", text(R.id.profil_user));
	}

	@Test
	public void editProfileWithoutALoadedProfileShowsTheMessage() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		activity = MainActivityTest.start();
		// With no active network the profile cannot be loaded, so the edit menu item shows the
		// no-profile error instead of the edit dialog.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(R.string.screen_profile);
		shadowOf(activity).clickMenuItem(R.id.menu_profil_fragment_edit_profil);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.dialog_noProfile_error_28), html(R.id.html_text));
	}

	@Test
	public void editProfileSavesProfileAndWeightThenReloads() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		open(R.string.screen_profile);
		shadowOf(activity).clickMenuItem(R.id.menu_profil_fragment_edit_profil);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		edit.findViewById(R.id.profile_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in updateDate, so (1990, 2, 2) is 2 March, shown as 2.3.1990
		// without leading zeros.
		picker.updateDate(1990, 2, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2.3.1990", ((TextView) edit.findViewById(R.id.profile_birthday)).getText().toString());
		((EditText) edit.findViewById(R.id.profile_height)).setText("181");
		((EditText) edit.findViewById(R.id.profile_weight)).setText("80,5");
		RadioGroup gender = (RadioGroup) edit.findViewById(R.id.profil_gender_group);
		// Child 1 of the gender group is expected to save as 'm'.
		gender.check(gender.getChildAt(1).getId());
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the reloaded birthday shows, then for any task still running, before the
		// other fields are read.
		waitFor(() -> text(R.id.geburtstag).equals("2.3.1990"));
		MainActivityTest.waitForTasks();
		assertEquals("m", text(R.id.geschlecht));
		assertEquals("181", text(R.id.height));
		// BMI from the new values: 80.5 / (1.81 × 1.81) = 80.5 / 3.2761 ≈ 24.57, shown as 24.6.
		assertEquals("24.6", text(R.id.profil_BMI));
		// The comma input '80,5' is stored with a decimal point.
		assertEquals("80.5", prefs.getString("current_weight", ""));
		WeightHistoryLoader loader = new WeightHistoryLoader();
		// The weight must also have reached the server, whose currentweight.xml now returns 80.5.
		String latest = loader.fetchLatestWeight(ApiConfig.baseUrl + "currentweight.xml?apikey=k", StubServer.USER,
				StubServer.PASSWORD, activity).weight;
		assertEquals("80.5", latest);
	}

	@Test
	public void weightListIsDownloadedWhenTheTableIsEmpty() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		open(R.string.screen_weight);
		assertTrue(weightRows().toString(), anyContains(weightRows(), "06.01.2025 68.5kg"));
		// With no weight_target preference, the target shows as ' - '.
		assertEquals(" - ", text(R.id.weight_target_value));
	}

	@Test
	public void weightListComesFromTheTableAndRefreshDownloadsIt() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		prefs.edit().putString("weight_target", "75").putString("fddb_heightcm", "180").commit();
		FoodLoggerDatabase db = new FoodLoggerDatabase(RuntimeEnvironment.getApplication());
		db.insertWeight(StubServer.USER, "1700049600", "80.1"); // 15.11.2023 12:00 UTC
		db.close();
		open(R.string.screen_weight);
		// This row comes from the local table. BMI is 80.1 / (1.8 × 1.8) ≈ 24.72, shown as 24.7;
		// the delta is 80.1 − 75 = 5.1 kg, with ↓ because the weight is above the target.
		assertEquals(Arrays.asList("Mi. 15.11.2023 80.1kg 24.7 5.1kg ↓"), weightRows());
		assertEquals("75kg", text(R.id.weight_target_value));
		shadowOf(activity).clickMenuItem(R.id.menu_favorite_fragment_refresh);
		// Refresh replaces the table with the server's history: the downloaded row appears and the
		// locally inserted one is gone.
		waitFor(() -> anyContains(weightRows(), "06.01.2025 68.5kg") && !anyContains(weightRows(), "15.11.2023"));
	}

	@Test
	public void recordTodaysWeightInGermanNotation() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		open(R.string.screen_weight);
		((EditText) activity.findViewById(R.id.bericht_edittext_gewicht)).setText("72,5");
		activity.findViewById(R.id.bericht_OK_button).performClick();
		// Today's date in the same dd.MM.yyyy form the rows use.
		String today = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(new Date());
		// Waits for both the new row and the end of the progress dialog, so the preference checks
		// below see the finished save and profile reload.
		waitFor(() -> anyContains(weightRows(), today + " 72.5kg") && idle());
		assertEquals("72.5", prefs.getString("current_weight", ""));
		assertEquals("yes", prefs.getString("fddb_profile_loaded", "")); // profile read back
		((EditText) activity.findViewById(R.id.bericht_edittext_gewicht)).setText("71,9"); // same day again
		activity.findViewById(R.id.bericht_OK_button).performClick();
		waitFor(() -> anyContains(weightRows(), today + " 71.9kg") && idle());
		// A second weight on the same day replaces the first rather than adding a row.
		assertTrue(weightRows().toString(), !anyContains(weightRows(), today + " 72.5kg"));
	}

	@Test
	public void helpOnProfileAndWeight() throws Exception {
		StubServer.login(RuntimeEnvironment.getApplication());
		open(R.string.screen_weight);
		shadowOf(activity).clickMenuItem(R.id.menu_show_help);
		assertEquals(activity.getString(R.string.help_titel), html(R.id.pop_up_html_title));
		assertEquals(Html.fromHtml(activity.getString(R.string.help_gewicht)).toString(), html(R.id.html_text));
		ShadowDialog.getLatestDialog().dismiss();
		open(R.string.screen_profile);
		shadowOf(activity).clickMenuItem(R.id.menu_show_help);
		assertEquals(Html.fromHtml(activity.getString(R.string.help_profil)).toString(), html(R.id.html_text));
	}

	@Test
	public void rowShowsBmiWithFallbackHeightAndArrowToTarget() {
		// fddb_heightcm '0' makes the rows fall back to another height. Both BMIs below imply the
		// same squared height, since 70 / 24.8 and 65 / 23.0 both come to about 2.82.
		prefs.edit().putString("fddb_heightcm", "0").putString("weight_target", "70").commit();
		List<WeightRecord> weights = Arrays.asList(new WeightRecord("1700049600", "70"), new WeightRecord("1700049600", "65"));
		List<String> rows = rows(new WeightListAdapter(RuntimeEnvironment.getApplication(), weights));
		// Against a target of 70, 70 kg gives '0.0kg ↔' and 65 kg gives '5.0kg ↑', because it is
		// below the target.
		assertEquals(Arrays.asList("Mi. 15.11.2023 70.0kg 24.8 0.0kg ↔", "Mi. 15.11.2023 65.0kg 23.0 5.0kg ↑"), rows);
		// A target of 0 shows no delta (' - '), yet the arrow for 70 kg still points down.
		prefs.edit().putString("weight_target", "0").commit();
		assertTrue(rows(new WeightListAdapter(RuntimeEnvironment.getApplication(), weights)).get(0).endsWith(" -  ↓"));
	}

	@Test
	public void historyParserMakesOneItemPerHistoryElement() throws Exception {
		String xml = "<weights><history><date>1700000000</date><weight>80.5</weight></history>"
				+ "<history><date>1700086400</date><weight>80.1</weight></history></weights>";
		WeightHistoryLoader loader = new WeightHistoryLoader();
		// WeightHistoryParser is an inner class, so it is created through a WeightHistoryLoader
		// instance; here it is given an empty string and a fresh list.
		List<WeightHistoryLoader.WeightHistoryItem> items = loader.new WeightHistoryParser().parse(
				new BufferedInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))), "", new ArrayList<>());
		// Each history element becomes one item in document order, with date and weight kept as
		// the XML text.
		assertEquals(2, items.size());
		assertEquals("1700000000 80.5", items.get(0).date + " " + items.get(0).weight);
		assertEquals("1700086400 80.1", items.get(1).date + " " + items.get(1).weight);
	}
}
