/*
 * Shows one diary day fetched from the server as an expandable list of time slots, with the day's
 * totals and navigation to other days. A LoadDayTask fetches the entries of the day in
 * selectedMillis into diaryEntries. showDay then sorts each entry into a slot with slotOf, scales
 * it with values() and adds it into sums, where row 0 is the whole day and row slot+1 is that
 * slot. showMikro passes sums on to MikroDiaryFragment. A long press opens DateDialog; its result
 * reaches handler, and MoveEntryTask then sends the new time and reloads the day.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Tagebuch: one day's entries grouped by time slot, the day's totals (a tap opens
 * MikroDiaryFragment), day navigation, and moving an entry to another slot by long press.
 */
public class Fragment_Diary extends Fragment {

	/**
	 * These three are static, so every instance shares them; onCreateView sets them again each
	 * time, before either task reads them.
	 */
	private static String apiKey;
	private static String userName;
	private static String password;
	// Bundle prefixes of MikroDiaryFragment: day, then the slots of "0" (3) or "1" (6)
	static final String[] DAY_PREFIXES = { "sm_", "sn_", "se_" };
	/**
	 * The three and six prefixes match the slot counts of the daytime and mealtime arrays, so
	 * prefix s belongs to sums row s + 1.
	 */
	static final String[] MEAL_PREFIXES = { "sm_", "sm2_", "sn_", "sn2_", "se_", "se2_" };

	private ProgressDialog progressDialog;
	private AlertDialog dialog;
	private boolean showDateArrows = true;
	private boolean loading = false;
	private boolean meals = false;
	/**
	 * The day being shown; only its calendar date is used, both for the URL and for the header
	 * text.
	 */
	private long selectedMillis = System.currentTimeMillis();
	private List<FoodEntry> diaryEntries = new ArrayList<FoodEntry>();
	private ArrayList<DiaryGroup> groups = new ArrayList<DiaryGroup>();
	/** [0] whole day, [1..] the slots; 35 values each in MikroDiaryFragment.restoreState order. */
	private float[][] sums;
	private int responseCode = 0;
	private String responseMessage = "";
	private View rootView;
	private ExpandableListView listView;
	/**
	 * Set by the long-press listener and read later by handler, because DateDialog returns only
	 * the picked time and not the entry.
	 */
	private String movedEntryId;

	/** Day totals (sd_ in MikroDiaryFragment). */
	public static class DiaryFilter {
		/**
		 * The fields follow the 35 indexes of values(): 6 is extra, 21 is extraMineral (filled
		 * from sodium), 31 is energyDensity and 32 is amount.
		 */
		public float kcal, kj, carbs, protein, fat, alcohol, extra, fiber, sugar, water, vitaminA, vitaminB1,
				vitaminB2, vitaminB6, vitaminB12, vitaminC, vitaminD, vitaminE, iron, calcium, magnesium,
				extraMineral, zinc, copper, sulfur, manganese, chlorine, fluorine, potassium, phosphorus, iodine,
				energyDensity, amount, salt, cholesterol;
	}

