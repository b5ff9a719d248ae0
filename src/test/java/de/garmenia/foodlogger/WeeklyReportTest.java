/*
 * Tests the weekly report screen under Robolectric with a German locale, so weeks run Monday to
 * Sunday. Before each test, login stores the API credentials and a daily need of 8373.68 kJ, which
 * is 2000 kcal. Diary tests add entries through DiaryTest at times built by day and at, and then
 * openReport starts the activity, opens the report and steps back weeks through the menu, waiting
 * for background tasks after each step. Assertions read group and child views straight from the
 * list adapter and the summary TextViews. summarizeWeek and MyBarGraphview are also checked
 * directly, and the bar colours are sampled from a rendered bitmap.
 */
package de.garmenia.foodlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Wochenbericht against the stand-in. German locale, so weeks run Monday to Sunday as for the app's
 * users. The stand-in keeps entries for the whole test run and the diary tests use the last days,
 * so entries made here go into weeks of their own, two and more weeks back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class WeeklyReportTest {

	/**
	 * The application context, which gives access to the same preference file the app reads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The daily need in kcal: 8373.68 / 4.18684 = 2000.
	 */
	private static final float NEED = 8373.68f / 4.18684f;

	@Before
	public void login() {
		// Starts the API server and stores USER and PASSWORD in automode5 and automode6. The daily
		// kJ is set afterwards because no profile is loaded in these tests.
		StubServer.login(app);
		// 8373.68 kJ = 2000 kcal a day
		app.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0).edit().putString("fddb_kj_per_day", "8373.68").commit();
	}

	void pref(String key, String value) {
		// commit writes synchronously, so the value is in place before openReport starts the
		// activity.
		app.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0).edit().putString(key, value).commit();
	}

	/** Monday of this week minus weeksBack weeks, plus days, at hour:00. */
	static Calendar day(int weeksBack, int days, int hour) {
		// Calendar.getInstance uses the German locale, where weeks start on Monday, so setting
		// DAY_OF_WEEK to MONDAY moves back to this week's Monday. On a Sunday that is six days
		// back.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// Example: day(2, 2, 18) gives the Wednesday two weeks back at 18:00.
		cal.add(Calendar.DATE, days - 7 * weeksBack);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		// Milliseconds are not cleared; at() drops them by dividing down to seconds.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal;
	}

	static long at(int weeksBack, int days, int hour) {
		// Epoch seconds, the unit of the diary timestamp parameter.
		return day(weeksBack, days, hour).getTimeInMillis() / 1000;
	}

	MainActivity openReport(int weeksBack) throws InterruptedException {
		MainActivity activity = MainActivityTest.start();
		MainActivityTest.waitForTasks();
		MainActivityTest.open(activity, activity.getString(R.string.screen_report));
		MainActivityTest.waitForTasks();
		for (int i = 0; i < weeksBack; i++) {
			// clickMenuItem returns false when the item is not handled, so a missing menu entry
			// fails here instead of leaving the wrong week open.
			assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_previous));
			MainActivityTest.waitForTasks();
		}
		return activity;
	}

	static ExpandableListView list(MainActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.wochenbericht);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(MainActivity activity, int id) {
		return DiaryTest.text(activity, id);
	}

	static View group(MainActivity activity, int day) {
		// Passing a null convertView makes the adapter build a new view for the day each time,
		// independent of the rows the list has laid out.
		return list(activity).getExpandableListAdapter().getGroupView(day, false, null, list(activity));
	}

	/** "dd.MM." of the first day shown. */
	static String firstDay(MainActivity activity) {
		// Drops the first four characters of the date label so only dd.MM. is compared.
		return text(group(activity, 0), R.id.bw_tag_datum).substring(4);
	}

	@Test
	public void weekShowsItsDaysAndSums() throws Exception {
		DiaryTest diary = new DiaryTest();
		// The entries go into the week two weeks back: two on Monday (08:00 and 12:00), and food
		// plus an activity of 1200 kJ on Wednesday.
		diary.addFood("1001", 150, at(2, 0, 8));
		diary.addFood("1003", 200, at(2, 0, 12));
		diary.addFood("1004", 50, at(2, 2, 18));
		diary.addActivity("104", 30, 1200, at(2, 2, 19));
		// A limit of 80 percent of 2000 kcal gives the 1600 kcal that is checked further down.
		pref("kcal_limit", "80");
		pref("use_macro_targets", "1");
		pref("be_type", "1");
		MainActivity activity = openReport(2);

		assertEquals(7, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals(String.format("%1$td.%1$tm.", day(2, 0, 0)), firstDay(activity));
		// Monday: 150 g apple (78 kcal) and 200 ml milk (128 kcal)
		View monday = group(activity, 0), wednesday = group(activity, 2);
		// 206 kcal of 2000 is 10.3 percent, shown as 10%. The carbohydrate value is shown in the
		// red traffic-light colour.
		assertEquals("206 10% 27g 7g 7g", text(monday, R.id.bw_tag_kcal) + " " + text(monday, R.id.bw_tag_bedarf_prozent) + " "
				+ text(monday, R.id.bw_tag_kh) + " " + text(monday, R.id.bw_tag_ew) + " " + text(monday, R.id.bw_tag_fett));
		assertEquals(NutritionPrefs.resolveThemeColor(activity, R.attr.ampelRotColor), ((TextView) monday.findViewById(R.id.bw_tag_kh)).getCurrentTextColor());
		assertEquals("", text(monday, R.id.bw_tag_activity));
		// 184 kcal of 2000 is 9.2 percent, shown as 9%. Wednesday is marked A because it has an
		// activity.
		assertEquals("184 9% A", text(wednesday, R.id.bw_tag_kcal) + " " + text(wednesday, R.id.bw_tag_bedarf_prozent) + " "
				+ text(wednesday, R.id.bw_tag_activity));

		assertEquals("2000 kcal 1600 kcal", text(activity, R.id.wb_max_tagesbedarf) + " " + text(activity, R.id.wb_limit_tagesbedarf));
		// 390 kcal is 206 + 184. The next check expects 7 × 2000 = 14000, 14000 − 390 = 13610, 390
		// / 14000 = 2.79 percent shown as 2.8%, and 1200 kJ / 4.18684 = 286.6 kcal shown as 287.
		assertEquals("390 kcal 56 g 14 g 11 g", text(activity, R.id.wb_sum_kcal) + " " + text(activity, R.id.wb_sum_kh) + " "
				+ text(activity, R.id.wb_sum_ew) + " " + text(activity, R.id.wb_sum_fett));
		// past week: 7 days target, activity kcal (1200 kJ) shown but not counted
		assertEquals("14000 390 287 13610 2.8%", text(activity, R.id.wb_soll) + " " + text(activity, R.id.wb_ist) + " "
				+ text(activity, R.id.wb_sport) + " " + text(activity, R.id.wb_rest) + " " + text(activity, R.id.wb_percent));
		// The week number comes from the same German-locale Calendar, so it matches the app's
		// count.
		assertEquals(day(2, 0, 0).get(Calendar.WEEK_OF_YEAR) + "", text(activity, R.id.wb_kw));
		assertTrue(((LinearLayout) activity.findViewById(R.id.barGraphContainer)).getChildAt(0) instanceof Fragment_Weekly_Report.MyBarGraphview);

		// A day expands to its details, one day at a time
		ExpandableListView list = list(activity);
		// Expanding Wednesday collapses Monday, which is why group 0 is checked afterwards.
		list.expandGroup(0);
		list.expandGroup(2);
		assertFalse(list.isGroupExpanded(0));
		View details = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		// sulfur 9 + 60 mg, chlorine 3 + 200 mg, fluorine 15 + 40 µg, water 128 + 175 ml, ED 206 kcal / 350 g
		assertEquals("69.0 mg 203.0 mg 55.0 µg 24.0 mg 0.2 g 0.30 l 2.67 0.6", text(details, R.id.wb_m_schwefel) + " "
				+ text(details, R.id.wb_m_chlor) + " " + text(details, R.id.wb_m_fluor) + " " + text(details, R.id.wb_cholesterol) + " "
				+ text(details, R.id.wb_salz) + " " + text(details, R.id.wb_wasser) + " " + text(details, R.id.wb_be) + " "
				+ text(details, R.id.wb_ed));
		// the same row view reused for Wednesday: no cholesterol, 1200 kJ activity, 184 kcal / 50 g
		list.getExpandableListAdapter().getChildView(2, 0, true, details, list);
		// Passing the Monday row back in as convertView shows that every field is rewritten. The
		// empty cholesterol leaves a leading space, 286.6 is 1200 / 4.18684, and 3.7 is 184 kcal /
		// 50 g.
		assertEquals(" 286.6 3.7", text(details, R.id.wb_cholesterol) + " " + text(details, R.id.wb_activity_detail) + " " + text(details, R.id.wb_ed));
	}

	@Test
	public void menuAndSwipeBrowseTheWeeks() throws Exception {
		MainActivity activity = openReport(0);
		String thisWeek = String.format("%1$td.%1$tm.", day(0, 0, 0)), lastWeek = String.format("%1$td.%1$tm.", day(1, 0, 0));
		assertEquals(thisWeek, firstDay(activity));
		assertEquals(day(0, 0, 0).get(Calendar.WEEK_OF_YEAR) + "", text(activity, R.id.wb_kw));
		// Each menu step reloads the week, so the test waits for tasks before reading the first
		// day.
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_previous);
		MainActivityTest.waitForTasks();
		assertEquals(lastWeek, firstDay(activity));
		assertEquals(day(1, 0, 0).get(Calendar.WEEK_OF_YEAR) + "", text(activity, R.id.wb_kw));
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_next);
		MainActivityTest.waitForTasks();
		assertEquals(thisWeek, firstDay(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_previous);
		MainActivityTest.waitForTasks();
		// The today item goes back to the current week from any other week.
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_heute);
		MainActivityTest.waitForTasks();
		assertEquals(thisWeek, firstDay(activity));

		// A swipe to the right goes to the previous week, and a swipe to the left on the list
		// comes back.
		swipe(activity.findViewById(R.id.top_view), 40, 280);
		assertEquals(lastWeek, firstDay(activity));
		swipe(list(activity), 280, 40);
		assertEquals(thisWeek, firstDay(activity));
	}

	/**
	 * Sends down, move and up events 50 ms apart with the same down time; y drifts by a few pixels
	 * so the gesture reads as horizontal.
	 */
	static void swipe(View view, float fromX, float toX) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 22, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 24, 0));
		MainActivityTest.waitForTasks();
	}

	@Test
	public void togglesSwitchTargetTodayAndActivityOnTheCountedDays() throws Exception {
		MainActivity activity = openReport(0);
		// Monday 1 .. Sunday 7; this week sums Monday to today
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		ExpandableListAdapter days = list(activity).getExpandableListAdapter();
		float kcal = 0, sport = 0;
		// Sums the days before today; today's kcal is kept apart because the toggles leave it out.
		for (int i = 0; i < today - 1; i++) {
			kcal += ((WeekStats) days.getGroup(i)).kcal;
			sport += ((WeekStats) days.getGroup(i)).activityKcal;
		}
		float todayKcal = ((WeekStats) days.getGroup(today - 1)).kcal;
		// The default VW view: a target of 7 × 2000 = 14000 and eaten kcal up to and including
		// today.
		assertEquals("VW 14000 " + NutritionPrefs.formatFloat(kcal + todayKcal, 0), text(activity, R.id.wb_indikator) + " "
				+ text(activity, R.id.wb_soll) + " " + text(activity, R.id.wb_ist));

		activity.findViewById(R.id.wb_percent).performClick();
		// GW counts the target only up to today, so on a Wednesday it is 3 × 2000 = 6000.
		assertEquals("GW " + NutritionPrefs.formatFloat(today * NEED, 0), text(activity, R.id.wb_indikator) + " " + text(activity, R.id.wb_soll));

		activity.findViewById(R.id.wb_ist).performClick();
		// Clicking the eaten value leaves today out of both sums and shows it in dark orange; on a
		// Wednesday the target becomes 2 × 2000 = 4000.
		assertEquals(NutritionPrefs.formatFloat((today - 1) * NEED, 0) + " " + NutritionPrefs.formatFloat(kcal, 0), text(activity, R.id.wb_soll) + " " + text(activity, R.id.wb_ist));
		assertEquals(ContextCompat.getColor(activity, R.color.DarkOrange), ((TextView) activity.findViewById(R.id.wb_ist)).getCurrentTextColor());

		assertEquals(ContextCompat.getColor(activity, R.color.DarkGray), ((TextView) activity.findViewById(R.id.wb_sport)).getCurrentTextColor());
		activity.findViewById(R.id.wb_sport).performClick();
		assertEquals(ContextCompat.getColor(activity, R.color.Black), ((TextView) activity.findViewById(R.id.wb_sport)).getCurrentTextColor());
		// With activities switched on, the rest becomes target − eaten + activity kcal over the
		// counted days.
		assertEquals(NutritionPrefs.formatFloat((today - 1) * NEED - kcal + sport, 0), text(activity, R.id.wb_rest));
	}

	@Test
	public void helpShowsTheReportsHelp() throws Exception {
		MainActivity activity = openReport(0);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_show_help));
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.pop_up_html_title);
		assertEquals(activity.getString(R.string.help_titel), ((TextView) dialog).getText().toString());
		assertTrue(text(dialog.getRootView(), R.id.html_text).startsWith("Die Woche von Montag bis Sonntag"));
	}

	@Test
	public void togglesAfterAFailedLoadShowAnEmptyWeek() throws Exception {
		// A wrong password makes the server answer 403, so the load fails and the credentials
		// message is shown.
		pref("automode6", CryptoUtils.encodeBase64("falsch"));
		MainActivity activity = openReport(0);
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.html_text);
		assertEquals(activity.getString(R.string.dialog_noCredentials_error_22), ((TextView) dialog).getText().toString());
		activity.findViewById(R.id.wb_ist).performClick();
		activity.findViewById(R.id.wb_sport).performClick();
		activity.findViewById(R.id.wb_percent).performClick();
		// All three toggles must work on the empty week without failing, and the sums stay 0.
		assertEquals("0 kcal 0", text(activity, R.id.wb_sum_kcal) + " " + text(activity, R.id.wb_ist));
	}

	static FoodEntry entry(String type, String amount, String kcal) {
		FoodEntry e = new FoodEntry();
		e.type = type;
		e.amount = amount;
		// With a base amount of 100 and 100 total grams, each nutrient is per 100 and is scaled by
		// amount / 100.
		e.baseAmount = "100";
		e.totalGrams = "100";
		e.kcal = kcal;
		return e;
	}

	@Test
	public void summarizeWeekScalesByAmountAndCountsActivitiesOnlyAsEnergy() {
		// Type "1" marks a food and "10" an activity.
		FoodEntry apple = entry("1", "150.0", "52.0"), bread = entry("1", "25.0", "210.0"), run = entry("10", "0", "300");
		apple.sulfur = "6.0";
		apple.water = "85.3";
		bread.salt = "1.2";
		bread.chlorine = "700.0";
		run.activityKj = "1200";
		run.protein = "20";
		WeekStats day = new Fragment_Weekly_Report().summarizeWeek(Arrays.asList(apple, bread, run));
		// 150/100 × 52 + 25/100 × 210 = 78 + 52.5 = 130.5; the activity's own kcal is not added.
		assertEquals(130.5f, day.kcal, 0.001f);
		// The activity's 20 g protein is ignored, and neither food carries protein.
		assertEquals(0f, day.protein, 0.001f);
		// Only food amounts count: 150 + 25 = 175.
		assertEquals(175f, day.totalGrams, 0.001f);
		// 130.5 / 175 = 0.7457.
		assertEquals(0.7457f, day.kcalPerGram, 0.001f);
		// 6 × 1.5 = 9, 85.3 × 1.5 = 127.95, 1.2 × 0.25 = 0.3 and 700 × 0.25 = 175.
		assertEquals(9f, day.sulfur, 0.001f);
		assertEquals(127.95f, day.water, 0.001f);
		assertEquals(0.3f, day.salt, 0.001f);
		assertEquals(175f, day.chlorine, 0.001f);
		// 1200 kJ / 4.18684 = 286.61 kcal.
		assertEquals(286.61f, day.activityKcal, 0.01f);
		assertTrue(day.hasActivity);

		WeekStats empty = new Fragment_Weekly_Report().summarizeWeek(new ArrayList<FoodEntry>());
		// An empty day gives kcalPerGram 0, not the NaN that 0 / 0 would give.
		assertEquals(0f, empty.kcalPerGram, 0f);
		assertFalse(empty.hasActivity);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void barsAreGreenUpToTheLimitGoldUpTo101AndRedAbove() throws Exception {
		pref("kcal_limit", "80");
		MainActivity activity = openReport(0);
		Fragment_Weekly_Report report = (Fragment_Weekly_Report) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Percentages for seven bars; only the first six are sampled, so the seventh value of 0 is
		// never checked.
		View graph = report.new MyBarGraphview(activity, new float[] { 50, 80, 85, 100.5f, 101, 120, 0 });
		View container = activity.findViewById(R.id.barGraphContainer);
		graph.layout(0, 0, container.getWidth(), container.getHeight());
		int g = ContextCompat.getColor(activity, R.color.SeaGreen), y = ContextCompat.getColor(activity, R.color.gold),
				r = ContextCompat.getColor(activity, R.color.IndianRed);
		// With a limit of 80, 50 and 80 are green, 85 and 100.5 gold, and 101 and 120 red.
		assertEquals(Arrays.asList(g, g, y, y, r, r), barColours(graph));
		pref("kcal_limit", "0");
		// The same view drawn again after the limit is set to 0 gives other colours, so the graph
		// reads kcal_limit each time it draws; 85 is now green.
		assertEquals(Arrays.asList(g, g, g, y, r, r), barColours(graph));
	}

	/** The colour a few pixels above the axis in the middle of each of the first six bars. */
	static List<Integer> barColours(View graph) {
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		// layout of MyBarGraphview: axis at x = width("100%") + 5, bars of (width - x - 24) / 7 with 3 px gaps,
		// plot bottom two label heights above the bottom
		Paint paint = new Paint();
		paint.setTextSize(graph.getResources().getDimensionPixelSize(R.dimen.reportPlotTextSize));
		Rect bounds = new Rect();
		paint.getTextBounds("100%", 0, 4, bounds);
		// x0 is the axis position: the width of "100%" plus 5. Each of the seven bars gets (width
		// − x0 − 24) / 7. The plot's bottom sits two label heights above the view's bottom.
		float x0 = (int) bounds.width() + 5, bar = (graph.getWidth() - x0 - 24) / 7, bottom = graph.getHeight() - 2 * bounds.height();
		List<Integer> colours = new ArrayList<>();
		// Samples the middle of bar i, 6 px above the bottom. For example, with x0 = 40 and a
		// width of 740, bar = 96.57 and the first sample is at x = 40 + 3 + 48.3 = 91.
		for (int i = 0; i < 6; i++) colours.add(bitmap.getPixel((int) ((bar + 3) * i + x0 + 3 + bar / 2), (int) bottom - 6));
		return colours;
	}
}
