package com.melvilix.android.BSTS.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.activity.HomeActivity;
import com.melvilix.android.BSTS.driver.activity.LoginActivity;
import com.melvilix.android.BSTS.driver.activity.SplashActivity;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import busserver.StubServer;

/** Runs the app from its start against a fresh stub server, as a driver would use it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        new SpData(RuntimeEnvironment.getApplication()).setIP(server.address());
        Tmp.setStudents(null);
        Tmp.setStudentsForAttendance(null);
        Tmp.setPeriods(null);
        Tmp.setParents(null);
        Tmp.setChildren(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** SplashActivity, then the screen it opens. */
    protected Activity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return next(splash, Activity.class);
    }

    /** The next screen of the app's own that the activity opened, created and resumed; it must be of the class given. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = nextIntent(from);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (expected != Activity.class) {
                assertEquals(expected, cls);
            }
            return expected.cast(Robolectric.buildActivity(cls, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next intent that opens a screen of the app's own, passing over the permission requests. */
    protected static Intent nextIntent(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Logs in as the seed's driver from the app's start and gives the Home screen. */
    protected HomeActivity login() {
        LoginActivity login = (LoginActivity) startApp();
        type(login, R.id.phoneEditLoginActivity, "0500000001");
        type(login, R.id.passwordEditLoginActivity, "pass123");
        click(login, R.id.loginBtnLoginActivity);
        waitFor(() -> new SpData(login).getIsLogged());
        HomeActivity home = next(login, HomeActivity.class);
        waitForList(home, R.id.timePeriodsListHomeActivity);
        return home;
    }

    /** Grants the location permission and gives the device a GPS fix. */
    protected static void gpsFix(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Lets the background requests and the main thread run until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static ListView waitForList(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The text of the list's row at the position, as the adapter draws it. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String rowText(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
