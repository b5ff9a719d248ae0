/*
 * Robolectric tests that drive the favourites screen of MainActivity against the StubServer
 * account and a local FoodLoggerDatabase. Each test logs in, starts the activity and seeds
 * favourites in one of two ways: on the server through onServer, which deletes every existing
 * marker before adding the given ids, or only in the local tables through local. It then opens the
 * screen and polls the list with shows until the expected names appear. Rows are read by asking
 * the adapter to build each row view, so checks see what the adapter renders. The test-owned db
 * handle reads the same tables the screen writes, which lets tests check local effects after syncs
 * and deletes.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.FoodTest.stub;
import static de.garmenia.foodlogger.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favoriten: local list, sync with the stand-in (stubs/), search, A-Z index and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private MainActivity activity;
	private FoodLoggerDatabase db;

	@Before
	public void setUp() {
		StubServer.login(RuntimeEnvironment.getApplication());
		activity = MainActivityTest.start();
		db = new FoodLoggerDatabase(activity);
	}

	/** Makes ids the account's favourites on the stand-in, and nothing else. */
	private void onServer(String... ids) throws Exception {
		// The favourites currently on the server come back as markers, and each is deleted by
		// objectId before anything is added. The account then holds exactly the given ids,
		// whatever earlier tests left behind.
		for (MarkerFetcher.MarkerParser.Marker m : new MarkerFetcher().fetchMarkers(ApiConfig.markersUrl + "?apikey=k",
				StubServer.USER, StubServer.PASSWORD, activity)) post("delete.xml", m.objectId);
		for (String id : ids) post("add.xml", id);
	}

	private void post(String file, String id) {
		HttpPostClient client = new HttpPostClient();
		// file picks the action, either add.xml or delete.xml. The asserted 200 makes a refused
		// request fail the test at once instead of leaving the server in an unexpected state.
		client.postForStatus(ApiConfig.favoritesUrl + file + "?apikey=k&objecttype=1&Mode=1&objectid=" + id, StubServer.USER,
				StubServer.PASSWORD, activity);
		assertEquals(200, client.responseCode);
	}

	/** A favourite only in the local table. */
	private void local(String id, String name) {
		// The second field is empty, so the row shows the name followed by a single trailing
		// space, e.g. "Apfel ". One serving is stored with it so the favourite carries a serving,
		// as synced ones do.
		db.insertFavorite(new FoodLoggerDatabase.Favorite(id, name, "", "0", "10", "1", "2", "3", "0", "0", "0", "", "0", "100", "g", ""));
		db.insertServing(new FoodLoggerDatabase.Serving(id, "Stück", "50"));
	}

	private void open() {
		MainActivityTest.open(activity, activity.getString(R.string.screen_favorites));
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listView2);
	}

	private String row(int position, int textId) {
		// A fresh row view is built from the adapter instead of being looked up among the
		// ListView's children, so every row can be read even if it was never laid out.
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	/** The names shown, one per row. */
	private String names() {
		StringBuilder names = new StringBuilder();
		// Before the screen has set an adapter, this returns "" instead of throwing. Rows are
		// joined by "|", for example "Apfel |Banane ".
		for (int i = 0; list().getAdapter() != null && i < list().getCount(); i++) names.append(i > 0 ? "|" : "").append(row(i, R.id.produkt_name));
		return names.toString();
	}

	/** Waits until the list shows these names. */
	private void shows(String names) throws InterruptedException {
		try {
			waitFor(() -> names().equals(names));
		} finally {
			// This runs even when waitFor gives up, so a timeout reports the expected and the
			// actual names side by side.
			assertEquals(names, names());
		}
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void tapRow(int position) {
		shadowOf(list()).performItemClick(position);
	}

	private void pref(String key, String value) {
		// commit writes synchronously, so the value is already stored when the screen is opened
		// afterwards.
		activity.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0).edit().putString(key, value).commit();
	}

	private static String dialogText() {
		// The pro-only notice and the help dialog both put their text into html_text, so the same
		// helper reads both.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.html_text)).getText().toString();
	}

	@Test
	public void emptyTableIsSyncedFromTheStandIn() throws Exception {
		// The local table is empty, so opening the screen has to fetch both favourites from the
		// server.
		onServer("1006", "1001");
		open();
		shows("Apfel roh|Gouda 48 % Fett i. Tr.");
		assertEquals("356.0 kcal   0 g KH   25.0 g EW   27.5 g Fett", row(1, R.id.produkt_daten));
		assertEquals("Käserei Weidegrund", row(1, R.id.hersteller));
		assertEquals("2", ((TextView) view(R.id.fav_num_favorites)).getText().toString());
		// Both servings of 1001 were downloaded along with the favourite.
		assertEquals(2, db.getServings("1001").size());
	}

	/** A filled table is shown without a request; the sync drops what the server lost, adds what is new, keeps the rest. */
	@Test
	public void syncRemovesGoneAndDownloadsNewFavouritesWithServings() throws Exception {
		onServer("1001", "1003");
		local("1001", "Apfel (hier)");
		local("1002", "Banane (hier)");
		open();
		// The screen shows the local rows as stored, with their local names, before any sync has
		// run.
		shows("Apfel (hier) |Banane (hier) ");

		shadowOf(activity).clickMenuItem(R.id.menu_favorite_fragment_refresh);
		// After the refresh, 1002 is gone because the server no longer has it, and 1003 has been
		// added from the server. 1001 keeps its local name "Apfel (hier)".
		shows("Apfel (hier) |Vollmilch 3,5 % Fett");
		assertFalse(db.hasFavorite("1002"));
		assertTrue(db.getServings("1002").isEmpty());
		// 1001 still has only its single local serving, although the server has two servings for
		// it (see the first test). This shows that a favourite already present locally is not
		// downloaded again.
		assertEquals(1, db.getServings("1001").size());
		FoodLoggerDatabase.Serving glass = db.getServings("1003").get(0);
		assertEquals("Glas 200", glass.getName() + " " + glass.getWeight());
		assertEquals("ml", db.searchFavorites("Vollmilch").get(0).getEinheit());
	}

	@Test
	public void searchFiltersLocallyAndClearShowsAll() throws Exception {
		pref("showFavSearch", "1");
		local("1001", "Apfel");
		local("1002", "Banane");
		open();
		EditText search = (EditText) view(R.id.fav_search_text);
		search.setText("ban");
		// "ban" matches "Banane" even though the case differs.
		shows("Banane ");
		view(R.id.fav_clear_search).performClick();
		assertEquals("", search.getText().toString());
		shows("Apfel |Banane ");
	}

	/** LIKE %term% on name or option, any case; no hit leaves an empty list; without the pref there is no field. */
	@Test
	public void searchRules() throws Exception {
		pref("showFavSearch", "1");
		onServer("1003", "1006", "1011");
		open();
		shows("Gouda 48 % Fett i. Tr.|Spaghetti trocken|Vollmilch 3,5 % Fett");
		EditText search = (EditText) view(R.id.fav_search_text);
		search.setText("FETT");
		// "FETT" matches the option text of two products and ignores case. "Spaghetti trocken"
		// drops out.
		shows("Gouda 48 % Fett i. Tr.|Vollmilch 3,5 % Fett");
		search.setText("xyz");
		shows("");
		// The counter follows the filtered list, not the table.
		assertEquals("0", ((TextView) view(R.id.fav_num_favorites)).getText().toString());

		pref("showFavSearch", "0");
		// The activity is restarted so the screen reads the changed pref when it is built.
		activity = MainActivityTest.start();
		open();
		assertEquals(View.GONE, view(R.id.favSearch).getVisibility());
	}

	@Test
	public void indexLetterJumpsToItsFirstFavourite() throws Exception {
		pref("showAlphaIndexer", "yes");
		local("1001", "Apfel");
		local("1002", "Banane");
		local("1003", "Birne");
		open();
		shows("Apfel |Banane |Birne ");
		ListView index = (ListView) view(R.id.index_listView);
		// The index has 27 entries: "#" followed by A to Z.
		assertEquals(27, index.getCount());
		shadowOf(index).performItemClick(2); // B
		// Index 2 is B, and the first name starting with B is Banane, at list position 1.
		assertEquals(1, list().getSelectedItemPosition());
	}

	/** "#" takes digits and umlauts, letters ignore case, a letter without names has no entry; no pref, no index. */
	@Test
	public void indexPositions() throws Exception {
		pref("showAlphaIndexer", "yes");
		local("1", "7 Up");
		local("2", "apfelmus");
		local("3", "Birne");
		local("4", "Öl");
		local("5", "Zitrone");
		open();
		// The list is sorted ignoring case, and "Öl" sorts after "Zitrone".
		shows("7 Up |apfelmus |Birne |Zitrone |Öl ");
		ListView index = (ListView) view(R.id.index_listView);
		// Each slot stores position + 1, so 0 can mean "no entry". "#" points to "7 Up" at
		// position 0, A to "apfelmus" at 1, B to "Birne" at 2, and Z to "Zitrone" at 3.
		int[] expected = new int[27]; // position + 1, 0 = no entry
		expected[0] = 1; // #
		expected[1] = 2; // A
		expected[2] = 3; // B
		expected[26] = 4; // Z
		for (int i = 0; i < 27; i++) {
			IndexEntry e = (IndexEntry) index.getAdapter().getItem(i);
			assertEquals(e.text, expected[i] > 0, e.hasEntries);
			if (e.hasEntries) assertEquals(e.text, expected[i] - 1, e.position);
		}
		TextView c = (TextView) index.getAdapter().getView(3, null, index);
		// Index 3 is C, which has no names here, so its cell is drawn in the ARGB colour
		// 0x44000000.
		assertEquals(0x44000000, c.getCurrentTextColor());

		pref("showAlphaIndexer", "no");
		activity = MainActivityTest.start();
		open();
		// Without the pref, the index list view is not part of the layout at all.
		assertNull(view(R.id.index_listView));
	}

	@Test
	public void selectedRowShowsTheActionBarAndAddToListShowsTheProNotice() throws Exception {
		local("1001", "Apfel");
		local("1002", "Banane");
		open();
		shows("Apfel |Banane ");
		// Selecting a row shows the action bar, hides the search group and tints the toolbar frame
		// with the theme colour. Tapping the same row again deselects it.
		tapRow(0);
		assertEquals(View.VISIBLE, view(R.id.fav_action_menu).getVisibility());
		assertEquals(View.GONE, view(R.id.fav_search_group).getVisibility());
		assertEquals(NutritionPrefs.resolveThemeColor(activity, R.attr.toolbarBackground),
				((ColorDrawable) view(R.id.fav_toolbar_frame).getBackground()).getColor());
		tapRow(0);
		assertEquals(View.GONE, view(R.id.fav_action_menu).getVisibility());

		tapRow(1);
		// In this build, "add to list" opens the pro-only notice and also closes the action bar.
		view(R.id.fav_action_add_to_list).performClick();
		assertEquals(activity.getString(R.string.dialog_pro_version_only_text), dialogText());
		assertEquals(View.GONE, view(R.id.fav_action_menu).getVisibility());
	}

	@Test
	public void detailsOpenTheSelectedFavourite() throws Exception {
		onServer("1001", "1006");
		open();
		shows("Apfel roh|Gouda 48 % Fett i. Tr.");
		tapRow(1);
		view(R.id.fav_action_details).performClick();
		waitFor(() -> view(R.id.pd_produkt_name) != null
				&& ((TextView) view(R.id.pd_produkt_name)).getText().toString().equals("Gouda 48 % Fett i. Tr."));
		shadowOf(Looper.getMainLooper()).idle();
		// After the main looper has run, the add-favourite item is hidden for this product, which
		// is already a favourite.
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_pd_fragment_add_favorite).isVisible());
	}

	@Test
	public void addToDiaryStoresTheServingOnTheStandIn() throws Exception {
		onServer("1006");
		open();
		shows("Gouda 48 % Fett i. Tr.");
		tapRow(0);
		view(R.id.fav_action_add_to_diary).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) ((RadioGroup) dialog.findViewById(R.id.servings_group)).getChildAt(1)).setChecked(true);
		// Gouda has 356 kcal per 100 g, so the serving at child 1 (25 g) gives 356 × 25 / 100 =
		// 89.0 kcal.
		assertEquals("89.0 kcal", ((TextView) dialog.findViewById(R.id.d_kcal)).getText().toString());
		((Spinner) dialog.findViewById(R.id.day_spinner)).setSelection(1); // tomorrow: the other tests' diary days stay as they are
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The diary file is named day_<day>_<month>_<year>.xml. The month is raised by 1 because
		// Calendar months count from 0.
		String day = "diary/day_" + tomorrow.get(Calendar.DAY_OF_MONTH) + "_" + (tomorrow.get(Calendar.MONTH) + 1) + "_"
				+ tomorrow.get(Calendar.YEAR) + ".xml";
		// The entry reaches the server only after the task ends, so the check polls until it finds
		// the 25 g Gouda entry.
		waitFor(() -> stub(day).contains("<itemid>1006</itemid><name>Gouda</name><option>48 % Fett i. Tr.</option><amount>25</amount>"));
	}

	@Test
	public void deleteRemovesOnTheStandInThenLocally() throws Exception {
		onServer("1001", "1006");
		open();
		shows("Apfel roh|Gouda 48 % Fett i. Tr.");
		tapRow(0);
		view(R.id.fav_action_delete).performClick();
		shows("Gouda 48 % Fett i. Tr.");
		// The favourite is deleted on the server, and then locally together with its servings.
		assertFalse(stub("user/favorites.xml").contains("<objectid>1001</objectid>"));
		assertFalse(db.hasFavorite("1001"));
		assertTrue(db.getServings("1001").isEmpty());
	}

	/** The stand-in refuses (404, not a favourite there): its message shows, the local row stays. */
	@Test
	public void failedDeleteKeepsTheLocalFavourite() throws Exception {
		// The server holds no favourites, so deleting 1002 there is refused.
		onServer();
		local("1002", "Banane");
		open();
		shows("Banane ");
		tapRow(0);
		view(R.id.fav_action_delete).performClick();
		// The failure shows up as a toast. After that, both the list and the table still hold the
		// favourite.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		shows("Banane ");
		assertTrue(db.hasFavorite("1002"));
	}

	@Test
	public void help() throws Exception {
		local("1001", "Apfel");
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_show_help);
		// Html.fromHtml(...).toString() turns the help resource into the same plain text the
		// dialog view holds.
		assertEquals(Html.fromHtml(activity.getString(R.string.help_favoriten)).toString(), dialogText());
	}
}
