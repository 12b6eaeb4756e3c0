/*
 * Drives the app through its screens to test three things: switching the language, recording the
 * push token, and the update prompt. The first test uses chooseLanguage twice, going from a login
 * screen through the language screen and splash to a fresh login screen, and checks the saved
 * locale and the localized texts. The second starts the token service, then logs in and reads the
 * stored token back from the test server's driver row. The third shows the update alert on a
 * created splash screen and follows its positive button to a market view intent.
 */
package com.melvilix.android.BSTS.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.activity.LanguageActivity;
import com.melvilix.android.BSTS.driver.activity.LoginActivity;
import com.melvilix.android.BSTS.driver.activity.SplashActivity;
import com.melvilix.android.BSTS.driver.firebase.FirebaseIDService;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class LanguageTest extends AppTestBase {

    /** From the login screen's bar to the language screen, a choice, and the app's start again. */
    private LoginActivity chooseLanguage(Activity login, int choice) {
        click(login, R.id.updateLanguageBtnBar);
        LanguageActivity language = next(login, LanguageActivity.class);
        click(language, choice);
        SplashActivity splash = next(language, SplashActivity.class);
        // Moves the main looper's clock forward 100 ms so anything the splash screen posted with a
        // delay that short runs; without this, no LoginActivity would have started yet for next to
        // find.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return next(splash, LoginActivity.class);
    }

    @Test
    public void theScreensShowInTheChosenLanguage() {
        LoginActivity arabic = chooseLanguage(startApp(), R.id.arabicBtnLanguageActivity);
        // The choice is kept as the locale code "ar" in SpData, which the rebuilt screens then
        // read.
        assertEquals("ar", new SpData(arabic).getLocale());
        assertEquals("تسجيل الدخول", text(arabic, R.id.barMainTitle));
        assertEquals("دخول", text(arabic, R.id.loginBtnLoginActivity));

        // The second switch starts from the Arabic login screen, so it also checks that a
        // non-default locale can be changed back to English.
        LoginActivity english = chooseLanguage(arabic, R.id.englishBtnLanguageActivity);
        assertEquals("Login", text(english, R.id.barMainTitle));
        assertEquals("Phone number", ((TextView) english.findViewById(R.id.phoneEditLoginActivity)).getHint().toString());
    }

    @Test
    public void theLoginSendsTheTokenThatThePushServiceIssued() {
        // The service is created and sent one start command (flags 0, start id 1) so that it can
        // obtain a token and write it to SpData before any login.
        Robolectric.buildService(FirebaseIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, new SpData(RuntimeEnvironment.getApplication()).getDeviceToken());
        login();
        // The login must carry the same token into the first driver row's push_token column.
        assertEquals(token, server.rows("driver").get(0).get("push_token"));
    }

    @Test
    public void theUpdatePromptsDoneOpensTheStore() {
        // Only create() runs, with no start or resume, because the test shows the update alert
        // itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        new UpdateAskAlert(splash).show(splash, splash.getResources());
        shadowOf(Looper.getMainLooper()).idle();
        Button done = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skips each started intent that names an explicit component and stops at the first
        // implicit one, which should be the store link; if none was queued, market becomes null
        // and the loop ends with a NullPointerException.
        Intent market;
        do {
            market = shadowOf(splash).getNextStartedActivity();
        } while (market.getComponent() != null);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The link carries the app's own package id and forces the English listing with hl=en.
        assertEquals("market://details?id=com.melvilix.android.BSTS.driver&hl=en", market.getDataString());
    }
}
