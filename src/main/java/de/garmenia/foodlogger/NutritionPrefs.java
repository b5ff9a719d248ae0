/*
 * Colours a day's macro intake by comparing the eaten amount `ist` with a band built from stored
 * targets, and provides the parsing, rounding and decoding helpers used with those values. The
 * three colour methods follow one pattern. Each reads the private preference store afresh on every
 * call and builds a centre value plus a tolerance. The centre comes either from fixed targets or,
 * when use_macro_targets_percent is "1", from the daily value in fddb_kj_per_day scaled by
 * percentages. A per-macro is:min flag then picks how the band maps to the theme colour
 * attributes. initDefaultPreferences writes back most of the keys those methods read, replacing
 * empty strings with defaults, so later lookups see "0" rather than "".
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Static helpers on the "de.garmenia.foodlogger.pro_preferences" store: traffic-light colours for
 * macro intake, number formatting, value decoding and default preferences.
 */
public class NutritionPrefs {
	/**
	 * Returns a resolved theme colour int for the protein amount `ist`. The band is centre ±
	 * tolerance, with min = centre − tolerance and max = centre + tolerance. A tolerance larger
	 * than the centre gives a negative minimum, which no non-negative `ist` can fall below.
	 */
	public static int getProteinColor(Context c, float ist) {
		float schnittgruen,diffproteinenerg,proteinsoll,aproteinsoll,maxwert, minwert;
		SharedPreferences prefs = c.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Percent mode divides each percentage by 4.1 and the daily value by 4.18684, then
		// multiplies. Example: a day value of 8368 gives about 1998.6, and 20 % gives 20 / 4.1 ≈
		// 4.878, so the centre is 19.986 × 4.878 ≈ 97.5. A 5 % tolerance gives ≈ 24.4, so the band
		// is about 73.1 to 121.9. Any unparsable or empty entry counts as 0 through
		// parseFloatOrZero.
		if (prefs.getString("use_macro_targets_percent", "0").equals("1")) {
			float EW_Energie_prozent = parseFloatOrZero(prefs.getString("macro_target_EW_percent", "0"));
			float EWpro100 = EW_Energie_prozent / 4.1f;
			
			float EW_Diff_Energie_prozent = parseFloatOrZero(prefs.getString("macro_target_EW_diff_percent", "0"));
			float EWdiffpro100 = EW_Diff_Energie_prozent / 4.1f ;

      float dayk = parseFloatOrZero(prefs.getString("fddb_kj_per_day", "0"));
      float dayk10 = dayk / 4.18684f ;

			schnittgruen	=	(dayk10/100)*EWpro100 ;
			diffproteinenerg= (dayk10/100)*EWdiffpro100;

			maxwert = schnittgruen + diffproteinenerg ;
			minwert = schnittgruen - diffproteinenerg ;

		} else {
			// Fixed mode uses the stored target directly as the centre and the stored difference
			// as the tolerance. The empty-string checks map "" to "0", which parseFloatOrZero
			// would also turn into 0.
			String prefval = prefs.getString("macro_target_EW", "0");
			if (prefval.equals("")) {
				prefval = "0";
			}
			proteinsoll = parseFloatOrZero(prefval);
			String prefval2 = prefs.getString("macro_target_EW_diff", "0");
			if (prefval2.equals("")) {
				prefval2 = "0";
			}
			
			aproteinsoll = parseFloatOrZero(prefval2);
			maxwert 	=	proteinsoll + aproteinsoll;
			minwert 	=	proteinsoll - aproteinsoll;
			schnittgruen 		=	proteinsoll;
		}

		// Only "0" (or an empty value, mapped to "0") selects the upper-limit rules. Any other
		// string, not just "1", selects the minimum-target rules below.
		String proteinis = prefs.getString("macro_target_EW_is:min", "0");
		if (proteinis.equals("")) {
			proteinis = "0";
		}
    // Upper-limit rules: above max is red, below min uses the normal text colour, and anything in
    // between, including exactly max or min, is yellow. This branch never returns green.
    if (proteinis.equals("0")) {
			if (ist > maxwert) {
				return resolveThemeColor(c, R.attr.ampelRotColor);
			}
			if (ist < minwert) {
				return resolveThemeColor(c, R.attr.standardTextColor);
			}
			return resolveThemeColor(c, R.attr.ampelGelbColor);
		}
    else {
			// Minimum-target rules: below min is red, at or above the centre is green, and between
			// them is yellow. Example with centre 100 and tolerance 20: 75 is red, 85 is yellow,
			// 100 or 130 is green. The max value plays no part here.
			if (ist < minwert) {
				return resolveThemeColor(c, R.attr.ampelRotColor);
			}
			if (ist >= schnittgruen) {
				return resolveThemeColor(c, R.attr.ampelGruenColor);
			}
			return resolveThemeColor(c, R.attr.ampelGelbColor);
		}
	}
	/**
	 * Resolves the attribute against the context's current theme, following references so a colour
	 * attribute ends as its packed ARGB value in `data`. The colour therefore depends on which
	 * theme the passed Context carries.
	 */
	public static int resolveThemeColor(Context c, int attrId) {
		TypedValue tv = new TypedValue();
		c.getTheme().resolveAttribute(attrId, tv, true);
		return tv.data;
	}

