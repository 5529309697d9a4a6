/*
 * Feeds an expandable list of raw JSON values: each JsonGroup becomes a header and each element of
 * its JSONArray becomes a one-line row. getChildrenCount takes the array length, getChild fetches
 * an element by index, and getChildView casts it to String and shows it in a single TextView.
 * Headers are CheckedTextViews whose arrow follows expansion.
 */
package com.norlabex.sgsweather;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.json.JSONException;

public class JsonArrayAdapter extends BaseExpandableListAdapter {
    public Activity activity;
    public LayoutInflater inflater;
    private Norlabex sims;

    /**
     * Looked up by key using the group position, matching getGroupCount's size(), so keys must run
     * from 0 to size-1.
     */
    private final SparseArray<JsonGroup> groups;


    public JsonArrayAdapter(Activity act, SparseArray<JsonGroup> groups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        sims = new Norlabex (activity.getApplicationContext());
    }

    /**
     * If the array has no value at the index, JSONArray.get throws JSONException; that is logged
     * and an empty string is returned, so the row shows blank.
     */
    public Object getChild(int groupPosition, int childPosition) {
        try {
            return groups.get(groupPosition).children.get(childPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        String children = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_json, null);
        }

        // Alternate rows get a faint white tint; both colours are set because the view may be
        // recycled.
        if (childPosition%2==1) {
            convertView.setBackgroundColor(Color.parseColor("#1affffff"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        // A null element is shown as blank text.
        if (children == null) children = "";

            ((TextView) convertView
                .findViewById(R.id.textView))
                .setText(children);



        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.length();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The root view must be a CheckedTextView; its check mark switches between the up and down
     * arrows with isExpanded.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rowgroup_json, null);
        }
        JsonGroup group = (JsonGroup) getGroup(groupPosition);
        ((CheckedTextView) convertView).setText(group.title);
        ((CheckedTextView) convertView).setChecked(isExpanded);

        if (isExpanded) {
            ((CheckedTextView) convertView).setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_up_black_48dp);
        } else {
            ((CheckedTextView) convertView).setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_down_black_48dp);
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

}
