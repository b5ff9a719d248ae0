/*
 * Shows the user's food lists in an expandable list, with one group per list and one child per
 * item, and keeps a local database in step with a remote list service. Dialogs report back through
 * one Handler that switches on msg.arg1, and most of its cases start an AsyncTask. Each task sets
 * busy and shows a progress dialog, does its network and database work in doInBackground, and
 * leaves its outcome in the shared errorCode and errorMessage fields for onPostExecute to read.
 * Tasks that change lists then rebuild the in-memory lists from the database and bind a new
 * adapter. Long clicks pick a list or an item and swap the search box for an edit/delete action
 * menu; the checked indices track the highlighted child so that each listener can clear it first.
 */
package de.garmenia.foodlogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import de.garmenia.foodlogger.FoodLoggerDatabase.ListItem;
import de.garmenia.foodlogger.FoodLoggerDatabase.ShoppingList;
import de.garmenia.foodlogger.ListSyncClient.FoodList;

/**
 * onCreate retains this instance across configuration changes, so busy, lists, the selection
 * indices and a running task's link to this fragment outlive the views rebuilt in onCreateView.
 */
public class ListsFragment extends Fragment {

	// action menu modes
	private static final int NONE = 0;
	/**
	 * actionMode holds one of these three values, and the edit and delete buttons switch on it.
	 * GROUP_ACTIONS follows a long click on a list header.
	 */
	private static final int GROUP_ACTIONS = 1;
	/**
	 * Set by a long click on a list item, unless that click toggles the menu off.
	 */
	private static final int ELEMENT_ACTIONS = 2;

	// The views
	private ExpandableListView listView;
	/**
	 * Each task's onPreExecute replaces this. onDetach dismisses it and raises dialogPending, so
	 * that onActivityCreated can show a new one while a task is still busy.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Replaced by a new instance on every rebuild, not only notified, because lists may be a
	 * different ArrayList after LoadListsTask.
	 */
	private ListsAdapter adapter;
	/**
	 * Kept so that the add-list dialog it creates reports back with the code of the handler's
	 * list-creation case.
	 */
	private AddListDialog listDialog;
	/**
	 * Kept so that onPause can dismiss its dialog.
	 */
	private AddProductDialog productDialog;
	/**
	 * Shares toolbarFrame with searchGroup, and setActionMenuVisible shows only one of the two at
	 * a time.
	 */
	private LinearLayout actionMenu;
	private LinearLayout searchGroup;
	/**
	 * The most recent help or error dialog; onPause dismisses it if it is showing.
	 */
	private AlertDialog alertDialog;
	private FrameLayout toolbarFrame;
    
	/**
	 * Package-visible and kept for the click listeners, which look up the search field through it
	 * after onCreateView has returned.
	 */
	View rootView;
	
	/**
	 * Read from preferences in onCreateView; a missing value becomes "0".
	 */
	private String kjPerDay;

	/**
	 * Handler case 4 copies its id, name, nutrients and servings into the product dialog's input.
	 */
	private FoodInfoLoader.FoodInfo selectedFood;

	/**
	 * Re-shown by onActivityCreated after the activity is recreated; each task's onPreExecute sets
	 * it.
	 */
	public String progressMessage = "";
	public String progressTitle = "";
	/**
	 * Set when the local lists table is empty or the refresh item is chosen, and cleared after
	 * LoadListsTask stores a full sync.
	 */
	public boolean needsReload = false;
	/**
	 * Guards every task start. onPreExecute runs on the UI thread inside execute(), so busy is
	 * already true when the next if (!busy) check runs, and a second request made while a task
	 * runs is dropped, not queued.
	 */
	private boolean busy = false;
	/**
	 * True when a showing progress dialog was dismissed because the fragment detached while a task
	 * kept running.
	 */
	private boolean dialogPending = false;
	
	// indices of gruops and children
	private int selectedGroupIndex = -1;
	/**
	 * Child of the last long-clicked item, used with selectedGroupIndex by showProEditDialog.
	 */
	private int selectedChildIndex = -1;
	/**
	 * Group whose header carries the selected flag; -1 when none. Expanding or long-clicking a
	 * group clears the flag of the previous one.
	 */
	private int expandedGroupIndex = -1;
	/**
	 * checkedGroup and checkedChild locate the one child whose selected flag is true, and both are
	 * -1 when none. They hold 0 until onCreateView sets them to -1.
	 */
	private int checkedGroup;
	private int checkedChild;
	/**
	 * Child index of the previous long click. A second long click on the same child index while
	 * the menu is open hides the menu; the group index is not compared.
	 */
	private int lastChildIndex = -1;
	/**
	 * Static, so these three are shared by every instance. onCreateView sets them and every
	 * request URL or post call reads them.
	 */
	private static String apiKey;
	private static String userLogin;
	private static String userPassword;
	
	/**
	 * Backing data for the adapter, which keeps a reference to the same ArrayList. The rebuild
	 * methods clear it in place before refilling, while LoadListsTask assigns a new list.
	 */
	private ArrayList<ListSyncClient.FoodList> lists = null;
	/**
	 * The rebuild loops assign a fresh list for each group, so afterwards this holds the last
	 * group's items only; each group keeps its own list in FoodList.items.
	 */
	private ArrayList<ListSyncClient.ListItem> listItems = null;
	
	/**
	 * Sum of the serving values of the list whose add icon was tapped; unparsable servings count
	 * as zero.
	 */
	private float totalWeight = 0f;
	private int pendingCount = 0;
	private String statusText = "";
	
	/**
	 * Captured from the long-clicked row and read later by the delete and edit requests and by the
	 * tasks' database updates.
	 */
	private String selectedListId;
	private String selectedItemId;
	private String selectedItemName;
	private String selectedElementId;
	private String selectedServing;

	/**
	 * Set by handler cases 97 and 98 from the dialog result; EditListElementTask writes both into
	 * the local list after the server accepts the change.
	 */
	private String editedName;
	private String editedServings;
	private String selectedGroupName;
	
	// variables for the API requests
	private String queryParams;
	/**
	 * Request pieces assembled by the handler and the delete methods; AddToListTask and
	 * EditListElementTask also reassign these fields on their worker threads.
	 */
	private String postParams;
	private String energyText;
	private String editUrl;
	
	DiaryEntryDialog diaryAdder;
	/**
	 * Set by handler case 2; AddListToDiaryTask reads its percentage and timestamp for every item
	 * it posts.
	 */
	private DiaryEntryDialog.Entry pendingEntry = null;
	
	private int actionMode = NONE;
	
	/**
	 * Cleared by the clear-search button; the search itself reads the text field directly.
	 */
	private String searchQuery = "";

	/**
	 * Written on a worker thread in doInBackground and read in onPostExecute, where 200 counts as
	 * success. When the device is offline it holds ConnectionChecker's status.
	 */
	private int errorCode = 0;
	private String errorMessage = "";

