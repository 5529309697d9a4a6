/*
 * Shows one string resource in a text layout, with an Up arrow that closes the screen. Subclasses
 * change the text only by overriding textId(), which onCreate reads once.
 */
package com.norlabex.sgsweather;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's disclaimer text.
 */
public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.textView)).setText(textId());
        // The action bar can be absent, so the Up arrow is turned on only when one exists.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The string resource this screen shows.
     */
    protected int textId() {
        return R.string.disclaimer_text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this screen instead of navigating, which returns to whatever
        // opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
