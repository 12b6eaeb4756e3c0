/*
 * Fetches the school's grades and lets the user pick one. It then either returns the grade id to
 * its caller or continues the add-child flow. Ids gathered on earlier screens arrive as extras and
 * are kept in fields until a row is tapped. onCreate runs GradesTask, and parseGrades builds the
 * list and its click handler.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGradesActivity extends AppCompatActivity {

    ListView gradesList ;
    /**
     * Parallel to gradeNames; one row position indexes both lists.
     */
    List<String> gradeIds;
    List<String> gradeNames;

    String type ;
    /**
     * Carried unchanged from SelectAreaActivity and forwarded to AddChildActivity; each stays null
     * when the intent has no extras.
     */
    String parentId, areaIdMor, areaIdEve ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_area);

        Procedures.FIXED_IP = new SpData(this).getIP() ;
        Procedures.UpdateURLs(); // Update all URL by the dynamic IP address

        // Set the bar title
        new Procedures().setBarMainTitle(this, this.getString(R.string.select_grade), false);

        // Get the Intents details
        Bundle ext = getIntent().getExtras() ;
        if (ext!=null) {
            parentId = ext.getString("ParentId");
            areaIdMor = ext.getString("AreaIdMor");
            areaIdEve = ext.getString("AreaIdEve");
            type = ext.getString("Type");
        }

        uiInit();

        String params = "" ;

        // Only the school id is sent, so the same grades appear whether adding or updating.
        params += "school_id=" + Procedures.encode(new SpData(SelectGradesActivity.this).getSchoolId());

        new GradesTask(new SpData(SelectGradesActivity.this).getUserId(), new SpData(SelectGradesActivity.this).getSecretKey()).execute(params) ;
    }

    private void uiInit() {
        // Reuses the areas layout and its list view
        gradesList = findViewById(R.id.areasListSelectAreaActivity) ;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    private void parseGrades(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // A missing statusCode or a reply that is not JSON throws here, and onPostExecute turns
        // that into the server error toast.
        int statusCode = jsonObject.getInt("statusCode") ;

        // Only OK fills the list. Unauthorized shows a toast, and any other status leaves the
        // screen empty.
        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONArray grades = jsonObject.getJSONArray("grades");
            gradeIds = new ArrayList<>() ;
            gradeNames = new ArrayList<>() ;
            for (int i = 0 ; i < grades.length() ; i++) {
                JSONObject jsonObject1 = grades.getJSONObject(i) ;
                gradeIds.add(jsonObject1.getString("id")) ;
                gradeNames.add(jsonObject1.getString("name")) ;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectGradesActivity.this, android.R.layout.simple_list_item_1, gradeNames) ;
            gradesList.setAdapter(adapter);

            gradesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // "ChildUpdate" is the only type that returns a result; every other value,
                    // null included, takes the add path.
                    if (type!=null && type.equals("ChildUpdate")) {

                        Intent intent = new Intent(SelectGradesActivity.this, AddChildActivity.class);
                        intent.putExtra("GradeId", gradeIds.get(position)) ;
                        // This intent is not launched; its GradeId extra reaches the activity that
                        // opened this one for a result.
                        SelectGradesActivity.this.setResult(RESULT_OK, intent);
                        SelectGradesActivity.this.finish();

                    } else {

                        // Go for the Add Child page
                        Intent intent = new Intent(SelectGradesActivity.this, AddChildActivity.class);
                        // AddChildActivity receives Type "Add" together with the parent id, both
                        // area ids and the tapped grade's id.
                        intent.putExtra("Type", "Add");
                        intent.putExtra("ParentId", parentId) ;
                        intent.putExtra("AreaIdMor", areaIdMor) ;
                        intent.putExtra("AreaIdEve", areaIdEve) ;
                        intent.putExtra("GradeId", gradeIds.get(position)) ;
                        startActivity(intent);
                        // Finishing removes the grade screen, so backing out of AddChildActivity
                        // does not return here.
                        finish();
                    }
                }
            });

        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the grades off the UI thread behind a dialog the user cannot cancel, then parses the
     * reply on the UI thread.
     */
    private class GradesTask extends AsyncTask<String, String, String> {

        String driver_id, device_token ;
        ProgressDialog dialog ;

        GradesTask(String driver_id, String device_token) {
            this.driver_id = driver_id ;
            this.device_token = device_token ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SelectGradesActivity.this) ;
            dialog.setMessage(SelectGradesActivity.this.getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... data) {
            // The query string built in onCreate is appended directly to the grades URL.
            return new Procedures().postRequest(Procedures.GET_GRADES_URL + data[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed before parsing; a null or malformed reply shows the server error.
            if (dialog != null) {dialog.dismiss(); }

            try {
                // Parse Grades
                parseGrades(s);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SelectGradesActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
