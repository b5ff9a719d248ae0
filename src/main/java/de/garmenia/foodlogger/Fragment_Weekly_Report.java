/*
 * Builds a weekly nutrition report: a background task loads seven diary days starting at a Monday,
 * summarizes each day into a WeekStats and hands the list to refreshView. refreshView turns that
 * list into totals, target and actual energy, remaining kcal and a bar chart of daily percentages.
 * Menu items and horizontal swipes shift weekStart by seven days and start a new load unless one
 * is running; swipes go through the Handler as message codes 95 and 94. Three toggles
 * (weeklyDayRelated, includeToday, useActivityKcal) flip on clicks and only redraw from weekStats
 * without reloading. The instance is retained, so a progress dialog dismissed on detach is shown
 * again in onActivityCreated while the load still runs.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Fragment_Weekly_Report extends Fragment {
	
	/**
	 * Filled in onCreateView through NutritionPrefs.decodeValue and read by LoadWeekTask.fetchWeek
	 * to build each day's URL and log in; being static, all instances share them.
	 */
	private static String apiKey;
    private static String userName;
    private static String password;
	
	/**
	 * Replaced by a new adapter on every refreshView call, so only the latest weekStats list is
	 * bound.
	 */
	WeekReportAdapter adapter;
	private ProgressDialog progressDialog;
	private AlertDialog dialog;
	/**
	 * progressMessage is set in onPreExecute and, with progressTitle, used to show the dialog
	 * again after the fragment is re-attached.
	 */
	public String progressMessage = "";
	public String progressTitle = "";
	Calendar calendar;
	/**
	 * selectedMillis is in milliseconds, while weekStart below holds seconds; code that converts
	 * between them multiplies or divides by 1000.
	 */
	long selectedMillis;
	boolean useActivityKcal = false;
	boolean includeToday = true;
	
	/**
	 * Written by fetchWeek and read by showResult on the UI thread; 200 means every day loaded,
	 * any other value leads to an error dialog.
	 */
	private int responseCode = 0;
	private String responseMessage = "";
	/**
	 * Holds only the entries of the day most recently fetched; fetchWeek reuses it for each of the
	 * seven days.
	 */
	private List<FoodEntry> diaryEntries = null;

	/**
	 * After a successful load, seven entries, index 0 for Monday; navigation clears it before the
	 * next load fills it.
	 */
	private ArrayList<WeekStats> weekStats = null;
	/**
	 * loading is true from onPreExecute until showResult; while it is set, navigation moves the
	 * week fields but starts no second task. progressPending marks a dialog hidden by onDetach
	 * that must be shown again.
	 */
	private boolean loading = false;
	private boolean progressPending = false;
	private ExpandableListView weekList;
	private String statusText = "";
	/**
	 * WEEK_OF_YEAR of weekStart; refreshView compares it with the current week and shows it in
	 * wb_kw.
	 */
	private int weekNumber = 1;
	private long weekStart;
	/**
	 * Computed from the kJ preference divided by 4.18684, e.g. 8373.68 kJ gives 2000 kcal, and
	 * copied into each WeekStats as kcalTarget.
	 */
	private float energyDemand;		// kcal per week day
	/**
	 * Percent of the daily demand; 0 or below means no limit line or limit label is drawn.
	 */
	private float kcalLimit;
	
	/**
	 * Receives the messages posted by handleFling, so week navigation runs on the thread that
	 * created the fragment rather than inside the gesture callback; arg1 95 moves forward, 94
	 * back, anything else is ignored.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {

	            case 95 :
	            	goNextWeek();
	    			break;

	            case 94 :
	            	goPreviousWeek();
	            	break;

                default:
                    break;
            }
        }
    };
    
    /**
     * From the "show_date_arrows" preference; only "0" hides the previous and next menu items.
     */
    private Boolean showDateArrows=true;
	
	boolean weeklyDayRelated = false;					// if true, the target intake of the current week only covers the days up to today
	/**
	 * Set by the MyBarGraphview constructor from the container's drawing rect and used there for
	 * the plot size.
	 */
	private RectF graphBounds = new RectF(0, 0, 0, 0);
	/**
	 * Index of the one open group in the list, or -1 when none is open.
	 */
	private int expandedGroup = -1;

	/**
	 * Sums one day's entries, not a week. Each nutrient value is scaled by amount / baseAmount, so
	 * an entry with amount 150, baseAmount 100 and kcal 200 adds 300 kcal. Entries of type "10"
	 * add only to activityKcal and set hasActivity.
	 */
	WeekStats summarizeWeek (List<FoodEntry> diaryEntries) {
		WeekStats stats = new WeekStats();
		stats.hasActivity = false;
		int entryCount = 0;

		for (FoodEntry entry : diaryEntries) {
			if ( !entry.type.equals("10")) {
				entryCount++;
				float amountFactor = NutritionPrefs.parseFloatOrZero(entry.amount) / NutritionPrefs.parseFloatOrZero(entry.baseAmount);

				stats.totalGrams += NutritionPrefs.parseFloatOrZero(entry.totalGrams) * amountFactor;
				stats.kcalPerGram += NutritionPrefs.parseFloatOrZero(entry.kcalPerUnit);

				stats.kcal += NutritionPrefs.parseFloatOrZero(entry.kcal) * amountFactor;
				stats.sugar += NutritionPrefs.parseFloatOrZero(entry.sugar) * amountFactor;
				stats.carbs += NutritionPrefs.parseFloatOrZero(entry.carbs) * amountFactor;
				stats.protein += NutritionPrefs.parseFloatOrZero(entry.protein) * amountFactor;
				stats.fat += NutritionPrefs.parseFloatOrZero(entry.fat) * amountFactor;
				stats.fiber += NutritionPrefs.parseFloatOrZero(entry.fiber) * amountFactor;
				stats.saturatedFat += NutritionPrefs.parseFloatOrZero(entry.saturatedFat) * amountFactor;
				stats.sodium += NutritionPrefs.parseFloatOrZero(entry.sodium) * amountFactor;
				stats.potassium += NutritionPrefs.parseFloatOrZero(entry.potassium) * amountFactor;
				stats.calcium += NutritionPrefs.parseFloatOrZero(entry.calcium) * amountFactor;
				stats.iron += NutritionPrefs.parseFloatOrZero(entry.iron) * amountFactor;
				stats.magnesium += NutritionPrefs.parseFloatOrZero(entry.magnesium) * amountFactor;
				stats.zinc += NutritionPrefs.parseFloatOrZero(entry.zinc) * amountFactor;
				stats.vitaminA += NutritionPrefs.parseFloatOrZero(entry.vitaminA) * amountFactor;
				stats.vitaminB1 += NutritionPrefs.parseFloatOrZero(entry.vitaminB1) * amountFactor;
				stats.vitaminB2 += NutritionPrefs.parseFloatOrZero(entry.vitaminB2) * amountFactor;
				stats.vitaminB6 += NutritionPrefs.parseFloatOrZero(entry.vitaminB6) * amountFactor;
				stats.vitaminB12 += NutritionPrefs.parseFloatOrZero(entry.vitaminB12) * amountFactor;
				stats.vitaminC += NutritionPrefs.parseFloatOrZero(entry.vitaminC) * amountFactor;
				stats.vitaminD += NutritionPrefs.parseFloatOrZero(entry.vitaminD) * amountFactor;
				stats.vitaminE += NutritionPrefs.parseFloatOrZero(entry.vitaminE) * amountFactor;
				stats.niacin += NutritionPrefs.parseFloatOrZero(entry.niacin) * amountFactor;
				stats.folate += NutritionPrefs.parseFloatOrZero(entry.folate) * amountFactor;
				stats.pantothenicAcid += NutritionPrefs.parseFloatOrZero(entry.pantothenicAcid) * amountFactor;
				stats.biotin += NutritionPrefs.parseFloatOrZero(entry.biotin) * amountFactor;
				stats.phosphorus += NutritionPrefs.parseFloatOrZero(entry.phosphorus) * amountFactor;
				stats.iodine += NutritionPrefs.parseFloatOrZero(entry.iodine) * amountFactor;
				stats.copper += NutritionPrefs.parseFloatOrZero(entry.copper) * amountFactor;
				stats.manganese += NutritionPrefs.parseFloatOrZero(entry.manganese) * amountFactor;
				stats.selenium += NutritionPrefs.parseFloatOrZero(entry.selenium) * amountFactor;
				stats.cholesterol += NutritionPrefs.parseFloatOrZero(entry.cholesterol) * amountFactor;
				stats.alcohol += NutritionPrefs.parseFloatOrZero(entry.alcohol) * amountFactor;
				stats.sulfur += NutritionPrefs.parseFloatOrZero(entry.sulfur) * amountFactor;
				stats.chlorine += NutritionPrefs.parseFloatOrZero(entry.chlorine) * amountFactor;
				stats.fluorine += NutritionPrefs.parseFloatOrZero(entry.fluorine) * amountFactor;
				stats.salt += NutritionPrefs.parseFloatOrZero(entry.salt) * amountFactor;
				stats.water += NutritionPrefs.parseFloatOrZero(entry.water) * amountFactor;
			}
			else {
				// Reached only for type "10"; activityKj is converted to kcal by dividing by
				// 4.18684, so 418.684 kJ adds 100 kcal.
				if ( entry.type.equals("10")) {
					stats.activityKcal += NutritionPrefs.parseFloatOrZero(entry.activityKj) / 4.18684F;
					stats.hasActivity = true;
				}
			}
		}
		
		// Energy density over the scaled weight, e.g. 500 kcal over 250 g gives 2.0; with no grams
		// it is set to 0 so there is no division by zero.
		if ( stats.totalGrams >  0 )
			stats.kcalPerGram = stats.kcal / stats.totalGrams;
		else
			stats.kcalPerGram = 0;
		
		// Takes the demand as read in the last onCreateView, not the value refreshView reads again
		// from preferences.
		stats.kcalTarget = energyDemand;
		
		return stats;
	}
	
	/**
	 * weekStart is a Monday in seconds; moving it back seven days keeps it on a Monday. The list
	 * is cleared first, so a redraw before the load ends shows an empty week.
	 */
	void goPreviousWeek() {
		Calendar calendar = Calendar.getInstance();
		
		weekStats.clear();
		
		// Converts seconds back to milliseconds; adding to DAY_OF_WEEK rolls across week and year
		// borders like DATE.
		calendar.setTimeInMillis(weekStart * 1000);
		calendar.add(Calendar.DAY_OF_WEEK, -7);
		weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
		
		selectedMillis = calendar.getTimeInMillis();
		weekStart =  calendar.getTimeInMillis() / 1000;
		
		if ( ! loading)
    		new LoadWeekTask().execute(new Long[]{weekStart, (long) 0});
	}

    /**
     * A swipe counts only if the vertical drift is at most 250 px and the horizontal travel
     * exceeds 120 px at more than 200 px/s. Start x 400 and end x 200 is a right-to-left move of
     * 200 px, which posts 95 for the next week. Exceptions are ignored and the result is always
     * false.
     */
    boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.i("foodlogger", "onFling has been called!");
        try {
            if ( Math.abs( e1.getY() - e2.getY() ) > 250) return false;
            if ( (e1.getX() - e2.getX()) > 120 && Math.abs(velocityX) > 200 ) {
                Log.i("foodlogger", "Right to Left");
                Message msg = new Message();
                msg.arg1 = 95;
                handler.sendMessage(msg);
            }  else if (  (e2.getX() - e1.getX() ) > 120 && Math.abs(velocityX) > 200 ) {
                Log.i("foodlogger", "Left to Right");
                Message msg = new Message();
                msg.arg1 = 94;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
        return false;
    }

    void goNextWeek() {
		Calendar calendar = Calendar.getInstance();
		
		weekStats.clear();

		calendar.setTimeInMillis(weekStart * 1000);
		calendar.add(Calendar.DAY_OF_WEEK, 7);
		weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
		
		selectedMillis = calendar.getTimeInMillis();
		weekStart =  calendar.getTimeInMillis() / 1000;
		
		if ( ! loading)
    		new LoadWeekTask().execute(new Long[]{weekStart, (long) 0});
	}


    // update the view to reflect modifications on summary data or options

	void refreshView() {
		// Daily percent of demand per bar, index 0 for Monday; days not summed keep 0 and draw as
		// empty bars.
		float [] gesamtModellData = new float[7];
		
		Calendar currentCal = Calendar.getInstance();
		// Only WEEK_OF_YEAR of this date is compared with weekNumber, the
		// year is not.
		currentCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		// True when the week shown has the same week number as today; see the comment above for
		// the year.
		boolean isCurrentWeek;
		
		if ( currentCal.get(Calendar.WEEK_OF_YEAR) == weekNumber) 
			isCurrentWeek = true;
		else
			isCurrentWeek = false;
		
		// Reads the demand again on each redraw, so a changed preference takes effect here without
		// recreating the view; an empty string leaves it 0.
		SharedPreferences sharedPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		
		float proTagesbedarf = 0;
		
		if ( ! sharedPref.getString("fddb_kj_per_day", "0").equals("") ) {
			proTagesbedarf = NutritionPrefs.parseFloatOrZero(sharedPref.getString("fddb_kj_per_day", "0")) / 4.18684F;
		}
		
		// Calendar gives Sunday as 1 and Monday as 2; subtracting 1 and mapping 0 to 7 makes day
		// run 1 for Monday to 7 for Sunday. setFirstDayOfWeek does not change these values.
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
		
		if ( day == 0 )
			day = 7;

		// In the current week, day-related mode counts the demand only up to today, weekly mode
		// counts all seven days; any other week is always counted in full.
		int scanDays = 0;

		if ( isCurrentWeek ) {
			if ( weeklyDayRelated)
				scanDays = day;
			else
				scanDays = 7;
		}
		else {
			scanDays = 7;
			day = 7;
		}
		
		// A fresh adapter is bound on every redraw so the list shows the current weekStats object,
		// which fetchWeek replaces instead of filling.
		ExpandableListView wochenbericht = (ExpandableListView) getActivity().findViewById(R.id.wochenbericht);
		
		adapter = new WeekReportAdapter(getActivity(), weekStats);

		wochenbericht.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// calculate sum of energy according to the current selected demand calculation method (weekly related or day related)
		
		int daysToSum = day;
		
		if ( ! includeToday && isCurrentWeek )
			daysToSum--;
		
		if ( daysToSum < 0 ) 
			daysToSum = 0;
		
		float sollKcal;

		// With a demand of 2000 kcal on a Wednesday and today excluded, day-related mode gives 2 ×
		// 2000 = 4000, weekly mode 7 × 2000 = 14000.
		if ( weeklyDayRelated)
			sollKcal = daysToSum * proTagesbedarf;
		else
			sollKcal = scanDays * proTagesbedarf;
		
		float sumKcal = 0;
		float sumProtein = 0;
		float sumFat = 0;
		float sumCarbs = 0;
		float sumActivityKcal = 0;
		float percent = 0;

		((TextView) getActivity().findViewById(R.id.wb_max_tagesbedarf)).setText(NutritionPrefs.formatFloat(proTagesbedarf, 0) + " kcal");

		// Shows the limit as kcal, e.g. a limit of 90 and a demand of 2000 gives 1800 kcal.
		if ( kcalLimit > 0 )
			((TextView) getActivity().findViewById(R.id.wb_limit_tagesbedarf)).setText(NutritionPrefs.formatFloat((kcalLimit  / 100) * proTagesbedarf, 0) + " kcal");
		else
			((TextView) getActivity().findViewById(R.id.wb_limit_tagesbedarf)).setText(String.format(Locale.US, " - kcal"));
						
		// Only the days weekStats holds are summed (none after a failed load); a full load holds seven, one
		// per day from Monday. Nothing is summed or plotted when proTagesbedarf is 0, so with no
		// daily demand set every total stays 0 and all bars are empty.
		for ( int i = 0; i < daysToSum && i < weekStats.size(); i++ ) {
			if ( proTagesbedarf > 0 ) {
				// With activity counted, that day's activity raises its demand: 2400 kcal eaten,
				// 2000 demand and 400 activity give 100%; without it the same day gives 120%.
				if ( useActivityKcal)
					percent = (weekStats.get(i).kcal / (proTagesbedarf + weekStats.get(i).activityKcal)) * 100;
				else
					percent = (weekStats.get(i).kcal / proTagesbedarf) * 100;

				gesamtModellData[i] = percent;
				sumKcal += weekStats.get(i).kcal;
				sumProtein += weekStats.get(i).protein;
				sumFat += weekStats.get(i).fat;
				sumCarbs += weekStats.get(i).carbs;
				sumActivityKcal += weekStats.get(i).activityKcal;
			}
		}

		((TextView) getActivity().findViewById(R.id.wb_sum_kcal)).setText(NutritionPrefs.formatFloat(sumKcal, 0) + " kcal");
		((TextView) getActivity().findViewById(R.id.wb_sum_kh)).setText(NutritionPrefs.formatFloat(sumCarbs, 0) + " g");
		((TextView) getActivity().findViewById(R.id.wb_sum_ew)).setText(NutritionPrefs.formatFloat(sumProtein, 0) + " g");
		((TextView) getActivity().findViewById(R.id.wb_sum_fett)).setText(NutritionPrefs.formatFloat(sumFat, 0) + " g");
		((TextView) getActivity().findViewById(R.id.wb_soll)).setText(NutritionPrefs.formatFloat(sollKcal, 0));
		
		// Dark orange marks that today is left out of the actual sum.
		if ( includeToday)
			((TextView) getActivity().findViewById(R.id.wb_ist)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Black));
		else
			((TextView) getActivity().findViewById(R.id.wb_ist)).setTextColor(ContextCompat.getColor(getActivity(), R.color.DarkOrange));

		((TextView) getActivity().findViewById(R.id.wb_ist)).setText(NutritionPrefs.formatFloat(sumKcal, 0));
		
		// The activity sum is always shown; gray marks that it is not added to the target.
		if ( ! useActivityKcal)
			((TextView) getActivity().findViewById(R.id.wb_sport)).setTextColor(ContextCompat.getColor(getActivity(), R.color.DarkGray));
		else
			((TextView) getActivity().findViewById(R.id.wb_sport)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Black));
		
		((TextView) getActivity().findViewById(R.id.wb_sport)).setText(NutritionPrefs.formatFloat(sumActivityKcal, 0));

		// Remaining energy is target plus activity minus eaten when activity counts, red once it
		// drops below 0.
		if ( useActivityKcal ) {
			if ( (sollKcal + sumActivityKcal) - sumKcal < 0 ) 
				((TextView) getActivity().findViewById(R.id.wb_rest)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Red));
			else
				((TextView) getActivity().findViewById(R.id.wb_rest)).setTextColor(ContextCompat.getColor(getActivity(), R.color.ForestGreen));

			((TextView) getActivity().findViewById(R.id.wb_rest)).setText(NutritionPrefs.formatFloat(sollKcal - sumKcal + sumActivityKcal, 0));
		}
		else {
			if ( sollKcal - sumKcal < 0 ) 
				((TextView) getActivity().findViewById(R.id.wb_rest)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Red));
			else
				((TextView) getActivity().findViewById(R.id.wb_rest)).setTextColor(ContextCompat.getColor(getActivity(), R.color.ForestGreen));

			((TextView) getActivity().findViewById(R.id.wb_rest)).setText(NutritionPrefs.formatFloat(sollKcal - sumKcal, 0));
		}
		
		// Example with activity: 3000 kcal eaten, target 4000 and activity 500 give 3000 / 4500 =
		// 66.7%. sollKcal is 0 only when no demand is set or no day is counted, and in both cases
		// the loop above added nothing, so the branch without demand shows 0%.
		if ( useActivityKcal ) {
			if ( (sollKcal + sumActivityKcal) - sumKcal < 0 ) 
				((TextView) getActivity().findViewById(R.id.wb_percent)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Red));
			else
				((TextView) getActivity().findViewById(R.id.wb_percent)).setTextColor(ContextCompat.getColor(getActivity(), R.color.ForestGreen));
		
	
			// Within demand
		
			if ( sollKcal > 0 ) {
				if ( sumKcal > 0 ) {
					((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(((sumKcal / (sollKcal + sumActivityKcal)) * 100), 1) + "%");
				}
				else
					((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(0, 1) + "%");
			}
			else {
				// Without demand
				if ( sollKcal - sumKcal < 0 ) 
					((TextView) getActivity().findViewById(R.id.wb_percent)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Red));
				else
					((TextView) getActivity().findViewById(R.id.wb_percent)).setTextColor(ContextCompat.getColor(getActivity(), R.color.ForestGreen));
			
				if ( sumKcal > 0 ) {
					((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(((sumKcal / (sollKcal + sumActivityKcal)) * 100), 1) + "%");
				}
				else
					((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(0, 1) + "%");
		
			} 
		}
		else {
			if ( sollKcal - sumKcal < 0 ) 
				((TextView) getActivity().findViewById(R.id.wb_percent)).setTextColor(ContextCompat.getColor(getActivity(), R.color.Red));
			else
				((TextView) getActivity().findViewById(R.id.wb_percent)).setTextColor(ContextCompat.getColor(getActivity(), R.color.ForestGreen));
		
			// Within demand
		
			if ( sollKcal > 0 ) {
				if ( sumKcal > 0 ) {
					((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(((sumKcal / sollKcal) * 100), 1) + "%");
				}
				else
					((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(0, 1) + "%");
			}
			else
				((TextView) getActivity().findViewById(R.id.wb_percent)).setText(NutritionPrefs.formatFloat(0, 1) + "%");
		}


		// The graph is rebuilt from the new percentages and replaces the one at index 0, so the
		// container holds a single graph.
		MyBarGraphview graphView = new MyBarGraphview(getActivity(), gesamtModellData);
		
		LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.barGraphContainer);

		if ( l.getChildAt(0) != null )
				l.removeViewAt(0);
		
		l.addView(graphView);
		
		((TextView) getActivity().findViewById(R.id.wb_kw)).setText("" + weekNumber);

		adapter.notifyDataSetChanged();		
	}
	

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The retained fragment survives re-creation of its activity; if a load is still running,
		// its dialog is shown again on the new activity.
		if ( loading && progressPending) { 
    		progressDialog = ProgressDialog.show(getActivity(), progressTitle, progressMessage);		
    		progressPending = false;
		}
	}
		 
	 @Override
	 public void onAttach(Activity act) {
	    super.onAttach(act);
		
	 }
		 
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // Retaining keeps weekStats, loading and the week fields across configuration changes, so
	    // onCreate runs once and a running task is not restarted.
	    setRetainInstance(true);
	    setHasOptionsMenu(true);

	    calendar = Calendar.getInstance();
	    selectedMillis = calendar.getTimeInMillis();
	    
	    weekStats = new ArrayList<WeekStats>();

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The shared main menu is inflated fresh and every item meant for other screens is hidden;
		// only navigation, today and help stay.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);

		menu.findItem(R.id.menu_pd_fragment_add_favorite).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_add_tagebuch).setVisible(false);
		menu.findItem(R.id.menu_pd_fragment_scan_barcode).setVisible(false);

		menu.findItem(R.id.menu_tagebuch_goto_previous).setVisible(showDateArrows);	
		menu.findItem(R.id.menu_tagebuch_goto_heute).setVisible(true);
		menu.findItem(R.id.menu_tagebuch_goto_next).setVisible(showDateArrows);	

		menu.findItem(R.id.menu_bericht_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_list).setVisible(false);
		menu.findItem(R.id.menu_profil_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_favorite_fragment_refresh).setVisible(false);
		menu.findItem(R.id.menu_listen_fragment_add_tagebuch).setVisible(false);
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
	    SharedPreferences sharedPref = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
		
		// All three values go through NutritionPrefs.decodeValue; the two stored credentials
		// default to empty strings.
		apiKey = NutritionPrefs.decodeValue("QkkVHBPFU5ScKbqrGsh4N1AaYVKJYbZW\n");
	      
        userName = NutritionPrefs.decodeValue(sharedPref.getString("automode5", ""));
        password = NutritionPrefs.decodeValue(sharedPref.getString("automode6", ""));

        if ( sharedPref.getString("show_date_arrows", "1").equals("0"))
        	showDateArrows=false;
      	else
      		showDateArrows=true;

		// Demand and limit read from preferences; an empty string counts as 0 and other text goes
		// through parseFloatOrZero.
		if ( ! sharedPref.getString("fddb_kj_per_day", "0").equals("") )
			energyDemand = NutritionPrefs.parseFloatOrZero(sharedPref.getString("fddb_kj_per_day", "0")) / 4.18684F;
		else
			energyDemand = 0;
		
		if ( ! sharedPref.getString("kcal_limit", "0").equals("") )
			kcalLimit = NutritionPrefs.parseFloatOrZero(sharedPref.getString("kcal_limit", "0"));
		else
			kcalLimit = 0;

		// Any value other than "0" turns on day-related mode, while activity kcal and including
		// today each need exactly "1"; including today defaults to "1".
		if ( sharedPref.getString("weekly_day_related", "0").equals("0"))
			weeklyDayRelated = false;
		else
			weeklyDayRelated = true;
		
		if ( sharedPref.getString("use_activity_kcal", "0").equals("1"))
			useActivityKcal = true;
		else
			useActivityKcal = false;

		if ( sharedPref.getString("weekly_includes_today", "1").equals("1"))
			includeToday = true;
		else
			includeToday = false;

        
        View fragment_view = inflater.inflate(R.layout.fragment_weekly_report, container, false);

	    weekList = (ExpandableListView) fragment_view.findViewById(R.id.wochenbericht);  
	    
	    // No group arrow is drawn, and single choice lets a tapped group stay highlighted.
	    weekList.setGroupIndicator(null);
	    weekList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

	    adapter = new WeekReportAdapter(getActivity(), weekStats);

		weekList.setAdapter(adapter);

		weekList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

		    // The old group is collapsed before expandedGroup is set, because collapsing fires
		    // onGroupCollapse, which resets it to -1.
		    public void onGroupExpand(int groupPosition) {
		        if ( groupPosition != expandedGroup)
		            weekList.collapseGroup(expandedGroup);
		        
		        expandedGroup = groupPosition;
		    }
		});

		weekList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

		    public void onGroupCollapse(int groupPosition) {
		    	expandedGroup = -1;
		    }
		});

		weekList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

		    public boolean onGroupClick(ExpandableListView parent, View v,
		                                int groupPosition, long id) {
		    	
		    	// Returning false lets the list go on to expand or collapse the group after
		    	// marking it.
		    	parent.setSelection(groupPosition);
		    	parent.setItemChecked(groupPosition, true);
		    	return false;
		    }
		});

        // onDown returns true so the detector keeps receiving the rest of the gesture; otherwise
        // onFling would not be reached.
        GestureDetector gesture = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    
                    @Override
                    public boolean onDown(MotionEvent e) {
                        Log.i("foodlogger", "onDown has been called!");
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        handleFling(e1, e2, velocityX, velocityY);
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
        
        // Both the top view and the list pass touches to the same detector, so a swipe works over
        // either.
        fragment_view.findViewById(R.id.top_view).setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return gesture.onTouchEvent(event);
		    }});
        
        weekList.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return gesture.onTouchEvent(event);
		    }
        });

		((TextView) fragment_view.findViewById(R.id.wb_percent)).setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between weekly and day-related targets, updates the indicator and
				// redraws from the loaded data without a new load.
				weeklyDayRelated = ! weeklyDayRelated;

				TextView textView = (TextView) getActivity().findViewById(R.id.wb_indikator);
				
				if ( weeklyDayRelated) {
					textView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Blue));
					textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
					textView.setText("GW");
				}
				else {
					textView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Black));
					textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
					textView.setText("VW");
				}
				
				refreshView();
			}
		});

		((TextView) fragment_view.findViewById(R.id.wb_ist)).setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles whether today counts toward the sums; refreshView uses it only in the
				// current week.
				includeToday = ! includeToday;
				
				refreshView();
			}
		});
		
		((TextView) fragment_view.findViewById(R.id.wb_sport)).setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles whether activity kcal raise the target and the daily percentages.
				useActivityKcal = ! useActivityKcal;
				
				refreshView();
			}
		});

		
		// Sets the indicator once to match the mode read from preferences.
		TextView textView = (TextView) fragment_view.findViewById(R.id.wb_indikator);

		if ( weeklyDayRelated) {
			textView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Blue));
			textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
			textView.setText("GW");
		}
		else {
			textView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Black));
			textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.White));
			textView.setText("VW");
		}
		
		
		// Snaps the selected day to the Monday of its week; after re-creation selectedMillis keeps
		// the week that was shown.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(selectedMillis);
		calendar.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY);  // set to the Monday of that week
		weekStart = calendar.getTimeInMillis() / 1000;
		weekNumber = calendar.get( Calendar.WEEK_OF_YEAR );
		
		((TextView) fragment_view.findViewById(R.id.wb_kw)).setText("" + weekNumber);
		
		// The task takes the Monday in seconds and a second value of 0.
		if ( ! loading)
    		new LoadWeekTask().execute(new Long[]{calendar.getTimeInMillis() / 1000, (long) 0});

		return fragment_view;
   }

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// The dialog belongs to the departing activity, so it is dismissed here and
		// progressPending asks onActivityCreated to show it again.
		if ( progressDialog != null )
			if ( progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressPending = true;
			}
		
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true; unknown ones fall through to the superclass.
		boolean changed = true;
	    Calendar cal = Calendar.getInstance();

		switch (item.getItemId()) {
		    case R.id.menu_tagebuch_goto_previous: 
				goPreviousWeek();
				break;
	
			case R.id.menu_tagebuch_goto_heute:
				// Jumps to the Monday of the current week, clearing the list first like the arrow
				// handlers.
				weekStats.clear();
				cal = Calendar.getInstance();
				cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);  // set to the Monday of that week

				weekNumber = cal.get( Calendar.WEEK_OF_YEAR );
				selectedMillis = cal.getTimeInMillis();
				weekStart = cal.getTimeInMillis() / 1000;
				
				if ( ! loading)
		    		new LoadWeekTask().execute(new Long[]{weekStart, (long) 0});
	            break;

			case R.id.menu_tagebuch_goto_next:
				goNextWeek();
	            break;

			case R.id.menu_export_data:
				break;

			case R.id.menu_show_help:
				dialog = new LinkHtmlDialog().showLinkHtmlDialog(getActivity(), getString(R.string.help_titel), getString(R.string.help_bericht), getString(R.string.dialog_OK));
				break;

	        default:
	            changed = super.onOptionsItemSelected(item);
	            break;
		}
		
		return changed;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismisses a help or error dialog so it does not outlive the paused screen.
		if ( dialog != null)
			if ( dialog.isShowing()) 
				dialog.dismiss();
	}

	@Override
	public void onResume() {
    	super.onResume();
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
	 * Raw AsyncTask: the last three overrides cast the untyped arrays to Long[] and Integer[] and
	 * pass them to fetchWeek, showProgress and showResult. onPreExecute runs on the UI thread
	 * before fetchWeek starts in the background.
	 */
	private class LoadWeekTask extends AsyncTask {
		
		@Override
        protected void onPreExecute() {
	      	loading = true;
	      	
	        progressMessage = getString(R.string.wait_dialog_tagebuch);
	        progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage(progressMessage);
	        progressDialog.setCancelable(false);
	        progressDialog.setIndeterminate(true);
	        progressDialog.show(); 
        }
	        
	    /**
	     * Runs in the background and loads days from the given Monday. Offline, the checker's
	     * status and message become the result and weekStats is kept; online, each day is fetched
	     * and summarized in turn.
	     */
	    protected String fetchWeek(Long... args) {			    
	    	ArrayList<WeekStats> weekData = new ArrayList<WeekStats>();
		    ConnectionChecker connectionChecker = new ConnectionChecker();
		    
		    if ( connectionChecker.isOnline(getActivity())) {
		    	 long date = args[0];
		    	 long rTS =  args[1];
		    	 WeekStats ws;
		    	 String currentURL;
		    	 
		    	 Calendar cal = Calendar.getInstance();
		    	 
		    	 cal.setTimeInMillis(date * 1000);
		    	 
		    	 DiaryFetcher diaryFetcher = new DiaryFetcher();

		    	 for ( int i = 0; i < 7; i++ ) {
		    		 publishProgress(new Integer[]{i});

		    		 // Builds "_day_month_year"; Calendar.MONTH starts at 0, hence the +1, so day
		    		 // 7 of the third month gives "_7_3_" and then the year.
		    		 String fileNamePart = "_" + cal.get(Calendar.DAY_OF_MONTH) + "_" + (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.YEAR);
	    			 currentURL = ApiConfig.diaryDayUrl + fileNamePart + ".xml?apikey=" + apiKey + "&lang=de"; 

	    			 try {
	    				 // On an IOException the field keeps what it held before; the response
	    				 // code read next decides whether the day is used.
	    				 diaryEntries = diaryFetcher.fetchDiary(currentURL, userName, password, getActivity());
	    			 } catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    			
	    			if ( diaryEntries == null)
		    			Log.d("foodlogger", "tagebuch_entries == null  " +  i );		    				
					
	    			responseCode = diaryFetcher.responseCode;
	    			responseMessage = diaryFetcher.responseMessage;
	    			
					// Any code other than 200 ends the load at once, dropping the days gathered so
					// far and leaving weekStats as it was.
					if ( responseCode != 200 )
						return "";
					else {
						ws = summarizeWeek(diaryEntries);
						// Timestamp in seconds of that day, taken before the calendar moves on by
						// one day.
						ws.timestamp = cal.getTimeInMillis() / 1000;
						
						weekData.add(ws);
						
						cal.add(Calendar.DATE, 1);
					}
		    	 }
				
		    	 // Reached only after all seven days returned 200.
		    	 weekStats = weekData;
		    }
		    else {
		    	responseCode = connectionChecker.status;
		    	responseMessage = connectionChecker.message;
		    }
		      
		// The result string carries nothing; the outcome travels through responseCode and
		// responseMessage.
		return "";  
	    }

	    /**
	     * Runs on the UI thread after the load: it ends loading and either redraws from the new
	     * weekStats or shows an error for the stored code and message.
	     */
	    protected void showResult (String result)
	    {
	    	if ( progressDialog != null)
	    		progressDialog.dismiss();
	    		
	    	loading = false;

			if (responseCode == 200) {
		    	Log.d("foodlogger", "diary_entries.size  " +  weekStats.size() + "      " + String.valueOf(weekStats));

         	    // redraw the view for the actual date
	    		
	    		refreshView();
			}
			else {
				loading = false;
				
		    	if ( progressDialog != null)
		    		progressDialog.dismiss();
		    		
		        dialog = new ErrorDialogHelper().showError(getActivity(), responseCode, responseMessage);
			}
		}
	    
	    protected void showProgress (Integer... values)
	    {
	        super.onProgressUpdate(values);
	        
	        // Shows the day number counted from 1, so index 0 appears as 1.
	        progressDialog.setMessage("Lade Wochentag " + (values[0]+1) );
	    }

	    @Override protected void onProgressUpdate(Object[] values) { showProgress((Integer[]) values); }
	    @Override protected Object doInBackground(Object[] params) { return fetchWeek((Long[]) params); }
	    @Override protected void onPostExecute(Object result) { showResult((String) result); }	
	}

	
	/**
	 * Draws seven daily percentage bars with a 100% line, an optional limit line and a label under
	 * each bar. The size comes from the container when the view is built; scale is the pixel
	 * height of 100% and leaves headroom up to 125%.
	 */
	public class MyBarGraphview extends View {
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Sizes in pixels from dimension resources, read when the view is constructed.
		 */
		float textSize = getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.reportPlotTextSize);
		float plotDayPadSize = getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.reportPlotDayPadSize);
		float mainStrokeWidth = getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.reportPlotMainStrokeWidth);
		float subStrokeWidth = getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.reportPlotSubStrokeWidth);
		
		private float plotHeight = 0;
		private float plotWidth = 0;
		private Rect textBounds = new Rect(0,0,0,0);
		
		/**
		 * One label per bar, index 0 for Monday.
		 */
		private String [] dayLabels = {"M","D","M","D","F","S","S"};
		private float targetValue = 100;
		private float[] barValues= new float[7];
		private float scale;
		private float labelWidth;	// Width of text bounds
		private float labelHeight;	// Height of text bounds
		
		/**
		 * Copies the first seven values, so percentValues needs at least seven entries.
		 */
		public MyBarGraphview(Context context, float[] percentValues) {
			super(context);

			barValues[0]=percentValues[0];
			barValues[1]=percentValues[1];
			barValues[2]=percentValues[2];
			barValues[3]=percentValues[3];
			barValues[4]=percentValues[4];
			barValues[5]=percentValues[5];
			barValues[6]=percentValues[6];

			
			// Takes its size from the container's drawing rect at construction; before the
			// container's first layout that rect is empty.
			LinearLayout lv = (LinearLayout) getActivity().findViewById(R.id.barGraphContainer);
		    Rect mRect = new Rect();
		    lv.getDrawingRect(mRect);

		    graphBounds.left = mRect.left;
		    graphBounds.right = mRect.right;
		    graphBounds.bottom = mRect.bottom;
		    graphBounds.top = mRect.top;
		 
		    mPaint.setTextSize(textSize);
		    mPaint.setStrokeWidth(1);
	        mPaint.setStyle(Paint.Style.FILL);
	        mPaint.setAntiAlias(true);
	        // Get bounding rectangle of text
	        
	        mPaint.getTextBounds("100%", 0, "100%".length(), textBounds);
	        
	        labelWidth = textBounds.width();
	        labelHeight = textBounds.height();

			// Two label heights are kept free below the bars for the day letters.
			plotHeight = graphBounds.height() - labelHeight - labelHeight;
			// With plotHeight 250, scale is 200, so the top of a 100% bar sits at y 50 and 125%
			// reaches y 0.
			scale = (plotHeight * 100) / 125;
			plotWidth = graphBounds.width();
			
		}

		 
		@Override
		protected void onDraw(Canvas canvas) {
			int i;

		    super.onDraw(canvas);

		    mPaint.setTextSize(textSize);
		    mPaint.setStrokeWidth(1);
	        mPaint.setStyle(Paint.Style.FILL);
	        mPaint.setAntiAlias(true);
	        // Get bounding rectangle of text

	        mPaint.getTextBounds("100%", 0, "100%".length(), textBounds);
	        
	        labelWidth = textBounds.width();
	        labelHeight = textBounds.height();
	        
	        // draw tick mark first
			
			canvas.drawText("100%", 0, plotHeight - scale + (labelHeight /2), mPaint);	// center label to plotHeight - scale

			// Draw Limit line

			int xLimStart;
			
			xLimStart = (int) labelWidth + 5;

			// The limit is read again on each draw and turned into a fraction, e.g. 90 becomes 0.9
			// and its line is drawn at plotHeight - 0.9 × scale.
			String sLimitPercent = getActivity().getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE).getString("kcal_limit", "0");
			
			Float fLimit = NutritionPrefs.parseFloatOrZero(sLimitPercent);
			
			fLimit /= 100;

			
			String sLabelString = sLimitPercent + "%";
		    
		    mPaint.setTextSize(textSize);
		    mPaint.setStrokeWidth(1);
	        mPaint.setStyle(Paint.Style.FILL);
	        mPaint.setAntiAlias(true);

	        mPaint.getTextBounds(sLabelString, 0, sLabelString.length(), textBounds);
	        
	        labelWidth = textBounds.width();
	        labelHeight = textBounds.height();
	        
	        // draw limit mark first
	        
	        if ( fLimit > 0 )
	        	canvas.drawText(sLabelString, 0, plotHeight - (scale * fLimit) + (labelHeight / 2), mPaint);

			// bars are separated by gaps of 3 px
			float barWidth = (plotWidth - xLimStart - (8 * 3)) / 7;
			
			mPaint.setStrokeWidth(subStrokeWidth);
			mPaint.setColor(ContextCompat.getColor(getActivity(), R.color.IndianRed));
			// Draws the 100% reference line across all bars.
			canvas.drawLine(xLimStart, plotHeight - scale, ((barWidth + 3) * 7) + xLimStart + 3, plotHeight - scale, mPaint);
			
			if ( fLimit > 0 ) {
				mPaint.setColor(ContextCompat.getColor(getActivity(), R.color.SeaGreen));
				canvas.drawLine(xLimStart, plotHeight - (scale * fLimit), ((barWidth + 3) * 7) + xLimStart + 3, plotHeight - (scale * fLimit), mPaint);
			}
			
			// draw axes lines
			
			mPaint.setStrokeWidth(mainStrokeWidth);
			
			mPaint.setColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.chartAxesLineColor));
			canvas.drawLine(xLimStart, 0, xLimStart, plotHeight, mPaint);
			mPaint.setColor(NutritionPrefs.resolveThemeColor(getActivity(), R.attr.chartAxesLineColor));
			canvas.drawLine(xLimStart, plotHeight, ((barWidth + 3) * 7) + xLimStart + 3, plotHeight, mPaint);
			
			
			for ( i = 0; i < 7; i++) {
				// With a limit of 90, values below 90.1 are green, those below 101 gold and higher
				// ones red; with no limit the green range ends just below 100.
				if ( barValues[i] < targetValue * (fLimit > 0 ? fLimit + 0.001f : 1))
					mPaint.setColor(ContextCompat.getColor(getActivity(), R.color.SeaGreen));
				else
					if ( barValues[i] <  (targetValue + 1)  )
						mPaint.setColor(ContextCompat.getColor(getActivity(), R.color.gold));
					else
						if ( barValues[i] >= (targetValue+ 1 ) )
							mPaint.setColor(ContextCompat.getColor(getActivity(), R.color.IndianRed));

				// The bar height is proportional to the value, so 50% rises scale / 2 from the
				// axis.
				canvas.drawRect(((barWidth + 3) * i) + xLimStart + 3, plotHeight - (barValues[i] / targetValue ) * scale, ((barWidth + 3) * i) + xLimStart + 3 + barWidth, plotHeight, mPaint);
			
			
				mPaint.setTextSize(textSize);
	            mPaint.setStyle(Paint.Style.FILL);
	            mPaint.setAntiAlias(true);

	            mPaint.getTextBounds(dayLabels[i], 0, dayLabels[i].length(), textBounds);
	            
	            labelWidth = textBounds.width();
	            labelHeight = textBounds.height();

	            // Centers the day letter under its bar using the letter's own measured width.
	            float xLabelPosition = barWidth / 2 + (((barWidth + 3) * i) + xLimStart + 3);
	            
				mPaint.setColor(ContextCompat.getColor(getActivity(), R.color.black));
				canvas.drawText(dayLabels[i], xLabelPosition - (labelWidth/2), plotHeight + plotDayPadSize, mPaint);
			}
		} 
	}
}