	/** Slot totals (sm_, sm2_, sn_, sn2_, se_, se2_ in MikroDiaryFragment). */
	public static class DiaryState {
		public float smKcal, smKj, smCarbs, smProtein, smFat, smAlcohol, smExtra, smFiber, smSugar, smWater,
				smVitaminA, smVitaminB1, smVitaminB2, smVitaminB6, smVitaminB12, smVitaminC, smVitaminD, smVitaminE,
				smIron, smCalcium, smMagnesium, smExtraMineral, smZinc, smCopper, smSulfur, smManganese, smChlorine,
				smFluorine, smPotassium, smPhosphorus, smIodine, smEnergyDensity, smAmount, smSalt, smCholesterol;
		public float sm2Kcal, sm2Kj, sm2Carbs, sm2Protein, sm2Fat, sm2Alcohol, sm2Extra, sm2Fiber, sm2Sugar,
				sm2Water, sm2VitaminA, sm2VitaminB1, sm2VitaminB2, sm2VitaminB6, sm2VitaminB12, sm2VitaminC,
				sm2VitaminD, sm2VitaminE, sm2Iron, sm2Calcium, sm2Magnesium, sm2ExtraMineral, sm2Zinc, sm2Copper,
				sm2Sulfur, sm2Manganese, sm2Chlorine, sm2Fluorine, sm2Potassium, sm2Phosphorus, sm2Iodine,
				sm2EnergyDensity, sm2Amount, sm2Salt, sm2Cholesterol;
		public float snKcal, snKj, snCarbs, snProtein, snFat, snAlcohol, snExtra, snFiber, snSugar, snWater,
				snVitaminA, snVitaminB1, snVitaminB2, snVitaminB6, snVitaminB12, snVitaminC, snVitaminD, snVitaminE,
				snIron, snCalcium, snMagnesium, snExtraMineral, snZinc, snCopper, snSulfur, snManganese, snChlorine,
				snFluorine, snPotassium, snPhosphorus, snIodine, snEnergyDensity, snAmount, snSalt, snCholesterol;
		public float sn2Kcal, sn2Kj, sn2Carbs, sn2Protein, sn2Fat, sn2Alcohol, sn2Extra, sn2Fiber, sn2Sugar,
				sn2Water, sn2VitaminA, sn2VitaminB1, sn2VitaminB2, sn2VitaminB6, sn2VitaminB12, sn2VitaminC,
				sn2VitaminD, sn2VitaminE, sn2Iron, sn2Calcium, sn2Magnesium, sn2ExtraMineral, sn2Zinc, sn2Copper,
				sn2Sulfur, sn2Manganese, sn2Chlorine, sn2Fluorine, sn2Potassium, sn2Phosphorus, sn2Iodine,
				sn2EnergyDensity, sn2Amount, sn2Salt, sn2Cholesterol;
		public float seKcal, seKj, seCarbs, seProtein, seFat, seAlcohol, seExtra, seFiber, seSugar, seWater,
				seVitaminA, seVitaminB1, seVitaminB2, seVitaminB6, seVitaminB12, seVitaminC, seVitaminD, seVitaminE,
				seIron, seCalcium, seMagnesium, seExtraMineral, seZinc, seCopper, seSulfur, seManganese, seChlorine,
				seFluorine, sePotassium, sePhosphorus, seIodine, seEnergyDensity, seAmount, seSalt, seCholesterol;
		public float se2Kcal, se2Kj, se2Carbs, se2Protein, se2Fat, se2Alcohol, se2Extra, se2Fiber, se2Sugar,
				se2Water, se2VitaminA, se2VitaminB1, se2VitaminB2, se2VitaminB6, se2VitaminB12, se2VitaminC,
				se2VitaminD, se2VitaminE, se2Iron, se2Calcium, se2Magnesium, se2ExtraMineral, se2Zinc, se2Copper,
				se2Sulfur, se2Manganese, se2Chlorine, se2Fluorine, se2Potassium, se2Phosphorus, se2Iodine,
				se2EnergyDensity, se2Amount, se2Salt, se2Cholesterol;
	}

