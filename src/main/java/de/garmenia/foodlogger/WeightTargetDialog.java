/*
 * Shows a dialog for editing the weight target kept under "weight_target" in the pro_preferences
 * store. showWeightDialog sets context and inflates dialogView before calling populateWeightField,
 * which needs both. It then wires an OK button that writes the edited text back and a Cancel
 * button that does nothing. The soft-keyboard mode follows the "autoselect_field" preference, and
 * button colors are applied only after the dialog is shown.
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class WeightTargetDialog
{
	/**
	 * context and dialogView are set by showWeightDialog and shared with populateWeightField and
	 * the OK listener.
	 */
	Context context;
	View dialogView;
	AlertDialog dialog;
	private AlertDialog.Builder builder;
	
    /**
     * Fills the field from the stored target, defaulting to "0", then focuses it and selects all
     * text so typing replaces the old value.
     */
    void populateWeightField()
    {
    	SharedPreferences settings;
    	settings = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
     	String weightTarget = settings.getString("weight_target", "0");
     	
		EditText weightField=(EditText)dialogView.findViewById(R.id.setup_weight_target_dialog_value);
  		weightField.setText(NutritionPrefs.formatDecimalString(weightTarget, 0));
  		weightField.requestFocus();
  		weightField.setSelection(0, weightField.getText().length());
    }	

	public void showWeightDialog(Context ctx, String dialogTitle, String dialogDescription)
	{
		this.context = ctx;
		builder = new AlertDialog.Builder(ctx);
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	dialogView = inflater.inflate(R.layout.dialog_setup_weight_target, null);
    	builder.setView(dialogView);
    
		TextView tvTitle = (TextView)dialogView.findViewById(R.id.setup_weight_target_dialogTitle);
  		tvTitle.setText(dialogTitle);
  		
		// Must run after dialogView is inflated and context is set above, or findViewById and
		// getSharedPreferences would be called on null.
		populateWeightField();
    	
    	EditText weightField = (EditText)dialogView.findViewById(R.id.setup_weight_target_dialog_value);
		weightField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}		
		});    	
		
		builder.setPositiveButton(R.string.dialog_OK,
	            new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	SharedPreferences settings = context.getSharedPreferences(
	                			"de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
	                	SharedPreferences.Editor editor = settings.edit();
	                	
	                	EditText weightField = (EditText)dialogView.findViewById(R.id.setup_weight_target_dialog_value);
						String value = weightField.getText().toString();
	               		// Accepts a decimal comma: "72,5" is stored as "72.5".
	               		if (value.contains(","))
	               			value = value.replace(',', '.');
	                	// An emptied field is stored as "0"; commit writes synchronously before
	                	// the dialog closes.
	                	editor.putString("weight_target", (value.equals("") ? "0" : value));
	                	editor.commit();
	                }
	            });
	
		builder.setNegativeButton(R.string.dialog_ESC,
			    new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int whichButton) {}
			    });
	
		dialog = builder.create();
	
		SharedPreferences settings;
		settings = ctx.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		String autoSelectField = settings.getString("autoselect_field", "0");
		// Only "1" forces the keyboard open, and the mode is set on the window before show().
		if (autoSelectField.equals("1"))
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	
		dialog.show();
		
        // getButton returns the buttons only once the dialog has been shown, so coloring happens
        // after show().
        int color = NutritionPrefs.resolveThemeColor(ctx, R.attr.dialogButtonTextColor);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
	}
	
}
