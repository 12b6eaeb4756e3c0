/*
 * Opens the map for the period chosen on the home screen: it takes the period's position from the
 * intent, looks the period up in the shared Tmp list, stores its trip id and vehicle number, and
 * asks the map fragment for a map. The trip's students are requested from the server only when Tmp
 * holds none; the response fills both Tmp student lists and adds a marker at each home. The two
 * buttons pass the same period id and position on to attendance and to the student list, the
 * latter with the device's last known position.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.objects.StudentObject;
import com.melvilix.android.BSTS.driver.objects.TimePeriodObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.GPSTracker;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trip map of the period at PeriodPosition in Tmp.getPeriods(): a marker at each student's
 * home, and the way to attendance and to the student list. The trip's students are fetched once
 * and kept in Tmp until HomeActivity drops them.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; showStudents relies on that to wait for the map.
     */
    private GoogleMap mMap;
    private String periodId;
    /**
     * Stays 0 when the intent has no extras, so the first period is shown.
     */
    private int periodPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        SpData sp = new SpData(this);
        // The stored server address must be set and the URLs rebuilt before StudentsTask reads
        // GET_STUDENT_FOR_DRIVER_URL.
        Procedures.FIXED_IP = sp.getIP();
        Procedures.UpdateURLs();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            periodId = extras.getString("PeriodId");
            periodPos = extras.getInt("PeriodPosition");
        }
        // Tmp.getPeriods() must already hold the list the home screen showed and periodPos must
        // index into it, or this line throws.
        TimePeriodObject period = Tmp.getPeriods().get(periodPos);
        new Procedures().setBarMainTitle(this, period.getName(), false);
        // Stored here so LocationService, which reads the trip id on each fix, reports this trip.
        sp.setTripId(period.getTripId());
        sp.setVehicleNo(period.getVehicleNo());

        uiInit();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapMapActivity);
        mapFragment.getMapAsync(this);

        // A list already in Tmp, even an empty one, is reused with no request and no progress
        // dialog; its markers then come from onMapReady.
        if (Tmp.getStudents() == null) {
            String params = "";
            params += "school_id=" + Procedures.encode(sp.getSchoolId());
            params += "&driver_id=" + Procedures.encode(sp.getUserId());
            params += "&trip_id=" + Procedures.encode(period.getTripId());
            new StudentsTask(sp.getUserId(), sp.getSecretKey()).execute(params);
        }
    }

    private void uiInit() {
        Button attendanceBtn = findViewById(R.id.attendanceBtnMapActivity);
        Button studentsBtn = findViewById(R.id.studentsBtnMapActivity);
        attendanceBtn.setTypeface(new Procedures().getFont(this));
        studentsBtn.setTypeface(new Procedures().getFont(this));
        attendanceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, AttendanceActivity.class);
                intent.putExtra("PeriodId", periodId);
                intent.putExtra("PeriodPosition", periodPos);
                startActivity(intent);
            }
        });
        studentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A GPSTracker without a fix gives 0 for both values, so the student list then
                // receives 0.0 and 0.0.
                GPSTracker gps = new GPSTracker(MapActivity.this);
                Intent intent = new Intent(MapActivity.this, StudentListActivity.class);
                intent.putExtra("PeriodId", periodId);
                intent.putExtra("PeriodPosition", periodPos);
                intent.putExtra("Lat", gps.getLatitude());
                intent.putExtra("Lon", gps.getLongitude());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        showStudents();
        GPSTracker gps = new GPSTracker(this);
        // With no last known fix the camera stays where the map starts; otherwise it centres on
        // the fix at zoom 15.
        if (gps.canGetLocation()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 15));
        }
    }

    /**
     * Runs when the map is ready and when the students arrive; only the later of the two finds
     * both, so each marker is added once.
     */
    private void showStudents() {
        if (mMap == null || Tmp.getStudents() == null) {
            return;
        }
        for (StudentObject student : Tmp.getStudents()) {
            mMap.addMarker(new MarkerOptions().title(student.getName())
                    .position(new LatLng(student.getLat(), student.getLon())));
        }
    }

    /**
     * On 200 the one list of students goes to Tmp for both the student list and attendance.
     */
    private void parseStudents(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        // getInt throws when statusCode is missing, which onPostExecute turns into the server
        // error toast.
        int statusCode = object.getInt("statusCode");
        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONArray studentsArr = object.getJSONArray("students");
            List<StudentObject> students = new ArrayList<>();
            // Each entry needs id, name, latitude and longitude; a missing one throws
            // JSONException and nothing is stored, since Tmp is set only after the whole loop.
            for (int i = 0; i < studentsArr.length(); i++) {
                JSONObject objectJSON = studentsArr.getJSONObject(i);
                StudentObject obj = new StudentObject();
                obj.setId(objectJSON.getString("id"));
                obj.setName(objectJSON.getString("name"));
                obj.setLat(objectJSON.getDouble("latitude"));
                obj.setLon(objectJSON.getDouble("longitude"));
                students.add(obj);
            }
            Tmp.setStudents(students);
            Tmp.setStudentsForAttendance(students);
            showStudents();
        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate so this screen's strings come from the stored language.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    /**
     * Inner, not static, because onPostExecute calls parseStudents and shows dialogs and toasts on
     * this activity.
     */
    private class StudentsTask extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        String driver_id, device_token;

        StudentsTask(String driver_id, String device_token) {
            this.driver_id = driver_id;
            this.device_token = device_token;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MapActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            // Not cancelable, so Back does not dismiss it while the request runs.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return new Procedures().postRequest(Procedures.GET_STUDENT_FOR_DRIVER_URL + params[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before parsing so a failed parse still clears it.
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                parseStudents(s);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MapActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
