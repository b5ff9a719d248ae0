/*
 * Edits daily targets for carbs, protein and fat, each with a tolerance, in grams or as a
 * percentage of the daily energy need, and shows the energy total with its lower and upper bound.
 * show() inflates the layout, fills it through loadSettings(), runs updateKcal() once and only
 * then attaches the listeners, so loading neither converts units nor recomputes field by field.
 * After that, every edit of the six fields reruns updateKcal(), toggling the percent box rewrites
 * all six fields in the other unit, and OK writes them back under the key set of the current mode.
 * The methods share state through the fields, above all percentMode, dailyKcal and the three min
 * flags.
 */
package de.garmenia.foodlogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Each show() call replaces the context, view, builder and dialog held in the fields, so an
 * instance tracks the dialog it opened last.
 */
public class MacroTargetsDialog {
	
		Context                 context = null;
		View                    view = null;
		/**
		 * Input mode exactly as stored in the preferences: "1" means the fields hold percent of
		 * dailyKcal, "0" means grams; it is compared as a string throughout.
		 */
		String                  percentMode = "0";
		AlertDialog             dialog = null;
		/**
		 * Whether each target is a minimum; mirrored from the three min checkboxes and saved as
		 * "1" or "0" on OK.
		 */
		boolean                 carbsIsMin = false;
		boolean                 proteinIsMin = false;
		boolean                 fatIsMin = false;
		private AlertDialog.Builder builder;

		/**
		 * Results of the last updateKcal() run, always in grams and kcal whatever the input mode.
		 */
		float                   kcal;
		float                   kcalMin;
		float                   kcalMax;
		float                   carbs;
		float                   carbsDiff;
		float                   protein;
		float                   proteinDiff;
		float                   fat;
		float                   fatDiff;
		/**
		 * Daily energy need in kcal, derived from the stored kJ value in loadSettings(); 0 keeps
		 * percent input disabled.
		 */
		float                   dailyKcal;
		String                  kjPerDay;

		Boolean                 percentFlagBoxed = false;

		CheckBox                percentCheckBox;

		CheckBox                carbsMinCheckBox;
		CheckBox                proteinMinCheckBox;
		CheckBox                fatMinCheckBox;

