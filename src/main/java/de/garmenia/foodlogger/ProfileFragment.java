/*
 * Shows a user profile fetched from a web service, caches it in a local database and shared
 * preferences, and lets the user edit birthday, gender, height and weight. onCreate reads the
 * credentials, and onCreateView starts LoadProfileTask, whose result handler fills the views and
 * derives age, daily kcal and BMI. Edits travel as handler messages: the dialog posts 995,
 * SaveProfileTask then posts 993, SaveWeightTask then posts 4, and that reloads the profile. The
 * busy flag is shared by the three tasks and checked before each execute, and resultCode and
 * errorMessage carry each task's outcome from its background step to its UI step.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shows the user's profile and lets the user edit it.
 */
public class ProfileFragment extends Fragment
{
	/**
	 * Name of the preferences file behind every read and write here: credentials, copies of the
	 * profile, current weight, BMI and the loaded and dummy-data flags.
	 */
	private static final String PREFS_NAME = "de.garmenia.foodlogger.pro_preferences" ;

	/**
	 * Static, filled in onCreate from decoded preference values; an empty value makes onCreateView
	 * skip loading and show the credentials warning.
	 */
	private static String userName ;
	private static String password ;

	/**
	 * Appended as the apikey query parameter to each request URL built in this fragment.
	 */
	private static String apiKey ;

	/**
	 * Written by whichever task ran last, in its background step, and read in its onPostExecute;
	 * 200 means success, and when offline the values come from ConnectionChecker.
	 */
	private int resultCode = 0 ;
	private String errorMessage = "" ;

	/**
	 * Stays null until LoadProfileTask assigns it; the edit dialog receives this same object and
	 * writes the user's changes straight into it.
	 */
	public  ProfileLoader.UserProfile profile ;
	/**
	 * Points at the birthday field of the edit dialog that is currently open, so that handler case
	 * 999 can show the picked date there.
	 */
	private TextView birthdayView;

	/**
	 * Assigned by EditProfileDialog.show and used later by the dialog's date-picker click and its
	 * show listener.
	 */
	private Context context;

	/**
	 * Shared by all three tasks. SaveProfileTask leaves it showing on success, and SaveWeightTask
	 * dismisses it when the weight upload ends.
	 */
	private ProgressDialog progressDialog
		;
	/**
	 * Holds the last message or error dialog so that onPause can dismiss it.
	 */
	private AlertDialog dialog;

	/**
	 * Kept in a field so that onActivityCreated can show the same text again after the activity
	 * has been recreated.
	 */
	public String progressMessage = "" ;
	public String progressTitle = "" ;

	/**
	 * Set before a load starts and passed on to ProfileLoader.fetchProfile.
	 */
	private boolean forceReload = false;
	
