/*
 * Feeds an expandable list in which each group row is a bookmark and its children are
 * ContentValues rows with action buttons. Groups come from a SparseArray read by position, so keys
 * must run from 0 to size-1 for counts and lookups to agree. Group rows show the name, an expand
 * arrow and an alert icon that depends on alert and alert_dt. Child rows store their ContentValues
 * in each button's tag, so click handlers can act on it. Groups at odd positions, and their
 * children, get a light tint that stripes the list.
 */
package com.norlabex.sgsweather;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class BookmarkArrayAdapter extends BaseExpandableListAdapter  {
	public LayoutInflater inflater;
	private final SparseArray<BookmarkGroup> groups;
	private Norlabex sims;
	public Activity activity;

	public BookmarkArrayAdapter(Activity activity, SparseArray<BookmarkGroup> groups) {
		this.activity = activity;
		this.groups = groups;
		inflater = activity.getLayoutInflater();
		sims = new Norlabex(activity.getApplicationContext());
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	/**
	 * Ids are just positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View v = convertView;
		// A recycled row is reused when given; a layout is inflated only when convertView is null.
		if (v == null) {
			v = inflater.inflate(R.layout.rowgroup_bookmark, null);
		}
		// Odd group positions get a translucent dark tint and even ones are cleared, so a recycled
		// row never keeps the wrong shade.
		if(groupPosition %2==1)
			v.setBackgroundColor(Color.parseColor("#10000000"));
		else			
			v.setBackgroundColor(Color.parseColor("#00000000"));
		BookmarkGroup group = (BookmarkGroup) getGroup(groupPosition);
		CheckedTextView rowgroup_bookmark = (CheckedTextView)(v.findViewById(R.id.textBookmarkName)); 
		rowgroup_bookmark.setText(group.data.getAsString("location"));
		rowgroup_bookmark.setChecked(isExpanded);
		ImageView alert = (ImageView)(v.findViewById(R.id.imageAlert));
		if(isExpanded)
			rowgroup_bookmark.setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_up_black_48dp);
		else
			rowgroup_bookmark.setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_down_black_48dp);
		// With the alert on, the icon is tinted amber. alert_unread_time is the seconds from now
		// to alert_dt and is negative for past times: 2 hours ago gives -7200, above -10800, so
		// the ringing icon shows; 5 hours ago gives -18000 and shows the plain bell.
		if(group.data.getAsInteger("alert")==1){
			alert.setColorFilter(Color.parseColor("#ffffc200"));
			int alert_unread_time = (int) ((sims.stringToDate(group.data.getAsString("alert_dt"), null).getTime()-new Date().getTime())/1000);
			if(alert_unread_time < -3*60*60)
				alert.setImageResource(R.mipmap.ic_notifications_black_48dp);
			else
				alert.setImageResource(R.mipmap.ic_notifications_on_black_48dp);
			((TextView)(v.findViewById(R.id.textAlertDt))).setText(
				String.format(activity.getResources().getString(R.string.latestnotification_empty), sims.getDateFormat(alert_unread_time, "EEE, h:mm a d MMM yyyy")));
		}else{
			((ImageView)(v.findViewById(R.id.imageAlert))).setImageResource(R.mipmap.ic_notifications_off_black_48dp);
			alert.setColorFilter(Color.parseColor("#000000"));
			((TextView)(v.findViewById(R.id.textAlertDt))).setText(activity.getResources().getString(R.string.latestnotification));
		}
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ContentValues bookmark = (ContentValues) getChild(groupPosition, childPosition);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.row_bookmark, null);
		}
		// Children use their group's position for the tint, so they match the group row above
		// them.
		if(groupPosition %2==1)
			v.setBackgroundColor(Color.parseColor("#10000000"));
		else			
			v.setBackgroundColor(Color.parseColor("#00000000"));
		// A null child returns the row without tags or button changes.
		if(bookmark==null) return v;
		((ImageButton)(v.findViewById(R.id.imageButtonBookmarkDelete))).setTag(bookmark);
		((ImageButton)(v.findViewById(R.id.imageButtonBookmarkEdit))).setTag(bookmark);
		ImageButton imageButtonAlertOff = ((ImageButton)(v.findViewById(R.id.imageButtonAlertOff)));
		imageButtonAlertOff.setTag(bookmark);
		// Only one alert button is visible: Off when alert is 1, On when it is 0; any other value
		// hides both.
		if(bookmark.getAsInteger("alert")==1)
			imageButtonAlertOff.setVisibility(View.VISIBLE);
		else
			imageButtonAlertOff.setVisibility(View.GONE);
		ImageButton imageButtonAlertOn = ((ImageButton)(v.findViewById(R.id.imageButtonAlertOn)));
		imageButtonAlertOn.setTag(bookmark);
		if(bookmark.getAsInteger("alert")==0)
			imageButtonAlertOn.setVisibility(View.VISIBLE);
		else
			imageButtonAlertOn.setVisibility(View.GONE);
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

}
