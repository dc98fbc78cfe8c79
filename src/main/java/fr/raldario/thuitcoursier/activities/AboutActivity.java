/*
 * Shows the application name and the version text on the about screen. Callers start it with the
 * intent from newInstance, and the up arrow in the action bar closes it.
 */
package fr.raldario.thuitcoursier.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;

/**
 * About screen, reached from the login menu: shows the application name and version. It needs no
 * logged-in environment.
 */
public class AboutActivity extends ThuitCoursierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView name = findViewById(R.id.about_name);
        // labelRes is a string resource id, so setText looks up the application name from it.
        name.setText(getApplicationInfo().labelRes);

        // VERSION_DISPLAY is set by the application at start.
        TextView version = findViewById(R.id.about_version);
        version.setText(getString(R.string.about_label_version, Environment.VERSION_DISPLAY));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the action-bar up arrow enabled in onCreate. Finishing returns to the
        // screen that started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static Intent newInstance(Context context) {
        return new Intent(context, AboutActivity.class);
    }
}