	/**
	 * Lets LoadProfileTask.handleResult show the profile even when resultCode is not 200, provided
	 * the data came from the database.
	 */
	private boolean loadedFromDatabase = false;
	private boolean busy = false ; // use this to avoid two concurrent tasks of the same type
	private boolean restoreProgress = false ; // restore progress dialog on 'onActivityCreated'


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState) ;

		// The retained fragment can outlive its activity while a task is still running; onDetach
		// dismissed that task's dialog and set restoreProgress. The new dialog goes into
		// progressDialog, so the task's handleResult dismisses it.
		if (busy && restoreProgress)
		{
			progressDialog = ProgressDialog.show(this.getActivity(), progressTitle, progressMessage) ;
			restoreProgress = false ;
		}



	}




	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		// Retaining the instance keeps these fields and any running AsyncTask alive across a
		// configuration change; onCreate is not called again for the recreated activity.
		this.setRetainInstance(true) ; // don't destroy this fragment on rotate
		this.setHasOptionsMenu(true) ;


		SharedPreferences prefs     = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
		// A missing key gives "", and onCreateView treats that as missing credentials.
		userName     = NutritionPrefs.decodeValue(prefs.getString  ("automode5","")) ;
		password     = NutritionPrefs.decodeValue(prefs.getString  ("automode6","")) ;
		apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n") ;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The shared main menu is inflated again here, so every item meant for other screens is
		// hidden; the visible ones are refresh, edit profile and help.
		menu.clear() ;

		inflater.inflate(R.menu.menu_main, menu);

		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false) ;
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false) ;
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false) ;
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false) ;
		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false) ;
		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false) ;
		menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false) ;

		menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(true) ;

		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false) ;
		menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false) ;
		menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(false) ;
		menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(false) ;
		menu.findItem(R.id.menu_gewicht_show_list).setVisible(false) ;
		menu.findItem(R.id.menu_gewicht_show_plot).setVisible(false) ;
		menu.findItem(R.id.menu_profil_fragment_edit_profil).setVisible(true) ;

		menu.findItem(R.id.menu_activities_fragment_refresh).setVisible(false) ;

		menu.findItem(R.id.menu_add_custom_product).setVisible(false) ;
		menu.findItem(R.id.menu_export_data).setVisible(false) ;
		menu.findItem(R.id.menu_add_to_liste).setVisible(false) ;

		menu.findItem(R.id.menu_show_help).setVisible(true);

	}

	/**
	 * Set when the username or password is empty, or when a load returns 403. Nothing here sets it
	 * back to false, so refresh and edit then show the credentials warning.
	 */
	private boolean noCredentials = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Inflate the layout for this fragment

		View result = inflater.inflate(R.layout.fragment_profile, container, false);

		// Reset on each view creation and read again from preferences below, so a changed setting
		// takes effect when the view is rebuilt.
		useOwnKcalTarget = false ;
		ownKjPerDay      = "" ;


		// Message 6 is handled only after this method returns, so the warning dialog opens over
		// the new view; no load is started.
		if (userName.equals("") | password.equals(""))            // no username or password?
			{
							noCredentials = true ;

							Message msg = new Message() ;
							msg.arg1 = 6 ;
							handler.sendMessage(msg) ;

							return result;
			}

		forceReload = false ;


		SharedPreferences prefs     = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
		// The own target is stored in kJ; handleResult shows it in parentheses next to the
		// profile's target.
		if (prefs.getString("use_own_kcal_target","0").equals("1")) // use own target instead of profile target calorie needs ?
			{
				 useOwnKcalTarget = true ;
				 ownKjPerDay      = prefs.getString("own_kj_per_day", "0") ;
			}


		// A missing key counts as "no", as on first use.
		if (prefs.getString("fddb_profile_loaded","no").equals("no"))
		{
			forceReload = true ; // force loading of data
		}

		// After a rotation onCreateView runs again on the retained instance, and busy then stops a
		// second load from starting while the first is still running.
		if (!busy)
		new LoadProfileTask().execute(new String[] {ApiConfig.profileUrl + "?apikey=" + apiKey}) ;


		return result ;
	}



	/**
	 * When true, handleResult shows the profile's kcal and, in parentheses, the own target taken
	 * from ownKjPerDay.
	 */
	private boolean useOwnKcalTarget ;
	private String  ownKjPerDay;

	/**
	 * Inner class that writes the outer fields context, birthdayView, day, month and year, which
	 * lets the fragment's handler update the open dialog when a date is picked.
	 */
	public class EditProfileDialog
	{
		private AlertDialog.Builder builder;
		private AlertDialog dialog;

		private View dialogView;
		RadioGroup genderGroup ;

		private EditText heightInput;

		private ProfileLoader.UserProfile profile;
		/**
		 * Set in show to the fragment's handler, which receives both the result message and the
		 * no-profile message.
		 */
		private Handler handler;

		private EditText weightInput;

		/**
		 * Sent back as arg1 when OK is pressed, so the handler picks the branch; the callers here
		 * pass 995, which saves the profile.
		 */
		int requestCode ;
		/**
		 * Builds and shows the dialog. OK writes the edits into the passed profile and posts it,
		 * and Cancel posts nothing.
		 */
		public void show (int requestCode, Context contextArg, ProfileLoader.UserProfile profile, Handler resultHandlerArg)
		{

			context = contextArg ;
			this.profile = profile ;
			handler = ProfileFragment.this.handler;
			this.requestCode = requestCode ;

			// Without a loaded profile (offline, or a failed load leaves it empty) there is nothing
			// to edit: the no-profile message is shown instead.
			if (profile == null || profile.dayOfBirth.equals(""))
			{
				Message msg = new Message() ;
				msg.arg1 = 5 ;
				handler.sendMessage(msg) ;
				return ;
			}

			builder = new AlertDialog.Builder(contextArg);
			builder.setCancelable(false) ;


			LayoutInflater inflater = (LayoutInflater) (contextArg.getSystemService(contextArg.LAYOUT_INFLATER_SERVICE));
			dialogView = inflater.inflate(R.layout.dialog_edit_profile, null);

			TextView title = (TextView) dialogView.findViewById(R.id.edit_profile_dialogTitle) ;
			title.setText("Profil ändern") ;


			builder.setView(dialogView);

			// get aktuelles / gespeichertes gewicht
			SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
			String gewicht = prefs.getString("current_weight", "0") ;
			// The stored weight replaces the profile's value; with no stored weight the default
			// "0" fills the field, so OK starts disabled.
			if (!gewicht.equals("")) profile.weightKg = prefs.getString("current_weight", "0") ;




			birthdayView = (TextView) dialogView.findViewById(R.id.profile_birthday) ;
			heightInput  = (EditText) dialogView.findViewById(R.id.profile_height) ;

			weightInput  = (EditText) dialogView.findViewById(R.id.profile_weight) ;
			weightInput.setText(profile.weightKg) ;

			// Both watchers apply the same rule: OK is enabled only when height and weight are
			// both non-empty and neither is exactly the text "0". The comparison is on text, not
			// numbers.
			heightInput.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
						{

						}

					@Override
					public void afterTextChanged(Editable s)
						{
							// heightInput.setText further down fires this watcher before the
							// dialog is created, and at that point this field is still null.
							if (dialog != null)
							{
								if (heightInput.getText().toString().equals("")  | heightInput.getText().toString().equals("0") | weightInput.getText().toString().equals("") | weightInput.getText().toString().equals("0"))
								{
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false) ;
								}
								else
								{
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true) ;
								}
							}
						}
				}) ;

			weightInput.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
						{

						}

					@Override
					public void afterTextChanged(Editable s)
						{
							if (dialog != null)
							{
								if (heightInput.getText().toString().equals("")  | heightInput.getText().toString().equals("0") | weightInput.getText().toString().equals("") | weightInput.getText().toString().equals("0"))
								{
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false) ;
								}
								else
								{
									dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true) ;
								}
							}
						}
				}) ;



			// The listener does nothing; gender is read from the checked button when OK is
			// pressed.
			genderGroup = (RadioGroup) dialogView.findViewById(R.id.profil_gender_group) ;
			genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
						{
						}
				}) ;

				birthdayView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Birthday --> call a datepickerdialog
						DatePickerHelper dateChooser = new DatePickerHelper();
						// Request code 999 routes the picked date to handler case 999. The month
						// is stored 1-based while Calendar months count from 0, hence month-1; for
						// example, stored month 6 opens the picker on index 5.
						dateChooser.showDatePicker(999, context, day, month-1, year, handler); 
					}
				});

			// These parse the profile strings; a value that is not numeric throws
			// NumberFormatException. A load that passed its checks has filled all three.
			day = Integer.valueOf(this.profile.dayOfBirth) ;
			month = Integer.valueOf(this.profile.monthOfBirth) ;
			year = Integer.valueOf(this.profile.yearOfBirth) ;

			SimpleDateFormat stringDate = new SimpleDateFormat("EE", Locale.GERMAN);
			// %2d pads with spaces, so day 1, month 1 shows as " 1. 1." followed by the year; case
			// 999 later writes the date without padding.
			birthdayView.setText(String.format("%2d.%2d.%4d", day, month, year));

			// populate dialog

			heightInput.setText(this.profile.heightCm) ;
			// Child 1 stands for "m" and child 0 for any other value, which matches the reverse
			// mapping on OK (position 0 gives "f").
			if (this.profile.gender.equals("m"))
				{
					RadioButton button = (RadioButton) genderGroup.getChildAt(1) ;
					button.setChecked(true);
				}
			else
				{
					RadioButton button = (RadioButton) genderGroup.getChildAt(0) ;
					button.setChecked(true);
				}

			// The edits go into the same profile object the fragment holds, so the display data
			// changes even before the upload succeeds.
			builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					// write back profile with editted changes                    

					profile.dayOfBirth = "" + day ;
					profile.monthOfBirth = "" + month ;
					profile.yearOfBirth = "" + year ;
					profile.heightCm = heightInput.getText().toString() ;
					// Turns a decimal comma into a dot, for example "72,5" becomes "72.5", which
					// is also the value stored as current_weight and later sent as weightkg.
					profile.weightKg = weightInput.getText().toString().replace(',', '.') ;

					SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
					if (!profile.weightKg.equals(""))
						{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("current_weight", profile.weightKg);
							editor.commit();   // commit new data
						} ;


					// Index 0 of the checked button gives "f" and any other index gives "m".
					int position = genderGroup.indexOfChild(dialogView.findViewById(genderGroup.getCheckedRadioButtonId()));
					if (position == 0)
					{
						profile.gender = "f" ;
					}
					else
					{
						profile.gender = "m" ;
					}

					// Message 995 makes the handler build the save-profile URL from this profile.
					Message msg = new Message() ;
					msg.arg1 = EditProfileDialog.this.requestCode ;
					msg.obj = profile ;
					handler.sendMessage(msg) ;

						
					}
			});


			builder.setNegativeButton(R.string.dialog_ESC, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// ignore
				}
			});

			dialog = builder.create() ;


			// getButton only returns the buttons once the dialog is showing, so the initial
			// disabling of OK has to happen here rather than before show().
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						// set focus on first field ?
						
						SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						// With autoselect_field set to "1", the height field gets focus, the
						// cursor goes to the end of its text and the soft keyboard opens.
						if (prefs.getString("autoselect_field","0").equals("1"))
							{
								final EditText firstInput = (EditText) dialogView.findViewById(R.id.profile_height) ;
								firstInput.requestFocus() ;
								
								firstInput.setSelection(firstInput.getText().length(),firstInput.getText().length()) ;
								InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(firstInput, InputMethodManager.SHOW_IMPLICIT);
								
								
							}



						heightInput  = (EditText) dialogView.findViewById(R.id.profile_height) ;
						weightInput  = (EditText) dialogView.findViewById(R.id.profile_weight) ;

						if (heightInput.getText().toString().equals("") | heightInput.getText().toString().equals("0") | weightInput.getText().toString().equals("") | weightInput.getText().toString().equals("0"))
							{
								EditProfileDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false) ;
							}
					}
				});
			dialog.show() ;

			int color;
			// Like the disabling of OK, the button colours can only be set after show() has
			// created the buttons.
			color = NutritionPrefs.resolveThemeColor(context, R.attr.dialogButtonTextColor); 	
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);


		}

	} //*** Edit Profile

	// Handel geänderte Profil-Daten
	// Wenn HTTP 200 erhalten, wird danach das Gewicht übertragen
	private class SaveProfileTask extends AsyncTask      // übertrage profil
	{

		/**
		 * The dialog opened here is left open on success, so that it covers the weight upload that
		 * follows.
		 */
		@Override
		protected void onPreExecute()
		{
			busy = true ;
			progressMessage = getString(R.string.wait_dialog_schreibe_profil);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false) ;
			progressDialog.setIndeterminate(true);
			progressDialog.show() ;
		}


		/**
		 * The return value is always ""; the outcome travels only through resultCode and
		 * errorMessage.
		 */
		protected String uploadProfile (String... param) {
			String httpResult = "";
			ConnectionChecker checker = new ConnectionChecker();

			if (!checker.isOnline(getActivity()))
			{
				resultCode = checker.status;
				errorMessage = checker.message;
				httpResult = "";
			} 
			else 
			{

				HttpPostClient client = new HttpPostClient();
				// The URL already carries the profile values as query parameters; the credentials
				// are passed separately to the client.
				client.postForStatus(param[0], userName, password, getActivity());   //Post auf Server
				resultCode = client.responseCode;
				errorMessage = client.responseMessage;

				httpResult = "";
			}	
			return httpResult;
		}

		@Override
		protected Object doInBackground(Object[] params)
			{
				// execute received a String[] as its varargs array, so this cast succeeds.
				return uploadProfile((String[])params);
			}

		protected void onPostExecute (Object result  )
			{
				handleResult( (String) result) ;
			}


		/**
		 * busy is cleared before message 993 is sent, so the handler's !busy check lets the weight
		 * upload start.
		 */
		protected void handleResult (String result) 
		{
			busy = false ;

			if (resultCode == 200) // Success?
			{
				Message msg = new Message() ;
				msg.obj = profile ;
				msg.arg1 = 993; // Save New Weight
				handler.sendMessage(msg) ;
			}
			else {
				if (progressDialog != null)
				{
					progressDialog.dismiss() ;
				}
				ErrorDialogHelper errorMsgDlg = new ErrorDialogHelper() ;
				// The error dialog is stored in dialog so that onPause dismisses it.
				dialog = errorMsgDlg.showError(getActivity(), resultCode, errorMessage) ;
			}
		}

	}








	// Handel geändertes Profil-Gewicht (hier nur gewicht)
	// Wenn HTTP 200 erhalten, wird das Profil neu geladen
	private class SaveWeightTask extends AsyncTask      // übertrage gewicht
	{

		@Override
		protected void onPreExecute()
		{
			busy = true ;
			// This task opens no dialog of its own. It updates progressMessage, so a dialog
			// restored after rotation shows the weight text.
			progressMessage = getString(R.string.wait_dialog_schreibe_gewicht);
		}


		/**
		 * Works like uploadProfile: an offline check first, then a POST whose status ends up in
		 * resultCode.
		 */
		protected String uploadWeight (String... param) {




			String httpResult = "";
			ConnectionChecker checker = new ConnectionChecker();

			if (!checker.isOnline(getActivity()))
			{
				resultCode = checker.status;
				errorMessage = checker.message;
				httpResult = "";
			} 
			else 
			{

				HttpPostClient client = new HttpPostClient();
				client.postForStatus(param[0], userName, password, getActivity());
				resultCode = client.responseCode;
				errorMessage = client.responseMessage;

				httpResult = "";
			}	
			return httpResult;
		}

		@Override
		protected Object doInBackground(Object[] params)
			{
				return uploadWeight((String[])params);
			}

		protected void onPostExecute (Object result  )
			{
				handleResult( (String) result) ;
			}
		protected void handleResult (String result) 
		{
			busy = false ;
			// This dismisses the dialog that SaveProfileTask left open.
			if (progressDialog != null)
			{
				progressDialog.dismiss() ;
			}

			if (resultCode == 200) // Success?
			{
				Message msg = new Message() ;
				// On success, message 4 reloads the profile from the server so the display matches
				// what was saved.
				msg.arg1 = 4; // Force Reload

				msg.obj = profile ;
				handler.sendMessage(msg) ;

			}
			else {
				if (progressDialog != null)
				{
					progressDialog.dismiss() ;
				}
				ErrorDialogHelper errorMsgDlg = new ErrorDialogHelper() ;
				dialog = errorMsgDlg.showError(getActivity(), resultCode, errorMessage) ;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{

			boolean processed = true ;

			int id = item.getItemId();

			switch(id)
			{
				case R.id.menu_profil_fragment_refresh: 

					forceReload = true ;

					// Without credentials no request is attempted; message 6 shows the warning
					// instead.
					if (noCredentials == true) // no username or password entered -> show logon options
					{
						Message msg = new Message() ;
						msg.arg1 = 6 ;
						handler.sendMessage(msg) ;

						break;
					}

					SharedPreferences prefs     = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
					// A profile that has never been loaded makes refresh show the no-profile
					// dialog rather than start a load.
					if (prefs.getString("fddb_profile_loaded","no").equals("no"))

					{
						
						dialog = new HtmlDialog().showHtmlDialog(getActivity(), getString(R.string.dialog_noProfile_title),getString(R.string.dialog_noProfile_error_28) , getString(R.string.dialog_OK) ) ;
					}

					else
						{
							if (!busy)
							new LoadProfileTask().execute(new String[] {ApiConfig.profileUrl + "?apikey=" + apiKey}) ;
						} ;



					break ;

				case R.id.menu_profil_fragment_edit_profil: 

					if (noCredentials == true) // no username or password entered -> show logon options
						{
							Message msg = new Message() ;
							msg.arg1 = 6 ;
							handler.sendMessage(msg) ;

							break ;
						}

					// With a null or unloaded profile, show posts message 5 instead of opening the
					// dialog.
					new ProfileFragment.EditProfileDialog().show(995, this.getActivity(), profile, handler);
					break ;

				case R.id.menu_show_help: 
					   dialog = new LinkHtmlDialog().showLinkHtmlDialog(getActivity(), getString(R.string.help_titel),getString(R.string.help_profil) , getString(R.string.dialog_OK) ) ;
					break ;

				default:
					processed = super.onOptionsItemSelected(item);
					break;
			} 
			return processed;
		}

	/**
	 * Created without a Looper argument, so messages run on the thread that created the fragment,
	 * including messages sent from background steps. Codes: 1 dummy-data warning, 4 reload, 5 no
	 * profile, 6 missing credentials, 992 edit, 993 save weight, 995 save profile, 999 birthday
	 * picked.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message inputMessage)
		{

			switch(inputMessage.arg1)
			{

				case 4: // force reload ?

					if (!busy) {
					forceReload = true ;
					new LoadProfileTask().execute(new String[] {ApiConfig.profileUrl + "?apikey=" + apiKey}) ; }

					break ;

				case 6: // credentials incomplete

					dialog = new HtmlDialog().showHtmlDialog(getActivity(), getString(R.string.dialog_noProfile_title),getString(R.string.dialog_noCredentials_warning_29) , getString(R.string.dialog_OK) ) ;

					break ;


				case 1:   // Warning, dummy data
					dialog = new HtmlDialog().showHtmlDialog(getActivity(), getString(R.string.dialog_noProfile_title),getString(R.string.dialog_using_dummy_profile) , getString(R.string.dialog_OK) ) ;

					break ;

				case 5:   // Error, no profile
					dialog = new HtmlDialog().showHtmlDialog(getActivity(), getString(R.string.dialog_noProfile_title),getString(R.string.dialog_noProfile_error_28) , getString(R.string.dialog_OK) ) ;

					break ;


				case 993:  // save weight
					ProfileLoader.UserProfile profile2 = (ProfileLoader.UserProfile) inputMessage.obj;

					// For example, a weight of "72.5" adds weightkg=72.5 to the URL.
					String url =  ApiConfig.baseUrl  + "add_weight.xml?apikey=" + apiKey  +
						"&weightkg=" + profile2.weightKg ;

					if (!busy)
					new SaveWeightTask().execute(new String[] {url}) ;

					break ;

				case 995: // save profile
					ProfileLoader.UserProfile profile = (ProfileLoader.UserProfile) inputMessage.obj;


					// For example, with the load defaults it gives
					// dob=1&mob=1&yob=1972&gender=f&heightcm=168; the weight is sent separately by
					// message 993.
					String url2 =  ApiConfig.saveProfileUrl  + "?apikey=" + apiKey  +
						"&dob="       + profile.dayOfBirth         +
						"&mob="       + profile.monthOfBirth       +
						"&yob="       + profile.yearOfBirth        +
						"&gender="    + profile.gender            +
						"&heightcm="  + profile.heightCm          ;


					if (!busy)
					new SaveProfileTask().execute(new String[] {url2}) ;

					break ;

				case 992: // Edit Profile

					if (noCredentials == true) // no username or password entered -> show logon options
						{
							Message msg = new Message() ;
							msg.arg1 = 6 ;
							handler.sendMessage(msg) ;

							break;
						}
					else
						{
							new ProfileFragment.EditProfileDialog().show(995, getActivity(), ProfileFragment.this.profile, handler);
						}
					break ;

				case 999: // Set Birthday

					long milliseconds = (long) inputMessage.obj;

					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(milliseconds);

					day = c.get(Calendar.DAY_OF_MONTH) ;
					// Turns Calendar's 0-based month back into the 1-based month used in the
					// profile strings.
					month = c.get(Calendar.MONTH) + 1 ;
					year = c.get(Calendar.YEAR) ;

					birthdayView.setText(day + "." + month + "." + year) ;


					break ;
				}


		}
	};

	/**
	 * Birthday being edited, with the month 1-based; set by show and by case 999, and read when OK
	 * is pressed.
	 */
	private int day ;
	private int month ;
	private int year ;


	/**
	 * Its onPostExecute runs on the UI thread and writes the profile into the activity's views, so
	 * those views must exist by then.
	 */
	public class LoadProfileTask extends AsyncTask      // HTTP get profil in background
	{

		@Override
		protected void onPreExecute()
			{
				busy = true ;
				progressMessage = getString(R.string.wait_dialog_profil);
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(progressMessage);
				progressDialog.setCancelable(false);

				progressDialog.setIndeterminate(true);

				progressDialog.show();

			}


		protected String fetchProfile (String... param) 
			{
				String httpResult = "";
				ConnectionChecker checker = new ConnectionChecker();

				if (!checker.isOnline(getActivity()))
				{
					resultCode = checker.status;
					errorMessage = checker.message;
					httpResult = "";
				} 
				else 
				{

					ProfileLoader profileLoader = new ProfileLoader();

					FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity()) ;

					boolean rowExists = false ;
					// Decides further down whether the fetched profile updates an existing row or
					// inserts a new one.
					rowExists = db.hasProfile(userName) ;

					// Set to true right before the test, so the web branch runs on every call.
					forceReload = true ;
					if (forceReload == true)   // profil von web holen ?
					{
						try 
						{
							// An IOException is only printed; resultCode then holds whatever
							// ProfileLoader recorded.
							profile = profileLoader.fetchProfile(param[0],getActivity(), userName, password, forceReload, getActivity());
						} catch (IOException e) {
							e.printStackTrace();
						}

						resultCode = profileLoader.responseCode;
						errorMessage = profileLoader.responseMessage;


						if (resultCode == 200)   // http Ergebnis OK?
						{

							// Profildaten in DB speichern

							FoodLoggerDatabase.Profile dbprofile = new FoodLoggerDatabase.Profile() ;
							dbprofile.user = userName ;

							int dummyData ;
							dummyData = 0 ;

							// Defaults replace missing data: a gender other than "m" or "f"
							// becomes "f", a height that is zero or unparsable becomes "168", and
							// an incomplete birthday becomes 1.1.1972. Each of these marks
							// dummyData. An energy value of zero or less becomes "0" without
							// marking it.
							if (!profile.gender.equals("m") && !profile.gender.equals("f"))
							{
								profile.gender = "f" ;
								dummyData = 1 ;
							}
							if (NutritionPrefs.parseFloatOrZero(profile.heightCm) <= 0)
							{
								profile.heightCm = "168" ;
								dummyData = 1 ;
							}
							if (NutritionPrefs.parseFloatOrZero(profile.dailyEnergy) <= 0)
							{
								profile.dailyEnergy = "0" ;
							}
							if (profile.dayOfBirth.equals("") | profile.monthOfBirth.equals("") | profile.yearOfBirth.equals(""))
							{
								profile.dayOfBirth = "1" ;
								profile.monthOfBirth = "1" ;
								profile.yearOfBirth    = "1972" ;
								dummyData = 1 ;
							}


							dbprofile.gender = profile.gender ;
							dbprofile.yob = profile.yearOfBirth ;
							dbprofile.mob = profile.monthOfBirth ;
							dbprofile.dob = profile.dayOfBirth ;
							dbprofile.heightCm = profile.heightCm ;
							dbprofile.kjPerDay = profile.dailyEnergy ;


							if (rowExists)
							{
								db.updateProfile(dbprofile) ;
							}
							else
							{
								db.insertProfile(dbprofile) ;
							}

							db.close() ;

							SharedPreferences prefs     = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
							// A local copy read fresh here hides the field of the same name.
							boolean          useOwnKcalTarget = prefs.getString("use_own_kcal_target","0").equals("1") ;

							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("fddb_gender", profile.gender);
							editor.putString("fddb_dob", profile.dayOfBirth);
							editor.putString("fddb_mob", profile.monthOfBirth);
							editor.putString("fddb_yob", profile.yearOfBirth);
							
							if (!useOwnKcalTarget) editor.putString("fddb_kj_per_day", profile.dailyEnergy); // do not overwrite the stored target when an own target is used

							editor.putString("fddb_heightcm", profile.heightCm);
							// The profile counts as loaded even when defaults were used;
							// fddb_dummy_data records whether any were.
							editor.putString("fddb_profile_loaded","yes") ;
							editor.putString("fddb_dummy_data","no") ;

							if (dummyData == 1)
							{
								editor.putString("fddb_dummy_data","yes") ;
								editor.putString("fddb_profile_loaded","yes") ;
							}
							editor.commit();

							if (dummyData == 1)
							{
								// Sent from the background thread; the handler shows the warning
								// on the UI thread.
								Message msg = new Message() ;
								msg.arg1 = 1;      // Use dummy data  ---> Warning
								handler.sendMessage(msg) ;
							}
							loadedFromDatabase = false ;

						}
						else db.close() ;

					}
					else
					{
						FoodLoggerDatabase.Profile profile2 = new FoodLoggerDatabase.Profile() ;

						profile = profileLoader.new UserProfile();

						profile2 = db.getProfile(userName) ;

						profile.gender = profile2.gender ;
						profile.yearOfBirth = profile2.yob ;
						profile.monthOfBirth = profile2.mob;
						profile.dayOfBirth = profile2.dob ;
						profile.heightCm = profile2.heightCm ;
						profile.dailyEnergy= profile2.kjPerDay ;
						db.close() ;

						loadedFromDatabase = true ;
					}


				}	
				return httpResult;
			}

		@Override
		protected Object doInBackground(Object[] params)
			{
				return fetchProfile((String[])params);
			}

		protected void onPostExecute (Object result  )
			{
				handleResult( (String) result) ;
			}


		protected void handleResult (String result) 
		{




			if (progressDialog != null)
			{
				progressDialog.dismiss() ;
			} 
			
			busy = false ;

			// With | both operands are evaluated; either a 200 response or data from the database
			// leads to the display branch.
			if (resultCode == 200 | loadedFromDatabase)   // loaded from server or from DB
			{

				//bind data to UI elements

				TextView uLabel = (TextView) getActivity().findViewById(R.id.profil_user) ;
				uLabel.setText(userName) ;

				((TextView) getActivity().findViewById(R.id.geschlecht)).setText(profile.gender) ;

				((TextView) getActivity().findViewById(R.id.geburtstag)).setText(profile.dayOfBirth + "." + profile.monthOfBirth + "." + profile.yearOfBirth) ;

				((TextView) getActivity().findViewById(R.id.height)).setText(profile.heightCm) ;

				TextView tagesbedarf = (TextView) getActivity().findViewById(R.id.tagesbedarf) ;

				// Tagesbedarf in kcal (kJ / 4.1868)

				if (!profile.dailyEnergy.equals(""))
				{
					// Divides kJ by about 4.1868 to get kcal; for example, 8374 kJ shows as 2000.
					// With an own target of 7536 kJ the text reads "2000  (1800)".
					if (!useOwnKcalTarget) tagesbedarf.setText(NutritionPrefs.formatFloat(NutritionPrefs.parseFloatOrZero(profile.dailyEnergy) / 4.18684f, 0)) ;
					else  tagesbedarf.setText( String.format(Locale.US,"%.0f  (%.0f)", NutritionPrefs.parseFloatOrZero(profile.dailyEnergy) / 4.18684f , NutritionPrefs.parseFloatOrZero(ownKjPerDay) / 4.1868f)) ;
				}
				else tagesbedarf.setText(NutritionPrefs.formatFloat(0, 0)) ;

				// today is reused: after the three set calls it holds the birth date, while currentYear,
				// currentMonth and currentDay keep the current date.
				GregorianCalendar today = new GregorianCalendar();
				int currentYear, currentMonth, currentDay, age;

				currentYear = today.get(Calendar.YEAR);
				currentMonth = today.get(Calendar.MONTH);
				currentDay = today.get(Calendar.DAY_OF_MONTH);

				today.set(Calendar.YEAR, Integer.valueOf(profile.yearOfBirth));
				today.set(Calendar.MONTH, Integer.valueOf(profile.monthOfBirth) -1);
				today.set(Calendar.DAY_OF_MONTH, Integer.valueOf(profile.dayOfBirth));

				age = currentYear - today.get(Calendar.YEAR);

				// One year is subtracted when this year's birthday is still ahead; for example,
				// birth month 6 with current month 3 gives the year difference minus one.
				if(currentMonth < today.get(Calendar.MONTH) || (currentMonth == today.get(Calendar.MONTH) && currentDay < today.get(Calendar.DAY_OF_MONTH)))
				{
					age--;
				}

				// An age outside 1 to 199 leaves the age field as it was.
				if (age > 0 && age < 200)
					{
						((TextView) getActivity().findViewById(R.id.profil_alter)).setText(Integer.toString(age)) ;
					}


				// BMI Berechnen
						
						SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ;
						String            gewichtStr = prefs.getString("current_weight","0") ;
						
						if (!gewichtStr.equals(""))
						{
						
							if (gewichtStr.contains(",")) gewichtStr = gewichtStr.replace(',','.') ; // normalize German decimal separator
							
							float gewicht = NutritionPrefs.parseFloatOrZero(gewichtStr) ;
							float height = NutritionPrefs.parseFloatOrZero(profile.heightCm) ;
							
							// Converts centimetres to metres; for example, 72.5 kg at 168 cm gives
							// 72.5 / (1.68 × 1.68), which is about 25.7.
							height = height / 100 ;
							
							if (gewicht > 0 && height > 0) // sinnvolle Daten vorhanden
							{
								TextView bmiView = (TextView) getActivity().findViewById(R.id.profil_BMI) ;
								float bmi = gewicht / (height*height) ;
								bmiView.setText(NutritionPrefs.formatFloat(bmi, 1)) ;
								
								// BMI speichern
								SharedPreferences sharedPref = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString("current_bmi",  NutritionPrefs.formatFloat(bmi, 1));
								editor.commit();
								
							}
							else
							{
								((TextView) getActivity().findViewById(R.id.profil_BMI)).setText("0") ;
							}
							
						}
						else
						{
							((TextView) getActivity().findViewById(R.id.profil_BMI)).setText("0") ;
						
						}

			}
			else 
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss() ;
				}
				// A 403 response marks the credentials as unusable, so later refresh and edit
				// actions show the warning.
				if (resultCode == 403) noCredentials = true;
				ErrorDialogHelper errorMsgDlg = new ErrorDialogHelper() ;
				dialog = errorMsgDlg.showError(getActivity(), resultCode, errorMessage) ;
			}
		}
	}

	@Override
	public void onDetach() 
		{

			// A dialog still open after its activity is gone would leak that activity's window.
			// restoreProgress tells onActivityCreated to show the dialog again for the new
			// activity.
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				progressDialog.dismiss();
				restoreProgress = true ;
			}  
			super.onDetach();
		}



	@Override
	public void onPause()  
		{
			super.onPause() ;
			// Only the message or error dialog is closed here; a running task's progress dialog is
			// handled in onDetach.
			if (dialog != null && dialog.isShowing() ) dialog.dismiss() ;
		}
	@Override
	public void onSaveInstanceState(Bundle bundle) 
		{
			// Nothing extra is saved, because the retained instance keeps its fields across
			// recreation.
			super.onSaveInstanceState(bundle);

		}
}
