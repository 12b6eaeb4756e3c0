/*
 * Lists the students of a trip period as a checklist, lets the driver mark who is present, and
 * reports the absent ones with the device location to the server. The list from
 * Tmp.getStudentsForAttendance() is shared with StudentAttendanceAdapter, so row taps and the
 * select-all box change isPresent on the same objects and then refresh the adapter. submit gathers
 * the absent ids, school, trip, driver and coordinates, and UpdateAttendanceTask posts them. On
 * success parseUpdateResponse opens MapActivity for the same period and closes this screen.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.adapters.StudentAttendanceAdapter;
import com.melvilix.android.BSTS.driver.objects.StudentObject;
import com.melvilix.android.BSTS.driver.objects.TimePeriodObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.GPSTracker;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity {

    private List<StudentObject> students;
    private ListView studentsListView;
    private Button submitBtn;
    private AppCompatCheckBox selectAllCheckBox;
    /**
     * periodId is only passed on to MapActivity; periodPos both indexes Tmp.getPeriods() for the
     * trip id and is passed on.
     */
    private String periodId;
    private int periodPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        Procedures.FIXED_IP = new SpData(AttendanceActivity.this).getIP();
        Procedures.UpdateURLs();
        new Procedures().setBarMainTitle(AttendanceActivity.this,getString(R.string.student_list),false);
        students = Tmp.getStudentsForAttendance();
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            periodId = extras.getString("PeriodId");
            periodPos = extras.getInt("PeriodPosition");
        }
        initList();
    }



    private void initList() {
        studentsListView = findViewById(R.id.studentsListStudentsListActivity);
        selectAllCheckBox = findViewById(R.id.selectAllCheckBoxBar);
        submitBtn = findViewById(R.id.submitBtnAttendanceActivity);
        submitBtn.setTypeface(new Procedures().getFont(AttendanceActivity.this));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        final StudentAttendanceAdapter adapter = new StudentAttendanceAdapter(AttendanceActivity.this, students);
        studentsListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        studentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.e("@setOnItemClickListener","position: "+position);
                // The adapter is built over this same list, so the row position is a direct index
                // into students.
                StudentObject student = students.get(position);
                student.setPresent(!student.isPresent());
                adapter.notifyDataSetChanged();
            }
        });

        // Select-all overwrites every student's flag, so unchecking it marks everyone absent.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.e("@onCheckedChanged","isChecked: "+isChecked);
                if(students != null && !students.isEmpty()) {
                    for (StudentObject cStudent : students) {
                        cStudent.setPresent(isChecked);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void submit(){
        // Comma-separated ids of the students marked absent
        String rejectedList = "";
        // Builds a comma list without a leading comma: with ids 4, 7 and 9 where 7 and 9 are
        // absent, the result is "7,9". If everyone is present, an empty value is sent.
        for(int i=0; i<students.size(); i++){
            boolean isPresent = students.get(i).isPresent();
            if(!isPresent){
                if(rejectedList.length() == 0)
                    rejectedList += students.get(i).getId();
                else
                    rejectedList += ","+students.get(i).getId();
            }
        }
        String parameters = "";
        parameters += "school_id=" + Procedures.encode(new SpData(AttendanceActivity.this).getSchoolId());
        // The trip id comes from the period at periodPos in Tmp.getPeriods().
        parameters += "&trip_id=" + Procedures.encode(Tmp.getPeriods().get(periodPos).getTripId());
        parameters += "&driver_id=" + Procedures.encode(new SpData(AttendanceActivity.this).getUserId());
        parameters += "&students_id=" + Procedures.encode(rejectedList);
        // getMyLocation may return null; both coordinates then go out as "0.0".
        Location myLocation = getMyLocation();
        parameters += "&latitude=" + (myLocation != null?""+myLocation.getLatitude():"0.0");
        parameters += "&longitude=" + (myLocation != null?""+myLocation.getLongitude():"0.0");
        // The stored user id and secret key are handed to the task, which passes them to
        // postRequest alongside the query string.
        new UpdateAttendanceTask(new SpData(AttendanceActivity.this).getUserId(), new SpData(AttendanceActivity.this).getSecretKey()).execute(parameters);
    }


    private class UpdateAttendanceTask extends AsyncTask<String, String, String> {

        ProgressDialog dialog;
        String driver_id, device_token;

        UpdateAttendanceTask(String driver_id, String device_token) {
            this.driver_id = driver_id;
            this.device_token = device_token;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AttendanceActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The query string is appended directly to SEND_STUDENTS_LEAVE_SMS_URL.
            return new Procedures().postRequest(Procedures.SEND_STUDENTS_LEAVE_SMS_URL + params[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before parsing, so it closes on every outcome.
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                parseUpdateResponse(result);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AttendanceActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the integer "statusCode"; a missing key or a reply that is not a JSON object throws
     * JSONException back to onPostExecute. On success MapActivity opens with IsCheckingTime false
     * and this activity finishes, so Back does not return to the checklist; a forbidden code shows
     * out_of_time_error.
     */
    private void parseUpdateResponse(String response) throws JSONException{
        JSONObject json = new JSONObject(response);
        int status = json.getInt("statusCode");
        if(status == SchoolAppConstants.sCode_OK){
            Intent startPeriodIntent = new Intent(AttendanceActivity.this,MapActivity.class);
            startPeriodIntent.putExtra("PeriodId", periodId);
            startPeriodIntent.putExtra("PeriodPosition",periodPos);
            startPeriodIntent.putExtra("IsCheckingTime",false);
            startActivity(startPeriodIntent);
            finish();
        }else if(status == SchoolAppConstants.sCode_unauthorized){
            Toast.makeText(AttendanceActivity.this,getString(R.string.unauthorized_error), Toast.LENGTH_SHORT).show();
        }else if(status == SchoolAppConstants.sCode_not_found){
            Toast.makeText(AttendanceActivity.this,getString(R.string.data_error), Toast.LENGTH_SHORT).show();
        }else if(status == SchoolAppConstants.sCode_forbidden){
            Toast.makeText(AttendanceActivity.this,getString(R.string.out_of_time_error), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(AttendanceActivity.this,getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    /**
     * Tries sources in turn: the last GPS fix, then the last fix of the best enabled provider for
     * coarse accuracy, then GPSTracker.getLocation. The result can still be null.
     */
    private Location getMyLocation(){
        Location location;
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns null only when neither the fine nor the coarse location permission is granted;
        // either one is enough to try the providers.
        if (ActivityCompat.checkSelfPermission(AttendanceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(AttendanceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location = null;
        }else{
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location == null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // With enabledOnly true, getBestProvider can return null when no provider is
                // enabled, which the next check guards.
                String provider = lm.getBestProvider(criteria, true);
                if(provider != null) {
                    location = lm.getLastKnownLocation(provider);
                }
            }
            if(location == null) {
                GPSTracker gps = new GPSTracker(AttendanceActivity.this);
                gps.canGetLocation();
                location = gps.getLocation();
            }
        }
        return location;
    }
}
