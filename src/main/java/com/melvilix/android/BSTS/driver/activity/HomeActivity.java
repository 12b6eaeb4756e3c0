/*
 * Lists the time periods the server returns for the signed-in driver and opens the map for the one
 * tapped. onCreate points Procedures at the server address stored in SpData, then TimePeriodsTask
 * posts the school and driver ids in the background. On the UI thread, parsePeriods turns the
 * reply into TimePeriodObject items, which are shared through Tmp and shown by TimePeriodAdapter.
 * Each time the screen resumes, the Tmp student lists are cleared and LocationService is started
 * if ActivityManager does not report it running. Logout wipes the stored session and goes back to
 * LoginActivity.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.LocationService;
import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.adapters.TimePeriodAdapter;
import com.melvilix.android.BSTS.driver.objects.TimePeriodObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    ListView periodsList;
    Button logoutBtn;
    List<TimePeriodObject> periods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // FIXED_IP must be set before UpdateURLs runs, so that GET_TIME_PERIOD_URL used below is
        // built from the address saved at login.
        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();
        new Procedures().setBarMainTitle(HomeActivity.this, getString(R.string.home), true);

        uiInit();
        logoutBtn.setText(R.string.logout);
        // The query string is appended to the URL rather than sent as a body, giving
        // "school_id=<encoded id>&driver_id=<encoded id>".
        String params = "";
        params += "school_id=" + Procedures.encode(new SpData(HomeActivity.this).getSchoolId());
        params += "&driver_id=" + Procedures.encode(new SpData(HomeActivity.this).getUserId());
        // The stored user id and secret key become the task's driver id and device token, which go
        // to postRequest beside the URL.
        new TimePeriodsTask(new SpData(HomeActivity.this).getUserId(), new SpData(HomeActivity.this).getSecretKey()).execute(params);
    }

    private void uiInit() {
        periodsList = findViewById(R.id.timePeriodsListHomeActivity);
        logoutBtn = findViewById(R.id.logoutBtnHomeActivity);
        logoutBtn.setTypeface(new Procedures().getFont(HomeActivity.this));
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout resets every session field in SpData to empty and the logged flag to
                // false, and puts the IP back to Procedures.EQRA_IP, so the next login starts from
                // that address.
                SpData sp = new SpData(HomeActivity.this);
                sp.setIsLogged(false);
                sp.setSecretKey("");
                sp.setIP(Procedures.EQRA_IP);
                sp.setSchoolId("");
                sp.setUserId("");
                sp.setUsername("");
                sp.setTripId("");
                sp.setVehicleNo("");
                // An IOException from deleting the Firebase instance id is swallowed so that the
                // switch to LoginActivity still happens.
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                }
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every return to this screen the three Tmp student lists are set back to null, the
        // same reset done before opening a period.
        Tmp.setStudents(null);
        Tmp.setSendToStudents(null);
        Tmp.setStudentsForAttendance(null);

        // startService is called only when isServiceRunning finds no LocationService among the
        // running services.
        if (!isServiceRunning(LocationService.class.getName())) {
            startService(new Intent(this, LocationService.class));
        }
    }

    /**
     * Asks ActivityManager for up to Integer.MAX_VALUE running services and compares each
     * component's full class name with the one given. Returns true at the first match and false
     * when nothing matches, including an empty list.
     */
    public boolean isServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the locale from LanguageUtil before the activity uses
        // it, so getString and the layout resolve in that language.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase,locale));
    }

    /**
     * Needs "statusCode" in the reply. On OK it reads every entry of "time_period", and any
     * missing key throws JSONException before the adapter is set. A status other than OK or
     * unauthorized changes nothing on screen.
     */
    private void parsePeriods(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        int statusCode = object.getInt("statusCode");
        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONArray details = object.getJSONArray("time_period");
            periods = new ArrayList<>();
            for (int i = 0; i < details.length(); i++) {
                JSONObject objectJSON = details.getJSONObject(i);
                TimePeriodObject obj = new TimePeriodObject();
                obj.setId(objectJSON.getString("id"));
                // The time shown joins the two ends, so "07:00" and "08:30" become "07:00 -
                // 08:30".
                obj.setTime(objectJSON.getString("from") + " - " + objectJSON.getString("to"));
                obj.setName(objectJSON.getString("name"));
                obj.setType(objectJSON.getString("type"));
                obj.setTripId(objectJSON.getString("trip_id"));
                obj.setVehicleNo(objectJSON.getString("vehicle_no"));
                obj.setBus_assistant_id(objectJSON.getInt("bus_assistant_id"));
                periods.add(obj);
            }
            // The same list object goes to Tmp and to the adapter, so a list-view position is also
            // an index into Tmp's periods.
            Tmp.setPeriods(periods);
            TimePeriodAdapter adapter = new TimePeriodAdapter(HomeActivity.this, periods);
            periodsList.setAdapter(adapter);
            periodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //set students as null
                    Tmp.setStudentsForAttendance(null);
                    Tmp.setStudents(null);
                    Tmp.setSendToStudents(null);
                    // The stored trip id and vehicle number are emptied before MapActivity opens
                    // for the new period.
                    new SpData(HomeActivity.this).setTripId("");
                    new SpData(HomeActivity.this).setVehicleNo("");


                    Intent intent = new Intent(HomeActivity.this, MapActivity.class);
                    // MapActivity receives the period id, its position in the list and
                    // IsCheckingTime set to true. finish() then drops this screen from the back
                    // stack.
                    intent.putExtra("PeriodId", periods.get(position).getId());
                    intent.putExtra("PeriodPosition", position);
                    intent.putExtra("IsCheckingTime", true);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            // Unauthorized only shows a long toast and leaves the list empty.
            Toast.makeText(HomeActivity.this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the launcher's home screen instead of closing this activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

    }

    /**
     * The single View parameter is the signature Android requires for a click handler named in a
     * layout's onClick attribute.
     */
    public void addStudent(View view) {
        startActivity(new Intent(HomeActivity.this, AddParentStudentActivity.class));
    }

    /**
     * Shows a non-cancelable progress dialog, runs the POST off the UI thread, then dismisses the
     * dialog and parses the reply back on the UI thread.
     */
    private class TimePeriodsTask extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        String driver_id;
        String device_token;

        TimePeriodsTask(String driver_id, String deviceToken) {
            this.driver_id = driver_id;
            this.device_token = deviceToken;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(HomeActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only params[0] is used; the caller passes the whole query as one string.
            return new Procedures().postRequest(Procedures.GET_TIME_PERIOD_URL + params[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialog != null) {
                dialog.dismiss();
            }
            try {

                // Any exception from parsing shows the server error, whatever s holds, and the
                // screen is left without periods.
                parsePeriods(s);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(HomeActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
