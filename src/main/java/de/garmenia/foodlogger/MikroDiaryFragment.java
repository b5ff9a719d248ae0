/*
 * Shows one diary day's nutrient values as a fixed table of TextViews, with a spinner that
 * switches between several stored value groups. onCreate creates two value holders and fills them
 * once from the arguments Bundle through restoreState: productNutrients from the "sd_" keys, and
 * mealNutrients from six prefixed key groups (sm, sm2, sn, sn2, se, se2). onCreateView picks the
 * spinner entries from the "fddb_group_diary" preference and installs a listener that maps each
 * position to one of seven display methods. Every display method writes the same views, so
 * whichever ran last decides what is visible. A progress dialog dismissed in onDetach is flagged
 * as pending and can be reopened in onActivityCreated.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A retained fragment: its fields keep their values across activity recreation, and all value
 * views are looked up through the hosting activity rather than through rootView.
 */
public class MikroDiaryFragment extends Fragment {

	/**
	 * One complete set of nutrient values, filled from the "sd_" keys by restoreState and shown by
	 * showProductValues, which is spinner position 0 under both groupings. It is created anew in
	 * onCreate, so it is null until onCreate has run.
	 */
	public Fragment_Diary.DiaryFilter productNutrients;
	/**
	 * Six prefixed groups of the same nutrients (sm, sm2, sn, sn2, se, se2) in one object. Each
	 * group is filled from the keys with the matching prefix and shown by the display method of
	 * the same name. Under grouping "1" the spinner reaches all six groups; under "0" it reaches
	 * only sm, sn and se.
	 */
	public Fragment_Diary.DiaryState mealNutrients;
	// Angezeigtes Datum
	private String dateValue;
	/**
	 * Root of the inflated layout from onCreateView; the display methods do not read it and find
	 * their views through getActivity() instead.
	 */
	private View rootView;
	// Variablen fuer Progress-Dialog
	private ProgressDialog progressDialog;
	// Handler fuer Progress-Dialog
	private final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.arg1) {
				default:
					return;
			}
		}
	};
	/**
	 * Title and message passed to ProgressDialog.show when onActivityCreated reopens a pending
	 * dialog; both start as empty strings.
	 */
	public String progressMessage = "";
	public String progressTitle = "";
	/**
	 * First gate for reopening the progress dialog in onActivityCreated; while it is false, a
	 * dialog flagged as pending stays closed.
	 */
	private boolean showDialogOnCreate = false;
	/**
	 * Set by onDetach only when it dismisses a progress dialog that was still showing. Cleared by
	 * onActivityCreated right after reopening it, so one interruption leads to at most one
	 * reopening.
	 */
	private boolean dialogPending = false;
	/**
	 * Closed in onPause if it is showing; it is not marked pending like the progress dialog, so it
	 * is not reopened later.
	 */
	private AlertDialog alertDialog;
	/**
	 * Static, so this value and the two below are shared by every instance of the fragment and are
	 * overwritten by each call to onCreate.
	 */
	private static String builtInValue;
	private static String autoModeFive;
	private static String autoModeSix;

	/**
	 * Requires an attached activity whose view tree contains every id used below, because each
	 * lookup goes through getActivity().findViewById. Water is divided by 1000 and shown in litres
	 * with two decimals, so 1500 becomes 1.50 l. Cholesterol keeps its value and is labelled mg,
	 * and salt and amount are labelled g.
	 */
	void showProductValues() {
		/*
		 * Eine Methode, welche die Naehrwerte aus productNutrients anzeigt
		 */
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);

		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(productNutrients.kcal, 0));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(productNutrients.kj, 0));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(productNutrients.protein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(productNutrients.carbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(productNutrients.sugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(productNutrients.fat, 1) + " g");
		// BE
		float be;
		// The "be_type" preference sets the grams of carbohydrate per BE. A missing key reads as
		// "0", which uses 12 g; any other stored string takes the else branch, which uses 10 g.
		// Example: 60 g carbs give 5.00 under "0" and 6.00 otherwise, shown with two decimals.
		if (sp.getString("be_type", "0").equals("0")) {
			be = productNutrients.carbs / 12;
		} else {
			// The FPE value computed right after this block weights protein by 4.1 and fat by 9.3
			// and divides the sum by 100. For 20 g protein and 10 g fat this gives (82 + 93) / 100
			// = 1.75. It does not depend on the be_type setting.
			be = productNutrients.carbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (productNutrients.protein * 4.1f + productNutrients.fat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(productNutrients.fiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(productNutrients.water / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(productNutrients.alcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(productNutrients.cholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(productNutrients.salt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(productNutrients.amount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// The background is reset before the thresholds are checked. A density of zero or below
		// therefore leaves it transparent instead of keeping the colour set by the display method
		// that ran before this one.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// Colour bands: above 0 up to 1.5 kcal/g uses the green theme attribute, above 1.5 up to
		// 2.4 yellow, and above 2.4 red. Each upper bound is inclusive, so exactly 1.5 is still
		// green. Example: 2.0 kcal/g falls in the yellow band.
		if (productNutrients.energyDensity > 0 && productNutrients.energyDensity <= 1.5) {
			// The colour is resolved from a theme attribute with the activity as context, not from
			// a fixed colour value.
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (productNutrients.energyDensity > 1.5 && productNutrients.energyDensity <= 2.4f) {
			// Reached only for densities above 1.5; for example 1.8 kcal/g lands here.
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (productNutrients.energyDensity > 2.4f) {
			// Everything above 2.4 gets the red attribute, with no upper limit; 3.5 kcal/g and 9
			// kcal/g look the same.
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// The text is written after the colour decision and always uses one decimal with "kcal/g",
		// even when the background stayed transparent.
		ampelFarbe.setText(NutritionPrefs.formatFloat(productNutrients.energyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// Values above 1 are labelled mg as they are. Values of 1 or less are multiplied by 1000
		// and labelled µg. Example: 3.4 stays 3.4 mg, and 0.25 becomes 250 with the µg unit. The
		// test is strict, so exactly 1 is shown as 1000 µg, not 1 mg.
		if (productNutrients.iron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(productNutrients.iron, 1) + " mg");
		} else {
			// Zero and negative values also take this branch, so an iron value of 0 is shown as 0
			// µg.
			Eisen_TextView.setText(NutritionPrefs.formatFloat(productNutrients.iron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		// Same mg/µg switch as iron: a calcium value of 120 is shown in mg, and 0.8 is shown as
		// 800 µg.
		if (productNutrients.calcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(productNutrients.calcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(productNutrients.calcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		// The unit is chosen per value, not for the whole table, so magnesium can appear in mg
		// while another row of the same table appears in µg.
		if (productNutrients.magnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(productNutrients.magnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(productNutrients.magnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		// The unit changes sharply at 1: zinc of 1.01 is shown as 1.0 mg, while 0.99 is shown as
		// 990 µg.
		if (productNutrients.zinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(productNutrients.zinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(productNutrients.zinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		// Scaling small values keeps them readable at one decimal place. Copper of 0.05 would
		// round to 0.1 or 0.0 in mg, but it is shown as 50 µg.
		if (productNutrients.copper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(productNutrients.copper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(productNutrients.copper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		// Sulfur follows the same rule; a value of 0.4 is shown as 400 µg.
		if (productNutrients.sulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(productNutrients.sulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(productNutrients.sulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		// Manganese of 2.3 stays in mg; 0.7 becomes 700 µg.
		if (productNutrients.manganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(productNutrients.manganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(productNutrients.manganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		// Chloride uses the chlorine field and the same switch at 1.
		if (productNutrients.chlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(productNutrients.chlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(productNutrients.chlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		// Fluorine values of 1 or below, such as 0.6, are shown as 600 µg.
		if (productNutrients.fluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(productNutrients.fluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(productNutrients.fluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		// Potassium above 1, for example 350, is shown as 350.0 mg without conversion.
		if (productNutrients.potassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(productNutrients.potassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(productNutrients.potassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		// Phosphorus uses the same strict "greater than 1" test as the other minerals.
		if (productNutrients.phosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(productNutrients.phosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(productNutrients.phosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		// Iodine below 1, for example 0.15, becomes 150 µg.
		if (productNutrients.iodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(productNutrients.iodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(productNutrients.iodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The vitamins use the same switch as the minerals. Vitamin A of 0.6 is shown as 600 µg,
		// and 1.2 as 1.2 mg.
		if (productNutrients.vitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		// Vitamin B1 of 0.9 is shown as 900 µg because it does not exceed 1.
		if (productNutrients.vitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		// Vitamin B2 is handled like B1; 1.4 stays in mg.
		if (productNutrients.vitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		// Vitamin B6 of 0.3 becomes 300 µg.
		if (productNutrients.vitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		// Vitamin B12 uses the same factor of 1000; 0.002 becomes 2 µg.
		if (productNutrients.vitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		// Vitamin C above 1, such as 45, is shown directly in mg.
		if (productNutrients.vitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		// Vitamin D of 0.005 becomes 5 µg.
		if (productNutrients.vitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Vitamin E is the last row; the method ends without returning anything, and the views
		// keep these texts until another display method overwrites them.
		if (productNutrients.vitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(productNutrients.vitaminE * 1000, 1) + " \u00B5g");
		}

	}

	/**
	 * Reads every value by a fixed key and overwrites both holders. The number after each prefix
	 * is a field slot, the same for all seven prefixes: 0 kcal, 1 kJ, 2 carbs, 3 protein, 4 fat, 5
	 * alcohol, 6 extra, 7 fiber, 8 sugar, 9 water, 10 to 17 vitamins A to E, 18 to 30 minerals, 31
	 * energy density, 32 amount, 33 salt, 34 cholesterol. Bundle.getFloat returns 0 for a missing
	 * key.
	 */
	void restoreState(Bundle savedInstanceState) {
		/*
		 * Eine Methode, welche die Variablen des Fragmentes aus einem Bundle
		 * uebernimmt
		 */
		dateValue = savedInstanceState.getString("dateField");
		// Both holders must exist and the Bundle must be non-null, because both are used directly.
		// onCreate meets this by creating the holders first and passing getArguments(). The date
		// string read just above is shown unchanged by every display method.
		productNutrients.kcal = savedInstanceState.getFloat("sd_0");
		productNutrients.kj = savedInstanceState.getFloat("sd_1");
		productNutrients.carbs = savedInstanceState.getFloat("sd_2");
		productNutrients.protein = savedInstanceState.getFloat("sd_3");
		productNutrients.fat = savedInstanceState.getFloat("sd_4");
		productNutrients.alcohol = savedInstanceState.getFloat("sd_5");
		productNutrients.extra = savedInstanceState.getFloat("sd_6");
		productNutrients.fiber = savedInstanceState.getFloat("sd_7");
		productNutrients.sugar = savedInstanceState.getFloat("sd_8");
		productNutrients.water = savedInstanceState.getFloat("sd_9");
		productNutrients.vitaminA = savedInstanceState.getFloat("sd_10");
		productNutrients.vitaminB1 = savedInstanceState.getFloat("sd_11");
		productNutrients.vitaminB2 = savedInstanceState.getFloat("sd_12");
		productNutrients.vitaminB6 = savedInstanceState.getFloat("sd_13");
		productNutrients.vitaminB12 = savedInstanceState.getFloat("sd_14");
		productNutrients.vitaminC = savedInstanceState.getFloat("sd_15");
		productNutrients.vitaminD = savedInstanceState.getFloat("sd_16");
		productNutrients.vitaminE = savedInstanceState.getFloat("sd_17");
		productNutrients.iron = savedInstanceState.getFloat("sd_18");
		productNutrients.calcium = savedInstanceState.getFloat("sd_19");
		productNutrients.magnesium = savedInstanceState.getFloat("sd_20");
		productNutrients.extraMineral = savedInstanceState.getFloat("sd_21");
		productNutrients.zinc = savedInstanceState.getFloat("sd_22");
		productNutrients.copper = savedInstanceState.getFloat("sd_23");
		productNutrients.sulfur = savedInstanceState.getFloat("sd_24");
		productNutrients.manganese = savedInstanceState.getFloat("sd_25");
		productNutrients.chlorine = savedInstanceState.getFloat("sd_26");
		productNutrients.fluorine = savedInstanceState.getFloat("sd_27");
		productNutrients.potassium = savedInstanceState.getFloat("sd_28");
		productNutrients.phosphorus = savedInstanceState.getFloat("sd_29");
		productNutrients.iodine = savedInstanceState.getFloat("sd_30");
		// Slot 31 is read as a stored value and is not recomputed from kcal and amount, so the
		// colour band reflects whatever value was put into the arguments.
		productNutrients.energyDensity = savedInstanceState.getFloat("sd_31");
		// Slot 32, the amount, is shown in grams by the display methods.
		productNutrients.amount = savedInstanceState.getFloat("sd_32");
		productNutrients.salt = savedInstanceState.getFloat("sd_33");
		productNutrients.cholesterol = savedInstanceState.getFloat("sd_34");

		// The sm group uses the same slot numbers, keys "sm_0" to "sm_34".
		mealNutrients.smKcal = savedInstanceState.getFloat("sm_0");
		mealNutrients.smKj = savedInstanceState.getFloat("sm_1");
		mealNutrients.smCarbs = savedInstanceState.getFloat("sm_2");
		mealNutrients.smProtein = savedInstanceState.getFloat("sm_3");
		mealNutrients.smFat = savedInstanceState.getFloat("sm_4");
		mealNutrients.smAlcohol = savedInstanceState.getFloat("sm_5");
		mealNutrients.smExtra = savedInstanceState.getFloat("sm_6");
		mealNutrients.smFiber = savedInstanceState.getFloat("sm_7");
		mealNutrients.smSugar = savedInstanceState.getFloat("sm_8");
		mealNutrients.smWater = savedInstanceState.getFloat("sm_9");
		mealNutrients.smVitaminA = savedInstanceState.getFloat("sm_10");
		mealNutrients.smVitaminB1 = savedInstanceState.getFloat("sm_11");
		mealNutrients.smVitaminB2 = savedInstanceState.getFloat("sm_12");
		mealNutrients.smVitaminB6 = savedInstanceState.getFloat("sm_13");
		mealNutrients.smVitaminB12 = savedInstanceState.getFloat("sm_14");
		mealNutrients.smVitaminC = savedInstanceState.getFloat("sm_15");
		mealNutrients.smVitaminD = savedInstanceState.getFloat("sm_16");
		mealNutrients.smVitaminE = savedInstanceState.getFloat("sm_17");
		mealNutrients.smIron = savedInstanceState.getFloat("sm_18");
		mealNutrients.smCalcium = savedInstanceState.getFloat("sm_19");
		mealNutrients.smMagnesium = savedInstanceState.getFloat("sm_20");
		mealNutrients.smExtraMineral = savedInstanceState.getFloat("sm_21");
		mealNutrients.smZinc = savedInstanceState.getFloat("sm_22");
		mealNutrients.smCopper = savedInstanceState.getFloat("sm_23");
		mealNutrients.smSulfur = savedInstanceState.getFloat("sm_24");
		mealNutrients.smManganese = savedInstanceState.getFloat("sm_25");
		mealNutrients.smChlorine = savedInstanceState.getFloat("sm_26");
		mealNutrients.smFluorine = savedInstanceState.getFloat("sm_27");
		mealNutrients.smPotassium = savedInstanceState.getFloat("sm_28");
		mealNutrients.smPhosphorus = savedInstanceState.getFloat("sm_29");
		mealNutrients.smIodine = savedInstanceState.getFloat("sm_30");
		mealNutrients.smEnergyDensity = savedInstanceState.getFloat("sm_31");
		mealNutrients.smAmount = savedInstanceState.getFloat("sm_32");
		mealNutrients.smSalt = savedInstanceState.getFloat("sm_33");
		mealNutrients.smCholesterol = savedInstanceState.getFloat("sm_34");

		// The sm2 group, keys "sm2_0" to "sm2_34". The spinner reaches it only under grouping "1",
		// at position 2.
		mealNutrients.sm2Kcal = savedInstanceState.getFloat("sm2_0");
		mealNutrients.sm2Kj = savedInstanceState.getFloat("sm2_1");
		mealNutrients.sm2Carbs = savedInstanceState.getFloat("sm2_2");
		mealNutrients.sm2Protein = savedInstanceState.getFloat("sm2_3");
		mealNutrients.sm2Fat = savedInstanceState.getFloat("sm2_4");
		mealNutrients.sm2Alcohol = savedInstanceState.getFloat("sm2_5");
		mealNutrients.sm2Extra = savedInstanceState.getFloat("sm2_6");
		mealNutrients.sm2Fiber = savedInstanceState.getFloat("sm2_7");
		mealNutrients.sm2Sugar = savedInstanceState.getFloat("sm2_8");
		mealNutrients.sm2Water = savedInstanceState.getFloat("sm2_9");
		mealNutrients.sm2VitaminA = savedInstanceState.getFloat("sm2_10");
		mealNutrients.sm2VitaminB1 = savedInstanceState.getFloat("sm2_11");
		mealNutrients.sm2VitaminB2 = savedInstanceState.getFloat("sm2_12");
		mealNutrients.sm2VitaminB6 = savedInstanceState.getFloat("sm2_13");
		mealNutrients.sm2VitaminB12 = savedInstanceState.getFloat("sm2_14");
		mealNutrients.sm2VitaminC = savedInstanceState.getFloat("sm2_15");
		mealNutrients.sm2VitaminD = savedInstanceState.getFloat("sm2_16");
		mealNutrients.sm2VitaminE = savedInstanceState.getFloat("sm2_17");
		mealNutrients.sm2Iron = savedInstanceState.getFloat("sm2_18");
		mealNutrients.sm2Calcium = savedInstanceState.getFloat("sm2_19");
		mealNutrients.sm2Magnesium = savedInstanceState.getFloat("sm2_20");
		mealNutrients.sm2ExtraMineral = savedInstanceState.getFloat("sm2_21");
		mealNutrients.sm2Zinc = savedInstanceState.getFloat("sm2_22");
		mealNutrients.sm2Copper = savedInstanceState.getFloat("sm2_23");
		mealNutrients.sm2Sulfur = savedInstanceState.getFloat("sm2_24");
		mealNutrients.sm2Manganese = savedInstanceState.getFloat("sm2_25");
		mealNutrients.sm2Chlorine = savedInstanceState.getFloat("sm2_26");
		mealNutrients.sm2Fluorine = savedInstanceState.getFloat("sm2_27");
		mealNutrients.sm2Potassium = savedInstanceState.getFloat("sm2_28");
		mealNutrients.sm2Phosphorus = savedInstanceState.getFloat("sm2_29");
		mealNutrients.sm2Iodine = savedInstanceState.getFloat("sm2_30");
		mealNutrients.sm2EnergyDensity = savedInstanceState.getFloat("sm2_31");
		mealNutrients.sm2Amount = savedInstanceState.getFloat("sm2_32");
		mealNutrients.sm2Salt = savedInstanceState.getFloat("sm2_33");
		mealNutrients.sm2Cholesterol = savedInstanceState.getFloat("sm2_34");

		// The sn group, keys "sn_0" to "sn_34". The spinner reaches it at position 2 under "0" and
		// at position 3 under "1".
		mealNutrients.snKcal = savedInstanceState.getFloat("sn_0");
		mealNutrients.snKj = savedInstanceState.getFloat("sn_1");
		mealNutrients.snCarbs = savedInstanceState.getFloat("sn_2");
		mealNutrients.snProtein = savedInstanceState.getFloat("sn_3");
		mealNutrients.snFat = savedInstanceState.getFloat("sn_4");
		mealNutrients.snAlcohol = savedInstanceState.getFloat("sn_5");
		mealNutrients.snExtra = savedInstanceState.getFloat("sn_6");
		mealNutrients.snFiber = savedInstanceState.getFloat("sn_7");
		mealNutrients.snSugar = savedInstanceState.getFloat("sn_8");
		mealNutrients.snWater = savedInstanceState.getFloat("sn_9");
		mealNutrients.snVitaminA = savedInstanceState.getFloat("sn_10");
		mealNutrients.snVitaminB1 = savedInstanceState.getFloat("sn_11");
		mealNutrients.snVitaminB2 = savedInstanceState.getFloat("sn_12");
		mealNutrients.snVitaminB6 = savedInstanceState.getFloat("sn_13");
		mealNutrients.snVitaminB12 = savedInstanceState.getFloat("sn_14");
		mealNutrients.snVitaminC = savedInstanceState.getFloat("sn_15");
		mealNutrients.snVitaminD = savedInstanceState.getFloat("sn_16");
		mealNutrients.snVitaminE = savedInstanceState.getFloat("sn_17");
		mealNutrients.snIron = savedInstanceState.getFloat("sn_18");
		mealNutrients.snCalcium = savedInstanceState.getFloat("sn_19");
		mealNutrients.snMagnesium = savedInstanceState.getFloat("sn_20");
		mealNutrients.snExtraMineral = savedInstanceState.getFloat("sn_21");
		mealNutrients.snZinc = savedInstanceState.getFloat("sn_22");
		mealNutrients.snCopper = savedInstanceState.getFloat("sn_23");
		mealNutrients.snSulfur = savedInstanceState.getFloat("sn_24");
		mealNutrients.snManganese = savedInstanceState.getFloat("sn_25");
		mealNutrients.snChlorine = savedInstanceState.getFloat("sn_26");
		mealNutrients.snFluorine = savedInstanceState.getFloat("sn_27");
		mealNutrients.snPotassium = savedInstanceState.getFloat("sn_28");
		mealNutrients.snPhosphorus = savedInstanceState.getFloat("sn_29");
		mealNutrients.snIodine = savedInstanceState.getFloat("sn_30");
		mealNutrients.snEnergyDensity = savedInstanceState.getFloat("sn_31");
		mealNutrients.snAmount = savedInstanceState.getFloat("sn_32");
		mealNutrients.snSalt = savedInstanceState.getFloat("sn_33");
		mealNutrients.snCholesterol = savedInstanceState.getFloat("sn_34");

		// The sn2 group, keys "sn2_0" to "sn2_34". The spinner reaches it only under grouping "1",
		// at position 4.
		mealNutrients.sn2Kcal = savedInstanceState.getFloat("sn2_0");
		mealNutrients.sn2Kj = savedInstanceState.getFloat("sn2_1");
		mealNutrients.sn2Carbs = savedInstanceState.getFloat("sn2_2");
		mealNutrients.sn2Protein = savedInstanceState.getFloat("sn2_3");
		mealNutrients.sn2Fat = savedInstanceState.getFloat("sn2_4");
		mealNutrients.sn2Alcohol = savedInstanceState.getFloat("sn2_5");
		mealNutrients.sn2Extra = savedInstanceState.getFloat("sn2_6");
		mealNutrients.sn2Fiber = savedInstanceState.getFloat("sn2_7");
		mealNutrients.sn2Sugar = savedInstanceState.getFloat("sn2_8");
		mealNutrients.sn2Water = savedInstanceState.getFloat("sn2_9");
		mealNutrients.sn2VitaminA = savedInstanceState.getFloat("sn2_10");
		mealNutrients.sn2VitaminB1 = savedInstanceState.getFloat("sn2_11");
		mealNutrients.sn2VitaminB2 = savedInstanceState.getFloat("sn2_12");
		mealNutrients.sn2VitaminB6 = savedInstanceState.getFloat("sn2_13");
		mealNutrients.sn2VitaminB12 = savedInstanceState.getFloat("sn2_14");
		mealNutrients.sn2VitaminC = savedInstanceState.getFloat("sn2_15");
		mealNutrients.sn2VitaminD = savedInstanceState.getFloat("sn2_16");
		mealNutrients.sn2VitaminE = savedInstanceState.getFloat("sn2_17");
		mealNutrients.sn2Iron = savedInstanceState.getFloat("sn2_18");
		mealNutrients.sn2Calcium = savedInstanceState.getFloat("sn2_19");
		mealNutrients.sn2Magnesium = savedInstanceState.getFloat("sn2_20");
		mealNutrients.sn2ExtraMineral = savedInstanceState.getFloat("sn2_21");
		mealNutrients.sn2Zinc = savedInstanceState.getFloat("sn2_22");
		mealNutrients.sn2Copper = savedInstanceState.getFloat("sn2_23");
		mealNutrients.sn2Sulfur = savedInstanceState.getFloat("sn2_24");
		mealNutrients.sn2Manganese = savedInstanceState.getFloat("sn2_25");
		mealNutrients.sn2Chlorine = savedInstanceState.getFloat("sn2_26");
		mealNutrients.sn2Fluorine = savedInstanceState.getFloat("sn2_27");
		mealNutrients.sn2Potassium = savedInstanceState.getFloat("sn2_28");
		mealNutrients.sn2Phosphorus = savedInstanceState.getFloat("sn2_29");
		mealNutrients.sn2Iodine = savedInstanceState.getFloat("sn2_30");
		mealNutrients.sn2EnergyDensity = savedInstanceState.getFloat("sn2_31");
		mealNutrients.sn2Amount = savedInstanceState.getFloat("sn2_32");
		mealNutrients.sn2Salt = savedInstanceState.getFloat("sn2_33");
		mealNutrients.sn2Cholesterol = savedInstanceState.getFloat("sn2_34");

		// The se group, keys "se_0" to "se_34". The spinner reaches it at position 3 under "0" and
		// at position 5 under "1".
		mealNutrients.seKcal = savedInstanceState.getFloat("se_0");
		mealNutrients.seKj = savedInstanceState.getFloat("se_1");
		mealNutrients.seCarbs = savedInstanceState.getFloat("se_2");
		mealNutrients.seProtein = savedInstanceState.getFloat("se_3");
		mealNutrients.seFat = savedInstanceState.getFloat("se_4");
		mealNutrients.seAlcohol = savedInstanceState.getFloat("se_5");
		mealNutrients.seExtra = savedInstanceState.getFloat("se_6");
		mealNutrients.seFiber = savedInstanceState.getFloat("se_7");
		mealNutrients.seSugar = savedInstanceState.getFloat("se_8");
		mealNutrients.seWater = savedInstanceState.getFloat("se_9");
		mealNutrients.seVitaminA = savedInstanceState.getFloat("se_10");
		mealNutrients.seVitaminB1 = savedInstanceState.getFloat("se_11");
		mealNutrients.seVitaminB2 = savedInstanceState.getFloat("se_12");
		mealNutrients.seVitaminB6 = savedInstanceState.getFloat("se_13");
		mealNutrients.seVitaminB12 = savedInstanceState.getFloat("se_14");
		mealNutrients.seVitaminC = savedInstanceState.getFloat("se_15");
		mealNutrients.seVitaminD = savedInstanceState.getFloat("se_16");
		mealNutrients.seVitaminE = savedInstanceState.getFloat("se_17");
		mealNutrients.seIron = savedInstanceState.getFloat("se_18");
		mealNutrients.seCalcium = savedInstanceState.getFloat("se_19");
		mealNutrients.seMagnesium = savedInstanceState.getFloat("se_20");
		mealNutrients.seExtraMineral = savedInstanceState.getFloat("se_21");
		mealNutrients.seZinc = savedInstanceState.getFloat("se_22");
		mealNutrients.seCopper = savedInstanceState.getFloat("se_23");
		mealNutrients.seSulfur = savedInstanceState.getFloat("se_24");
		mealNutrients.seManganese = savedInstanceState.getFloat("se_25");
		mealNutrients.seChlorine = savedInstanceState.getFloat("se_26");
		mealNutrients.seFluorine = savedInstanceState.getFloat("se_27");
		mealNutrients.sePotassium = savedInstanceState.getFloat("se_28");
		mealNutrients.sePhosphorus = savedInstanceState.getFloat("se_29");
		mealNutrients.seIodine = savedInstanceState.getFloat("se_30");
		mealNutrients.seEnergyDensity = savedInstanceState.getFloat("se_31");
		mealNutrients.seAmount = savedInstanceState.getFloat("se_32");
		mealNutrients.seSalt = savedInstanceState.getFloat("se_33");
		mealNutrients.seCholesterol = savedInstanceState.getFloat("se_34");

		// The se2 group, keys "se2_0" to "se2_34". The spinner reaches it only under grouping "1",
		// at position 6.
		mealNutrients.se2Kcal = savedInstanceState.getFloat("se2_0");
		mealNutrients.se2Kj = savedInstanceState.getFloat("se2_1");
		mealNutrients.se2Carbs = savedInstanceState.getFloat("se2_2");
		mealNutrients.se2Protein = savedInstanceState.getFloat("se2_3");
		mealNutrients.se2Fat = savedInstanceState.getFloat("se2_4");
		mealNutrients.se2Alcohol = savedInstanceState.getFloat("se2_5");
		mealNutrients.se2Extra = savedInstanceState.getFloat("se2_6");
		mealNutrients.se2Fiber = savedInstanceState.getFloat("se2_7");
		mealNutrients.se2Sugar = savedInstanceState.getFloat("se2_8");
		mealNutrients.se2Water = savedInstanceState.getFloat("se2_9");
		mealNutrients.se2VitaminA = savedInstanceState.getFloat("se2_10");
		mealNutrients.se2VitaminB1 = savedInstanceState.getFloat("se2_11");
		mealNutrients.se2VitaminB2 = savedInstanceState.getFloat("se2_12");
		mealNutrients.se2VitaminB6 = savedInstanceState.getFloat("se2_13");
		mealNutrients.se2VitaminB12 = savedInstanceState.getFloat("se2_14");
		mealNutrients.se2VitaminC = savedInstanceState.getFloat("se2_15");
		mealNutrients.se2VitaminD = savedInstanceState.getFloat("se2_16");
		mealNutrients.se2VitaminE = savedInstanceState.getFloat("se2_17");
		mealNutrients.se2Iron = savedInstanceState.getFloat("se2_18");
		mealNutrients.se2Calcium = savedInstanceState.getFloat("se2_19");
		mealNutrients.se2Magnesium = savedInstanceState.getFloat("se2_20");
		mealNutrients.se2ExtraMineral = savedInstanceState.getFloat("se2_21");
		mealNutrients.se2Zinc = savedInstanceState.getFloat("se2_22");
		mealNutrients.se2Copper = savedInstanceState.getFloat("se2_23");
		mealNutrients.se2Sulfur = savedInstanceState.getFloat("se2_24");
		mealNutrients.se2Manganese = savedInstanceState.getFloat("se2_25");
		mealNutrients.se2Chlorine = savedInstanceState.getFloat("se2_26");
		mealNutrients.se2Fluorine = savedInstanceState.getFloat("se2_27");
		mealNutrients.se2Potassium = savedInstanceState.getFloat("se2_28");
		mealNutrients.se2Phosphorus = savedInstanceState.getFloat("se2_29");
		mealNutrients.se2Iodine = savedInstanceState.getFloat("se2_30");
		mealNutrients.se2EnergyDensity = savedInstanceState.getFloat("se2_31");
		mealNutrients.se2Amount = savedInstanceState.getFloat("se2_32");
		mealNutrients.se2Salt = savedInstanceState.getFloat("se2_33");
		// Slot 34 is the last for every prefix. Adding a nutrient means a new slot under all seven
		// prefixes here, and matching keys wherever the arguments Bundle is built.
		mealNutrients.se2Cholesterol = savedInstanceState.getFloat("se2_34");
	}

	/**
	 * Fills the same views as showProductValues from the sm group of mealNutrients. It is spinner
	 * position 1 under both groupings. The formatting rules, unit switches and colour bands are
	 * the same as in showProductValues.
	 */
	void showSmValues() {
		// The preferences are read again on every call, so a change of "be_type" takes effect at
		// the next spinner selection without recreating the fragment.
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);

		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smKcal, 0));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smKj, 0));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smProtein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smCarbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smSugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smFat, 1) + " g");
		// BE
		float be;
		// BE for the sm group: 36 g carbs give 3.00 under "0" and 3.60 otherwise.
		if (sp.getString("be_type", "0").equals("0")) {
			be = mealNutrients.smCarbs / 12;
		} else {
			// Non-"0" setting: 10 g of carbohydrate per BE, so every other stored string behaves
			// like the second option.
			be = mealNutrients.smCarbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (mealNutrients.smProtein * 4.1f + mealNutrients.smFat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smFiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smWater / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smAlcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smCholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smSalt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(mealNutrients.smAmount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// Without this reset, a colour left by the group shown before would remain whenever this
		// group's density is 0 or below.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// Same bands as for the product values; an sm density of 1.2 kcal/g gets the green
		// attribute, 2.4 the yellow one.
		if (mealNutrients.smEnergyDensity > 0 && mealNutrients.smEnergyDensity <= 1.5) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (mealNutrients.smEnergyDensity > 1.5 && mealNutrients.smEnergyDensity <= 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (mealNutrients.smEnergyDensity > 2.4f) {
			// Only densities strictly above 2.4 reach the red attribute.
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// The density text is always written, so an empty group shows 0.0 kcal/g with a
		// transparent background.
		ampelFarbe.setText(NutritionPrefs.formatFloat(mealNutrients.smEnergyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// The sm minerals use the same switch at 1: sm iron of 12 is shown as 12.0 mg, and 0.5 as
		// 500 µg.
		if (mealNutrients.smIron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smIron, 1) + " mg");
		} else {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smIron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		// Calcium for this group follows the same strict test; 1.0 exactly becomes 1000 µg.
		if (mealNutrients.smCalcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smCalcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smCalcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		if (mealNutrients.smMagnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smMagnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smMagnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		// Zinc below 1 is multiplied by 1000 before formatting, so 0.08 shows as 80 µg.
		if (mealNutrients.smZinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smZinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smZinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		if (mealNutrients.smCopper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smCopper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smCopper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		if (mealNutrients.smSulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smSulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smSulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		if (mealNutrients.smManganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smManganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smManganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		if (mealNutrients.smChlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smChlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smChlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		if (mealNutrients.smFluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smFluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smFluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		// Potassium amounts are usually large, so they take the mg branch; 0.9 would still switch
		// to µg.
		if (mealNutrients.smPotassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smPotassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smPotassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		if (mealNutrients.smPhosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smPhosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smPhosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		if (mealNutrients.smIodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smIodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smIodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The vitamin rows of the sm group use the same rule as its minerals; vitamin A of 0.3
		// becomes 300 µg.
		if (mealNutrients.smVitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		if (mealNutrients.smVitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		if (mealNutrients.smVitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		if (mealNutrients.smVitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		if (mealNutrients.smVitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		// Vitamin C of 60 for this group stays 60.0 mg.
		if (mealNutrients.smVitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		if (mealNutrients.smVitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Last row of the sm group; afterwards the views hold sm values until another selection
		// overwrites them.
		if (mealNutrients.smVitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.smVitaminE * 1000, 1) + " \u00B5g");
		}
	}

	/**
	 * Reads the sn group of mealNutrients. It is spinner position 2 in the daytime list and
	 * position 3 in the mealtime list; apart from the source fields it matches showSmValues.
	 */
	void showSnValues() {
		/*
		* Eine Methode, die alle Werte aus einem Mahlzeitbericht anzeigt
		* */
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);

		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snKcal, 0));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snKj, 0));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snProtein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snCarbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snSugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snFat, 1) + " g");
		// BE
		float be;
		// BE for the sn group: 48 g carbs give 4.00 under "0" and 4.80 otherwise.
		if (sp.getString("be_type", "0").equals("0")) {
			be = mealNutrients.snCarbs / 12;
		} else {
			// Any be_type other than "0" divides by 10 here as well.
			be = mealNutrients.snCarbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (mealNutrients.snProtein * 4.1f + mealNutrients.snFat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snFiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snWater / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snAlcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snCholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snSalt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(mealNutrients.snAmount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// Resetting the background first keeps a colour from the previously shown group from
		// sticking when this group has no density.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// sn density of 1.6 kcal/g lands in the yellow band, because it is above 1.5 and not above
		// 2.4.
		if (mealNutrients.snEnergyDensity > 0 && mealNutrients.snEnergyDensity <= 1.5) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (mealNutrients.snEnergyDensity > 1.5 && mealNutrients.snEnergyDensity <= 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (mealNutrients.snEnergyDensity > 2.4f) {
			// Red for any sn density above 2.4.
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// One decimal: a density of 2.45 is shown with one digit after the point, while its colour
		// was still chosen from the unrounded value.
		ampelFarbe.setText(NutritionPrefs.formatFloat(mealNutrients.snEnergyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// Minerals of the sn group use the same rule; iron of 0.6 is shown as 600 µg.
		if (mealNutrients.snIron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snIron, 1) + " mg");
		} else {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snIron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		if (mealNutrients.snCalcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snCalcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snCalcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		if (mealNutrients.snMagnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snMagnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snMagnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		// Zinc of 4.5 stays at 4.5 mg.
		if (mealNutrients.snZinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snZinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snZinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		if (mealNutrients.snCopper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snCopper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snCopper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		if (mealNutrients.snSulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snSulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snSulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		if (mealNutrients.snManganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snManganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snManganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		if (mealNutrients.snChlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snChlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snChlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		if (mealNutrients.snFluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snFluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snFluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		if (mealNutrients.snPotassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snPotassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snPotassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		if (mealNutrients.snPhosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snPhosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snPhosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		// Iodine of 0.09 becomes 90 µg.
		if (mealNutrients.snIodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snIodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snIodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The vitamin rows for sn follow the same switch; vitamin A of 1.1 stays in mg.
		if (mealNutrients.snVitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		if (mealNutrients.snVitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		if (mealNutrients.snVitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		if (mealNutrients.snVitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		if (mealNutrients.snVitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		if (mealNutrients.snVitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		if (mealNutrients.snVitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Final row of the sn display; vitamin E of 0.8 becomes 800 µg.
		if (mealNutrients.snVitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.snVitaminE * 1000, 1) + " \u00B5g");
		}
	}

	/**
	 * Reads the se group of mealNutrients. It is spinner position 3 under grouping "0" and
	 * position 5 under "1". kcal and kJ are shown without decimals, as in showProductValues.
	 */
	void showSeValues() {
		/*
		 * Eine Methode, welche die se-Werte anzeigt
		 */
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);

		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seKcal, 0));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seKj, 0));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seProtein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seCarbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seSugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seFat, 1) + " g");
		// BE
		float be;
		// BE for the se group: 24 g carbs give 2.00 under "0" and 2.40 otherwise.
		if (sp.getString("be_type", "0").equals("0")) {
			be = mealNutrients.seCarbs / 12;
		} else {
			be = mealNutrients.seCarbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (mealNutrients.seProtein * 4.1f + mealNutrients.seFat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seFiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seWater / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seAlcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seCholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seSalt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(mealNutrients.seAmount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// Reset first so that an se density of 0 or below leaves the field without a colour.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// se density of 0.9 kcal/g gets the green attribute; 0 itself is excluded by the "> 0"
		// test.
		if (mealNutrients.seEnergyDensity > 0 && mealNutrients.seEnergyDensity <= 1.5) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (mealNutrients.seEnergyDensity > 1.5 && mealNutrients.seEnergyDensity <= 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (mealNutrients.seEnergyDensity > 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// The text is set whatever band was chosen.
		ampelFarbe.setText(NutritionPrefs.formatFloat(mealNutrients.seEnergyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// Minerals of the se group switch units at 1; iron of 2 is shown as 2.0 mg.
		if (mealNutrients.seIron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seIron, 1) + " mg");
		} else {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seIron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		if (mealNutrients.seCalcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seCalcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seCalcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		if (mealNutrients.seMagnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seMagnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seMagnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		if (mealNutrients.seZinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seZinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seZinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		if (mealNutrients.seCopper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seCopper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seCopper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		// Sulfur of 0.2 becomes 200 µg.
		if (mealNutrients.seSulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seSulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seSulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		if (mealNutrients.seManganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seManganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seManganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		if (mealNutrients.seChlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seChlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seChlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		if (mealNutrients.seFluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seFluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seFluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		if (mealNutrients.sePotassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sePotassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sePotassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		if (mealNutrients.sePhosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sePhosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sePhosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		if (mealNutrients.seIodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seIodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seIodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The vitamin rows of the se group use the same rule; vitamin A of 0.45 becomes 450 µg.
		if (mealNutrients.seVitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		if (mealNutrients.seVitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		if (mealNutrients.seVitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		if (mealNutrients.seVitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		if (mealNutrients.seVitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		if (mealNutrients.seVitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		if (mealNutrients.seVitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Last row of the se display.
		if (mealNutrients.seVitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.seVitaminE * 1000, 1) + " \u00B5g");
		}
	}

	/**
	 * Reads the sm2 group, which the spinner reaches only under grouping "1", at position 2. Its
	 * kcal and kJ rows use one decimal place, where showProductValues, showSmValues, showSnValues,
	 * showSeValues and showSe2Values use none.
	 */
	void showSm2Values() {

		// The preferences are fetched again here for the be_type lookup below.
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);

		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Kcal, 1));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Kj, 1));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Protein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Carbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Sugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Fat, 1) + " g");
		// BE
		float be;
		// BE for the sm2 group: 30 g carbs give 2.50 under "0" and 3.00 otherwise.
		if (sp.getString("be_type", "0").equals("0")) {
			be = mealNutrients.sm2Carbs / 12;
		} else {
			be = mealNutrients.sm2Carbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (mealNutrients.sm2Protein * 4.1f + mealNutrients.sm2Fat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Fiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Water / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Alcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Cholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Salt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Amount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// Reset before choosing a band, as in the other display methods.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// sm2 density of 2.2 kcal/g lands in the yellow band.
		if (mealNutrients.sm2EnergyDensity > 0 && mealNutrients.sm2EnergyDensity <= 1.5) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (mealNutrients.sm2EnergyDensity > 1.5 && mealNutrients.sm2EnergyDensity <= 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (mealNutrients.sm2EnergyDensity > 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// The density keeps one decimal, like the other groups.
		ampelFarbe.setText(NutritionPrefs.formatFloat(mealNutrients.sm2EnergyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// Minerals of sm2 use the same switch at 1; iron of 0.35 becomes 350 µg.
		if (mealNutrients.sm2Iron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Iron, 1) + " mg");
		} else {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Iron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		if (mealNutrients.sm2Calcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Calcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Calcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		if (mealNutrients.sm2Magnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Magnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Magnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		if (mealNutrients.sm2Zinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Zinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Zinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		if (mealNutrients.sm2Copper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Copper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Copper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		if (mealNutrients.sm2Sulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Sulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Sulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		if (mealNutrients.sm2Manganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Manganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Manganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		if (mealNutrients.sm2Chlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Chlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Chlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		if (mealNutrients.sm2Fluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Fluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Fluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		// Potassium of 420 stays at 420.0 mg.
		if (mealNutrients.sm2Potassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Potassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Potassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		if (mealNutrients.sm2Phosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Phosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Phosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		if (mealNutrients.sm2Iodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Iodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2Iodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The sm2 vitamins follow the same rule; vitamin A of 0.7 becomes 700 µg.
		if (mealNutrients.sm2VitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		if (mealNutrients.sm2VitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		if (mealNutrients.sm2VitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		if (mealNutrients.sm2VitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		if (mealNutrients.sm2VitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		if (mealNutrients.sm2VitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		if (mealNutrients.sm2VitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Last row for sm2.
		if (mealNutrients.sm2VitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sm2VitaminE * 1000, 1) + " \u00B5g");
		}
	}

	/**
	 * Reads the sn2 group, which the spinner reaches only under grouping "1", at position 4. Like
	 * showSm2Values, it shows kcal and kJ with one decimal place.
	 */
	void showSn2Values() {
		// The preferences are read fresh for the be_type setting.
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);
		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Kcal, 1));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Kj, 1));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Protein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Carbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Sugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Fat, 1) + " g");
		// BE
		float be;
		// BE for sn2: 18 g carbs give 1.50 under "0" and 1.80 otherwise.
		if (sp.getString("be_type", "0").equals("0")) {
			be = mealNutrients.sn2Carbs / 12;
		} else {
			be = mealNutrients.sn2Carbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (mealNutrients.sn2Protein * 4.1f + mealNutrients.sn2Fat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Fiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Water / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Alcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Cholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Salt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Amount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// Reset first, so a group with density 0 shows no colour.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// sn2 density of exactly 2.4 is still yellow, because the yellow band includes its upper
		// bound.
		if (mealNutrients.sn2EnergyDensity > 0 && mealNutrients.sn2EnergyDensity <= 1.5) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (mealNutrients.sn2EnergyDensity > 1.5 && mealNutrients.sn2EnergyDensity <= 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (mealNutrients.sn2EnergyDensity > 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// Text with one decimal and the kcal/g unit.
		ampelFarbe.setText(NutritionPrefs.formatFloat(mealNutrients.sn2EnergyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// sn2 minerals use the same switch; iron of 1.5 stays in mg.
		if (mealNutrients.sn2Iron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Iron, 1) + " mg");
		} else {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Iron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		if (mealNutrients.sn2Calcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Calcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Calcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		if (mealNutrients.sn2Magnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Magnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Magnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		if (mealNutrients.sn2Zinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Zinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Zinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		if (mealNutrients.sn2Copper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Copper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Copper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		if (mealNutrients.sn2Sulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Sulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Sulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		if (mealNutrients.sn2Manganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Manganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Manganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		if (mealNutrients.sn2Chlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Chlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Chlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		if (mealNutrients.sn2Fluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Fluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Fluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		if (mealNutrients.sn2Potassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Potassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Potassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		if (mealNutrients.sn2Phosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Phosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Phosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		// Iodine of 0.12 becomes 120 µg.
		if (mealNutrients.sn2Iodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Iodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2Iodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The sn2 vitamins follow the same mg/µg rule.
		if (mealNutrients.sn2VitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		if (mealNutrients.sn2VitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		if (mealNutrients.sn2VitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		if (mealNutrients.sn2VitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		if (mealNutrients.sn2VitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		if (mealNutrients.sn2VitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		if (mealNutrients.sn2VitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Last row for sn2.
		if (mealNutrients.sn2VitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.sn2VitaminE * 1000, 1) + " \u00B5g");
		}
	}

	/**
	 * Reads the se2 group, which the spinner reaches only under grouping "1", at position 6, the
	 * last handled position. kcal and kJ are shown without decimals here.
	 */
	void showSe2Values() {

		// The preferences are read again for be_type.
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Das gesamte Datum
		((TextView) getActivity().findViewById(R.id.date_text)).setText(dateValue);
		// kcal
		((TextView) getActivity().findViewById(R.id.pd_produkt_kcal))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Kcal, 0));
		// Kj
		((TextView) getActivity().findViewById(R.id.pd_produkt_kj))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Kj, 0));
		// Eiweiss
		((TextView) getActivity().findViewById(R.id.pd_produkt_ew))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Protein, 1) + " g");
		// Kohlenhydrate
		((TextView) getActivity().findViewById(R.id.pd_produkt_kh))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Carbs, 1) + " g");
		// Zucker
		((TextView) getActivity().findViewById(R.id.pd_produkt_zucker))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Sugar, 1) + " g");
		// Fett
		((TextView) getActivity().findViewById(R.id.pd_produkt_fett))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Fat, 1) + " g");
		// BE
		float be;
		// BE for se2: 72 g carbs give 6.00 under "0" and 7.20 otherwise.
		if (sp.getString("be_type", "0").equals("0")) {
			be = mealNutrients.se2Carbs / 12;
		} else {
			be = mealNutrients.se2Carbs / 10;
		}
		((TextView) getActivity().findViewById(R.id.pd_produkt_be))
				.setText(NutritionPrefs.formatFloat(be, 2));
		// FPE
		float fpe = (mealNutrients.se2Protein * 4.1f + mealNutrients.se2Fat * 9.3f) / 100;
		((TextView) getActivity().findViewById(R.id.pd_produkt_fpe))
				.setText(NutritionPrefs.formatFloat(fpe, 2));
		// Ballaststoffe
		((TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Fiber, 1) + " g");
		// Wasser
		((TextView) getActivity().findViewById(R.id.pd_produkt_wasser))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Water / 1000, 2) + " l");
		// Alkohol
		((TextView) getActivity().findViewById(R.id.pd_produkt_alkohol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Alcohol, 1) + " g");
		// Cholesterol
		((TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Cholesterol, 1) + " mg");
		// Salz
		((TextView) getActivity().findViewById(R.id.pd_produkt_salz))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Salt, 1) + " g");
		// Menge
		((TextView) getActivity().findViewById(R.id.pd_produkt_menge))
				.setText(NutritionPrefs.formatFloat(mealNutrients.se2Amount, 1) + " g");
		// Energiedichte
		TextView ampelFarbe = ((TextView) getActivity().findViewById(R.id.pd_produkt_ed));
		// Background reset before the bands are checked.
		ampelFarbe.setBackgroundColor(Color.TRANSPARENT);
		// se2 density of 1.0 kcal/g gets the green attribute.
		if (mealNutrients.se2EnergyDensity > 0 && mealNutrients.se2EnergyDensity <= 1.5) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		} else if (mealNutrients.se2EnergyDensity > 1.5 && mealNutrients.se2EnergyDensity <= 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		} else if (mealNutrients.se2EnergyDensity > 2.4f) {
			ampelFarbe.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		}
		// Density text with one decimal.
		ampelFarbe.setText(NutritionPrefs.formatFloat(mealNutrients.se2EnergyDensity, 1) + " kcal/g");
		// Eisen
		TextView Eisen_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen));
		// se2 minerals switch units at 1; iron of 0.02 becomes 20 µg.
		if (mealNutrients.se2Iron > 1) {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Iron, 1) + " mg");
		} else {
			Eisen_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Iron * 1000, 1) + " \u00B5g");
		}
		// Calcium
		TextView Ca_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium));
		if (mealNutrients.se2Calcium > 1) {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Calcium, 1) + " mg");
		} else {
			Ca_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Calcium * 1000, 1) + " \u00B5g");
		}
		// Magnesium
		TextView Mg_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium));
		if (mealNutrients.se2Magnesium > 1) {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Magnesium, 1) + " mg");
		} else {
			Mg_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Magnesium * 1000, 1) + " \u00B5g");
		}
		// Zink
		TextView Zn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_zink));
		if (mealNutrients.se2Zinc > 1) {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Zinc, 1) + " mg");
		} else {
			Zn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Zinc * 1000, 1) + " \u00B5g");
		}
		// Kupfer
		TextView Cu_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer));
		if (mealNutrients.se2Copper > 1) {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Copper, 1) + " mg");
		} else {
			Cu_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Copper * 1000, 1) + " \u00B5g");
		}
		// Schwefel
		TextView S_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel));
		if (mealNutrients.se2Sulfur > 1) {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Sulfur, 1) + " mg");
		} else {
			S_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Sulfur * 1000, 1) + " \u00B5g");
		}
		// Mangan
		TextView Mn_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan));
		if (mealNutrients.se2Manganese > 1) {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Manganese, 1) + " mg");
		} else {
			Mn_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Manganese * 1000, 1) + " \u00B5g");
		}
		// Chlorid
		TextView Cl_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor));
		if (mealNutrients.se2Chlorine > 1) {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Chlorine, 1) + " mg");
		} else {
			Cl_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Chlorine * 1000, 1) + " \u00B5g");
		}
		// Fluor
		TextView F_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor));
		if (mealNutrients.se2Fluorine > 1) {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Fluorine, 1) + " mg");
		} else {
			F_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Fluorine * 1000, 1) + " \u00B5g");
		}
		// Kalium
		TextView K_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium));
		if (mealNutrients.se2Potassium > 1) {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Potassium, 1) + " mg");
		} else {
			K_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Potassium * 1000, 1) + " \u00B5g");
		}
		// Phosphor
		TextView P_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor));
		if (mealNutrients.se2Phosphorus > 1) {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Phosphorus, 1) + " mg");
		} else {
			P_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Phosphorus * 1000, 1) + " \u00B5g");
		}
		// Jod
		TextView I_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_m_jod));
		if (mealNutrients.se2Iodine > 1) {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Iodine, 1) + " mg");
		} else {
			I_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2Iodine * 1000, 1) + " \u00B5g");
		}
		// VITAMIN A
		TextView A_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_a));
		// The se2 vitamins follow the same rule.
		if (mealNutrients.se2VitaminA > 1) {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminA, 1) + " mg");
		} else {
			A_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminA * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B1
		TextView VitaminB1_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b1));
		if (mealNutrients.se2VitaminB1 > 1) {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB1, 1) + " mg");
		} else {
			VitaminB1_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB1 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B2
		TextView VitaminB2_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b2));
		if (mealNutrients.se2VitaminB2 > 1) {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB2, 1) + " mg");
		} else {
			VitaminB2_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB2 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B6
		TextView VitaminB6_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b6));
		if (mealNutrients.se2VitaminB6 > 1) {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB6, 1) + " mg");
		} else {
			VitaminB6_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB6 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN B12
		TextView VitaminB12_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_b12));
		if (mealNutrients.se2VitaminB12 > 1) {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB12, 1) + " mg");
		} else {
			VitaminB12_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminB12 * 1000, 1) + " \u00B5g");
		}
		// VITAMIN C
		TextView VitaminC_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_c));
		if (mealNutrients.se2VitaminC > 1) {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminC, 1) + " mg");
		} else {
			VitaminC_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminC * 1000, 1) + " \u00B5g");
		}
		// VITAMIN D
		TextView VitaminD_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_d));
		if (mealNutrients.se2VitaminD > 1) {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminD, 1) + " mg");
		} else {
			VitaminD_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminD * 1000, 1) + " \u00B5g");
		}
		// VITAMIN E
		TextView VitaminE_TextView = ((TextView) getActivity().findViewById(R.id.pd_produkt_v_e));
		// Last row of the last display method; the views keep these values until the next
		// selection.
		if (mealNutrients.se2VitaminE > 1) {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminE, 1) + " mg");
		} else {
			VitaminE_TextView.setText(NutritionPrefs.formatFloat(mealNutrients.se2VitaminE * 1000, 1) + " \u00B5g");
		}
	}

	/**
	 * The dialog is reopened here, once the new activity exists, because ProgressDialog.show needs
	 * that activity as its context.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		/*
		 * Wird nach onCreateView(LayoutInflater, ViewGroup, Bundle) aufgerufen.
		 */
		super.onActivityCreated(savedInstanceState);
			/*
			 * Wiederaufnehmen der Progress-Dialog, wenn er waehrend des Wechsels
			 * noch nicht beendet wurde
			 */
		if (showDialogOnCreate) {
			// Clearing the flag right after showing means a later onActivityCreated does not open
			// a second dialog for the same interruption.
			if (dialogPending) {
				// ProgressDialog.show creates a new dialog bound to the current activity and
				// replaces the reference to the one dismissed in onDetach.
				progressDialog = ProgressDialog.show(getActivity(),
						progressTitle, progressMessage);
				dialogPending = false;
			}
		}
	}

	/**
	 * Only forwards to the superclass.
	 */
	@Override
	public void onAttach(Activity activity) {
		/*
		 * Dieser Methodenaufruf geschieht vor onCreate(Bundle)
		 */
		super.onAttach(activity);
	}

	/**
	 * Builds the holders, reads the arguments into them and enables the options menu. Because the
	 * instance is retained, this runs once per fragment, not once per activity instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the holders, the date and the dialog flags across activity
		// recreation. For such a fragment onCreate is not called again on recreation, so the
		// arguments are read into the holders only once.
		setRetainInstance(true);

		// Einstellungen laden
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", 0);

		// Static field recomputed on every onCreate; since it is shared, the most recently created
		// instance sets it for all of them.
		builtInValue = NutritionPrefs.decodeValue("QktGOFRGU0YyQlkwRlo5U1MzWVVLVjVB\n");
		// The stored preference string is passed through NutritionPrefs.decodeValue as it is, with an empty
		// string when the key is absent.
		autoModeFive = NutritionPrefs.decodeValue(sp.getString("automode5", ""));
		// Same handling as the line above, for the "automode6" key.
		autoModeSix = NutritionPrefs.decodeValue(sp.getString("automode6", ""));

		// Both holders are replaced before restoreState writes into them; values from an earlier
		// instance are not carried over.
		productNutrients = new Fragment_Diary.DiaryFilter();
		mealNutrients = new Fragment_Diary.DiaryState();

		// Werte aus den Argumenten uebernehmen
		restoreState(getArguments());
		// Without this call the fragment would not receive onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	/**
	 * Clearing first removes items placed by the activity or other fragments before the shared
	 * main menu is inflated, so only items of menu_main not hidden below stay visible. Each id
	 * below must exist in menu_main, because findItem returns null for an unknown id and the
	 * result is used without a check.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inhalt der Actionbar leeren
		menu.clear();
		// Menueleiste befuellen
		inflater.inflate(R.menu.menu_main, menu);

		// Menuepunkte ausblenden
		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		// The diary entry actions for products are hidden; this screen only displays values.
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);
		// The day navigation items are hidden, so the date cannot be changed here; it comes only
		// from the arguments.
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
		// The refresh actions of the other screens are hidden as well.
		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false);
		// The list actions do not apply to this screen and are hidden.
		menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(false);
		// The weight list and plot views are hidden here.
		menu.findItem(R.id.menu_gewicht_show_list).setVisible(false);
		menu.findItem(R.id.menu_gewicht_show_plot).setVisible(false);
		menu.findItem(R.id.menu_profil_fragment_edit_profil).setVisible(false);
		menu.findItem(R.id.menu_activities_fragment_refresh).setVisible(false);
		// Adding custom products and exporting data are also hidden.
		menu.findItem(R.id.menu_add_custom_product).setVisible(false);
		menu.findItem(R.id.menu_export_data).setVisible(false);
		menu.findItem(R.id.menu_add_to_liste).setVisible(false);
		// Help is hidden too.
		menu.findItem(R.id.menu_show_help).setVisible(false);
	}

	/**
	 * Inflates the layout, chooses the spinner entries from the "fddb_group_diary" preference and
	 * installs a listener that maps each position to a display method. The values only become
	 * visible once the spinner reports a selection.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_diary_mikro, container, false);
		// Private preferences under the same name that the display methods use for be_type.
		SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		// A missing key reads as "0", the daytime grouping.
		String mDiary = sp.getString("fddb_group_diary", "0");

		Spinner mDiarySpinner = (Spinner)rootView.findViewById(R.id.tb_mikro_spinner);

		ArrayAdapter<CharSequence> mDiaryAdapter = null;

		// Under "0" the spinner shows daytime entries, whose positions 0 to 3 are handled in the
		// listener; under "1" it shows mealtime entries with positions 0 to 6. The listener's
		// mapping must match these arrays entry by entry.
		if(mDiary.equals("0")){
			mDiaryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.daytime_short,android.R.layout.simple_spinner_item);
		}else if(mDiary.equals("1")){
			mDiaryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.mealtime_short,android.R.layout.simple_spinner_item);
		}
		// The listener is installed before the adapter. The Spinner reports its initial selection
		// after layout, so position 0, the product values, is shown when the fragment first
		// appears.
		mDiarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The preference is read again instead of reusing the outer mDiary, so the mapping
				// below follows the value stored at the time of each selection.
				SharedPreferences sp = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
				String mDiary = sp.getString("fddb_group_diary", "0");

				// Daytime mapping: 0 product values, 1 sm, 2 sn, 3 se. Any other position leaves
				// the views unchanged.
				if(mDiary.equals("0")){
					switch (position){
						case 0:
							showProductValues();
							break;
						case 1:
							showSmValues();
							break;
						case 2:
							showSnValues();
							break;
						case 3:
							showSeValues();
							break;
					}
				}else if(mDiary.equals("1")){

					// Mealtime mapping places each second group after its first: 1 sm, 2 sm2, 3
					// sn, 4 sn2, 5 se, 6 se2.
					switch (position){
						case 0:
							showProductValues();
							break;
						case 1:
							showSmValues();
							break;
						case 2:
							showSm2Values();
							break;
						case 3:
							showSnValues();
							break;
						case 4:
							showSn2Values();
							break;
						case 5:
							showSeValues();
							break;
						case 6:
							showSe2Values();
							break;
					}
				}
			}
			// With nothing selected, the last displayed values stay in place.
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The open dropdown uses the platform's dropdown row layout, while the closed spinner uses
		// simple_spinner_item from above.
		mDiaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting the adapter makes the entries available, and the first selection event follows
		// from it.
		mDiarySpinner.setAdapter(mDiaryAdapter);
		// The display methods find views through the activity, so they work only after this root
		// view has been attached there.
		return rootView;
	}

	@Override
	public void onDetach() {
		// Progress-Dialog beenden
		if (progressDialog != null) {
			// Only a dialog that is still visible is dismissed and flagged; a closed or
			// never-created one leaves dialogPending unchanged.
			if (progressDialog.isShowing()) {
				// Dismissing here keeps the dialog from staying attached to the activity being
				// left.
				progressDialog.dismiss();
				// This flag lets onActivityCreated reopen the dialog after reattaching to the new
				// activity, provided showDialogOnCreate is true.
				dialogPending = true;
			}
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Checking for null and isShowing avoids dismissing a dialog that was never created or is
		// already closed.
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				// The alert dialog is only closed and not flagged, so unlike the progress dialog
				// it is not reopened.
				alertDialog.dismiss();
			}
		}
	}

	/**
	 * Saves nothing of its own; the retained instance keeps the field values instead of the
	 * Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Only forwards to the superclass; the views are filled through the spinner listener, not
	 * here.
	 */
	@Override
	public void onStart() {
		/*
		 * Dies trifft zu, wenn das Fragment starten demnaechst sichtbar ist,
		 * und wird danach von onResume() gefolgt
		 */
		super.onStart();
	}

}
