/*
 * Fetches one device by the "deviceId" string extra and shows its name, unique id, status,
 * category and last update as padded text.
 */
package com.cylalia.tracking;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylalia.tracking.APIService.WebServiceCallback;
import com.cylalia.tracking.Model.Device;

import java.util.List;

import retrofit2.Response;

public class DevicesInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView info = new TextView(this);
        info.setPadding(32, 32, 32, 32);
        setContentView(info);
        ((MainApplication) getApplication()).getService().getDevice(getIntent().getStringExtra("deviceId")).enqueue(new WebServiceCallback<List<Device>>(DevicesInfoActivity.this) {
            @Override
            public void onSuccess(Response<List<Device>> response) {
                // Each device in the list overwrites the text, so with several the last one shows,
                // and an empty list leaves the view blank.
                for (Device device : response.body()) {
                    info.setText("Name: " + device.getName() + "\nUnique ID: " + device.getUniqueId()
                            + "\nStatus: " + device.getStatus() + "\nCategory: " + device.getCategory()
                            + "\nLast update: " + device.getLastUpdate());
                }
            }
        });
    }
}