	/**
	 * Same structure and colour rules as getProteinColor, reading the FAT keys and dividing
	 * percentages by 9.3 instead of 4.1. Example: a day value of 8368 with 30 % gives 19.986 × (30
	 * / 9.3) ≈ 19.986 × 3.226 ≈ 64.5 as the centre.
	 */
	public static int getFatColor(Context c, float ist) {
		float schnittgruen,diff,maxwert, minwert, fatenergysoll,afatsoll;
		SharedPreferences prefs = c.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		if (prefs.getString("use_macro_targets_percent", "0").equals("1")) {
			float FAT_Energie_prozent = parseFloatOrZero(prefs.getString("macro_target_FAT_percent", "0"));
			float FAT_pro100 = FAT_Energie_prozent / 9.3f;
			
			float FAT_Diff_Energie_prozent = parseFloatOrZero(prefs.getString("macro_target_FAT_diff_percent", "0"));
			float FATdiffpro100 = FAT_Diff_Energie_prozent / 9.3f ;

      float dayk = parseFloatOrZero(prefs.getString("fddb_kj_per_day", "0"));
      float dayk10 = dayk / 4.18684f ;

			schnittgruen	=	(dayk10/100)*FAT_pro100 ;
			diff 			=	(dayk10/100)*FATdiffpro100;
			maxwert 		= 	schnittgruen + diff;
			minwert 		= 	schnittgruen - diff;
				
			
		} else {
			String prefval = prefs.getString("macro_target_FAT", "0");
			if (prefval.equals("")) {
				prefval = "0";
			}
			fatenergysoll = parseFloatOrZero(prefval);
			String prefval2 = prefs.getString("macro_target_FAT_diff", "0");
			if (prefval2.equals("")) {
				prefval2 = "0";
			}
			
			afatsoll = parseFloatOrZero(prefval2);
			maxwert 	=	fatenergysoll + afatsoll;
			minwert 	=	fatenergysoll - afatsoll;
			schnittgruen 		=	fatenergysoll;
		}

		// As for protein, only "0" or an empty flag picks the upper-limit rules; every other value
		// picks the minimum-target rules.
		String fatis = prefs.getString("macro_target_FAT_is:min", "0");
		if (fatis.equals("")) {
			fatis = "0";
		}
    if (fatis.equals("0")) {
			if (ist > maxwert) {
				return resolveThemeColor(c, R.attr.ampelRotColor);
			}
			if (ist < minwert) {
				return resolveThemeColor(c, R.attr.standardTextColor);
			}
			return resolveThemeColor(c, R.attr.ampelGelbColor);
		}
    else {
			if (ist < minwert) {
				return resolveThemeColor(c, R.attr.ampelRotColor);
			}
			if (ist >= schnittgruen) {
				return resolveThemeColor(c, R.attr.ampelGruenColor);
			}
			return resolveThemeColor(c, R.attr.ampelGelbColor);
		}
	}

	/**
	 * Same band and colour rules as the protein and fat methods, reading the KH keys and dividing
	 * percentages by 4.1. It differs only in testing each percent-mode string for "" before
	 * parsing.
	 */
	public static int getCarbsColor(Context c, float ist) {
		float schnittgruen,diff, maxwert, minwert, kohlenhydratsoll, akohlenhydratsoll, kohlenhydratprozent, kohlenhydratdiffprozent, tageskalorien10, kohlenhydratprozent10, kohlenhydratdiffprozent10;

		SharedPreferences prefs = c.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);


