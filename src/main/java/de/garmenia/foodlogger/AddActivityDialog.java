/*
 * Builds and runs a dialog for logging an activity's duration and calories burned, then reports
 * the accepted entry to a caller-supplied Handler as a Message. The caller calls show, which
 * stores its arguments, inflates the layout and calls populate to prefill the fields and wire the
 * listeners, then creates and shows the AlertDialog. While the estimate checkbox is ticked, text
 * watchers recompute calories from duration, weight and metFactor; while it is unticked, calories
 * are typed by hand and weight is locked. Picking a free date goes through a date picker whose
 * result reaches the static ResultHandler, which rewrites static date fields and the static
 * spinner adapter shared by every instance. On accept, the chosen day and time-of-day are folded
 * into a Calendar and sent in whole seconds.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AddActivityDialog
{
    /**
     * Set only in show and used for resources, preferences and system services, so populate and
     * every listener depend on show having run first.
     */
    private Context context;
    /**
     * Passed to the date picker helper; it keeps only a weak reference to this dialog and writes
     * the picked date into the static fields below.
     */
    private final AddActivityDialog.ResultHandler handler = new AddActivityDialog.ResultHandler(this);
    private View dialogView;
    /**
     * Entry time as a decimal string of seconds since the epoch, or empty for none; it is
     * multiplied by 1000 before use and must not be null, because populate calls equals on it in
     * every mode.
     */
    private String timestamp;
    private String duration;
    private String consumption;
    private long timeMillis;
    /**
     * Text parsed with parseFloatOrZero in every calorie calculation; with the default "0" the
     * estimate stays zero until show supplies a factor.
     */
    private String metFactor;
    private String title;
    private String subtitle;
    /**
     * Label of the selected time spinner item; on accept it is compared with string resources to
     * choose a fixed hour.
     */
    private String timeOfDay = "";
    /**
     * Read from preferences with default "0"; "0" selects the daytime list and hour slots, "1" the
     * mealtime list and its slots, and any other value keeps the daytime list without a
     * preselection.
     */
    private String diaryMode;
    /**
     * The free-date fields are static, so all instances share them; populate seeds them with the
     * shown day and ResultHandler overwrites them after a date is picked.
     */
    private static int selectedMonth;
    private static int selectedDay;
    private static int selectedYear;
    /**
     * Hour written on accept for the fixed time-of-day slots; minutes and seconds are zeroed
     * alongside it.
     */
    private int selectedHour;
    /**
     * Static so the static ResultHandler can replace item 0; each call to populate installs a new
     * adapter here, and the handler edits whichever one was installed last.
     */
    private static ArrayAdapter<CharSequence> dateAdapter;
    private String dateSelection;
    /**
     * Consumes exactly one date spinner event, so the preselected position 0 set for a custom
     * entry date does not open the date picker on its own.
     */
    private boolean skipSelection;
    /**
     * Stays -1 until the date spinner reports a selection; on accept, index 0 means the stored
     * free date is used whatever its label says.
     */
    private int selectedDayIndex;
    /**
     * Receives every accept and cancel message; show must set it, as both button handlers send to
     * it without a check.
     */
    private Handler resultHandler;
    private String itemKey;
    /**
     * Zero starts a fresh entry with the accept button disabled and reports arg1 1; positive
     * values prefill duration and calories, enable accept and report arg1 5, and 1 also fits the
     * date spinner to the entry's day.
     */
    private int mode = 0;
    /**
     * Calendar fields of the moment shown in the dialog; month is zero-based as Calendar returns
     * it, which is why every label adds one.
     */
    private int year, month, dayOfMonth, hourOfDay, minute, second;

    /**
     * Null until show calls create; the listeners call getButton on it, so they must not fire
     * before that.
     */
    public AlertDialog dialog;
    /**
     * A single entry object reused across accepts and handed to the receiver as msg.obj, so a
     * later accept overwrites what an earlier message points to.
     */
    public AddActivityDialog.ActivityEntry result;

    /**
     * Only stores the title and defaults; context, view and entry values arrive later through
     * show.
     */
    public AddActivityDialog(String dialogTitle)
    {
        selectedDayIndex = -1;
        metFactor = "0";
        this.dateSelection = "";
        skipSelection = false;
        this.title = "";
        this.subtitle = "";
        this.title = dialogTitle;
        this.result = new AddActivityDialog.ActivityEntry();
    }

    /**
     * Requires show to have set context, dialogView, mode and timestamp, since it reads all of
     * them.
     */
    public void populate()
    {
        ((TextView)this.dialogView.findViewById(R.id.activity_dialogTitle)).setText(this.title);
        ((TextView)this.dialogView.findViewById(R.id.activity_dialogSubTitle)).setText(this.subtitle);
        // Reads the diary mode and last weight from the app's private preferences file.
        SharedPreferences prefs = this.context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
        this.diaryMode = prefs.getString("fddb_group_diary", "0");
        String weightPrefString = prefs.getString("current_weight", "0");
        // An empty stored weight leaves the field as inflated, while the default "0" parses to
        // zero and clears it; a positive value is shown with one decimal.
        if(!weightPrefString.equals("")) {
            float weightValue = NutritionPrefs.parseFloatOrZero(weightPrefString);
            EditText weightField = (EditText)this.dialogView.findViewById(R.id.activity_gewicht);
            if(weightValue > 0.0F) {
                weightField.setText(NutritionPrefs.formatFloat(weightValue, 1));
            } else {
                weightField.setText("");
            }
        }

        // Starts from the current moment; an entry's timestamp replaces it below.
        Calendar localCalendar = Calendar.getInstance();
        this.timeMillis = localCalendar.getTimeInMillis();
        this.dayOfMonth = localCalendar.get(Calendar.DAY_OF_MONTH);
        this.month = localCalendar.get(Calendar.MONTH);
        this.year = localCalendar.get(Calendar.YEAR);
        this.hourOfDay = localCalendar.get(Calendar.HOUR_OF_DAY);
        this.minute = localCalendar.get(Calendar.MINUTE);
        this.second = localCalendar.get(Calendar.SECOND);
        // Until a date is picked, the free date is today (or the entry's day below).
        selectedDay = this.dayOfMonth; selectedMonth = this.month; selectedYear = this.year;
        // Only positive modes prefill the consumption and duration fields from show's arguments.
        if(this.mode > 0) {
            EditText temp = (EditText)this.dialogView.findViewById(R.id.activity_verbrauch);
            temp.setText(this.consumption);
            temp = (EditText)this.dialogView.findViewById(R.id.activity_dauer);
            temp.setText(this.duration);
            if(!this.timestamp.equals("")) {
                Calendar tempCal = Calendar.getInstance();
                // The stored timestamp is in seconds, so it is scaled to milliseconds; a
                // non-numeric string makes Long.valueOf throw NumberFormatException.
                tempCal.setTimeInMillis(Long.valueOf(this.timestamp).longValue() * 1000L);
                this.timeMillis = tempCal.getTimeInMillis();
                // Only mode 1 takes the day from the entry; other positive modes keep today's day
                // of month with the entry's month and year.
                if(this.mode == 1) {
                    this.dayOfMonth = tempCal.get(Calendar.DAY_OF_MONTH);
                }

                selectedDay = this.dayOfMonth;
                this.month = tempCal.get(Calendar.MONTH);
                selectedMonth = this.month;
                this.year = tempCal.get(Calendar.YEAR);
                selectedYear = this.year;
                this.hourOfDay = tempCal.get(Calendar.HOUR_OF_DAY);
                this.minute = tempCal.get(Calendar.MINUTE);
                this.second = tempCal.get(Calendar.SECOND);
            }
        }

        // Estimate mode is the starting state: the box is ticked before its listener is attached,
        // so no callback runs, and the calories field is locked to match.
        CheckBox guessMarker = (CheckBox)this.dialogView.findViewById(R.id.act_guess_marker);
        guessMarker.setChecked(true);
        ((EditText)this.dialogView.findViewById(R.id.activity_verbrauch)).setEnabled(false);
        // Toggling switches which field the user edits: ticked recomputes calories and enables
        // weight, unticked enables calories for manual entry and locks weight.
        guessMarker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    String weightValue = weightField.getText().toString().replace(",", ".");
                    // A lone dot is turned into "0." in each field so that it parses as a number.
                    if(weightField.getText().toString().equals(".")) {
                        weightField.setText("0.");
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    caloriesField.setEnabled(false);
                    weightField.setEnabled(true);
                    // Accept is allowed only when both duration and weight are non-empty;
                    // otherwise it is disabled and calories are left unchanged.
                    if(!durationField.getText().toString().equals("") && !weightField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        // Calories are duration × weight × met factor ÷ 4.18684, with a decimal
                        // comma read as a point. For example, 30, 70 and 8 give
                        // 16800 ÷ 4.18684, about 4012.6, which is formatted with 0 decimals.
                        float caloryBurned = NutritionPrefs.parseFloatOrZero(durationField.getText().toString().replace(",", ".")) * NutritionPrefs.parseFloatOrZero(weightValue) * NutritionPrefs.parseFloatOrZero(metFactor) / 4.18684F;
                        caloriesField.setText(NutritionPrefs.formatFloat(caloryBurned, 0));
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                } else {
                    // Manual branch: calories and duration are editable, weight is locked, and
                    // accept needs duration and calories.
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    weightField.getText().toString().replace(",", ".");
                    if(weightField.getText().toString().equals(".")) {
                        weightField.setText("0.");
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    if(caloriesField.getText().toString().equals(".")) {
                        caloriesField.setText("0.");
                    }

                    durationField.setEnabled(true);
                    weightField.setEnabled(false);
                    caloriesField.setEnabled(true);
                    if(!durationField.getText().toString().equals("") && !caloriesField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

            }
        });
        ((EditText)this.dialogView.findViewById(R.id.activity_gewicht)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CheckBox guessMarker = (CheckBox)AddActivityDialog.this.dialogView.findViewById(R.id.act_guess_marker);
                if(guessMarker.isChecked()) {
                    float calories = 0.0F;
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    weightField.getText().toString().replace(",", ".");
                    if(weightField.getText().toString().equals(".")) {
                        // setText here triggers this watcher again; the new text "0." no longer
                        // equals ".", so the nested call does not repeat it, and the cursor is
                        // then moved to the end because setText resets it.
                        weightField.setText("0.");
                        weightField.setSelection(weightField.getText().length(), weightField.getText().length());
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    if(caloriesField.getText().toString().equals(".")) {
                        caloriesField.setText("0.");
                    }

                    // Recomputes calories on every weight edit while estimating; writing the
                    // calories field triggers its own watcher, which only adjusts enabled states.
                    if(!durationField.getText().toString().equals("") && !weightField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        String weightText = weightField.getText().toString().replace(",", ".");
                        if(!durationField.getText().toString().equals("")) {
                            float durationValue = NutritionPrefs.parseFloatOrZero(durationField.getText().toString().replace(",", "."));
                            calories = NutritionPrefs.parseFloatOrZero(weightText) * durationValue * NutritionPrefs.parseFloatOrZero(metFactor) / 4.18684F;
                        }

                        // Calories are shown with no decimals; with an empty metFactor or zero
                        // weight the result is 0.
                        caloriesField.setText(NutritionPrefs.formatFloat(calories, 0));
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText)this.dialogView.findViewById(R.id.activity_dauer)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CheckBox guessMarker = (CheckBox)AddActivityDialog.this.dialogView.findViewById(R.id.act_guess_marker);
                if(guessMarker.isChecked()) {
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    weightField.getText().toString().replace(",", ".");
                    if(weightField.getText().toString().equals(".")) {
                        weightField.setText("0.");
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    if(caloriesField.getText().toString().equals(".")) {
                        caloriesField.setText("0.");
                    }

                    // Example: duration 45, weight 80 and metFactor 4 give 14400 ÷ 4.18684, about
                    // 3439.3, written with no decimals.
                    if(!durationField.getText().toString().equals("") && !weightField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        String weightText = weightField.getText().toString().replace(",", ".");
                        float durationValue = NutritionPrefs.parseFloatOrZero(durationField.getText().toString().replace(",", "."));
                        float calories = NutritionPrefs.parseFloatOrZero(weightText) * durationValue * NutritionPrefs.parseFloatOrZero(metFactor) / 4.18684F;
                        caloriesField.setText(NutritionPrefs.formatFloat(calories, 0));
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                } else {
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    weightField.getText().toString().replace(",", ".");
                    if(weightField.getText().toString().equals(".")) {
                        weightField.setText("0.");
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    if(caloriesField.getText().toString().equals(".")) {
                        caloriesField.setText("0.");
                    }

                    caloriesField.setEnabled(true);
                    weightField.setEnabled(false);
                    if(!durationField.getText().toString().equals("") && !caloriesField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText)this.dialogView.findViewById(R.id.activity_verbrauch)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                CheckBox calculator = (CheckBox)AddActivityDialog.this.dialogView.findViewById(R.id.act_guess_marker);
                // In estimate mode the calories field is kept disabled and the button depends on
                // duration and weight, not on calories.
                if(calculator.isChecked()) {
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    weightField.getText().toString().replace(",", ".");
                    if(weightField.getText().toString().equals(".")) {
                        weightField.setText("0.");
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    if(caloriesField.getText().toString().equals(".")) {
                        caloriesField.setText("0.");
                    }

                    // Keeps calories locked and weight editable while the estimate is active.
                    caloriesField.setEnabled(false);
                    weightField.setEnabled(true);
                    if(!durationField.getText().toString().equals("") && !weightField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                } else {
                    EditText weightField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                    weightField.getText().toString().replace(",", ".");
                    if(weightField.getText().toString().equals(".")) {
                        weightField.setText("0.");
                    }

                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    if(durationField.getText().toString().equals(".")) {
                        durationField.setText("0.");
                    }

                    EditText caloriesField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                    if(caloriesField.getText().toString().equals(".")) {
                        caloriesField.setText("0.");
                    }

                    // Manual mode: the button requires duration and calories, the same rule as the
                    // checkbox listener uses.
                    caloriesField.setEnabled(true);
                    weightField.setEnabled(false);
                    if(!durationField.getText().toString().equals("") && !caloriesField.getText().toString().equals("")) {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Date spinner positions are used as: 0 free date, 1 tomorrow, 2 today, 3 yesterday, 4 two
        // days ago.
        Spinner dateSpinner = (Spinner)this.dialogView.findViewById(R.id.act_date_spinner);
        String[] dateValues = this.context.getResources().getStringArray(R.array.dayselect);
        // The array is copied into an ArrayList because the adapter's remove and insert change the
        // backing list, and the fixed-size list from Arrays.asList would throw
        // UnsupportedOperationException.
        dateAdapter = new ArrayAdapter<CharSequence>(this.context, android.R.layout.simple_spinner_item, new ArrayList(Arrays.asList(dateValues)));
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateSpinner.setAdapter(dateAdapter);
        // Recomputes the shown moment from the timestamp, or from now when it is empty, and
        // overwrites the values set earlier in this method.
        Calendar localCalendar2 = Calendar.getInstance();
        if(!this.timestamp.equals("")) {
            localCalendar2.setTimeInMillis(Long.valueOf(this.timestamp).longValue() * 1000L);
        }

        this.timeMillis = localCalendar2.getTimeInMillis();
        this.dayOfMonth = localCalendar2.get(Calendar.DAY_OF_MONTH);
        this.month = localCalendar2.get(Calendar.MONTH);
        this.year = localCalendar2.get(Calendar.YEAR);
        this.hourOfDay = localCalendar2.get(Calendar.HOUR_OF_DAY);
        this.minute = localCalendar2.get(Calendar.MINUTE);
        this.second = localCalendar2.get(Calendar.SECOND);
        // Mode 1 needs a non-empty timestamp, since it is parsed again below without a check.
        if(this.mode == 1) {
            Calendar dayCalendar = Calendar.getInstance();
            // Days are compared as unpadded day.month.year strings, so the time of day plays no
            // part.
            String todayDate = dayCalendar.get(Calendar.DAY_OF_MONTH) + "." + (dayCalendar.get(Calendar.MONTH) + 1) + "." + dayCalendar.get(Calendar.YEAR);
            // The same calendar steps from today to tomorrow (+1), then to yesterday (-2) and then
            // to two days ago (-1).
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
            String tomorrowDate = dayCalendar.get(Calendar.DAY_OF_MONTH) + "." + (dayCalendar.get(Calendar.MONTH) + 1) + "." + dayCalendar.get(Calendar.YEAR);
            dayCalendar.add(Calendar.DAY_OF_MONTH, -2);
            String yesterdayDate = dayCalendar.get(Calendar.DAY_OF_MONTH) + "." + (dayCalendar.get(Calendar.MONTH) + 1) + "." + dayCalendar.get(Calendar.YEAR);
            dayCalendar.add(Calendar.DAY_OF_MONTH, -1);
            String twoDaysAgoDate = dayCalendar.get(Calendar.DAY_OF_MONTH) + "." + (dayCalendar.get(Calendar.MONTH) + 1) + "." + dayCalendar.get(Calendar.YEAR);
            dayCalendar = Calendar.getInstance();
            dayCalendar.setTimeInMillis(Long.valueOf(this.timestamp).longValue() * 1000L);
            String newDateString = dayCalendar.get(Calendar.DAY_OF_MONTH) + "." + (dayCalendar.get(Calendar.MONTH) + 1) + "." + dayCalendar.get(Calendar.YEAR);
            // An entry dated today selects position 2; tomorrow, yesterday and two days ago select
            // positions 1, 3 and 4.
            if(todayDate.equals(newDateString)) {
                dateSpinner.setSelection(2);
            } else if(tomorrowDate.equals(newDateString)) {
                dateSpinner.setSelection(1);
            } else if(yesterdayDate.equals(newDateString)) {
                dateSpinner.setSelection(3);
            } else if(twoDaysAgoDate.equals(newDateString)) {
                dateSpinner.setSelection(4);
            } else {
                // replace the first entry with the entry's own date
                CharSequence firstItem = dateAdapter.getItem(0);
                // Any other day replaces the first label with the entry's own date so it can be
                // shown, and the static free-date fields already hold that day.
                dateAdapter.remove(firstItem);
                dateAdapter.insert(this.dayOfMonth + "." + (this.month + 1) + "." + this.year, 0);
                dateAdapter.notifyDataSetChanged();
                // Set before selecting position 0 so the spinner's first report of that position
                // is swallowed rather than opening the picker.
                this.skipSelection = true;
                this.dateSelection = "Datum";
                dateSpinner.setSelection(0);
            }
        } else if(this.mode != 1) {
            // Every mode other than 1 starts on today.
            dateSpinner.setSelection(2);
        }

        // Records the index on every event, even a skipped one, because accept checks the index
        // for position 0.
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AddActivityDialog.this.selectedDayIndex = pos;
                if(AddActivityDialog.this.skipSelection) {
                    AddActivityDialog.this.skipSelection = false;
                } else {
                    AddActivityDialog.this.dateSelection = (String)parent.getItemAtPosition(pos);
                    // Position 0 opens the date picker, starting at the shown day; the picked date
                    // later reaches ResultHandler and relabels this item.
                    if(pos == 0) {
                        DatePickerHelper helper = new DatePickerHelper();
                        helper.showDatePicker(999, AddActivityDialog.this.context, AddActivityDialog.this.dayOfMonth, AddActivityDialog.this.month, AddActivityDialog.this.year, AddActivityDialog.this.handler);
                    }

                    // After any real date choice, focus moves to duration with the cursor at its
                    // end.
                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    durationField.requestFocus();
                    durationField.setSelection(durationField.getText().length(), durationField.getText().length());
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Spinner timeSpinner = (Spinner)this.dialogView.findViewById(R.id.act_time_spinner);
        ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(this.context, R.array.daytime, android.R.layout.simple_spinner_item);
        // Rebuilds the same daytime adapter for "0"; for "1" the mealtime list replaces it.
        if(this.diaryMode.equals("0")) {
            timeAdapter = ArrayAdapter.createFromResource(this.context, R.array.daytime, android.R.layout.simple_spinner_item);
        } else if(this.diaryMode.equals("1")) {
            timeAdapter = ArrayAdapter.createFromResource(this.context, R.array.mealtime, android.R.layout.simple_spinner_item);
        }

        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);
        // Preselects a slot from the shown hour; for example, 14 o'clock selects position 2 in
        // daytime mode and 4 in mealtime mode, and position 0 is never chosen automatically.
        if(this.diaryMode.equals("0")) {
            if(this.hourOfDay >= 0 && this.hourOfDay < 11) {
                timeSpinner.setSelection(1);
            }

            if(this.hourOfDay >= 11 && this.hourOfDay < 15) {
                timeSpinner.setSelection(2);
            }

            if(this.hourOfDay >= 15 && this.hourOfDay < 24) {
                timeSpinner.setSelection(3);
            }
        } else if(this.diaryMode.equals("1")) {
            // Mealtime slots split the day at 9, 11, 13, 15 and 20 o'clock into positions 1 to 6.
            if(this.hourOfDay >= 0 && this.hourOfDay < 9) {
                timeSpinner.setSelection(1);
            }

            if(this.hourOfDay >= 9 && this.hourOfDay < 11) {
                timeSpinner.setSelection(2);
            }

            if(this.hourOfDay >= 11 && this.hourOfDay < 13) {
                timeSpinner.setSelection(3);
            }

            if(this.hourOfDay >= 13 && this.hourOfDay < 15) {
                timeSpinner.setSelection(4);
            }

            if(this.hourOfDay >= 15 && this.hourOfDay < 20) {
                timeSpinner.setSelection(5);
            }

            if(this.hourOfDay >= 20 && this.hourOfDay < 24) {
                timeSpinner.setSelection(6);
            }
        }

        // Keeps timeOfDay current and returns focus to the duration field.
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                AddActivityDialog.this.timeOfDay = (String)parent.getItemAtPosition(pos);
                EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                durationField.requestFocus();
                durationField.setSelection(durationField.getText().length(), durationField.getText().length());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stores the arguments, inflates the layout and runs populate before building the buttons;
     * hand must not be null, and itemDate must be non-null and numeric or empty.
     */
    void show(Activity context, String title, String metFactor, String itemKey, String duration, String consumed, String itemDate, int mode, Handler hand) {
        this.resultHandler = hand;
        this.context = context;
        this.mode = mode;
        this.subtitle = title;
        this.itemKey = itemKey;
        this.metFactor = metFactor;
        this.consumption = consumed;
        this.timestamp = itemDate;
        this.duration = duration;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView = inflater.inflate(R.layout.dialog_add_activity, null);
        builder.setView(this.dialogView);
        // Populate runs before create, which is safe only because its listeners do not fire until
        // the user edits a field.
        this.populate();
        // Collects the field texts, turns the date and time choices into seconds and sends the
        // entry to resultHandler.
        builder.setPositiveButton(context.getString(R.string.diary_entry_dialog_accept_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText dauerOfActivitiy = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                // Duration and consumption have a decimal comma turned into a point, while weight
                // is copied as typed.
                AddActivityDialog.this.result.duration = dauerOfActivitiy.getText().toString().replace(",", ".");
                EditText consumptionField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_verbrauch);
                AddActivityDialog.this.result.consumption = consumptionField.getText().toString().replace(",", ".");
                EditText weight = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_gewicht);
                AddActivityDialog.this.result.weight = weight.getText().toString();
                Spinner timeSpinner = (Spinner)AddActivityDialog.this.dialogView.findViewById(R.id.act_time_spinner);
                AddActivityDialog.this.timeOfDay = timeSpinner.getSelectedItem().toString();
                // Starts from now; the "now" slot keeps the current time, and each fixed slot sets
                // its hour with minutes and seconds at zero.
                Calendar cal = Calendar.getInstance();
                if(AddActivityDialog.this.diaryMode.equals("0")) {
                    // Labels are compared with string resources, so the spinner arrays must
                    // contain exactly these strings for a fixed hour to apply; an unmatched label
                    // keeps the current time.
                    if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_now))) {
                        cal = Calendar.getInstance();
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_morning))) {
                        AddActivityDialog.this.selectedHour = 8;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_noon))) {
                        AddActivityDialog.this.selectedHour = 13;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_evening))) {
                        AddActivityDialog.this.selectedHour = 18;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    }
                } else if(AddActivityDialog.this.diaryMode.equals("1")) {
                    // Mealtime slots map to 8, 10, 12, 14, 18 and 22 o'clock.
                    if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_jetzt))) {
                        cal = Calendar.getInstance();
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_frühstück))) {
                        AddActivityDialog.this.selectedHour = 8;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_zwischen1))) {
                        AddActivityDialog.this.selectedHour = 10;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_mittagessen))) {
                        AddActivityDialog.this.selectedHour = 12;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_zwischen2))) {
                        AddActivityDialog.this.selectedHour = 14;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_abendessen))) {
                        AddActivityDialog.this.selectedHour = 18;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    } else if(AddActivityDialog.this.timeOfDay.equals(AddActivityDialog.this.context.getString(R.string.time_zwischen3))) {
                        AddActivityDialog.this.selectedHour = 22;
                        cal.set(Calendar.HOUR_OF_DAY, AddActivityDialog.this.selectedHour);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    }
                }

                Spinner daySpinner = (Spinner)AddActivityDialog.this.dialogView.findViewById(R.id.act_date_spinner);
                AddActivityDialog.this.dateSelection = daySpinner.getSelectedItem().toString();
                // Today leaves the date of cal unchanged.
                if(!AddActivityDialog.this.dateSelection.equals(AddActivityDialog.this.context.getString(R.string.day_today))) {
                    // A named relative day shifts cal by whole days and keeps the chosen hour; the
                    // free-date label or index 0, even when relabelled with a picked date, uses
                    // the stored free date instead.
                    if(!AddActivityDialog.this.dateSelection.equals(AddActivityDialog.this.context.getString(R.string.day_free_date)) && AddActivityDialog.this.selectedDayIndex != 0) {
                        if(AddActivityDialog.this.dateSelection.equals(AddActivityDialog.this.context.getString(R.string.day_yesterday))) {
                            cal.add(Calendar.DAY_OF_MONTH, -1);
                        } else if(AddActivityDialog.this.dateSelection.equals(AddActivityDialog.this.context.getString(R.string.day_2days))) {
                            cal.add(Calendar.DAY_OF_MONTH, -2);
                        } else if(AddActivityDialog.this.dateSelection.equals(AddActivityDialog.this.context.getString(R.string.day_tomorrow))) {
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } else {
                        // Setting only year, month and day keeps the hour, minute and second
                        // chosen above.
                        cal.set(AddActivityDialog.selectedYear, AddActivityDialog.selectedMonth, AddActivityDialog.selectedDay);
                    }
                }

                // Stored as whole seconds; for example, 1700000000123 milliseconds becomes
                // "1700000000".
                AddActivityDialog.this.result.time = Long.toString(cal.getTimeInMillis() / 1000L);
                CheckBox guessMarker = (CheckBox)AddActivityDialog.this.dialogView.findViewById(R.id.act_guess_marker);
                AddActivityDialog.this.result.guessed = guessMarker.isChecked();
                AddActivityDialog.this.result.itemKey = AddActivityDialog.this.itemKey;
                Message msg = new Message();
                msg.obj = AddActivityDialog.this.result;
                // arg1 tells the receiver whether a fresh entry (1) or a prefilled one (5) was
                // accepted.
                if(AddActivityDialog.this.mode == 0) {
                    msg.arg1 = 1;
                } else {
                    msg.arg1 = 5;
                }

                AddActivityDialog.this.resultHandler.sendMessage(msg);
            }
        });
        // Cancel sends a message with arg1 and arg2 zero and no entry.
        builder.setNegativeButton(context.getString(R.string.diary_entry_dialog_dismiss_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = 0;
                AddActivityDialog.this.resultHandler.sendMessage(msg);
            }
        });
        this.dialog = builder.create();
        // A fresh entry starts with accept disabled until the watchers see enough input; prefilled
        // entries can be accepted at once.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                if(AddActivityDialog.this.mode == 0) {
                    AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    AddActivityDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }

                // With the autoselect preference set to "1", focus goes to duration and the soft
                // keyboard is requested.
                if(AddActivityDialog.this.context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE).getString("autoselect_field", "0").equals("1")) {
                    EditText durationField = (EditText)AddActivityDialog.this.dialogView.findViewById(R.id.activity_dauer);
                    durationField.requestFocus();
                    durationField.setSelection(durationField.getText().length(), durationField.getText().length());
                    InputMethodManager inputManager = (InputMethodManager)AddActivityDialog.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(durationField, InputMethodManager.SHOW_IMPLICIT);
                }

            }
        });
        // The dialog is shown before its buttons are recoloured, because AlertDialog creates its
        // buttons only when it is shown and getButton returns null before that.
        this.dialog.show();
        int buttonColor = NutritionPrefs.resolveThemeColor(this.context, R.attr.dialogButtonTextColor);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
    }

    /**
     * Accept payload; duration, consumption and weight start as "0", while time and itemKey stay
     * null until the first accept fills them.
     */
    public class ActivityEntry {
        public String duration;
        public String consumption;
        public String time;
        public boolean guessed;
        public String itemKey;
        public String weight;

        public ActivityEntry() {
            this.duration = "0";
            this.consumption = "0";
            this.weight = "0";
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep the dialog
     * object alive.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<AddActivityDialog> ref;

        public ResultHandler(AddActivityDialog ref) {
            this.ref = new WeakReference<AddActivityDialog>(ref);
        }

        /**
         * Only code 999 is handled; other messages are ignored, and a cleared reference drops the
         * picked date.
         */
        public void handleMessage(Message msg) {
            AddActivityDialog owner = this.ref.get();
            switch(msg.arg1) {
            case 999:
                if(owner == null) {
                    return;
                }

                // msg.obj must be a Long of milliseconds, or the unboxing cast throws.
                long datePickerMillis = (Long)msg.obj;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(datePickerMillis);
                AddActivityDialog.selectedDay = cal.get(Calendar.DAY_OF_MONTH);
                AddActivityDialog.selectedMonth = cal.get(Calendar.MONTH);
                AddActivityDialog.selectedYear = cal.get(Calendar.YEAR);
                // The first spinner item is replaced with the picked date as day.month.year,
                // adding one to the zero-based month, so Calendar month 2 on day 5 is shown as 5.3
                // followed by the year.
                CharSequence firstItem = AddActivityDialog.dateAdapter.getItem(0);
                AddActivityDialog.dateAdapter.remove(firstItem);
                AddActivityDialog.dateAdapter.insert(AddActivityDialog.selectedDay + "." + (AddActivityDialog.selectedMonth + 1) + "." + AddActivityDialog.selectedYear, 0);
                AddActivityDialog.dateAdapter.notifyDataSetChanged();
            }

        }
    }
}
