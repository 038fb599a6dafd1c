/*
 * Logs in as the seed's first user and waits until each device that has a position shows a marker.
 * It prints every marker and the bottom sheet of the first one, then draws the whole window into
 * an ARGB_8888 bitmap. The Config qualifiers fix the window at 411 by 731 dp. At xxhdpi's factor
 * of 3, that makes the PNG about 1233 by 2193 pixels.
 */
package com.cylalia.tracking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cylalia.tracking.Fragment.MapFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import tracking.TrackingServer;

/**
 * The app's start (README): the stand-in server with its seed (-Dseed=FILE), then the launcher screen, where the
 * seed's first user logs in; prints what the map shows and saves target/map.png. Not in the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // Without -Dseed, the seed is read from stubs/server/seed.json relative to the working
        // directory.
        server = new TrackingServer(new String(Files.readAllBytes(Paths.get(System.getProperty("seed", "stubs/server/seed.json")))));
        JsonNode user = server.users.get(0);
        LoginActivity login = login(user.get("email").asText(), user.get("password").asText());
        waitFor(login::isFinishing);
        mapScreen = started(login, MainActivity.class);
        activity = mapScreen.get();
        // Assumes the map fragment is the first fragment the main screen holds.
        fragment = (MapFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // findValuesAsText collects deviceId from every position. The set keeps distinct ids, so
        // three positions for two devices give 2 markers to wait for.
        int tracked = new HashSet<>(server.positions.findValuesAsText("deviceId")).size();
        waitFor(() -> markers().length == tracked);
        for (TextView view : markers()) {
            Marker marker = (Marker) view.getTag();
            System.out.println("marker: " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
        }
        markers()[0].performClick();
        waitFor(() -> BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState() == BottomSheetBehavior.STATE_EXPANDED);
        System.out.println("bottom sheet: " + text(R.id.device_name) + " | " + text(R.id.status) + " | " + text(R.id.address) + " | " + text(R.id.last_update));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist or
        // this throws.
        try (FileOutputStream out = new FileOutputStream("target/map.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/map.png");
    }
}