		/**
		 * Reads the six fields and recomputes the total and its range with 4.1 kcal/g for carbs
		 * and protein and 9.3 kcal/g for fat, each tolerance widening the range on both sides.
		 * Example in gram mode: 250 g carbs, 100 g protein and 70 g fat give 1025 + 410 + 651 =
		 * 2086 kcal; tolerances of 20, 10 and 5 g add 82 + 41 + 46.5 = 169.5, so min 1916.5 and
		 * max 2255.5.
		 */
		void updateKcal() {
			if (percentMode.equals("0")) {
				String value = ((EditText)view.findViewById(R.id.sm_KH_value)).getText().toString();
				// An empty field becomes "0" before parsing, so clearing a field drops its term
				// from the totals.
				if (value.equals("")) value = "0"; 
				carbs = NutritionPrefs.parseFloatOrZero(value);
				value = ((EditText)view.findViewById(R.id.sm_KH_diff)).getText().toString();
				if (value.equals("")) value = "0"; 
				carbsDiff = NutritionPrefs.parseFloatOrZero(value);
				value = ((EditText)view.findViewById(R.id.sm_EW_value)).getText().toString();
				if (value.equals("")) value = "0"; 
				protein = NutritionPrefs.parseFloatOrZero(value);
				value = ((EditText)view.findViewById(R.id.sm_EW_diff)).getText().toString();
				if (value.equals("")) value = "0"; 
				proteinDiff = NutritionPrefs.parseFloatOrZero(value);
				value = ((EditText)view.findViewById(R.id.sm_FAT_value)).getText().toString();
				if (value.equals("")) value = "0"; 
				fat = NutritionPrefs.parseFloatOrZero(value);
				value = ((EditText)view.findViewById(R.id.sm_FAT_diff)).getText().toString();
				if (value.equals("")) value = "0"; 
				fatDiff = NutritionPrefs.parseFloatOrZero(value);
				kcal = (4.1f * carbs) + (4.1f * protein) + (9.3f * fat);
				kcalMin = kcal - (4.1f * carbsDiff) - (4.1f * proteinDiff) - (9.3f * fatDiff);
				kcalMax = kcal + (4.1f * carbsDiff) + (4.1f * proteinDiff) + (9.3f * fatDiff);
				((TextView)view.findViewById(R.id.sm_kcal_value)).setText(NutritionPrefs.formatFloat(kcal, 0));
				((TextView)view.findViewById(R.id.sm_kcal_min)).setText(NutritionPrefs.formatFloat(kcalMin, 0));
				((TextView)view.findViewById(R.id.sm_kcal_max)).setText(NutritionPrefs.formatFloat(kcalMax, 0));
			} else {
				// In percent mode each field is first turned into grams: percent × (dailyKcal /
				// 100) / kcal-per-gram. At 2000 kcal, 50 % carbs becomes 50 × 20 / 4.1 ≈ 243.9 g,
				// which is worth 1000 kcal again, so the total equals the percent sum times
				// dailyKcal / 100 (50 + 20 + 30 % gives 2000).
				float percentValue = dailyKcal / 100.0f;
				String value = ((EditText)view.findViewById(R.id.sm_KH_value)).getText().toString();
				if (value.equals("")) value = "0"; 
				carbs = (NutritionPrefs.parseFloatOrZero(value) * percentValue) / 4.1f;
				value = ((EditText)view.findViewById(R.id.sm_KH_diff)).getText().toString();
				if (value.equals("")) value = "0"; 
				carbsDiff = (NutritionPrefs.parseFloatOrZero(value) * percentValue) / 4.1f;
				value = ((EditText)view.findViewById(R.id.sm_EW_value)).getText().toString();
				if (value.equals("")) value = "0"; 
				protein = (NutritionPrefs.parseFloatOrZero(value) * percentValue) / 4.1f;
				value = ((EditText)view.findViewById(R.id.sm_EW_diff)).getText().toString();
				if (value.equals("")) value = "0"; 
				proteinDiff = (NutritionPrefs.parseFloatOrZero(value) * percentValue) / 4.1f;
				value = ((EditText)view.findViewById(R.id.sm_FAT_value)).getText().toString();
				if (value.equals("")) value = "0"; 
				fat = (NutritionPrefs.parseFloatOrZero(value) * percentValue) / 9.3f;
				value = ((EditText)view.findViewById(R.id.sm_FAT_diff)).getText().toString();
				if (value.equals("")) value = "0"; 
				fatDiff = (NutritionPrefs.parseFloatOrZero(value) * percentValue) / 9.3f;

				kcal = (4.1f * carbs) + (4.1f * protein) + (9.3f * fat);
				kcalMin = kcal - (4.1f * carbsDiff) - (4.1f * proteinDiff) - (9.3f * fatDiff);
				kcalMax = kcal + (4.1f * carbsDiff) + (4.1f * proteinDiff) + (9.3f * fatDiff);
				((TextView)view.findViewById(R.id.sm_kcal_value)).setText(NutritionPrefs.formatFloat(kcal, 0));
				((TextView)view.findViewById(R.id.sm_kcal_min)).setText(NutritionPrefs.formatFloat(kcalMin, 0));
				((TextView)view.findViewById(R.id.sm_kcal_max)).setText(NutritionPrefs.formatFloat(kcalMax, 0));
			}
		}


