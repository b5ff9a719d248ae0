/*
 * Shows a one-field dialog that edits the kcal_limit string in the pro_preferences store. The
 * field starts from the stored value passed through NutritionPrefs.formatDecimalString with 0 as
 * its second argument. After the dialog is shown, both buttons get the theme's dialog button
 * colour.
 */
package de.garmenia.foodlogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Dialog for editing the "kcal_limit" preference, a percent of the daily need that the weekly
 * report draws as a line. OK stores the field's text and Cancel leaves the stored value unchanged.
 */
public class KcalLimitDialog
{
	public void show(final Context ctx, String dialogTitle, String dialogDescription)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_setup_kcal_limit, null);
		builder.setView(dialogView);

		((TextView) dialogView.findViewById(R.id.setup_kcal_limit_dialogTitle)).setText(dialogTitle);

		final SharedPreferences settings = ctx.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		final EditText valueField = (EditText) dialogView.findViewById(R.id.setup_kcal_limit_dialog_value);
		valueField.setText(NutritionPrefs.formatDecimalString(settings.getString("kcal_limit", "0"), 0));
		// Selecting the whole text lets a typed number replace the old value instead of being
		// added to it.
		valueField.setSelection(0, valueField.getText().length());

		builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// A comma separator is stored as a point, so "12,5" is saved as "12.5"; an empty
				// field is saved as "0".
				String value = valueField.getText().toString().replace(',', '.');
				settings.edit().putString("kcal_limit", (value.equals("") ? "0" : value)).commit();
			}
		});
		builder.setNegativeButton(R.string.dialog_ESC, null);

		AlertDialog dialog = builder.create();
		dialog.show();

		// AlertDialog only creates its buttons during show(), so getButton has to come after
		// dialog.show().
		int color = NutritionPrefs.resolveThemeColor(ctx, R.attr.dialogButtonTextColor);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
	}
}
