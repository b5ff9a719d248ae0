/*
 * Fills a two-level expandable list with one group per day from a list of WeekStats. The group row
 * shows the weekday and date, energy, the share of the calorie target, the three macronutrients
 * and an activity marker. The single child row under it shows minerals, vitamins and further
 * totals for the same day. Three display flags are read from the app's preference file once in the
 * constructor, while the bread-unit size is read again each time a child row is built. Both row
 * kinds reuse a recycled view when one is passed in and rewrite their texts from the entry at that
 * position.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

// zeigt in einer ExpandableList für jeden Tag der Woche die Daten
public class WeekReportAdapter extends BaseExpandableListAdapter {

    /**
     * Context, Array welches die Tageswerte der Woche enthält
     */
    private Context context;
    /**
     * Position in this list is both the group position and the display order.
     */
    private ArrayList<WeekStats> entries;
    private boolean useActivityKcal = false;
    private boolean weeklyIncludesToday = true;
    private boolean useMacroTargets = false;

    /**
     * Each preference is stored as a string and counts as set only when it equals "1". Changes
     * made after construction are not seen until a new adapter is created.
     */
    public WeekReportAdapter(Context context, ArrayList<WeekStats> entries) {
        this.context = context;
        this.entries = entries;
        SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
        if (preferences.getString("use_activity_kcal", "0").equals("1")) {
            useActivityKcal = true;
        } else {
            useActivityKcal = false;
        }
        // Unlike the other two flags, this one defaults to true when the key is missing.
        if (preferences.getString("weekly_includes_today", "1").equals("1")) {
            weeklyIncludesToday = true;
        } else weeklyIncludesToday = false;
        if (preferences.getString("use_macro_targets", "0").equals("1")) {
            useMacroTargets = true;
        } else {
            useMacroTargets = false;
        }
    }

    /**
     * Liefert die WeekStats des Tages mit der Position groupPosition
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every day has exactly one child, so the child is the same WeekStats as its group and
        // childPosition is ignored.
        return entries.get(groupPosition);
    }

    /**
     * Liefert die Id der Detaildaten, nicht der Tagesdaten
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With a single child per group this is always 0, so the id only tells the child apart
        // within its group.
        return childPosition;
    }

    /**
     * Liefert die View für die Details des Tages
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.report_week_row, null);
        }
        WeekStats data = entries.get(groupPosition);

        // Mineralstoffe
        TextView eiText = (TextView) convertView.findViewById(R.id.wb_m_eisen);
        // Unit rule, repeated for every mineral and vitamin below: a value above 1 is shown as mg
        // with one decimal. Otherwise it is multiplied by 1000 and shown as µg, so 0.25 is
        // formatted as 250 µg and exactly 1 becomes 1000 µg.
        if (data.iron > 1) {
            eiText.setText(NutritionPrefs.formatFloat(data.iron, 1) + " mg");
        } else {
            eiText.setText(NutritionPrefs.formatFloat(data.iron * 1000, 1) + " µg");
        }
        TextView caText = (TextView) convertView.findViewById(R.id.wb_m_calcium);
        if (data.calcium > 1) {
            caText.setText(NutritionPrefs.formatFloat(data.calcium, 1) + " mg");
        } else {
            caText.setText(NutritionPrefs.formatFloat(data.calcium * 1000, 1) + " µg");
        }
        TextView maText = (TextView) convertView.findViewById(R.id.wb_m_magnesium);
        if (data.magnesium > 1) {
            maText.setText(NutritionPrefs.formatFloat(data.magnesium, 1) + " mg");
        } else {
            maText.setText(NutritionPrefs.formatFloat(data.magnesium * 1000, 1) + " µg");
        }
        TextView znText = (TextView) convertView.findViewById(R.id.wb_m_zink);
        if (data.zinc > 1) {
            znText.setText(NutritionPrefs.formatFloat(data.zinc, 1) + " mg");
        } else {
            znText.setText(NutritionPrefs.formatFloat(data.zinc * 1000, 1) + " µg");
        }
        TextView cuText = (TextView) convertView.findViewById(R.id.wb_m_kupfer);
        if (data.copper > 1) {
            cuText.setText(NutritionPrefs.formatFloat(data.copper, 1) + " mg");
        } else {
            cuText.setText(NutritionPrefs.formatFloat(data.copper * 1000, 1) + " µg");
        }
        TextView sText = (TextView) convertView.findViewById(R.id.wb_m_schwefel);
        if (data.sulfur > 1) {
            sText.setText(NutritionPrefs.formatFloat(data.sulfur, 1) + " mg");
        } else {
            sText.setText(NutritionPrefs.formatFloat(data.sulfur * 1000, 1) + " µg");
        }
        TextView mnText = (TextView) convertView.findViewById(R.id.wb_m_mangan);
        if (data.manganese > 1) {
            mnText.setText(NutritionPrefs.formatFloat(data.manganese, 1) + " mg");
        } else {
            mnText.setText(NutritionPrefs.formatFloat(data.manganese * 1000, 1) + " µg");
        }
        TextView clText = (TextView) convertView.findViewById(R.id.wb_m_chlor);
        if (data.chlorine > 1) {
            clText.setText(NutritionPrefs.formatFloat(data.chlorine, 1) + " mg");
        } else {
            clText.setText(NutritionPrefs.formatFloat(data.chlorine * 1000, 1) + " µg");
        }
        TextView fText = (TextView) convertView.findViewById(R.id.wb_m_fluor);
        if (data.fluorine > 1) {
            fText.setText(NutritionPrefs.formatFloat(data.fluorine, 1) + " mg");
        } else {
            fText.setText(NutritionPrefs.formatFloat(data.fluorine * 1000, 1) + " µg");
        }
        TextView kText = (TextView) convertView.findViewById(R.id.wb_m_kalium);
        if (data.potassium > 1) {
            kText.setText(NutritionPrefs.formatFloat(data.potassium, 1) + " mg");
        } else {
            kText.setText(NutritionPrefs.formatFloat(data.potassium * 1000, 1) + " µg");
        }
        TextView pText = (TextView) convertView.findViewById(R.id.wb_m_phosphor);
        if (data.phosphorus > 1) {
            pText.setText(NutritionPrefs.formatFloat(data.phosphorus, 1) + " mg");
        } else {
            pText.setText(NutritionPrefs.formatFloat(data.phosphorus * 1000, 1) + " µg");
        }
        TextView jText = (TextView) convertView.findViewById(R.id.wb_m_jod);
        if (data.iodine > 1) {
            jText.setText(NutritionPrefs.formatFloat(data.iodine, 1) + " mg");
        } else {
            jText.setText(NutritionPrefs.formatFloat(data.iodine * 1000, 1) + " µg");
        }

        //Cholesterin
        TextView cText = (TextView) convertView.findViewById(R.id.wb_cholesterol);
        // Cholesterol does not switch to µg: a value of 1 or less leaves the field empty.
        if (data.cholesterol > 1) {
            cText.setText(NutritionPrefs.formatFloat(data.cholesterol, 1) + " mg");
        } else {
            cText.setText("");
        }

        // Vitamine
        TextView a = (TextView) convertView.findViewById(R.id.wb_v_a);
        // Vitamins use the same mg/µg switch at 1 as the minerals.
        if (data.vitaminA > 1) {
            a.setText(NutritionPrefs.formatFloat(data.vitaminA, 1) + " mg");
        } else {
            a.setText(NutritionPrefs.formatFloat(data.vitaminA * 1000, 1) + " µg");
        }
        TextView b1 = (TextView) convertView.findViewById(R.id.wb_v_b1);
        if (data.vitaminB1 > 1) {
            b1.setText(NutritionPrefs.formatFloat(data.vitaminB1, 1) + " mg");
        } else {
            b1.setText(NutritionPrefs.formatFloat(data.vitaminB1 * 1000, 1) + " µg");
        }
        TextView b2 = (TextView) convertView.findViewById(R.id.wb_v_b2);
        if (data.vitaminB2 > 1) {
            b2.setText(NutritionPrefs.formatFloat(data.vitaminB2, 1) + " mg");
        } else {
            b2.setText(NutritionPrefs.formatFloat(data.vitaminB2 * 1000, 1) + " µg");
        }
        TextView b6 = (TextView) convertView.findViewById(R.id.wb_v_b6);
        if (data.vitaminB6 > 1) {
            b6.setText(NutritionPrefs.formatFloat(data.vitaminB6, 1) + " mg");
        } else {
            b6.setText(NutritionPrefs.formatFloat(data.vitaminB6 * 1000, 1) + " µg");
        }
        TextView b12 = (TextView) convertView.findViewById(R.id.wb_v_b12);
        if (data.vitaminB12 > 1) {
            b12.setText(NutritionPrefs.formatFloat(data.vitaminB12, 1) + " mg");
        } else {
            b12.setText(NutritionPrefs.formatFloat(data.vitaminB12 * 1000, 1) + " µg");
        }
        TextView c = (TextView) convertView.findViewById(R.id.wb_v_c);
        if (data.vitaminC > 1) {
            c.setText(NutritionPrefs.formatFloat(data.vitaminC, 1) + " mg");
        } else {
            c.setText(NutritionPrefs.formatFloat(data.vitaminC * 1000, 1) + " µg");
        }
        TextView d = (TextView) convertView.findViewById(R.id.wb_v_d);
        if (data.vitaminD > 1) {
            d.setText(NutritionPrefs.formatFloat(data.vitaminD, 1) + " mg");
        } else {
            d.setText(NutritionPrefs.formatFloat(data.vitaminD * 1000, 1) + " µg");
        }
        TextView e = (TextView) convertView.findViewById(R.id.wb_v_e);
        if (data.vitaminE > 1) {
            e.setText(NutritionPrefs.formatFloat(data.vitaminE, 1) + " mg");
        } else {
            e.setText(NutritionPrefs.formatFloat(data.vitaminE * 1000, 1) + " µg");
        }

        // Ballaststoffe
        TextView wbBallaststoffText = (TextView) convertView.findViewById(R.id.wb_ballast);
        // Fiber, salt and alcohol are always shown in grams with one decimal, with no unit switch.
        wbBallaststoffText.setText(NutritionPrefs.formatFloat(data.fiber, 1) + " g");

        // BE
        TextView wbbeText = (TextView) convertView.findViewById(R.id.wb_be);
        // be_type is read from preferences on every child row, so a change takes effect on the
        // next rebuild. For example, 60 g of carbs gives 5 BE with "0" and 6 BE otherwise, shown
        // with two decimals.
        SharedPreferences sharedPref = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
        String strBETyp = sharedPref.getString("be_type", "0"); // be_type 0 = 12 g, sonst 10 g Kohlenhydrate pro BE
        float fBE = 0;
        if (strBETyp.equals("0")) {
            fBE = data.carbs / 12f;
        } else {
            fBE = data.carbs / 10f;
        }
        wbbeText.setText(NutritionPrefs.formatFloat(fBE, 2));

        // Salz
        TextView wbSaltText = (TextView) convertView.findViewById(R.id.wb_salz);
        wbSaltText.setText(NutritionPrefs.formatFloat(data.salt, 1) + " g");

        // Alkohol
        TextView wbAlkoholText = (TextView) convertView.findViewById(R.id.wb_alkohol);
        wbAlkoholText.setText(NutritionPrefs.formatFloat(data.alcohol, 1) + " g");

        // Wasser
        TextView wbWaterText = (TextView) convertView.findViewById(R.id.wb_wasser);
        // The water value is divided by 1000 and labeled in liters, so 1500 is shown as 1.5 with
        // two decimals.
        wbWaterText.setText(NutritionPrefs.formatFloat((data.water / 1000f), 2) + " l");

        // Verbrauch durch Activity
        TextView waText = (TextView) convertView.findViewById(R.id.wb_activity_detail);
        // The activity calories are shown in the details whether or not use_activity_kcal is set.
        waText.setText(NutritionPrefs.formatFloat(data.activityKcal, 1));

        // Energiedichte
        TextView energyDensityText = (TextView) convertView.findViewById(R.id.wb_ed);
        // Energy density is taken from the entry as it is, with one decimal.
        energyDensityText.setText(NutritionPrefs.formatFloat(data.kcalPerGram, 1));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1; // Details werden als ein Child dargestellt
    }

    @Override
    public Object getGroup(int groupPosition) {
        return entries.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // One group per WeekStats entry.
        return entries.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions and are not stable across changes to the list, which
        // matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.report_week_group, null);
        }
        // The group's WeekStats is used both directly and through entries.get at this position;
        // both refer to the same entry.
        WeekStats group = entries.get(groupPosition);

        // Tag (Zeitstempel in Sekunden)
        Calendar c = Calendar.getInstance();
        // The timestamp counts seconds. The long literal makes the multiplication long, so an int
        // timestamp cannot overflow the millisecond value. The date is resolved in the device's
        // default time zone.
        c.setTimeInMillis(group.timestamp * 1000L);


        // Wochentag & Datum
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE", Locale.GERMAN);
        String strDay = dayFormat.format(c.getTime());
        TextView datumText = (TextView) convertView.findViewById(R.id.bw_tag_datum);
        // Weekday in short German form, then day and month padded to two digits. Calendar.MONTH
        // counts from 0, so January prints as 01.
        datumText.setText(String.format("%s %02d.%02d.", strDay, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1));

        // Gesamtenergie
        TextView textKcal = (TextView) convertView.findViewById(R.id.bw_tag_kcal);
        textKcal.setText(NutritionPrefs.formatFloat(entries.get(groupPosition).kcal, 0));

        // Bedarf in Prozent, wenn ein Bedarf gesetzt ist, sonst 0%
        if (entries.get(groupPosition).kcalTarget > 0) {
            if (useActivityKcal) {
                TextView textPercentReg = (TextView) convertView.findViewById(R.id.bw_tag_bedarf_prozent);
                textPercentReg.setText(NutritionPrefs.formatFloat((group.kcal / ((group.kcalTarget) + group.activityKcal)) * 100, 0) + "%");
            } else {
                TextView textPercentReg = (TextView) convertView.findViewById(R.id.bw_tag_bedarf_prozent);
                textPercentReg.setText(NutritionPrefs.formatFloat((group.kcal / (group.kcalTarget)) * 100, 0) + "%");
            }
        } else {
            TextView textPercentZero = (TextView) convertView.findViewById(R.id.bw_tag_bedarf_prozent);
            textPercentZero.setText(NutritionPrefs.formatFloat(0, 0) + "%");
        }

        // With macro targets on, each macro is colored by NutritionPrefs from that day's gram
        // amount.
        if (useMacroTargets) {
            TextView wbTagKhView = (TextView) convertView.findViewById(R.id.bw_tag_kh);
            wbTagKhView.setTextColor(NutritionPrefs.getCarbsColor(context, group.carbs));
        }
        if (useMacroTargets) {
            TextView wbTagEwView = (TextView) convertView.findViewById(R.id.bw_tag_ew);
            wbTagEwView.setTextColor(NutritionPrefs.getProteinColor(context, group.protein));
        }
        if (useMacroTargets) {
            TextView wbTagFettView = (TextView) convertView.findViewById(R.id.bw_tag_fett);
            wbTagFettView.setTextColor(NutritionPrefs.getFatColor(context, group.fat));
        }
        // KH
        TextView tvKH = (TextView) convertView.findViewById(R.id.bw_tag_kh);
        // Macros are rounded to whole grams.
        tvKH.setText(NutritionPrefs.formatFloat(group.carbs, 0) + "g");
        //EW
        TextView tvEW = (TextView) convertView.findViewById(R.id.bw_tag_ew);
        tvEW.setText(NutritionPrefs.formatFloat(group.protein, 0) + "g");
        //F
        TextView tvF = (TextView) convertView.findViewById(R.id.bw_tag_fett);
        tvF.setText(NutritionPrefs.formatFloat(group.fat, 0) + "g");
		
        // Activity
        if (group.hasActivity) {
            if (useActivityKcal) {
                TextView wbTagActivityView = (TextView) convertView.findViewById(R.id.bw_tag_activity);
                wbTagActivityView.setTextColor(ContextCompat.getColor(context, R.color.ForestGreen));
            }
            TextView actText = (TextView) convertView.findViewById(R.id.bw_tag_activity);
            actText.setText("A");
        } else {
            TextView actText = (TextView) convertView.findViewById(R.id.bw_tag_activity);
            actText.setText("");
        }
		
        // An expanded day gets the selection background. Both branches are needed because the
        // group view is recycled.
        if (isExpanded) {
            convertView.setBackgroundResource(R.color.listSelectedColor);
        } else {
            convertView.setBackgroundResource(R.color.transparent);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they would not follow a day if the list changed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on the detail row reach child click handling.
        return true;
    }

}
