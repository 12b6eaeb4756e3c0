/*
 * Shows one parent picked from the Tmp parent list, together with the children the server holds
 * for that parent. onCreate takes the "Position" extra, reads that ParentObject from Tmp, binds
 * the views and titles the bar with the parent's name. onResume runs ChildrenTask with the school
 * and parent ids each time the screen comes to the front. parseChildrenResponse builds ChildObject
 * items, shares them through Tmp and shows them with ChildrenAdapter. The add button opens
 * SelectAreaActivity with this parent's id.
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
import android.widget.ListView;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.adapters.ChildObject;
import com.melvilix.android.BSTS.driver.adapters.ChildrenAdapter;
import com.melvilix.android.BSTS.driver.objects.ParentObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentViewActivity extends AppCompatActivity {

    private ParentObject obj;
    private Button addChildBtn;
    private ListView childrenList;
    private List<ChildObject> children;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_view);
        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();
        // Without extras, position keeps its default of 0, which selects the first parent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("Position");
        }
        // Tmp.getParents() must already be filled and long enough for this index; otherwise the
        // lookup throws before the views are bound.
        obj = Tmp.getParents().get(position);
        uiInit();
        setAction();
        new Procedures().setBarMainTitle(ParentViewActivity.this, obj.getName(), false);
    }


    /**
     * Index into Tmp's parent list, set only from the "Position" extra in onCreate.
     */
    int position;

    @Override
    protected void onResume() {
        // The fetch runs in onResume rather than onCreate, so the list is reloaded after returning
        // from the add-child screen.
        super.onResume();
        String params = "";
        params += "school_id=" + Procedures.encode(new SpData(ParentViewActivity.this).getSchoolId());
        // The parent id comes from the ParentObject chosen in onCreate, which must run first.
        params += "&parent_id=" + Procedures.encode(obj.getParentId());
        new ChildrenTask(new SpData(ParentViewActivity.this).getUserId(), new SpData(ParentViewActivity.this).getSecretKey()).execute(params);

    }

    private void uiInit() {
        childrenList = findViewById(R.id.childrenListViewParentViewActivity);
        addChildBtn = findViewById(R.id.addChildBtnParentViewActivity);
        addChildBtn.setTypeface(new Procedures().getFont(ParentViewActivity.this));
    }

    private void setAction() {
        addChildBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SelectAreaActivity gets Type "ChildMor" and this parent's id, so the child added
                // there belongs to this parent.
                Intent intent = new Intent(ParentViewActivity.this, SelectAreaActivity.class);
                intent.putExtra("Type", "ChildMor");
                intent.putExtra("ParentId", obj.getParentId());
                startActivity(intent);
            }
        });
    }

    /**
     * On OK each entry of "students" must hold every key read below, or the JSONException raised
     * leaves the earlier list in place. "morning" and "evening" are read with getBoolean, which
     * accepts JSON booleans or the strings "true" and "false". A status other than OK or
     * unauthorized changes nothing.
     */
    private void parseChildrenResponse(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        int statusCode = object.getInt("statusCode");
        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONArray childrenArr = object.getJSONArray("students");
            children = new ArrayList<>();
            for (int i = 0; i < childrenArr.length(); i++) {
                JSONObject objectJSON = childrenArr.getJSONObject(i);
                ChildObject obj = new ChildObject();
                obj.setId(objectJSON.getString("id"));
                obj.setParentId(objectJSON.getString("parent_id"));
                obj.setName(objectJSON.getString("name"));
                obj.setPhone(objectJSON.getString("phone"));
                obj.setAreaId(objectJSON.getString("area_id"));
                // Each child has a second area id besides area_id, both kept as strings.
                obj.setAreaIdSecond(objectJSON.getString("area_id_second"));
                obj.setGradeId(objectJSON.getString("grade_id"));
                obj.setEmail(objectJSON.getString("email"));
                obj.setLat(objectJSON.getString("latitude"));
                obj.setLon(objectJSON.getString("longitude"));
                obj.setAddress(objectJSON.getString("address"));
                obj.setGender(objectJSON.getString("gender"));
                obj.setMorning(objectJSON.getBoolean("morning"));
                obj.setEvening(objectJSON.getBoolean("evening"));
                obj.setImageUrl(objectJSON.getString("picture"));
                children.add(obj);
            }
            // The new list replaces the one in Tmp, and the same object backs the adapter.
            Tmp.setChildren(children);
            // The adapter gets the mode string "demonstration" together with the list.
            ChildrenAdapter adapter = new ChildrenAdapter(ParentViewActivity.this, children, "demonstration");
            childrenList.setAdapter(adapter);
        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            // Unauthorized only shows a long toast, and any list shown earlier remains.
            Toast.makeText(ParentViewActivity.this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase,locale));
    }

    /**
     * Same pattern as the other screens: a non-cancelable dialog while the POST runs in the
     * background, then dismissal and parsing on the UI thread.
     */
    private class ChildrenTask extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        String driver_id;
        String device_token;


        ChildrenTask(String driver_id, String device_token) {
            this.driver_id = driver_id;
            this.device_token = device_token;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ParentViewActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The stored user id and secret key are passed to postRequest with the URL, and the
            // query is appended to GET_STUDENT_FOR_PARENT_URL.
            return new Procedures().postRequest(Procedures.GET_STUDENT_FOR_PARENT_URL + params[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialog != null) {
                dialog.dismiss();
            }
            try {
                parseChildrenResponse(s);
            } catch (Exception e) {
                // Any parsing exception shows the server error, and the previous list stays on screen.
                e.printStackTrace();
                Toast.makeText(ParentViewActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
