/*
 * Opens the screens reached from the map and checks what each shows. These are the street view
 * dialog and panorama, the selected device's details, and the satellite setting that takes effect
 * on the next map start. They also include the web page loaded from the test server, a device
 * picked from the list and sent back to the map, and the about text.
 */
package com.cylalia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalia.tracking.Fragment.MapFragment;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {
    /**
     * Returns the first child of the content frame, which is the root set by setContentView. The
     * tests cast it straight to TextView, WebView or ListView.
     */
    private static View content(android.app.Activity screen) {
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void streetViewAsksForADeviceThenShowsThePanoramaAtIt() throws Exception {
        startMap(SEED, 2);
        click(R.id.street_view);
        // With no device focused, the button shows a dialog instead of opening the panorama;
        // getLatestDialog picks that dialog up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.please_select_device), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.cancel();
        fragment.FocusDevice(2);
        click(R.id.street_view);
        View panorama = content(started(activity, StreetViewActivity.class).get());
        // The stub panorama writes its position as "lat, lon", so this is the Truck's position;
        // the double 20 prints as 20.0.
        waitFor(() -> "10.009, 20.0".equals(((TextView) panorama).getText().toString()));
    }

    @Test
    public void deviceInfoShowsTheServersDetailsOfTheSelectedDevice() throws Exception {
        startMap(SEED, 2);
        fragment.FocusDevice(2);
        click(R.id.device_info);
        TextView info = (TextView) content(started(activity, DevicesInfoActivity.class).get());
        waitFor(() -> info.getText().toString().startsWith("Name: Truck\nUnique ID: 222\nStatus: offline\nCategory: truck"));
    }

    @Test
    public void theSatelliteSwitchChangesTheMapAtItsNextStart() throws Exception {
        startMap(SEED, 2);
        menu(R.id.settings);
        started(activity, SettingsActivity.class).get().findViewById(R.id.satellite_view).performClick();
        assertTrue(preferences().getBoolean("satellite_view", false));
        // A fresh map screen is needed because the switch applies at start; the stub map then
        // reports the hybrid type.
        openMap(2);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
    }

    @Test
    public void webViewLoadsTheServersPage() throws Exception {
        startMap(SEED, 2);
        menu(R.id.web_view);
        assertEquals(server.url(), shadowOf((WebView) content(started(activity, WebViewActivity.class).get())).getLastLoadedUrl());
    }

    @Test
    public void aDevicePickedInTheListIsSelectedOnTheMap() throws Exception {
        startMap(SEED, 2);
        menu(R.id.action_devices);
        // Robolectric only records the request, so the test builds DevicesActivity from that
        // intent. It then hands the list's result back through receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, request.intent).setup().get();
        ListView list = (ListView) content(devices);
        waitFor(() -> list.getCount() == 2);
        // Position 1 is the second item, the Truck.
        list.performItemClick(null, 1, 0);
        assertEquals(MapFragment.RESULT_SUCCESS, shadowOf(devices).getResultCode());
        shadowOf(activity).receiveResult(request.intent, MapFragment.RESULT_SUCCESS, shadowOf(devices).getResultIntent());
        assertEquals("Truck", text(R.id.device_name));
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        startMap(SEED, 2);
        menu(R.id.action_about);
        assertEquals("Tracking 1.0", ((TextView) content(started(activity, AboutActivity.class).get())).getText().toString());
    }
}
