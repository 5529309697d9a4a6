/*
 * Pairs a header title with a JSONArray whose elements JsonArrayAdapter shows as rows.
 */
package com.norlabex.sgsweather;

import org.json.JSONArray;

public class JsonGroup {

    public String title;
    public JSONArray children;

    public JsonGroup(String title, JSONArray data) {
        this.title = title;
        this.children = data;
    }

}