	// one handler to rule them all : --]
	private final Handler messageHandler = new Handler() {

		// Dispatches on msg.arg1. obj carries a payload whose type depends on the case, and arg2
		// carries the servings count in cases 97 and 98. Codes not listed here are ignored.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {

			// timestamp & portionsize selection menu from the dialog
			case 1:
				// Case 1 comes back from the product dialog: the amount and timestamp picked there
				// go into the query string of the diary add URL.
				AddProductDialog.DiaryEntry entry = (AddProductDialog.DiaryEntry) msg.obj;
				String addUrl = ApiConfig.diaryBaseUrl + "add_item.xml?apikey=" + apiKey + "&item_id=" +
						entry.productId + "&custom_serving=" + entry.amount + "&timestamp=" + entry.timestamp;
				
				// Like every case here, the request is dropped and not retried when another task
				// is running.
				if (! busy ) {
					new AddDiaryItemTask().execute(addUrl);
				}
				break;

			// timestamp menu from the diary entry dialog
			case 2:
				// Stored before the busy check, so a dropped request still replaces the earlier
				// entry. AddListToDiaryTask takes its data from this field and selectedGroupIndex,
				// not from the execute argument.
				pendingEntry = (DiaryEntryDialog.Entry) msg.obj;
				if (! busy ) {
					new AddListToDiaryTask().execute("");
				}
				break;
	
			// add product dialog
			case 4:
				// create new product info
				AddProductDialog.ProductInfo productInfo = new AddProductDialog.ProductInfo();
				
				// fill the data
				productInfo.productId = selectedFood.id;
				// Case 4 opens the product dialog for selectedFood, so that field must be set
				// before this message arrives or the dereference throws.
				productInfo.productName = selectedFood.name;
				productInfo.productDetail = selectedFood.option;
				productInfo.unit = selectedFood.amountMeasuringSystem;
				// Neither the timestamp flag nor the day picker is offered; the timestamp below is
				// the current time in whole seconds.
				productInfo.useTimestampFlag = false;
				productInfo.showDayPickerFlag = false;
	
				// use internal time stamp
				productInfo.timestampSeconds = Long.toString( Calendar.getInstance().getTimeInMillis() / 1000L );
				
				// set the login data
				productInfo.userLogin = userLogin;
				productInfo.userPassword = userPassword;
				
				// Nutrient values and the base amount are passed as they are, so the dialog can
				// scale them to the amount the user enters.
				productInfo.kcal = selectedFood.energyKcal;
				productInfo.carbohydrates = selectedFood.carbohydrateGram;
				productInfo.protein = selectedFood.proteinGram;
				productInfo.fat = selectedFood.fatGram;
				// The default amount on the next statement parses energyText, which yields zero
				// when it cannot be parsed, and formats it with one decimal place.
				productInfo.baseAmount = selectedFood.amount;
				
				// correct default value
				productInfo.defaultAmount =
						NutritionPrefs.formatFloat(NutritionPrefs.parseFloatOrZero(energyText),1); 
				
				// add servings
				List<AddProductDialog.Serving> servingList = new ArrayList<AddProductDialog.Serving>();
				// Each loader serving becomes the dialog's Serving type, keeping only its name and
				// gram weight.
				for (FoodInfoLoader.Serving serving : selectedFood.servings)
					servingList.add(new AddProductDialog.Serving(serving.name, serving.weightGram));
	
				productInfo.servings = servingList;
				
				// messageHandler is passed on, so the dialog's result comes back as another
				// message to this same switch.
				productDialog = new AddProductDialog(ListsFragment.this.getActivity().getString(R.string.diary_entry_dialog_title));
				productDialog.show( getActivity(), productInfo, messageHandler);
				break;
				
			// add item to list dialog
			case 96 :
				// Case 96 carries the details of an entry. AddToListTask receives name, category,
				// unit, barcode and brand in that order as params[0] to params[4].
				EntryHolder.EntryDetails details = (EntryHolder.EntryDetails) msg.obj;
				Log.d("foodlogger", "Test Listen Auswahl : " + details.name + "  " + details.unit + "   " + details.brand );
				if (! busy ) {
					new AddToListTask().execute(details.name, details.category, details.unit, details.barcode, details.brand);
				}
				break;
				
			// edit quick list part 2
			case 97 :
				// Case 97 edits the list chosen by the last group long click: obj is the new name
				// and arg2 the servings count.
				editedName = (String) msg.obj;
				editedServings = msg.arg2+"";
				
				editUrl = ApiConfig.listBaseUrl + "list_edit_" + selectedListId + ".xml";
				queryParams = "?apikey=" + apiKey + "&lang=de";
				// Uri.encode percent-encodes the name as UTF-8, so "Mein Brot" is sent as
				// "Mein%20Brot" and cannot break the ampersand-separated body.
				postParams = "&name=" + Uri.encode(editedName) + "&numberofservings=" + msg.arg2;
			
				if (! busy ) {
					// EditListElementTask receives URL, body and query string in that order.
					new EditListElementTask().execute( editUrl, postParams, queryParams);
				}
				break;

			// create quick list part 2
			case 98 :
				// Case 98 creates a new list; it takes the same inputs as case 97 but posts to the
				// add endpoint.
				editedName = (String) msg.obj;
				editedServings = msg.arg2+"";
				
				editUrl = ApiConfig.listBaseUrl + "list_add.xml";
				queryParams = "?apikey=" + apiKey + "&lang=de";
				postParams = "&name=" + Uri.encode(editedName) + "&numberofservings=" + msg.arg2;
			
				if (! busy ) {
					new AddListTask().execute( editUrl, postParams, queryParams);
				}
				break;
				
			}
			
		}

	};

	/**
	 * A public no-argument constructor lets the framework re-create the fragment.
	 */
	public ListsFragment() { }

	// show the progress dialog again if a task is still running
	public void onActivityCreated(Bundle savedInstanceState) {
		// Because the instance is retained, a task can still be busy when the activity is
		// recreated; a new progress dialog is shown with the saved title and message, and it is
		// shown once per detach.
		super.onActivityCreated(savedInstanceState);
		if (busy == true && dialogPending == true) {
			progressDialog = ProgressDialog.show(getActivity(),
					progressTitle, progressMessage);
			dialogPending = false;
		}
	}

	/**
	 * Every menu item first clears the highlighted child and hides the action menu, then the item
	 * itself is handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// reset selection
		if (checkedGroup >= 0 && checkedChild >= 0) {
			Log.d("foodlogger", "checkedGroup = " + checkedGroup + "    checkedItem = "+ checkedChild);
			// Assumes the checked indices still point into lists; every path that rebuilds lists
			// resets them to -1.
			lists.get(checkedGroup).items.get(checkedChild).selected = false;
			checkedGroup = -1;
			checkedChild = -1;
			listView.invalidateViews();
		}
		if (actionMenu.getVisibility() == View.VISIBLE) {
			setActionMenuVisible(false,NONE);
		}
		switch (item.getItemId()) {
		// handle button activities
        case R.id.menu_listen_fragment_refresh:
			// needsReload is raised even when a task is running and the reload is skipped.
			needsReload = true;
			if (! busy ) {
				new LoadListsTask().execute("");
			}
			return true;
        case R.id.menu_listen_fragment_add_list:
    		// The add-list dialog opens with an empty name and one serving. Its result arrives as
    		// handler case 98, which starts AddListTask.
    		AddListDialog.ListInput addListInput = new AddListDialog.ListInput();
    		addListInput.listName = "";
    		addListInput.servings = "1";
    		listDialog = new AddListDialog();
    		listDialog.show(98, getActivity(), addListInput,
    				getString(R.string.dialog_add_list_title),
    				getString(R.string.dialog_add_list_subtitle), messageHandler);
            return true;
        case R.id.menu_show_help :
        	// Kept in alertDialog so that onPause can close it.
        	alertDialog = (new LinkHtmlDialog()).showLinkHtmlDialog(getActivity(),getString(R.string.help_titel),
    				getString(R.string.help_listen),getString(R.string.dialog_OK));
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// The help, diary-entry and product dialogs are closed on pause; the progress dialog is
		// handled in onDetach instead.
		super.onPause();
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (diaryAdder != null && diaryAdder.dialog != null && diaryAdder.dialog.isShowing()) {
			diaryAdder.dialog.dismiss();
		}
		if (productDialog != null && productDialog.dialog != null && productDialog.dialog.isShowing()) {
			productDialog.dialog.dismiss();
		}
	}

	// show the correct menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The main menu is shared with other screens, so it is cleared, re-inflated, and every
		// item except refresh, add list and help is hidden.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(true);
        menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(true);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_lists, container, false);
		
		// An empty preference value is treated like a missing one and becomes "0".
		SharedPreferences prefs = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		// The preferences file holds the daily energy value and the stored credentials.
		kjPerDay = prefs.getString("fddb_kj_per_day", "0");
		if (kjPerDay.equals("")) kjPerDay = "0";

		// the shared preferences to read the credentials
		userLogin = NutritionPrefs.decodeValue(prefs.getString("automode5", ""));
		// The login and password are stored encoded and are decoded on each view creation.
		userPassword = NutritionPrefs.decodeValue(prefs.getString("automode6", ""));
		// The API key is also decoded from a fixed string here, and because it is static every
		// task sees the same value.
		apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
		
		// Fresh empty lists on every view creation; the adapter is bound to these until the first
		// rebuild.
		lists = new ArrayList<ListSyncClient.FoodList>();
		listItems = new ArrayList<ListSyncClient.ListItem>();
		actionMenu = (LinearLayout) rootView.findViewById(R.id.list_action_menu);
		toolbarFrame = (FrameLayout) rootView.findViewById(R.id.list_toolbar_frame);
		searchGroup = (LinearLayout) rootView.findViewById(R.id.lists_search_group);
		// The screen starts in search mode, with the action menu hidden and a transparent toolbar.
		actionMenu.setVisibility(View.GONE);
		toolbarFrame.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.transparent));
        searchGroup.setVisibility(View.VISIBLE);
		actionMode = NONE;
		
		checkedGroup = -1;
		checkedChild = -1;
		
		listView = (ExpandableListView) rootView.findViewById(R.id.ml_eigene_listen_view);

		adapter = new ListsAdapter(getActivity(), lists);
		listView.setAdapter(adapter);
		
		// Single choice lets setItemChecked mark one row at a time.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Log.d("foodlogger", "Main List Item selected");
				// Returning false leaves the default expand and collapse handling in place after
				// the row is checked.
				parent.setItemChecked(groupPosition, true);
				return false;
			}
		});
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean flag = false;
				// The id is a packed position, which encodes whether a group header or a child was
				// pressed along with its indices.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					int groupPos = ExpandableListView.getPackedPositionGroup(id);
					setActionMenuVisible(true,GROUP_ACTIONS);
					// The list id, name and servings are saved for the edit, delete and
					// edit-dialog paths that the action menu may start.
					selectedListId = lists.get(groupPos).listId;
					selectedGroupName = lists.get(groupPos).name;
					editedServings = lists.get(groupPos).servings;
					if (checkedGroup >= 0 && checkedChild >= 0) {
						Log.d("foodlogger", "checkedGroup = " + checkedGroup + "    checkedItem = "+ checkedChild);
						lists.get(checkedGroup).items.get(checkedChild).selected = false;
						checkedGroup = -1;
						checkedChild = -1;
					}
					// The selected flag on FoodList drives the highlighted header colours in
					// getGroupView.
					lists.get(groupPos).selected = true;
					checkedGroup = groupPos;
					// Only one header stays highlighted: the previously highlighted group loses
					// its flag unless it is the same group.
					if (expandedGroupIndex >= 0 && expandedGroupIndex != groupPos) {
						lists.get(expandedGroupIndex).selected = false;
					}
					expandedGroupIndex = groupPos;
					listView.invalidateViews();
					// Returning true consumes the long press, so no ordinary click follows it.
					flag = true;
				} else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					//1. deselect selected
					if (checkedGroup >= 0 && checkedChild >= 0) {
						Log.d("foodlogger", "checkedGroup = " + checkedGroup + "    checkedItem = "+ checkedChild);
						lists.get(checkedGroup).items.get(checkedChild).selected = false;
						checkedGroup = -1;
						checkedChild = -1;
					}
					// The child and group indices are unpacked from the same packed position and
					// used to read the item's ids, name and serving.
					selectedChildIndex = ExpandableListView.getPackedPositionChild(id);
					selectedGroupIndex = ExpandableListView.getPackedPositionGroup(id);
					selectedItemId = lists.get(selectedGroupIndex).items.get(selectedChildIndex).itemId;
					selectedElementId = lists.get(selectedGroupIndex).items.get(selectedChildIndex).elementId;
					selectedItemName = lists.get(selectedGroupIndex).items.get(selectedChildIndex).name;
					selectedListId = lists.get(selectedGroupIndex).listId;
					selectedServing = lists.get(selectedGroupIndex).items.get(selectedChildIndex).serving;
					//2. show or hide actionmenu
					if (actionMenu.getVisibility() == View.VISIBLE && lastChildIndex == selectedChildIndex) {
						// Second long click on the same child index while the menu is open: the
						// menu closes and the item loses its highlight. The checked indices were
						// already reset above.
						setActionMenuVisible(false,NONE);
						lists.get(selectedGroupIndex).items.get(selectedChildIndex).selected = false;
					} else {
						// Otherwise the element menu opens and this child becomes the checked one.
						setActionMenuVisible(true,ELEMENT_ACTIONS);
						lists.get(selectedGroupIndex).items.get(selectedChildIndex).selected = true;
						checkedGroup = selectedGroupIndex;
						checkedChild = selectedChildIndex;
					}
					lastChildIndex = selectedChildIndex;
					listView.invalidateViews();
					flag = true;
				}
				return flag;
			}
		});
		
		listView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// A tap on a child only clears the highlight and the menu; it opens nothing.
				Log.d("foodlogger", "Child item selected");
				
				// 1. clear selection
				if (checkedGroup >= 0 && checkedChild >= 0) {
					Log.d("foodlogger", "checkedGroup = " + checkedGroup + "    checkedItem = "+ checkedChild);
					lists.get(checkedGroup).items.get(checkedChild).selected = false;
					checkedGroup = -1;
					checkedChild = -1;
					listView.invalidateViews();
				}
				// 2. hide action menu
				if (actionMenu.getVisibility() == View.VISIBLE) {
					setActionMenuVisible(false,NONE);
					// The tap is consumed only when it closed an open menu; otherwise it is passed
					// on to the list.
					return true;
				}
				return false;
			}
		});
		
		listView.setOnGroupExpandListener( new OnGroupExpandListener() {
			  @Override
			  public void onGroupExpand(int groupPosition) {
				  // 1. collapse all other items, set others expanded to false
				  if (actionMenu.getVisibility() == View.VISIBLE) {
						// Expanding a group resets the menu and the highlighted child before the
						// group becomes the selected one.
						setActionMenuVisible(false,NONE);
				  }
				  if (checkedGroup >= 0 && checkedChild >= 0) {
					  Log.d("foodlogger", "checkedGroup = " + checkedGroup + "    checkedItem = "+ checkedChild);
					  lists.get(checkedGroup).items.get(checkedChild).selected = false;
					  checkedGroup = -1;
					  checkedChild = -1;
				  }
				  // Only one group stays open. collapseGroup runs the collapse listener right
				  // away, which sets selectedGroupIndex to -1, and the next statement then
				  // overwrites it.
				  if (groupPosition != selectedGroupIndex && selectedGroupIndex != -1) {
					  listView.collapseGroup(selectedGroupIndex);
				  }
				  selectedGroupIndex = groupPosition;
				  lists.get(selectedGroupIndex).selected = true;
				  if (expandedGroupIndex >= 0 && expandedGroupIndex != selectedGroupIndex) {
					  lists.get(expandedGroupIndex).selected = false;
				  }
				  expandedGroupIndex = selectedGroupIndex;
				  listView.invalidateViews();
			  }
		});
		
		listView.setOnGroupCollapseListener( new OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Collapsing leaves the header's selected flag as it is; only the child highlight
				// and the action menu are cleared.
				selectedGroupIndex = -1;
				//  1. close action menu, if shown
				if (checkedGroup >= 0 && checkedChild >= 0) {
					Log.d("foodlogger", "checkedGroup = " + checkedGroup + "    checkedItem = "+ checkedChild);
					lists.get(checkedGroup).items.get(checkedChild).selected = false;					
					checkedGroup = -1;
					checkedChild = -1;
				}
				if (actionMenu.getVisibility() == View.VISIBLE) {
					setActionMenuVisible(false,NONE);
				}
				listView.invalidateViews();
			}
		});
		
        // check if local database has lists, else load from server
		FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
		// A non-empty lists table is used as the local copy; an empty one starts a full download
		// from the server.
		long n = db.countRows("lists");
		if ( n > 0) {
			needsReload = false;
		} else {
			needsReload = true;
		}			
		if (needsReload ) {
			if (! busy ) {
				// When a task is already running, nothing is loaded and the list stays empty until
				// a refresh.
				new LoadListsTask().execute("");
			}
		} else {
			// load lists from local database
			ArrayList<FoodLoggerDatabase.ShoppingList> tempLists = new ArrayList<FoodLoggerDatabase.ShoppingList>();
			tempLists = db.getLists();
			ListSyncClient syncClient  = new ListSyncClient();
			lists.clear();
			listItems.clear();
			ArrayList<FoodLoggerDatabase.ListItem> tempItems = new ArrayList<FoodLoggerDatabase.ListItem>();
			for (ShoppingList l : tempLists) {
				// FoodList and ListItem are inner classes of ListSyncClient, so a client instance
				// is needed to create them.
				lists.add(syncClient.new FoodList(l.name,l.uid,l.timestamp,l.numServings));
			}
	        for (FoodList fl : lists) {
	        	tempItems = db.getListItems(fl.listId);
	        	// Each FoodList gets a new items list; reusing one list would give every group the
	        	// same items.
	        	listItems = new ArrayList<ListSyncClient.ListItem>();
	        	for (ListItem item : tempItems) {
	        		ListSyncClient.ListItem listItem = syncClient.new ListItem(item.name,item.itemUid,item.itemId,item.serving);
	        		listItems.add(listItem);
	        	}
	        	fl.items = listItems;
	        }
		}
		// The database is opened per use and closed before the view is returned.
		db.close();
		
		View editButton = rootView.findViewById(R.id.list_action_edit);
		View deleteButton = rootView.findViewById(R.id.list_action_delete);
		
		// Edit on a list shows the informational dialog only. Edit on an item shows it too and
		// clears the item's highlight. The menu is hidden afterwards in both cases.
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				switch (actionMode) {
				case GROUP_ACTIONS:
					showProOnlyDialog();
					break;
				case ELEMENT_ACTIONS:
					showProEditDialog();
					break;
				case NONE:
					break;
				}
				setActionMenuVisible(false,NONE);
			}
		});

		// Delete starts the matching server request for the list or item picked by the last long
		// click, then hides the menu.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				switch (actionMode) {
				case GROUP_ACTIONS:
					deleteList();
					break;
				case ELEMENT_ACTIONS:
					deleteListElement();
					break;
				case NONE:
					break;
				}
				setActionMenuVisible(false,NONE);
			}
		});

		
		// Clearing the search empties the field, gives it focus and rebuilds the view from all
		// stored lists.
		ImageButton emptySearchButton = (ImageButton) rootView.findViewById(R.id.lists_clear_search);
		emptySearchButton.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
				try {
					EditText searchText = (EditText) rootView.findViewById(R.id.lists_search_text);
					searchQuery = "";
					searchQuery = URLEncoder.encode(searchQuery, "utf-8");
					searchText.setText("");
					searchText.requestFocus();
					ArrayList<ShoppingList> tempLists = new ArrayList<ShoppingList>();
					tempLists = db.getLists();
					showLists(tempLists);
				} 
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				db.close();
			}
		});
		
		
		
		EditText searchText = (EditText) rootView.findViewById(R.id.lists_search_text);
		// Each text change resets the selection indices and rebuilds from either the matching
		// lists or all lists, depending on whether the text is empty. The matching itself is done
		// in FoodLoggerDatabase.searchLists.
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String searchText = s.toString();
				expandedGroupIndex = -1;
				lastChildIndex = -1;
				selectedGroupIndex = -1;
				selectedChildIndex = -1;
				if (! searchText.equals("")) {
					// show only the matching lists
					FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
					ArrayList<ShoppingList> tempLists = new ArrayList<ShoppingList>();
					tempLists = db.searchLists(searchText);
					db.close();
					showLists(tempLists);
				} else {
					// show all lists
					FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
					ArrayList<ShoppingList> tempLists = new ArrayList<ShoppingList>();
					tempLists = db.getLists();
					db.close();
					showLists(tempLists);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});	
		return rootView;
	}

	// pass the refreshed list version to the list view
	void showLists(ArrayList<ShoppingList> results) {
		// Rebuilds the view from the given database lists: the rows are converted to sync-client
		// objects, each list's items are loaded, the highlight indices are reset and a new adapter
		// is bound. selectedGroupIndex is left unchanged.
		FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
		
		ArrayList<FoodLoggerDatabase.ListItem> tempItems = new ArrayList<FoodLoggerDatabase.ListItem>();
		
		ListSyncClient syncClient  = new ListSyncClient();
		lists.clear();
		listItems.clear();
		// The rebuilt rows carry no selected flags, so the indices that pointed at highlighted
		// rows are reset with them.
		checkedGroup = checkedChild = expandedGroupIndex = -1;
		
		for (ShoppingList l : results) {
			lists.add(syncClient.new FoodList(l.name,l.uid,l.timestamp,l.numServings));
		}
        for (FoodList fl : lists) {
        	tempItems = db.getListItems(fl.listId);
        	listItems = new ArrayList<ListSyncClient.ListItem>();
        	for (ListItem item : tempItems) {
        		ListSyncClient.ListItem listItem = syncClient.new ListItem(item.name,item.itemUid,item.itemId,item.serving);
        		listItems.add(listItem);
        	}
        	fl.items = listItems;
        }
        
        // A new adapter is created because lists was cleared in place and the old adapter would
        // otherwise keep stale positions.
        adapter = new ListsAdapter(getActivity(), lists);
        listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

        db.close();
	
	}
	
	
	/**
	 * Shows the informational dialog from the string resources with a plain OK button.
	 */
	public void showProOnlyDialog() {
		HtmlDialog confirmDialog = new HtmlDialog();
		String title = getString(R.string.dialog_pro_version_only_title);
		String message = getString(R.string.dialog_pro_version_only_text);
		String closeLabel = "OK";
		confirmDialog.showHtmlDialog(getActivity(), title, message, closeLabel);
	}
	
	// delete the selected list on the server and in the local database
	public void deleteList() {
		// The list id is part of the URL path; DeleteListTask also gets the id separately to
		// remove the local copy.
		String deleteUrl = ApiConfig.listBaseUrl + "list_delete_" + selectedListId + ".xml?apikey=" + apiKey;
	
		if (! busy ) {
			new DeleteListTask().execute(deleteUrl, selectedListId);
		}
		// Runs even when the task was skipped because another one was busy.
		expandedGroupIndex = -1;
	}

	// delete the selected list element on the server and in the local database
	public void deleteListElement() {
		// The element id goes in the URL path and the request is posted with an empty body.
		String deleteUrl = ApiConfig.listBaseUrl + "listelement_delete_" + selectedElementId + ".xml";
		queryParams = "?apikey=" + apiKey;
		postParams = "";
		
		if (! busy ) {
			new DeleteListElementTask().execute(deleteUrl, postParams, queryParams);
		}
		// Reset so that the next long click on any child opens the menu again.
		lastChildIndex = -1;
	}

	public void showProEditDialog() {
		HtmlDialog confirmDialog = new HtmlDialog();
		String title = getString(R.string.dialog_pro_version_only_title);
		String message = getString(R.string.dialog_pro_version_only_text);
		String closeLabel = "OK";
		confirmDialog.showHtmlDialog(getActivity(), title, message, closeLabel);
		// Relies on selectedGroupIndex and selectedChildIndex from the latest child long click,
		// which is the only way to reach ELEMENT_ACTIONS.
		lists.get(selectedGroupIndex).items.get(selectedChildIndex).selected = false;
		listView.invalidateViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the running AsyncTasks' reference to this fragment valid
		// when the activity is recreated.
		setRetainInstance(true);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDetach() {
		// dismiss dialog
		if (progressDialog != null && progressDialog.isShowing()) {
			// The dismissed dialog is flagged as pending so onActivityCreated can show it again if
			// the task is still busy.
			progressDialog.dismiss();
			dialogPending = true;
		}
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved; the state lives in the retained instance.
		super.onSaveInstanceState(outState);
	}	

	/**
	 * The action menu and the search group take turns in the toolbar frame, so exactly one of them
	 * is visible. mode becomes actionMode, which the edit and delete buttons read.
	 */
	public void setActionMenuVisible(Boolean visible, int mode) {
		// visible is a boxed Boolean and is unboxed here, so a null argument would throw; all
		// calls here pass literals.
		if (visible) {
			actionMenu.setVisibility(View.VISIBLE);
			searchGroup.setVisibility(View.GONE);
			// The toolbar background comes from the theme attribute while the menu is visible and
			// is transparent otherwise.
			toolbarFrame.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.toolbarBackground));
		} else {
			actionMenu.setVisibility(View.GONE);
			toolbarFrame.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.transparent));
			searchGroup.setVisibility(View.VISIBLE);
		}
		actionMode = mode;
	}

	/**
	 * Adapts a list of FoodList groups to the expandable view, using positions as ids. It colours
	 * rows from each object's selected flag, and the header's add icon opens the diary-entry
	 * dialog for that list.
	 */
	public class ListsAdapter extends BaseExpandableListAdapter {

		private int expandedGroupIndex = -1;

		private Context context;

		private ArrayList<ListSyncClient.FoodList> groups;
		/**
		 * Reused for each header to resolve the tint colour of the add icon.
		 */
		TypedValue typedValue;
		Resources.Theme theme;


		public ListsAdapter(Context context, ArrayList<ListSyncClient.FoodList> groups) {
			this.context = context;
			this.groups = groups;
			typedValue = new TypedValue();
			theme = context.getTheme();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child comes from the group's getItems, so a group whose items list is null would
			// throw here and in getChildrenCount.
			return groups.get(groupPosition).getItems().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child id is just its position within the group.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ListSyncClient.ListItem listItem = (ListSyncClient.ListItem) getChild(groupPosition, childPosition);

			// we need to reuse every view
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the root's layout parameters from the XML are
				// not applied.
				convertView = infalInflater.inflate(R.layout.own_lists_row, null);
			}

			TextView listNameText = (TextView) convertView.findViewById(R.id.ml_item_name);
			listNameText.setText(listItem.name);
			listNameText.setTypeface(null, Typeface.BOLD);
			TextView listMengeText = (TextView) convertView.findViewById(R.id.ml_item_menge);
			// The serving is shown as stored, followed by a fixed unit label.
			listMengeText.setText(listItem.serving + " g oder ml");
			
			// Highlighted rows take the theme's selected background and text colours for both the
			// name and the serving.
			if (listItem.selected) {
				convertView.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSubSelectedBackgroundColor));
				listNameText.setTextColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSubSelectedTextColor));
				listMengeText.setTextColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSubSelectedTextColor));
			} else {
				convertView.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSubBackgroundColor));
				listNameText.setTextColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSubTextColor));
				listMengeText.setTextColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSubTextColor));
			}

			ImageView addListItem =(ImageView) convertView.findViewById(R.id.list_add_item);
			addListItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// no action
				}
			});
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			return groups.get(groupPosition).getItems().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			ListSyncClient.FoodList fl = (ListSyncClient.FoodList) getGroup(groupPosition);

			// we need to reuse every view
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.own_lists_group, null);
			}
			
			TextView listNameText = (TextView) convertView.findViewById(R.id.ml_cat_name);
			// The header shows the name followed by the servings count in parentheses, for example
			// "Brot  (2)".
			listNameText.setText(fl.getName() + "  (" + fl.servings + ")");
			
			ImageView addGroup =(ImageView) convertView.findViewById(R.id.listAddGroup);
			
			if (fl.selected) {
				convertView.setBackgroundColor(NutritionPrefs.resolveThemeColor(getActivity(),R.attr.listViewSelectedBackground));
				listNameText.setTextColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewSelectedTextColor));
				listNameText.setTypeface(null,Typeface.BOLD);
				// With resolveRefs true, typedValue.data holds the colour itself, which is then
				// used as the icon's tint.
				theme.resolveAttribute(R.attr.listViewSelectedTextColor, typedValue, true);
				addGroup.setColorFilter(typedValue.data);
			} else
			{
				convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
				listNameText.setTextColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.listViewTextColor));
				listNameText.setTypeface(null,Typeface.NORMAL);
				theme.resolveAttribute(R.attr.listViewTextColor, typedValue, true);
				addGroup.setColorFilter(typedValue.data);
			}
			// The add icon selects and expands its group and collapses the previous one. If the
			// list has items, it opens the diary-entry dialog, whose result comes back as handler
			// case 2.
			addGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					listView.setSelection(groupPosition);
					listView.setItemChecked(groupPosition, true);
					listView.expandGroup(groupPosition);
					if (groupPosition != selectedGroupIndex) {
						listView.collapseGroup(selectedGroupIndex);
					}
					selectedGroupIndex = groupPosition;
					// An empty or missing item list stops here, after the group has been expanded
					// but before any dialog opens.
					if (lists.get(selectedGroupIndex).items == null || lists.get(selectedGroupIndex).items.size() == 0) { 
						return;
					}
					// first compute the total amount. 
					totalWeight = 0f;
					for ( ListSyncClient.ListItem item : lists.get(selectedGroupIndex).items) {
						totalWeight += NutritionPrefs.parseFloatOrZero(item.serving);
					}
					// show a menu to enter title date and serving size
					ListSyncClient.FoodList fl = (ListSyncClient.FoodList) getGroup(groupPosition);
					
					DiaryEntryDialog.EntryInfo newEntry = new DiaryEntryDialog.EntryInfo();
					Calendar calendar = Calendar.getInstance();
					
					newEntry.title = fl.getName();
					// The timestamp is the current time in whole seconds since the epoch, as the
					// diary requests expect.
					newEntry.timestamp = Long.toString(calendar.getTimeInMillis()/1000L);
					// The login data travel in the entry's itemId and itemKey fields.
					newEntry.itemId = userLogin;
					newEntry.itemKey = userPassword;
					newEntry.servings = lists.get(selectedGroupIndex).servings;
					// The total weight is formatted with zero decimal places by
					// formatFloatBlankZero.
					newEntry.weight = NutritionPrefs.formatFloatBlankZero(totalWeight,0);
					diaryAdder = new DiaryEntryDialog();
					diaryAdder.show( getActivity(), newEntry, messageHandler);
				}
			});

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Reports stable ids although ids are positions, so an id is tied to a row only until
			// the adapter is replaced.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}


	/**
	 * Sends the edit request for a list and, when the server answers 200, renames the local copy
	 * and updates its servings before rebuilding the view.
	 */
	private class EditListElementTask extends AsyncTask<String, Void, String> {

		String responseText = "";

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread inside execute(), so busy is already true when execute()
			// returns.
			busy = true;
			progressMessage = getString(R.string.wait_dialog_aendere_liste);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {

			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
				// When offline, the connection checker's status and message become the result and
				// no request is made.
				errorCode = cc.status;
				errorMessage = cc.message;
				
			} else {
				
				HttpPostClient httpPostClient = new HttpPostClient();
				
	            String queryUrl = ApiConfig.listBaseUrl + "listelement_add.xml";
	            queryParams = "?apikey=" + apiKey;
	            postParams = "&listid=" + params[0] + "&itemid=" + params[1] + "&custom_serving="+params[2];
	            // The request uses params as passed: params[0] is the URL, params[1] the post body
	            // and params[2] the query string, the order in which handler case 97 supplies
	            // them.
	            responseText = httpPostClient.postForBody(params[0], params[1], params[2], userLogin, userPassword,getActivity());
	            errorCode = httpPostClient.responseCode;
	            errorMessage = httpPostClient.responseMessage;
                if (errorCode == 200) {
    				// update database item
    				FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
    				// The local list is updated only if it exists; otherwise the reload simply
    				// shows the database as it is.
    				if (db.hasList(selectedListId)) {
    					ShoppingList list = db.getList(selectedListId);
    					list.setName(editedName);
    					list.setNumServings(editedServings);
    					db.updateList(list);
    				}
    				db.close();
                }
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			busy = false;
	            // On success the view is rebuilt from the database; on any other code the error
	            // dialog is shown.
	            if (errorCode == 200) {
	            	if (progressDialog != null) progressDialog.dismiss();
	    			reloadFromDatabase();
	            } else {
	            	if (progressDialog != null) progressDialog.dismiss();
	            	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
	            }
			
		} 
	}


	/**
	 * Posts an add request, and after a 200 a delete request for the element given by params[1].
	 * After both succeed, it replaces the local items of list params[0] with those fetched from
	 * the server and rebuilds the view.
	 */
	public class AddToListTask extends AsyncTask<String, Void, String> {

		String responseText = "";

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.wait_dialog_schreibe_in_liste);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {

			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
				errorCode = cc.status;
				errorMessage = cc.message;
				
			} else {
				
				String queryUrl = ApiConfig.listBaseUrl + "listelement_add.xml";
                queryParams = "?apikey=" + apiKey;
                // The add request puts params[0] in listid, params[2] in itemid and params[4] in
                // custom_serving.
                postParams = "&listid=" + params[0] + "&itemid=" + params[2] + "&custom_serving=" +params[4];
                HttpPostClient httpPostClient = new HttpPostClient();
                responseText = httpPostClient.postForBody(queryUrl, postParams, queryParams, userLogin, userPassword,getActivity());
                errorCode = httpPostClient.responseCode;
                errorMessage = httpPostClient.responseMessage;
                // delete element from list
                if (errorCode == 200) {
                	// Runs only when the add returned 200, and then overwrites errorCode with the
                	// delete's own status.
                	String deleteUrl = ApiConfig.listBaseUrl + "listelement_delete_" + params[1] + ".xml";
                	queryParams = "?apikey=" + apiKey;
                	postParams = "";
                	HttpPostClient deleteClient = new HttpPostClient();
            	    responseText = deleteClient.postForBody(deleteUrl, postParams, queryParams, userLogin, userPassword,getActivity());
            	    errorCode = deleteClient.responseCode;
            	    errorMessage = deleteClient.responseMessage;
                }
                if (errorCode == 200) {
	                FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
                
	                String listId = params[0];
					// Every local item of the list is removed before the fetch, so that the fresh
					// copy does not duplicate rows.
					if ( db.hasList(listId)) {
						ArrayList<FoodLoggerDatabase.ListItem> items = new ArrayList<FoodLoggerDatabase.ListItem>();
						items = db.getListItems(listId);
						for (FoodLoggerDatabase.ListItem item : items) {
							db.deleteListItemByItem(listId, item.itemUid);
						}
					}
					
					// reload list items from server
					String itemUrl = ApiConfig.listBaseUrl + "id_" + listId + ".xml?apikey=" + apiKey + "&lang=de";
					ArrayList<ListSyncClient.ListItem> listItems = new ArrayList<ListSyncClient.ListItem>();
					ListSyncClient syncClient;
					syncClient = new ListSyncClient();
					try {
						// An IOException is logged only; errorCode then comes from the client's
						// response code.
						listItems = syncClient.fetchItems(itemUrl, userLogin, userPassword,getActivity());
					} catch (IOException e) {
						e.printStackTrace();
					}
					errorCode = syncClient.responseCode;
					errorMessage = syncClient.responseMessage;
					// When the fetch fails, the items deleted above stay deleted until a later
					// successful reload.
					if (errorCode != 200) {
						db.close();
						return "";
					}
					// insert list items into the local database
					for (ListSyncClient.ListItem item : listItems) {
						// Each fetched item is stored with its element id, item id, name and
						// serving under the list id.
						db.insertListItem(new FoodLoggerDatabase.ListItem(listId, item.elementId, item.itemId, item.name, item.serving));
					}
					db.close();
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			busy = false;
            if (errorCode == 200) {
            	if (progressDialog != null) progressDialog.dismiss();
            	reloadFromDatabase();
        		// reloadFromDatabase leaves selectedGroupIndex unchanged, so the group that was
        		// open is selected and expanded again.
        		listView.setSelectedGroup(selectedGroupIndex);
        		listView.setSelection(selectedGroupIndex);
        		listView.setItemChecked(selectedGroupIndex,true);
        		listView.expandGroup(selectedGroupIndex);
            } else {
            	if (progressDialog != null) progressDialog.dismiss();
            	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
            }
			
		}
	}


	/**
	 * Rebuilds the whole view from every stored list and its items. It also clears the highlight
	 * indices and binds a new adapter, and it runs on the UI thread from the tasks' onPostExecute.
	 */
	public void reloadFromDatabase() {
		FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
		
		ArrayList<ShoppingList> dbLists = new ArrayList<ShoppingList>();
		dbLists = db.getLists();
		ListSyncClient syncClient = new ListSyncClient();
		lists.clear();
		listItems.clear();
		// The rebuilt rows carry no selected flags, so the indices that pointed at highlighted
		// rows are reset with them.
		checkedGroup = checkedChild = expandedGroupIndex = -1;
		ArrayList<FoodLoggerDatabase.ListItem> tempItems = new ArrayList<FoodLoggerDatabase.ListItem>();
		for (ShoppingList l : dbLists) {
			lists.add(syncClient.new FoodList(l.name,l.uid,l.timestamp,l.numServings));
		}
		for (FoodList fl : lists) {
        	tempItems = db.getListItems(fl.listId);
        	listItems = new ArrayList<ListSyncClient.ListItem>();
        	for (ListItem item : tempItems) {
        		ListSyncClient.ListItem listItem = syncClient.new ListItem(item.name,item.itemUid,item.itemId,item.serving);
        		listItems.add(listItem);
        	}
        	fl.items = listItems;
        }
		adapter = new ListsAdapter(getActivity(), lists);
        listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
        db.close();
		
	}
	

	/**
	 * Posts one diary entry per item of the list whose add icon was tapped. Each entry's serving
	 * is scaled by pendingEntry.percentage, and all entries share pendingEntry's timestamp.
	 */
	private class AddListToDiaryTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.add_liste_to_tagebuch);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {
			  ConnectionChecker cc = new ConnectionChecker();
        		// check in background because connection may be slow or not available
    		if (! (cc.isOnline(getActivity()))) {
        			errorCode = cc.status;
        			errorMessage = cc.message;
        		} else {
        		Float weight = 0f;
        		// selectedGroupIndex was set by the add icon's click just before the dialog
        		// opened.
        		for (ListSyncClient.ListItem item : lists.get(selectedGroupIndex).items) {
        			// For example, a serving of "200" and a percentage of 0.5 give 100.0, which
        			// formatFloat writes with four decimal places.
        			weight = NutritionPrefs.parseFloatOrZero(item.serving) * pendingEntry.percentage;
        			String servingSize = NutritionPrefs.formatFloat(weight, 4);
        			// The %d conversion accepts only integral types, so the timestamp must be an
        			// int or a long.
        			String timeStamp = String.format("%d", pendingEntry.timestamp);
        			String queryUrl = ApiConfig.diaryBaseUrl + "add_item.xml?apikey=" + apiKey + "&item_id=" +
        					item.itemId + "&custom_serving=" + servingSize + "&timestamp=" + timeStamp;
        	        HttpPostClient post = new HttpPostClient();
        	        post.postForStatus(queryUrl,userLogin,userPassword,getActivity());
        	        // errorCode is overwritten for each item, so onPostExecute sees only the
        	        // status of the last request. With no items nothing is posted and the previous
        	        // value stays.
        	        errorCode = post.responseCode;
        	        errorMessage = post.responseMessage;
        		}
        	}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) progressDialog.dismiss();
			busy = false;
			if (errorCode == 200) {
				// A successful run changes no list data; only a new adapter is bound over the
				// current lists.
				adapter = new ListsAdapter(getActivity(), lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
			}
		}
	}


	/**
	 * Posts a single, fully built diary URL, params[0] from handler case 1; only a failure shows a
	 * dialog.
	 */
	public class AddDiaryItemTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.wait_dialog_schreibe_tagebuch);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {
			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
	        		errorCode = cc.status;
	        		errorMessage = cc.message;
		        		
	        } else {
	        		HttpPostClient post =  new HttpPostClient();
	            post.postForStatus(params[0],userLogin,userPassword,getActivity());
	            errorCode = post.responseCode;
	            errorMessage = post.responseMessage;
	        }	
		return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) progressDialog.dismiss();
			busy = false;
		        if (errorCode != 200) {
		        	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
    		}
		}
	}

	/**
	 * Creates a list on the server, reads the new id from the XML reply, fetches that list and
	 * inserts it into the local database. onPostExecute then rebuilds the view.
	 */
	private class AddListTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.wait_dialog_schreibe_neue_liste);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {
			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
				errorCode = cc.status;
				errorMessage = cc.message;
				
			} else {
				FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());				
				
				HttpPostClient post = new HttpPostClient();
				// params are the add URL, the post body with name and servings, and the query
				// string, as built in handler case 98.
				String responseText = post.postForBody(params[0], params[1], params[2], userLogin, userPassword,getActivity());
				errorCode = post.responseCode;
				errorMessage = post.responseMessage;
				
				// An empty reply skips the parsing and the database write; errorCode then still
				// holds the post's status.
				if (! responseText.equals("")) {
					try {
						// extract the list id
						String id = parseInsertedId(responseText);
						// load the new list from the server
						String queryUrl = ApiConfig.listBaseUrl + "id_" + id + ".xml?apikey=" + apiKey +"&lang=de";
						ListSyncClient syncClient = new ListSyncClient();
						ListSyncClient.FoodList list = syncClient.fetchList(queryUrl, userLogin, userPassword,getActivity());
						errorCode = syncClient.responseCode;
						errorMessage = syncClient.responseMessage;
	
						// write the list to the database
						if (errorCode == 200) db.insertList(new FoodLoggerDatabase.ShoppingList(list.listId, list.name, list.lastModified, list.servings));
						db.close();
				        if (errorCode != 200) {
							db.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			busy = false;
	            if (errorCode == 200) {
	            	if (progressDialog != null) progressDialog.dismiss();
	            	reloadFromDatabase();
	            } else {
	            	if (progressDialog != null) progressDialog.dismiss();
	            	// When the create fails while exactly 50 lists are shown, errorCode is
	            	// replaced by 10001 before the error dialog is built.
	            	if (lists.size() == 50) {
                    	errorCode = 10001;
                    	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
	            	} else {
	                	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
	            	}
	            }
		} 
	}

	/**
	 * Precondition: the parser stands on the START_TAG of elementName. It reads one TEXT event,
	 * replaces the listed entity names with their characters and leaves the parser on the matching
	 * END_TAG, returning "" for an element with no text.
	 */
	private String readElementText(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
		String returnString = "";
		// Parser muss auf dem Startelement stehen
		parser.require(XmlPullParser.START_TAG, null, elementName);
		// For an element with no text, next() lands on END_TAG, so the text step is skipped and
		// the final require still passes.
		if (parser.next() == XmlPullParser.TEXT) { // geht zum Starttext
			returnString = parser.getText();
			// Each replace scans the whole string, so the order of the calls decides how nested
			// entities end up.
			returnString = returnString.replace("&uuml;", "\u00FC");
			returnString = returnString.replace("&auml;", "\u00E4");
			returnString = returnString.replace("&ouml;", "\u00F6");
			returnString = returnString.replace("&szlig;", "\u00DF");

			returnString = returnString.replace("&Auml;", "\u00C4");
			returnString = returnString.replace("&Ouml;", "\u00D6");
			returnString = returnString.replace("&Uuml;", "\u00DC");

			// The replacements run in this order. "&amp;" is turned into "&" after the umlaut
			// names but before "&quot;", "&lt;", "&gt;" and the accented names. So "&amp;lt;" ends
			// as "<", while "&amp;uuml;" ends as "&uuml;".
			returnString = returnString.replace("&amp;", "&");

			returnString = returnString.replace("&quot;", "\"");

			returnString = returnString.replace("&lt;", "<");

			returnString = returnString.replace("&gt;", ">");

			returnString = returnString.replace("&acute;", "'");
			returnString = returnString.replace("&agrave;", "\u00E0");
			returnString = returnString.replace("&aacute;", "\u00E1");
			returnString = returnString.replace("&acirc;", "\u00E2");
			returnString = returnString.replace("&atilde;", "\u00E3");
			returnString = returnString.replace("&aring;", "\u00E5");

			returnString = returnString.replace("&egrave;", "\u00E8");
			returnString = returnString.replace("&eacute;", "\u00E9");
			returnString = returnString.replace("&ecirc;", "\u00EA");

			returnString = returnString.replace("&igrave;", "\u00EC");
			returnString = returnString.replace("&iacute;", "\u00ED");
			returnString = returnString.replace("&icirc;", "\u00EE");

			returnString = returnString.replace("&ograve;", "\u00F2");
			returnString = returnString.replace("&oacute;", "\u00F3");
			returnString = returnString.replace("&ocirc;", "\u00F4");
			returnString = returnString.replace("&otilde;", "\u00F5");

			returnString = returnString.replace("&ugrave;", "\u00F9");
			returnString = returnString.replace("&uacute;", "\u00FA");
			returnString = returnString.replace("&ucirc;", "\u00FB");

			// The numeric apostrophe entity is handled last, after the named ones.
			returnString = returnString.replace("&#039;", "'");

			// nextTag throws if anything other than whitespace and an end tag follows the text,
			// for example a nested element.
			parser.nextTag(); // wechsel zum Endtag
		}

		parser.require(XmlPullParser.END_TAG, null, elementName);

		return returnString;
	}

	/**
	 * Scans the whole XML reply and returns the text of the last insertedid element, since each
	 * match overwrites id. A parse or read error is logged, and whatever was found before it, or
	 * "", is returned.
	 */
	public String parseInsertedId(String dataString) {
		String id = "";
		String element = "";
		// Instantiate a pull parser
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace-aware parsing makes getName return the local name, so a prefixed
			// insertedid still matches.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput( new StringReader ( dataString ) );
			// The first next() moves past START_DOCUMENT to the first real event.
			xpp.next();
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					element = xpp.getName();
					if (element.equals("insertedid")) {
						id = readElementText(xpp, element);
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}


	/**
	 * Posts the element delete and, on 200, removes the element from the local database before
	 * rebuilding and re-expanding the group.
	 */
	public class DeleteListElementTask extends AsyncTask<String, Void, String> {

		String responseText = "";

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.wait_dialog_loesche_listenelement);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {
			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
				errorCode = cc.status;
				errorMessage = cc.message;
				
			} else {
                HttpPostClient post = new HttpPostClient();
                // params are the delete URL, the empty body and the query string from
                // deleteListElement; the response body is not used.
                post.postForBody(params[0], params[1], params[2], userLogin, userPassword, getActivity());
                errorCode = post.responseCode;
                errorMessage = post.responseMessage;
                if (errorCode == 200) {
                	FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
                	// Reads selectedListId and selectedElementId from the worker thread; the local
                	// row is deleted only if both the list and the element exist locally.
                	if (db.hasList(selectedListId) && db.hasListItem(selectedElementId)) {
                		db.deleteListItemByItem(selectedListId, selectedElementId);
                	}
                	db.close();
                }
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			busy = false;
			if (errorCode == 200) {
				if (progressDialog != null) progressDialog.dismiss();
				reloadFromDatabase();
        		// The group that held the element is selected and expanded again after the
        		// rebuild.
        		listView.setSelectedGroup(selectedGroupIndex);
        		listView.setSelection(selectedGroupIndex);
        		listView.setItemChecked(selectedGroupIndex,true);
        		listView.expandGroup(selectedGroupIndex);
            } else {
            	if (progressDialog != null) progressDialog.dismiss();
            	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
            }
		} 
	}


	/**
	 * Sends the list delete request, then removes the list and its items from the local database.
	 */
	private class DeleteListTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.wait_dialog_loesche_liste);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {
			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
				errorCode = cc.status;
				errorMessage = cc.message;
				
			} else {
				ListSyncClient syncClient = new ListSyncClient();
				try {
					// An IOException is logged only; errorCode then comes from the client's
					// response code.
					syncClient.sendUpdate(params[0], userLogin, userPassword,getActivity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				errorCode = syncClient.responseCode;
				errorMessage = syncClient.responseMessage;
				
				// The local removal follows whenever the device is online, whatever the server
				// answered; onPostExecute then either rebuilds the view or shows the error.
				FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
				String listId = params[1];
				if ( db.hasList(listId)) {
					ArrayList<FoodLoggerDatabase.ListItem> items = new ArrayList<FoodLoggerDatabase.ListItem>();
					items = db.getListItems(listId);
					for (FoodLoggerDatabase.ListItem item : items) {
						// The items are removed one by one by item id before the list row itself
						// is deleted.
						db.deleteListItem(listId, item.itemId);
					}
					db.deleteList(listId);
				
				}
				db.close();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			busy = false;
			if (errorCode == 200) {
				if (progressDialog != null) progressDialog.dismiss();
				reloadFromDatabase();
			} else {
				if (progressDialog != null) progressDialog.dismiss();
            	alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
			}
		} 
	}


	/**
	 * Runs a full sync. It fetches the index of lists, and on 200 empties both local tables, then
	 * fetches and stores each list with its items. At the end the fetched lists become the view's
	 * data.
	 */
	private class LoadListsTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			busy = true;
			progressMessage = getString(R.string.wait_dialog_lade_eigene_listen);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		@Override 
		protected String doInBackground(String... params) {

			// The results stay empty if fetchLists throws; errorCode then reflects the client's
			// response code.
			ArrayList<ListSyncClient.FoodList> results = new ArrayList<ListSyncClient.FoodList>();
			ArrayList<ListSyncClient.ListItem> items = new ArrayList<ListSyncClient.ListItem>();

			ConnectionChecker cc = new ConnectionChecker();
			// check in background because connection may be slow or not available
			if (! (cc.isOnline(getActivity()))) {
				errorCode = cc.status;
				errorMessage = cc.message;
				
			} else {
				FoodLoggerDatabase db = new FoodLoggerDatabase(getActivity());
				// first get all lists
				String queryUrl = ApiConfig.listBaseUrl + "list.xml?apikey=" + apiKey + "&lang=de";
				ListSyncClient syncClient;
				syncClient = new ListSyncClient();
				try {
					results = syncClient.fetchLists(queryUrl, userLogin, userPassword,getActivity());
				} catch (IOException e) {
					e.printStackTrace();
				}
				errorCode = syncClient.responseCode;
				errorMessage = syncClient.responseMessage;
				
				if (errorCode == 200) {
					// Clean list table if necessary
					if (db.countRows("lists") > 0) {
						db.clearTable("lists");
					}
					if (db.countRows("list_items") > 0) {
						db.clearTable("list_items");
					}
					// for each list
					for (ListSyncClient.FoodList list : results) {
						// reload list items from server
						String itemUrl = ApiConfig.listBaseUrl + "id_" + list.listId + ".xml?apikey=" + apiKey + "&lang=de";
						try {
							items = syncClient.fetchItems(itemUrl, userLogin, userPassword,getActivity());
						} catch (IOException e) {
							e.printStackTrace();
						}
						errorCode = syncClient.responseCode;
						errorMessage = syncClient.responseMessage;
						// A failed item fetch ends the sync with the tables partly filled, holding
						// only the lists stored before it.
						if (errorCode != 200) {
							db.close();
							return "";
						}
						list.items = items;
						// The servings count is read from the client after fetchItems, so it
						// belongs to the list that was just fetched.
						list.servings = syncClient.servings;
						// write list and all its items to database
						db.insertList(new FoodLoggerDatabase.ShoppingList(list.listId, list.name, list.lastModified, list.servings));
						for (ListSyncClient.ListItem item : items) {
							// An element id that is already stored is deleted first, so the insert
							// leaves a single row for it.
							if (db.hasListItem(item.elementId)) {
								db.deleteListItemByItem(list.listId, item.elementId);
							}
							db.insertListItem(new FoodLoggerDatabase.ListItem(list.listId, item.elementId, item.itemId, item.name, item.serving));
						}
					}
					db.close();
					// after writing the result to database set select flag to default value
					needsReload = false;
					selectedGroupIndex = -1;
					checkedGroup = checkedChild = expandedGroupIndex = -1;
					// These run on the worker thread. lists now refers to a new ArrayList that the
					// bound adapter does not see until onPostExecute binds a new one.
					listItems = items;
					lists = results;
				} else {
					db.close();
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) progressDialog.dismiss();
			busy = false;
			if (errorCode == 200) {
				// write the sync date to shared preferences
				Calendar calendar = Calendar.getInstance();
				// The sync date is stored as day.month.year without zero padding; one is added to
				// the month because Calendar.MONTH counts from zero.
				String lastSyncTime = "" + calendar.get(Calendar.DAY_OF_MONTH)
						+ "." + (calendar.get(Calendar.MONTH) + 1) + "."
						+ calendar.get(Calendar.YEAR);
				SharedPreferences settings = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("last_list_sync_date", lastSyncTime);
				// commit writes synchronously, so the date is saved before the adapter is
				// replaced.
				editor.commit();
				adapter = new ListsAdapter(getActivity(), lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				alertDialog = new ErrorDialogHelper().showError(getActivity(),errorCode, errorMessage);
			}
	
		} 
	}
	
}