	// arg1 6: DateDialog in edit mode has picked the new time of the long-pressed entry
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 6 is the only case; each other message is ignored.
			if (msg.arg1 == 6)
				new MoveEntryTask().execute(movedEntryId, ((DateDialog.DateResult) msg.obj).timestampText);
		}
	};

	/** Slot of an hour, with the same ranges DateDialog and DiaryEntryDialog preselect. */
	static int slotOf(int hour, boolean meals) {
		// With three slots, the first runs up to 10:59 and the second from 11:00 to 14:59. For
		// example, hour 10 gives 0, hour 11 gives 1 and hour 15 gives 2.
		if (!meals)
			return hour < 11 ? 0 : hour < 15 ? 1 : 2;
		// Each value is the exclusive end hour of its slot. For hour 12 the loop passes 9 and 11
		// and stops at 13, so the slot is 2. For hour 23 it stops at 24, so the slot is 5. Hours
		// run from 0 to 23, so the loop always stops inside the array.
		int[] ends = { 9, 11, 13, 15, 20, 24 };
		int slot = 0;
		while (hour >= ends[slot]) slot++;
		return slot;
	}

	/** The 35 values of a food entry, scaled by amount / baseAmount (index 31, energy density, stays 0). */
	static float[] values(FoodEntry e) {
		String[] v = { e.kcal, e.energyKj, e.carbs, e.protein, e.fat, e.alcohol, "0", e.fiber, e.sugar, e.water,
				e.vitaminA, e.vitaminB1, e.vitaminB2, e.vitaminB6, e.vitaminB12, e.vitaminC, e.vitaminD, e.vitaminE,
				e.iron, e.calcium, e.magnesium, e.sodium, e.zinc, e.copper, e.sulfur, e.manganese, e.chlorine,
				e.fluorine, e.potassium, e.phosphorus, e.iodine, "0", e.baseAmount, e.salt, e.cholesterol };
		// For example, amount "150" with baseAmount "100" gives a factor of 1.5, so kcal "200"
		// becomes 300. Index 32 becomes baseAmount * factor, which is the eaten amount, 150.
		float factor = NutritionPrefs.parseFloatOrZero(e.amount) / NutritionPrefs.parseFloatOrZero(e.baseAmount);
		float[] result = new float[35];
		for (int i = 0; i < 35; i++) result[i] = NutritionPrefs.parseFloatOrZero(v[i]) * factor;
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps groups, sums and loading across configuration changes, so a
		// running LoadDayTask writes into the same fragment.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		// menu_main is shared, so every item is hidden first and then only the diary items are
		// shown again.
		for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(showDateArrows);
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(true);
		menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(showDateArrows);
		menu.findItem(R.id.menu_show_help).setVisible(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SharedPreferences sharedPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		// The API key is decoded from a fixed value, and the user name and password are decoded
		// from the stored preferences.
		apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
		userName = NutritionPrefs.decodeValue(sharedPref.getString("automode5", ""));
		password = NutritionPrefs.decodeValue(sharedPref.getString("automode6", ""));
		showDateArrows = !sharedPref.getString("show_date_arrows", "1").equals("0");
		meals = sharedPref.getString("fddb_group_diary", "0").equals("1");

		rootView = inflater.inflate(R.layout.fragment_diary, container, false);
		listView = (ExpandableListView) rootView.findViewById(R.id.tb_list);
		// The adapter holds this same groups list, and showDay refills that list in place instead
		// of replacing it.
		listView.setAdapter(new DiaryListAdapter(getActivity(), groups));
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Flat positions count group headers too, so the position is turned into group and
				// child indexes. A long press on a header returns false and does nothing.
				long packed = listView.getExpandableListPosition(position);
				if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
					return false;
				FoodEntry entry = groups.get(ExpandableListView.getPackedPositionGroup(packed)).getChildren()
						.get(ExpandableListView.getPackedPositionChild(packed)).entry;
				movedEntryId = entry.id;
				DateDialog.DialogParams params = new DateDialog.DialogParams();
				params.timestamp = entry.date;
				params.hideDay = true;
				params.editMode = true;
				// hideDay and editMode limit the dialog to choosing a new time; its result arrives
				// at handler with arg1 6.
				new DateDialog(getString(R.string.diary_move_title)).show(getActivity(), params, handler);
				return true;
			}
		});
		rootView.findViewById(R.id.tb_sum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMikro();
			}
		});
		// If a load is still running after the view was recreated, the current data is drawn now,
		// and the task's onPostExecute draws again when it finishes.
		if (!loading)
			new LoadDayTask().execute();
		else
			showDay();
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(selectedMillis);
		switch (item.getItemId()) {
			case R.id.menu_tagebuch_goto_previous:
				cal.add(Calendar.DATE, -1);
				break;
			case R.id.menu_tagebuch_goto_next:
				cal.add(Calendar.DATE, 1);
				break;
			case R.id.menu_tagebuch_goto_heute:
				// "Heute" goes back to the current moment rather than stepping from the selected
				// day.
				cal = Calendar.getInstance();
				break;
			case R.id.menu_show_help:
				dialog = new LinkHtmlDialog().showLinkHtmlDialog(getActivity(), getString(R.string.help_titel), getString(R.string.help_tagebuch), getString(R.string.dialog_OK));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		selectedMillis = cal.getTimeInMillis();
		// While a load is running, only selectedMillis changes; no second task is started.
		if (!loading)
			new LoadDayTask().execute();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onDetach() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDetach();
	}

	String dateText() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(selectedMillis);
		// Gives the German weekday name, followed by the date as dd.mm.yyyy.
		return String.format(Locale.GERMAN, "%1$tA, %1$td.%1$tm.%1$tY", cal);
	}

	/** Groups the loaded entries into the slots, sums them up and shows the day. */
	void showDay() {
		String[] names = getResources().getStringArray(meals ? R.array.mealtime : R.array.daytime);
		// The first element of the string array is skipped, because group i takes names[i + 1].
		// The array must have one slot more than slotOf can return, or groups.get(slot) fails.
		int slots = names.length - 1;
		groups.clear();
		sums = new float[slots + 1][35];
		for (int i = 0; i < slots; i++) groups.add(new DiaryGroup(names[i + 1]));
		Calendar cal = Calendar.getInstance();
		for (FoodEntry e : diaryEntries) {
			// e.date is in epoch seconds, so it is multiplied by 1000 for Calendar.
			cal.setTimeInMillis(Long.parseLong(e.date) * 1000L);
			int slot = slotOf(cal.get(Calendar.HOUR_OF_DAY), meals);
			DiaryGroup group = groups.get(slot);
			DiaryEntry child = new DiaryEntry(e);
			// Activities (type "10") go into their slot but not into sums. Their kcal comes from
			// kJ: for example, 418.684 kJ / 4.18684 = 100 kcal.
			if (e.type.equals("10")) {
				group.hasActivity = true;
				child.name = e.activityName;
				child.amount = NutritionPrefs.formatFloat(NutritionPrefs.parseFloatOrZero(e.activityDuration), 0);
				child.unit = " min";
				child.kcal = NutritionPrefs.formatFloat(NutritionPrefs.parseFloatOrZero(e.activityKj) / 4.18684F, 0);
			} else {
				float[] v = values(e);
				for (int i = 0; i < 35; i++) {
					sums[0][i] += v[i];
					sums[slot + 1][i] += v[i];
				}
				child.amount = NutritionPrefs.formatFloat(v[32], 0);
				child.kcal = NutritionPrefs.formatFloat(v[0], 0);
				child.carbs = NutritionPrefs.formatFloat(v[2], 1);
				child.protein = NutritionPrefs.formatFloat(v[3], 1);
				child.fat = NutritionPrefs.formatFloat(v[4], 1);
			}
			group.getChildren().add(child);
		}
		for (int i = 0; i <= slots; i++) {
			// Energy density is kcal per amount, for example 300 kcal / 150 = 2. It is skipped
			// when the amount is 0, so that division never happens then.
			if (sums[i][32] > 0) sums[i][31] = sums[i][0] / sums[i][32];
			if (i > 0) groups.get(i - 1).setTotals(sums[i]);
		}
		((TextView) rootView.findViewById(R.id.tb_date)).setText(dateText());
		((TextView) rootView.findViewById(R.id.tb_sum_kcal)).setText(NutritionPrefs.formatFloat(sums[0][0], 0) + " kcal");
		((TextView) rootView.findViewById(R.id.tb_sum_kh)).setText("KH " + NutritionPrefs.formatFloat(sums[0][2], 1));
		((TextView) rootView.findViewById(R.id.tb_sum_ew)).setText("EW " + NutritionPrefs.formatFloat(sums[0][3], 1));
		((TextView) rootView.findViewById(R.id.tb_sum_fett)).setText("Fett " + NutritionPrefs.formatFloat(sums[0][4], 1));
		((DiaryListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
		// All groups are expanded after each reload, since the groups were rebuilt.
		for (int i = 0; i < slots; i++) listView.expandGroup(i);
	}

	/** Opens MikroDiaryFragment with the day's and the slots' sums. */
	void showMikro() {
		// sums is null until showDay has run once, so a tap on the totals before that does
		// nothing.
		if (sums == null)
			return;
		Bundle bundle = new Bundle();
		bundle.putString("dateField", dateText());
		String[] prefixes = meals ? MEAL_PREFIXES : DAY_PREFIXES;
		for (int i = 0; i < 35; i++) {
			// The keys are "sd_0" to "sd_34" for the day and, for example, "sn_0" to "sn_34" for
			// the slot at sums row 2.
			bundle.putFloat("sd_" + i, sums[0][i]);
			for (int s = 0; s < prefixes.length; s++) bundle.putFloat(prefixes[s] + i, sums[s + 1][i]);
		}
		MikroDiaryFragment mikro = new MikroDiaryFragment();
		mikro.setArguments(bundle);
		getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("tagebuch_mikro")
				.replace(R.id.content_frame, mikro, "Fragment_Tagebuch_Mikro").commit();
	}

	/** Loads the selected day from the diary-day URL that the weekly report uses too. */
	private class LoadDayTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			loading = true;
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.wait_dialog_tagebuch));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			ConnectionChecker connectionChecker = new ConnectionChecker();
			if (!connectionChecker.isOnline(getActivity())) {
				responseCode = connectionChecker.status;
				responseMessage = connectionChecker.message;
				return "";
			}
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(selectedMillis);
			// Calendar.MONTH counts from 0, so 1 is added; day 5 in month index 2 gives "_5_3_"
			// followed by the year.
			String url = ApiConfig.diaryDayUrl + "_" + cal.get(Calendar.DAY_OF_MONTH) + "_" + (cal.get(Calendar.MONTH) + 1)
					+ "_" + cal.get(Calendar.YEAR) + ".xml?apikey=" + apiKey + "&lang=de";
			DiaryFetcher diaryFetcher = new DiaryFetcher();
			try {
				// If an IOException occurs, diaryEntries keeps its previous list, and the
				// fetcher's response code decides what happens next.
				diaryEntries = diaryFetcher.fetchDiary(url, userName, password, getActivity());
			} catch (IOException e) {
				e.printStackTrace();
			}
			responseCode = diaryFetcher.responseCode;
			responseMessage = diaryFetcher.responseMessage;
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			loading = false;
			if (progressDialog != null)
				progressDialog.dismiss();
			// The fragment may have been detached while the task ran; without an activity, neither
			// the dialog nor getResources in showDay can work.
			if (getActivity() == null)
				return;
			if (responseCode != 200) {
				// After an error the list is emptied, so showDay draws an empty day with zero
				// totals under the error dialog.
				diaryEntries.clear();
				dialog = new ErrorDialogHelper().showError(getActivity(), responseCode, responseMessage);
			}
			showDay();
		}
	}

	/** Moves entry params[0] to the epoch seconds params[1], then reloads the day. */
	private class MoveEntryTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			DiaryFetcher diaryFetcher = new DiaryFetcher();
			try {
				diaryFetcher.sendRequest(ApiConfig.diaryBaseUrl + "edit_" + params[0] + ".xml?apikey=" + apiKey
						+ "&timestamp=" + params[1], userName, password, getActivity());
			} catch (IOException e) {
				e.printStackTrace();
			}
			responseCode = diaryFetcher.responseCode;
			responseMessage = diaryFetcher.responseMessage;
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null)
				return;
			// The day is reloaded only after a successful move and only when no other load is
			// running, so the moved entry shows up in its new slot.
			if (responseCode != 200)
				dialog = new ErrorDialogHelper().showError(getActivity(), responseCode, responseMessage);
			else if (!loading)
				new LoadDayTask().execute();
		}
	}
}
