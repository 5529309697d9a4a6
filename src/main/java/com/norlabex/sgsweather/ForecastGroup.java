package com.norlabex.sgsweather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Header title plus the forecast rows shown under it when expanded.
 */
public class ForecastGroup {

    public String string;
    public final List<JSONObject> children = new ArrayList<JSONObject>();

    public ForecastGroup(String string) {
        this.string = string;
    }

}
