/*
 * Shows the students held in Tmp and lets the driver set a student's home to a position passed in
 * by the caller. Tapping a row asks for confirmation, then UpdateTask sends a PUT with the school
 * id, student id and the intent's lat/lon. The PUT carries the stored user id and secret key. On a
 * statusCode of OK, parseUpdateResponse updates the same Tmp entry and records the position. A
 * later back press then relaunches MapActivity with the original period extras. studentPositions
 * and didRefreshLocation are shared state that collects successes across updates.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.adapters.StudentsAdapter;
import com.melvilix.android.BSTS.driver.objects.StudentObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentListActivity extends AppCompatActivity {
    private ListView studentsListView;
    private List<StudentObject> students;
    /**
     * Taken from the "Lat"/"Lon" extras. getDouble returns 0.0 when a key is missing, and the
     * field also stays 0.0 when there are no extras at all.
     */
    private double lat;
    private double lon;
    private String periodId;
    /**
     * getInt defaults to 0 if "PeriodPosition" is absent; it is passed back to MapActivity
     * unchanged.
     */
    private int periodPos;


    /**
     * Comma-separated list positions of successfully updated students, e.g. updating rows 2 then 5
     * gives "2,5".
     */
    private String studentPositions = "";
    /**
     * Becomes true on the first successful update and never resets, which switches onBackPressed
     * to the relaunch path.
     */
    private boolean didRefreshLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list);

        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();

        new Procedures().setBarMainTitle(this, getString(R.string.student_list), false);

        // The adapter, the dialog and Tmp.updateStudent all index this same list. A list position
        // must therefore mean the same student in all three.
        students = Tmp.getStudents();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            periodId = extras.getString("PeriodId");
            periodPos = extras.getInt("PeriodPosition");
            lat = extras.getDouble("Lat");
            lon = extras.getDouble("Lon");

        }

        initList();

    }

    private void initList() {
        studentsListView = findViewById(R.id.studentsListStudentsListActivity);

        StudentsAdapter adapter = new StudentsAdapter(this, students);
        studentsListView.setAdapter(adapter);

        studentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the adapter position, used as an index into students.
                showUpdateStudentDialog(i);
            }
        });
    }


    /**
     * position must be a valid index into students. The same index is later passed to
     * Tmp.updateStudent.
     */
    public void showUpdateStudentDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.update_student);
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Each value is passed through Procedures.encode before being joined. The
                        // result, "school_id=…&student_id=…&latitude=…&longitude=…", is appended
                        // to the update URL.
                        String data = "school_id=" + Procedures.encode(new SpData(StudentListActivity.this).getSchoolId());
                        data += "&student_id=" + Procedures.encode(students.get(position).getId());
                        // "" + lat uses Double's text form, e.g. 24.7136 becomes "24.7136", before
                        // encoding.
                        data += "&latitude=" + Procedures.encode("" + lat);
                        data += "&longitude=" + Procedures.encode("" + lon);

                        // The task carries the same lat/lon as the query so the success path can
                        // store them in Tmp. The user id and secret key go in as driver_id and
                        // device_token.
                        new UpdateTask(position, new SpData(StudentListActivity.this).getUserId(), new SpData(StudentListActivity.this).getSecretKey(),lat, lon).execute(data);

                    }
                });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private class UpdateTask extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        String driver_id,device_token;
        int pos;
        double lat, lon;

        private UpdateTask(int pos, String driver_id,String device_token, double lat, double lon) {
            this.pos = pos;
            this.driver_id = driver_id;
            this.device_token = device_token;
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(StudentListActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The query built in the dialog is appended directly to UPDATE_STUDENT_URL.
            return new Procedures().putRequest(Procedures.UPDATE_STUDENT_URL + strings[0],driver_id,device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            if (null != dialog)
                dialog.dismiss();

            try {
                // No response, or one that does not parse, shows the server error.
                parseUpdateResponse(s, pos, lat, lon);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(StudentListActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void parseUpdateResponse(String s, int pos, double lat, double lon) throws  JSONException {
        // Throws JSONException for a non-JSON body; the caller catches it and shows the server
        // error.
        JSONObject jsonObject = new JSONObject(s);
        int status = jsonObject.getInt("statusCode");

        if (status == SchoolAppConstants.sCode_OK) {
            // The first entry is stored without a leading comma, later ones with one.
            if(!(studentPositions.length() == 0))
                studentPositions = studentPositions + "," + pos;
            else
                studentPositions = studentPositions + pos;

            didRefreshLocation = true;
            Toast.makeText(this, R.string.location_updated, Toast.LENGTH_SHORT).show();
            // Tmp is updated only on OK. Unauthorized and other codes leave the student's stored
            // position unchanged.
            Tmp.updateStudent(pos, lat, lon);
        } else if (status == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onBackPressed() {
        // Relaunching MapActivity only after an update lets an untouched list return to the
        // existing map as is.
        if(didRefreshLocation){
            Intent intent = new Intent(StudentListActivity.this,MapActivity.class);
            intent.putExtra("PeriodId", periodId);
            intent.putExtra("PeriodPosition",periodPos);
            // IsCheckingTime is false on this relaunch.
            intent.putExtra("IsCheckingTime", false);
            // the map below is replaced by one that shows the updated homes
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // super.onBackPressed still runs after startActivity, so this screen finishes on both
            // paths.
            super.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

}
