/*
 * Tests of the account features reached from the map screen's menu: changing the password, the
 * route report, the notification token and logout. Each test seeds the server and opens the map
 * with both markers. It then drives the dialogs through their child views and checks the server's
 * copy of the user.
 */
package com.cylalia.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

public class AccountTest extends AppTest {
    private ViewGroup dialog(String tag) throws Exception {
        // The dialog appears asynchronously after the menu click, so this waits until the fragment
        // with the tag is attached.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (ViewGroup) activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private JsonNode user() {
        // The server's first user is Ann from SEED, read back as JSON to see what the app stored.
        return server.users.get(0);
    }

    @Test
    public void changePasswordRefusesAnEmptyOrUnmatchedEntryThenSavesIt() throws Exception {
        startMap(SEED, 2);
        menu(R.id.change_password);
        ViewGroup dialog = dialog("Change_Password");
        EditText password = (EditText) dialog.getChildAt(0);
        EditText confirm = (EditText) dialog.getChildAt(1);
        dialog.getChildAt(2).performClick();
        waitForToast(string(R.string.fill_all_fields));
        password.setText("new");
        confirm.setText("other");
        dialog.getChildAt(2).performClick();
        waitForToast(string(R.string.passwords_differ));
        // The refused attempts never reached the server, so the seeded password is unchanged.
        assertEquals("secret", user().get("password").asText());
        confirm.setText("new");
        dialog.getChildAt(2).performClick();
        waitForToast(string(R.string.password_changed));
        assertEquals("new", user().get("password").asText());
        assertEquals("new", preferences().getString("password", null));
    }

    @Test
    public void theReportListsTheSelectedDevicesPositionsOfThePeriod() throws Exception {
        startMap(SEED, 2);
        fragment.FocusDevice(1);
        menu(R.id.action_report);
        ViewGroup dialog = dialog("Report_Configure");
        ListView rows = (ListView) dialog.getChildAt(2);
        dialog.getChildAt(1).performClick();
        waitFor(() -> rows.getCount() == 1);
        // The first 21 characters are the 19-character fix time and two spaces. The rest is Car's
        // speed of 20 times 1.852, followed by its coordinates, since it has no address.
        assertEquals("37.0 km/h  10.0, 20.0", rows.getItemAtPosition(0).toString().substring(21));
        ((Spinner) dialog.getChildAt(0)).setSelection(1);
        dialog.getChildAt(1).performClick();
        waitForToast(string(R.string.no_data));
    }

    @Test
    public void theNotificationTokenIsAddedToTheUser() throws Exception {
        startMap(SEED, 2);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The app appends its token to the seeded "old" entry, separated by a comma.
        waitFor(() -> user().get("attributes").get("notificationTokens").asText().equals("old," + token));
    }

    @Test
    public void logoutDropsTheTokensAndReturnsToTheLoginScreen() throws Exception {
        startMap(SEED, 2);
        // Waiting for the comma shows the token was added, so the later check proves that logout
        // removed the tokens.
        waitFor(() -> user().get("attributes").get("notificationTokens").asText().contains(","));
        menu(R.id.action_logout);
        waitFor(activity::isFinishing);
        assertFalse(user().get("attributes").has("notificationTokens"));
        assertFalse(preferences().getBoolean("authenticated", true));
        assertNull(preferences().getString("password", null));
        started(activity, LoginActivity.class);
        waitFor(login("ann@x.org", "secret")::isFinishing);
        openMap(2); // through a new session
    }
}
