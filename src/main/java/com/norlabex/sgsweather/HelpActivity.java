package com.norlabex.sgsweather;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends DisclaimerActivity {

    @Override
    protected int textId() {
        return R.string.help_text;
    }
}
