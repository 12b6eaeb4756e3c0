/*
 * Application subclass that keeps a static reference to itself and, when the process starts,
 * applies the saved or device-derived language before any screen is created.
 */
package com.melvilix.android.BSTS.driver.utils;

import android.app.Application;
import android.content.Context;

import com.melvilix.android.BSTS.driver.tmp.SpData;

import java.util.Locale;

public class App extends Application{
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        String localLanguageType = new SpData(this).getLocale();
            // Exact match on "ar"; any other value from getLocale, such as "en" or a raw device
            // code, selects English.
            if ("ar".equals(localLanguageType)) {
                LanguageUtil.changeLanguageType(mContext, new Locale("ar"));
            } else {
                LanguageUtil.changeLanguageType(mContext, Locale.ENGLISH);
            }
    }

    public static Context getContext() {
        return mContext;
    }
}
