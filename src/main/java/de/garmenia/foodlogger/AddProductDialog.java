/*
 * Shows a modal dialog for logging an amount of one food product into a diary, with live nutrition
 * totals and a choice of day and time of day. show() copies the flags from the given ProductInfo,
 * inflates the layout and calls populateForm(), which builds the serving radio buttons, the day
 * and time spinners and the amount field and attaches their listeners. Those listeners share state
 * through fields: the amount, the time label, the day label and index, and a picked date. On OK,
 * buildEntry() turns that state into a DiaryEntry whose timestamp is in Unix seconds, and posts it
 * to the caller's Handler. show() must run before populateForm(), updateNutrition() or
 * buildEntry(), because they need the context, product and inflated view it sets.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AddProductDialog {

    public AlertDialog dialog;
    private Activity activity;
    private Context context;
    private View dialogView;
    private List<Serving> servings;
    private DiaryEntry entry;
    private ProductInfo product;
    private Handler resultHandler;
    private Calendar calendar;
    private Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * Total quantity in the product's unit: either the typed value, or the typed count times the
     * chosen serving size; updateNutrition() and buildEntry() both read it.
     */
    private float amount = (float) 0.00;
    /**
     * Text of the chosen time spinner item; buildEntry() matches it against string resources to
     * pick an hour.
     */
    private String selectedTime = "";
    /**
     * Date picked in the date picker, or the product timestamp's date until one is picked;
     * buildEntry() uses it when the first day spinner item is chosen.
     */
    private int selectedDay;
    private int selectedMonth, selectedYear;
    /**
     * Calendar date of product.timestampSeconds, with a 0-based month as Calendar returns it.
     */
    private int originalDay, originalMonth, originalYear;
    /**
     * Text of the chosen day spinner item, compared against the day string resources in
     * buildEntry().
     */
    private String dayLabel = "";
    /**
     * Product timestamp in seconds; it is multiplied by 1000 wherever it is fed to a Calendar.
     */
    private long timestamp = 0;
    private String title = "";
    private int hour;
    private String userLogin;
    private String userPassword;
    private boolean useTimestamp = false;
    private boolean showDayPicker = false;
    private boolean isUpdate = false;
    /**
     * Position of the day spinner item from its last selection callback; -1 until the first
     * callback arrives, and 0 means the item showing a specific date.
     */
    private int dayIndex = -1;

    public AddProductDialog(String productName) {
        title = productName;
    }

    /**
     * The amount is the serving size in the product's unit, fraction included when computing
     * totals.
     */
    public static class Serving {
        /**
         * Serving sizes may use a decimal comma; the amount watcher turns it into a point before
         * parsing.
         */
        String name = "";
        String amount = "0";

        public Serving() {
        }

        public Serving(String name, String amount) {
            this.name = name;
            this.amount = amount;
        }

    }

    /**
     * Result posted to the handler: amount is the total as Float.toString gives it, and timestamp
     * is Unix seconds as a decimal string.
     */
    public static class DiaryEntry {
        String productId = "";
        String productName = "";
        String timestamp = "";
        String amount = "0";
    }

    /**
     * Input to show(): kcal, carbohydrates, protein and fat are values per baseAmount of the
     * product unit, and timestampSeconds must parse with Long.valueOf or populateForm() throws
     * NumberFormatException. The order of servings fixes the radio button ids.
     */
    public static class ProductInfo {
        String productId = "";
        String productName = "";
        String productDetail = "";
        String timestampSeconds = "";
        String unit = "";
        String userLogin = "";
        String userPassword = "";
        String defaultAmount = "";
        String kcal = "0";
        String carbohydrates = "0";
        String protein = "0";
        String fat = "0";
        String baseAmount = "0";

        boolean useTimestampFlag = false;
        boolean showDayPickerFlag = false;
        boolean isUpdateFlag = false;


        List<Serving> servings = new ArrayList<Serving>();
    }




    /**
     * The product's flags are copied into fields first, and the view is inflated before
     * populateForm() because every lookup there goes through dialogView.
     */
    public void show(Activity activity, ProductInfo product, Handler resultHandler) {

        this.product = product;
        this.servings = this.product.servings;

        this.context = activity;
        this.activity = activity;
        this.entry = new DiaryEntry();


        this.userLogin = this.product.userLogin;
        this.userPassword = this.product.userPassword;
        this.useTimestamp = this.product.useTimestampFlag;
        this.isUpdate = this.product.isUpdateFlag;
        this.showDayPicker = this.product.showDayPickerFlag;


        this.resultHandler = resultHandler;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_add_product, null);
        dialogBuilder.setView(dialogView);
        populateForm();

        dialogBuilder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                buildEntry();
                // An amount that parses to zero, such as an empty field or "0", posts no message
                // and the dialog simply closes. For example, 2 servings of 30 give "60.0" and are
                // sent.
                if (NutritionPrefs.parseFloatOrZero(entry.amount) != 0) {
                    Message msg = new Message();
                    msg.obj = entry;
                    // arg1 is 1 for a new entry and 3 for an update; arg2 is always 0.
                    if (!isUpdate == true) {
                        msg.arg1 = 1;
                    } else {
                        msg.arg1 = 3;
                    }
                    msg.arg2 = 0;
                    AddProductDialog.this.resultHandler.sendMessage(msg);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_ESC, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel posts arg1 0 with no obj, so the receiver must not expect an entry.
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = 0;
                AddProductDialog.this.resultHandler.sendMessage(msg);
            }
        });

        dialog = dialogBuilder.create();


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {

                // When the preference autoselect_field is "1", the amount field takes focus with
                // its whole text selected and the soft keyboard is requested, so typing replaces
                // the default amount.
                SharedPreferences mysharedpreferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
                String autoselectField = mysharedpreferences.getString("autoselect_field", "0");

                if (autoselectField.equals("1")) {
                    EditText temp = (EditText) dialogView.findViewById(R.id.s_amount);
                    temp.requestFocus();
                    temp.setSelection(0, temp.getText().length());
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(temp, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        dialog.show();

        // The dialog's buttons exist only once it has been shown, so their text color is set after
        // show().
        int colorCode = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor);

        Button okbtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okbtn.setTextColor(colorCode);


        Button escbtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        escbtn.setTextColor(colorCode);

    }

    /**
     * The preference fddb_group_diary selects the time spinner's set. "0" uses day parts and "1"
     * uses meal names; any other value keeps the day-part list but preselects no time.
     */
    public void populateForm() {

        SharedPreferences mysharedpreferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
        String radiobuttonMode = mysharedpreferences.getString("fddb_group_diary", "0");

        TextView title = (TextView) dialogView.findViewById(R.id.dialogTitle);
        title.setText(this.title);

        TextView productDetail = (TextView) dialogView.findViewById(R.id.dialogSubTitle);
        // The detail is appended after a comma only when it is non-empty.
        if (product.productDetail.equals("")) {
            productDetail.setText(product.productName);
        } else {
            productDetail.setText(product.productName + ", " + product.productDetail);
        }

        RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.servings_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's child index maps to the data: 0 is the free amount, and k
                // is servings[k - 1]. This relies on the free-amount button being added first.
                int checkedIndex = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));

                if (checkedIndex >= 0) {
                    // Choosing a serving resets the count to 1, while choosing the free amount
                    // clears the field and the totals. For serving "30" in unit "g", the label
                    // reads " x 30g = 30.0g".
                    if (checkedIndex != 0) {
                        TextView EditUnit = (TextView) dialogView.findViewById(R.id.s_unit);
                        EditText EditView = (EditText) dialogView.findViewById(R.id.s_amount);
                        // Once the text watcher is attached, this setText runs it, and the watcher
                        // recomputes amount and the totals.
                        EditView.setText("1");
                        EditView.setSelection(EditView.getText().length(), EditView.getText().length());


                        String newServingSize = product.servings.get(checkedIndex - 1).amount;
                        float ServingSizeFloat = NutritionPrefs.parseFloatOrZero(newServingSize);
                        String productUnits = product.unit;

                        String sumUnits = EditView.getText().toString();
                        float sumUnitsFloat = NutritionPrefs.parseFloatOrZero(sumUnits);
                        EditUnit.setText(" x " + newServingSize + productUnits + " = " + sumUnitsFloat * ServingSizeFloat + product.unit);

                    } else {

                        ((TextView) dialogView.findViewById(R.id.s_unit)).setText(product.unit);
                        ((EditText) dialogView.findViewById(R.id.s_amount)).setText("");
                        ((TextView) dialogView.findViewById(R.id.d_kcal)).setText("0.0 kcal");
                        ((TextView) dialogView.findViewById(R.id.d_kh)).setText("0.0g");
                        ((TextView) dialogView.findViewById(R.id.d_ew)).setText("0.0g");
                        ((TextView) dialogView.findViewById(R.id.d_fett)).setText("0.0g");

                    }
                }
            }
        });

        // Free-amount button with id 0, placed at child index 0 ahead of all servings.
        RadioButton rb = new RadioButton(context);
        rb.setText(context.getString(R.string.diary_entry_dialog_own_serving_radio_button_text));
        rb.setId(0);
        rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rg.addView(rb);


        // Radio button ids follow the position of the serving in the list, starting at 1
        int i = 1;
        // Each label shows the name with the raw serving size and unit in parentheses, and each id
        // equals the child index.
        for (Serving serving : servings) {
            RadioButton rbn = new RadioButton(context);
            rbn.setText(serving.name + " (" + serving.amount + product.unit + ") ");
            rbn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            rbn.setId(i);
            rg.addView(rbn);
            i++;
        }
        // Checking the free-amount button fires the listener with index 0, which empties the
        // field. The default amount is therefore filled in further down, after this call.
        rg.check(rb.getId());

        final Spinner day_spinner = (Spinner) dialogView.findViewById(R.id.day_spinner);
        // The checks below treat positions 1 to 4 as tomorrow, today, yesterday and two days ago,
        // and position 0 as the slot for a specific date.
        String[] daySelect = context.getResources().getStringArray(R.array.dayselect);

        // The array is copied into an ArrayList because remove() and insert() on the adapter need
        // a resizable list; a list straight from Arrays.asList has a fixed size.
        dayAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>(Arrays.asList(daySelect)));
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        day_spinner.setAdapter(dayAdapter);

        // The day is preset from the product timestamp only for a new entry without a fixed
        // timestamp; otherwise position 2 is used.
        if ((useTimestamp == false) && (isUpdate == false)) {

            calendar = Calendar.getInstance();

            timestamp = Long.valueOf(product.timestampSeconds);
            calendar.setTimeInMillis(timestamp * 1000);

            originalDay = calendar.get(Calendar.DAY_OF_MONTH);
            selectedDay = originalDay;
            originalMonth = calendar.get(Calendar.MONTH);
            selectedMonth = originalMonth;
            originalYear = calendar.get(Calendar.YEAR);
            selectedYear = originalYear;

            calendar = Calendar.getInstance();
            int dayNum = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            // Dates are compared as unpadded "day.month.year" strings with a 1-based month; day 5
            // of month index 2 gives "5.3." followed by the year.
            String now = dayNum + "." + (month + 1) + "." + year;
            String selectedDate = originalDay + "." + (originalMonth + 1) + "." + originalYear;

            // The same calendar walks +1 for tomorrow, then -2 for yesterday, then -1 more for two
            // days ago.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            int dayNumPlus1 = calendar.get(Calendar.DAY_OF_MONTH);
            int monthPlus1 = calendar.get(Calendar.MONTH);
            int yearPlus1 = calendar.get(Calendar.YEAR);
            String tomorrow = dayNumPlus1 + "." + (monthPlus1 + 1) + "." + yearPlus1;

            calendar.add(Calendar.DAY_OF_MONTH, -2);
            int dayNumMinus1 = calendar.get(Calendar.DAY_OF_MONTH);
            int monthMinus1 = calendar.get(Calendar.MONTH);
            int yearMinus1 = calendar.get(Calendar.YEAR);
            String yesterday = dayNumMinus1 + "." + (monthMinus1 + 1) + "." + yearMinus1;

            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int dayNumMinus2 = calendar.get(Calendar.DAY_OF_MONTH);
            int monthMinus2 = calendar.get(Calendar.MONTH);
            int yearMinus2 = calendar.get(Calendar.YEAR);
            String yesterday2 = dayNumMinus2 + "." + (monthMinus2 + 1) + "." + yearMinus2;


            if (now.equals(selectedDate)) {
                day_spinner.setSelection(2);
            } else if (tomorrow.equals(selectedDate)) {
                day_spinner.setSelection(1);
            } else if (yesterday.equals(selectedDate)) {
                day_spinner.setSelection(3);
            } else if (yesterday2.equals(selectedDate)) {
                day_spinner.setSelection(4);
            } else {
                // Show the entry's own date as the first spinner item
                CharSequence charSequence = dayAdapter.getItem(0);
                dayAdapter.remove(charSequence);
                dayAdapter.insert(originalDay + "." + (originalMonth + 1) + "." + originalYear, 0);
                dayAdapter.notifyDataSetChanged();

                // The selection below must not open the date picker
                suppressSpinnerEvent = true;
                // Because dayIndex becomes 0 here, buildEntry() uses selectedDay, selectedMonth
                // and selectedYear, which still hold the original date.
                dayLabel = "Datum";
                day_spinner.setSelection( 0);

            }

        } else {
            day_spinner.setSelection(2);
        }
        day_spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The index is recorded even when the event is suppressed, so buildEntry() still
                // sees position 0 after the preset selection.
                dayIndex = position;
                if (suppressSpinnerEvent == true) {
                    suppressSpinnerEvent = false;
                } else {
                    dayLabel = (String) parent.getItemAtPosition(position);
                    // Position 0 opens the date picker, seeded with the product timestamp's date
                    // rather than a previously picked one.
                    if (position == 0) {
                        calendar = Calendar.getInstance();

                        timestamp = Long.valueOf(product.timestampSeconds);
                        calendar.setTimeInMillis(timestamp * 1000);
                        originalDay = calendar.get(Calendar.DAY_OF_MONTH);
                        originalMonth = calendar.get(Calendar.MONTH);
                        originalYear = calendar.get(Calendar.YEAR);


                        DatePickerHelper datePickDialog = new DatePickerHelper();
                        // 999 is the arg1 value that dateHandler matches when the picked date
                        // comes back.
                        datePickDialog.showDatePicker(999, context, originalDay, originalMonth, originalYear, dateHandler);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d("foodlogger", "Nothing Selected ?");
            }
        });

        // With a fixed timestamp the day is not chosen; INVISIBLE hides the spinner but keeps its
        // space in the layout.
        if (useTimestamp == true) {
            day_spinner.setVisibility(View.INVISIBLE);

        }


        Spinner spinner = (Spinner) dialogView.findViewById(R.id.time_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {

                selectedTime = (String) parent.getItemAtPosition(position);



            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                return;
            }
        });


        ArrayAdapter<CharSequence> adapter;

        // The day-part list is the default, and is replaced only when the mode is "1".
        adapter = ArrayAdapter.createFromResource(context, R.array.daytime, android.R.layout.simple_spinner_item);

        if (radiobuttonMode.equals("0")) {
            adapter = ArrayAdapter.createFromResource(context, R.array.daytime, android.R.layout.simple_spinner_item);

        } else if (radiobuttonMode.equals("1")) {
            adapter = ArrayAdapter.createFromResource(context, R.array.mealtime, android.R.layout.simple_spinner_item);
        }



        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        // The time item is preselected from the product timestamp's hour. In mode "0", hours 0-10
        // give 1, 11-14 give 2 and 15-23 give 3; in mode "1", hour 12 falls in 11-12 and gives 3.
        // Position 0 is never preselected here.
        calendar = Calendar.getInstance();

        timestamp = Long.valueOf(product.timestampSeconds);
        calendar.setTimeInMillis(timestamp * 1000);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        if (radiobuttonMode.equals("0")) {
            if (hourOfDay >= 0 && hourOfDay < 11) {
                spinner.setSelection(1);
            }
            if (hourOfDay >= 11 && hourOfDay < 15) {
                spinner.setSelection(2);
            }
            if (hourOfDay >= 15 && hourOfDay < 24) {
                spinner.setSelection(3);
            }
        } else if (radiobuttonMode.equals("1")) {
            if (hourOfDay >= 0 && hourOfDay < 9) {
                spinner.setSelection(1);
            }
            if (hourOfDay >= 9 && hourOfDay < 11) {
                spinner.setSelection(2);
            }
            if (hourOfDay >= 11 && hourOfDay < 13) {
                spinner.setSelection(3);
            }
            if (hourOfDay >= 13 && hourOfDay < 15) {
                spinner.setSelection(4);
            }
            if (hourOfDay >= 15 && hourOfDay < 20) {
                spinner.setSelection(5);
            }
            if (hourOfDay >= 20 && hourOfDay < 24) {
                spinner.setSelection(6);
            }
        }

        // Both labels are read right away, so buildEntry() has values even if OK is pressed before
        // any selection callback runs.
        selectedTime = spinner.getSelectedItem().toString();
        if (!useTimestamp) {
            dayLabel = day_spinner.getSelectedItem().toString();
        }

        ((TextView) dialogView.findViewById(R.id.s_unit)).setText(product.unit);

        EditText EditView = (EditText) dialogView.findViewById(R.id.s_amount);


        // A null default amount is stored as "0", so the parse and the formatting below get a
        // string.
        if (product.defaultAmount == null) {
            product.defaultAmount = "0";
        }
        amount = NutritionPrefs.parseFloatOrZero(product.defaultAmount);

        EditView.setText(NutritionPrefs.formatDecimalString(product.defaultAmount, 0));
        EditView.setSelection(0, EditView.getText().length());

        amount = NutritionPrefs.parseFloatOrZero(product.defaultAmount);

        // First totals come from the default amount; the free-amount button is checked at this
        // point, so amount is the typed total.
        updateNutrition();

        // Each edit recomputes amount from the field and the checked button, then refreshes the
        // totals.
        EditView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.servings_group);
                int index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));


                EditText EditView = (EditText) dialogView.findViewById(R.id.s_amount);

                // With a serving checked, the field holds a count. Count "2" with serving "12,5"
                // reads as 12.5 and gives amount 25.0.
                if (index != 0) {
                    String servingValue = product.servings.get(index - 1).amount;



                    // The serving size counts with its fraction, a decimal comma read as a point
                    if (servingValue.contains(",")) {
                        servingValue = servingValue.replace(',', '.');
                    }
                    float servingSize = NutritionPrefs.parseFloatOrZero(servingValue);
                    float servingCount = 0;
                    TextView EditUnit = (TextView) dialogView.findViewById(R.id.s_unit);

                    if (!EditView.getText().toString().equals("")) {
                        // A lone "." becomes "0.". The setText runs this watcher again, and that
                        // nested pass ends because "0." is not ".".
                        if (EditView.getText().toString().equals(".")) {
                            EditView.setText("0.");
                        }
                        // The cursor goes to the end after every edit, including the "0." rewrite.
                        EditView.setSelection(EditView.getText().length());
                        servingCount = NutritionPrefs.parseFloatOrZero(EditView.getText().toString());
                    }

                    amount = servingCount * servingSize;
                    EditUnit.setText(" x " + servingValue + product.unit + " = " + amount + product.unit);
                } else {
                    EditView = (EditText) dialogView.findViewById(R.id.s_amount);
                    ((TextView) dialogView.findViewById(R.id.s_unit)).setText(product.unit);

                    // With the free amount checked, the typed value is the total itself, and an
                    // empty field gives 0.
                    amount = 0;

                    if (!EditView.getText().toString().equals("")) {
                        if (EditView.getText().toString().equals(".")) {
                            EditView.setText("0.");
                        }
                        EditView.setSelection(EditView.getText().length());
                        amount = NutritionPrefs.parseFloatOrZero(EditView.getText().toString());
                    }
                }

                // A total of zero or less shows zero values without calling updateNutrition().
                if (amount > 0) {
                    updateNutrition();
                } else {

                    ((TextView) dialogView.findViewById(R.id.d_kcal)).setText("0.0 kcal");
                    ((TextView) dialogView.findViewById(R.id.d_kh)).setText("0.0g");
                    ((TextView) dialogView.findViewById(R.id.d_ew)).setText("0.0g");
                    ((TextView) dialogView.findViewById(R.id.d_fett)).setText("0.0g");
                }
                EditView.setSelection(EditView.getText().length());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Shared with dateHandler, which replaces item 0 with the picked date.
     */
    private ArrayAdapter<CharSequence> dayAdapter;
    /**
     * Set just before a programmatic selection and cleared by the next onItemSelected, so that
     * selection does not open the date picker.
     */
    private boolean suppressSpinnerEvent = false;

    // Receives the date chosen in the date picker and shows it as the first day spinner item
    private final Handler dateHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Only arg1 999, the code given to the date picker, is handled; other messages are
            // ignored.
            switch (msg.arg1) {
                case 999:
                    // obj carries milliseconds, since it goes straight into setTimeInMillis.
                    long unixtime = (Long) msg.obj;

                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(unixtime);
                    selectedDay = date.get(Calendar.DAY_OF_MONTH);
                    selectedMonth = date.get(Calendar.MONTH);
                    selectedYear = date.get(Calendar.YEAR);

                    // Only the label of item 0 is replaced and the selection is left alone, so
                    // dayIndex stays 0 and buildEntry() uses the picked date.
                    CharSequence charSequence = dayAdapter.getItem(0);
                    dayAdapter.remove(charSequence);
                    dayAdapter.insert(selectedDay + "." + (selectedMonth + 1) + "." + selectedYear, 0);
                    dayAdapter.notifyDataSetChanged();

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Scales the per-base values by amount / baseAmount, after clamping each negative input to 0.
     * A base of 0 gives a multiplier of 0, so every total is 0. Base 100 with 250 kcal and amount
     * 60 gives multiplier 0.6 and "150.0 kcal".
     */
    public void updateNutrition() {


        float tempAmount = amount > 0 ? amount : 0;
        float servingSizeAmount = NutritionPrefs.parseFloatOrZero(product.baseAmount);
        servingSizeAmount = servingSizeAmount > 0 ? servingSizeAmount : 0;
        float kcal = NutritionPrefs.parseFloatOrZero(product.kcal);
        kcal = kcal > 0 ? kcal : 0;
        float kh = NutritionPrefs.parseFloatOrZero(product.carbohydrates);
        kh = kh > 0 ? kh : 0;
        float protein = NutritionPrefs.parseFloatOrZero(product.protein);
        protein = protein > 0 ? protein : 0;
        float fat = NutritionPrefs.parseFloatOrZero(product.fat);
        fat = fat > 0 ? fat : 0;

        float multiplier = servingSizeAmount > 0 ? tempAmount / servingSizeAmount : 0;
        kcal *= multiplier;
        kh *= multiplier;
        protein *= multiplier;
        fat *= multiplier;

        ((TextView) dialogView.findViewById(R.id.d_kcal)).setText(NutritionPrefs.formatFloat(kcal, 1) + " kcal");
        ((TextView) dialogView.findViewById(R.id.d_kh)).setText(NutritionPrefs.formatFloat(kh, 1) + "g");
        ((TextView) dialogView.findViewById(R.id.d_ew)).setText(NutritionPrefs.formatFloat(protein, 1) + "g");
        ((TextView) dialogView.findViewById(R.id.d_fett)).setText(NutritionPrefs.formatFloat(fat, 1) + "g");
    }


    /**
     * Sets the time of day first and then moves the date, both on one calendar that starts at the
     * current moment, and returns the same entry object that the OK handler posts.
     */
    public DiaryEntry buildEntry() {

        SharedPreferences mysharedpreferences = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

        String radiobuttonMode = mysharedpreferences.getString("fddb_group_diary", "0");

        // Float.toString of the total, for example 60.0 becomes "60.0".
        entry.amount = Float.toString(amount);

        entry.productId = product.productId;
        entry.productName = product.productName;

        // Preset labels set the hour and zero the minutes and seconds but leave the milliseconds.
        // The "now" label, or a label that matches nothing, keeps the current time.
        calendar = Calendar.getInstance();

        if (radiobuttonMode.equals("0")) {
            if (selectedTime.equals(context.getString(R.string.time_now))) {
                calendar = Calendar.getInstance();
            } else if (selectedTime.equals((context.getString(R.string.time_morning)))) {
                hour = 8;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else if (selectedTime.equals((context.getString(R.string.time_noon)))) {
                hour = 13;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

            } else if (selectedTime.equals((context.getString(R.string.time_evening)))) {
                hour = 18;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
        } else if (radiobuttonMode.equals("1")) {
            if (selectedTime.equals(context.getString(R.string.time_jetzt))) {
                calendar = Calendar.getInstance();
            } else if (selectedTime.equals((context.getString(R.string.time_frühstück)))) {
                hour = 8;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else if (selectedTime.equals((context.getString(R.string.time_zwischen1)))) {
                hour = 10;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

            } else if (selectedTime.equals((context.getString(R.string.time_mittagessen)))) {
                hour = 12;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else if (selectedTime.equals((context.getString(R.string.time_zwischen2)))) {
                hour = 14;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else if (selectedTime.equals((context.getString(R.string.time_abendessen)))) {
                hour = 18;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else if (selectedTime.equals((context.getString(R.string.time_zwischen3)))) {
                hour = 22;
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
        }

        // Day labels shift the date relative to today and keep the chosen hour. dayIndex 0 catches
        // the item showing a specific date, whose label matches no resource.
        if (useTimestamp == false) {

            if (dayLabel.equals(context.getString(R.string.day_today))) {
                // today: the calendar already holds the current date
            } else if (dayLabel.equals(context.getString(R.string.day_free_date)) || (dayIndex == 0)) {

                // Setting year, month and day leaves the time of day set above unchanged.
                calendar.set(selectedYear, selectedMonth, selectedDay);



            } else if (dayLabel.equals(context.getString(R.string.day_yesterday))) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            } else if (dayLabel.equals(context.getString(R.string.day_2days))) {
                calendar.add(Calendar.DAY_OF_MONTH, -2);
            } else if (dayLabel.equals(context.getString(R.string.day_tomorrow))) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {

            // Keep the date of the existing timestamp, only the time of day changes
            Calendar calendarx = Calendar.getInstance();
            // Uses the timestamp field that populateForm() parsed, converted back to milliseconds.
            calendarx.setTimeInMillis(timestamp * 1000);

            int dayNum = calendarx.get(Calendar.DAY_OF_MONTH);
            int month = calendarx.get(Calendar.MONTH);
            int year = calendarx.get(Calendar.YEAR);

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.DAY_OF_MONTH, dayNum);
            calendar.set(Calendar.MONTH, month);
        }
        // Integer division by 1000 drops the milliseconds and yields Unix seconds.
        entry.timestamp = Long.toString(calendar.getTimeInMillis() / 1000);
        return entry;
    }

}
