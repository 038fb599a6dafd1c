/*
 * Drives the map screen against the test server and the stub map, where each marker is a view
 * whose top compound drawable is its icon. The tests read each marker's position, rotation and
 * status colour, and call the rotation helper by reflection. They follow a selected device through
 * the bottom sheet and camera, and use the traffic, layer and reset controls. They check the
 * directions intent and make the socket reconnect after a network drop or a server restart. Native
 * graphics mode makes bitmap pixels hold the drawn colours that iconColor reads.
 */
package com.cylalia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cylalia.tracking.Fragment.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.WebSocket;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {
    /** The colour in the middle of the marker's icon. */
    private int iconColor(String title) {
        // Index 1 is the top drawable in left, top, right, bottom order. The centre pixel comes
        // back as an ARGB int, compared with constants such as 0xFF43A047.
        Bitmap icon = ((BitmapDrawable) view(title).getCompoundDrawables()[1]).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private int sheetState() {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState();
    }

    @Test
    public void socketMessagesPlaceOneMarkerPerDeviceWithTheIconOfItsStatus() throws Exception {
        startMap(SEED, 2);
        assertEquals(45, marker("Car").getRotation(), 0);
        assertEquals(0xFF43A047, iconColor("Car")); // online and moving: green
        assertEquals(0xFFE53935, iconColor("Truck")); // offline: red
        // The stub map centres a bounds update on the average of the corners. With the Truck at
        // 10.009 (see the directions test), a centre of 10.0045 puts the Car at 10.0, since (10.0
        // + 10.009) / 2 = 10.0045.
        assertEquals(10.0045, map().getCameraPosition().target.latitude, 1e-9); // fits both markers
        // Speed 0 and a new bearing for device 111. The update is applied asynchronously, so the
        // test waits for the marker to move before checking anything.
        report("id=111&lat=10.002&lon=20&speed=0&bearing=90");
        waitFor(() -> marker("Car").getPosition().latitude == 10.002);
        // Still two markers: the update moves the existing marker instead of adding a new one.
        assertEquals(2, markers().length);
        assertEquals(0xFFF9A825, iconColor("Car")); // online and standing: static, amber
        assertEquals(90, marker("Car").getRotation(), 0);
    }

    @Test
    public void rotationTakesTheShortestTurn() throws Exception {
        // getDeclaredMethod plus setAccessible reach the method whatever its access; invoke with a
        // null receiver works because the method is static.
        Method rotation = MapFragment.class.getDeclaredMethod("computeRotation", float.class, float.class, float.class);
        rotation.setAccessible(true);
        // Halfway (0.5) from 350 to 10 gives 0, the middle of the 20-degree turn across north,
        // rather than 180 from the 340-degree way round. Swapping the ends also gives 0.
        assertEquals(0f, rotation.invoke(null, 0.5f, 350f, 10f));
        assertEquals(0f, rotation.invoke(null, 0.5f, 10f, 350f));
    }

    @Test
    public void aSelectedDeviceFillsTheBottomSheetAndLeadsTheCamera() throws Exception {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(10);
        phone.setLongitude(20);
        // The fused location stub returns this GPS last-known fix, so the phone stands at 10, 20
        // for the distance checked below.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        preferences().edit().putBoolean("marker_label", true).commit();
        startMap(SEED, 2);
        view("Truck").performClick();
        waitFor(() -> !text(R.id.txtDistance).isEmpty());
        assertEquals("Truck", text(R.id.device_name));
        assertTrue(text(R.id.status), text(R.id.status).startsWith("Offline "));
        assertEquals("Main street", text(R.id.address));
        // From 10, 20 to the Truck at 10.009, 20 is 0.009 degrees of latitude. At about 111 km per
        // degree, that rounds to 1.00 km.
        assertEquals(" : 1.00 km", text(R.id.txtDistance));
        assertTrue(marker("Truck").isInfoWindowShown());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());

        fragment.FocusDevice(1);
        assertEquals("Car", text(R.id.device_name));
        assertEquals("Moving 37.0 km/h", text(R.id.status));
        assertEquals(string(R.string.address_not_found), text(R.id.address));
        // The timestamp is in epoch seconds, 90 s in the past. Despite speed 20, the status must
        // read Static, and 90 s shows as 1min.
        report("id=111&lat=10.004&lon=20&speed=20&timestamp=" + (System.currentTimeMillis() / 1000 - 90));
        waitFor(() -> map().getCameraPosition().target.latitude == 10.004);
        assertTrue(text(R.id.status), text(R.id.status).startsWith("Static 1min ")); // a fix over a minute old
        assertEquals(0xFFF9A825, iconColor("Car"));

        view("Car").performClick(); // the map is tapped before the phone's fix comes
        View map = (View) view("Car").getParent();
        // The stub map reports a map click on ACTION_UP only. The DOWN before it completes the
        // gesture, and the resulting map click is expected to hide the sheet.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> sheetState() == BottomSheetBehavior.STATE_HIDDEN);
    }

    @Test
    public void controlsToggleTrafficAndLayerAndResetShowsAllDevices() throws Exception {
        startMap(SEED, 2);
        GoogleMap map = map();
        click(R.id.layer_traffic);
        assertTrue(map.isTrafficEnabled());
        waitForToast("Traffic Enabled");
        click(R.id.layer_traffic);
        assertTrue(!map.isTrafficEnabled());
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        fragment.FocusDevice(1);
        click(R.id.reset_map);
        waitForToast(string(R.string.showing_all_device));
        // Reset fits all markers again, so the camera returns to the 10.0045 centre despite the
        // focus on device 1.
        assertEquals(10.0045, map.getCameraPosition().target.latitude, 1e-9);
        waitFor(() -> sheetState() == BottomSheetBehavior.STATE_HIDDEN);
        menu(R.id.action_reset);
        waitForToast(string(R.string.showing_all_device));
    }

    @Test
    public void resetWithoutMarkersSaysSo() throws Exception {
        // '.*' stops at a line end, so everything from 'positions' to the end of its line becomes
        // an empty list and closing brace. No device has a position, so 0 markers are expected.
        startMap(SEED.replaceAll("'positions':.*", "'positions':[]}"), 0);
        map();
        menu(R.id.action_reset);
        waitForToast(string(R.string.device_not_attached));
    }

    @Test
    public void directionsOpenTheRouteToTheSelectedDevice() throws Exception {
        startMap(SEED, 2);
        fragment.FocusDevice(2);
        click(R.id.direction);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("10.009,20.0", intent.getData().getQueryParameter("destination"));
    }

    @Test
    public void theSocketReconnectsWhenTheInternetComesBackOrTheSocketFails() throws Exception {
        startMap(SEED, 2);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The app sees the drop through a null active network plus the CONNECTIVITY_ACTION
        // broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForToast("Internet Disconnected");
        List<WebSocket> old = new ArrayList<>(server.sockets);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.sockets.size() == 1 && Collections.disjoint(old, server.sockets)); // the old one closed

        List<WebSocket> failed = new ArrayList<>(server.sockets);
        // Restarting the server makes the open socket fail. A socket missing from the earlier
        // snapshot proves that a reconnect happened.
        server.restart();
        waitFor(() -> !server.sockets.isEmpty() && Collections.disjoint(failed, server.sockets));

        report("id=111&lat=10.001&lon=20"); // as the user leaves
        // These pauses give the report, and then the socket's close, time to run on their own
        // threads around the teardown.
        Thread.sleep(300);
        mapScreen.pause().stop().destroy(); // the socket canceled on leaving the map stays closed
        Thread.sleep(300);
        // Runs tasks still queued on the main looper, so any work posted by the closed socket
        // executes before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
