/*
 * Persists the driver app's session and settings in the default SharedPreferences. Each getter
 * reads one key with a fallback default, and each setter writes that key and saves it at once.
 * Values survive app restarts and are read back elsewhere, for example by App at startup to choose
 * the language. Every instance opens the same default preferences file, so a value set through one
 * SpData is visible through any other.
 */
package com.melvilix.android.BSTS.driver.tmp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvilix.android.BSTS.driver.Procedures;

import java.util.Locale;

public class SpData {
    /**
     * Each accessor tests this for null first; string getters then yield null, getLocale yields
     * the device language and boolean getters yield their default.
     */
    SharedPreferences sp;
    public SpData(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }


    //id of the logged-in user [Driver]
    public String getUserId() {
        // Returns an empty string, not null, when no id has been stored yet, so a fresh install
        // reads as having no user until setUserId is called.
        return sp != null ? sp.getString("UserId", "") : null;
    }
    public void setUserId(String userId) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("UserId", userId);
            // commit blocks the calling thread until the write reaches storage and returns a
            // success flag that is ignored here; every setter below follows the same
            // commit-then-apply pattern.
            editor.commit();
            editor.apply();
        }
    }

    public String getUsername() {
        return sp != null ? sp.getString("Username", "") : null;
    }
    public void setUsername(String name) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("Username", name);
            editor.commit();
            editor.apply();
        }
    }

    public String getSchoolId() {
        return sp != null ? sp.getString("SchoolId", "") : null;
    }
    public void setSchoolId(String SchoolId) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("SchoolId", SchoolId);
            editor.commit();
            editor.apply();
        }
    }


    public String getTripId() {
        return sp != null ? sp.getString("TripId", "") : null;
    }
    public void setTripId(String tripId) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("TripId", tripId);
            editor.commit();
            editor.apply();
        }
    }

    public String getVehicleNo() {
        return sp != null ? sp.getString("vehicle_no", "") : null;
    }
    public void setVehicleNo(String vehicleNo) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("vehicle_no", vehicleNo);
            editor.commit();
            editor.apply();
        }
    }

    public String getSecretKey() {
        return sp != null ? sp.getString("SecretKey", "") : null;
    }
    public void setSecretKey(String key) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("SecretKey", key);
            editor.commit();
            editor.apply();
        }
    }

    public boolean getIsLogged() {
        // Defaults to false, so a fresh install reads as logged out until setIsLogged(true) is
        // called.
        return sp != null ? sp.getBoolean("IsLogged", false) : false;
    }
    public void setIsLogged(boolean isLogged) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("IsLogged", isLogged);
            editor.commit();
            editor.apply();
        }
    }


    public String getLocale() {
        // Used as is only when sp is null: the bare device language code, for example "fr", is
        // returned unchanged.
        String ret = Locale.getDefault().getLanguage();
        if (sp != null) {
            // contains rather than equals, so any language code holding "ar" picks the Arabic
            // default, and a stored AppLocale overrides either default. For example, device "ar"
            // with nothing stored gives "ar", device "de" with nothing stored gives "en", and a
            // stored "en" gives "en" on any device.
            if(ret.contains("ar")) {
                ret = sp.getString("AppLocale", "ar");
            }
            else {
                ret = sp.getString("AppLocale", "en");
            }
        }
        return ret;
    }
    public void setLocale(String locale) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("AppLocale", locale);
            editor.commit();
            editor.apply();
        }
    }



    /**
     * Position and time are kept as strings, with an empty string meaning nothing recorded yet.
     * The three keys are written by separate calls, so they only match once all three setters have
     * run.
     */
    public String getPreviousLat() {
        return sp != null ? sp.getString("PreviousLat", "") : null;
    }

    public void setPreviousLat(String previousLat) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PreviousLat", previousLat);
            editor.commit();
            editor.apply();
        }
    }

    public String getPreviousLon() {
        return sp != null ? sp.getString("PreviousLon", "") : null;
    }

    public void setPreviousLon(String previousLon) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PreviousLon", previousLon);
            editor.commit();
            editor.apply();
        }
    }

    public String getPreviousTime() {
        return sp != null ? sp.getString("PreviousTime", "") : null;
    }

    public void setPreviousTime(String previousTime) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("PreviousTime", previousTime);
            editor.commit();
            editor.apply();
        }
    }


    public String getDeviceToken() {
        // Defaults to the literal "Token" rather than an empty string, so an unset token never
        // reads as empty.
        return sp != null ? sp.getString("DeviceToken", "Token") : null;
    }

    public void setDeviceToken(String DeviceToken) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("DeviceToken", DeviceToken);
            editor.commit();
            editor.apply();
        }
    }

    public String getIP() {
        // Falls back to Procedures.EQRA_IP until setIP stores another value under "Private.IP".
        return sp != null ? sp.getString("Private.IP", Procedures.EQRA_IP) : null;
    }

    public void setIP(String IP) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("Private.IP", IP);
            editor.commit();
            editor.apply();
        }
    }


    /**
     * ISON and ISOFF are independent keys with opposite defaults, false and true. Nothing here
     * keeps them complementary, so callers that need them to agree must set both.
     */
    public boolean IsOn(){
        return sp != null ? sp.getBoolean("ISON", false) : false;
    }
    public void setIsOn(boolean ison) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("ISON", ison);
            editor.commit();
            editor.apply();
        }
    }

    public boolean IsOff(){
        return sp != null ? sp.getBoolean("ISOFF", true) : true;
    }
    public void setIsOff(boolean isoff) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("ISOFF", isoff);
            editor.commit();
            editor.apply();
        }
    }
}
