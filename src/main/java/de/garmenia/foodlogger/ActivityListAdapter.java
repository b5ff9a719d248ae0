package de.garmenia.foodlogger;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the expandable activity list. It keeps the caller's groups list rather than a copy,
 * so changes the caller makes to that list are what the view reads.
 */
class ActivityListAdapter extends BaseExpandableListAdapter
{
	private ArrayList<ActivityGroup> groups;
	private Context context;

	public ActivityListAdapter(Context context, ArrayList<ActivityGroup> groups)
	{
		this.context = context;
		this.groups = groups;
	}

	// This method is invoked by the system and must be present in order for the
	// ExpandableListView to work properly. It retreives the Activity object
	// associated with a item in the ListView - here, it will retreive an object
	// from the ArrayList groups, and then return one of the child items in this
	// object (childPosition).
	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return groups.get(groupPosition).getChildren().get(childPosition);
	}

	/**
	 * Child ids are positions within their group, so the same id appears in every group.
	 */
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
		// Both text fields are set on every call because a recycled convertView still shows the
		// previous row's text.
		ActivityChild child = (ActivityChild)getChild(groupPosition, childPosition);
		if (convertView == null)
		{
			// Create a new view for this item if it is not being reused
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.diary_activity_row, null);
		}

		TextView name = (TextView) convertView.findViewById(R.id.activity_name);
		name.setText(child.name);
		TextView desc = (TextView) convertView.findViewById(R.id.activity_description);
		desc.setText(child.description);
		return convertView;
	}

	// This method must be present and it returns the number of children in
	// each group.
	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groups.get(groupPosition).getChildren().size();
	}

	// This method must be present and it returns the group at the position
	// of groupPosition.
	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	// This method must be present as it returns the number of groups to be
	// displayed in our ListView, which is equivalent to the size of our
	// ArrayList groups in this case
	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	// This method must be present in order for the ExpandableListView to
	// work. It returns the ID of the row for a particular group to be
	// presented in the ListView, which happens to be the actual position.
	@Override
	public long getGroupId(int groupPosition)
	{
		// Group ids are positions, so an id refers to the same group only while the list order
		// stays unchanged.
		return groupPosition;
	}

	// This method is responsible for setting up each group row in the
	// ListView; selected groups are highlighted.
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		ActivityGroup group = (ActivityGroup) getGroup(groupPosition);
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.diary_activity_group, null);
		}
		
		TextView key = (TextView) convertView.findViewById(R.id.activity_group_name);
		key.setText(group.getName());

		// Both branches set the background, the text colour and the typeface. A recycled row may
		// still carry styling from another group, and dropping either branch would leave that
		// stale highlight in place.
		if (group.selected)
		{			
			convertView.setBackgroundColor(NutritionPrefs.
					resolveThemeColor(context, R.attr.listViewSelectedBackground));
			key.setTextColor(NutritionPrefs.
					resolveThemeColor(context, R.attr.listViewSelectedTextColor));
			key.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
			key.setTextColor(NutritionPrefs.resolveThemeColor(context, R.attr.listViewTextColor));
			key.setTypeface(null, Typeface.NORMAL);
		}
		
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
