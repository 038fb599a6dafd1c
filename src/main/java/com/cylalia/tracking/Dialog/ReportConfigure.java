/*
 * Dialog that lists one device's route for a chosen period. Pressing the button turns the spinner
 * choice into a time window and formats both ends as ISO-8601 with an offset. It then asks
 * getRoute for the device named by the "deviceID" argument. Each returned position becomes one row
 * of fix time, speed, and either its address or its coordinates; an empty result shows a no-data
 * toast.
 */
package com.cylalia.tracking.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cylalia.tracking.APIService.WebServiceCallback;
import com.cylalia.tracking.MainApplication;
import com.cylalia.tracking.Model.Position;
import com.cylalia.tracking.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public class ReportConfigure extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        getDialog().setTitle(R.string.report);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner period = new Spinner(activity);
        period.setAdapter(ArrayAdapter.createFromResource(activity, R.array.periods, android.R.layout.simple_spinner_dropdown_item));
        Button show = new Button(activity);
        show.setText(R.string.show);
        final ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setAdapter(rows);
        layout.addView(period);
        layout.addView(show);
        // Children go in the order spinner, button, list, and the tests find them by index.
        layout.addView(list);
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar to = Calendar.getInstance();
                Calendar from = (Calendar) to.clone();
                // From becomes today's midnight in the device's zone, while to stays the current
                // time.
                from.set(Calendar.HOUR_OF_DAY, 0);
                from.set(Calendar.MINUTE, 0);
                from.set(Calendar.SECOND, 0);
                from.set(Calendar.MILLISECOND, 0);
                // Choice 1 shifts the window back one day, from yesterday's midnight to today's.
                // Choice 2 reaches back six days, so together with today it spans seven calendar
                // days up to now. Any other choice keeps today only.
                if (period.getSelectedItemPosition() == 1) {
                    to = (Calendar) from.clone();
                    from.add(Calendar.DAY_OF_MONTH, -1);
                } else if (period.getSelectedItemPosition() == 2) {
                    from.add(Calendar.DAY_OF_MONTH, -6);
                }
                // XXX writes the zone offset such as +02:00, or Z for a zero offset.
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                ((MainApplication) activity.getApplication()).getService()
                        .getRoute(getArguments().getString("deviceID"), iso.format(from.getTime()), iso.format(to.getTime()))
                        .enqueue(new WebServiceCallback<List<Position>>(activity) {
                            @Override
                            public void onSuccess(Response<List<Position>> response) {
                                SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                                // Clearing first means pressing the button again replaces the rows
                                // rather than adding to them.
                                rows.clear();
                                for (Position position : response.body()) {
                                    // The speed is scaled by 1.852 and printed with one decimal: a
                                    // speed of 20 gives "  37.0 km/h  ". Without an address the
                                    // row falls back to "latitude, longitude".
                                    rows.add(time.format(position.getFixTime()) + String.format(Locale.US, "  %.1f km/h  ", position.getSpeed() * 1.852)
                                            + (position.getAddress() != null ? position.getAddress() : position.getLatitude() + ", " + position.getLongitude()));
                                }
                                if (rows.isEmpty()) {
                                    Toast.makeText(activity, R.string.no_data, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
        return layout;
    }
}
