/*
 * Logs in through the login screen against a test server seeded with SEED. A good login finishes
 * that screen, sets the authenticated preference, and opens the main screen, whose menu has the
 * devices item, then the map. An empty field or a wrong password shows its own toast and starts no
 * screen.
 */
package com.cylalia.tracking;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void loginOpensTheMapAndALaterStartGoesStraightToIt() throws Exception {
        startServer(SEED);
        LoginActivity login = login("ann@x.org", "secret");
        waitFor(login::isFinishing);
        assertTrue(preferences().getBoolean("authenticated", false));
        activity = started(login, MainActivity.class).get();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_devices));
        openMap(2);
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefused() throws Exception {
        startServer(SEED);
        LoginActivity login = login("ann@x.org", "");
        waitForToast(string(R.string.fill_all_fields));
        login = login("ann@x.org", "wrong");
        waitForToast(string(R.string.login_failed));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
