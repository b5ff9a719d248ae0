/*
 * Drives the activities screen and AddActivityDialog under Robolectric after StubServer.login.
 * Tests open the screen through MainActivityTest helpers and read back what the ExpandableListView
 * adapter holds. The catalogue tests compare group and activity names with what the server or the
 * local activities table provides, including refreshes against an in-process HttpServer. The
 * dialog tests fill fields and spinners, press OK and read the ActivityEntry that arrives at a
 * main-looper Handler. Timestamps are compared with DiaryTest.at. Every step that posts work idles
 * the main looper or waits for tasks before asserting.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.DiaryTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesFragmentTest {

	/**
	 * Expected group names in display order. The last test expects "alpha" before "Wasser", so the
	 * screen sorts names without regard to case.
	 */
	private static final String STUB_GROUPS = "Fitness, Haus und Garten, Laufen und Gehen, Radfahren, Schwimmen und Wassersport";

	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void logIn() {
		StubServer.login(RuntimeEnvironment.getApplication());
		// Mode 0 is MODE_PRIVATE, the same store the app reads its settings from.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0);
	}

	/**
	 * Starts a new MainActivity on every call, so each test sees a freshly built screen.
	 */
	private ExpandableListView openActivities() {
		activity = MainActivityTest.start();
		MainActivityTest.open(activity, activity.getString(R.string.screen_activities));
		return (ExpandableListView) activity.findViewById(R.id.activity_expandable_list_view);
	}

	/**
	 * clickMenuItem returns false when the menu has no such item, and the assertion catches that.
	 * MainActivityTest.waitForTasks then runs before the caller checks anything.
	 */
	private void menu(int item) {
		assertTrue(shadowOf(activity).clickMenuItem(item));
		MainActivityTest.waitForTasks();
	}

	// The group names as shown, or with group >= 0 the names of that group's activities.
	private String shown(int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.activity_expandable_list_view)).getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		// A negative argument counts groups. Any other value must be a valid group index, and its
		// children are counted instead.
		int n = group < 0 ? adapter.getGroupCount() : adapter.getChildrenCount(group);
		for (int i = 0; i < n; i++) {
			// Group rows are ActivityGroup objects and child rows are ActivityChild objects; the
			// cast fails if the adapter holds anything else.
			names.add(group < 0 ? ((ActivityGroup) adapter.getGroup(i)).name : ((ActivityChild) adapter.getChild(group, i)).name);
		}
		return String.join(", ", names);
	}

	@Test
	public void catalogueComesFromTheTableOrTheServerAndRefreshLoadsItAgain() {
		openActivities();
		assertEquals(STUB_GROUPS, shown(-1));
		// Index 2 is the third group in display order, "Laufen und Gehen".
		assertEquals("Joggen, Laufen, Spazierengehen, Walking", shown(2));

		FoodLoggerDatabase db = new FoodLoggerDatabase(activity);
		// After the table is cleared, it holds just a group "Alt" and one activity under it.
		// Reopening the screen must then show only what is stored locally.
		db.clearTable("activities");
		List<FoodLoggerDatabase.Activity2> local = new ArrayList<FoodLoggerDatabase.Activity2>();
		local.add(new FoodLoggerDatabase.Activity2("9", "1", "", "Alt", "", ""));
		local.add(new FoodLoggerDatabase.Activity2("901", "0", "9", "Seilspringen", "", "0.5"));
		db.insertActivities(local);
		MainActivityTest.open(activity, activity.getString(R.string.screen_activities));
		assertEquals("Alt", shown(-1));

		// Refresh loads the server catalogue again. The 21 rows counted are the group and activity
		// records that the reload left in the single activities table.
		menu(R.id.menu_activities_fragment_refresh);
		assertEquals(STUB_GROUPS, shown(-1));
		assertEquals(21, new FoodLoggerDatabase(activity).countRows("activities"));
	}

	@Test
	public void loggedActivityIsStoredInTheDiaryOfItsDay() {
		// The stored weight of 70 kg feeds the kcal figure checked in the diary below.
		prefs.edit().putString("current_weight", "70").commit();
		ExpandableListView list = openActivities();
		// Flat position 2 is the group "Laufen und Gehen". Idling lets it expand, so position 4
		// becomes its second child "Laufen" (position 3 is "Joggen").
		shadowOf(list).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Laufen", ((TextView) dialog.findViewById(R.id.activity_dialogSubTitle)).getText().toString());
		((EditText) dialog.findViewById(R.id.activity_dauer)).setText("30,5");
		((Spinner) dialog.findViewById(R.id.act_date_spinner)).setSelection(3);
		((Spinner) dialog.findViewById(R.id.act_time_spinner)).setSelection(2);
		// Date position 3 is yesterday and time position 2 is 13:00, which is why the entry is
		// looked up at yesterday's 13:00.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainActivityTest.waitForTasks();

		// 30.5 min x 70 kg x 0.70 kJ/(kg min) = 1494.5 kJ, sent as 357 kcal = 1495 kJ
		Calendar noon = Calendar.getInstance();
		noon.add(Calendar.DATE, -1);
		// set keeps the milliseconds from getInstance, but dividing by 1000 drops them.
		noon.set(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH), noon.get(Calendar.DATE), 13, 0, 0);
		HttpGetClient day = new HttpGetClient();
		// Reads the day back through diaryDayUrl plus _day_month_year.xml. Calendar.MONTH counts
		// from 0, hence the +1.
		day.requestGetWithAuth(ApiConfig.diaryDayUrl + "_" + noon.get(Calendar.DATE) + "_" + (noon.get(Calendar.MONTH) + 1) + "_"
				+ noon.get(Calendar.YEAR) + ".xml?apikey=k", StubServer.USER, StubServer.PASSWORD, activity);
		assertEquals(200, day.responseCode);
		// The \A delimiter makes Scanner return the whole body as one token.
		String xml = new Scanner(day.responseStream, "UTF-8").useDelimiter("\\A").next();
		// Besides the kJ, the record must carry the point form of the typed "30,5" and yesterday
		// 13:00 in seconds as its date.
		assertTrue(xml, xml.contains("<diary_date>" + noon.getTimeInMillis() / 1000 + "</diary_date><diary_type>10</diary_type>"
				+ "<activityid>104</activityid><activityname>Laufen</activityname><activityduration>30.5</activityduration>"
				+ "<activitykj>1495</activitykj>"));
	}

	/**
	 * Set by the Handler only for messages with arg1 1 and reset to null by each showDialog, so a
	 * stale entry cannot pass a later check.
	 */
	private AddActivityDialog.ActivityEntry entry;

	// Shows the dialog for an activity of 0.70 kJ per kg and minute as the screen does.
	private AddActivityDialog showDialog() {
		entry = null;
		AddActivityDialog d = new AddActivityDialog("Aktivität");
		// "0.70" is the kJ per kg and minute used in the worked figures, and "104" comes back as
		// itemKey.
		d.show(activity, "Laufen", "0.70", "104", "", "", "", 0, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) entry = (AddActivityDialog.ActivityEntry) msg.obj;
			}
		});
		// Idling runs the posted work so the dialog is showing before fields are touched.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private static String text(AddActivityDialog d, int field) {
		return ((EditText) d.dialog.findViewById(field)).getText().toString();
	}

	private void accept(AddActivityDialog d) {
		// Idling delivers the Handler message, so entry is filled before the caller reads it.
		d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogComputesKcalOrTakesThemByHand() {
		prefs.edit().putString("current_weight", "70").commit();
		activity = MainActivityTest.start();
		AddActivityDialog d = showDialog();
		// The stored "70" comes back in the weight field as "70.0".
		assertEquals("70.0", text(d, R.id.activity_gewicht));
		// OK stays disabled while the duration is empty.
		assertFalse(d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) d.dialog.findViewById(R.id.activity_dauer)).setText("30,5");
		// 30.5 x 70 x 0.70 / 4.18684 = 356.96
		assertEquals("357", text(d, R.id.activity_verbrauch));
		assertTrue(d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) d.dialog.findViewById(R.id.activity_gewicht)).setText("");
		// With weight missing, kcal cannot be computed, and OK is disabled again.
		assertFalse(d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		((CheckBox) d.dialog.findViewById(R.id.act_guess_marker)).setChecked(false);
		assertFalse(d.dialog.findViewById(R.id.activity_gewicht).isEnabled());
		((EditText) d.dialog.findViewById(R.id.activity_verbrauch)).setText("250,5");
		assertTrue(d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		accept(d);
		// Both typed commas come back as points in the entry.
		assertEquals("30.5", entry.duration);
		assertEquals("250.5", entry.consumption);
		assertEquals("104", entry.itemKey);
	}

	// The entry's time for the day and time-slot positions, as seconds.
	private long timeFor(int day, int slot) {
		AddActivityDialog d = showDialog();
		((Spinner) d.dialog.findViewById(R.id.act_date_spinner)).setSelection(day);
		((Spinner) d.dialog.findViewById(R.id.act_time_spinner)).setSelection(slot);
		shadowOf(Looper.getMainLooper()).idle();
		// Date position 0 opens a DatePickerDialog. Its month counts from 0, so 2024, 2, 5 is 5
		// March and the spinner then shows "5.3.2024".
		if (day == 0) {
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(2024, 2, 5);
			picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("5.3.2024", ((Spinner) d.dialog.findViewById(R.id.act_date_spinner)).getSelectedItem().toString());
		}
		((EditText) d.dialog.findViewById(R.id.activity_dauer)).setText("30");
		accept(d);
		// entry.time is the timestamp in seconds, as a string.
		return Long.parseLong(entry.time);
	}

	@Test
	public void dialogTimestampFollowsDayAndTimeSlot() {
		prefs.edit().putString("current_weight", "70").commit();
		activity = MainActivityTest.start();
		// daytime slots: now, morning 8, noon 13, evening 18; days: date, tomorrow, today, yesterday, 2 days ago
		assertEquals(at(1, 18), timeFor(3, 3));
		// Day 1 is tomorrow, which is why daysAgo is -1, and slot 1 is 8:00.
		assertEquals(at(-1, 8), timeFor(1, 1));
		long now = System.currentTimeMillis() / 1000;
		// The "now" slot takes the current time, allowed to differ by under five seconds.
		assertTrue(Math.abs(timeFor(2, 0) - now) < 5);
		Calendar picked = Calendar.getInstance();
		picked.set(2024, 2, 5, 13, 0, 0);
		// The picked 5 March at the noon slot becomes 13:00:00 local time.
		assertEquals(picked.getTimeInMillis() / 1000, timeFor(0, 2));
		// the next dialog's free date with its picker cancelled is today, not the date picked before
		AddActivityDialog d = showDialog();
		((Spinner) d.dialog.findViewById(R.id.act_date_spinner)).setSelection(0);
		((Spinner) d.dialog.findViewById(R.id.act_time_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel();
		((EditText) d.dialog.findViewById(R.id.activity_dauer)).setText("30");
		accept(d);
		assertEquals(at(0, 8), Long.parseLong(entry.time));

		// meal slots: now, breakfast 8, snack 10, lunch 12, snack 14, dinner 18, snack 22
		prefs.edit().putString("fddb_group_diary", "1").commit();
		// In the meal layout, day 4 is two days ago and slot 4 is the 14:00 snack.
		assertEquals(at(2, 14), timeFor(4, 4));
		// Slot 6 is the 22:00 snack, today.
		assertEquals(at(0, 22), timeFor(2, 6));
		assertEquals(at(0, 10), timeFor(2, 2));
	}

	@Test
	public void helpExplainsTheScreen() {
		openActivities();
		// The help text is compared as plain text after Html.fromHtml, so markup in the string
		// resource does not affect the check.
		menu(R.id.menu_show_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.help_titel), ((TextView) help.findViewById(R.id.pop_up_html_title)).getText().toString());
		assertEquals(Html.fromHtml(activity.getString(R.string.help_aktivitaeten)).toString(),
				((TextView) help.findViewById(R.id.html_text)).getText().toString());
	}

	@Test
	public void groupsWithoutActivitiesAreDroppedAndAFailedRefreshKeepsTheList() throws Exception {
		// "Leer" has no activity and activity 99 names the absent group 7. Neither may appear
		// after a refresh.
		final String[] answers = {
				"<groups><group><id>1</id><name>Wasser</name></group><group><id>2</id><name>Leer</name></group>"
						+ "<group><id>3</id><name>alpha</name></group></groups>",
				"<activities><activity><id>11</id><group>1</group><name>schwimmen</name><description>d</description>"
						+ "<kj_per_kg_per_min>0.4</kj_per_kg_per_min></activity><activity><id>12</id><group>1</group><name>Kraul</name></activity>"
						+ "<activity><id>31</id><group>3</group><name>Laufen</name></activity>"
						+ "<activity><id>99</id><group>7</group><name>Waise</name></activity></activities>" };
		// A one-element array, so the handler lambda sees changes made later in the test.
		final int[] status = { 200 };
		// Port 0 lets the system choose a free port, read back with getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A path ending in groups.xml gets the groups answer, and any other path gets the
			// activities answer.
			byte[] body = answers[exchange.getRequestURI().getPath().endsWith("groups.xml") ? 0 : 1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// activityBaseUrl is static and shared with the other tests, so it is saved here and put
		// back in finally.
		String catalogue = ApiConfig.activityBaseUrl;
		try {
			openActivities();
			// The local server speaks plain HTTP, and the base URL below leaves out the scheme.
			prefs.edit().putString("use_https", "0").commit();
			ApiConfig.activityBaseUrl = "//127.0.0.1:" + server.getAddress().getPort() + "/activity/";
			menu(R.id.menu_activities_fragment_refresh);
			// Only groups with at least one activity remain, sorted without regard to case.
			// "Waise" belongs to no listed group and shows nowhere.
			assertEquals("alpha, Wasser", shown(-1));
			assertEquals("Kraul, schwimmen", shown(1));

			// With status 500 the next refresh fails. An error dialog appears and the previous
			// list must remain.
			status[0] = 500;
			menu(R.id.menu_activities_fragment_refresh);
			TextView error = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.html_text);
			assertEquals(activity.getString(R.string.alert_noInternet_error_40), error.getText().toString());
			assertEquals("alpha, Wasser", shown(-1));
		} finally {
			// Restored even when an assertion fails, so later tests reach their usual server.
			ApiConfig.activityBaseUrl = catalogue;
			server.stop(0);
		}
	}
}
