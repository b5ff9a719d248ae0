/*
 * Shows a non-cancelable dialog for naming a list and choosing its number of servings, prefilled
 * from a ListInput. Pressing OK sends the result to the caller's Handler as a Message: arg1 is the
 * position passed in, arg2 is the servings and obj is the name. Cancel just closes the dialog. OK
 * stays disabled until the name has more than two characters, and a preference decides whether the
 * name field gets focus and the keyboard when the dialog opens.
 */
package de.garmenia.foodlogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class AddListDialog {
	
	private AlertDialog.Builder builder;
	Context context;
	EditText nameInput;
	AlertDialog dialog;
	View dialogView;
	/**
	 * listName and servings hold the values read on the last OK press; position is only echoed
	 * back in arg1.
	 */
	String listName;
	int servings;
	int position;
	Handler resultHandler;
	
	/**
	 * Prefill values for the dialog; servings is a String because it is written straight into the
	 * text view.
	 */
	public static class ListInput {
		String listName;
		String servings;
	}
	
	public void show(int position, Context context, ListInput listInput, String title, String subTitle, Handler resultHandler) {
		
		this.resultHandler = resultHandler;
		this.position = position;
		
		this.builder = new AlertDialog.Builder(context);
		this.context = context;
	    builder.setCancelable(false);
	    
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				  Context.LAYOUT_INFLATER_SERVICE );	
	    this.dialogView = inflater.inflate(R.layout.dialog_add_new_list, null);
	    builder.setView(dialogView);	    

	    TextView tv = (TextView)dialogView.findViewById(R.id.ld_dialog_title);
	    tv.setText(title);
	    
	    tv = (TextView)dialogView.findViewById(R.id.ld_dialog_subtitle);
	    tv.setText(subTitle);
	    
	    nameInput = (EditText)dialogView.findViewById(R.id.ld_add_list_name);
	    // The prefill is set before the watcher is attached, so it does not fire afterTextChanged
	    // while the dialog field is still null.
	    nameInput.setText(listInput.listName);
	    nameInput.addTextChangedListener(new TextWatcher() {

	    	public void afterTextChanged(Editable s) {
				// OK is only enabled for names longer than two characters
				if (s.length() > 2) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}	
			}

	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	    	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	    });	    
	    
	    TextView txtNumServings = (TextView)dialogView.findViewById(R.id.ld_num_servings_value);
	    txtNumServings.setText(listInput.servings);
	    
	    listName = new String();
	    
	    builder.setPositiveButton(R.string.dialog_OK,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id)
	            {
	                // Add the new list name
	                listName = nameInput.getText().toString();
	                // A blank name sends no message, and the dialog still closes.
	                if (listName.equals("")) return;
	                
	                EditText txtNumServings = (EditText)dialogView.findViewById(R.id.ld_num_servings_value);
	                // Blank input becomes 1 and values below 1 are raised to 1, so "0" or "-3"
	                // give 1 and "4" stays 4.
	                if (!txtNumServings.getText().toString().equals("")) {
	                	servings = Integer.valueOf(txtNumServings.getText().toString());
	                	if (servings < 1) servings = 1;
	                } else {
	                	servings = 1;
	                }
	    		    
	    		    // The handler tells results apart by arg1, so one handler can serve dialogs
	    		    // opened for different positions.
	    		    Message m = new Message();
	    		    m.arg1 = AddListDialog.this.position;
	    		    m.arg2 = servings;
	    	   	 	m.obj = listName;
	    	   	 	AddListDialog.this.resultHandler.sendMessage(m);
	            }
	        }
	    );
	    
	    builder.setNegativeButton(R.string.dialog_ESC,
	  	  new DialogInterface.OnClickListener() {
	  	    // No message is sent on cancel, so the handler hears nothing when the user backs out.
	  	    public void onClick(DialogInterface dialog, int id)
	  	    {
	  	    }
	  	  }
	    );

	    dialog = builder.create();
	    
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
    		public void onShow(DialogInterface dialog) {
		    	
		    	EditText txtName = (EditText)dialogView.findViewById(R.id.ld_add_list_name);

		    	// The watcher reacts only to edits, so the prefilled name sets the first state
		    	// here: "ab" leaves OK disabled, "abc" enables it.
		    	if (txtName.length() > 2) {
		    		AddListDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		    	} else {
		    		AddListDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		    	}	    	
		    	
				String autoSelectSearchField = AddListDialog.this.context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE).getString(
				"autoselect_field", 
				"0");
		    	
				// Only the value "1" turns auto-focus on; a missing key falls back to "0".
				if (autoSelectSearchField.equals("1")) {
					txtName.requestFocus();
					// The cursor goes to the end of the name so that typing appends to it.
					txtName.setSelection(txtName.getText().length(), txtName.getText().length());
					
					InputMethodManager imm = (InputMethodManager) AddListDialog.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(txtName, InputMethodManager.SHOW_IMPLICIT);
				
				}
		    	
		    }		
	    });
	    
	    dialog.show();

		// The buttons are coloured after show() because AlertDialog.getButton returns null until
		// the dialog has been shown.
		int color = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
	}
	
}