		// Check if Carbs are calculated via percent of calories
		if (prefs.getString("use_macro_targets_percent", "0").equals("1")){
			// The explicit empty check yields 0, the same result parseFloatOrZero gives for "".
			// The stored string is read twice, once to test and once to parse.
			if (prefs.getString("macro_target_KH_percent", "0").equals("")) {
				kohlenhydratprozent	= 	0f;
       }
       else {
				kohlenhydratprozent = parseFloatOrZero(prefs.getString("macro_target_KH_percent", "0"));
      }
			kohlenhydratprozent10  = kohlenhydratprozent  / 4.1f;

			if (prefs.getString("macro_target_KH_diff_percent", "0").equals("")) {
				kohlenhydratdiffprozent = 	0f;
      }
      else{
				kohlenhydratdiffprozent = parseFloatOrZero(prefs.getString("macro_target_KH_diff_percent", "0"));
      }
			kohlenhydratdiffprozent10 = kohlenhydratdiffprozent/ 4.1f;

			// An empty day value gives a centre and tolerance of 0. Then in limit mode every
			// positive `ist` is red, and in minimum mode every non-negative `ist` is green.
			if (prefs.getString("fddb_kj_per_day", "0").equals("")) {
				tageskalorien10 = 	0f;
      }
      else {
				float tageskalorien = parseFloatOrZero(prefs.getString("fddb_kj_per_day", "0"));
        tageskalorien10 = tageskalorien  / 4.18684f;
			}
			schnittgruen	= 		(tageskalorien10/100)  *  kohlenhydratprozent10;
			diff 			=	 		(tageskalorien10/100)  *  kohlenhydratdiffprozent10;
			maxwert 		= 		schnittgruen + diff;
			minwert 		= 		schnittgruen - diff;
		} else {

			// Else use normal algorithm for targets
			if (prefs.getString("macro_target_KH", "0").equals("")) {
				kohlenhydratsoll 	= 0;
      }
      else {
				kohlenhydratsoll 	= parseFloatOrZero(prefs.getString("macro_target_KH", "0"));
      }
			if (prefs.getString("macro_target_KH_diff", "0").equals("")) {
				akohlenhydratsoll 	= 0;
      }
      else {
				akohlenhydratsoll 	= parseFloatOrZero(prefs.getString("macro_target_KH_diff", "0"));
      }
			maxwert	=	kohlenhydratsoll + akohlenhydratsoll;
			minwert =	kohlenhydratsoll - akohlenhydratsoll;
			schnittgruen	=	kohlenhydratsoll;
		}

