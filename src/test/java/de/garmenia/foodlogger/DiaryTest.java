/*
 * Exercises the diary screen, its detail view and DiaryFetcher under Robolectric. Most tests first
 * post entries with HttpPostClient to the endpoints the app uses. They then start MainActivity,
 * step back with the previous-day menu item to the day they wrote, and read the adapter's
 * DiaryGroup objects and the sum views. at() puts every entry at a whole hour on a day counted
 * from today. The slot test calls Fragment_Diary.slotOf directly, and the last test builds
 * MikroDiaryFragment from a Bundle.
 */
package de.garmenia.foodlogger;

import static de.garmenia.foodlogger.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tagebuch against the stand-in: entries are added the way the app sends them (add_item.xml,
 * add_activity.xml). The stand-in keeps them for the whole test run, so each test uses its own day.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void login() {
		// Runs before every test, so posts and screens act as the logged-in user.
		StubServer.login(app);
	}

	/** Epoch seconds of today minus daysAgo at hour:00. */
	static long at(int daysAgo, int hour) {
		// Calendar.add rolls over month and year boundaries, and a negative daysAgo counts
		// forward, for example at(-1, 8) is tomorrow at 8:00. Milliseconds left over from now are
		// dropped by the division.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -daysAgo);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	void addFood(String itemId, int grams, long time) {
		HttpPostClient post = new HttpPostClient();
		// The grams are sent with four decimals, so 150 becomes "150.0000".
		post.postForStatus(ApiConfig.diaryBaseUrl + "add_item.xml?apikey=k&item_id=" + itemId + "&custom_serving="
				+ grams + ".0000&timestamp=" + time, StubServer.USER, StubServer.PASSWORD, app);
		assertEquals(200, post.responseCode);
	}

	void addActivity(String activityId, int minutes, int kj, long time) {
		HttpPostClient post = new HttpPostClient();
		// Unlike add_item.xml, this endpoint hangs off baseUrl with its own slash.
		post.postForStatus(ApiConfig.baseUrl + "/add_activity.xml?apikey=k&activity_duration=" + minutes + "&activity_kj="
				+ kj + "&activity_id=" + activityId + "&timestamp=" + time, StubServer.USER, StubServer.PASSWORD, app);
		assertEquals(200, post.responseCode);
	}

	/**
	 * Waits for the first day's load, then presses previous once per day back and waits after each
	 * press, so the screen ends on the day that was written.
	 */
	MainActivity startDiary(int daysBack) throws InterruptedException {
		MainActivity activity = MainActivityTest.start();
		MainActivityTest.waitForTasks();
		for (int i = 0; i < daysBack; i++) {
			assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_previous));
			MainActivityTest.waitForTasks();
		}
		return activity;
	}

	/**
	 * The position counts groups in the list adapter, which holds DiaryGroup objects.
	 */
	static DiaryGroup group(MainActivity activity, int position) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.tb_list);
		return (DiaryGroup) list.getExpandableListAdapter().getGroup(position);
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void dayShowsEntriesInTheirSlotsWithActivity() throws Exception {
		addFood("1001", 150, at(0, 8));
		addFood("1003", 200, at(0, 12));
		addActivity("104", 30, 1200, at(0, 13));
		MainActivity activity = startDiary(0);
		// In the daytime layout 8:00 falls into group 0, and both 12:00 and 13:00 fall into group
		// 1.
		DiaryGroup morning = group(activity, 0), noon = group(activity, 1);
		assertEquals(activity.getString(R.string.time_morning), morning.getName());
		DiaryEntry apple = morning.getChildren().get(0);
		// 52 kcal per 100 g times 150 g gives 78.
		assertEquals("Apfel, roh 150g 78", apple.name + ", " + apple.description + " " + apple.amount + apple.unit + " " + apple.kcal);
		assertEquals("78", morning.kcal);
		assertEquals("128", noon.kcal);
		// Index 1 is the activity, listed after the 12:00 food entry.
		assertEquals("Laufen", noon.getChildren().get(1).name);
		assertTrue(noon.hasActivity);
		assertFalse(morning.hasActivity);
		assertEquals(0, group(activity, 2).getChildren().size());
		// The day total is the two groups' sums, 78 + 128 = 206.
		assertEquals("206 kcal", text(activity, R.id.tb_sum_kcal));
		assertEquals("KH 26.7", text(activity, R.id.tb_sum_kh));
	}

	@Test
	public void menuBrowsesTheDays() throws Exception {
		// Yesterday at 18:00 lands in group 2, the evening.
		addFood("1002", 100, at(1, 18));
		MainActivity activity = MainActivityTest.start();
		MainActivityTest.waitForTasks();
		String today = text(activity, R.id.tb_date);
		// On the diary, next-day navigation is shown and the barcode item is hidden.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_tagebuch_goto_next).isVisible());
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_pd_fragment_scan_barcode).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_previous);
		MainActivityTest.waitForTasks();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// The date text ends in dd.mm.yyyy.
		assertTrue(text(activity, R.id.tb_date).endsWith(String.format("%1$td.%1$tm.%1$tY", yesterday)));
		assertEquals("Banane", group(activity, 2).getChildren().get(0).name);
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_next);
		MainActivityTest.waitForTasks();
		assertEquals(today, text(activity, R.id.tb_date));
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_previous);
		MainActivityTest.waitForTasks();
		// goto_heute jumps back to today from yesterday.
		shadowOf(activity).clickMenuItem(R.id.menu_tagebuch_goto_heute);
		MainActivityTest.waitForTasks();
		assertEquals(today, text(activity, R.id.tb_date));
	}

	@Test
	public void totalsOpenTheDetailViewWithTheDaysSums() throws Exception {
		// 50 g + 25 g gives the 75.0 g total shown below.
		addFood("1004", 50, at(2, 8));
		addFood("1006", 25, at(2, 18));
		MainActivity activity = startDiary(2);
		String date = text(activity, R.id.tb_date);
		activity.findViewById(R.id.tb_sum).performClick();
		// Clicking the sums row replaces the diary with MikroDiaryFragment. waitFor polls until
		// that fragment is in content_frame.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MikroDiaryFragment);
		assertEquals(date, text(activity, R.id.date_text));
		assertEquals("273", text(activity, R.id.pd_produkt_kcal));
		assertEquals("75.0 g", text(activity, R.id.pd_produkt_menge));
		// BE = 29.35 g carbs / 12, FPE = (13 g * 4.1 + 10.375 g * 9.3) / 100, ED = 273 kcal / 75 g
		assertEquals("2.45", text(activity, R.id.pd_produkt_be));
		assertEquals("1.50", text(activity, R.id.pd_produkt_fpe));
		assertEquals("3.6 kcal/g", text(activity, R.id.pd_produkt_ed));
		((Spinner) activity.findViewById(R.id.tb_mikro_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("184", text(activity, R.id.pd_produkt_kcal));
		activity.onBackPressed();
		MainActivityTest.waitForTasks();
		// Back returns to the diary through the back stack.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment_Diary);
	}

	@Test
	public void longPressMovesAnEntryToAnotherMeal() throws Exception {
		// With fddb_group_diary "1" the diary uses the six meal groups instead of three.
		app.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0).edit().putString("fddb_group_diary", "1").commit();
		addFood("1013", 200, at(3, 8));
		MainActivity activity = startDiary(3);
		assertEquals(6, ((ExpandableListView) activity.findViewById(R.id.tb_list)).getExpandableListAdapter().getGroupCount());
		assertEquals("Kartoffeln", group(activity, 0).getChildren().get(0).name);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.tb_list);
		// The flat position of the first child of group 0 depends on expansion, so it is looked up
		// rather than assumed.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		// The listener is called directly with a null view; it must accept the press by returning
		// true.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, flat, flat));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Zwischenmahlzeit nachmittags: 14:00, the slot from 13 to 15 o'clock
		((Spinner) dialog.findViewById(R.id.time_spinner)).setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The move is posted to the server and the list reloads, so the test waits until group 3
		// holds the entry.
		waitFor(() -> group(activity, 3).getChildren().size() == 1);
		assertEquals(0, group(activity, 0).getChildren().size());
		assertEquals(activity.getString(R.string.time_zwischen2), group(activity, 3).getName());
	}

	@Test
	public void fetcherParsesTheStandInsDayIntoFoodEntries() throws Exception {
		// Written four days back and read directly with DiaryFetcher, without the screen.
		addFood("1001", 150, at(4, 9));
		addActivity("104", 30, 1200, at(4, 19));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -4);
		DiaryFetcher fetcher = new DiaryFetcher();
		List<FoodEntry> entries = fetcher.fetchDiary(ApiConfig.diaryDayUrl + "_" + day.get(Calendar.DAY_OF_MONTH) + "_"
				+ (day.get(Calendar.MONTH) + 1) + "_" + day.get(Calendar.YEAR) + ".xml?apikey=k&lang=de", StubServer.USER, StubServer.PASSWORD, app);
		assertEquals(200, fetcher.responseCode);
		assertEquals(2, entries.size());
		FoodEntry apple = entries.get(0), run = entries.get(1);
		assertEquals("" + at(4, 9), apple.date);
		// Type 1 marks a food entry and type 10 an activity, as in the activity diary record.
		assertEquals("1 1001 Apfel roh g", apple.type + " " + apple.itemId + " " + apple.name + " " + apple.description + " " + apple.unit);
		// per base amount 100 g, normalised by Float.toString; zeros become "0"
		assertEquals("150.0 100 52.0 218.0 11.4 0.3 0.2 2.4", apple.amount + " " + apple.baseAmount + " " + apple.kcal + " "
				+ apple.energyKj + " " + apple.carbs + " " + apple.protein + " " + apple.fat + " " + apple.fiber);
		assertEquals("12.0 0.25 1.0 6.0 2.0 0.01 0.001 0", apple.vitaminC + " " + apple.iron + " " + apple.sodium + " "
				+ apple.sulfur + " " + apple.chlorine + " " + apple.fluorine + " " + apple.iodine + " " + apple.salt);
		assertEquals("100", apple.totalGrams);
		assertEquals("10 Laufen 104 30 1200", run.type + " " + run.activityName + " " + run.activityId + " "
				+ run.activityDuration + " " + run.activityKj);
		// v[0] is 52 × 150 / 100 = 78 kcal for the eaten amount, and v[32] is the 150 g amount.
		float[] v = Fragment_Diary.values(apple);
		assertEquals(78f, v[0], 0.001f);
		assertEquals(150f, v[32], 0.001f);

		FoodEntry raw = new FoodEntry();
		raw.kcal = "-5";
		raw.amount = "";
		raw.protein = "12";
		fetcher.new DiaryParser().normalizeEntry(raw);
		// "-5" becomes "0" as well, the empty amount becomes "0", and "12" becomes "12.0" through
		// Float.toString.
		assertEquals("0 0 12.0", raw.kcal + " " + raw.amount + " " + raw.protein);
	}

	@Test
	public void slotsFollowTheHoursOfTheEntryDialogs() {
		// Only the sampled hours are checked. Daytime: up to 10 → 0, 11 to 14 → 1, 15 on → 2.
		// Meal: 8 → 0, 9–10 → 1, 11 → 2, 13 → 3, 15–19 → 4, 20–23 → 5.
		int[] day = { 0, 0, 1, 1, 2, 2 }, dayHours = { 0, 10, 11, 14, 15, 23 };
		for (int i = 0; i < day.length; i++) assertEquals("hour " + dayHours[i], day[i], Fragment_Diary.slotOf(dayHours[i], false));
		int[] meal = { 0, 1, 1, 2, 3, 4, 4, 5, 5 }, mealHours = { 8, 9, 10, 11, 13, 15, 19, 20, 23 };
		for (int i = 0; i < meal.length; i++) assertEquals("hour " + mealHours[i], meal[i], Fragment_Diary.slotOf(mealHours[i], true));
	}

	@Test
	public void detailViewFiguresBreadUnitsAndEnergyDensityBands() {
		// With be_type "1", the 60 under "sd_2" gives 6.00, a divisor of 10 where the earlier
		// test's 29.35 gave 2.45 with 12.
		app.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0).edit().putString("be_type", "1").commit();
		MainActivity activity = MainActivityTest.start();
		Bundle args = new Bundle();
		args.putFloat("sd_2", 60);
		args.putFloat("sd_31", 1.5f);
		args.putFloat("sm_31", 2.4f);
		args.putFloat("sn_31", 2.5f);
		Fragment mikro = new MikroDiaryFragment();
		mikro.setArguments(args);
		// commitNow attaches the fragment at once, and idling lets its views fill before they are
		// read.
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mikro).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6.00", text(activity, R.id.pd_produkt_be));
		int[] bands = { R.attr.ampelGruenColor, R.attr.ampelGelbColor, R.attr.ampelRotColor };
		Spinner spinner = (Spinner) activity.findViewById(R.id.tb_mikro_spinner);
		// Spinner positions 0, 1 and 2 must colour the energy-density view green, yellow and red,
		// each resolved from the current theme.
		for (int i = 0; i < 3; i++) {
			spinner.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(NutritionPrefs.resolveThemeColor(activity, bands[i]),
					((ColorDrawable) activity.findViewById(R.id.pd_produkt_ed).getBackground()).getColor());
		}
	}
}
