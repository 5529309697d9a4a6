/*
 * Shows a settings screen whose preference list is built from the pref_setting XML resource when
 * the fragment is created.
 */
package com.norlabex.sgsweather;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingFragment extends PreferenceFragment {
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_setting);
    }

}
