/*
 * Robolectric tests of the lists screen. Each test logs in to StubServer, starts MainActivity and
 * opens the lists drawer entry, then waits on MainActivityTest.waitForTasks until no progress
 * dialog shows. Lists are seeded either on the stub server through post and standInList, or
 * straight into FoodLoggerDatabase. They are read back through the ExpandableListView adapter with
 * names, items and groupRow. Dialogs are reached through ShadowDialog.getLatestDialog and
 * confirmed with ok, which idles the main looper afterwards. The DiaryEntryDialog tests share the
 * sent list: the handler built in dialog fills it, and accept clears it before each click.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.FoodTest.stub;
import static de.garmenia.foodlogger.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Listen: the lists and their items, refresh, new list, filter, delete, log a list into the diary, against the stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Created anew in setUp for every test, so each test works on a freshly started activity.
	 */
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Logs in before the activity starts, so the screens opened later load with these
		// credentials.
		StubServer.login(RuntimeEnvironment.getApplication());
		activity = MainActivityTest.start();
		MainActivityTest.waitForTasks();
	}

	/** Opens Listen from the drawer and waits until no progress dialog shows. */
	private void open() throws Exception {
		MainActivityTest.open(activity, activity.getString(R.string.screen_lists));
		MainActivityTest.waitForTasks();
	}

	/** POSTs to the stand-in's list area as the app does; returns the answer. */
	private static String post(String file, String params) {
		HttpPostClient client = new HttpPostClient();
		String body = client.postForBody(ApiConfig.listBaseUrl + file, params, "?apikey=k", StubServer.USER, StubServer.PASSWORD,
				RuntimeEnvironment.getApplication());
		// Fails the test at once on any non-200 answer, so callers can treat the body as a valid
		// reply.
		assertEquals(200, client.responseCode);
		return body;
	}

	/** A list on the stand-in with items given as product id, serving; returns its id. */
	private static String standInList(String name, int servings, String... items) {
		// The regex keeps only the digits inside insertedid, so
		// '<result><insertedid>42</insertedid></result>' gives '42'. If the tag is missing,
		// replaceAll returns the whole answer unchanged and that is used as the id.
		String id = post("list_add.xml", "&name=" + name + "&numberofservings=" + servings).replaceAll("(?s).*<insertedid>(\\d+)<.*", "$1");
		// Items are read in pairs, items[i] the product id and items[i + 1] the serving, and each
		// pair becomes one listelement_add call. An odd count throws
		// ArrayIndexOutOfBoundsException on the last id.
		for (int i = 0; i < items.length; i += 2) post("listelement_add.xml", "&listid=" + id + "&itemid=" + items[i] + "&custom_serving=" + items[i + 1]);
		return id;
	}

	private ExpandableListView view() {
		return (ExpandableListView) activity.findViewById(R.id.ml_eigene_listen_view);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		ExpandableListAdapter a = view().getExpandableListAdapter();
		// Group objects are ListSyncClient.FoodList, so the names come out in the adapter's
		// display order.
		for (int i = 0; i < a.getGroupCount(); i++) names.add(((ListSyncClient.FoodList) a.getGroup(i)).name);
		return names;
	}

	private int group(String name) {
		// Returns -1 when no shown list has that name; tests use this to check that a list is
		// gone.
		return names().indexOf(name);
	}

	private List<String> items(int group) {
		List<String> items = new ArrayList<>();
		ExpandableListAdapter a = view().getExpandableListAdapter();
		for (int i = 0; i < a.getChildrenCount(group); i++) items.add(((ListSyncClient.ListItem) a.getChild(group, i)).name);
		return items;
	}

	private View groupRow(int group) {
		// Builds a new collapsed row view from the adapter with no view to recycle, so its texts
		// and buttons reflect the adapter's current data.
		return view().getExpandableListAdapter().getGroupView(group, false, null, view());
	}

	/** A long press on a row, as ExpandableListView reports it (the id is the packed position). */
	private void longPress(long packed) {
		// getFlatListPosition turns the packed group or child position into the flat position the
		// listener expects. The row view passed is null, so the listener has only the position and
		// id to go on.
		view().getOnItemLongClickListener().onItemLongClick(view(), null, view().getFlatListPosition(packed), packed);
	}

	private static String dialogText(int id) {
		// Reads a TextView from whichever dialog Robolectric saw shown last, so it must be called
		// right after the dialog in question opens.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted, such as a task start or the next
		// dialog, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsComeFromTheStandInThenFromTheLocalTablesUntilRefreshed() throws Exception {
		// Seeds a 2-serving list with two items on the stub server before the screen first opens,
		// so the screen's first load downloads it.
		String id = standInList("Müsli", 2, "1004", "50", "1003", "200");
		open();
		int g = group("Müsli");
		// The group row shows the name, two spaces, then the servings in parentheses.
		assertEquals("Müsli  (2)", ((TextView) groupRow(g).findViewById(R.id.ml_cat_name)).getText().toString());
		assertEquals(Arrays.asList("Haferflocken, zart", "Vollmilch, 3,5 % Fett"), items(g));
		// Child 1 is the item with serving 200; its amount text is the serving followed by 'g oder
		// ml'.
		View row = view().getExpandableListAdapter().getChildView(g, 1, true, null, view());
		assertEquals("200 g oder ml", ((TextView) row.findViewById(R.id.ml_item_menge)).getText().toString());

		// Adds a third item on the server only. Reopening must still show two items, which proves
		// the list now comes from the local tables.
		post("listelement_add.xml", "&listid=" + id + "&itemid=1001&custom_serving=150");
		open();
		assertEquals(2, items(group("Müsli")).size());
		// Only the refresh menu item downloads again. After it the third item appears, expected
		// first in the list rather than appended.
		shadowOf(activity).clickMenuItem(R.id.menu_listen_fragment_refresh);
		MainActivityTest.waitForTasks();
		assertEquals(Arrays.asList("Apfel, roh", "Haferflocken, zart", "Vollmilch, 3,5 % Fett"), items(group("Müsli")));
	}

	@Test
	public void newListIsCreatedOnTheStandInAndStoredLocally() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_listen_fragment_add_list);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.ld_add_list_name);
		EditText servings = (EditText) dialog.findViewById(R.id.ld_num_servings_value);
		View ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		// A two-character name keeps OK disabled, and the longer name below enables it, so the
		// check runs as the text changes.
		name.setText("Ab");
		assertFalse(ok.isEnabled());
		name.setText("Brot & Käse");
		assertTrue(ok.isEnabled());
		// The servings field is set to accept digits only.
		assertEquals(InputType.TYPE_CLASS_NUMBER, servings.getInputType());
		servings.setText("3");
		// ok idles the looper, and waitForTasks then lets the background upload finish before the
		// new group is read.
		ok(dialog);
		MainActivityTest.waitForTasks();
		int g = group("Brot & Käse");
		assertEquals("3", ((ListSyncClient.FoodList) view().getExpandableListAdapter().getGroup(g)).servings);
		String id = ((ListSyncClient.FoodList) view().getExpandableListAdapter().getGroup(g)).listId;
		// The stub stored the name XML-escaped, so the ampersand appears as &amp;.
		assertTrue(stub("list/id_" + id + ".xml").contains("<name>Brot &amp; Käse</name>"));
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		// The new list must also be in the local table, not only on the server.
		assertTrue(db.hasList(id));
		db.close();
	}

	@Test
	public void newListWhoseFetchFailsStoresNothingAndAtFiftyListsShowsTheLimit() throws Exception {
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		// Fifty local lists put the app at the limit for which this test expects the message.
		for (int i = 0; i < 50; i++) db.insertList(new FoodLoggerDatabase.ShoppingList("" + i, "Liste " + i, "0", "1"));
		// list_add.xml answers with a new id, its id_77.xml fails
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// A Jetty server on a free port (port 0) answers list_add.xml with id 77. It answers any
		// other request, including the fetch of that list, with status 500 and an empty body.
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				base.setHandled(true);
				res.setStatus(target.endsWith("list_add.xml") ? 200 : 500);
				if (target.endsWith("list_add.xml")) res.getWriter().write("<result><insertedid>77</insertedid></result>");
			}
		});
		server.start();
		// use_https is set to 0, as in the API key test of MainActivityTest, which also calls a
		// scheme-relative local URL.
		activity.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0).edit().putString("use_https", "0").commit();
		String lists = ApiConfig.listBaseUrl;
		// Swaps the static list base URL for the local server's. The finally block restores it;
		// otherwise later tests in the same JVM would call a stopped server.
		ApiConfig.listBaseUrl = "//127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/list/";
		try {
			open();
			shadowOf(activity).clickMenuItem(R.id.menu_listen_fragment_add_list);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.ld_add_list_name)).setText("Eine zu viel");
			ok(dialog);
			// The limit message comes in a support-library AlertDialog, unlike the framework
			// AlertDialog of the add dialog, so waiting for that type waits for the message.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
			assertEquals(activity.getString(R.string.dialog_max_list_count_error_10001), dialogText(R.id.html_text));
			// The failed fetch must leave the table at fifty lists, with nothing added for id 77.
			assertEquals(50, db.getLists().size());
		} finally {
			ApiConfig.listBaseUrl = lists;
			server.stop();
			db.close();
		}
	}

	@Test
	public void filterShowsTheMatchingListsAndClearShowsAll() throws Exception {
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		// Each list uses its name as its id too. All three are inserted only locally, so no server
		// call is involved.
		for (String name : new String[] { "Grillabend", "Frühstück", "grüne Küche" }) db.insertList(new FoodLoggerDatabase.ShoppingList(name, name, "0", "1"));
		db.close();
		open();
		EditText search = (EditText) activity.findViewById(R.id.lists_search_text);
		// Setting the text filters at once and without regard to case: 'gr' keeps 'Grillabend' and
		// 'grüne Küche' but drops 'Frühstück'.
		search.setText("gr");
		assertEquals(Arrays.asList("Grillabend", "grüne Küche"), names());
		activity.findViewById(R.id.lists_clear_search).performClick();
		assertEquals("", search.getText().toString());
		// After clearing, all three lists show in alphabetical order, not in the order they were
		// inserted.
		assertEquals(Arrays.asList("Frühstück", "Grillabend", "grüne Küche"), names());
	}

	@Test
	public void longPressedListEditsOnlyInProAndIsDeletedEvenWithTheItemMenuOpen() throws Exception {
		String id = standInList("Resteessen", 1, "1002", "120");
		open();
		int g = group("Resteessen");
		// Long-pressing the group opens the list actions. Edit there shows the pro-version-only
		// dialog in this build.
		longPress(ExpandableListView.getPackedPositionForGroup(g));
		activity.findViewById(R.id.list_action_edit).performClick();
		assertEquals(activity.getString(R.string.dialog_pro_version_only_title), dialogText(R.id.pop_up_html_title));

		view().expandGroup(g);
		// The child is long-pressed first so that the item menu is open. The group long press that
		// follows must still lead delete to remove the whole list.
		longPress(ExpandableListView.getPackedPositionForChild(g, 0));
		longPress(ExpandableListView.getPackedPositionForGroup(g));
		activity.findViewById(R.id.list_action_delete).performClick();
		MainActivityTest.waitForTasks();
		assertEquals(-1, group("Resteessen"));
		// The list must be gone from the server's list.xml, and its items from the local table.
		assertFalse(stub("list/list.xml").contains("<listid>" + id + "</listid>"));
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		assertTrue(db.getListItems(id).isEmpty());
		db.close();
	}

	@Test
	public void longPressedItemEditsOnlyInProAndTheLastOneIsDeleted() throws Exception {
		String id = standInList("Pausenbrot", 1, "1005", "80", "1006", "30");
		open();
		int g = group("Pausenbrot");
		view().expandGroup(g);
		// Edit on an item shows the pro-version-only dialog as well.
		longPress(ExpandableListView.getPackedPositionForChild(g, 0));
		activity.findViewById(R.id.list_action_edit).performClick();
		assertEquals(activity.getString(R.string.dialog_pro_version_only_title), dialogText(R.id.pop_up_html_title));

		// Deletes the child at index 1. The assertions below show it is the 1005 element, leaving
		// only the Gouda item.
		longPress(ExpandableListView.getPackedPositionForChild(g, 1));
		activity.findViewById(R.id.list_action_delete).performClick();
		MainActivityTest.waitForTasks();
		assertEquals(Arrays.asList("Gouda, 48 % Fett i. Tr."), items(group("Pausenbrot")));
		assertFalse(stub("list/id_" + id + ".xml").contains("<itemid>1005</itemid>"));
		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		// Exactly one item must remain locally too, matching the server.
		assertEquals(1, db.getListItems(id).size());
		db.close();
	}

	@Test
	public void listIsLoggedIntoTheDiaryItemByItemWithTheChosenShare() throws Exception {
		standInList("Eintopf", 4, "1013", "400", "1007", "200");
		open();
		// The add button inside the group row opens the DiaryEntryDialog for this list.
		groupRow(group("Eintopf")).findViewById(R.id.listAddGroup).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Eintopf", ((TextView) dialog.findViewById(R.id.dialogSubTitle)).getText().toString());
		// A list of 4 servings preselects one serving, 100 / 4 = 25 percent.
		assertEquals("25", ((EditText) dialog.findViewById(R.id.perc_amount)).getText().toString());
		((Spinner) dialog.findViewById(R.id.day_spinner)).setSelection(4);
		((Spinner) dialog.findViewById(R.id.time_spinner)).setSelection(3);
		// Idling delivers the spinner selections before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		ok(dialog);
		MainActivityTest.waitForTasks();
		// The expected diary_date is the DiaryTest.at(2, 18) value in seconds. The stub's diary
		// file is named after that day, formatted d_M_yyyy.
		long evening = DiaryTest.at(2, 18);
		String diary = stub("diary/day_" + new SimpleDateFormat("d_M_yyyy").format(new Date(evening * 1000)) + ".xml");
		String entry = "<diary_date>" + evening + "</diary_date><diary_type>1</diary_type><itemid>";
		// Each item is logged as its own entry at 25 percent of its serving: 200 × 0.25 = 50 for
		// 1007 and 400 × 0.25 = 100 for 1013.
		assertTrue(diary, diary.contains(entry + "1007</itemid><name>Hähnchenbrustfilet</name><option>roh</option><amount>50</amount>"));
		assertTrue(diary, diary.contains(entry + "1013</itemid><name>Kartoffeln</name><option>gekocht</option><amount>100</amount>"));
	}

	@Test
	public void helpExplainsTheScreen() throws Exception {
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_show_help);
		assertEquals(Html.fromHtml(activity.getString(R.string.help_listen)).toString(), dialogText(R.id.html_text));
	}

	/** The entry DiaryEntryDialog sends: percent of the whole list, one portion more, eaten of a total; a free date left unpicked. */
	@Test
	public void diaryDialogShareInPercentAndAsAmountAndItsDay() throws Exception {
		// A fresh dialog for 4 servings sends 0.25, that is one of four servings.
		assertEquals(0.25f, accept(dialog()).percentage, 0);
		DiaryEntryDialog d = dialog();
		// The portion button raises the portions from 1 to 2.0, giving 2 / 4 = 0.5.
		d.dialog.findViewById(R.id.portion_button).performClick();
		assertEquals("2.0", ((TextView) d.dialog.findViewById(R.id.num_portionen)).getText().toString());
		assertEquals(0.5f, accept(d).percentage, 0);
		// With the percent box cleared, 150 eaten of a 300 total also gives 0.5. An eaten amount
		// of 0 sends no entry, so accept returns null.
		assertEquals(0.5f, accept(eaten(dialog(), "300", "150")).percentage, 0);
		assertNull(accept(eaten(dialog(), "300", "0")));

		// Day position 0 opens a date picker. Dismissing it without picking keeps the day of the
		// passed timestamp, and position 3 of the time spinner sets the time.
		d = dialog();
		((Spinner) d.dialog.findViewById(R.id.day_spinner)).setSelection(0);
		((Spinner) d.dialog.findViewById(R.id.time_spinner)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().dismiss(); // the date picker
		assertEquals(DiaryTest.at(0, 18), accept(d).timestamp);
	}

	/**
	 * Holds the entries that the handler from dialog received. accept clears it before each click,
	 * so one list serves several dialogs in a test.
	 */
	private final List<DiaryEntryDialog.Entry> sent = new ArrayList<>();

	/** The dialog for a list of 4 servings, today at noon. */
	private DiaryEntryDialog dialog() {
		// The timestamp is passed as a string of seconds and the servings as text, the form
		// EntryInfo holds them in.
		DiaryEntryDialog.EntryInfo info = new DiaryEntryDialog.EntryInfo();
		info.timestamp = "" + DiaryTest.at(0, 12);
		info.servings = "4";
		DiaryEntryDialog d = new DiaryEntryDialog();
		d.show(activity, info, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only messages with arg1 == 2 carry an Entry in obj; any other message is
				// ignored.
				if (msg.arg1 == 2) sent.add((DiaryEntryDialog.Entry) msg.obj);
			}
		});
		return d;
	}

	/**
	 * Unchecking input_perc switches the dialog from a percentage to a total and an eaten amount,
	 * which are then typed in as text.
	 */
	private static DiaryEntryDialog eaten(DiaryEntryDialog d, String total, String eaten) {
		((CheckBox) d.dialog.findViewById(R.id.input_perc)).setChecked(false);
		((EditText) d.dialog.findViewById(R.id.total_amount)).setText(total);
		((EditText) d.dialog.findViewById(R.id.abs_amount)).setText(eaten);
		return d;
	}

	/** OK; the entry sent, or null. */
	private DiaryEntryDialog.Entry accept(DiaryEntryDialog d) {
		sent.clear();
		ok(d.dialog);
		// Returns null when OK sent nothing, for example when the eaten amount is 0.
		return sent.isEmpty() ? null : sent.get(0);
	}

	@Test
	public void parsersReadOneListDocument() throws Exception {
		String id = standInList("Parserliste", 3, "1010", "150", "1001", "120");
		String url = ApiConfig.listBaseUrl + "id_" + id + ".xml?apikey=k&lang=de";
		ListSyncClient client = new ListSyncClient();
		List<ListSyncClient.ListItem> items = client.fetchItems(url, StubServer.USER, StubServer.PASSWORD, activity);
		assertEquals(200, client.responseCode);
		// fetchItems also stores the list document's servings on the client.
		assertEquals("3", client.servings);
		ListSyncClient.ListItem apple = items.get(0);
		// The apple item comes first although it was added second.
		assertEquals("Apfel, roh 1001 120", apple.name + " " + apple.itemId + " " + apple.serving);
		// The parsed elementId must be the listelementid that the stub wrote directly before
		// itemid 1001.
		assertTrue(stub("list/id_" + id + ".xml").contains("<listelementid>" + apple.elementId + "</listelementid><itemid>1001</itemid>"));
		assertEquals("Joghurt natur, 3,5 % Fett", items.get(1).name);

		ListSyncClient.FoodList list = client.fetchList(url, StubServer.USER, StubServer.PASSWORD, activity);
		assertEquals(id + " Parserliste 3", list.listId + " " + list.name + " " + list.servings);
		boolean found = false;
		// The overview may hold other lists, so the loop only checks that one entry has this id
		// and name.
		for (ListSyncClient.FoodList l : client.fetchLists(ApiConfig.listBaseUrl + "list.xml?apikey=k&lang=de", StubServer.USER, StubServer.PASSWORD, activity)) {
			found |= l.listId.equals(id) && l.name.equals("Parserliste");
		}
		assertTrue(found);
		// parseInsertedId extracts the digits from insertedid, the same step standInList does with
		// a regex.
		assertEquals("42", new ListsFragment().parseInsertedId("<result><insertedid>42</insertedid></result>"));
	}
}
