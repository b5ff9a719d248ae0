/*
 * Shows the weight plot screen and supplies its weight records, first from the local database and
 * otherwise from the server. onCreateView uses stored rows when any exist; if none exist it shows
 * an error dialog unless the profile flag is set, and otherwise starts WeightLoadTask, which
 * fetches the history in the background, replaces the stored weight table and messages uiHandler.
 * The range radio group, the database path and the task all send Message objects to uiHandler with
 * arg1 set. The fragment is retained across configuration changes, and its loading, pendingShow
 * and progress fields carry the progress dialog over when the activity is recreated.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WeightPlotFragment extends Fragment {

    public RadioGroup plotTimeGroup;

    public String progressMessage = "";

    public String progressTitle = "";

    public int spareIntC = 0;

    public int spareIntD = 0;

    public int spareIntF = 0;
    /**
     * Static, so these three values are shared by every instance and overwritten on each onCreate.
     */
    private static String apiKey;
    private static String autoModeFirst;
    private static String autoModeSecond;
    private int responseCode = 0;
    private String responseMessage = "";
    private View rootView;
    private float weightTarget = 0;
    private int spareIntP = 0;
    private String spareStringQ = "";
    /**
     * True from onPreExecute to onPostExecute; it blocks a second WeightLoadTask and tells
     * onActivityCreated that a dialog is due.
     */
    private boolean loading = false;
    /**
     * Set by onDetach when it dismissed a showing progress dialog, so the next onActivityCreated
     * shows it again.
     */
    private boolean pendingShow = false;

    private ProgressDialog progressDialog;
    private AlertDialog errorDialog;

    /**
     * Filled by doInBackground and read only in onPostExecute when the status is 200.
     */
    private List<WeightHistoryLoader.WeightHistoryItem> historyEntries;

    private List<WeightRecord> weightEntries;


    // Handler for plot update messages
    public final Handler uiHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // so messages are handled there; arg1 2 is turned into a new message with arg1 1, sent to
        // this same handler.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.arg1) {
                case 2:

                    // Forward as a plot update message

                    Message updateMsg = new Message();

                    updateMsg.arg1 = 1;

                    uiHandler.sendMessage(updateMsg);

                    break;


            }
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


        // Runs again for each new activity of the retained fragment; it reopens the dialog with
        // the stored title and message only while a load is still under way.
        if (this.loading) {
            if (pendingShow) {
                progressDialog = ProgressDialog.show(getActivity(), this.progressTitle, this.progressMessage);
                pendingShow = false;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, its fields and its running WeightLoadTask across activity
        // recreation instead of building a new fragment.
        setRetainInstance(true);
        // Read and prepare stored preference strings
        SharedPreferences proPrefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

        // Read and decode stored preference strings
        apiKey =
                NutritionPrefs
                        .decodeValue(
                                "QktGOFRGU0YyQlkwRlo5U1MzWVVLVjVB\n");
        autoModeFirst = NutritionPrefs.decodeValue(proPrefs.getString("automode5", ""));
        autoModeSecond = NutritionPrefs.decodeValue(proPrefs.getString("automode6", ""));
        weightTarget = NutritionPrefs.parseFloatOrZero(proPrefs.getString("weight_target", "0"));

        // Have option menu on this fragment
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clear GUI from perhaps hidden menu items from other fragments first
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);

        // Disable some entries that we do not need in this fragment

        menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
        // findItem returns null for an id absent from menu_main, so every id hidden here must
        // exist in that menu.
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
        menu.findItem(R.id.menu_export_data).setVisible(false);
        menu.findItem(R.id.menu_add_custom_product).setVisible(false);
        menu.findItem(R.id.menu_add_to_liste).setVisible(false);
        menu.findItem(R.id.menu_show_help).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_weight_plot, container, false);

        plotTimeGroup = (RadioGroup) rootView.findViewById(R.id.rg_plot_time);

        // Any change of the selected range sends an arg1 1 message to uiHandler.
        plotTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The plot range selection changed, so post a plot update message

                Message updateMsg = new Message();

                updateMsg.arg1 = 1;

                uiHandler.sendMessage(updateMsg);
            }
        });

        // Preload available weight data from local database

        FoodLoggerDatabase dbh;

        dbh = new FoodLoggerDatabase(getActivity());

        // A non-empty local weight table is used as it is; the server is contacted only when the
        // table is empty.
        long count = dbh.countRows("weight");

        if (count > 0) {

            // Load array with weight entries

            weightEntries = dbh.getWeightEntries();

            Message updateMsg = new Message();

            updateMsg.arg1 = 1;

            uiHandler.sendMessage(updateMsg);

        } else {

            // No local weight data, so check whether the fddb profile was loaded

            SharedPreferences proPrefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

            // Defaults to "no", so only an explicit "yes" allows the server load.
            String fddbProfileLoaded = proPrefs.getString("fddb_profile_loaded", "no");

            if (!fddbProfileLoaded.equals("yes")) {

                // Create error dialog that alerts user to miss profile data

                HtmlDialog htmlDialog = new HtmlDialog();
                // Kept in errorDialog so that onPause can dismiss it.
                errorDialog = htmlDialog.showHtmlDialog(getActivity(), getString(R.string.dialog_noProfile_title), getString(R.string.dialog_noProfile_error_28), getString(R.string.dialog_OK));

            } else {

                // Load the weight history from the server

                if (!loading) {
                    // The loading check stops a second load when the retained fragment's view is
                    // recreated during a load.
                    new WeightLoadTask().execute("");
                }
            }
        }

        // WeightLoadTask opens its own database helper, so closing this one here does not affect
        // it.
        dbh.close();


        return rootView;
    }


    @Override
    public void onDetach() {

        // Dismissing before detach keeps the dialog from outliving its activity; pendingShow asks
        // onActivityCreated to show a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            pendingShow = true;
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Close error dialog when fragment is paused
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    private class WeightLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            // Set on the UI thread before doInBackground starts, so the check in onCreateView sees
            // it at once.
            loading = true;

            // Stored in the field so onActivityCreated can reuse the text after recreation.
            progressMessage = getString(R.string.wait_dialog_gewicht);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(progressMessage);
            // The user cannot dismiss it; onPostExecute or onDetach close it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);

            progressDialog.show();
        }

        protected String doInBackground(String... sString) {

            ConnectionChecker fddbConnectionChecker = new ConnectionChecker();

            // When offline, the checker's status and message replace the fetch result, and
            // historyEntries is not touched.
            if (!fddbConnectionChecker.isOnline(getActivity())) {
                responseCode = fddbConnectionChecker.status;
                responseMessage = fddbConnectionChecker.message;
            } else {

                // Load the weight loader

                WeightHistoryLoader whl = new WeightHistoryLoader();

                String urlString = ApiConfig.baseUrl + "history.xml?apikey=" + apiKey;

                try {
                    // An IOException leaves historyEntries at its previous value; the status still
                    // comes from the loader below.
                    historyEntries = whl.fetchWeightHistory(urlString, autoModeFirst, autoModeSecond, getActivity());

                } catch (IOException e) {
                    e.printStackTrace();
                }

                responseCode = whl.responseCode;
                responseMessage = whl.responseMessage;

            }

            // The result string is not used by onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // dismiss the progress dialog
            if (progressDialog != null) {
                // This may be the dialog recreated by onActivityCreated, since that method assigns
                // the same field.
                progressDialog.dismiss();
            }

            loading = false;


            // Load weight records into array for the plot

            if (responseCode == 200) {


                // Each history item becomes a WeightRecord built from its date and weight, in the
                // loader's order.
                weightEntries = new ArrayList<WeightRecord>();

                WeightRecord record;

                for (WeightHistoryLoader.WeightHistoryItem wi : historyEntries) {

                    record = new WeightRecord(wi.date, wi.weight);

                    weightEntries.add(record);

                }

                // Store weights in the local database

                FoodLoggerDatabase dbh;

                // The table is cleared before inserting, so it ends up holding exactly the
                // server's list.
                dbh = new FoodLoggerDatabase(getActivity());

                // Delete entries for this table first

                dbh.clearTable("weight");

                // Store current weight records in our permanent database

                dbh.insertWeights(weightEntries);


                dbh.close();

                // Update plot

                Message updateMsg = new Message();

                // arg1 2 makes uiHandler forward a new arg1 1 message.
                updateMsg.arg1 = 2;

                uiHandler.sendMessage(updateMsg);

            } else {

                // Invoke the error dialog helper

                ErrorDialogHelper edh = new ErrorDialogHelper();
                // Stored so that onPause can dismiss it.
                errorDialog = edh.showError(getActivity(), responseCode, responseMessage);
            }

        }
    }
}
