/*
 * Shows the settings screen and keeps its checkboxes in step with string flags stored in the
 * "de.garmenia.foodlogger.pro_preferences" SharedPreferences file. onCreateView reads the stored
 * flags into the String fields, binds the CheckBox fields to the inflated layout and sets each
 * box. Only after that does it attach the listeners that open the target dialogs. onPause writes
 * every box back as "1"/"0" (or "yes"/"no") and applies the screen orientation. A login dialog
 * replaces the stored credentials, drops the local database tables, clears all settings and starts
 * LoginTask, which fetches the profile off the main thread and stores it, filling missing values
 * with placeholders; because the fragment is retained, the loading and progress fields let a
 * progress dialog dismissed in onDetach be shown again in onActivityCreated.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SetupFragment extends Fragment
{
    /**
     * Root of the inflated settings layout. bindViews looks up every checkbox under it, so
     * onCreateView must set it before bindViews, resetDefaults or onPause run.
     */
    private View rootView;
    /**
     * Most recent dialog opened by this fragment: help, error, no-profile notice, clear-database
     * or login. onPause dismisses it if it is still showing.
     */
    private AlertDialog dialog;

    /**
     * These values travel in Message.arg1, not Message.what, and messageHandler's switch
     * dispatches on them.
     */
    private static final int MESSAGE_SHOW_NO_PROFILE_DATA = 1;
    private static final int MESSAGE_SETUP_CHECK_ORI = 93;

    private CheckBox showAlphaIndexerBox;
    private CheckBox showFavoriteSearchBox;
    private CheckBox groupByMealBox;
    private CheckBox hideKcalAnalysisBox;
    private CheckBox useActivityKcalBox;
    private CheckBox weeklyRelatedToDaysBox;
    private CheckBox weeklyIncludingTodayBox;
    private CheckBox jumpSearchBox;
    private CheckBox showFsaColorsBox;
    private CheckBox beTypeBox;
    private CheckBox ownKcalTargetBox;
    private CheckBox screenRotationDisabledBox;
    private CheckBox showDateArrowsBox;
    private CheckBox autoselectFieldBox;
    private CheckBox useOwnPathBox;
    private CheckBox useHttpsBox;
    private CheckBox useDarkThemeBox;

    private CheckBox useKcalLimitBox;
    private CheckBox useMacroTargetsBox;
    private CheckBox useWeightTargetBox;

    /**
     * Raw strings read by loadPreferences. Most flags count as on only when they equal "1";
     * showAlphaIndexerPref is compared against "yes" instead.
     */
    private String groupDiaryPref;
    private String jumpBackToSearchPref;
    private String showAlphaIndexerPref;
    private String showFavSearchPref;
    private String showFsaColorsPref;
    private String beTypePref;
    private String hideKcalAnalysisPref;
    private String useActivityKcalPref;
    private String weeklyRelatedToDaysPref;
    private String weeklyIncludingTodayPref;
    private String useKcalLimitPref;
    private String useMacroTargetsPref;

    private String useWeightTargetPref;
    private String screenRotationDisabledPref;
    private String showDateArrowsPref;
    private String autoselectFieldPref;

    private String useHttpsPref;
    private String useDarkThemePref;

    /**
     * Credentials decoded from the stored preferences in onCreate and replaced by the login
     * dialog. LoginTask receives them as its second and third parameters.
     */
    private String username;
    private String password;
    private String apiKey;

    /**
     * Spinner shown while LoginTask runs. It is dismissed in onPostExecute or, when the fragment
     * detaches, in onDetach.
     */
    private ProgressDialog progressDialog;
    /**
     * Read in loadPreferences and written back unchanged in onPause. Because the field keeps its
     * value, a path present before the login dialog clears the preferences is stored again at the
     * next pause.
     */
    private String exportPath;
    private String useOwnKcalTargetPref;
    private String ownKjPerDayPref;
    /**
     * Profile returned by ProfileLoader inside LoginTask. onPostExecute corrects its fields in
     * place and stores them.
     */
    private ProfileLoader.UserProfile profileData;
    /**
     * Set just before LoginTask starts and passed to fetchProfile as its refresh argument. No
     * shown code sets it back to false.
     */
    private boolean refreshRequested = false;
    private String progressMessage = "";
    private String progressTitle = "";
    /**
     * errorCode and errorMessage are written by LoginTask.doInBackground and read in
     * onPostExecute. Only 200 counts as success.
     */
    private int errorCode = 0;
    private String errorMessage = "";
    /**
     * True from onPreExecute until onPostExecute. While it is set, the login dialog starts no
     * second task.
     */
    private boolean loading = false;
    /**
     * Set by onDetach when it had to dismiss a showing progress dialog, so that onActivityCreated
     * shows the dialog again on the new activity.
     */
    private boolean pendingProgress = false;

    /**
     * Dispatches on message.arg1. The no-argument Handler constructor binds it to the looper of
     * the thread that creates the fragment. It is also handed to OrientationDialog in
     * onCreateView.
     */
    private final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            switch (message.arg1)
            {
                // Sent from onPostExecute when placeholder values replaced missing profile data.
                // The notice is kept in dialog so that onPause can dismiss it.
                case MESSAGE_SHOW_NO_PROFILE_DATA:
                    // inform user that there is no profile, using dummy data instead
                    dialog = new HtmlDialog().showHtmlDialog(getActivity(),
                            getString(R.string.dialog_noProfile_title),
                            getString(R.string.dialog_using_dummy_profile),
                            getString(R.string.dialog_OK));
                    break;
                case MESSAGE_SETUP_CHECK_ORI:
                {
                    // Looks the box up through the activity rather than using
                    // screenRotationDisabledBox. An arg2 of 0 unchecks it and any other value
                    // checks it; onPause later applies the orientation from this box.
                    CheckBox sr = getActivity().findViewById(R.id.setup_screen_rotation_disabled);
                    if (message.arg2 == 0) sr.setChecked(false);
                    else sr.setChecked(true);
                    break;
                }
            }
        }
    };

    /**
     * Returns its argument unchanged. The login handler passes the trimmed username and password
     * through it before they go to LoginTask.
     */
    String normalize(String s)
    {
        return s;
    }

    /**
     * Sets the boxes to the values used after a new login, and rebinds first so every field is
     * set. Boxes it leaves out keep their current state, among them kcal limit, macro targets, own
     * kcal target, dark theme and the two weekly boxes. useWeightTargetBox is set to false, so its
     * listener opens no dialog.
     */
    void resetDefaults()
    {
        bindViews();

        screenRotationDisabledBox.setChecked(false);
        beTypeBox.setChecked(false);
        groupByMealBox.setChecked(false);
        hideKcalAnalysisBox.setChecked(false);
        useActivityKcalBox.setChecked(true);
        jumpSearchBox.setChecked(true);
        showAlphaIndexerBox.setChecked(true);
        showFavoriteSearchBox.setChecked(true);
        showFsaColorsBox.setChecked(true);
        autoselectFieldBox.setChecked(true);
        useWeightTargetBox.setChecked(false);
        showDateArrowsBox.setChecked(true);
        useHttpsBox.setChecked(true);
    }

    /**
     * Re-resolves every checkbox field from rootView. It is called at the start of onCreateView's
     * setup, resetDefaults and onPause, so the fields refer to the current layout's boxes.
     */
    void bindViews()
    {

        showAlphaIndexerBox = rootView.findViewById(R.id.setup_show_alphaindexer);
        showFavoriteSearchBox = rootView.findViewById(R.id.setup_show_favorite_search);
        groupByMealBox = rootView.findViewById(R.id.setup_group_by_meal);
        hideKcalAnalysisBox = rootView.findViewById(R.id.setup_hide_kcal_analysis);
        useActivityKcalBox = rootView.findViewById(R.id.setup_use_activity_kcal);
        weeklyRelatedToDaysBox = rootView.findViewById(R.id.setup_weekly_related_to_days);
        weeklyIncludingTodayBox = rootView.findViewById(R.id.setup_weekly_including_today);
        jumpSearchBox = rootView.findViewById(R.id.setup_jump_search);
        showFsaColorsBox = rootView.findViewById(R.id.setup_show_fsa_colors);
        beTypeBox = rootView.findViewById(R.id.setup_be_type);
        ownKcalTargetBox = rootView.findViewById(R.id.setup_own_kcal_target);

        useMacroTargetsBox = rootView.findViewById(R.id.setup_use_macro_targets);
        useWeightTargetBox = rootView.findViewById(R.id.setup_use_weight_target);
        useKcalLimitBox = rootView.findViewById(R.id.setup_use_kcal_limit);

        screenRotationDisabledBox = rootView.findViewById(R.id.setup_screen_rotation_disabled);
        showDateArrowsBox = rootView.findViewById(R.id.setup_show_date_arrows);
        autoselectFieldBox = rootView.findViewById(R.id.setup_autoselect_field_with_keyboard);
        useOwnPathBox = rootView.findViewById(R.id.setup_use_own_path);
        useHttpsBox = rootView.findViewById(R.id.setup_use_https);
        useDarkThemeBox = rootView.findViewById(R.id.setup_dark_theme_enabled);
    }

    /**
     * Reads each flag as a string with its own default, so a missing key decides the starting box
     * state. show_date_arrows, weekly_includes_today and use_https default to "1" (on); the rest
     * default to "0" or "No". This must run before applyPreferencesToBoxes, which dereferences
     * every one of these fields.
     */
    void loadPreferences()
    {
        // from foodlogger.pro specific prefs
        SharedPreferences proPref = this.getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

        groupDiaryPref = proPref.getString("fddb_group_diary", "0");
        jumpBackToSearchPref = proPref.getString("fl_jump_back_to_search", "0");
        // The default "No" is later compared against "yes", so with no stored value the alphabet
        // indexer box starts unchecked.
        showAlphaIndexerPref = proPref.getString("showAlphaIndexer", "No");
        showFavSearchPref = proPref.getString("showFavSearch", "0");
        hideKcalAnalysisPref = proPref.getString("hide_kcal_analysis", "0");
        screenRotationDisabledPref = proPref.getString("diable_screen_rotation", "0");
        showFsaColorsPref = proPref.getString("zeige_fsa_farben", "0");
        beTypePref  = proPref.getString("be_type", "0");
        useActivityKcalPref = proPref.getString("use_activity_kcal", "0");
        autoselectFieldPref = proPref.getString("autoselect_field", "0");
        weeklyRelatedToDaysPref = proPref.getString("weekly_day_related", "0");
        weeklyIncludingTodayPref = proPref.getString("weekly_includes_today", "1");
        useMacroTargetsPref = proPref.getString("use_macro_targets", "0");
        useWeightTargetPref = proPref.getString("use_weight_target", "0");
        useKcalLimitPref = proPref.getString("use_kcal_limit", "0");
        showDateArrowsPref = proPref.getString("show_date_arrows", "1");
        exportPath = proPref.getString("export_path", "");
        useOwnKcalTargetPref = proPref.getString("use_own_kcal_target", "0");
        ownKjPerDayPref = proPref.getString("own_kj_per_day", "0");
        useDarkThemePref = proPref.getString("use_dark_theme", "0");
        useHttpsPref = proPref.getString("use_https", "1");
    }

    /**
     * Each box is checked only when its string matches exactly, and case matters, so "Yes" or
     * "true" leave a box unchecked. Show-date-arrows works the other way round: only "0" unchecks
     * it, and any other value, including the default "1", checks it.
     */
    void applyPreferencesToBoxes()
    {
        if (showDateArrowsPref.equals("0")) showDateArrowsBox.setChecked(false);
        else showDateArrowsBox.setChecked(true);

        // Example: a stored "yes" checks the box; the default "No" or the "no" written by onPause
        // leaves it unchecked.
        if (showAlphaIndexerPref.equals("yes")) showAlphaIndexerBox.setChecked(true);
        else  showAlphaIndexerBox.setChecked(false);

        if (showFavSearchPref.equals("1"))  showFavoriteSearchBox.setChecked(true);
                else    showFavoriteSearchBox.setChecked(false);

        if (groupDiaryPref.equals("1")) groupByMealBox.setChecked(true);
        else  groupByMealBox.setChecked(false);

        if (jumpBackToSearchPref.equals("1"))  jumpSearchBox.setChecked(true);
        else  jumpSearchBox.setChecked(false);

        if (hideKcalAnalysisPref.equals("1"))  hideKcalAnalysisBox.setChecked(true);
        else  hideKcalAnalysisBox.setChecked(false);

        if (useActivityKcalPref.equals("1"))  useActivityKcalBox.setChecked(true);
        else  useActivityKcalBox.setChecked(false);

        if (showFsaColorsPref.equals("1"))  showFsaColorsBox.setChecked(true);
        else  showFsaColorsBox.setChecked(false);

        if (beTypePref.equals("1"))  beTypeBox.setChecked(true);
        else  beTypeBox.setChecked(false);

        if (useWeightTargetPref.equals("1"))  useWeightTargetBox.setChecked(true);
        else  useWeightTargetBox.setChecked(false);

        if (autoselectFieldPref.equals("1"))  autoselectFieldBox.setChecked(true);
        else  autoselectFieldBox.setChecked(false);

        if (screenRotationDisabledPref.equals("1")) screenRotationDisabledBox.setChecked(true);
                else    screenRotationDisabledBox.setChecked(false);

        if (useHttpsPref.equals("1"))  useHttpsBox.setChecked(true);
        else useHttpsBox.setChecked(false);

        if (weeklyRelatedToDaysPref.equals("1"))  weeklyRelatedToDaysBox.setChecked(true);
        else  weeklyRelatedToDaysBox.setChecked(false);

        if (weeklyIncludingTodayPref.equals("1"))  weeklyIncludingTodayBox.setChecked(true);
        else  weeklyIncludingTodayBox.setChecked(false);

        if (useMacroTargetsPref.equals("1"))  useMacroTargetsBox.setChecked(true);
        else  useMacroTargetsBox.setChecked(false);

        if (useKcalLimitPref.equals("1"))  useKcalLimitBox.setChecked(true);
        else  useKcalLimitBox.setChecked(false);

        if (useOwnKcalTargetPref.equals("1"))  ownKcalTargetBox.setChecked(true);
        else  ownKcalTargetBox.setChecked(false);

        if (useDarkThemePref.equals("1"))  useDarkThemeBox.setChecked(true);
        else  useDarkThemeBox.setChecked(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Shows the dialog again only when the task is still running and onDetach had dismissed
        // it. progressTitle stays empty in this class, and onPreExecute sets progressMessage.
        if (loading && pendingProgress)
        {
            progressDialog = ProgressDialog.show(getActivity(), progressTitle, progressMessage);
            pendingProgress = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance is not rebuilt on a configuration change, so the running LoginTask
        // and the loading and progress fields keep their values.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        SharedPreferences proPref = this.getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

        // Credentials stored under "automode5" and "automode6" are decoded with
        // NutritionPrefs.decodeValue. When nothing is stored, the empty default is passed in.
        username = NutritionPrefs.decodeValue(proPref.getString("automode5", ""));
        password = NutritionPrefs.decodeValue(proPref.getString("automode6", ""));

        // apiKey is decoded from a fixed string and is appended as a query parameter to the
        // profile URL when LoginTask starts.
        apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items left by other fragments before inflating the shared main menu, then hides
        // every entry except help.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
        menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
        menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);
        menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
        menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
        menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
        menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);
        menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
        menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false);
        menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
        menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(false);
        menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(false);
        menu.findItem(R.id.menu_gewicht_show_list).setVisible(false);
        menu.findItem(R.id.menu_gewicht_show_plot).setVisible(false);
        menu.findItem(R.id.menu_profil_fragment_edit_profil).setVisible(false);
        menu.findItem(R.id.menu_activities_fragment_refresh).setVisible(false);
        menu.findItem(R.id.menu_add_custom_product).setVisible(false);
        menu.findItem(R.id.menu_export_data).setVisible(false);
        menu.findItem(R.id.menu_add_to_liste).setVisible(false);
        menu.findItem(R.id.menu_show_help).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_setup, container, false);

        loadPreferences();

        bindViews();

        TableRow orientationBox = rootView.findViewById(R.id.setup_screen_rotation_disabled_line);

        // Boxes are set from the preferences before any listener is attached. With the order
        // swapped, stored "1" values for kcal limit, weight target or macro targets would open
        // their dialogs every time the screen is created.
        applyPreferencesToBoxes();

        useKcalLimitBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only checking the box opens the dialog. Unchecking just changes the box, and
                // onPause then stores "0".
                if (isChecked)
                {
                    KcalLimitDialog kcalLimitDlg = new KcalLimitDialog();
                    kcalLimitDlg.show(getActivity(), getActivity().getResources().getString(R.string.setup_kcal_limit_dialog_title), "");
                }
            }
        });

        useWeightTargetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    WeightTargetDialog weightTargetDlg = new WeightTargetDialog();
                    weightTargetDlg.showWeightDialog(getActivity(), getActivity().getResources().getString(R.string.setup_weight_target_dialog_title), "");
                }
            }
        });

        useMacroTargetsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    MacroTargetsDialog macroTargetsDlg = new MacroTargetsDialog();
                    // The title here is a literal, while the kcal limit and weight target dialogs
                    // read theirs from string resources.
                    macroTargetsDlg.show(getActivity(), "Makro Zielwerte", "");
                }
            }
        });

        // show dialog as soon as line is clicked
        orientationBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The fragment's messageHandler is passed to OrientationDialog. Its
                // MESSAGE_SETUP_CHECK_ORI case is what sets the rotation box from arg2.
                new OrientationDialog().show(getActivity(), getActivity().getResources().getString(R.string.setup_orientation_dialogTitle),
                        getActivity().getResources().getString(R.string.setup_orientation_dialogSubTitle), messageHandler);
            }
        });

        // show dialog as soon as checkbox is clicked
        screenRotationDisabledBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A click toggles the checkbox before this listener runs, and the dialog opens
                // whether the box ended up checked or unchecked.
                new OrientationDialog().show(getActivity(), getActivity().getResources().getString(R.string.setup_orientation_dialogTitle),
                        getActivity().getResources().getString(R.string.setup_orientation_dialogSubTitle), messageHandler);
            }
        });

        screenRotationDisabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        TextView clearDatabase = (TextView) rootView.findViewById(R.id.setup_clear_internal_databases);

        clearDatabase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // hole View des Dailog Layouts
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_setup_clear_databases, null);

                TextView title = (TextView) dialogView.findViewById(R.id.setup_clear_db_dialogTitle);
                title.setText(getActivity().getString(R.string.setup_clear_database_warning_title));
                TextView text = (TextView) dialogView.findViewById(R.id.setup_clear_db_text);
                text.setText(getActivity().getString(R.string.setup_clear_database_warning_text));

                // Setze Dialog Layout
                builder.setView(dialogView);

                // Setze OK Button
                builder.setPositiveButton(getActivity().getString(R.string.confirm_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlg, int id)
                    {
                        // Opens the database only for this call and closes it after dropping every
                        // table; choosing yes takes effect at once.
                        FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
                        db.dropAllTables();
                        db.close();
                    }
                });

                builder.setNegativeButton(getActivity().getString(R.string.confirm_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlg, int id)
                    {
                        dlg.cancel();
                    }
                });

                dialog = builder.create();
                dialog.show();

                // getButton returns the buttons only once the dialog has been shown, so the theme
                // colour is applied after show().
                int dialogButtonColor = NutritionPrefs.resolveThemeColor(getActivity(), R.attr.dialogButtonTextColor);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonColor);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonColor);
            }
        });

        TextView loginButton = (TextView) rootView.findViewById(R.id.setup_fddb_login);

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // hole View des Dailog Layouts
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View dialogView = inflater.inflate(R.layout.dialog_setup_login, null);

                TextView title = (TextView) dialogView.findViewById(R.id.setup_login_dialogTitle);
                title.setText(getActivity().getString(R.string.pref_FDDB_title));
                // Setze Dialog Layout
                builder.setView(dialogView);

                final EditText logUsername = (EditText) dialogView.findViewById(R.id.log_username);
                final EditText logPassword = (EditText) dialogView.findViewById(R.id.log_password);

                // Prefills the username from the stored encoded value. The password field is
                // always left empty, so the password must be typed again for every login.
                SharedPreferences prefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
                String u = prefs.getString("automode5", "");
                prefs.getString("automode6", "");

                if (u.length() == 0) logUsername.setText("");
                else
                {
                    // A decoding failure is only printed, and the username is then not prefilled.
                    try
                    {
                        logUsername.setText(NutritionPrefs.decodeValue(u));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                logPassword.setText("");

                // Setze OK Button
                builder.setPositiveButton(getActivity().getString(R.string.diary_entry_dialog_accept_button), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlg, int id)
                    {
                        // Looks the fields up again from dialogView; these are the same views the
                        // outer final variables refer to.
                        final EditText logUsername = (EditText) dialogView.findViewById(R.id.log_username);
                        final EditText logPassword = (EditText) dialogView.findViewById(R.id.log_password);

                        // The trimmed values become the username and password handed to LoginTask.
                        // The stored copies are encoded separately from the same trimmed text.
                        username = logUsername.getText().toString().trim();
                        password = logPassword.getText().toString().trim();

                        username = normalize(username);
                        password = normalize(password);
                        // encode user and pass and store in foodlogger.pro preferences
                        String ub64 = CryptoUtils.encodeBase64(logUsername.getText().toString().trim());
                        String pb64 = CryptoUtils.encodeBase64(logPassword.getText().toString().trim());

                        // Updates the name in the activity's drawer right away, before the profile
                        // request runs.
                        TextView nameSubtitle = getActivity().findViewById(R.id.drawer_username);    // change username in drawer menu
                        nameSubtitle.setText(logUsername.getText().toString().trim());

                        // A new login discards all locally stored data by dropping every table.
                        FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
                        db.dropAllTables();
                        db.close();

                        SharedPreferences proPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = proPref.edit();
                        // Clears every setting, not only the credentials, and commits that first.
                        // The same editor then collects the new values for the second commit.
                        // Until onPause writes the boxes again, all flags fall back to the
                        // defaults used in loadPreferences.
                        editor.clear();
                        editor.commit();                // commit immediately!

                        editor.putString("pref_version", "1");
                        editor.putString("automode5", ub64);
                        editor.putString("automode6", pb64);
                        // Stores the same fixed string that onCreate decodes into apiKey.
                        editor.putString("automode7", "QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
                        try
                        {
                            // The package version name and code are stored with the credentials.
                            // If the package is not found, version_num becomes "NA" and
                            // version_int is not written.
                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);

                            editor.putString("version_num", pInfo.versionName);
                            editor.putInt("version_int", pInfo.versionCode);
                        }
                        catch (PackageManager.NameNotFoundException e1)
                        {
                            e1.printStackTrace();
                            editor.putString("version_num", "NA");
                        }
                        editor.commit();                // commit immediately!

                        // Brings the boxes in line with the post-login defaults; onPause will then
                        // store them over the cleared values.
                        resetDefaults();

                        // When an earlier task is still loading, no new request starts, but the
                        // database and preferences above have already been reset.
                        refreshRequested = true;
                        if ( !loading)
                        {
                            // Parameters in order: the profile URL with the api key as its query
                            // string, then the username, then the password. doInBackground reads
                            // them by index.
                            new LoginTask().execute(ApiConfig.profileUrl + "?apikey=" + apiKey, username, password);
                        }
                    }
                });

                builder.setNegativeButton(getActivity().getString(R.string.diary_entry_dialog_dismiss_button), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dlg, int id)
                    {
                    }
                });

                dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        // Reads the stored autoselect flag rather than the current box, so a
                        // change made on this screen takes effect only after onPause has committed
                        // it.
                        SharedPreferences prefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
                        String autoselectField = prefs.getString("autoselect_field", "0");
                        if (autoselectField.equals("1"))
                        {
                            // set cursor into username field for easy editing
                            EditText e = (EditText) dialogView.findViewById(R.id.log_username);
                            e.requestFocus();
                            e.setSelection(e.getText().length(), e.getText().length()); // put cursor at end of entered text

                            // activate IME right after dialog is shown
                            InputMethodManager mgr = (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                dialog.show();

                int dialogButtonColor = NutritionPrefs.resolveThemeColor(getActivity(), R.attr.dialogButtonTextColor);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogButtonColor);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogButtonColor);

            }
        });

        return rootView;
    }

    @Override
    public void onDetach()
    {
        // Keeps the progress dialog from staying attached to an activity that is going away.
        // pendingProgress makes onActivityCreated show it again if loading is still true.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            pendingProgress = true;
        }

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for the help item it handles and leaves every other item to the default
        // handling.
        boolean retValue = true;

        switch (item.getItemId())
        {
            case R.id.menu_show_help:
                LinkHtmlDialog helpDialog = new LinkHtmlDialog();
                // Kept in dialog so that onPause dismisses it.
                dialog = helpDialog.showLinkHtmlDialog(getActivity(),
                        getString(R.string.help_titel),
                        getString(R.string.help_einstelluneg),
                        getString(R.string.dialog_OK));
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Rebinds before reading so the stored values come from the current layout's boxes.
        bindViews();

        SharedPreferences proPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = proPref.edit();

        if (showDateArrowsBox.isChecked()) editor.putString("show_date_arrows", "1");
        else editor.putString("show_date_arrows", "0");

        if (useWeightTargetBox.isChecked()) editor.putString("use_weight_target", "1");
        else editor.putString("use_weight_target", "0");

        if (showAlphaIndexerBox.isChecked()) editor.putString("showAlphaIndexer", "yes");
        else editor.putString("showAlphaIndexer", "no");

        if (showFavoriteSearchBox.isChecked()) editor.putString("showFavSearch", "1");
        else editor.putString("showFavSearch", "0");

        if (groupByMealBox.isChecked()) editor.putString("fddb_group_diary", "1");
        else editor.putString("fddb_group_diary", "0");

        if (jumpSearchBox.isChecked()) editor.putString("fl_jump_back_to_search", "1");
        else editor.putString("fl_jump_back_to_search", "0");

        if (hideKcalAnalysisBox.isChecked()) editor.putString("hide_kcal_analysis", "1");
        else editor.putString("hide_kcal_analysis", "0");

        if (useActivityKcalBox.isChecked()) editor.putString("use_activity_kcal", "1");
        else editor.putString("use_activity_kcal", "0");

        if (autoselectFieldBox.isChecked()) editor.putString("autoselect_field", "1");
        else editor.putString("autoselect_field", "0");

        // Example: with the box checked and screen_orientation set to "1", the activity gets
        // sensor landscape. An empty string, "0" or a missing key gives sensor portrait, and any
        // other value keeps the portrait default. An unchecked box leaves rotation to the sensor.
        if (screenRotationDisabledBox.isChecked())
        {
            Boolean portraitOnly = true;

            String mode = proPref.getString("screen_orientation", "0");
            if (mode.equals("")) portraitOnly = true;
            if (mode.equals("0")) portraitOnly = true;
            if (mode.equals("1")) portraitOnly = false;

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (portraitOnly)   getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (showFsaColorsBox.isChecked()) editor.putString("zeige_fsa_farben", "1");
        else editor.putString("zeige_fsa_farben", "0");

        if (beTypeBox.isChecked()) editor.putString("be_type", "1");
        else editor.putString("be_type", "0");

        if (useHttpsBox.isChecked()) editor.putString("use_https", "1");
        else editor.putString("use_https", "0");

        if (weeklyRelatedToDaysBox.isChecked()) editor.putString("weekly_day_related", "1");
        else editor.putString("weekly_day_related", "0");

        if (weeklyIncludingTodayBox.isChecked()) editor.putString("weekly_includes_today", "1");
        else editor.putString("weekly_includes_today", "0");

        if (useMacroTargetsBox.isChecked()) editor.putString("use_macro_targets", "1");
        else editor.putString("use_macro_targets", "0");

        if (useKcalLimitBox.isChecked()) editor.putString("use_kcal_limit", "1");
        else editor.putString("use_kcal_limit", "0");

        if (ownKcalTargetBox.isChecked()) editor.putString("use_own_kcal_target", "1");
        else editor.putString("use_own_kcal_target", "0");

        if (useDarkThemeBox.isChecked()) editor.putString("use_dark_theme", "1");
        else editor.putString("use_dark_theme", "0");

        // export_path has no box; the value read in loadPreferences is written back as it is.
        editor.putString("export_path", exportPath);

        // commit() writes synchronously, so other screens read the new flags as soon as this pause
        // finishes.
        editor.commit();
        Log.d("foodlogger", "onPause cBs committed");

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Fetches the profile for the new login off the main thread and stores it in preferences.
     * Results travel through the fragment's errorCode, errorMessage and profileData fields rather
     * than the return value, which is always empty.
     */
    private class LoginTask extends AsyncTask<String, Void, String>
    {
        /**
         * Copies of the three parameters. user is used in the failure log line in onPostExecute.
         */
        String requestUrl = "";
        String user = "";
        String pass = "";

        @Override
        protected String doInBackground(String... params)
        {
            ConnectionChecker checker = new ConnectionChecker();

            // When offline, the checker's status and message become the error and no request is
            // made.
            if ( !checker.isOnline(getActivity()))
            {
                errorCode = checker.status;
                errorMessage = checker.message;
            }
            else
            {
                ProfileLoader loader = new ProfileLoader();
                try
                {
                    requestUrl = params[0];
                    user = params[1];
                    pass = params[2];
                    // An IOException is only printed. profileData then keeps its previous value,
                    // and the code in loader.responseCode decides what onPostExecute does.
                    profileData = loader.fetchProfile(params[0], getActivity(), params[1], params[2], refreshRequested, getActivity());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                errorCode = loader.responseCode;
                errorMessage = loader.responseMessage;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Dismissed first so the spinner closes on both success and failure.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            loading = false;

            // 200 is the only success. Any other code, including one from the offline check, shows
            // the error dialog.
            if (errorCode == 200)
            {
                boolean showUsingDummyValuedDialog = false;

                // Correct data if necessary, e.g. by using dummy data
                if ( !profileData.gender.equals("m") && !profileData.gender.equals("f"))
                {
                    profileData.gender = "f";
                    showUsingDummyValuedDialog = true;
                }

                if (NutritionPrefs.parseFloatOrZero(profileData.heightCm) <= 0.f)
                {
                    profileData.heightCm = "168";
                    showUsingDummyValuedDialog = true;
                }
                if (NutritionPrefs.parseFloatOrZero(profileData.dailyEnergy) < 0.f)
                {
                    profileData.dailyEnergy = "65";
                    showUsingDummyValuedDialog = true;
                }
                if (profileData.dayOfBirth.equals("") || profileData.monthOfBirth.equals("") || profileData.yearOfBirth.equals(""))
                {
                    profileData.dayOfBirth = "1";
                    profileData.monthOfBirth = "1";
                    profileData.yearOfBirth = "1972";
                    showUsingDummyValuedDialog = true;
                }

                SharedPreferences prefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("fddb_gender", profileData.gender);
                editor.putString("fddb_dob", profileData.dayOfBirth);
                editor.putString("fddb_mob", profileData.monthOfBirth);
                editor.putString("fddb_yob", profileData.yearOfBirth);
                editor.putString("fddb_kj_per_day", profileData.dailyEnergy);
                editor.putString("fddb_heightcm", profileData.heightCm);
                // The two flags are always written as opposites: dummy data "yes" goes with
                // profile loaded "no".
                if (showUsingDummyValuedDialog)
                {
                    editor.putString("fddb_dummy_data", "yes");
                    editor.putString("fddb_profile_loaded", "no");
                }
                else
                {
                    editor.putString("fddb_dummy_data", "no");
                    editor.putString("fddb_profile_loaded", "yes");
                }

                editor.commit();
                Log.d("foodlogger", "onPostExecute Prefs committed");

                // The notice goes through messageHandler, so it is shown from the message queue
                // after onPostExecute returns.
                if (showUsingDummyValuedDialog)
                {
                    Message msg = new Message();
                    msg.arg1 = MESSAGE_SHOW_NO_PROFILE_DATA;
                    messageHandler.sendMessage(msg);
                }
            }
            else    // show error message
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                String date = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                // Passes a line with the time, the login name and the error to
                // NutritionPrefs.doNothing. The error itself is shown through ErrorDialogHelper
                // and kept in dialog.
                NutritionPrefs.doNothing(true, "Login failed: Date: " + date + "  Login: " + this.user + "  Result: " + errorCode + " / " + errorMessage);
                NutritionPrefs.doNothing(false, " ");
                dialog = new ErrorDialogHelper().showError(getActivity(), errorCode, errorMessage);
            }

        }

        @Override
        protected void onPreExecute()
        {
            // loading is set first so that a login confirmed while this task runs is skipped.
            // progressTitle stays empty, matching the re-show in onActivityCreated.
            loading = true;
            progressMessage = getString(R.string.wait_dialog_profil);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(progressMessage);
            // Not cancelable, so the user cannot close it while the task runs. It closes only in
            // onPostExecute or onDetach.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            return;
        }
    }
}
