package com.norlabex.sgsweather;

import org.json.JSONArray;

/**
 * Header title and the JSONArray whose entries become its text rows.
 */
public class JsonGroup {

    public String string;
    public JSONArray children;

    public JsonGroup(String string, JSONArray data) {
        this.string = string;
        this.children = data;
    }

}
