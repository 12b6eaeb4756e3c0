/*
 * Lets the user pick a school area from a list fetched from the server and routes the choice by
 * the "Type" extra. To add a child it runs twice: first as "ChildMor" for the morning area, then,
 * after relaunching itself as "ChildEve", for the evening area. It then hands both area ids and
 * the parent id to SelectGradesActivity. For "ChildUpdateMor" and "ChildUpdateEve" it instead
 * returns the chosen id to its caller as a result. onCreate starts AreasTask, and parseAreas fills
 * the list and installs the click handler.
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

public class SelectAreaActivity extends AppCompatActivity {

    ListView areasList ;
    /**
     * Parallel to areaNames: index i of both comes from the same JSON entry, so a row position
     * picks the matching id directly.
     */
    List<String> areaIds;
    List<String> areaNames;

    /**
     * Routing key taken from the "Type" extra; it stays null when the intent has no extras.
     */
    String type ;
    String parentId ;
    /**
     * Morning area id carried unchanged through the evening step so it can be forwarded to
     * SelectGradesActivity.
     */
    String tmpAreaIdMor ;
    String periodId ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_area);

        Procedures.FIXED_IP = new SpData(this).getIP() ;
        Procedures.UpdateURLs(); // Update all URL by the dynamic IP address

        // Set the bar title
        new Procedures().setBarMainTitle(this, this.getString(R.string.select_area), false);

        // Get the Intents details
        Bundle ext = getIntent().getExtras() ;
        if (ext!=null) {
            type = ext.getString("Type");
            // Each type reads only the extras it needs. For example, "ChildEve" needs both
            // ParentId and AreaIdMor because the morning screen has already finished.
            if (type!=null && type.equals("ChildMor")) {     // this area for morning
                parentId = ext.getString("ParentId");
                // Replaces the generic title set above; "Journey" and unrecognised types keep the
                // generic one.
                new Procedures().setBarMainTitle(this, this.getString(R.string.select_area_mor), false);
            } else if (type!=null && type.equals("ChildEve")) { // this area for evening
                parentId = ext.getString("ParentId");
                tmpAreaIdMor = ext.getString("AreaIdMor"); // catch the area id for morning but not use it, user for put it in intent
                new Procedures().setBarMainTitle(this, this.getString(R.string.select_area_eve), false);
            } else if (type!=null && type.equals("Journey") ) {
                periodId = ext.getString("PeriodId");
            } else if (type!=null && type.equals("ChildUpdateMor")) {
                new Procedures().setBarMainTitle(this, this.getString(R.string.select_area_mor), false);
            } else if (type!=null && type.equals("ChildUpdateEve")) {
                new Procedures().setBarMainTitle(this, this.getString(R.string.select_area_eve), false);
            }
        }

        uiInit();

        String params = "" ;

        // The request depends only on the school id, so every type gets the same area list.
        params += "school_id=" + Procedures.encode(new SpData(SelectAreaActivity.this).getSchoolId());

        new AreasTask(new SpData(SelectAreaActivity.this).getUserId(), new SpData(SelectAreaActivity.this).getSecretKey()).execute(params) ;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    private void uiInit() {
        areasList = findViewById(R.id.areasListSelectAreaActivity) ;
    }

    /**
     * Rebuilds both lists on an OK status. Any JSON error propagates to onPostExecute, and an
     * unauthorized status shows a toast and leaves the list empty.
     */
    private void parseAreas(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        int statusCode = jsonObject.getInt("statusCode") ;

        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONArray areas = jsonObject.getJSONArray("areas");
            areaIds = new ArrayList<>() ;
            areaNames = new ArrayList<>() ;
            for (int i = 0 ; i < areas.length() ; i++) {
                JSONObject jsonObject1 = areas.getJSONObject(i) ;
                areaIds.add(jsonObject1.getString("id")) ;
                areaNames.add(jsonObject1.getString("name")) ;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectAreaActivity.this, android.R.layout.simple_list_item_1, areaNames) ;
            areasList.setAdapter(adapter);

            areasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Continue the flow depending on the selection type
                    if ("ChildMor".equals(type)) {
                        // Relaunching this activity as "ChildEve" and finishing this one keeps a
                        // single area screen on the back stack. For example, tapping row 2 sends
                        // areaIds.get(2) as AreaIdMor.
                        Intent intent = new Intent(SelectAreaActivity.this, SelectAreaActivity.class);
                        intent.putExtra("Type", "ChildEve");
                        intent.putExtra("ParentId", parentId) ;
                        intent.putExtra("AreaIdMor", areaIds.get(position));
                        startActivity(intent);
                        finish();
                    } else if ("ChildEve".equals(type)) {
                        // Both area ids and the parent id go forward. No "Type" extra is set, so
                        // SelectGradesActivity takes its add path.
                        Intent intent = new Intent(SelectAreaActivity.this, SelectGradesActivity.class);
                        intent.putExtra("ParentId", parentId) ;
                        intent.putExtra("AreaIdMor", tmpAreaIdMor) ;
                        intent.putExtra("AreaIdEve", areaIds.get(position)) ;
                        startActivity(intent);
                        finish();
                    } else if ("ChildUpdateMor".equals(type)) {
                        // This intent is not started. setResult delivers its extra to the activity
                        // that opened this one for a result, and finish returns there.
                        Intent intent = new Intent(SelectAreaActivity.this, AddChildActivity.class) ;
                        intent.putExtra("AreaIdMor", areaIds.get(position));
                        SelectAreaActivity.this.setResult(RESULT_OK, intent);
                        SelectAreaActivity.this.finish();
                    } else if ("ChildUpdateEve".equals(type)) {
                        Intent intent = new Intent(SelectAreaActivity.this, AddChildActivity.class) ;
                        intent.putExtra("AreaIdEve", areaIds.get(position));
                        SelectAreaActivity.this.setResult(RESULT_OK, intent);
                        SelectAreaActivity.this.finish();
                    }
                }
            });

        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the school's areas off the UI thread behind a dialog the user cannot cancel, then
     * passes the raw reply to parseAreas on the UI thread.
     */
    private class AreasTask extends AsyncTask<String, String, String> {

        String driver_id, device_token ;
        ProgressDialog dialog ;

        AreasTask(String driver_id, String device_token) {
            this.driver_id = driver_id ;
            this.device_token = device_token ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SelectAreaActivity.this) ;
            dialog.setMessage(SelectAreaActivity.this.getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... data) {
            // data[0] is the query string built in onCreate, appended straight onto the areas URL.
            return new Procedures().postRequest(Procedures.GET_AREAS_URL + data[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed before parsing so that a failure cannot leave it showing.
            // Errors show the server error.
            if (dialog != null) {dialog.dismiss(); }

            try {
                // Parse Areas
                parseAreas(s);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SelectAreaActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
