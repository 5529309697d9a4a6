/*
 * One titled forecast section: ForecastArrayAdapter shows title as the header and each JSONObject
 * in children as a row.
 */
package com.norlabex.sgsweather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForecastGroup {

    public String title;
    public final List<JSONObject> children = new ArrayList<JSONObject>();

    public ForecastGroup(String title) {
        this.title = title;
    }

}
