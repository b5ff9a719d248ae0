/*
 * Shows the user's weight log, lets the user save a new weight, and keeps a local weight table,
 * shared preferences and a remote service in step. The view is filled from the local weight table
 * when it has rows, otherwise from a server history download; a Handler driven by arg1 codes then
 * picks the most recent entry and rebinds the list. Saving runs a chain of AsyncTasks linked
 * through that Handler: write the weight, fetch and store the current weight, then sync the
 * profile, whose onPostExecute dismisses the progress dialog and refreshes the list. The busy
 * flag, the shared result fields and the progress dialog are state all tasks share, and the
 * retained instance keeps them across activity recreation.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WeightFragment extends Fragment {
	
	//progress dialog and views
	public String progressMessage = "", progressTitle = "";
	/**
	 * A single dialog shared by the save chain and the history download; the task that ends a
	 * chain dismisses it, and onDetach and onActivityCreated hide it and show it again around a
	 * detach.
	 */
	private ProgressDialog progressDialog;
	public int pendingCount = 0, retryCount = 0;
	private View rootView;
	private AlertDialog alertDialog;
	
	//data
	private List<WeightRecord> weights;
	private List<WeightHistoryLoader.WeightHistoryItem> history;
	private ProfileLoader.UserProfile profile;
	
	//server response data
	private int resultCode = 0;
	/**
	 * Written on the background thread by the write, current-weight and history tasks and read in
	 * their onPostExecute; 200 means success, and any other code goes to the error dialog together
	 * with this message.
	 */
	private String resultMessage = "";
	/**
	 * Same role as resultCode, but filled only by ProfileSyncTask.
	 */
	private int profileStatus;
	private String profileMessage;
	
	//internal data
	private String weightTarget;
	private WeightRecord currentWeight;
	/**
	 * busy is set in each task's onPreExecute and cleared in its onPostExecute, and every place
	 * that starts a task checks it first. dialogPending marks a progress dialog that onDetach hid
	 * and onActivityCreated should show again.
	 */
	private boolean busy = false, ownKcalTarget, dialogPending = false;
	
	/**
	 * Static, so every instance of this fragment shares the values onCreate loads.
	 */
	private static String userName, apiKey, password;
	
	// Handle actions
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	        // Codes: 1 rebinds the list, 2 picks the latest weight and then posts 1, 4 and 5 start
	        // the next task of the save chain, and 99 opens the plot fragment.
	        switch (msg.arg1)
	        {
		        case 1:
		        	// Looks the list up through the activity, so the fragment's view must already
		        	// be attached when this message runs.
		        	ListView lv1 = (ListView)getActivity().findViewById(R.id.weight_list);
					WeightListAdapter adapter = new WeightListAdapter(getActivity(), weights);
	    			lv1.setAdapter(adapter);
					lv1.invalidateViews();
	        		break;
		        case 2:
		        	// With no entries, the stored current weight becomes an empty string and the
		        	// edit text keeps its content.
		        	if (weights.size() != 0)
	        		{
		        		//Find most recent weight
		        		long maxDate = 0;
		        		int latest = 0;
		        		// Entries with an empty date are skipped, and dates are compared as
		        		// numbers. Example: dates "100", "300" and "200" give maxDate 300 and
		        		// latest 1; if every date is empty, latest stays 0 and the first entry is
		        		// used.
		        		for (int i = 0; i < weights.size(); i++)
		        		{
		        			if (!weights.get(i).date.equals("") && Long.valueOf(weights.get(i).date) > maxDate)
		        			{
		        				maxDate = Long.valueOf(weights.get(i).date);
		        				latest = i;
		        			}
		        		}
		        		// Copies the chosen entry into currentWeight and into the "current_weight"
		        		// preference, so other screens can read the latest value.
		        		currentWeight = new WeightRecord(weights.get(latest).date, weights.get(latest).weight);
		        		SharedPreferences settings1 = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		        		SharedPreferences.Editor editor1 = settings1.edit();
		        		editor1.putString("current_weight", currentWeight.weight);
		        		editor1.commit();
		        		EditText et = (EditText)rootView.findViewById(R.id.bericht_edittext_gewicht);
        				et.setText(currentWeight.weight);
        				// Places the cursor after the filled-in weight.
        				et.setSelection(et.getText().length(), et.getText().length());
        				// Clears both flags so the window can take focus and work with the soft
        				// keyboard for the weight field.
        				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	        		}
		        	else
		        	{
		        		SharedPreferences settings1 = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		        		SharedPreferences.Editor editor1 = settings1.edit();
		        		editor1.putString("current_weight", "");
		        		editor1.commit();
		        	}
		        	// The list is rebound on both branches, after the current weight is settled.
		        	Message msg1 = new Message();
		        	msg1.arg1 = 1;
					handler.sendMessage(msg1);
	        		break;
		        // Sent by WriteWeightTask on success. That task clears busy before sending, so the
		        // check passes, and the fetch runs while the write dialog stays open.
		        case 4:
		        	if (!busy)
		        		new CurrentWeightTask().execute();
		        	break;
		        // Sent by CurrentWeightTask on success; the profile sync it starts is the last
		        // link and closes the dialog.
		        case 5:
		        	if (!busy)
		        	new ProfileSyncTask().execute();
		        	break;
		        case 99:
		        	// Replaces the content frame with the plot fragment and puts the transaction
		        	// on the back stack, so Back returns here; executePendingTransactions applies
		        	// it immediately rather than on a later pass.
		        	Bundle args5 = new Bundle();
					FragmentManager fm5 = getActivity().getSupportFragmentManager();
					FragmentTransaction ft5 = fm5.beginTransaction();
					ft5.addToBackStack("fragment_gewicht");
					Fragment newFragment5 = new WeightPlotFragment();
					newFragment5.setArguments(args5);
				    ft5.replace(R.id.content_frame, newFragment5, "Fragment_Plot_Gewicht");
				    ft5.commit();
				    fm5.executePendingTransactions();
		        	break;
	        }
		}   
    };
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // After a recreation that happened while a task was running, this shows the progress
        // dialog again with the saved title and message, because onDetach dismissed it.
        if (busy && dialogPending)
		{
			progressDialog = ProgressDialog.show(getActivity(), progressTitle, progressMessage);
			dialogPending = false;
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps busy, the running tasks and the loaded lists when the
		// activity is recreated.
		setRetainInstance(true);
		
		//Load settings
		SharedPreferences settings = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		// The user name and password come from preferences and pass through the same decoder as
		// the API key constant; the tasks send all three with each request.
		userName = NutritionPrefs.decodeValue(settings.getString("automode5", ""));
		password = NutritionPrefs.decodeValue(settings.getString("automode6", ""));
		apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
		
		//Activate options menu
		setHasOptionsMenu(true);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		rootView = inflater.inflate(R.layout.fragment_weight, container, false);
		
		//Action for save new weight button
		Button buttonsave = (Button)rootView.findViewById(R.id.bericht_OK_button);
		// Validates the typed weight, builds the write URL from it and starts the save chain
		// unless a task is already running.
		buttonsave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	    		EditText et = (EditText)getActivity().findViewById(R.id.bericht_edittext_gewicht);
		    	String weight = et.getText().toString();
		    	// Accepts a decimal comma, for example "72,5" becomes "72.5"; input that still
		    	// does not parse as a float is dropped without feedback.
		    	if (weight.contains(","))
		    		weight = weight.replace(',', '.');
		    	try 
		    	{
		    		Float.parseFloat(weight);
		    	}
    			catch(NumberFormatException nfe) 
    			{
    				//Ignore invalid input
    			  return; 
    			}
		    	// The normalised weight string goes unchanged into the weightkg query parameter.
		    	String path3 = ApiConfig.writeWeightUrl + "?apikey=" + apiKey + "&weightkg=" + weight;
    			if (!busy)
    				new WriteWeightTask().execute(path3);
			}
		});
		
		FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
		
		// Rows in the local table avoid a network call; an empty table triggers a full history
		// download instead.
		if (db.countRows("weight") > 0)
		{
			weights = db.getWeightEntries();
			Message msg2 = new Message();
        	msg2.arg1 = 2;
			// The message runs on a later pass of the main loop rather than inside onCreateView.
			handler.sendMessage(msg2);
		}
		else
		{
			SharedPreferences settings = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
				if (!busy)
					new HistoryTask().execute("");
		}
	
		db.close();
		
		SharedPreferences settings = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
	    // A missing or empty target becomes "0", which is shown as " - "; for example "70" is
	    // shown as "70kg".
	    weightTarget = settings.getString("weight_target", "0");
	    if (weightTarget.equals(""))
    	{
    		weightTarget = "0";
    	}
	    
	    //Show weight target
	    TextView targetText = (TextView)rootView.findViewById(R.id.weight_target_value);
	    if (weightTarget.equals("0"))
    		targetText.setText(" - ");
    	else
    		targetText.setText(weightTarget + "kg");
		
		return rootView;
	}
	
	@Override
    public void onDetach() 
    {
		// Remembers that a dialog was showing so onActivityCreated can show it again if the task
		// is still busy.
		if (progressDialog != null && progressDialog.isShowing())
		{
		    progressDialog.dismiss();
		    dialogPending = true;
	    }
		super.onDetach();
	} 
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
		    //Refresh
		    case R.id.menu_favorite_fragment_refresh:
		    	// Reloads the full history from the server and replaces the local weight table.
		    	if (!busy)
		    		new HistoryTask().execute("");
			    result = true;
			    break;
		    //Show plot
		    case R.id.menu_gewicht_show_plot:
		    	// Clears focus from the weight field and hides the soft keyboard.
		    	EditText et = (EditText)getActivity().findViewById(R.id.bericht_edittext_gewicht);
		    	et.clearFocus();
		    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			    result = true;
			    break;
		    //Export data
		    case R.id.menu_export_data:
		    	result = true;
		    	break;
	    	case  R.id.menu_show_help:
		    	String titel = getString(R.string.help_titel);
		    	String message4 = getString(R.string.help_gewicht);
		    	String ok4 = getString(R.string.dialog_OK);
		    	// Kept in alertDialog so onPause can dismiss it.
		    	alertDialog = new LinkHtmlDialog().showLinkHtmlDialog(getActivity(), titel, message4, ok4);
		    	result = true;
		    	break;
		    default:
		    	result = super.onOptionsItemSelected(item);
		    	break;
	    }
	    return result;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears any existing items and inflates the shared main menu, then shows the refresh and
		// help items and hides the other items it lists.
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
		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(true);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Dismisses any help or error dialog when the fragment pauses.
		if(alertDialog != null && alertDialog.isShowing())
	    {
		    alertDialog.dismiss();
	    }
	}	
	
	/**
	 * First link of the save chain; the dialog it shows stays open through the next two tasks when
	 * each succeeds.
	 */
	private class WriteWeightTask extends AsyncTask<String, Integer, String>{;
		
		//1st step
		@Override
		protected void onPreExecute() 
		{
			busy = true;
			progressMessage = getString(R.string.wait_dialog_schreibe_gewicht);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
        }
		
		//2nd step
		@Override
		protected String doInBackground(String... path) 
		{
			String result = "";
			ConnectionChecker connectionChecker = new ConnectionChecker();
    		// When offline, the checker's status and message become the result, so onPostExecute
    		// reports them as an error.
    		if (!connectionChecker.isOnline(getActivity()))
    		{
    			resultCode = connectionChecker.status;
    			resultMessage = connectionChecker.message;
    		}
    		else
    		{
    			HttpPostClient postClient = new HttpPostClient();
    			// Only the response code and message are kept; result is returned empty on every
    			// path.
    			postClient.postForStatus(path[0], userName, password, getActivity());
	    		resultCode = postClient.responseCode;
	    		resultMessage = postClient.responseMessage;
    		}
			return result;
		}
		
		//3rd step (if connection yes)
		@Override
		protected void onPostExecute(String result) 
		{
			busy = false;
			// On success the dialog stays open and code 4 starts the current-weight fetch.
			if (resultCode == 200) //Success
    		{
    			Message msg = new Message();
	        	msg.arg1 = 4;
				handler.sendMessage(msg);
    		}
    		else
    		{
    			// On failure the chain stops, so the dialog is dismissed here.
    			if (progressDialog != null)
    				progressDialog.dismiss();
    			alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);
    		}	
		}   
	}
	
	/**
	 * Second link: reads the server's current weight, stores it locally and hands over to the
	 * profile sync.
	 */
	private class CurrentWeightTask extends AsyncTask<String, Integer, String>{;
	
	WeightHistoryLoader.LatestWeight newWeight;
		
	//1st step
	@Override
	protected void onPreExecute() 
	{
		busy = true;
	}
	
	//2nd step
	@Override
	protected String doInBackground(String... path) 
	{
		String result = "";
		ConnectionChecker connectionChecker = new ConnectionChecker();
		if (!connectionChecker.isOnline(getActivity()))
		{
			resultCode = connectionChecker.status;
			resultMessage = connectionChecker.message;
		} 
		else 
		{
			// Query URL built from the base URL with the API key.
			String path2 = ApiConfig.baseUrl + "currentweight.xml?apikey=" + apiKey;
			WeightHistoryLoader currentWeightLoader = new WeightHistoryLoader();
			try 
			{
				newWeight = currentWeightLoader.fetchLatestWeight(path2, userName, password, getActivity());
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// The loader's response code is read even after an IOException, so the outcome is
			// decided by that code.
			resultCode = currentWeightLoader.responseCode;
			resultMessage = currentWeightLoader.responseMessage;
		}
		return result;
	}
	
	//3rd step (if connection yes)
	@Override
	protected void onPostExecute(String result) 
	{
		busy = false;
		if (resultCode == 200) //Success
		{	
			currentWeight = new WeightRecord(newWeight.date, newWeight.weight);
			SharedPreferences settings = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("current_weight", currentWeight.weight);
			editor.commit();
			FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
			// Updates the row for that date if one exists, otherwise inserts one, so each date
			// holds one weight.
			if (db.hasWeightDate(currentWeight.date))
			{
				db.updateWeight(new FoodLoggerDatabase.Weight(currentWeight.date, currentWeight.weight));
			}
			else
			{
				db.insertWeight(userName, currentWeight.date, currentWeight.weight);
			}
			// Rebuilds the in-memory list from the table; the list is rebound when the profile
			// sync posts code 1.
			weights = new ArrayList<WeightRecord>();
			List<FoodLoggerDatabase.Weight> storedWeights = db.getWeights();
			for (FoodLoggerDatabase.Weight weight : storedWeights)
			{
				WeightRecord weightRecord = new WeightRecord(weight.date, weight.amount);
				weights.add(weightRecord);
			}
			db.close();
			// Code 5 starts ProfileSyncTask, which dismisses the dialog still open from the write.
			Message msg = new Message();
	        msg.arg1 = 5;
			handler.sendMessage(msg);
		}
		else
		{
			if (progressDialog != null)
				progressDialog.dismiss();
			alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);
		}	
	}  
}
	
	/**
	 * Downloads the full weight history and makes it the new content of the local table.
	 */
	private class HistoryTask extends AsyncTask<String, Integer, String>{;
	
		//1st step
		@Override
		protected void onPreExecute() 
		{
			busy = true;
			progressMessage = getString(R.string.wait_dialog_gewicht);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
	    }
		
		//2nd step
		@Override
		protected String doInBackground(String... path) 
		{
			String result = "";
			ConnectionChecker connectionChecker = new ConnectionChecker();
    		if (!connectionChecker.isOnline(getActivity()))
    		{
    			resultCode = connectionChecker.status;
    			resultMessage = connectionChecker.message;
    		} 
    		else 
    		{
    			WeightHistoryLoader historyLoader = new WeightHistoryLoader();
    			String path2 = ApiConfig.baseUrl + "history.xml?apikey=" + apiKey;
				try 
				{
					// Fills the shared history field on the background thread; onPostExecute reads
					// it only when the code is 200.
					history = historyLoader.fetchWeightHistory(path2, userName, password, getActivity());
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				resultCode = historyLoader.responseCode;
	    		resultMessage = historyLoader.responseMessage;
    		}
			return result;
		}
		
		//3rd step (if connection yes)
		@Override
		protected void onPostExecute(String result) 
		{
			// The dialog is dismissed before the result is checked, so it closes on success as
			// well.
			if (progressDialog != null)
				progressDialog.dismiss();
			busy = false;
			if (resultCode == 200) //Success
    		{
				weights = new ArrayList<WeightRecord>();
				for (WeightHistoryLoader.WeightHistoryItem newWeight : history)
				{
					WeightRecord weightRecord = new WeightRecord(newWeight.date, newWeight.weight);
					weights.add(weightRecord);
				}
				FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
				// Clearing first makes the table an exact copy of the downloaded history, with no
				// leftover rows.
				db.clearTable("weight");
				db.insertWeights(weights);
				db.close();
				// Code 2 picks the latest entry, sets the weight field and rebinds the list.
				Message msg = new Message();
	        	msg.arg1 = 2;
				handler.sendMessage(msg);        		
    		}
    		else
    		{
    			if (progressDialog != null)
    				progressDialog.dismiss();
    			alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);
    		}	
		}   
}
	
	/**
	 * Last link of the save chain: fetches the profile, stores it in preferences and the database,
	 * closes the dialog and refreshes the list.
	 */
	private class ProfileSyncTask extends AsyncTask<String, Integer, String>{;
		
		//1st step
		@Override
		protected void onPreExecute() 
		{
			busy = true;
		}
		
		//2nd step
		@Override
		protected String doInBackground(String... path) 
		{
			String result = "";
			ConnectionChecker connectionChecker = new ConnectionChecker();
    		if (!connectionChecker.isOnline(getActivity()))
    		{
    			profileStatus = connectionChecker.status;
    			profileMessage = connectionChecker.message;
    		}
    		else
    		{
    			ProfileLoader profileLoader = new ProfileLoader();
    			String path2 = ApiConfig.profileUrl + "?apikey=" + apiKey;
				try 
				{
					// Uses the profile URL built with the API key; the result goes into the shared
					// profile field.
					profile = profileLoader.fetchProfile(path2, getActivity(), userName, password, true, getActivity());
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				profileStatus = profileLoader.responseCode;
	    		profileMessage = profileLoader.responseMessage;
    		}
			return result;
		}
		
		//3rd step (if connection yes)
		@Override
		protected void onPostExecute(String result) 
		{
			// Closes the dialog kept open by the earlier links of the chain.
			if (progressDialog != null)
				progressDialog.dismiss();
			busy = false;
			if (profileStatus == 200) //Success
    		{
				boolean dummyData = false;
				FoodLoggerDatabase.Profile newProfile = new FoodLoggerDatabase.Profile();
				newProfile.user = userName;
				// Replaces missing or out-of-range profile values with fixed fallbacks. Gender
				// other than "m"/"f" becomes "f", a missing height or a daily energy below zero gets
				// a preset value, and a birth date with any empty part becomes 1.1.1972. dummyData
				// records that a fallback was used.
				if (!profile.gender.equals("m") && !profile.gender.equals("f"))
    			{
    				profile.gender = "f";
    				dummyData = true;
    			}
				if (NutritionPrefs.parseFloatOrZero(profile.heightCm) <= 0)
				{
    				profile.heightCm = "168";
    				dummyData = true;
				}
    			if (NutritionPrefs.parseFloatOrZero(profile.dailyEnergy) < 0)
    			{
    				profile.dailyEnergy = "65";
    				dummyData = true;
    			}
    			if (profile.dayOfBirth.equals("") || profile.monthOfBirth.equals("") || profile.yearOfBirth.equals(""))
    			{
    				profile.dayOfBirth = "1";
    				profile.monthOfBirth = "1";
    				profile.yearOfBirth = "1972";
    				dummyData = true;
    			}
    			newProfile.gender = profile.gender;
	    		newProfile.yob = profile.yearOfBirth;
	    		newProfile.mob = profile.monthOfBirth;
	    		newProfile.dob = profile.dayOfBirth;
	    		newProfile.heightCm = profile.heightCm;
	    		newProfile.kjPerDay = profile.dailyEnergy;
	    		SharedPreferences settings = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
   		    	SharedPreferences.Editor editor = settings.edit();
   		    	// When the user keeps an own kcal target, the server's daily energy is not written
   		    	// to preferences; it is still stored in the database profile.
   		    	if (settings.getString("use_own_kcal_target", "0").equals("1"))
   		    		ownKcalTarget = true;
				editor.putString("fddb_gender", profile.gender);
		    	editor.putString("fddb_dob", profile.dayOfBirth);
		    	editor.putString("fddb_mob", profile.monthOfBirth);
		    	editor.putString("fddb_yob", profile.yearOfBirth);
		    	if (!ownKcalTarget)
		    	editor.putString("fddb_kj_per_day", profile.dailyEnergy);
		    	editor.putString("fddb_heightcm", profile.heightCm);
		    	// Defaults to loaded "yes" and dummy "no"; if any fallback was applied these
		    	// become "no" and "yes".
		    	editor.putString("fddb_profile_loaded", "yes");
		    	editor.putString("fddb_dummy_data", "no");
		    	if (dummyData)
		    	{
			    	editor.putString("fddb_dummy_data", "yes");
			    	editor.putString("fddb_profile_loaded", "no");
		    	}
		    	editor.commit();
		    	FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
				// Updates the profile row for this user if one exists, otherwise inserts it.
				if (db.hasProfile(userName))
				{
					db.updateProfile(newProfile);
				}
				else
				{
					db.insertProfile(newProfile);
				}
				db.close();
	    		// Code 1 rebinds the list with the weights rebuilt by CurrentWeightTask.
	    		Message msg = new Message();
	        	msg.arg1 = 1;
				handler.sendMessage(msg);        		
    		}
    		else
    		{
    			if (progressDialog != null)
    				progressDialog.dismiss();
    			// Reports the profile task's own status and message, separate from resultCode.
    			alertDialog = new ErrorDialogHelper().showError(getActivity(), profileStatus, profileMessage);
    		}	
		}   
}
}
