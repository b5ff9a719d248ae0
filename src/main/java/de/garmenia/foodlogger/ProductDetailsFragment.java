/*
 * Shows one food item fetched from a remote service and lets the user add it to favorites, to the
 * diary or to a list. onCreate reads the arguments and stored credentials, and onCreateView starts
 * LoadProductTask; its onPostExecute fills the layout, computes derived values and colors, and
 * adds one line per serving. The diary and list menu actions open dialogs that post their result
 * to messageHandler, which starts DiaryEntryTask, AddToListTask or CreateListAndAddTask; the
 * favorite action starts SaveFavoriteTask directly. All tasks share busy, progressDialog,
 * resultCode and resultMessage, and the menu actions act only while resultCode holds 200 from the
 * most recent task. The fragment is retained across configuration changes, and progressPending
 * carries an open progress dialog over a detach and re-attach.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductDetailsFragment extends Fragment {
	private String kjPerDay;
	/**
	 * Static, so every instance of the fragment shares these credentials; each onCreate overwrites
	 * them from the preferences, and all background requests read them from here.
	 */
	private static String userName;
	private static String password;
	private static String apiKey;
	
	/**
	 * View inflated in onCreateView; LoadProductTask looks up the serving container inside it.
	 */
	private View rootView;
	
	private ViewGroup portionFrame;
	/**
	 * Item id as a decimal string, taken from the long "item_id" argument and placed into the load
	 * URL.
	 */
	private String itemId;
	/**
	 * Set by messageHandler when the list dialog reports a choice, then read on background threads
	 * by AddToListTask and CreateListAndAddTask, so it must be set before either task starts.
	 */
	AddProductToListDialog.Entry listEntry;
	/**
	 * Written by LoadProductTask on its background thread; it stays null until a load returns a
	 * product, and the menu actions read it only after resultCode is 200.
	 */
	private FoodInfoLoader.FoodInfo product;
	private AddProductDialog diaryEntryDialog;
	
	/**
	 * One dialog slot shared by every task: each onPreExecute replaces it and each onPostExecute
	 * dismisses whatever it holds.
	 */
	private ProgressDialog progressDialog;
	public boolean active = false;
	public String progressMessage = "";
	/**
	 * Passed as the title when onActivityCreated re-shows the progress dialog after a re-attach.
	 */
	public String progressTitle = "";
	
	/**
	 * Preference value; "1" makes DiaryEntryTask leave this screen after a successful entry when
	 * it was opened from search.
	 */
	String jumpBackToSearch = "0";
	/**
	 * Shows the day picker in the diary dialog and, together with jumpBackToSearch, triggers the
	 * back-stack pop after a diary entry.
	 */
	private boolean calledFromSearch = false;
	private boolean hideFavAction = false;
	/**
	 * Status of the last request from any task, with 200 for success; written in doInBackground
	 * and read on the UI thread in onPostExecute and in the menu handler.
	 */
	private int resultCode = 0;
	private String resultMessage = "";
	/**
	 * True from a task's onPreExecute until its onPostExecute; while it is set, new requests from
	 * the handler, the menu or onCreateView are not started.
	 */
	private boolean busy = false;
	/**
	 * Parameter part and query part of the most recent list request; each request overwrites them
	 * before passing them to postForBody.
	 */
	private String requestParams;
	private String authQuery;
	private final String key = "PLACEHOLDER_KEY";
	
	private AlertDialog alertDialog;
	private ArrayList<ListSyncClient.ListItem> listItems = null;
	
	// arg1 990: list entry chosen in the list dialog, arg1 1: diary entry confirmed
    private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 decides the request: 990 is the id this fragment passes to
			// AddProductToListDialog, 1 comes from the diary dialog.
			switch (msg.arg1) {
			case 990: {
				listEntry = (AddProductToListDialog.Entry)msg.obj;
				// A new list has to be created before the item can be added, so the name goes to
				// CreateListAndAddTask, which then uses listEntry for the item.
				if (listEntry.newListMode) {
					if (!busy) {
						new CreateListAndAddTask().execute(new String[] {listEntry.listName});
					}
				} else {
					Log.d("foodlogger", "Test Listen Auswahl : "+listEntry.listId+"  "+listEntry.itemId+"   "+listEntry.quantity);
					String url = ApiConfig.listBaseUrl+"listelement_add.xml";
					// For listId 7, itemId 42 and quantity 150 the parameters are
					// "&listid=7&itemid=42&custom_serving=150", with the api key kept in the
					// separate query part.
					authQuery="?apikey="+apiKey;
					requestParams = "&listid="+listEntry.listId+"&itemid="+listEntry.itemId+"&custom_serving="+listEntry.quantity;
					// If another task is running, the choice is dropped without any notice to the
					// user.
					if (!busy) {
						new AddToListTask().execute(new String[] {url, requestParams, authQuery});
					}
				}
				break;
			}
			case 1: {
				AddProductDialog.DiaryEntry entry = (AddProductDialog.DiaryEntry)msg.obj;
				// The diary request carries everything in its query string: item, amount and the
				// timestamp chosen in the dialog.
				String url = ApiConfig.diaryBaseUrl+"add_item.xml?apikey="+apiKey+"&item_id="+entry.productId+"&custom_serving="+entry.amount+"&timestamp="+entry.timestamp;
				if (!busy) {
					new DiaryEntryTask().execute(new String[] {url});
				}
				break;
			}
			}
		}
    };
    
	/**
	 * Reads the whole response and returns the text of the insertedid element, or "" when it is
	 * absent or parsing fails. If there are several, the last one wins, because each match
	 * overwrites returnId.
	 */
	public String parseInsertedId(String responseXml) {
		String name = "";
		String returnId = "";
	    XmlPullParser parser;
	    try {
	        XmlPullParserFactory factory;
	        factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        parser = factory.newPullParser();

	        parser.setInput(new StringReader(responseXml));
	        // After setInput the parser sits on START_DOCUMENT; next() moves it to the first real
	        // event before the loop begins.
	        parser.next();

	        int eventType = parser.getEventType();

	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("insertedid")) {
                        // readElementText leaves the parser on the element's END_TAG, so the
                        // next() below continues after it.
                        returnId = readElementText(parser, name);
                    }
                    break;
                case XmlPullParser.END_TAG:
                	break;
	        	}
                eventType = parser.next();
	        }
	    } catch (XmlPullParserException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return returnId;
	}
    
	// reads the text of the current element and replaces HTML entities
	private String readElementText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
	    String content="";

	    // Throws XmlPullParserException unless the parser stands on the start tag named tagName,
	    // the state parseInsertedId guarantees before calling.
	    parser.require(XmlPullParser.START_TAG, null, tagName);
	    // An empty element goes straight to END_TAG, so content stays "" and the parser does not
	    // need to move.
	    if (parser.next() == XmlPullParser.TEXT) {
	        // Each replace works on the result of the one before, in the order written; entities
	        // that are not in this chain are left as they are.
	        content = parser.getText().replace("&uuml;", "ü").replace("&auml;", "ä").replace("&ouml;", "ö").replace("&szlig;", "ß").
	        		replace("&Auml;", "Ä").replace("&Ouml;", "Ö").replace("&Uuml;", "Ü").replace("&amp;", "&").replace("&quot;", "\"").
	        		replace("&lt;", "<").replace("&gt;", ">").replace("&acute;", "'").replace("&agrave;", "à").replace("&aacute;", "á").
	        		replace("&acirc;", "â").replace("&atilde;", "ã").replace("&aring;", "å").replace("&egrave;", "è").replace("&eacute;", "é").
	        		replace("&ecirc;", "ê").replace("&igrave;", "ì").replace("&iacute;", "í").replace("&icirc;", "î").replace("&ograve;", "ò").
	        		replace("&oacute;", "ó").replace("&ocirc;", "ô").replace("&otilde;", "õ").replace("&ugrave;", "ù").replace("&uacute;", "ú").
	        		replace("&ucirc;", "û").replace("&#039;", "'");
	        // Moves to the closing tag; it throws if anything other than whitespace follows the
	        // text.
	        parser.nextTag();
	    }
	    parser.require(XmlPullParser.END_TAG, null, tagName);
	    return content;
	}

	/**
	 * Empty public constructor, which the framework needs to re-create the fragment from its
	 * arguments.
	 */
	public ProductDetailsFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Re-shows a progress dialog that onDetach closed while a task was still running, so the
		// new activity shows the wait state again.
		if (busy && progressPending) {
			progressDialog = ProgressDialog.show(getActivity(), progressTitle, progressMessage);
			progressPending = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps fields and running tasks across configuration changes, so a
		// task's onPostExecute writes into the same fragment after a rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// getArguments() is expected to be non-null; item_id is stored as a long and turned into a
		// string here.
		if (getArguments().containsKey("item_id")) {				
			itemId = Long.toString(getArguments().getLong("item_id"));
		}
		if (getArguments().containsKey("hide_fav_action")) {				
			hideFavAction = getArguments().getBoolean("hide_fav_action");
		}
		if (getArguments().containsKey("called_from_search")) {				
			calledFromSearch = getArguments().getBoolean("called_from_search");
		} else {
			calledFromSearch = false;
		}
		
		// The same preferences file is read again in LoadProductTask for the bread unit and
		// traffic-light settings.
		SharedPreferences sharedPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		kjPerDay = sharedPref.getString("fddb_kj_per_day", "0");
		// Credentials are stored encoded under these keys and decoded with
		// NutritionPrefs.decodeValue; a missing key gives "" before decoding.
		userName = NutritionPrefs.decodeValue(sharedPref.getString("automode5", ""));
		password = NutritionPrefs.decodeValue(sharedPref.getString("automode6", ""));
		// The api key is held in the same encoded form and decoded the same way.
		apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
		jumpBackToSearch = sharedPref.getString("fl_jump_back_to_search", "0");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items added by other screens; the shared main menu is then inflated
		// and only the favorite, diary, list and help actions are left visible.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(true);
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(true);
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
		// Callers that already treat the item as a favorite pass hide_fav_action so the favorite
		// action is hidden.
		if (hideFavAction) {
			menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		}
		menu.findItem(R.id.menu_add_custom_product).setVisible(false);
		menu.findItem(R.id.menu_export_data).setVisible(false);
		menu.findItem(R.id.menu_add_to_liste).setVisible(true);
		menu.findItem(R.id.menu_show_help).setVisible(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    rootView = inflater.inflate(R.layout.fragment_product_details, container, false);

		// The view is re-created after a rotation while the instance is retained, so the id is
		// read again and the product is reloaded into the fresh layout.
		if (getArguments().containsKey("item_id")) {				
			itemId = Long.toString(getArguments().getLong("item_id"));
		}
		
		// If a task is already running, no load starts for this view and its fields keep their
		// layout defaults.
		if (!busy) {
			// For item id 123 the URL is itemBaseUrl followed by "id_123.xml?apikey=…&lang=de".
			String url = ApiConfig.itemBaseUrl+"id_"+itemId+".xml?apikey="+apiKey+"&lang=de";
			new LoadProductTask().execute(new String[] {url});
		}
	    return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// A dialog belongs to the window of its activity, so it is closed here, and
		// progressPending asks onActivityCreated to show it again on the next activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressPending = true;
		}
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
	    switch (item.getItemId()) {
        case R.id.menu_pd_fragment_add_favorite:
        	// Acts only after a successful load, since product is null before that.
        	if (resultCode == 200) {
        		FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
        		// Local rows are written only once per product id: the favorite row first, then
        		// one serving row per serving, and after that the remote request.
        		if (!db.hasFavorite(product.id)) {
        			db.insertFavorite(new FoodLoggerDatabase.Favorite(product.id, product.name, product.option, product.energyKj, product.energyKcal, 
        					product.carbohydrateGram, product.proteinGram, product.fatGram, product.fatSaturatedGram, 
  							product.sugarGram, product.sodiumMg, product.group, product.fiberGram, product.amount, 
  							product.amountMeasuringSystem, product.producer));
        			for (FoodInfoLoader.Serving serving : product.servings) {
        				db.insertServing(new FoodLoggerDatabase.Serving(product.id, serving.name, serving.weightGram));
        			}
                	String url = ApiConfig.favoritesUrl+"add.xml?apikey="+apiKey+"&objecttype=1&Mode=1&objectid="+product.id;
                	// When a task is running, the local rows are kept but the remote favorite
                	// request is skipped.
                	if (!busy) {
                		new SaveFavoriteTask().execute(new String[] {url});
                	}
        		}
        		db.close();
        	}
        	rc = true;
        	break;
        case R.id.menu_pd_fragment_add_tagebuch:
        	if (resultCode == 200) {
        		AddProductDialog.ProductInfo productInfo = new AddProductDialog.ProductInfo();
        		productInfo.productId = product.id;
        		productInfo.productName = product.name;
        		productInfo.productDetail = product.option;
        		productInfo.unit = product.amountMeasuringSystem;
        		productInfo.useTimestampFlag = false;
        		// The user can pick a day only when the screen was opened from search.
        		productInfo.showDayPickerFlag = calledFromSearch;
        		// Current time in whole seconds; 1234567890123 ms becomes "1234567890".
        		productInfo.timestampSeconds = Long.toString(Calendar.getInstance().getTimeInMillis()/1000);
        		productInfo.kcal = product.energyKcal;
        		productInfo.carbohydrates = product.carbohydrateGram;
        		productInfo.protein = product.proteinGram;
        		productInfo.fat = product.fatGram;
        		productInfo.baseAmount = product.amount;
        		List<AddProductDialog.Serving> servings = new ArrayList<AddProductDialog.Serving>();
        		for (FoodInfoLoader.Serving serving : product.servings) {
        			servings.add(new AddProductDialog.Serving(serving.name, serving.weightGram));
        		}
        		productInfo.servings = servings;
	            diaryEntryDialog = new AddProductDialog(getActivity().getString(R.string.diary_entry_dialog_title));
	            // The dialog posts its DiaryEntry to messageHandler with arg1 1, which starts
	            // DiaryEntryTask.
	            diaryEntryDialog.show(getActivity(), productInfo, messageHandler);
        	}
        	rc = true;
        	break;
        case R.id.menu_add_to_liste:
        	// The if has no braces, so it guards only the dialog call; 990 is the arg1 the dialog
        	// posts back, which the handler reads as a list choice.
        	if (resultCode == 200)
        	new AddProductToListDialog().show(990, getActivity(), "In Liste eintragen", product.id, product.name, 
        			product.option, product.amountMeasuringSystem, "", messageHandler);
        	rc = true;
        	break;
        case R.id.menu_show_help:
        	// Kept in alertDialog so onPause can close it.
        	alertDialog = new LinkHtmlDialog().showLinkHtmlDialog(getActivity(), getString(R.string.help_titel),
        			getString(R.string.help_lebensmittel_details), getString(R.string.dialog_OK));
        	rc = true;
        	break;
        default:
        	rc = super.onOptionsItemSelected(item);
	    }
		return rc;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dialogs still open when the fragment pauses are closed here so they do not outlive the
		// window they were shown in.
		if (alertDialog != null && alertDialog.isShowing()) {
		    alertDialog.dismiss();
		}
		if (diaryEntryDialog != null) {
			if (diaryEntryDialog.dialog != null) {
				if (diaryEntryDialog.dialog.isShowing()) {
					diaryEntryDialog.dialog.dismiss();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Set in onDetach when a progress dialog had to be closed, and cleared in onActivityCreated
	 * once it is shown again.
	 */
	private boolean progressPending = false;
	
	/**
	 * Loads the product from the URL on a background thread and, on status 200, writes every value
	 * into the layout; any other status opens an error dialog.
	 */
	private class LoadProductTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... url) {
			ConnectionChecker connectionChecker = new ConnectionChecker();
			// Offline, the status and message come from ConnectionChecker and product keeps its
			// earlier value.
			if (!(connectionChecker.isOnline(getActivity()))) {
				resultCode = connectionChecker.status;
				resultMessage = connectionChecker.message;
			} else {
				FoodInfoLoader foodInfoLoader = new FoodInfoLoader();
		        try {
		        	// An IOException leaves product as it was, but the status is still taken from
		        	// the loader below.
		        	product = foodInfoLoader.load(url[0], false, getActivity());
		        } catch (IOException e) {
					e.printStackTrace();
		        }
		        resultCode = foodInfoLoader.responseCode;
		        resultMessage = foodInfoLoader.responseMessage;
			}
			// The returned string is not used; results travel through the fragment's fields.
			return "";
		}

        protected void onPreExecute() {
    		// busy is set on the UI thread before the background work starts, so a handler message
    		// that arrives now cannot start a second task.
    		busy = true;
    		progressMessage = getString(R.string.wait_dialog_lebensmittel);
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(progressMessage);
    	    progressDialog.setCancelable(false);
    	    progressDialog.setIndeterminate(true);
    		progressDialog.show();
        }

		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			busy = false;
			
			if (resultCode == 200) {
				// A 200 status with no parsed product leaves the layout untouched and shows no
				// error.
				if (product != null) {
					SharedPreferences sharedPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
			        // Views are found through the activity rather than rootView, so the fragment's
			        // view must already be attached when this runs.
			        TextView v = (TextView) getActivity().findViewById(R.id.pd_produkt_name);
			        v.setText(product.name + " " + product.option);
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_manufacturer);
			        v.setText(product.producer);
			        v = (TextView) getActivity().findViewById(R.id.pd_label_einheiten);
			        // The second argument to formatStringOrZero is the number of decimals: 0 for
			        // amount and energy, 1 for nutrients.
			        v.setText(NutritionPrefs.formatStringOrZero(product.amount, 0) + " " + product.amountMeasuringSystem + " " + getActivity().getString(R.string.label_menge_einheiten));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_kcal);
		            v.setText(NutritionPrefs.formatStringOrZero(product.energyKcal, 0));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_kj);
			        v.setText(NutritionPrefs.formatStringOrZero(product.energyKj, 0));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_ew);
		            v.setText(NutritionPrefs.formatStringOrZero(product.proteinGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_kh);
		            v.setText(NutritionPrefs.formatStringOrZero(product.carbohydrateGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_zucker);
		            v.setText(NutritionPrefs.formatStringOrZero(product.sugarGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_fett);
		            v.setText(NutritionPrefs.formatStringOrZero(product.fatGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_cholesterol);
		            v.setText(NutritionPrefs.formatStringOrZero(product.cholesterolMg, 1) + " mg");
		            
		            // fat-protein units: kcal from protein and fat divided by 100
		            float energy = NutritionPrefs.parseFloatOrZero(product.proteinGram) * 4.1f + NutritionPrefs.parseFloatOrZero(product.fatGram) * 9.3f;
		            energy /= 100f;
		    		v = (TextView) getActivity().findViewById(R.id.pd_produkt_fpe);
		            v.setText(NutritionPrefs.formatFloat(energy, 2));
		    		
		            v = (TextView) getActivity().findViewById(R.id.pd_produkt_fett_ges);
		            v.setText(NutritionPrefs.formatStringOrZero(product.fatSaturatedGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_ballaststoffe);
		            v.setText(NutritionPrefs.formatStringOrZero(product.fiberGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_wasser);
		            v.setText(NutritionPrefs.formatStringOrZero(product.waterGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_alkohol);
		            v.setText(NutritionPrefs.formatStringOrZero(product.alcoholGram, 1) + " g");
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_salz);
		            v.setText(NutritionPrefs.formatStringOrZero(product.saltGram, 1) + " g");
		            
		            // bread units: 12 g or 10 g carbohydrates per unit, depending on the setting
		    		v = (TextView) getActivity().findViewById(R.id.pd_produkt_be);
		            float be;
		            // be_type "0", the default, uses 12 g per unit; any other value uses 10 g. For
		            // 60 g carbohydrates that gives 5 or 6 units.
		            if (sharedPref.getString("be_type", "0").equals("0")) {
		            	be = NutritionPrefs.parseFloatOrZero(product.carbohydrateGram) / 12f;
		            } else {
		            	be = NutritionPrefs.parseFloatOrZero(product.carbohydrateGram) / 10f;
		            }
		            v.setText(NutritionPrefs.formatFloat(be, 2));

		    		v = (TextView) getActivity().findViewById(R.id.pd_produkt_ed);
		    		// The background is cleared first, so a value of 0 or less, or a missing one,
		    		// stays uncolored.
		    		v.setBackgroundColor(Color.TRANSPARENT);
		            float ed = NutritionPrefs.parseFloatOrZero(product.kcalPerAmount);
		            // Bands for kcal per gram: above 0 up to 1.5 green, above 1.5 up to 2.4
		            // yellow, above 2.4 red; for example 2.0 falls in yellow.
		            if (ed > 0.0f && ed <= 1.5f) {
		            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
		            } else if (ed > 1.5f && ed <= 2.4f) {
		            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
		            } else if (ed > 2.4f) {
		            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
		            }
		            v.setText(NutritionPrefs.formatFloat(ed, 1) + " kcal/g");
		            
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_eisen);
		            v.setText(NutritionPrefs.formatStringOrZero(product.ironMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_calcium);
		            v.setText(NutritionPrefs.formatStringOrZero(product.calciumMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_magnesium);
		            v.setText(NutritionPrefs.formatStringOrZero(product.magnesiumMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_zink);
		            v.setText(NutritionPrefs.formatStringOrZero(product.zincMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_kupfer);
		            v.setText(NutritionPrefs.formatStringOrZero(product.copperMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_schwefel);
		            v.setText(NutritionPrefs.formatStringOrZero(product.sulfurMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_mangan);
		            v.setText(NutritionPrefs.formatStringOrZero(product.manganeseMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_chlor);
		            v.setText(NutritionPrefs.formatStringOrZero(product.chlorideMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_fluor);
		            v.setText(NutritionPrefs.formatStringOrZero(product.fluorideMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_kalium);
		            v.setText(NutritionPrefs.formatStringOrZero(product.potassiumMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_phosphor);
		            v.setText(NutritionPrefs.formatStringOrZero(product.phosphorusMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_m_jod);
		            v.setText(NutritionPrefs.formatStringOrZero(product.iodineMg, 1));
		            
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_a);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminAMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_b1);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminB1Mg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_b2);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminB2Mg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_b6);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminB6Mg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_b12);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminB12Mg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_c);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminCMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_d);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminDMg, 1));
			        v = (TextView) getActivity().findViewById(R.id.pd_produkt_v_e);
		            v.setText(NutritionPrefs.formatStringOrZero(product.vitaminEMg, 1));

		            // Any non-empty marker turns the label into a red deletion notice.
		            if (!product.markedForDeletion.equals("")) {
		    	        v = (TextView) getActivity().findViewById(R.id.pd_label_marked_for_deletion);
		    	        v.setText("Zum Löschen vorgemerkt");
		    	        v.setTextColor(Color.RED);
	    	        }
			        // The image is set only when the product has a thumbnail source; otherwise the
			        // layout's default image stays.
			        if (!product.thumbSrc.equals("")) {
			        	ImageView imageView = (ImageView) getActivity().findViewById(R.id.pd_imageView1);
	        			imageView.setImageBitmap(product.thumbnail);
			        }
			        v = (TextView) getActivity().findViewById(R.id.pd_image_desc);
		            v.setText(product.imageDescription);
			        
		            // Only with zeige_fsa_farben set to "1" are sugar, fat and salt shown in bold
		            // with traffic-light backgrounds, using separate bands for gram-based and
		            // other units.
		            if (sharedPref.getString("zeige_fsa_farben", "0").equals("1")) {
			            float amountGrams;
			    		v = (TextView) getActivity().findViewById(R.id.pd_produkt_zucker);
			            amountGrams = NutritionPrefs.parseFloatOrZero(product.sugarGram);
			            v.setTypeface(null, Typeface.BOLD);
			            if (product.amountMeasuringSystem.equals("g")) {
			            	// For gram units: below 5 green, 5 up to 12.5 yellow, above 12.5 red;
			            	// 10 g is yellow here but red in the other branch, where red starts
			            	// above 6.3.
			            	if (amountGrams < 5.0f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
				            } else if (amountGrams <= 12.5f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
				            } else if (amountGrams > 12.5) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
				            }
			            } else {
			            	if (amountGrams < 2.5f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
				            } else if (amountGrams <= 6.3f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
				            } else if (amountGrams > 6.3f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
				            }			            	
			            }
			    		v = (TextView) getActivity().findViewById(R.id.pd_produkt_fett);
			            amountGrams = NutritionPrefs.parseFloatOrZero(product.fatGram);
			            v.setTypeface(null, Typeface.BOLD);
			            if (product.amountMeasuringSystem.equals("g")) {
				            // For gram units, fat below 3 is green, 3 up to 20 yellow and above 20
				            // red; in the other branch the limits are 1.5 and 10.
				            if (amountGrams < 3f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
				            } else if (amountGrams <= 20f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
				            } else if (amountGrams > 20f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
				            }
			            } else {
				            if (amountGrams < 1.5) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
				            } else if (amountGrams <= 10f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
				            } else if (amountGrams > 10f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
				            }
			            }
			    		v = (TextView) getActivity().findViewById(R.id.pd_produkt_salz);
			            amountGrams = NutritionPrefs.parseFloatOrZero(product.saltGram);
			            v.setTypeface(null, Typeface.BOLD);
			            if (product.amountMeasuringSystem.equals("g")) {
				            // Salt uses the same limits in both branches: below 0.3 green, 0.3 up
				            // to 1.5 yellow, above 1.5 red.
				            if (amountGrams < 0.3f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
				            } else if (amountGrams <= 1.5f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
				            } else if (amountGrams > 1.5f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
				            }
			            } else {
				            if (amountGrams < 0.3f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGruenColor));
				            } else if (amountGrams <= 1.5f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelGelbColor));
				            } else if (amountGrams > 1.5f) {
				            	v.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.ampelRotColor));
				            }
			            }
		            }
		            
			        portionFrame = (ViewGroup) rootView.findViewById(R.id.pd_portionen_frame);
		            TextView portionLine;
			        // One TextView per serving is added, for example "Slice (30g) ". The frame
			        // comes from the freshly inflated rootView, so earlier lines are not repeated.
			        for (FoodInfoLoader.Serving serving : product.servings) {
			        	portionLine = new TextView(getActivity());
						portionLine.setText(serving.name+" ("+serving.weightGram+product.amountMeasuringSystem+") ");
						// Small and normal screens get 14 sp and large screens 18 sp; other size
						// classes keep the default text size.
						switch (getActivity().getResources().getConfiguration().screenLayout	& Configuration.SCREENLAYOUT_SIZE_MASK) {
					    case Configuration.SCREENLAYOUT_SIZE_SMALL:
					    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
							portionLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
							break;
					    case Configuration.SCREENLAYOUT_SIZE_LARGE:
					    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
							portionLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
							break;
					    }
			        	portionFrame.addView(portionLine);
			        }
		        	ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.scrollView1);
		        	// Returns to the top, since the view may have scrolled while the content was
		        	// added.
		        	scrollView.smoothScrollTo(0, 0);
                }
			} else {
				// Any status other than 200, including an offline status from ConnectionChecker,
				// opens the error dialog.
				alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);			        		
			}
		}
	}

	/**
	 * Posts the favorite URL with the user's credentials and shows an error only on failure; the
	 * local favorite rows written before it stay in place.
	 */
	private class SaveFavoriteTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... url) {
			ConnectionChecker connectionChecker = new ConnectionChecker();
			if (!(connectionChecker.isOnline(getActivity()))) {
				resultCode = connectionChecker.status;
				resultMessage = connectionChecker.message;
			} else {
				HttpPostClient httpPostClient = new HttpPostClient();
				httpPostClient.postForStatus(url[0], userName, password, getActivity());
		        resultCode = httpPostClient.responseCode;
		        resultMessage = httpPostClient.responseMessage;
			}
			return "";
		}

        protected void onPreExecute() {
    		busy = true;
    		progressMessage = getString(R.string.wait_dialog_schreibe_favoriten);
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(progressMessage);
    	    progressDialog.setCancelable(false);
    	    progressDialog.setIndeterminate(true);
    		progressDialog.show();
        }

		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			busy = false;

			if (resultCode != 200) {
			    alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);			        		
			}
		}
	}

	/**
	 * Posts the diary URL built in messageHandler; on success it can leave this screen, on failure
	 * it shows the error dialog.
	 */
	public class DiaryEntryTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... url) {
			ConnectionChecker connectionChecker = new ConnectionChecker();
			if (!(connectionChecker.isOnline(getActivity()))) {
				resultCode = connectionChecker.status;
				resultMessage = connectionChecker.message;
			} else {
				HttpPostClient httpPostClient = new HttpPostClient();
				httpPostClient.postForStatus(url[0], userName, password, getActivity());
		        resultCode = httpPostClient.responseCode;
		        resultMessage = httpPostClient.responseMessage;
			}
			return "";
		}

        protected void onPreExecute() {
    		busy = true;
    		progressMessage = getString(R.string.wait_dialog_schreibe_tagebuch);
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(progressMessage);
    	    progressDialog.setCancelable(false);
    	    progressDialog.setIndeterminate(true);
    		progressDialog.show();
        }

		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			busy = false;
			if (resultCode == 200) {
				// Resetting calledFromSearch first means a second entry on the same screen does
				// not pop the back stack again.
				if (calledFromSearch && jumpBackToSearch.equals("1")) {
					calledFromSearch = false;
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// The transaction hides this fragment, popping the back stack down to and
					// including the "favoriten_lebensmittel_details" entry, and
					// executePendingTransactions runs the hide at once.
					Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(getId());
					ft.hide(fragment);
		            fm.popBackStackImmediate("favoriten_lebensmittel_details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		            ft.commit();
					fm.executePendingTransactions();
				}
			} else {
		        alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);
			}
		}
	}
	
	/**
	 * Adds the chosen item to an existing list on the server and then rebuilds the local copy of
	 * that list: it deletes every stored item of the list, fetches the items from the server and
	 * inserts each one.
	 */
	class AddToListTask extends AsyncTask<String, Void, String> {
		String response = "";
		
		protected String doInBackground(String... url) {
			ConnectionChecker connectionChecker = new ConnectionChecker();
			if (!(connectionChecker.isOnline(getActivity()))) {
				resultCode = connectionChecker.status;
				resultMessage = connectionChecker.message;
			} else {
				HttpPostClient httpPostClient = new HttpPostClient();
				response = httpPostClient.postForBody(url[0], url[1], url[2], userName, password, getActivity());
		        resultCode = httpPostClient.responseCode;
		        resultMessage = httpPostClient.responseMessage;
		        if (resultCode == 200) {
			        FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
		        	// listEntry is read here on the background thread; the handler set it before
		        	// starting the task.
		        	String lId = listEntry.listId;
	        		if (db.hasList(lId)) {
	        			List<FoodLoggerDatabase.ListItem> items = db.getListItems(lId);
	   	        		for (FoodLoggerDatabase.ListItem item1 : items) {
	   	        			// Local items are deleted by their uid here; the items from the server
	   	        			// are inserted again below.
	   	        			db.deleteListItemByItem(lId, item1.itemUid);
	        			}
	        		}
			        String itemURL = ApiConfig.listBaseUrl+"id_"+listEntry.listId+".xml?apikey="+apiKey+"&lang=de";
		           	ArrayList<ListSyncClient.ListItem> list = new ArrayList<ListSyncClient.ListItem>();
		           	ListSyncClient listSyncClient = new ListSyncClient();
		            try {
		            	list = listSyncClient.fetchItems(itemURL, userName, password, getActivity());
		            } catch (IOException e) {
						e.printStackTrace();
		            }
		            resultCode = listSyncClient.responseCode;
		            resultMessage = listSyncClient.responseMessage;
		            // A failed fetch returns after closing the database, leaving its status for
		            // onPostExecute.
		            if (resultCode != 200) {
			        	db.close();
			        	return("");
		            }
		     		for (ListSyncClient.ListItem item : list) {
		     			db.insertListItem(new FoodLoggerDatabase.ListItem(listEntry.listId, item.elementId, item.itemId, item.name, item.serving));
		     		}
		        	db.close();
		        }
			}
			return "";
		}

		/**
		 * Both branches dismiss the progress dialog; only a status other than 200 adds the error
		 * dialog.
		 */
		protected void onPostExecute(String result) {
			busy = false;
			if (resultCode == 200) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
		        alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);			        		
			}
        }

        protected void onPreExecute() {
    		busy = true;
    		progressMessage = getString(R.string.wait_dialog_schreibe_in_liste);
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(progressMessage);
    	    progressDialog.setCancelable(false);
    	    progressDialog.setIndeterminate(true);
    		progressDialog.show();
        }
	}

	/**
	 * Creates a list named by the first parameter, stores it locally, adds listEntry's item to it
	 * and rebuilds the list's local items from the server; each step uses the status of the step
	 * before.
	 */
	class CreateListAndAddTask extends AsyncTask<String, Void, String> {
		String response = "";
		String listId = "";
		
		protected String doInBackground(String... url) {
			ConnectionChecker connectionChecker = new ConnectionChecker();
			if (!(connectionChecker.isOnline(getActivity()))) {
				resultCode = connectionChecker.status;
				resultMessage = connectionChecker.message;
			} else {
		        FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
		        String requestUrl = ApiConfig.listBaseUrl+"list_add.xml";
				authQuery="?apikey="+apiKey+"&lang=de";
				// The name is percent-encoded, so "Fruit & Veg" is sent as "Fruit%20%26%20Veg".
				requestParams = "&name="+Uri.encode(url[0])+"&numberofservings=1";
			    HttpPostClient httpPostClient = new HttpPostClient();
				response = httpPostClient.postForBody(requestUrl, requestParams, authQuery, userName, password, getActivity());
				resultCode = httpPostClient.responseCode;
				resultMessage = httpPostClient.responseMessage;
		        // An empty response skips the id parse and local insert, and the status from the
		        // create request then decides the next step.
		        if (!(response.equals(""))) {
			        try {
						// listId stays "" when the response has no insertedid element, and that
						// empty id goes into the following URLs.
						listId = parseInsertedId(response);
						String URL = ApiConfig.listBaseUrl+"id_"+listId+".xml?apikey="+apiKey+"&lang=de";
						ListSyncClient listSyncClient = new ListSyncClient();
						ListSyncClient.FoodList list = listSyncClient.fetchList(URL, userName, password, getActivity());
						resultCode = listSyncClient.responseCode;
						resultMessage = listSyncClient.responseMessage;
			        	if (resultCode != 200) {
				        	db.close();
				            return("");
			        	}
			            db.insertList(new FoodLoggerDatabase.ShoppingList(list.listId, list.name, list.lastModified, list.servings));
			        	db.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		        // The item is added only while the latest status is still 200.
		        if (resultCode == 200) {
					String listUrl = ApiConfig.listBaseUrl+"listelement_add.xml";
					authQuery="?apikey="+apiKey;
					requestParams = "&listid="+listId+"&itemid="+listEntry.itemId+"&custom_serving="+listEntry.quantity;
					httpPostClient = new HttpPostClient();
					response = httpPostClient.postForBody(listUrl, requestParams, authQuery, userName, password, getActivity());
					resultCode = httpPostClient.responseCode;
					resultMessage = httpPostClient.responseMessage;
					db = new FoodLoggerDatabase(getActivity());
		        	String lId = listId;
	        		if (db.hasList(lId)) {
	        			List<FoodLoggerDatabase.ListItem> items = db.getListItems(lId);
	   	        		for (FoodLoggerDatabase.ListItem item1 : items) {
	   	        			// Here local items are deleted by item id before the fresh copy is
	   	        			// inserted.
	   	        			db.deleteListItem(lId, item1.itemId);
	        			}
	        		}
			        String itemURL = ApiConfig.listBaseUrl+"id_"+listId+".xml?apikey="+apiKey+"&lang=de";
		           	ArrayList<ListSyncClient.ListItem> list = new ArrayList<ListSyncClient.ListItem>();
		           	ListSyncClient listSyncClient = new ListSyncClient();
		            try {
		            	list = listSyncClient.fetchItems(itemURL, userName, password, getActivity());
		            } catch (IOException e) {
						e.printStackTrace();
		            }
		            resultCode = listSyncClient.responseCode;
		            resultMessage = listSyncClient.responseMessage;
		            if (resultCode != 200) {
			        	db.close();
			        	return("");
		            }
		     		for (ListSyncClient.ListItem item : list) {
		     			db.insertListItem(new FoodLoggerDatabase.ListItem(listId, item.elementId, item.itemId, item.name, item.serving));
		     		}
		        }
	        	// Closes the database opened for the item step or, when that step was skipped, the
	        	// one opened at the start.
	        	db.close();
			}
			return "";
		}

		protected void onPostExecute(String result) {
			busy = false;
			if (resultCode == 200) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
		        alertDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);			        		
			}
        }

        /**
         * Uses the same wait text as AddToListTask, since both tasks end by writing the item into
         * a list.
         */
        protected void onPreExecute() {
    		busy = true;
    		progressMessage = getString(R.string.wait_dialog_schreibe_in_liste);
    		progressDialog = new ProgressDialog(getActivity());
    		progressDialog.setMessage(progressMessage);
    	    progressDialog.setCancelable(false);
    	    progressDialog.setIndeterminate(true);
    		progressDialog.show();
        }
	}
}
