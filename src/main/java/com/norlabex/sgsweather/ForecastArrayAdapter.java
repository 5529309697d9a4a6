/*
 * Feeds an expandable forecast list: each ForecastGroup in the SparseArray becomes a header row,
 * and each JSONObject in its children list becomes a detail row. getGroupView draws the header as
 * a CheckedTextView whose check state and arrow follow expansion. getChildView reads the time,
 * icon, rain chance, rainfall, temperature, humidity, cloud, wind and other strings from the child
 * object, and colours several of them by threshold. Colour strings come from sims.variable and
 * numbers are parsed with sims.parseInt. Row views are recycled, which is why the branches below
 * set visibility and colours explicitly instead of relying on layout defaults.
 */
package com.norlabex.sgsweather;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastArrayAdapter extends BaseExpandableListAdapter {
    public Activity activity;
    public LayoutInflater inflater;
    private Norlabex sims;

    /**
     * Looked up by key using the group position, while getGroupCount uses size(), so keys must run
     * from 0 to size-1 with no gaps or get returns null.
     */
    private final SparseArray<ForecastGroup> groups;


    public ForecastArrayAdapter(Activity act, SparseArray<ForecastGroup> groups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        sims = new Norlabex (activity.getApplicationContext());
    }

    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one forecast hour. A missing key throws JSONException, which is caught at the end, so
     * every field after the missing one keeps whatever the reused view last showed.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final JSONObject children = (JSONObject) getChild(groupPosition, childPosition);
        int i=0;
        float x=0;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_forecast, null);
        }

        // Odd rows get a faint white tint and even rows a transparent one, giving alternating
        // stripes; both cases are set because a recycled view may carry the other colour.
        if (childPosition%2==1) {
            convertView.setBackgroundColor(Color.parseColor("#1affffff"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#00ffffff"));
        }

        // A null child leaves the row with only its stripe applied.
        if (children == null)return convertView;
        try {
            ((TextView) convertView
                    .findViewById(R.id.textTime))
                    .setText(children.getString("time"));

            ((TextView) convertView
                    .findViewById(R.id.textDay))
                    .setText(children.getString("time2"));

            ImageView iconImage = (ImageView) convertView
                    .findViewById(R.id.imageWeather);

            // Night-time fair weather uses the moon image; any other icon file name such as
            // "rain.png" is mapped to the mipmap resource named rain by stripping the extension.
            if (children.getString("icon").equalsIgnoreCase("fair.png") && children.getString("pod").equals("n")) {
                iconImage.setImageResource(R.mipmap.moon);
            } else {
                iconImage.setImageResource(activity.getResources().getIdentifier("@mipmap/"+children.getString("icon").replace(".png", ""), null, activity.getPackageName()));
            }


            TextView textChance = ((TextView) convertView
                    .findViewById(R.id.textChance));

            textChance.setText(children.getString("pop"));

            // The chance is parsed back from the text just set, and badges appear only from 30:
            // for example 55 fails the 70 test, passes 50 and is yellow, while 20 hides the badge.
            i = sims.parseInt(textChance.getText().toString());
            if ( i >= 30) {
                // mutate gives this badge its own fill, apart from the other rows' badges.
                GradientDrawable gd = (GradientDrawable)textChance.getBackground().mutate();

                textChance.setVisibility(View.VISIBLE);
                if ( i >= 70) {
                    gd.setColor(Color.parseColor(sims.variable.color_red));
                } else if ( i >= 50) {
                    gd.setColor(Color.parseColor(sims.variable.color_yellow));
                } else {
                    gd.setColor(Color.parseColor(sims.variable.color_white));
                }
            } else {
                textChance.setVisibility(View.GONE);
            }

            TextView textMM = ((TextView) convertView
                    .findViewById(R.id.textMM));

            // The raw string is shown first only so it can be read back and parsed; the text is
            // replaced further down with a whole-number form.
            textMM.setText(children.getString("rain_mm"));
            // An empty or non-numeric "rain_mm" counts as 0.
            try {
                x = Float.parseFloat(textMM.getText().toString());
            } catch (NumberFormatException e) {
                x = 0;
            }
            // Rain brackets are 30 and up red, 10 and up orange, 3 and up yellow, 1 and up blue,
            // and anything above 0 white; 0 or less hides the text.
            if (x > 0) {
                textMM.setVisibility(View.VISIBLE);
                if ( x >= 30) {
                    textMM.setTextColor(Color.parseColor(sims.variable.color_red));
                } else if ( x >= 10) {
                    textMM.setTextColor(Color.parseColor(sims.variable.color_orange));
                } else if ( x >= 3) {
                    textMM.setTextColor(Color.parseColor(sims.variable.color_yellow));
                } else if ( x >= 1) {
                    textMM.setTextColor(Color.parseColor(sims.variable.color_blue));
                } else {
                    textMM.setTextColor(Color.parseColor(sims.variable.color_white));
                }
            } else {
                textMM.setVisibility(View.GONE);
            }
            // The cast truncates, so 2.7 is coloured blue by its full value but shown as "2mm",
            // and 0.4 shows "0mm" in white.
            textMM.setText(String.valueOf((int)x)+"mm");



            TextView textTemp = ((TextView) convertView
                    .findViewById(R.id.textTemp));


            textTemp.setText(children.getString("temp") + "°");
            i=sims.parseInt(children.getString("temp"));
            // Only 21 to 40 degrees get a graded colour, at index i-21 in temp_color, so 28 reads
            // entry 7; temp_color therefore needs at least 20 entries.
            if (i > 20 && i < 41) {
                textTemp.setTextColor(Color.parseColor(sims.variable.temp_color[i-21]));
            } else {
                textTemp.setTextColor(Color.parseColor(sims.variable.color_white));
            }


            TextView textHum = ((TextView) convertView
                    .findViewById(R.id.textHum));

            textHum.setText(children.getString("humidity") + "%");
            i = sims.parseInt(children.getString("humidity"));
            // Humidity of 70 and up is green, 50 to 69 orange, and below 50 red.
            if (i >= 70) {
                textHum.setTextColor(Color.parseColor(sims.variable.color_green));
            } else if (i >= 50) {
                textHum.setTextColor(Color.parseColor(sims.variable.color_orange));
            } else {
                textHum.setTextColor(Color.parseColor(sims.variable.color_red));
            }


            ((TextView) convertView
                    .findViewById(R.id.textClound))
                    .setText(children.getString("cloud_coverage") + "%");


            ImageView arrowImage = (ImageView) convertView
                    .findViewById(R.id.imageWindArrow);
            // The plain arrow is set first because a reused row may still hold the calm or
            // variable icon.
            arrowImage.setImageResource(R.mipmap.wind_arrow);


            TextView textWindSpeed = ((TextView) convertView
                .findViewById(R.id.textWindSpeed));

            textWindSpeed.setText(children.getString("wind_speed"));
            i = sims.parseInt(textWindSpeed.getText().toString());

            // Only even indices of wind_max_speed are checked, each paired with the wind_color
            // entry at the same index, and the first bracket whose limit exceeds the speed wins;
            // if none does, no colour is set here.
            if (i > 0) {
                for (int j=0; j<sims.variable.wind_max_speed.length; j=j+2) {
                    if (i < sims.variable.wind_max_speed[j]) {
                        textWindSpeed.setTextColor(Color.parseColor(sims.variable.wind_color[j]));
                        // stop at the first matching speed bracket
                        j=99999999;
                    }
                }
            } else {
                // A zero or negative speed shows a calm icon with no rotation.
                textWindSpeed.setTextColor(Color.parseColor(sims.variable.color_white));
                arrowImage.setImageResource(R.mipmap.ic_adjust_white_48dp);
                arrowImage.setRotation(0);
            }

            // This check runs after the speed check, so "Variable" replaces either icon; for any
            // other direction the rotation is applied, even to the calm icon.
            if (children.getString("wind_dir").equals("Variable")) {
                arrowImage.setImageResource(R.mipmap.ic_open_with_white_48dp);
                arrowImage.setRotation(0);
            } else {
                // The arrow is turned 180 degrees past the reported angle, so an angle of 90 gives
                // a rotation of 270.
                arrowImage.setRotation(180+sims.parseInt(children.getString("wind_angle")));
            }



            ((TextView) convertView
                    .findViewById(R.id.textDew))
                    .setText("Dew. " + children.getString("dewpoint") + "°");


            ((TextView) convertView
                    .findViewById(R.id.textHeat))
                    .setText("Heat " + children.getString("feellike") + "°");

            ((TextView) convertView
                    .findViewById(R.id.textUV))
                    .setText("UV " + children.getString("uv"));

            ((TextView) convertView
                    .findViewById(R.id.textPressure))
                    .setText(children.getString("pressure") + " hpa");

            ((TextView) convertView
                    .findViewById(R.id.textWeatherStatus))
                    .setText(children.getString("status"));



        } catch (JSONException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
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
     * The layout's root view must be a CheckedTextView; its checked state and its up or down arrow
     * both track isExpanded.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rowgroup_forecast, null);
        }
        ForecastGroup group = (ForecastGroup) getGroup(groupPosition);
        ((CheckedTextView) convertView).setText(group.title);
        ((CheckedTextView) convertView).setChecked(isExpanded);

        if (isExpanded) {
            ((CheckedTextView) convertView).setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_up_black_48dp);
        } else {
            ((CheckedTextView) convertView).setCheckMarkDrawable(R.mipmap.ic_keyboard_arrow_down_black_48dp);
        }
        return convertView;
    }

    /**
     * Ids are plain positions, so they do not stay stable when the data changes.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Detail rows are display-only and cannot be selected.
     */
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

}
