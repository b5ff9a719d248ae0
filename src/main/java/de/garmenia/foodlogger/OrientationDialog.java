/*
 * Lets the user turn off screen rotation and pick a fixed portrait or landscape orientation, both
 * kept in the shared preferences file. show() reads the stored values through loadPreferences(),
 * reflects them in a checkbox and a radio group, and enables the radio buttons only while rotation
 * is disabled. OK commits both settings and then notifies the Handler passed in by the caller;
 * Cancel changes nothing.
 */
package de.garmenia.foodlogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class OrientationDialog {
	
		Context                 context = null;
		View                    view    = null;
		AlertDialog             dialog  = null;
		/**
		 * Boxed flags filled by loadPreferences(); rotationDisabled is also updated live by the
		 * checkbox and read on OK.
		 */
		Boolean                 rotationDisabled;
		Boolean                 portrait;
		Handler                 handler;
		private AlertDialog.Builder builder;

		RadioGroup 				orientationGroup;
		RadioButton				portraitButton;
		RadioButton				landscapeButton;

		String					prefValue;
		
		
		/**
		 * Maps the stored strings to the two flags: "" or "0" mean rotation allowed and portrait,
		 * "1" means rotation disabled and landscape; any other value leaves the field as it was
		 * before the call.
		 */
		void loadPreferences() {
			SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
			prefValue = preferences.getString("diable_screen_rotation", "0");
			if (prefValue.equals("")) rotationDisabled = false;
			if (prefValue.equals("0")) rotationDisabled = false;
			if (prefValue.equals("1")) rotationDisabled = true;
			prefValue = preferences.getString("screen_orientation", "0");
			if (prefValue.equals("")) portrait = true;
			if (prefValue.equals("0")) portrait = true;
			if (prefValue.equals("1")) portrait = false;
		} 
		
		public void show(Context contextP, String title, String text, Handler handlerP) {
			this.context = contextP;
			this.handler = handlerP;
			builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			//	inflate dialog
			view = inflater.inflate(R.layout.dialog_setup_orientation, null);
			builder.setView(view);
			
			((TextView)view.findViewById(R.id.setup_orientation_dialogTitle)).setText(title);
			((TextView)view.findViewById(R.id.setup_orientation_dialogSubTitle)).setText(text);

			// Must run before the radio buttons and checkbox below are set from portrait and
			// rotationDisabled.
			loadPreferences();
			
			orientationGroup = (RadioGroup)view.findViewById(R.id.setup_orientation_radio_group);
			portraitButton = (RadioButton)view.findViewById(R.id.setup_orientation_rb_portait);
			landscapeButton = (RadioButton)view.findViewById(R.id.setup_orientation_rb_landscape);
			
			if (portrait) {
				portraitButton.setChecked(true);
			} else {
				landscapeButton.setChecked(true);
			}
			
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.setup_orientation_cb_disable_rotation);
			checkBox.setChecked(rotationDisabled);

			// The orientation choice only matters while rotation is disabled, so the radio buttons
			// follow the checkbox, here and in its listener.
			orientationGroup.setEnabled(rotationDisabled);			
			landscapeButton.setEnabled(rotationDisabled);			
			portraitButton.setEnabled(rotationDisabled);			

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rotationDisabled = isChecked;
					orientationGroup.setEnabled(isChecked);			
					landscapeButton.setEnabled(isChecked);			
					portraitButton.setEnabled(isChecked);			
	           }
			});
			
			
			builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences preferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = preferences.edit();
					if (rotationDisabled) edit.putString("diable_screen_rotation", "1"); else edit.putString("diable_screen_rotation", "0");
					RadioGroup rg = (RadioGroup)view.findViewById(R.id.setup_orientation_radio_group);
					RadioButton v = (RadioButton)view.findViewById(rg.getCheckedRadioButtonId());
					// Defaults to portrait ("0") and becomes "1" only when the checked button is
					// the landscape one; with no checked button it stays "0".
					edit.putString("screen_orientation", "0");
					if (v == portraitButton) edit.putString("screen_orientation", "0");
					if (v == landscapeButton) edit.putString("screen_orientation", "1");
					edit.commit();
					
					// The preferences are committed before the message is sent, so the handler's
					// side can read the new values. The message carries 93 in arg1 and the
					// rotation flag (1 or 0) in arg2; the orientation travels only through the
					// preferences.
					Message msg = new Message();
					msg.arg1 = 93;
					msg.arg2 = rotationDisabled ? 1 : 0;
					handler.sendMessage(msg);
									
				}
			});
		
			builder.setNegativeButton(R.string.dialog_ESC, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = builder.create();
			dialog.show();
			// The dialog buttons exist only after show(), so their colour is set here.
			int color = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
		}
	}
