/*
 * Lets the user search a remote product catalogue by typed text or a scanned barcode, lists the
 * hits and opens a details screen for a tapped entry. A search can start from the search button,
 * the keyboard's search action or a scan result. Each of these URL-encodes the text and starts a
 * SearchTask only when searchRunning is false. SearchTask fetches into searchResults in the
 * background, then either fills the list through populateList or shows an error dialog. Because
 * the instance is retained, searchResults survives a view rebuild and onCreateView refills the
 * list through uiHandler. A progress dialog dismissed in onDetach is flagged in dialogPending and
 * shown again in onActivityCreated while the search is still running.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import de.garmenia.foodlogger.ProductSearchLoader.ProductSearchItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class FoodSearchFragment extends Fragment {
	
	public boolean loading = false;
	
	/**
	 * Set to the wait text in onPreExecute and reused as the message when onActivityCreated
	 * recreates the progress dialog after the fragment reattaches.
	 */
	public String dialogMessage = "";
	
	/**
	 * Title for the recreated progress dialog; nothing in this class assigns it, so it keeps
	 * whatever value it was given.
	 */
	public String dialogTitle = "";

	/**
	 * Holds the most recent error or help dialog so that onPause can dismiss it.
	 */
	private AlertDialog alertDialog; 
	private ProgressDialog progressDialog;
	private View rootView;
	/**
	 * Null until a search has returned results, or after an empty scan result clears it;
	 * populateList then shows an empty list. The instance is retained, so the list outlives view
	 * rebuilds.
	 */
	private List<ProductSearchItem> searchResults;
	/**
	 * After any search trigger this holds the URL-encoded form, because it is appended directly to
	 * the request URL.
	 */
	private String searchText = "";
	// msg.arg1: 2 = search for the current text, 3 = fill the result list, 4 = focus the search field
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			// Reads the current text and clicks the search button, so the same encoding and
			// searchRunning guard as a manual search apply.
			case 2:
				EditText textbox = (EditText) rootView.findViewById(R.id.search_text);
				searchText = textbox.getText().toString();
				if (!searchText.equals("")) {
					ImageButton ib = (ImageButton) rootView.findViewById(R.id.search_button);
					ib.performClick();
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
				break;
			case 3:
				populateList();
				break;
			case 4:
				// The field is focused and fully selected only when the stored "autoselect_field"
				// value is "1"; the default "0" leaves focus alone.
				SharedPreferences prefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
				String auto_select = prefs.getString("autoselect_field", "0");
				if (auto_select.equals("1")) {
					EditText et = (EditText) rootView.findViewById(R.id.search_text);
					et.requestFocus();
					et.setSelection(0, et.getText().toString().length());
					InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Written by the background search; 200 means success, and any other value is passed to the
	 * error dialog along with responseMessage.
	 */
	private int responseCode = 0;
	private String responseMessage = "";
	/**
	 * True from onPreExecute until onSearchFinished; every search trigger checks it, so at most
	 * one SearchTask runs at a time.
	 */
	private boolean searchRunning = false;
	/**
	 * Set when onDetach hides a showing progress dialog, so that onActivityCreated knows to
	 * recreate it.
	 */
	private boolean dialogPending = false;
	private static String savedAutomode5;
	private static String savedAutomode6;
	/**
	 * Static and set in onCreate; appended to every search URL as the apikey parameter.
	 */
	private static String apiKey;
	
	/**
	 * The single parameter is the complete request URL. The returned string is always empty,
	 * because the results and status travel through the outer fields instead.
	 */
	private class SearchTask extends AsyncTask<String,Integer,String> {

		/**
		 * Runs on the background thread. When the connectivity check fails, the checker's status
		 * and message become the response and searchResults is left untouched. An IOException is
		 * only logged, but the loader's code and message are still copied.
		 */
		protected String search(String... urls) {
			ConnectionChecker cc = new ConnectionChecker();
			if (!cc.isOnline(getActivity())) {
				responseCode = cc.status;
				responseMessage = cc.message;
			} else {
        		ProductSearchLoader psl = new ProductSearchLoader();
        		try {
            		searchResults = psl.searchProducts(urls[0], getActivity());
        		} catch (IOException e) {
					e.printStackTrace();
        		}
        		responseCode = psl.responseCode;
        		responseMessage = psl.responseMessage;
			}
   			return "";
		}

		/**
		 * Runs on the UI thread. searchRunning is cleared before the outcome is checked, so a new
		 * search can start while an error dialog is showing.
		 */
		protected void onSearchFinished(String result) {
			if (progressDialog != null) {
        		progressDialog.dismiss();
        	}
			searchRunning = false;
        	if (responseCode == 200) {
        		populateList();
            } else {
            	if (progressDialog != null) {
            		progressDialog.dismiss();
            	}
            	ErrorDialogHelper edialog = new ErrorDialogHelper();
    			alertDialog = edialog.showError(getActivity(), responseCode, responseMessage);
            }
		}
		
		@Override
		protected String doInBackground(String... urls) {
			return search(urls);
		}

		@Override
		protected void onPostExecute(String result) {
			onSearchFinished(result);
		}

		@Override
		protected void onPreExecute() {
			// The guard is set on the UI thread before doInBackground starts, so a second tap
			// right after execute() already sees it.
			searchRunning = true;
			dialogMessage = getString(R.string.wait_dialog_suche_lebensmittel);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.wait_dialog_suche_lebensmittel));
			// The dialog cannot be cancelled, so it stays up until onSearchFinished or onDetach
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();		
		}
	}

	/**
	 * Maps each result to a FoodListItem. For example, name "Milk", variant "1.5%", kcal 47, carbs
	 * 4.8, protein 3.4 and fat 1.5 give "Milk, 1.5%" and "47 kcal   4.8 g KH   3.4 g EW   1.5 g
	 * Fett ". The list is found through the activity, so the fragment's view must already be
	 * attached.
	 */
	public void populateList() {
		if (searchResults != null) {
			FoodListItem[] food_list = new FoodListItem[searchResults.size()];
			int count = 0;
			ListView lv =  (ListView) getActivity().findViewById(R.id.listView1);
			for (ProductSearchItem item : searchResults) {
				String name = item.name + ", " + item.variant;
				String desc = item.producer;
				String n_data = item.kcal + " kcal   " + item.carbs
						+ " g KH   " + item.protein + " g EW   "
						+ item.fat + " g Fett ";
				long id = Long.valueOf(item.id);
				FoodListItem fli = new FoodListItem(id, name, desc, n_data);
				food_list[count] = fli;
				count++;
			}
			ProductSearchAdapter adapter = new ProductSearchAdapter(
					getActivity(), food_list);
			lv.setAdapter(adapter);
		} else {
			// With no results, an empty adapter replaces whatever list was shown before.
			ListView lv =  (ListView) getActivity().findViewById(R.id.listView1);
			FoodListItem[] food_list = new FoodListItem[0];
			ProductSearchAdapter adapter = new ProductSearchAdapter(getActivity(),
					food_list);
			lv.setAdapter(adapter);
		}			
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // The dialog is recreated only if the search that owned the hidden dialog has not finished
        // yet; otherwise onSearchFinished has already dealt with it.
        if (searchRunning && dialogPending) {
			progressDialog = ProgressDialog.show(getActivity(), dialogTitle, dialogMessage);
			dialogPending = false;
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("foodlogger", "requestCode = " + requestCode);
	     // Only request code 49374 is handled; all other results are just logged.
	     if (requestCode == 49374) {
		        // Make sure the request was successful
		        if (resultCode == getActivity().RESULT_OK) {
		            String result = data.getStringExtra("SCAN_RESULT");
		            // The raw scan text is shown in the field, while the encoded copy goes into
		            // searchText for the URL.
		            searchText = result;
					try {
						searchText = URLEncoder.encode(searchText, "utf-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					// An empty scan encodes to an empty string, which clears the results and
					// empties the list instead of searching.
					if (!searchText.equals("")) {
						EditText textbox = (EditText) rootView
								.findViewById(R.id.search_text);		
						textbox.setText(result);
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						if (!searchRunning) {
							new SearchTask().execute(ApiConfig.SEARCH_URL + "?apikey=" + apiKey
									+ "&lang=de&q=" + searchText);
						}
					} else {
						searchResults = null;
						populateList();
					}
		        } else if (resultCode == getActivity().RESULT_CANCELED) {
		            // Handle cancel
		    		EditText textbox = (EditText) rootView
							.findViewById(R.id.search_text);		
					textbox.setText("");
		        }
		     }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The instance, including searchResults and searchRunning, survives configuration changes,
		// which the list refill in onCreateView and the dialog restore rely on.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	 	SharedPreferences prefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
    	savedAutomode5 = NutritionPrefs.decodeValue(prefs.getString("automode5", ""));
    	savedAutomode6 = NutritionPrefs.decodeValue(prefs.getString("automode6", ""));
    	// The key comes from decoding an embedded value and is sent with every search request.
    	apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// menu_main is shared with other screens, so the menu is cleared first and then every item
		// except barcode scan and help is hidden.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(true);
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_product, container, false);
		ViewGroup product_list = (ViewGroup) rootView.findViewById(R.id.product_list);
		ImageButton search_btn = (ImageButton) rootView.findViewById(R.id.search_button);
		
		search_btn.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	try {
		    		EditText textbox =(EditText) rootView.findViewById(R.id.search_text);
		    		searchText = textbox.getText().toString();
					// Encoding happens before the empty check, so for example "whole milk" is sent
					// as "whole+milk".
					searchText = URLEncoder.encode(searchText, "utf-8");
			    	// Selecting the whole text lets the next input replace the old query.
			    	textbox.setSelection(0, textbox.getText().toString().length());
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	    		if (!searchText.equals("") && !searchRunning) {
	    			new SearchTask().execute(ApiConfig.SEARCH_URL + "?apikey=" + apiKey
	    					+ "&lang=de&q=" + searchText);
		    	} 
		    }
		});
		
		ImageButton clear_btn = (ImageButton) rootView.findViewById(R.id.clear_search);
		clear_btn.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	try {
		    		EditText textbox =(EditText) rootView.findViewById(R.id.search_text);
		    		searchText = "";
					// Clearing only resets the text and reopens the keyboard; the current result
					// list stays on screen.
					searchText = URLEncoder.encode(searchText, "utf-8");
					textbox.setText("");
					textbox.requestFocus();
					InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(textbox, InputMethodManager.SHOW_IMPLICIT);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    }
		});
		
		ListView lv = (ListView) rootView.findViewById(R.id.listView1);
		MarginLayoutParams p = (MarginLayoutParams) product_list.getLayoutParams();
		// setMargins takes pixels, so the top margin is 10 raw pixels whatever the screen density.
		p.setMargins(p.leftMargin, 10, p.rightMargin, p.bottomMargin);
		lv.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				EditText textbox = (EditText) rootView.findViewById(R.id.search_text);
				textbox.setSelection(textbox.getText().toString().length());
		    	FoodLoggerDatabase db;
			    long food_item_idfood;
				FoodListItem selected = (FoodListItem) parent.getAdapter().getItem(position);	
				food_item_idfood = selected.id;
				Bundle bundle = new Bundle();
				db = new FoodLoggerDatabase(getActivity());
				// The details screen is told to hide its favourite action when the product is
				// already stored as a favourite; the database is closed before the transaction
				// starts.
				if (db.hasFavorite(Long.toString(food_item_idfood))) {
					bundle.putBoolean("hide_fav_action", true);
				} else {
					bundle.putBoolean("hide_fav_action", false);
				}
				db.close();				
			    bundle.putLong("item_id", food_item_idfood);
			    bundle.putBoolean("called_from_search", true);
			    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			    FragmentTransaction ft = fragmentManager.beginTransaction();
			    // Putting the search on the back stack means Back returns here, and the retained
			    // searchResults refill the list.
			    ft.addToBackStack("favoriten_lebensmittel_details");
			    ProductDetailsFragment fragment = new ProductDetailsFragment();
			    fragment.setArguments(bundle);
			    ft.replace(R.id.content_frame, fragment, "Fragment_Lebensmittel_Details");
			    ft.commit();
		    }
		});
		// The refill is posted rather than called directly, so it runs after onCreateView returns
		// and the view is attached, which populateList needs for its lookup through the activity.
		if (searchResults != null) {
			Message msg = new Message();
			msg.arg1 = 3;
			uiHandler.sendMessage(msg);
		}
		EditText textbox = (EditText) rootView.findViewById(R.id.search_text);	
		textbox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		textbox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	try {
			    		EditText textbox =(EditText) rootView.findViewById(R.id.search_text);
			    		searchText = textbox.getText().toString();
						searchText = URLEncoder.encode(searchText, "utf-8");
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
						textbox.setSelection(0, textbox.getText().toString().length());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
		    		// The same encoding and guard as the button click apply here.
		    		if (!searchText.equals("") && !searchRunning) {
		    			new SearchTask().execute(ApiConfig.SEARCH_URL + "?apikey=" + apiKey
		    					+ "&lang=de&q=" + searchText);
			    	} 
				    // Any search action is reported as handled, even when nothing started, so the
				    // keyboard does not perform its default action.
				    handled = true;
				}
				return handled;
			}
		});
		// Always posted, but the handler moves focus only when the autoselect preference is on.
		Message msg = new Message();
		msg.arg1 = 4;
		uiHandler.sendMessage(msg);			
		
		return rootView;	
	}

	@Override
	public void onDetach() {
        // A showing dialog is hidden before the activity goes away and flagged so that
        // onActivityCreated can restore it.
        if (progressDialog != null && progressDialog.isShowing()) {
            	progressDialog.dismiss();
            	dialogPending = true;
        }
		super.onDetach();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_show_help:
			LinkHtmlDialog hd = new LinkHtmlDialog();
            alertDialog = hd.showLinkHtmlDialog(getActivity(), getString(R.string.help_titel),
            		getString(R.string.help_lebensmittel), getString(R.string.dialog_OK));
			handled = true;
			break;			
			
		case R.id.menu_pd_fragment_scan_barcode:
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The scanner is given the fragment registered under the tag "Fragment_Lebensmittel",
			// looked up through the activity's fragment manager.
			BarcodeScanner scanner = new BarcodeScanner(getActivity().getSupportFragmentManager().findFragmentByTag("Fragment_Lebensmittel"));
			scanner.start();
			handled = true;
			break;		
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // The error or help dialog is closed when the fragment pauses, so it does not outlive its
        // window.
        if (alertDialog != null && alertDialog.isShowing()) {
        	alertDialog.dismiss();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden whenever the screen comes back into view.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
    	// Stores the encoded query text, not the raw text from the field.
    	outState.putString("search_string", searchText);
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
}
