/*
 * Lists the devices from the server by name and lets the user pick one. A tap returns the device's
 * id to the caller under "deviceId" with MapFragment.RESULT_SUCCESS and closes the screen. The
 * list stays empty until the getDevices response fills it, and errors go to WebServiceCallback's
 * toast.
 */
package com.cylalia.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylalia.tracking.APIService.WebServiceCallback;
import com.cylalia.tracking.Fragment.MapFragment;
import com.cylalia.tracking.Model.Device;

import java.util.List;

import retrofit2.Response;

public class DevicesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Device objects, so the item is the device itself; its toString
                // gives the name shown in the row.
                Device device = (Device) parent.getItemAtPosition(position);
                setResult(MapFragment.RESULT_SUCCESS, new Intent().putExtra("deviceId", device.getId()));
                finish();
            }
        });
        ((MainApplication) getApplication()).getService().getDevices().enqueue(new WebServiceCallback<List<Device>>(DevicesActivity.this) {
            @Override
            public void onSuccess(Response<List<Device>> response) {
                list.setAdapter(new ArrayAdapter<>(DevicesActivity.this, android.R.layout.simple_list_item_1, response.body()));
            }
        });
    }
}