		String khis = prefs.getString("macro_target_KH_is:min", "0");
    if (khis.equals("")) {
			khis = "0";
		}
    if (khis.equals("0")) {
			if (ist > maxwert) {
				return resolveThemeColor(c, R.attr.ampelRotColor);
			}
			if (ist < minwert) {
				return resolveThemeColor(c, R.attr.standardTextColor);
			}
			return resolveThemeColor(c, R.attr.ampelGelbColor);
		}
    else {
			if (ist < minwert) {
				return resolveThemeColor(c, R.attr.ampelRotColor);
			}
			if (ist >= schnittgruen) {
				return resolveThemeColor(c, R.attr.ampelGruenColor);
			}
			return resolveThemeColor(c, R.attr.ampelGelbColor);
		}
	}

	/**
	 * Passes the string straight to CryptoUtils.decodeBase64 and returns its result unchanged.
	 */
	public static String decodeValue(String stringtodecode) {
		return CryptoUtils.decodeBase64(stringtodecode);
	}
	/**
	 * The key is passed as the first argument and the ciphertext second. An empty input returns ""
	 * without calling CryptoUtils. Any exception is printed and also yields "", so callers cannot
	 * tell a failed decryption from an empty result. A null input throws at length() before the
	 * try block.
	 */
	public static String decryptValue(String stringtodecrypt, String encryptionKey) {
    if (stringtodecrypt.length() > 0) {
			try {
				return CryptoUtils.decrypt(encryptionKey, stringtodecrypt);
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    return "";
  }
	/**
	 * Returns 0 for "" and for any text Float.parseFloat rejects, with the exception swallowed.
	 * For example "1,5" gives 0, while "1.5" gives 1.5. Strings Java accepts, such as "NaN" or
	 * "1e3", pass through as NaN and 1000. A null argument throws a NullPointerException at
	 * equals.
	 */
	public static float parseFloatOrZero(String value) {
		float ergebnis = 0;
    if (!value.equals("")) {
			try {
				ergebnis = Float.parseFloat(String.valueOf(value));
			} catch (Exception e) {
      }
		}
		return ergebnis;
	}

	public static void doNothing(Boolean answer, String importfrom) {

	}

	/**
	 * For each key, reads the current value, substitutes a default for an empty string and writes
	 * the result back into one editor. Existing non-empty values are kept, and missing keys end up
	 * stored with their default. All reads see the store as it was before this call, because
	 * nothing is committed until the end.
	 */
	public static void initDefaultPreferences(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		// For keys whose default is "" the check changes nothing; the write only makes sure the
		// key exists afterwards.
		String prefval = prefs.getString("automode5", "");
		if (prefval.equals("")) {
			prefval = "";
		}
		preferencesEditor.putString("automode5", prefval);
		
		prefval = prefs.getString("automode6", "");
		if (prefval.equals("")) {
			prefval = "";
		}
		preferencesEditor.putString("automode6", prefval);
		
		// always overwritten with the fixed value
		prefval = prefs.getString("automode7", "");
		if (!prefval.equals("QktGOFRGU0YyQlkwRlo5U1MzWVVLVjVB\n")) {
			prefval = "QktGOFRGU0YyQlkwRlo5U1MzWVVLVjVB\n";
		}
		preferencesEditor.putString("automode7", prefval);
		
		prefval = prefs.getString("pref_version", "");
		if (prefval.equals("")) {
			prefval = "1";
		}
		preferencesEditor.putString("pref_version", prefval);
		
		// version_int is an int entry, not a string. A missing entry reads as -1 and is stored as
		// -1, so it then exists with that value.
		int prefval_int = prefs.getInt("version_int", -1);
		if (prefval_int == -1) {
			prefval_int = -1;
		}
		preferencesEditor.putInt("version_int", prefval_int);
		
		prefval = prefs.getString("fddb_group_diary", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_group_diary", prefval);
		
		prefval = prefs.getString("fl_jump_back_to_search", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fl_jump_back_to_search", prefval);
		
		prefval = prefs.getString("showAlphaIndexer", "No");
		if (prefval.equals("")) {
			prefval = "No";
		}
		preferencesEditor.putString("showAlphaIndexer", prefval);
		
		prefval = prefs.getString("showFavSearch", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("showFavSearch", prefval);
		
		prefval = prefs.getString("hide_kcal_analysis", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("hide_kcal_analysis", prefval);
		
		prefval = prefs.getString("diable_screen_rotation", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("diable_screen_rotation", prefval);
		
		prefval = prefs.getString("zeige_fsa_farben", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("zeige_fsa_farben", prefval);
		
		prefval = prefs.getString("be_type", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("be_type", prefval);
		
		prefval = prefs.getString("use_activity_kcal", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_activity_kcal", prefval);
		
		prefval = prefs.getString("autoselect_field", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("autoselect_field", prefval);
		
		prefval = prefs.getString("weekly_day_related", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("weekly_day_related", prefval);
		
		prefval = prefs.getString("weekly_includes_today", "1");
    if (prefval.equals("")) {
			prefval = "1";
		}
		preferencesEditor.putString("weekly_includes_today", prefval);
		
		prefval = prefs.getString("use_macro_targets", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_macro_targets", prefval);
		
		prefval = prefs.getString("use_weight_target", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_weight_target", prefval);
		
		prefval = prefs.getString("use_kcal_limit", "0");
    if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_kcal_limit", prefval);
		
		prefval = prefs.getString("show_date_arrows", "1");
    if (prefval.equals("")) {
			prefval = "1";
		}
		preferencesEditor.putString("show_date_arrows", prefval);
		
		prefval = prefs.getString("export_path", "");
		if (prefval.equals("")) {
			prefval = "";
		}
		preferencesEditor.putString("export_path", prefval);
		
		prefval = prefs.getString("use_own_kcal_target", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_own_kcal_target", prefval);
		
		prefval = prefs.getString("own_kj_per_day", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("own_kj_per_day", prefval);
		
		prefval = prefs.getString("hide_fav_action", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("hide_fav_action", prefval);
		
		prefval = prefs.getString("fddb_kj_per_day", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_kj_per_day", prefval);
		
		prefval = prefs.getString("screen_orientation", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("screen_orientation", prefval);
		
		prefval = prefs.getString("current_weight", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("current_weight", prefval);
		
		prefval = prefs.getString("current_bmi", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("current_bmi", prefval);
		
		prefval = prefs.getString("fddb_heightcm", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_heightcm", prefval);
		
		prefval = prefs.getString("fddb_gender", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_gender", prefval);
		
		prefval = prefs.getString("fddb_dob", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_dob", prefval);
		
		prefval = prefs.getString("fddb_mob", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_mob", prefval);
		
		prefval = prefs.getString("fddb_yob", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_yob", prefval);
		
		prefval = prefs.getString("fddb_dummy_data", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("fddb_dummy_data", prefval);
		
		prefval = prefs.getString("weight_target", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("weight_target", prefval);
		
		prefval = prefs.getString("kcal_limit", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("kcal_limit", prefval);
		
		prefval = prefs.getString("macro_target_KH", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_KH", prefval);
		
		prefval = prefs.getString("macro_target_KH_diff", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_KH_diff", prefval);
		
		prefval = prefs.getString("macro_target_EW", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_EW", prefval);
		
		prefval = prefs.getString("macro_target_EW_diff", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_EW_diff", prefval);
		
		prefval = prefs.getString("macro_target_FAT", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_FAT", prefval);
		
		prefval = prefs.getString("macro_target_FAT_diff", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_FAT_diff", prefval);
		
		prefval = prefs.getString("macro_target_KH_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_KH_percent", prefval);
		
		prefval = prefs.getString("macro_target_KH_diff_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_KH_diff_percent", prefval);
		
		prefval = prefs.getString("macro_target_EW_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_EW_percent", prefval);
		
		prefval = prefs.getString("macro_target_EW_diff_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_EW_diff_percent", prefval);
		
		prefval = prefs.getString("macro_target_FAT_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_FAT_percent", prefval);
		
		prefval = prefs.getString("macro_target_FAT_diff_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("macro_target_FAT_diff_percent", prefval);
		
		prefval = prefs.getString("last_list_sync_date", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("last_list_sync_date", prefval);
		
		prefval = prefs.getString("use_macro_targets_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_macro_targets_percent", prefval);
		
		prefval = prefs.getString("use_macro_targets_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_macro_targets_percent", prefval);
		
		prefval = prefs.getString("use_macro_targets_percent", "0");
		if (prefval.equals("")) {
			prefval = "0";
		}
		preferencesEditor.putString("use_macro_targets_percent", prefval);

		// commit() writes synchronously on the calling thread and returns a success flag, which is
		// ignored here. The colour methods only see the defaults after this point.
		preferencesEditor.commit();
	}
	/**
	 * Returns "" for exactly 0, otherwise the value rounded and printed with `digits` decimals
	 * using a dot separator (Locale.US). Any exception during rounding or formatting also leaves
	 * "". Negative zero compares equal to 0, so it too gives "".
	 */
	public static String formatFloatBlankZero(float value, int digits) {
		String ergebnis;
    if (value == 0) {
			ergebnis = "";
    }
    else {
			ergebnis = "";
			float temp = 0;
			try {
				// The value is scaled by 10^digits, rounded with Math.round and scaled back before
				// formatting. Example: 1.26 with 1 digit gives 12.6, which rounds to 13, then 1.3,
				// printed "1.3". Math.round rounds halves upward, so −1.25 becomes −12.5, then
				// −12, printed "-1.2". Math.round(float) returns an int, so a scaled value beyond
				// the int range is clamped to Integer.MAX_VALUE or MIN_VALUE before dividing.
				temp = (float) Math.pow(10.0f, digits * 1.0);
				value = value * temp;
				value = Math.round(value);
				value = value / temp;
				ergebnis = String.format(Locale.US, "%." + Integer.toString(digits) + "f", value);
			} catch (Exception e) {
			}
		}
		return ergebnis;
	}
	/**
	 * String version of formatFloatBlankZero with the same rounding. An empty string, a string
	 * that parses to 0, such as "0.0", and text Float.parseFloat rejects all return "".
	 */
	public static String formatDecimalString(String value, int digits) {
		String ergebnis="";
		if (!value.equals("")) {
			try {
				float valuetemp = Float.parseFloat(String.valueOf(value));
				if (valuetemp == 0) return "";
				float temp = 0;

				temp = (float) Math.pow(10.0f, digits * 1.0);
				valuetemp = valuetemp * temp;
				valuetemp = Math.round(valuetemp);
				valuetemp = valuetemp / temp;
				ergebnis = String.format(Locale.US, "%." + Integer.toString(digits) + "f", valuetemp);
			} catch (Exception e) {
				return ergebnis;
			}
		}
		return ergebnis;
	}

	/**
	 * Like formatDecimalString, but the fallback for "" or unparsable text is "0". There is no
	 * zero check, so "0" with 2 digits returns "0.00" rather than "0" or "".
	 */
	public static String formatStringOrZero(String value, int digits ) {
		String ergebnis="0";
		if (!value.equals("")) {
			try {
				float valuetemp = Float.parseFloat(String.valueOf(value));
				float temp = 0;
					
				temp = (float) Math.pow(10.0f, digits * 1.0);
				valuetemp = valuetemp * temp;
				valuetemp = Math.round(valuetemp);
				valuetemp = valuetemp / temp;
				ergebnis = String.format(Locale.US, "%." + Integer.toString(digits) + "f", valuetemp);
			} catch (Exception e) {
				return ergebnis;
			}
		}
		return ergebnis;
	}	
	
	/**
	 * Float version without a blank-zero rule: 0 with 2 digits gives "0.00". The "0" fallback is
	 * returned only if the rounding or formatting throws.
	 */
	public static String formatFloat(float value, int digits) {
		String ergebnis="0";
		float temp = (float)0.0;
		try {
			temp = (float) Math.pow(10.0f, digits * 1.0);
			value = value * temp;
			value = Math.round(value);
			value = value / temp;
			ergebnis = String.format(Locale.US, "%." + Integer.toString(digits) + "f", value);
		} catch (Exception e) {
		}
		return ergebnis;
	}
	/**
	 * Applies a fixed chain of literal String.replace calls, each over the whole current string.
	 * Only the listed entities are decoded; for example "&nbsp;" stays as it is. "Caf&eacute;
	 * &amp; Tee" becomes "Café & Tee". A null argument throws on the first replace.
	 */
	public static String decodeHtmlEntities(String ergebnis) {
		ergebnis = ergebnis.replace("&uuml;","ü");
		ergebnis = ergebnis.replace("&auml;","ä");
		ergebnis = ergebnis.replace("&ouml;","ö");
		ergebnis = ergebnis.replace("&szlig;","ß");
		ergebnis = ergebnis.replace("&Auml;","Ä");
		ergebnis = ergebnis.replace("&Ouml;","Ö");
		ergebnis = ergebnis.replace("&Uuml;","Ü");
		// This runs after the named letters, so "&amp;uuml;" becomes "&uuml;" and not "ü". Moving
		// it earlier would decode such text twice.
		ergebnis = ergebnis.replace("&amp;","&");
		// These and the accented entities below run after &amp;, so an escaped form like
		// "&amp;lt;" first becomes "&lt;" and then "<". The same two-step result applies to
		// &quot;, &gt;, &acute; and every accented entity listed later.
		ergebnis = ergebnis.replace("&quot;","\"");
		ergebnis = ergebnis.replace("&lt;","<");
		ergebnis = ergebnis.replace("&gt;",">");
		// &acute; is mapped to a plain apostrophe, the same character produced for &#039; at the
		// end.
		ergebnis = ergebnis.replace("&acute;","'");

		ergebnis = ergebnis.replace("&agrave;","à");
		ergebnis = ergebnis.replace("&aacute;","á");
		ergebnis = ergebnis.replace("&acirc;","â");
		ergebnis = ergebnis.replace("&atilde;","ã");
		ergebnis = ergebnis.replace("&aring;","å");

		ergebnis = ergebnis.replace("&egrave;","è");
		ergebnis = ergebnis.replace("&eacute;","é");
		ergebnis = ergebnis.replace("&ecirc;","ê");

		ergebnis = ergebnis.replace("&igrave;","ì");
		ergebnis = ergebnis.replace("&iacute;","í");
		ergebnis = ergebnis.replace("&icirc;","î");

		ergebnis = ergebnis.replace("&ograve;","ò");
		ergebnis = ergebnis.replace("&oacute;","ó");
		ergebnis = ergebnis.replace("&ocirc;","ô");
		ergebnis = ergebnis.replace("&otilde;","õ");

		ergebnis = ergebnis.replace("&ugrave;","ù");
		ergebnis = ergebnis.replace("&uacute;","ú");
		ergebnis = ergebnis.replace("&ucirc;","û");

		// This runs after &amp;, so "&amp;#039;" ends up as an apostrophe.
		ergebnis = ergebnis.replace("&#039;","'");


		return ergebnis;
	}

}
