/*
 * Shows a catalogue of activities as an expandable list of groups with their children, and lets
 * the user log one of them to a remote service. Rows come from the local "activities" table, or
 * from LoadGroupsTask when that table is empty or refresh is chosen. LoadGroupsTask fetches groups
 * and activities, merges them, drops empty groups, rewrites the table and calls
 * rebuildGroupedList. Tapping a child opens an AddActivityDialog whose result reaches
 * messageHandler, which builds a request URL and starts AddActivityTask. The static busy flag,
 * shared by both tasks, keeps a second task from starting while one runs.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.garmenia.foodlogger.FoodLoggerDatabase.Activity2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivitiesFragment extends Fragment {

	/* variablen */

	private static String apiKey;
	/**
	 * Credentials and key are static, so every instance shares them; onCreate sets them before any
	 * task can read them.
	 */
	private static String userName;
	private static String password;

	/**
	 * Static, so it outlives a single fragment instance; each task sets it in onPreExecute and
	 * clears it in its result handler, and every task start checks it first.
	 */
	private static boolean busy = false;

	private View rootView;

	private ExpandableListView listView;
	/**
	 * Scratch reference used by rebuildGroupedList for the group being built; afterwards it holds
	 * only the last group added.
	 */
	private ActivityGroup currentGroup;
	private ActivityListAdapter adapter;

	private ProgressDialog progressDialog;

	private AlertDialog aboutDialog;
	private AddActivityDialog childDialog;

	private FoodLoggerDatabase database;

	public String progressMessage = "";

	public String progressTitle = "";

	/**
	 * Set by onDetach when it had to dismiss a visible progress dialog, so onActivityCreated knows
	 * to show it again.
	 */
	private boolean showDialogPending = false;

	/**
	 * Flat list mixing group rows (isNode "1") and activity rows (isNode "0"); an activity belongs
	 * to the group whose id equals its parent.
	 */
	private List<Activity2> entries = null;
	private List<Activity2> groupEntries = null;

	private ArrayList<ActivityChild> items = null;
	private ArrayList<ActivityGroup> groups = null;

	/**
	 * Position of the open group, or -1 when none is open; lastExpandedIndex remembers which
	 * group's selected flag must be cleared when another one expands.
	 */
	private int expandedIndex = -1;
	private int lastExpandedIndex = -1;
	private int selectedPosition = -1;

	/**
	 * Written by the background part of a task and read by its result handler on the UI thread;
	 * 200 counts as success.
	 */
	private int resultCode = 0;
	private String resultMessage = "";

	/**
	 * Copy of entries that is looped over while group rows are removed from entries, so the list
	 * being iterated is never changed.
	 */
	private List<Activity2> tempEntries = null;

	private boolean hasChildren = false;
	
	private String lastError = "";
	
	/* methods */
	
	private final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message activityMessage) {

			// Only arg1 == 1 is handled; the message comes from the AddActivityDialog opened in
			// onChildClick and carries an ActivityEntry in obj.
			switch (activityMessage.arg1)
			{
			case 1:

				AddActivityDialog.ActivityEntry activityEntry = (AddActivityDialog.ActivityEntry) activityMessage.obj;

				float burned = NutritionPrefs.parseFloatOrZero(activityEntry.consumption);

				// kcal to kJ
				String kj = NutritionPrefs.formatFloat(burned * 4.18684f, 0);

				// For example 100 kcal gives 418.684 kJ before it is formatted with no decimal
				// places; duration, item key and time are inserted exactly as the dialog supplied
				// them.
				String urlString = ApiConfig.baseUrl +
				       "add_activity.xml?apikey=" + apiKey + "&activity_duration=" + activityEntry.duration
				       + "&activity_kj=" + kj + "&activity_id=" + activityEntry.itemKey +
				       "&timestamp=" + activityEntry.time;

				// If a task is already running, the entry is dropped without notice.
				if (busy == false) {
					new AddActivityTask().execute(new String[] {
						urlString
					});
				}
				break;

			}
		}
	};

	/**
	 * Each row with isNode "1" becomes a group whose summary holds its id; each group then
	 * collects the rows with isNode "0" whose parent equals that id. For example, a group row with
	 * id "7" and two activity rows with parent "7" give one group with two children. Groups and
	 * children are each sorted by name, ignoring case. Rows with any other isNode value, and
	 * children with an unknown parent, are left out. It needs groups and adapter from onCreateView
	 * and a non-null entries list.
	 */
	public void rebuildGroupedList() {

		groups.clear();

		for (Activity2 current: entries) {

			if (current.isNode.equals("1")) {
				currentGroup = new ActivityGroup();
				currentGroup.name = current.name;
				currentGroup.summary = current.id;
				groups.add(currentGroup);
			}

		}

		// sort group items
		Collections.sort(groups, new Comparator<ActivityGroup>() {

			@Override
			public int compare(ActivityGroup lhs, ActivityGroup rhs) {
				return lhs.name.compareToIgnoreCase(rhs.name);
			}
		});

		for(ActivityGroup group:groups) {

			items = new ArrayList<ActivityChild>();

			for (Activity2 current: entries) {

				if (current.isNode.equals("0") && current.parent.equals(group.summary)) {

					ActivityChild currentChild = new ActivityChild();

					currentChild.id = current.id;
					currentChild.isNode = current.isNode;
					currentChild.parent = current.parent;
					currentChild.name = current.name;
					currentChild.description = current.description;
					currentChild.kjPerKgPerMin = current.kjPerKgPerMin;
					items.add(currentChild);
				}

			}

			// sort child items
			Collections.sort(items, new Comparator<ActivityChild>() {

				@Override
				public int compare(ActivityChild lhs, ActivityChild rhs) {
					return lhs.name.compareToIgnoreCase(rhs.name);
				}
			});

			group.setChildren(items);

		}

		// The adapter was built on this same groups list, so notifying it is enough to redraw.
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Re-shows the progress dialog that onDetach dismissed, but only while the task that
		// opened it is still running.
		if (busy && showDialogPending) {
			progressDialog = ProgressDialog.show(getActivity(), progressTitle, progressMessage);
			showDialogPending = false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, its lists and its running tasks across configuration changes; the
		// busy and showDialogPending handling relies on this.
		setRetainInstance(true);
		setHasOptionsMenu(true);

        SharedPreferences settings = getActivity()
				.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);

		// Values stored under these keys pass through NutritionPrefs.decodeValue and are sent with
		// each fetch and post.
		userName = NutritionPrefs.decodeValue(settings.getString("automode5", ""));
		password = NutritionPrefs.decodeValue(settings.getString("automode6", ""));

		// The API key is decoded from a fixed string each time the fragment is created.
		String ww = NutritionPrefs.decodeValue("QktGOFRGU0YyQlkwRlo5U1MzWVVLVjVB\n");

		apiKey = ww;

	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		// Clears and re-inflates the shared main menu, then leaves only refresh and help visible.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);

		// Hide the menu items
		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);

		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(false);
		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);

		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);

		menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_activities_fragment_refresh).setVisible(true);

		menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(false);
		menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(false);
		menu.findItem(R.id.menu_gewicht_show_list).setVisible(false);
		menu.findItem(R.id.menu_gewicht_show_plot).setVisible(false);
		menu.findItem(R.id.menu_profil_fragment_edit_profil).setVisible(false);
		menu.findItem(R.id.menu_add_custom_product).setVisible(false);
		menu.findItem(R.id.menu_export_data).setVisible(false);
		menu.findItem(R.id.menu_add_to_liste).setVisible(false);
		menu.findItem(R.id.menu_show_help).setVisible(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_aktivities, container, false);

		listView = (ExpandableListView)rootView.findViewById(R.id.activity_expandable_list_view);

		groups = new ArrayList<ActivityGroup>();
		adapter = new ActivityListAdapter(getActivity(), groups);
		listView.setAdapter(adapter);

		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {


				// Collapses the previously open group so at most one is expanded, then moves the
				// selected flag from the previous group to the new one.
				if (groupPosition != expandedIndex) {
					if (expandedIndex != -1)
					listView.collapseGroup(expandedIndex);
				}
				expandedIndex = groupPosition;
				groups.get(expandedIndex).selected = true;
				if (lastExpandedIndex >= 0) {
					if (lastExpandedIndex != expandedIndex) {
						groups.get(lastExpandedIndex).selected = false;
					}
				}
				lastExpandedIndex = expandedIndex;
			}
		});

		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				// Reset so that the next expand does not try to collapse a group that is already
				// closed.
				expandedIndex = -1;

			}

		});

		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

	    		Log.d("foodlogger", "Main List Item selected");
				parent.setSelection(groupPosition);
				parent.setItemChecked(groupPosition, true);

				// Returning false lets the list carry out its default expand or collapse for the
				// group.
				return false;

			}

		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {

		    	// Passes the child's name, kJ rate and id to the dialog; messageHandler receives
		    	// what the user enters, and returning true marks the click as handled.
		    	childDialog = new AddActivityDialog(getActivity().getString(R.string.act_press_dialog_title));
		    	childDialog.show(getActivity(),
		    			
		    			groups.get(groupPosition).getChildren().get(childPosition).name,
		    			groups.get(groupPosition).getChildren().get(childPosition).kjPerKgPerMin,
		    			groups.get(groupPosition).getChildren().get(childPosition).id,
		    			"",
		    			"",
		    			"",
		    			0, messageHandler
		    			);
				
				return true;
			}
		});

		database = new FoodLoggerDatabase(getActivity());

		// An empty table starts a network load, but only when no task is running; otherwise the
		// cached rows are shown without network access.
		if (database.countRows("activities") == 0) {
			database.close();
			if (busy == false) {
				new LoadGroupsTask().execute(new String[] {
						""
				});
			}
		}
		else {

			if (entries != null) {
				entries.clear();
			}
			
			entries = database.getActivities();
			rebuildGroupedList();

			database.close();

		}

		return rootView;
	}

	@Override
	public void onDetach() {

		// Security Check for leaked windows
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			showDialogPending = true;
		}
		super.onDetach();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {


		// Reloads even when rows are cached; on success the table contents are replaced.
		case R.id.menu_activities_fragment_refresh:

			if (busy == false) {
				new LoadGroupsTask().execute(new String[] {
						""
				});
			}

			break;

		case R.id.menu_show_help:

			// Kept in aboutDialog so that onPause can dismiss it.
			aboutDialog = new LinkHtmlDialog().showLinkHtmlDialog(
					getActivity(),
					getString(R.string.help_titel),
					getString(R.string.help_aktivitaeten),
					getString(R.string.dialog_OK));	

			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {

		super.onPause();

		//Security Check for leaked windows
		if (aboutDialog != null) 
			if (aboutDialog.isShowing())
				aboutDialog.dismiss();


		// Dismisses the add dialog if it is still showing, so it does not outlive the paused
		// activity.
		if (childDialog != null)
			if (childDialog.dialog != null)
				if (childDialog.dialog.isShowing())
					childDialog.dialog.dismiss();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Fetches groups and then activities in the background and applies them on the UI thread.
	 * doInBackground always returns an empty string; the outcome travels through resultCode,
	 * resultMessage, groupEntries and entries.
	 */
	private class LoadGroupsTask extends AsyncTask {

		protected String loadData(String... params) {

			String groupFileName = "";
			String fileName = "";

			ConnectionChecker cc = new ConnectionChecker();
			// When offline, the checker's status and message become the result and no request is
			// made.
			if (!cc.isOnline(getActivity())) {
				resultCode = cc.status;
				resultMessage = cc.message;
			}
			else {

				groupFileName = ApiConfig.activityBaseUrl + "groups.xml?apikey=" + apiKey + "&lang=de";

				GroupListRequest groupList = new GroupListRequest();

				try {
					groupEntries = groupList.fetch(groupFileName, userName, password, getActivity());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				resultCode = groupList.responseCode;
				resultMessage = groupList.responseMessage;

				// The activity list is requested only after the group request returns 200; its
				// response code then overwrites the first one.
				if (resultCode == 200) {

					fileName = ApiConfig.activityBaseUrl + "list.xml?apikey=" + apiKey + "&lang=de";

					ActivityListRequest activityList = new ActivityListRequest();

					try {
						entries = activityList.fetch(fileName, userName, password, getActivity());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					resultCode = activityList.responseCode;
					resultMessage = activityList.responseMessage;

					// Group rows are appended after the activity rows, so entries holds both kinds
					// as rebuildGroupedList expects.
					if (resultCode == 200) {
						for(Activity2 current:groupEntries) {
							entries.add(current);
						}
					}

				}

			}
			return "";
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadData((String[])params);
		}

		protected void showResult(String result) {

			if (progressDialog != null) {progressDialog.dismiss();}
			busy = false;
			// On success the table is replaced with the pruned rows and the list is rebuilt;
			// otherwise an error dialog shows the code and message, and the table is left
			// unchanged.
			if (resultCode == 200) {

				tempEntries = new ArrayList<Activity2>();

				for (Activity2 current: entries) {

					tempEntries.add(current);

				}
				
				// drop groups without any activity
				for (Activity2 current: tempEntries) {

					// hasChildren is reset for each group, and every row is scanned to find any
					// activity whose parent is that group's id.
					if (current.isNode.equals("1")) {
						
						hasChildren = false;
						
						for (Activity2 child: entries) {
							
							if (child.isNode.equals("0") && child.parent.equals(current.id)) {
								
								hasChildren = true;

							}
							
						}
						
						if (!hasChildren) {
							
							entries.remove(current);
							
						}
						
					}

				}

				tempEntries.clear();

				database = new FoodLoggerDatabase(getActivity());
				// Clearing before inserting makes the table mirror the latest download instead of
				// adding to older rows.
				database.clearTable("activities");							
				//Populate Database with new data:
				database.insertActivities(entries);
				database.close();

				rebuildGroupedList();

			}
			else {

				aboutDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);

			}

		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String)result);
		}

		@Override
		protected void onPreExecute() {

			// busy is set before the dialog appears, so a handler message or menu tap arriving
			// meanwhile starts no second task.
			busy = true;
			progressMessage = getString(R.string.wait_dialog_aktivity);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

		}

	}

	/**
	 * Posts the single URL passed as params[0]; only failures are reported, and success just
	 * closes the progress dialog without reloading the list.
	 */
	public class AddActivityTask extends AsyncTask {

		protected String doRequest(String... params) {

			String fileName = params[0];

			ConnectionChecker cc = new ConnectionChecker();
			if (!cc.isOnline(getActivity())) {
				resultCode = cc.status;
				resultMessage = cc.message;
			}
			else {

				HttpPostClient client = new HttpPostClient();

				client.postForStatus(fileName, userName, password, getActivity());
				
				// The outcome is read from the client's responseCode and responseMessage fields.
				resultCode = client.responseCode;
				resultMessage = client.responseMessage;

			}
			return "";
		}

		@Override
		protected Object doInBackground(Object... params) {
			return doRequest((String[])params);
		}

		protected void handleResult(String result) {

			if (progressDialog != null) {progressDialog.dismiss();}
			busy = false;
			// Any code other than 200 opens an error dialog, which is stored in aboutDialog so
			// onPause can dismiss it.
			if (resultCode != 200) {

				aboutDialog = new ErrorDialogHelper().showError(getActivity(), resultCode, resultMessage);
				
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String)result);
		}

		@Override
		protected void onPreExecute() {

			busy = true;
			progressMessage = getString(R.string.wait_dialog_aktivity);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(progressMessage);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

}
