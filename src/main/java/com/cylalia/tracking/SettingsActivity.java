/*
 * Screen of switches, each mirrored to a boolean in "APP_PREF" under a key named like its view,
 * off by default.
 */
package com.cylalia.tracking;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_settings);
        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        bind(R.id.satellite_view, "satellite_view");
        bind(R.id.marker_label, "marker_label");
    }

    /**
     * Reads the stored value before attaching the listener, so setting the switch does not fire a
     * write. Each toggle then saves at once with apply.
     */
    private void bind(int id, final String key) {
        Switch view = findViewById(id);
        view.setChecked(preferences.getBoolean(key, false));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                preferences.edit().putBoolean(key, checked).apply();
            }
        });
    }
}
