/*
 * Acts as the launch screen. It loads the stored server IP, relaxes StrictMode on the main thread,
 * and then, 50 ms later on that same thread, asks Version whether the installed build is the
 * latest. If it is not, it shows UpdateAskAlert, and that dialog's done callback opens the store
 * page. Otherwise it routes to HomeActivity or LoginActivity based on the stored login flag and
 * finishes. The inner TimeThread holds another routing path. It posts to the time-check URL and
 * chooses home, login or the system date settings from the response's statusCode.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.UpdateAskAlert;
import com.melvilix.android.BSTS.driver.Version;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.Locale;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements UpdateAskAlert.UpdateAskAlertListener {
    /**
     * Created in onCreate with this activity as its listener; shown only when the version check
     * fails.
     */
    private UpdateAskAlert updateAskAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();

        // permitAll turns off StrictMode detection for the main thread, so work done there, such
        // as the delayed check below, triggers no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        updateAskAlert = new UpdateAskAlert(this);

        // The Handler is bound to the main looper, so the runnable runs on the UI thread about 50
        // ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                boolean isLatestUpdate = new Version().isLatestUpdate(SplashActivity.this);
                Log.e("###LOGO" , "isLatestUpdate: " + isLatestUpdate);
                if (!isLatestUpdate) {
                    // The activity is not finished on this path; it stays behind the dialog until
                    // the user acts.
                    updateAskAlert.show(SplashActivity.this, getResources());
                } else {
                    if (new SpData(SplashActivity.this).getIsLogged()) {
                        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                        // Finishing keeps the back button from returning to the splash screen.
                        finish();
                    } else {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                    }
                }

            }
        } , 50);

    }



    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    @Override
    public void onDoneUpdateAskAlert() {
        try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName() + "&hl=en"));
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * The single argument is appended to IS_ACTUAL_TIME_URL. The result is the raw response body,
     * with null treated as a server failure.
     */
    private class TimeThread extends AsyncTask<String,String,String>{
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SplashActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            // Not cancelable, so the user cannot dismiss it while the request runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is concatenated as is, so it must already be in query-string form.
            return new Procedures().postRequest(Procedures.IS_ACTUAL_TIME_URL + strings [0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if(null != dialog)
                dialog.dismiss();

            if(null == s){
                Toast.makeText(SplashActivity.this,R.string.server_error , Toast.LENGTH_LONG).show();
                // The app screen closes after the toast, without navigating anywhere.
                finish();
            }
            else {
                try {

                    JSONObject jsonObject = new JSONObject(s);
                    int status = jsonObject.getInt("statusCode");

                    if(status == SchoolAppConstants.sCode_OK){
                        if (new SpData(SplashActivity.this).getIsLogged()) {
                            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                        } else {
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        }
                    }
                    else if (status == SchoolAppConstants.sCode_time_error) {
                        Toast.makeText(SplashActivity.this, R.string.time_error, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                }
                catch (NullPointerException e){
                    e.printStackTrace();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Runs after a successful parse, a parse failure, or a missing statusCode key,
                    // so this screen always closes once a non-null response arrives.
                    finish();
                }

            }

        }
    }

}
