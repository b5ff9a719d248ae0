/*
 * Builds and shows an Android dialog for logging a food item into a diary. The entry point is
 * show(): it inflates the layout and calls setupViews(), which wires the day and time spinners,
 * the percentage/absolute checkbox and the amount fields. The accept button then calls
 * computeEntry(), which turns those inputs into an Entry holding a Unix timestamp in seconds and a
 * fraction of the item. Spinner listeners and the date-picker handler write dayLabel, timeOfDay,
 * dayPosition and day/month/year, and computeEntry reads them back. show must therefore run before
 * the other methods, since it sets the context, info and dialogView they use. The
 * "fddb_group_diary" preference picks the time-slot list and the hours each slot maps to.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Each call to show replaces entry, dialogView and the spinner adapters, so the fields below
 * always describe the dialog most recently shown.
 */
public class DiaryEntryDialog {

	private View dialogView;
	public AlertDialog dialog;
	private Context context;
	private EntryInfo info;
	private Handler resultHandler;
	private String itemId;
	private String itemKey;
	
	
	/**
	 * Free-date components in Calendar convention, with month 0-based. setupViews seeds them from
	 * info.timestamp and dateHandler replaces them when the picker answers; computeEntry applies
	 * them only for the free-date choice.
	 */
	private int day;
	private int month;
	private int year;
	private int hour;
	private Calendar calendar;

	/**
	 * Backs the day spinner; entry 0 is the free-date slot whose label dateHandler rewrites.
	 */
	private ArrayAdapter<CharSequence> dayAdapter;
	/**
	 * Hold the displayed label texts, not indices; computeEntry matches them against string
	 * resources, and a label matching none leaves the time or date unchanged.
	 */
	private String timeOfDay = "";
	private String dayLabel = "";
	/**
	 * Seconds, parsed from info.timestamp in setupViews.
	 */
	private long timestamp = 0;
	/**
	 * Stays -1 until the day spinner reports a selection.
	 */
	private int dayPosition = -1;

