/*
 * Shows a padded text view with the app name followed by its installed version name, and falls
 * back to the name alone if the package lookup throws.
 */
package com.cylalia.tracking;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(32, 32, 32, 32);
        try {
            about.setText(getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            about.setText(R.string.app_name);
        }
        setContentView(about);
    }
}
