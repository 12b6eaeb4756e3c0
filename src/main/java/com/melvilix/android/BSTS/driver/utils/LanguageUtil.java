/*
 * Turns the stored language code into a Locale, and applies a Locale to the default locale and to
 * the application's resource configuration.
 */
package com.melvilix.android.BSTS.driver.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.melvilix.android.BSTS.driver.tmp.SpData;

import java.util.Locale;

/* The app's language: the stored one, and applying a new one to the app's resources */
public class LanguageUtil {

    public static Locale getLanguageType(Context context) {
        return new Locale(new SpData(context).getLocale());
    }

    public static void changeLanguageType(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // This changes application-wide resources in place; screens already created keep their
        // strings until rebuilt.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
