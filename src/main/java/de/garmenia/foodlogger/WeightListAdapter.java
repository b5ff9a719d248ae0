/*
 * Shows a list of weight records, one row each with weekday, date, weight, BMI and distance to a
 * target weight. The constructor reads height and target weight once from shared preferences, and
 * getView combines them with each record's weight. The list passed in is used directly, so changes
 * to it appear once the adapter is notified.
 */
package de.garmenia.foodlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeightListAdapter extends BaseAdapter {
    private Context context;
    private List<WeightRecord> entries;
    private LayoutInflater inflater;
    /**
     * Body height in meters for the BMI formula; the constructor overwrites the 1.68 default.
     */
    private float heightMeters = 1.68f;
    /**
     * A value of zero or less means no target, and the row then shows " - " instead of a distance.
     */
    private float targetWeight = 0.0f;

    public WeightListAdapter(Context p_context, List<WeightRecord> p_entries) {
        this.context = p_context;
        this.entries = p_entries;
        SharedPreferences preferences = this.context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
        // The height is rounded to whole centimeters, and a value that formats as "0" is replaced
        // by 168 cm. For example, "175" gives 1.75 m.
        String strHeightCm = NutritionPrefs.formatFloat(NutritionPrefs.parseFloatOrZero(preferences.getString("fddb_heightcm", "168")), 0);
        String heightCmOrDefault = strHeightCm;
        if (strHeightCm.equals("0")) {
            heightCmOrDefault = "168";
        }
        this.heightMeters = (NutritionPrefs.parseFloatOrZero(heightCmOrDefault)) / 100.0f;
        // The target is stored as text in preferences, rounded to two decimals and parsed back. An
        // empty formatted result falls back to 0, which disables the target.
        String strTargetWeight = NutritionPrefs.formatFloat(NutritionPrefs.parseFloatOrZero(preferences.getString("weight_target", "0")), 2);
        String targetWeightOrZero = strTargetWeight;
        if (strTargetWeight.equals("")) {
            targetWeightOrZero = "0";
        }
        this.targetWeight = NutritionPrefs.parseFloatOrZero(targetWeightOrZero);
    }

    @Override
    public int getCount() {
        return this.entries.size();
    }

    @Override
    public Object getItem(int p_position) {
        return this.entries.get(p_position);
    }

    @Override
    public long getItemId(int p_position) {
        return p_position;
    }

    @Override
    public View getView(int p_position, View p_convertView, ViewGroup p_parent) {
        View convertView = p_convertView;
        if (p_convertView == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters on the row XML's root are not
            // applied.
            convertView = this.inflater.inflate(R.layout.weight_list__row, null);
        }
        if (this.entries != null && this.entries.size() != 0) {
            TextView weightDayHistView = (TextView) convertView.findViewById(R.id.gewicht_wochentag);
            TextView weightDateHistView = (TextView) convertView.findViewById(R.id.gewicht_datum);
            TextView weightValueHistView = (TextView) convertView.findViewById(R.id.gewicht_wert);
            TextView weightBMIView = (TextView) convertView.findViewById(R.id.gewicht_bmi);
            TextView weightDeltaHistView = (TextView) convertView.findViewById(R.id.gewicht_deltaZiel);
            // The stored date is in epoch seconds, and multiplying by 1000 gives the milliseconds
            // Calendar expects. A non-numeric date throws NumberFormatException here.
            long iTime = Long.valueOf(this.entries.get(p_position).date) * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(iTime);
            int iMonth = calendar.get(Calendar.MONTH);
            int iDay = calendar.get(Calendar.DAY_OF_MONTH);
            int iYear = calendar.get(Calendar.YEAR);
            // Uses short German weekday names regardless of the device language.
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EE", Locale.GERMAN);
            String tmpWeekDay = simpleDateformat.format(calendar.getTime());
            String tmpWeight = this.entries.get(p_position).weight;
            if (tmpWeight.equals("")) {
                tmpWeight = "0";
            }
            float weight = NutritionPrefs.parseFloatOrZero(tmpWeight);
            weightDayHistView.setText(String.format("%s", tmpWeekDay));
            // Calendar.MONTH counts from 0, hence the +1 in the day.month.year text.
            weightDateHistView.setText(String.format("%02d.%02d.%04d", iDay, iMonth + 1, iYear));
            weightValueHistView.setText(NutritionPrefs.formatFloat(weight, 1) + "kg");
            // BMI is weight divided by height squared: 70 kg at 1.75 m gives 70 / 3.0625, about
            // 22.86.
            weightBMIView.setText(NutritionPrefs.formatFloat(weight / (this.heightMeters * this.heightMeters), 1));
            // The delta is positive when the weight is below target. For example, target 65 and
            // weight 70 give -5, shown as its absolute value 5 with "kg" and a down arrow.
            float DeltaWeight = this.targetWeight - weight;
            String strDeltaWeightText = " - ";
            // Without a target, the delta is minus the weight, so the arrow still points down for
            // any positive weight while the text stays " - ".
            if (this.targetWeight > 0.0f) {
                strDeltaWeightText = NutritionPrefs.formatFloat(DeltaWeight <= 0.0f ? 0.0f - DeltaWeight : DeltaWeight, 1) + "kg";
            }
            if (DeltaWeight == 0.0f) {
                weightDeltaHistView.setText(strDeltaWeightText + " ↔");
            }
            if (DeltaWeight > 0.0f) {
                weightDeltaHistView.setText(strDeltaWeightText + " ↑");
            }
            if (DeltaWeight < 0.0f) {
                weightDeltaHistView.setText(strDeltaWeightText + " ↓");
            }
        }
        return convertView;
    }
}
