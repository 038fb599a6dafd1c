/*
 * Base for app tests run under Robolectric against a tracking server seeded from JSON. startMap
 * stores the server URL and credentials as a returning user's preferences and opens the map, and
 * helpers then reach its markers, menus, toasts and views. Network calls finish on other threads
 * while callbacks run on the main looper. For that reason every wait goes through waitFor, which
 * alternates sleeps with steps of the main looper's clock.
 */
package com.cylalia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cylalia.tracking.Fragment.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import tracking.TrackingServer;

/** Starts the stand-in server with a small seed, and the app as it starts for a user who logged in before. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** User Ann, at (10, 20); "Car" online and moving at (10, 20) now; "Truck" offline, 1 km north, since January. */
    protected static final String SEED = "{'users':[{'id':1,'email':'ann@x.org','password':'secret','latitude':10,"
            + "'longitude':20,'zoom':9,'attributes':{'notificationTokens':'old'}}],'devices':[{'id':1,'name':'Car',"
            + "'uniqueId':'111','status':'online','category':'car'},{'id':2,'name':'Truck','uniqueId':'222','status':"
            + "'offline','category':'truck'}],'positions':[{'deviceId':1,'latitude':10,'longitude':20,'speed':20,"
            + "'course':45,'fixTime':'" + Instant.now() + "'},{'deviceId':2,'latitude':10.009,'longitude':20,'speed':0,"
            + "'course':0,'fixTime':'2026-01-01T00:00:00Z','address':'Main street'}]}";

    protected TrackingServer server;
    protected ActivityController<MainActivity> mapScreen;
    protected MainActivity activity;
    protected MapFragment fragment;

    /** Ends the test as the process would end: the broadcast receivers of its screens go with it. */
    @After
    public void stopServer() throws Exception {
        // Setting the static singleton field to null makes the next test get a fresh
        // LocalBroadcastManager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        if (server != null) {
            server.stop();
        }
    }

    protected static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    protected void startServer(String seed) throws Exception {
        // SEED is written with single quotes to stay readable in Java, and swapping them for
        // double quotes makes it JSON.
        server = new TrackingServer(seed.replace('\'', '"'));
    }

    protected void startMap(String seed, int markers) throws Exception {
        startServer(seed);
        preferences().edit().putString("url", server.url()).putString("email", "ann@x.org")
                .putString("password", "secret").putBoolean("authenticated", true).commit();
        openMap(markers);
    }

    /** The app's start: LoginActivity goes straight on to MainActivity, whose map shows the markers. */
    protected void openMap(int markers) throws Exception {
        // With authenticated set, LoginActivity starts MainActivity in onCreate, and started then
        // builds MainActivity from that intent.
        mapScreen = started(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        activity = mapScreen.get();
        // The first fragment is the MapFragment that MainActivity added.
        fragment = (MapFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> markers().length == markers);
    }

    /** A new user's login, typed into the launcher screen. */
    protected LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.url)).setText(server.url());
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click starts the async login; callers wait for the returned screen to finish, which
        // happens once the session succeeds.
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** The activity that the given one started, run as Android would. */
    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when the activity started a different screen; if nothing was started, the
        // null intent ends it with NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the same intent hands its extras to the new activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected GoogleMap map() throws Exception {
        // A one-slot array lets the lambda store the map it is given.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The map's marker views; each view's tag is its Marker. */
    protected TextView[] markers() {
        // Every child of the map fragment's view is cast to TextView, so each marker is expected
        // to be drawn as one.
        ViewGroup map = (ViewGroup) fragment.getChildFragmentManager().findFragmentById(R.id.map).getView();
        TextView[] views = new TextView[map.getChildCount()];
        for (int i = 0; i < views.length; i++) {
            views[i] = (TextView) map.getChildAt(i);
        }
        return views;
    }

    protected Marker marker(String title) {
        return (Marker) view(title).getTag();
    }
    protected TextView view(String title) {
        for (TextView view : markers()) {
            if (view.getText().toString().equals(title)) {
                return view;
            }
        }
        // No match gives null, so marker with an unknown title throws NullPointerException.
        return null;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void waitForToast(String text) throws Exception {
        // Only the latest toast counts; a match shown earlier and then replaced never satisfies
        // the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A tracker's report to the server, as the devices send them. */
    protected void report(String query) throws Exception {
        // The query goes to the server root as a plain GET, and closing the response frees its
        // connection.
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/?" + query).build()).execute().close();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 10 ms sleep lets the network threads answer between looper steps. Since each
            // pass sleeps at least 10 ms, the limit allows at most about 1000 passes.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
