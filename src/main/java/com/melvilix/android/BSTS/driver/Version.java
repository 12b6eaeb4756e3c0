package com.melvilix.android.BSTS.driver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Version {

    /**
     * Returns true (treated as up to date) unless both versions are found and both split into
     * exactly two dot-separated numbers. Then it is false only when the store's version is the
     * higher, so "1.10" is newer than "1.9" and an installed version above the store's is latest.
     */
    public boolean isLatestUpdate(Context context) {
        String latestVersion = getMarketVersion(context);
        String currentVersion = getLocalVersion(context);
        Log.e("####Version", "latestVersion: " + latestVersion);
        Log.e("####Version", "currentVersion: " + currentVersion);

        boolean result = true; // default, latest.
        if (latestVersion != null && currentVersion != null) {
            latestVersion = latestVersion.trim();
            currentVersion = currentVersion.trim();

            String[] l_Version = latestVersion.split("\\."),
                    c_Version = currentVersion.split("\\.");
            // only two-part versions (i.j) are compared
            if (l_Version.length == 2 && c_Version.length == 2) {
                try {
                    int l_Major = Integer.parseInt(l_Version[0]), c_Major = Integer.parseInt(c_Version[0]);
                    result = l_Major < c_Major || (l_Major == c_Major && Integer.parseInt(l_Version[1]) <= Integer.parseInt(c_Version[1]));
                } catch (NumberFormatException e1) {
                } catch (Exception e1) {
                }
            }
        }

        return result;
    }

    /**
     * Blocks for up to the 8000 ms timeout, and Android rejects network access on the main thread.
     * Returns null on any failure, including when no matching div is found and first() yields
     * null.
     */
    private String getMarketVersion(Context context) {
        Log.e("####Version", "getMarketVersion .... ");
        String marketVersion = null;
        final String appPackageName = context.getPackageName(); // this gives package name which is next to 'id='.
        try {
            String urlMarket = "https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en";
            Document doc = Jsoup.connect(urlMarket)
                    .timeout(8000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .ignoreHttpErrors(true)
                    .get();
            // Only the first matching element's own text is used; text in its child elements is
            // ignored.
            Elements e_Version = doc.select("div[itemprop=softwareVersion]");
            marketVersion = e_Version.first().ownText();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (marketVersion);
    }


    /**
     * Returns null if the package info cannot be read, which makes isLatestUpdate report true.
     */
    private String getLocalVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        String versionName = null;
        try {
            versionName = packageManager.getPackageInfo(
                    packageName, 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return (versionName);
    }
}