	/**
	 * Parsed info.weight; only the listed-weight button writes it into the total field.
	 */
	private float itemWeight = 0;
	
	
	/**
	 * Result object sent to the caller. timestamp is in seconds, and percentage is a fraction of
	 * the whole item, so an input of 50 percent becomes 0.5 and 1.0 means the whole item.
	 */
	public class Entry{
		long timestamp;
		Float percentage;
	}
	
	
	/**
	 * Receives the date picker's answer: arg1 carries the request code 999 passed to
	 * showDatePicker, and obj carries the chosen date in milliseconds. Any other code is ignored.
	 */
	private final Handler dateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case 999: {
					long result = (Long) msg.obj;
					Calendar userDate = Calendar.getInstance();
					userDate.setTimeInMillis(result);
					DiaryEntryDialog.this.day = userDate.get(Calendar.DAY_OF_MONTH);
					DiaryEntryDialog.this.month = userDate.get(Calendar.MONTH);
					DiaryEntryDialog.this.year = userDate.get(Calendar.YEAR);


					// The old entry-0 label is swapped for the picked date. Because the label no
					// longer equals the free-date resource text afterwards, computeEntry also
					// accepts dayPosition == 0 as the free-date case.
					CharSequence oldFreeDateStr =  dayAdapter.getItem(0);
					dayAdapter.remove(oldFreeDateStr);
					// month + 1 undoes Calendar's 0-based months: day 5 with month 2 gives "5.3."
					// followed by the year.
					String freeDateStr = day + "." + (month + 1) + "." + year;
					DiaryEntryDialog.this.dayAdapter.insert(freeDateStr, 0);
					DiaryEntryDialog.this.dayAdapter.notifyDataSetChanged();
					
					break;
				}
				}
			}
	};
	
	/**
	 * Input describing the item to log; every field is a string. timestamp must hold a number of
	 * seconds before show, because setupViews parses it with Long.valueOf and the "" default would
	 * throw. servings defaults to "1", so one portion is 100 percent.
	 */
	public static class EntryInfo{
		public EntryInfo(){
			this.title = "";
			this.weight = "";
			this.unit = "";
			this.brand = "";
			this.barcode = "";
			this.category = "";
			this.timestamp = "";
			this.notes = "";
			this.itemId = "";
			this.itemKey = "";
			this.groupMode = "0";
			this.servings = "1";

		}
		String title;
		String weight;
		String unit;
		String brand;
		String barcode;
		String category;
		String timestamp;
		String notes;
		String itemId;
		String itemKey;
		String groupMode;
		String servings;

	}
	
	/**
	 * Starts from the current time. In a grouped mode, a named slot sets the hour and zeroes
	 * minutes and seconds, while the "now" label keeps the current time. dayLabel then shifts or
	 * replaces the date. Example: mode "0", noon, yesterday gives yesterday 13:00:00 local time;
	 * the milliseconds are dropped by the division by 1000.
	 */
	public void computeEntry(){
		//prepare calendar date
		
		String TIME_MODE = "fddb_group_diary";
		SharedPreferences userSettings =  context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		String groupModeString = userSettings.getString(TIME_MODE, "0");		
		calendar = Calendar.getInstance();
		// Mode "0" uses hours 8, 13 and 18, and mode "1" uses 8, 10, 12, 14, 18 and 22. Any other
		// mode value, or an unmatched label, leaves the time at now.
		if(groupModeString.equals("0")){

		
			if(timeOfDay.equals(context.getString(R.string.time_now))){
				calendar = Calendar.getInstance();
			}
			else if(timeOfDay.equals(context.getString(R.string.time_morning))){
				this.hour = 8;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			else if(timeOfDay.equals(context.getString(R.string.time_noon))){
				this.hour = 13;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			else if(timeOfDay.equals(context.getString(R.string.time_evening))){
				this.hour = 18;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}	
		}
		else if(groupModeString.equals("1")){
			
			if(timeOfDay.equals(context.getString(R.string.time_jetzt))){
					calendar = Calendar.getInstance();
			}
			else if(timeOfDay.equals(context.getString(R.string.time_frühstück))){	
				this.hour = 8;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);

			}
			else if(timeOfDay.equals(context.getString(R.string.time_zwischen1))){
				this.hour = 10;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			else if(timeOfDay.equals(context.getString(R.string.time_mittagessen))){
				this.hour = 12;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}	
			else if(timeOfDay.equals(context.getString(R.string.time_zwischen2))){
				this.hour = 14;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			else if(timeOfDay.equals(context.getString(R.string.time_abendessen))){
				this.hour = 18;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
			}
			else if(timeOfDay.equals(context.getString(R.string.time_zwischen3))){
				this.hour = 22;
				calendar.set(Calendar.HOUR_OF_DAY, this.hour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);

			}	
			
		}
		
		//compute day away from current day
		if(dayLabel.equals(context.getString(R.string.day_today))){

		}
		else if(dayLabel.equals(context.getString(R.string.day_yesterday))){
			// Calendar.add rolls month and year as needed, so the first of a month becomes the
			// last day of the previous month.
			calendar.add(Calendar.DATE, -1);//subtract a day from current day
		}
		//date selected with the date picker
		else if(dayLabel.equals(context.getString(R.string.day_free_date)) || this.dayPosition == 0){
			// Replaces only the date fields, so the hour chosen above is kept.
			calendar.set(this.year, this.month, this.day);
		}
		else if(dayLabel.equals(context.getString(R.string.day_2days))){
			calendar.add(Calendar.DATE, -2);
		}
		else if(dayLabel.equals(context.getString(R.string.day_tomorrow))){
			calendar.add(Calendar.DATE, 1);
		}
		else if(dayLabel.equals(context.getString(R.string.day_tomorrow))){
			calendar.add(Calendar.DATE, 1);
		}


		
		// Set the UNIX Timestamp of the entry
		entry.timestamp = calendar.getTimeInMillis()/1000;
		
		// Amounts are read as raw text; parseFloatOrZero turns empty or unparsable input into 0
		// for the tests below.
		EditText total_weight_tv = (EditText) dialogView.findViewById(R.id.total_amount);
		String total_porion_weight_str = total_weight_tv.getText().toString();
		
		EditText servings_tv = (EditText) dialogView.findViewById(R.id.perc_amount);
		String num_servings_str = servings_tv.getText().toString();
		
		
		EditText abs_amount_tv = (EditText) dialogView.findViewById(R.id.abs_amount);
		String num_abs_str = abs_amount_tv.getText().toString();

		
		CheckBox input_perc = (CheckBox) dialogView.findViewById(R.id.input_perc);
		boolean servings_clicked = input_perc.isChecked();
		
		// 0 is the "nothing to log" value; the accept button sends no message when percentage
		// stays 0.
		entry.percentage = 0.0f;
				
		// Both modes first require perc_amount to be nonzero. In percentage mode an input of 25
		// gives 0.25. In absolute mode 150 of a 600 total gives 0.25, and a nonpositive amount or
		// total gives 0.
		if((!num_servings_str.equals("")) && NutritionPrefs.parseFloatOrZero(num_servings_str) != 0){
			
			if(servings_clicked){
				entry.percentage = NutritionPrefs.parseFloatOrZero(num_servings_str) / 100.0f;
			}

			else{
				if(NutritionPrefs.parseFloatOrZero(num_abs_str) <= 0 || NutritionPrefs.parseFloatOrZero(total_porion_weight_str) <= 0){
					
					entry.percentage = 0.0f;

				}
				else{
					entry.percentage = NutritionPrefs.parseFloatOrZero(num_abs_str) / NutritionPrefs.parseFloatOrZero(total_porion_weight_str);
				}
			}
		}
		else{
			
			entry.percentage = 0.0f;
		}

	}
	
	/**
	 * Created fresh in show; this same object becomes the message payload.
	 */
	private Entry entry;
	
	/**
	 * Stores the caller's data and handler, inflates the layout and runs setupViews before
	 * creating the dialog, because the buttons' listeners and computeEntry depend on those views
	 * and fields.
	 */
	public void show(Activity act, EntryInfo ei, Handler resHand){
		this.info = ei;
		this.context = act;
		this.itemId = this.info.itemId;
		this.itemKey = this.info.itemKey;
		this.resultHandler = resHand;
		
		entry  = new Entry();
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.context);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_add_list_to_diary,null);
        
		TextView titleView = (TextView) this.dialogView.findViewById(R.id.dialogTitle);
		titleView.setText(R.string.diary_entry_dialog_title);

		TextView subTitleView = (TextView) this.dialogView.findViewById(R.id.dialogSubTitle);
		subTitleView.setText(this.info.title);

		builder.setView(dialogView);

		//Create UI Components
		this.setupViews();
		
		// Computes the entry only when the user accepts. A zero result closes the dialog without
		// any message, so the caller hears nothing in that case.
		builder.setPositiveButton(this.context.getString(R.string.diary_entry_dialog_accept_button), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					computeEntry();
					if(entry.percentage != 0){
						final Message msg = new Message();
						msg.arg1 = 2;
						msg.obj = entry;
						DiaryEntryDialog.this.resultHandler.sendMessage(msg);	
					}
					
				}
			});
		
		// Dismissal reports arg1 0 with no payload.
		builder.setNegativeButton(this.context.getString(R.string.diary_entry_dialog_dismiss_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					final Message msg = new Message();
					msg.arg1 = 0;
					msg.arg2 = 0;
					DiaryEntryDialog.this.resultHandler.sendMessage(msg);						
				}
			});


		this.dialog = builder.create();
		

		// auto input
		final String AUTO_INPUT = "autoselect_field";
		SharedPreferences userSettings =  this.context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		String autoFill = userSettings.getString(AUTO_INPUT, "0");

		// Value "1" keeps the soft keyboard open when the dialog appears; any other value leaves
		// the default behaviour.
		if(autoFill.equals("1")){
			// Set the input method to be shown when the dialog is presented to the user.
			this.dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}		

		// AlertDialog.getButton returns null until the dialog has been created, so the button
		// colours can only be set after show.
		this.dialog.show();	
		
		//Dialog and Button style
		int dialogButtonTextColor = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonTextColor);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonTextColor);
	}
	
	
	
	/**
	 * Sets defaults from info and the preferences, then attaches listeners that keep the field
	 * state in sync while the user edits.
	 */
	public void setupViews(){
        final SharedPreferences userSettings =  this.context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

        
        
		Button  listWeight_button = (Button) this.dialogView.findViewById(R.id.listWeight_button);
		// INVISIBLE keeps the button's layout space while hiding it.
		listWeight_button.setVisibility(View.INVISIBLE);


		
		

        String TIME_MODE = "fddb_group_diary";
        String groupModeString = userSettings.getString(TIME_MODE, "0");
        
        Spinner daySpinner = (Spinner) this.dialogView.findViewById(R.id.day_spinner);
        
		String[] dayArray = context.getResources().getStringArray(R.array.dayselect);
        
        // Wrapping the array in an ArrayList gives a resizable backing list. ArrayAdapter.remove
        // and insert, as used by dateHandler, would fail on the fixed-size list from
        // Arrays.asList.
        this.dayAdapter = new ArrayAdapter(this.context, android.R.layout.simple_spinner_item, new ArrayList(Arrays.asList(dayArray)));
        
        this.dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(this.dayAdapter);
        // Preselects the third entry of R.array.dayselect; entry 0 is reserved for the free date.
        daySpinner.setSelection(2);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				dayLabel = (String) parent.getItemAtPosition(position);
				dayPosition = position;
				   // position 0 lets the user pick a free date
			     if (position == 0) {
						// The picker opens every time position 0 is chosen, and its result comes
						// back to dateHandler under code 999.
						DatePickerHelper dph = new DatePickerHelper();
						dph.showDatePicker(999, context, dateHandler);
			     }
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}  	  
          
          });



        Spinner timeSpinner = (Spinner) dialogView.findViewById(R.id.time_spinner);


        
        // Mode "1" switches to the meal-time list; any other mode keeps the daytime list.
        ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(this.context, R.array.daytime, android.R.layout.simple_spinner_item);


        if(groupModeString.equals("0")){
	         timeAdapter = ArrayAdapter.createFromResource(this.context, R.array.daytime, android.R.layout.simple_spinner_item);
        }
        else if(groupModeString.equals("1")){
	         timeAdapter = ArrayAdapter.createFromResource(this.context, R.array.mealtime, android.R.layout.simple_spinner_item);
        }

        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
					String selectedDayTime = (String) parent.getItemAtPosition(position);
					timeOfDay = selectedDayTime;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		  
        });

        
        
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);
        
        
       
        //set selected
        calendar = Calendar.getInstance();

        // Throws NumberFormatException if info.timestamp is not a whole number.
        this.timestamp = Long.valueOf(this.info.timestamp);
        
        
        // Converts seconds to milliseconds; the hour of this timestamp, not of the current clock,
        // decides the preselected time slot.
        calendar.setTimeInMillis(timestamp*1000);
        // until a date is picked, the free date is the day of info.timestamp
        day = calendar.get(Calendar.DAY_OF_MONTH); month = calendar.get(Calendar.MONTH); year = calendar.get(Calendar.YEAR);
        
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
       
        
        // The hour ranges pick a list index, and index 0 is never preselected here. Example: hour
        // 12 gives index 2 in mode "0" and index 3 in mode "1"; hour 9 gives 1 and 2 respectively.
        if(groupModeString.equals("0")){
	        if (currentHour >= 0 && currentHour < 11){ //morning
	        	timeSpinner.setSelection(1);		        		
	        }
	        
	        if (currentHour >= 11 && currentHour < 15){ //noon
	        	timeSpinner.setSelection(2);		        		
	        }
	        
	        if (currentHour >= 15 && currentHour < 24){ //evening
	        	timeSpinner.setSelection(3);		        		
	        }
        }
        else if(groupModeString.equals("1")){
	        if (currentHour >= 0 && currentHour < 9){ //breakfast
	        	timeSpinner.setSelection(1);		        		
	        }
	        
	        if (currentHour >= 9 && currentHour < 11){ //first snack
	        	timeSpinner.setSelection(2);		        		
	        }   
	        
	        if (currentHour >= 11 && currentHour < 13){ //lunch
	        	timeSpinner.setSelection(3);		        		
	        }  
	        
	        if (currentHour >= 13 && currentHour < 15){ //second snack
	        	timeSpinner.setSelection(4);		        		
	        } 
	        
	        if (currentHour >= 15 && currentHour < 20){ //dinner
	        	timeSpinner.setSelection(5);		        		
	        } 	
	        
	        if (currentHour >= 20 && currentHour < 24){ //third snack
	        	timeSpinner.setSelection(6);		        		
	        } 
        }
        
        // Copies the preselected labels directly, so computeEntry sees them even before the
        // selection listeners have reported anything.
        timeOfDay = timeSpinner.getSelectedItem().toString();
        dayLabel = daySpinner.getSelectedItem().toString();
        
        //select default mode
        CheckBox perc_group = (CheckBox) this.dialogView.findViewById(R.id.input_perc);
        // Checked before the listener is attached, so the mode switch below does not run now; the
        // fields are initialised directly further down.
        perc_group.setChecked(true);
        perc_group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton groupButton, boolean isChecked) {
            	

            	EditText total_amount = (EditText) dialogView.findViewById(R.id.total_amount);
            	EditText percent_amount = (EditText) dialogView.findViewById(R.id.perc_amount);
            	EditText abs_amount = (EditText) dialogView.findViewById(R.id.abs_amount);
            	TextView numPortionen_tv = (TextView) dialogView.findViewById(R.id.num_portionen);
            	TextView equalSymbolTV = (TextView) dialogView.findViewById(R.id.equal_label);
            	TextView portionen_tv = (TextView) dialogView.findViewById(R.id.portion_label);
            	Button   one_portion_button = (Button) dialogView.findViewById(R.id.portion_button);
            	Button  listWeight_button = (Button) dialogView.findViewById(R.id.listWeight_button);
            			
                // Percentage mode zeroes and disables the absolute inputs and enables the portion
                // controls. Absolute mode does the reverse but keeps the percentage text, which
                // computeEntry still requires to be nonzero.
                if (isChecked) {
                	
                	total_amount.setEnabled(false);
                	total_amount.setText("0");
                	percent_amount.setEnabled(true);
                	percent_amount.setText(NutritionPrefs.formatDecimalString(percent_amount.getText().toString(), 0));
                	percent_amount.requestFocus();
                	percent_amount.setSelection(percent_amount.getText().length()); //move cursor to end of string
                	abs_amount.setEnabled(false);
                	abs_amount.setText("0");
                   	numPortionen_tv.setEnabled(true);
                   	equalSymbolTV.setEnabled(true);
                   	portionen_tv.setEnabled(true);
                   	one_portion_button.setEnabled(true);
                	
                    } else {
                        total_amount.setEnabled(true);
                        abs_amount.setEnabled(true);
                        
                        NutritionPrefs.formatDecimalString(abs_amount.getText().toString(), 0);
                        abs_amount.setText(NutritionPrefs.formatDecimalString(abs_amount.getText().toString(), 0));
                        percent_amount.setEnabled(false);
                        total_amount.requestFocus();
                        //set cursor to end total weight input field
                    	total_amount.setText(NutritionPrefs.formatDecimalString(total_amount.getText().toString(), 0));
                        total_amount.setSelection(total_amount.getText().length());
                    	numPortionen_tv.setEnabled(false);
                    	equalSymbolTV.setEnabled(false);
                    	portionen_tv.setEnabled(false);
                    	one_portion_button.setEnabled(false);
                    }
                }
            });
        
        
        
        
        this.itemWeight = NutritionPrefs.parseFloatOrZero(this.info.weight);
        
    	TextView num_servings_view = (TextView) this.dialogView.findViewById(R.id.num_servings);
        num_servings_view.setText(this.info.servings);

        EditText abs_amount_input = (EditText) this.dialogView.findViewById(R.id.abs_amount);
        abs_amount_input.setText("0");
        abs_amount_input.setEnabled(false);
        
        
        EditText total_amount_input = (EditText) this.dialogView.findViewById(R.id.total_amount);
        total_amount_input.setText("0");
        total_amount_input.setEnabled(false);
        

        EditText servings_input = (EditText) this.dialogView.findViewById(R.id.perc_amount);
        //percentage of the whole that one serving makes up
        float one_portion_perc = 100 / NutritionPrefs.parseFloatOrZero(this.info.servings);
        
        // Shown with no decimals and fully selected, so the first keystroke replaces it.
        servings_input.setText(NutritionPrefs.formatFloat(one_portion_perc, 0));
        servings_input.requestFocus();
        
        //select the whole percentage input
        servings_input.setSelection(0, servings_input.getText().length());
        
    	// Portions equal the input divided by one serving's percent; with 4 servings, an input of
    	// 25 shows 1.0.
    	Float amount_input_portion_equivalent =   NutritionPrefs.parseFloatOrZero(servings_input.getText().toString())  / (100 / NutritionPrefs.parseFloatOrZero(this.info.servings));
    	TextView num_portionen_tv = (TextView) this.dialogView.findViewById(R.id.num_portionen);
    	num_portionen_tv.setText(NutritionPrefs.formatFloatBlankZero(amount_input_portion_equivalent,1));
    	
        // Recomputes the portion count after every edit, so with 4 servings typing 50 shows 2.0.
        servings_input.addTextChangedListener(new TextWatcher() {

		    @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			 
		    @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		    @Override
			public void afterTextChanged(Editable s) {
		    	EditText servings_input = (EditText) dialogView.findViewById(R.id.perc_amount);
    	        //percentage of the whole that one serving makes up
    	        float one_portion_perc = 100 / NutritionPrefs.parseFloatOrZero(info.servings);
    	        
    	    	Float amount_input_portion_equivalent =   NutritionPrefs.parseFloatOrZero(servings_input.getText().toString())  / one_portion_perc;
    	    	TextView num_portionen_tv = (TextView) dialogView.findViewById(R.id.num_portionen);
    	    	num_portionen_tv.setText(NutritionPrefs.formatFloatBlankZero(amount_input_portion_equivalent,1));		    }
		    
		});
        

       //1 portion 
        Button portion_button =(Button)this.dialogView.findViewById(R.id.portion_button);
        // Adds one serving's percent to the current value: with 4 servings, 25 becomes 50. The
        // text is then selected for overtyping.
        portion_button.setOnClickListener(new View.OnClickListener() {
     	   @Override
     	   public void onClick(View v) {
     	       EditText inputPerc = (EditText) dialogView.findViewById(R.id.perc_amount);
     	       //percentage of the whole that one serving makes up
     		   float one_portion_perc = 100 / NutritionPrefs.parseFloatOrZero(info.servings);
     		   inputPerc.setText(NutritionPrefs.formatFloatBlankZero(one_portion_perc + NutritionPrefs.parseFloatOrZero(inputPerc.getText().toString()), 0));
     		   inputPerc.requestFocus();

     		   inputPerc.setSelection(0, inputPerc.getText().length());

     	   }
     	});
    
        
        //1 listed weight
        listWeight_button =(Button)this.dialogView.findViewById(R.id.listWeight_button);
        // Writes the item's listed weight into the total field; the button itself was hidden
        // above.
        listWeight_button.setOnClickListener(new View.OnClickListener() {
     	   @Override
     	   public void onClick(View v) {
     		   
     	       EditText inputAbs = (EditText) dialogView.findViewById(R.id.total_amount);
     		   inputAbs.setText(NutritionPrefs.formatFloatBlankZero(itemWeight, 0));

     	   }
     	});
        
        
    }

	
}