		/**
		 * The checkboxes must be looked up before loadSettings() sets them, and the listeners are
		 * registered only after loading, so stored values appear as saved.
		 */
		public void show(Context context, String title, String text) {
			this.context = context;
			builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//	inflate dialog
			view = inflater.inflate(R.layout.dialog_set_macros, null);
			builder.setView(view);
			
			((TextView)view.findViewById(R.id.sm_dialogTitle)).setText(title);
			((TextView)view.findViewById(R.id.sm_dialogSubTitle)).setText("Legen Sie die Tageswerte für Makros fest");
			percentCheckBox = (CheckBox)view.findViewById(R.id.sm_cb_percent_input);
	
			carbsMinCheckBox = (CheckBox)view.findViewById(R.id.sm_kh_switch);
			proteinMinCheckBox = (CheckBox)view.findViewById(R.id.sm_ew_switch);
			fatMinCheckBox = (CheckBox)view.findViewById(R.id.sm_fat_switch);

			loadSettings();
			// Needed because the text watchers are not attached yet, so the values loadSettings()
			// wrote would otherwise leave the totals empty.
			updateKcal();
			// Percent needs a daily energy need to convert from and to grams.
			percentCheckBox.setEnabled(dailyKcal > 0);

			// Each min box only updates its flag; the flag is persisted on OK, not on toggle.
			carbsMinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					carbsIsMin = isChecked;
	            }
			});

			proteinMinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					proteinIsMin = isChecked;
				}
			});

			fatMinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					fatIsMin = isChecked;
				}
			});




			// percentMode is set before the fields are rewritten, because every setText below
			// fires that field's watcher and updateKcal() must read the fields in the new mode;
			// once the last field is written the totals agree again.
			percentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (percentMode.equals("1")) {
						// nothing to do
					}
					if (isChecked) {
						percentMode = "1";
						((TextView)view.findViewById(R.id.sm_KH_label1)).setText("%");
						((TextView)view.findViewById(R.id.sm_diff_KH_label1)).setText("%");
						((TextView)view.findViewById(R.id.sm_EW_label1)).setText("%");
						((TextView)view.findViewById(R.id.sm_diff_EW_label1)).setText("%");
						((TextView)view.findViewById(R.id.sm_FAT_label1)).setText("%");
						((TextView)view.findViewById(R.id.sm_diff_FAT_label1)).setText("%");

						// Grams to percent: grams * kcal-per-gram * 100 / dailyKcal. Example: 244
						// g carbs at 2000 kcal gives 244 * 4.1 * 100 / 2000 = 50.02. Without a
						// daily need (0) the checkbox is disabled.
						EditText value = ((EditText)view.findViewById(R.id.sm_KH_value));
						String str = value.getText().toString();
						if (str.equals("")) str = "0";
						float f = NutritionPrefs.parseFloatOrZero(str);
						f *= 4.1f;
						f *= 100.0f;
						f /= dailyKcal;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						value = ((EditText)view.findViewById(R.id.sm_KH_diff));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= 4.1f;
						f *= 100.0f;
						f /= dailyKcal;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						value = ((EditText)view.findViewById(R.id.sm_EW_value));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= 4.1f;
						f *= 100.0f;
						f /= dailyKcal;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						value = ((EditText)view.findViewById(R.id.sm_EW_diff));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= 4.1f;
						f *= 100.0f;
						f /= dailyKcal;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						value = ((EditText)view.findViewById(R.id.sm_FAT_value));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= 9.3f;
						f *= 100.0f;
						f /= dailyKcal;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						value = ((EditText)view.findViewById(R.id.sm_FAT_diff));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= 9.3f;
						f *= 100.0f;
						f /= dailyKcal;
						value.setText(NutritionPrefs.formatFloat(f, 0));

					} else {
						// Percent back to grams: percent × dailyKcal / 100 / kcal-per-gram.
						// Example: 25 % protein at 2000 kcal becomes 25 × 20 / 4.1 ≈ 121.95 g
						// before formatting.
						percentMode = "0";
						((TextView)view.findViewById(R.id.sm_KH_label1)).setText("g");
						((TextView)view.findViewById(R.id.sm_diff_KH_label1)).setText("g");
						((TextView)view.findViewById(R.id.sm_EW_label1)).setText("g");
						((TextView)view.findViewById(R.id.sm_diff_EW_label1)).setText("g");
						((TextView)view.findViewById(R.id.sm_FAT_label1)).setText("g");
						((TextView)view.findViewById(R.id.sm_diff_FAT_label1)).setText("g");

						EditText value = ((EditText)view.findViewById(R.id.sm_KH_value));
						String str = value.getText().toString();
						if (str.equals("")) str = "0";
						float f = NutritionPrefs.parseFloatOrZero(str);
						f *= dailyKcal / 100.0f;
						f /= 4.1f;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						
						
						value = ((EditText)view.findViewById(R.id.sm_KH_diff));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= dailyKcal / 100.0f;
						f /= 4.1f;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						
						
						value = ((EditText)view.findViewById(R.id.sm_EW_value));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= dailyKcal / 100.0f;
						f /= 4.1f;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						
						
						value = ((EditText)view.findViewById(R.id.sm_EW_diff));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= dailyKcal / 100.0f;
						f /= 4.1f;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						
						
						value = ((EditText)view.findViewById(R.id.sm_FAT_value));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= dailyKcal / 100.0f;
						f /= 9.3f;
						value.setText(NutritionPrefs.formatFloat(f, 0));
						
						
						value = ((EditText)view.findViewById(R.id.sm_FAT_diff));
						str = value.getText().toString();
						if (str.equals("")) str = "0";
						f = NutritionPrefs.parseFloatOrZero(str);
						f *= dailyKcal / 100.0f;
						f /= 9.3f;
						value.setText(NutritionPrefs.formatFloat(f, 0));

					}
					
					// The mode is committed here at once, independent of OK or Cancel, while the
					// field values are saved only on OK.
					SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("use_macro_targets_percent", percentMode);
					edit.commit();				
				}
			});

			
			((EditText)view.findViewById(R.id.sm_KH_value)).addTextChangedListener(new TextWatcher(){
				// Every edit of a field, including those made by the unit conversion, recomputes
				// the totals.
				public void afterTextChanged(Editable s) {
					updateKcal();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){
				}
				public void onTextChanged(CharSequence s, int start, int before,int count){
				}
	        });

			((EditText)view.findViewById(R.id.sm_KH_diff)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					updateKcal();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){
				}
				public void onTextChanged(CharSequence s, int start, int before,int count){
				}
	        });

			((EditText)view.findViewById(R.id.sm_EW_value)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					updateKcal();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){
				}
				public void onTextChanged(CharSequence s, int start, int before,int count){
				}
	        });

			((EditText)view.findViewById(R.id.sm_EW_diff)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					updateKcal();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){
				}
				public void onTextChanged(CharSequence s, int start, int before,int count){
				}
	        });

			((EditText)view.findViewById(R.id.sm_FAT_value)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					updateKcal();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){
				}
				public void onTextChanged(CharSequence s, int start, int before,int count){
				}
	        });

			((EditText)view.findViewById(R.id.sm_FAT_diff)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {
					updateKcal();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){
				}
				public void onTextChanged(CharSequence s, int start, int before,int count){
				}
	        });



			// Saves the six values under the gram keys or the separate percent keys depending on
			// the current mode, so the stored targets of the other unit stay as they were; each
			// min flag has one key for both modes. Each value passes through
			// NutritionPrefs.formatStringOrZero with precision 0 before storing.
			builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean percentFlag = percentMode.equals("1");
					SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = preferences.edit();
					String value;
					EditText et = (EditText)view.findViewById(R.id.sm_KH_value);
					value = et.getText().toString();
					value = NutritionPrefs.formatStringOrZero(value, 0);
					edit.putString(percentFlag ? "macro_target_KH_percent" : "macro_target_KH", value);
					et = (EditText)view.findViewById(R.id.sm_KH_diff);
					value = et.getText().toString();
					value = NutritionPrefs.formatStringOrZero(value, 0);
					edit.putString(percentFlag ? "macro_target_KH_diff_percent" : "macro_target_KH_diff", value);
					edit.putString("macro_target_KH_is:min", carbsIsMin ? "1" : "0");
					et = (EditText)view.findViewById(R.id.sm_EW_value);
					value = et.getText().toString();
					value = NutritionPrefs.formatStringOrZero(value, 0);
					edit.putString(percentFlag ? "macro_target_EW_percent" : "macro_target_EW", value);
					et = (EditText)view.findViewById(R.id.sm_EW_diff);
					value = et.getText().toString();
					value = NutritionPrefs.formatStringOrZero(value, 0);
					edit.putString(percentFlag ? "macro_target_EW_diff_percent" : "macro_target_EW_diff", value);
					edit.putString("macro_target_EW_is:min", proteinIsMin ? "1" : "0");
					et = (EditText)view.findViewById(R.id.sm_FAT_value);
					value = et.getText().toString();
					value = NutritionPrefs.formatStringOrZero(value, 0);
					edit.putString(percentFlag ? "macro_target_FAT_percent" : "macro_target_FAT", value);

					et = (EditText)view.findViewById(R.id.sm_FAT_diff);
					value = et.getText().toString();
					value = NutritionPrefs.formatStringOrZero(value, 0);
					edit.putString(percentFlag ? "macro_target_FAT_diff_percent" : "macro_target_FAT_diff", value);
					edit.putString("macro_target_FAT_is:min", fatIsMin ? "1" : "0");
					edit.commit();				
				}
			});
		
			// Cancel discards the field edits; a mode change already committed by the percent box
			// remains.
			builder.setNegativeButton(R.string.dialog_ESC, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// create() is used instead of show() on the builder so the show listener can be
			// attached first.
			dialog = builder.create();

			// When autoselect_field is "1", the carbs field gets focus with its whole text
			// selected and the soft keyboard is requested, so typing replaces the value.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				   public void onShow(DialogInterface dialog) {
					SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
					String value = preferences.getString("autoselect_field", "0");
					if (value.equals("1")) {
						EditText et = (EditText)view.findViewById(R.id.sm_KH_value);
				        et.requestFocus();  
				        et.setSelection(0, et.getText().toString().length());   
				        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT); 
					}
				   }
			});
			
			// The buttons exist only once the dialog is shown, so the theme colour can be applied
			// only after show().
			dialog.show();
			int color = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
		}

		/**
		 * Fills the dialog from the preferences: daily need, mode, min flags, unit labels and the
		 * six values from the key set of the stored mode. It runs before any listener is attached,
		 * so its setChecked and setText calls trigger no conversion, recompute or save.
		 */
		void loadSettings() {
			Boolean percentFlag = false;
			SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
			String value = "";
			// The daily need is stored in kJ; dividing by 4.18684 gives kcal, e.g. 8374 kJ ≈ 2000
			// kcal. An empty string yields 0, which later keeps the percent box disabled.
			kjPerDay = preferences.getString("fddb_kj_per_day", "0");
			if (!kjPerDay.equals("")) {
				dailyKcal = NutritionPrefs.parseFloatOrZero(kjPerDay) / 4.18684f;
			} else {
				dailyKcal = 0.0f;
			}
			((TextView)view.findViewById(R.id.sm_tagesbedarf)).setText(NutritionPrefs.formatFloat(dailyKcal, 0));
			
			value = preferences.getString("use_macro_targets_percent", "0");
			// Only "0" or an empty string select gram mode; any other stored value selects percent
			// mode.
			if (value.equals("0") || value.equals("")) {
				percentFlag = false;
				percentMode = "0";
			} else {
				percentFlag = true;
				percentMode = "1";
			}
			// A min flag is on only for the exact value "1".
			value = preferences.getString("macro_target_KH_is:min", "0");
			if (value.equals("1")) {
				carbsMinCheckBox.setChecked(true);
				carbsIsMin = true;
			} else {
				carbsMinCheckBox.setChecked(false);
				carbsIsMin = false;
			}
			value = preferences.getString("macro_target_EW_is:min", "0");
			if (value.equals("1")) {
				proteinMinCheckBox.setChecked(true);
				proteinIsMin = true;
			} else {
				proteinMinCheckBox.setChecked(false);
				proteinIsMin = false;
			}
			value = preferences.getString("macro_target_FAT_is:min", "0");
			if (value.equals("1")) {
				fatMinCheckBox.setChecked(true);
				fatIsMin = true;
			} else {
				fatMinCheckBox.setChecked(false);
				fatIsMin = false;
			}
			if (!percentFlag) {
				percentCheckBox.setChecked(false);
				((TextView)view.findViewById(R.id.sm_KH_label1)).setText("g");
				((TextView)view.findViewById(R.id.sm_diff_KH_label1)).setText("g");
				((TextView)view.findViewById(R.id.sm_EW_label1)).setText("g");
				((TextView)view.findViewById(R.id.sm_diff_EW_label1)).setText("g");
				((TextView)view.findViewById(R.id.sm_FAT_label1)).setText("g");
				((TextView)view.findViewById(R.id.sm_diff_FAT_label1)).setText("g");
			} else {
				percentCheckBox.setChecked(true);
				((TextView)view.findViewById(R.id.sm_KH_label1)).setText("%");
				((TextView)view.findViewById(R.id.sm_diff_KH_label1)).setText("%");
				((TextView)view.findViewById(R.id.sm_EW_label1)).setText("%");
				((TextView)view.findViewById(R.id.sm_diff_EW_label1)).setText("%");
				((TextView)view.findViewById(R.id.sm_FAT_label1)).setText("%");
				((TextView)view.findViewById(R.id.sm_diff_FAT_label1)).setText("%");
			}


			// Gram and percent targets have separate keys, so the fields show what was last saved
			// for the stored mode, and a missing key shows 0.
			value = preferences.getString(percentFlag ? "macro_target_KH_percent" : "macro_target_KH", "0");
			EditText et = (EditText)view.findViewById(R.id.sm_KH_value);
			et.setText(NutritionPrefs.formatDecimalString(value, 0));
			// Focuses the carbs field with its text selected, independent of the autoselect_field
			// setting checked when the dialog is shown.
			et.requestFocus();
			et.setSelection(0, et.getText().toString().length()); 
			value = preferences.getString(percentFlag ? "macro_target_KH_diff_percent" : "macro_target_KH_diff", "0");
			et = (EditText)view.findViewById(R.id.sm_KH_diff);
			et.setText(NutritionPrefs.formatDecimalString(value, 0));


			value = preferences.getString(percentFlag ? "macro_target_EW_percent" : "macro_target_EW", "0");
			et = (EditText)view.findViewById(R.id.sm_EW_value);
			et.setText(NutritionPrefs.formatDecimalString(value, 0));
			value = preferences.getString(percentFlag ? "macro_target_EW_diff_percent" : "macro_target_EW_diff", "0");
			et = (EditText)view.findViewById(R.id.sm_EW_diff);
			et.setText(NutritionPrefs.formatDecimalString(value, 0));


			value = preferences.getString(percentFlag ? "macro_target_FAT_percent" : "macro_target_FAT", "0");
			et = (EditText)view.findViewById(R.id.sm_FAT_value);
			et.setText(NutritionPrefs.formatDecimalString(value, 0));
			value = preferences.getString(percentFlag ? "macro_target_FAT_diff_percent" : "macro_target_FAT_diff", "0");
			et = (EditText)view.findViewById(R.id.sm_FAT_diff);
			et.setText(NutritionPrefs.formatDecimalString(value, 0));
		}
	}
