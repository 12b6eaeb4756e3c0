/*
 * Checks where app start lands, based on the logged-in flag in SpData: LoginActivity while it is
 * unset, and HomeActivity when setIsLogged(true) is written before startApp.
 */
package com.melvilix.android.BSTS.driver;

import static org.junit.Assert.assertTrue;

import com.melvilix.android.BSTS.driver.activity.HomeActivity;
import com.melvilix.android.BSTS.driver.activity.LoginActivity;
import com.melvilix.android.BSTS.driver.tmp.SpData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void startLandsOnLoginWhenNoDriverIsLoggedIn() {
        assertTrue(startApp() instanceof LoginActivity);
    }

    @Test
    public void startLandsOnHomeWhenADriverIsLoggedIn() {
        new SpData(RuntimeEnvironment.getApplication()).setIsLogged(true);
        assertTrue(startApp() instanceof HomeActivity);
    }
}
