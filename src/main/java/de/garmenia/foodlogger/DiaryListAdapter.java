package de.garmenia.foodlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the diary list, with one DiaryGroup per group row and one DiaryEntry per child row.
 * Totals and values are shown exactly as their stored strings.
 */
class DiaryListAdapter extends BaseExpandableListAdapter
{
	private boolean useActivityKcal = false;
	private ArrayList<DiaryGroup> groups;
	private Context context;

	public DiaryListAdapter(Context context, ArrayList<DiaryGroup> groups)
	{
		this.context = context;
		this.groups = groups;
    	// "use_activity_kcal" is read once, in the constructor. A later change to the setting
    	// takes effect only when a new adapter is created.
    	SharedPreferences settings;
    	settings = context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE);
    	String s = settings.getString("use_activity_kcal", "0");
    	if (s.equals("1"))
    		useActivityKcal = true;
    	else
    		useActivityKcal = false;
	}

	// This method is invoked by the system and must be present in order for the
	// ExpandableListView to work properly. Here, it will retreive an object
	// from the ArrayList groups, and then return one of the child items in this
	// object (childPosition).
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}
 
	// This method must also be present for the ExpandableListView to work. It
	// is responsible for setting up each individual child item, in this case
	// each child consists of a text view being displayed at the child position
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Create a new view for this item if it is not being reused
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.diary_list_row, null);
		}

		DiaryEntry child = (DiaryEntry)getChild(groupPosition, childPosition);
		TextView bez = (TextView) convertView.findViewById(R.id.tb_entry);
		// The description is appended after a comma only when it is non-empty: "Apple" with "raw"
		// shows "Apple, raw", and "Apple" alone shows "Apple".
		if (!child.description.equals(""))
			bez.setText(child.name + ", " + child.description);
		else
			bez.setText(child.name);
		TextView menge = (TextView) convertView.findViewById(R.id.tb_menge);
		// Amount and unit are joined without a space, so "150" and "g" show as "150g".
		menge.setText(child.amount + child.unit);
		TextView kcal = (TextView) convertView.findViewById(R.id.tb_kcal);
		kcal.setText(child.kcal);
		TextView kh = (TextView) convertView.findViewById(R.id.tb_kh);
		kh.setText(child.carbs);
		TextView ew = (TextView) convertView.findViewById(R.id.tb_ew);
		ew.setText(child.protein);
		TextView fett = (TextView) convertView.findViewById(R.id.tb_fett);
		fett.setText(child.fat);		
		
		// Both branches set the background because recycled rows keep the previous selection
		// colour.
		if (child.selected)
			convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.listSelectedColor));
		else
			convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.sysTransparent));

		return convertView;
	}

	// This method must be present and it returns the number of children in
	// each group.
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groups.get(groupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.diary_list_group, null);
		}
		
		DiaryGroup group = (DiaryGroup)getGroup(groupPosition);

		TextView tb = (TextView) convertView.findViewById(R.id.tvGroup);
		tb.setText(group.getName());

		
		TextView kcal = (TextView) convertView.findViewById(R.id.tbg_kcal);
		kcal.setText(group.kcal);
		TextView kh = (TextView) convertView.findViewById(R.id.tbg_kh);
		kh.setText(group.carbs);
		TextView ew = (TextView) convertView.findViewById(R.id.tbg_ew);
		ew.setText(group.protein);
		TextView fett = (TextView) convertView.findViewById(R.id.tbg_fett);
		fett.setText(group.fat);
		
		TextView is_activity = (TextView) convertView.findViewById(R.id.tbg_activity);
		
		// The green colour is applied only when activity kcal is enabled. That flag stays fixed
		// for this adapter's lifetime.
		if (useActivityKcal)
			is_activity.setTextColor(ContextCompat.getColor(context, R.color.ForestGreen));
		
		// groups containing activities are marked with "A"
		if (group.hasActivity)
			is_activity.setText("A");
		else
			is_activity.setText("");
		
		return convertView;
	}

	// This method must be present in order for the ExpandableListView to
	// work. It returns true if the child items are static/stable and will
	// not change during the life of the program. In this case active ids of
	// child items will not change
	@Override
	public boolean hasStableIds()
	{
		return true;
	}
 
	// This method must be present for the ExpandableListView to work. It is
	// responsible for returning whether the child item at the given
	// childPosition within the given groupPosition should be selectable, i.e.
	// whether it should respond to OnChildClick events. In this case this
	// method will always return true (each child is selectable)
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
