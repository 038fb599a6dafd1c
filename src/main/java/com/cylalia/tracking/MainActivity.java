/*
 * Hosts the map screen by adding a MapFragment as the whole content on first creation. After
 * recreation the fragment manager restores it, so adding again would stack a second one.
 */
package com.cylalia.tracking;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cylalia.tracking.Fragment.MapFragment;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commit();
        }
    }
}
