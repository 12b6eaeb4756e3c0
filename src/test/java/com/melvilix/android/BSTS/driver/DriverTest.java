/*
 * Drives the app through the stub server: login success and failure, the home period list and its
 * tap to the map, the add-student button, logout, and a GPS fix reaching the server. Each test
 * starts from AppTestBase's fresh server and cleared Tmp, so expected values such as driver id 7
 * and two periods come from the server's seed data.
 */
package com.melvilix.android.BSTS.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.activity.HomeActivity;
import com.melvilix.android.BSTS.driver.activity.LoginActivity;
import com.melvilix.android.BSTS.driver.activity.MapActivity;
import com.melvilix.android.BSTS.driver.activity.AddParentStudentActivity;
import com.melvilix.android.BSTS.driver.tmp.SpData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class DriverTest extends AppTestBase {

    @Test
    public void loginStoresTheSessionAndOpensHome() {
        login();
        SpData sp = new SpData(RuntimeEnvironment.getApplication());
        assertTrue(sp.getIsLogged());
        assertEquals("7", sp.getUserId());
        assertEquals("Sami Hassan", sp.getUsername());
        assertEquals("1", sp.getSchoolId());
        // The stored address must still be the stub server's, set in startServer.
        assertEquals(server.address(), sp.getIP());
        // The secret key must match the key the server holds for the driver after login.
        assertEquals(server.rows("driver").get(0).get("key"), sp.getSecretKey());
    }

    @Test
    public void loginShowsWhyItFails() {
        LoginActivity login = (LoginActivity) startApp();
        TextView error = login.findViewById(R.id.errorMsgLoginActivity);
        type(login, R.id.phoneEditLoginActivity, "0500000001");
        click(login, R.id.loginBtnLoginActivity);
        // No waitFor here: the blank password is caught before any request, so the message is set
        // at once.
        assertEquals(login.getString(R.string.fill_blanks), error.getText().toString());

        type(login, R.id.passwordEditLoginActivity, "wrong");
        click(login, R.id.loginBtnLoginActivity);
        waitFor(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.incorrect_login), error.getText().toString());
        // A failed login opens no screen.
        assertNull(nextIntent(login));
    }

    @Test
    public void homeListsThePeriodsAndATapOpensTheTripMap() {
        HomeActivity home = login();
        ListView list = waitForList(home, R.id.timePeriodsListHomeActivity);
        assertEquals(2, list.getAdapter().getCount());
        // Rows join name, a blank line, time and type, as in row 0 for North mornings.
        assertEquals("Name: North mornings\n\nTime: 06:30 - 07:30\nType: Morning", rowText(list, 0, R.id.studentInfoStudentsAdapter));
        assertEquals("Name: South evenings\n\nTime: 13:30 - 14:30\nType: Evening", rowText(list, 1, R.id.studentInfoStudentsAdapter));

        clickRow(list, 1);
        Intent intent = nextIntent(home);
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped row's position and its period id both reach MapActivity, which uses the
        // position to index Tmp's periods.
        assertEquals(1, intent.getIntExtra("PeriodPosition", -1));
        assertEquals("2", intent.getStringExtra("PeriodId"));
    }

    @Test
    public void addStudentButtonOpensParentChoice() {
        HomeActivity home = login();
        click(home, R.id.addStudentBtnHomeActivity);
        next(home, AddParentStudentActivity.class);
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        HomeActivity home = login();
        click(home, R.id.logoutBtnHomeActivity);
        SpData sp = new SpData(RuntimeEnvironment.getApplication());
        assertFalse(sp.getIsLogged());
        assertEquals("", sp.getSecretKey());
        // Logout resets the stored address to Procedures.EQRA_IP, so it is pointed back at the
        // stub server before checking that a start without a session lands on Login.
        assertEquals(Procedures.EQRA_IP, sp.getIP());
        next(home, LoginActivity.class);
        sp.setIP(server.address());
        assertTrue(startApp() instanceof LoginActivity);
    }

    @Test
    public void eachGpsFixReachesTheServerAsTheBusPosition() {
        // Granted before the service is created, since LocationService registers for updates only
        // in onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        login();
        // Set after login so the service, which reads the trip id at each fix, posts for trip 11.
        new SpData(RuntimeEnvironment.getApplication()).setTripId("11");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        gpsFix(24.75, 46.7);
        Map<String, String> trip = server.rows("period").get(0);
        waitFor(() -> trip.get("latitude") != null);
        // The coordinates arrive as Double.toString text, so 24.75 and 46.7 are stored unchanged.
        assertEquals("24.75", trip.get("latitude"));
        assertEquals("46.7", trip.get("longitude"));
    }
}
