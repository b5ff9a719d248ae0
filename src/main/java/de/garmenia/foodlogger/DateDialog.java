/*
 * Shows a dialog for choosing a day and a time of day, starting from a Unix timestamp in seconds
 * given in DialogParams. The chosen moment is returned as a seconds timestamp string in a
 * DateResult. show copies the params into fields, builds the view through setupViews, and on
 * accept calls resolveDate and posts the result to the caller's Handler. setupViews fills a day
 * spinner and a time-of-day spinner and preselects entries from the timestamp; the time entries
 * depend on the "fddb_group_diary" preference. Choosing the first day entry opens a date picker,
 * whose result comes back through dateHandler and replaces that entry's text. resolveDate builds a
 * Calendar by comparing the selected spinner texts with string resources.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class DateDialog {

    private Handler callback;
	
	/**
	 * timestampText holds seconds since the epoch as a decimal string. resolveDate sets it.
	 */
	public static class DateResult {
		String timestampText = "";
	}
	
	/**
	 * timestamp must parse as a long in every case, because setupViews always reads the hour from
	 * it. It also reads the day unless hideDay or editMode is set.
	 */
	public static class DialogParams {
		
		String timestamp = "";
		String title     = "";
		String subtitle  = "";
		boolean hideDay  = false;
		boolean exclusive = false;
		boolean editMode = false;
	}
	
	private DateResult result;
	private DialogParams params;  
	private float defaultWeight = 0;
	private Activity activity;
	private Context context;
	/**
	 * Text of the selected time-of-day item. resolveDate compares it with string resources.
	 */
	private String timeOfDay = ""; 
	/**
	 * Text of the selected day item, or "Datum" after setupViews preselects a free date.
	 */
	private String dayChoice = ""; 
	private Calendar calendar;
	private long timestampSeconds = 0L;
	private boolean hideDay = false;
	private boolean exclusiveFlag = false;
	private String titleText;
	private String subtitleText;
	private boolean editMode = false;
	/**
	 * Date used when the first day entry is chosen. Months are zero-based, as in Calendar.MONTH.
	 */
	private int selectedDay;
	private int originalDay;
	private int originalMonth;
	private int originalYear;
	private int selectedHour;
	/**
	 * Stays -1 until the day spinner reports a selection.
	 */
	private int selectedDayIndex = -1;
	private int selectedMonth;
	private int selectedYear;

	/**
	 * Created when the DateDialog is constructed, so it delivers on that thread's Looper. arg1 999
	 * matches the value that setupViews passes to showDatePicker, and obj must be a Long in
	 * milliseconds. Item 0 is replaced with "day.month.year", where month + 1 turns Calendar's
	 * zero-based month (for example, 2) into 3.
	 */
	private final Handler dateHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch (msg.arg1) {
			case 999:
				long timestamp = (Long) msg.obj;
    			Calendar cal = Calendar.getInstance();
    			cal.setTimeInMillis(timestamp);
    			selectedDay     = cal.get(Calendar.DAY_OF_MONTH);
    			selectedMonth   = cal.get(Calendar.MONTH);
    			selectedYear    = cal.get(Calendar.YEAR);
                CharSequence temp = dayAdapter.getItem(0);
                dayAdapter.remove(temp);
                dayAdapter.insert(selectedDay + "." + (selectedMonth+1) + "." + selectedYear, 0);
                dayAdapter.notifyDataSetChanged();						
				break;
			default:
				break;
			}
		}
	};
	
	private View dialogView;
	public AlertDialog dialog;
	private String dialogTitle = "";
	/**
	 * Set when setupViews selects item 0 itself, so the listener skips that callback and does not
	 * open the date picker.
	 */
	private boolean ignoreSelection = false;
    private ArrayAdapter<CharSequence> dayAdapter;
	
	/**
	 * The title is what setupViews writes into the title view.
	 */
	public DateDialog(String title) {
		super();
		this.dialogTitle = title;
	}
	
	/**
	 * activity serves as both Context and Activity. callback receives the DateResult in obj.
	 */
	public void show(Activity activity, DialogParams params, Handler callback) {
        
	    this.params   = params; 
	    this.context  = activity;
		this.activity = activity;
		
		result = new DateResult();
        	        
		titleText        = this.params.title;
		subtitleText     = this.params.subtitle;
		hideDay          = this.params.hideDay;
		editMode         = this.params.editMode;
		exclusiveFlag    = this.params.exclusive;
		this.callback    = callback;
		
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Inflate und als Dialogansicht setzen
        dialogView = inflater.inflate(R.layout.dialog_set_date_time, null);
        builder.setView(dialogView);
	   
        // Needs dialogView and the copied params, so it runs after inflation and the field
        // assignments above.
        setupViews();
        
        
	    builder.setPositiveButton( context.getString( R.string.diary_entry_dialog_accept_button ), new DialogInterface.OnClickListener() {   
	    	
	        public void onClick(DialogInterface dialog, int whichButton) {
	        
	        	// Each accept builds a new DateResult from the current spinner state.
	        	result = resolveDate();
        
	        	Message m = new Message();
	        	m.obj = result;
	        	// arg1 is 6 in edit mode and 7 otherwise, and arg2 is always 0, so the receiver
	        	// can tell the two cases apart.
	        	if ( !editMode )
	        		m.arg1 = 7;
	        	else	
	        		m.arg1 = 6;
	        	m.arg2 = 0;
	        	DateDialog.this.callback.sendMessage(m);
	        	
	        }
	    });
	   
	    builder.setNegativeButton( context.getString( R.string.diary_entry_dialog_dismiss_button ), new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Do nothing.
	        }
	    });
	   	
	    
	    dialog = builder.create();
	    dialog.show();
	
	
	    int dialogButtonTextColor = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);
	    // getButton returns the buttons only after show().
	    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonTextColor);
	    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonTextColor);
	    
	}
	
	
    public void setupViews() {
    	
    	SharedPreferences prefs = context.getSharedPreferences( "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE );
		String diarygroup = prefs.getString( "fddb_group_diary" , "0");
   	
    	TextView title      = (TextView) dialogView.findViewById(R.id.dialogTitle);
    	title.setText(dialogTitle);
    	TextView subtitle   = (TextView) dialogView.findViewById(R.id.dialogSubTitle);
    	Spinner  daySelect  = (Spinner) dialogView.findViewById(R.id.day_spinner);
    	Resources res       = context.getResources();
    	// The selections below assume this order in R.array.dayselect: 0 free date, 1 tomorrow, 2
    	// today, 3 yesterday, 4 two days ago.
    	String[] dayvalues  = res.getStringArray(R.array.dayselect);

        dayAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>(Arrays.asList(dayvalues)));        
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySelect.setAdapter(dayAdapter);
        
        // In this branch the day stays at index 2 and the original* and selected* date fields are
        // not set here.
        if (hideDay || editMode) {
        	// Datum auf "heute" setzen, wird nicht berücksichtigt
        	daySelect.setSelection(2); // Default setzen
        } else {
        	
        	calendar = Calendar.getInstance();
        	timestampSeconds = Long.valueOf(params.timestamp);
        	// The params hold seconds, but Calendar needs milliseconds.
        	calendar.setTimeInMillis(timestampSeconds * 1000L);
        	
        	originalDay   = selectedDay   = calendar.get(Calendar.DAY_OF_MONTH);
        	originalMonth = selectedMonth = calendar.get(Calendar.MONTH);
        	originalYear  = selectedYear  = calendar.get(Calendar.YEAR);
        	
        	// Heute als Default setzen falls selektiertes Datum Heute entspricht
        	Calendar tempCalendar = Calendar.getInstance();
			int     today           = tempCalendar.get(Calendar.DAY_OF_MONTH);
			int     thisMonth       = tempCalendar.get(Calendar.MONTH);
			int     thisYear        = tempCalendar.get(Calendar.YEAR);
			
			// Days are compared as "d.m.yyyy" strings. For example, an input on day 14 of month
			// index 5 gives "14.6." followed by the year. Month + 1 turns zero-based months into
			// calendar numbering.
			String todayText      = today + "." + (thisMonth + 1) + "." + thisYear;
			String originalText   = originalDay + "." + (originalMonth + 1) + "." + originalYear;
			String tomorrowText   = (today + 1) + "." + (thisMonth + 1) + "." + thisYear;
			String yesterdayText  = (today - 1) + "." + (thisMonth + 1) + "." + thisYear;
			String twoDaysAgoText = (today - 2) + "." + (thisMonth + 1) + "." + thisYear;
			
			if ( todayText.equals(originalText) ) {
				daySelect.setSelection(2);
			} else if ( tomorrowText.equals(originalText)) {
				daySelect.setSelection(1);
			} else  if ( yesterdayText.equals(originalText)) {
				daySelect.setSelection(3);
			} else if ( twoDaysAgoText.equals(originalText)) {
				daySelect.setSelection(4);
			} else {
		        // Any other date replaces item 0 with the input date's text. ignoreSelection makes
		        // the listener skip this programmatic selection, so the picker does not open on
		        // first show.
		        CharSequence temp = dayAdapter.getItem(0);
		        dayAdapter.remove(temp);
		        dayAdapter.insert(originalDay + "." + (originalMonth+1) + "." + originalYear, 0);
		        dayAdapter.notifyDataSetChanged();						
		        ignoreSelection = true;
		        dayChoice = "Datum";
				daySelect.setSelection(0);
			}
			
			
        }
        
    	daySelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		
			public void onItemSelected( AdapterView<?> daySelectTemp, View v, int pos, long id ) {
				selectedDayIndex  = pos;
				if ( ignoreSelection == true ) {
					ignoreSelection = false;
				} else {
					dayChoice = (String) daySelectTemp.getItemAtPosition(pos);
					// Bei DatePicker dateHandler liefert das korrespondierende Datum
					if ( pos == 0 ) {
	        			
	        			calendar = Calendar.getInstance();
			        	timestampSeconds = Long.valueOf(params.timestamp);
			        	calendar.setTimeInMillis(timestampSeconds * 1000L);
			        	
			        	originalDay   = calendar.get(Calendar.DAY_OF_MONTH);
			        	originalMonth = calendar.get(Calendar.MONTH);
			        	originalYear  = calendar.get(Calendar.YEAR);
	        			
	        			DatePickerHelper datePicker = new DatePickerHelper();
	        			datePicker.showDatePicker( 999, context, originalDay, originalMonth, originalYear, dateHandler );
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.d("foodlogger", "Nothing Selected ?");
			}
		});
    	
    	
    	// INVISIBLE hides the spinner but keeps its layout space.
    	if ( hideDay ) {
    		// Das Datum wird nicht angezeigt, extrahiere das Datum aus dem Input
    		daySelect.setVisibility( View.INVISIBLE );	
    	}
        
    	
    	
    	Spinner  hourSelect = (Spinner) dialogView.findViewById(R.id.time_spinner);
    	hourSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		
			public void onItemSelected( AdapterView<?> hourSelectTemp, View v, int pos, long id ) {
				
				timeOfDay = (String) hourSelectTemp.getItemAtPosition(pos);
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
    	
    	
    	// Zeitfenster for Diary resources and initialize selected
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.daytime,android.R.layout.simple_spinner_item);
        if ( diarygroup.equals("0") ) {
	    	// My Diary Defaultwerte
        	// Jetzt Morgens Mittags Abends
	    	adapter = ArrayAdapter.createFromResource(context, R.array.daytime,android.R.layout.simple_spinner_item);
	    } else if ( diarygroup.equals("1") ) {
	    	// Professional Diary
	    	// JETZT   FRÜHSTÜCK   ZWISCHEN1   MITTAGSESSEN   ZWISCHEN2   ABENDESSEN   ZWISCHEN3 (three different texts)
	    	adapter = ArrayAdapter.createFromResource(context, R.array.mealtime,android.R.layout.simple_spinner_item);
	    }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSelect.setAdapter(adapter);
    	
    	// Select a specific time of day from input
        calendar = Calendar.getInstance();
    	timestampSeconds = Long.valueOf(params.timestamp);
    	calendar.setTimeInMillis(timestampSeconds * 1000L);
    	
        // For group "0", hours 0–10 select 1, 11–14 select 2 and 15–23 select 3; index 0 is never
        // preselected. For group "1", hour 19 selects 5 and hour 9 selects 2.
        int hrs = calendar.get(Calendar.HOUR_OF_DAY);
        
        if ( diarygroup.equals("0") ) {
	        if ( hrs >= 0  && hrs < 11 )
	        	hourSelect.setSelection(1);
	        if ( hrs >= 11 && hrs < 15 )
	        	hourSelect.setSelection(2);
	        if ( hrs >= 15 && hrs < 24 )
	        	hourSelect.setSelection(3);
	    } else if ( diarygroup.equals("1") ) {
	        if ( hrs >= 0  && hrs < 9 )
	        	hourSelect.setSelection(1);
	        if ( hrs >= 9  && hrs < 11 )
	        	hourSelect.setSelection(2);
	        if ( hrs >= 11  && hrs < 13 )
	        	hourSelect.setSelection(3);
	        if ( hrs >= 13  && hrs < 15 )
	        	hourSelect.setSelection(4);
	        if ( hrs >= 15  && hrs < 20 )
	        	hourSelect.setSelection(5);
	        if ( hrs >= 20 && hrs < 24 )
	        	hourSelect.setSelection(6);
	    }
    	
    	
    	// save default value in case user makes no manual selection.
    	timeOfDay = hourSelect.getSelectedItem().toString();
    	if ( !hideDay )
    		dayChoice = daySelect.getSelectedItem().toString();
    	
    }

        
    
    /**
     * Starts from the current time. Each named time sets the hour, with minute and second set to
     * 0, while the "now" entries keep the current time. A timeOfDay that matches no resource also
     * keeps the current time. Milliseconds are not reset, but the division at the end drops them.
     */
    public DateResult resolveDate() {
    	
    	SharedPreferences prefs = context.getSharedPreferences( "de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE );
		String diarygroup = prefs.getString( "fddb_group_diary" , "0");


	    calendar = Calendar.getInstance();
	    	    
	    // nun enspr. Ändern auf default stellen, wenn gesetzt sonst aktuelle zeit
	    if ( diarygroup.equals("0") ) {
	    	// My Diary
	    	if ( timeOfDay.equals( context.getString(R.string.time_now) ) ) {
	    		calendar = Calendar.getInstance();
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_morning) ) ) {
	    		selectedHour = 8;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_noon) ) ) {
	    		selectedHour = 13;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_evening) ) ) {
	    		selectedHour = 18;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	}
	    } else if ( diarygroup.equals("1") ) {
	    	// Professional Diary
	    	if ( timeOfDay.equals( context.getString(R.string.time_jetzt) ) ) {
	    		calendar = Calendar.getInstance();
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_frühstück) ) ) {
	    		selectedHour = 8;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_zwischen1) ) ) {
	    		selectedHour = 10;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_mittagessen) ) ) {
	    		selectedHour = 12;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_zwischen2) ) ) { 
	    		selectedHour = 14;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_abendessen) ) ) {
	    		selectedHour = 18;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	} else if ( timeOfDay.equals( context.getString(R.string.time_zwischen3) ) ) {
	    		selectedHour = 22;
	    		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
	    		calendar.set(Calendar.MINUTE,0);
	    		calendar.set(Calendar.SECOND,0);
	    	}
	    }
	    

    	// In hideDay mode the date always comes from the input timestamp, while the hour comes
    	// from the time selection above.
    	if ( hideDay ) {
    		// Datumsfeld ist nicht sichtbar, setze Datum auf originalen Wert aus Input (Zeitstempel)
    		Calendar inputCalendar = Calendar.getInstance();
    		inputCalendar.setTimeInMillis(timestampSeconds * 1000L);
    		int originalDay   = inputCalendar.get(Calendar.DAY_OF_MONTH);
    		int originalMonth = inputCalendar.get(Calendar.MONTH);
    		int originalYear  = inputCalendar.get(Calendar.YEAR);
    		
    		calendar.set(Calendar.YEAR,  originalYear);
    	    calendar.set(Calendar.DATE,  originalDay);
    	    calendar.set(Calendar.MONTH, originalMonth);
    		
    	} else {
    		
    		// Bei "Heute" bleibt der aktuelle Tag
    		if ( !dayChoice.equals( context.getString(R.string.day_today) ) ) {
    			
    			// The free-date text and index 0 both fall through to selectedYear/Month/Day.
    			// These come from the input timestamp or from the date picker.
    			if ( !dayChoice.equals( context.getString(R.string.day_free_date) ) && selectedDayIndex != 0 ) {
    				
    				if ( dayChoice.equals( context.getString(R.string.day_yesterday) ) ) {
    					// 1 Tag zurück
    					int dayOfMonth = calendar.get(Calendar.DATE);
    					// Calendar is lenient here, so day 1 minus 1 gives 0, which rolls to the
    					// last day of the previous month.
    					calendar.set(Calendar.DATE, dayOfMonth - 1);
    					
    				} else if ( dayChoice.equals( context.getString(R.string.day_2days) ) ) {
    					// 2 Tage zurück
    					int dayOfMonth = calendar.get(Calendar.DATE);
    					calendar.set(Calendar.DATE, dayOfMonth - 2);
    					
    				} else if ( dayChoice.equals( context.getString(R.string.day_tomorrow) ) ) {
    					int dayOfMonth = calendar.get(Calendar.DATE);
    					calendar.set(Calendar.DATE, dayOfMonth + 1);
    					
    				}
    			} else {
    				// Individuelle Datumsauswahl mit Datepicker oder Datum aus dem Input
    				calendar.set(selectedYear, selectedMonth, selectedDay);
    			}
    		}

    	}
    	// Milliseconds are divided down to seconds. For example, 1700000000123 becomes
    	// "1700000000".
    	result.timestampText = Long.toString( calendar.getTimeInMillis() / 1000 );
        return result;
    }
    
}
