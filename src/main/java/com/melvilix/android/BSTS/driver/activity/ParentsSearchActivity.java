/*
 * Searches the school's parents by name or by phone and lists the matches. A spinner picks the
 * search mode. The button clears the current list and starts SearchTask with a query string. The
 * task's reply is parsed on the UI thread into ParentObjects, which fill the list and are also
 * handed to Tmp, and tapping a row opens ParentViewActivity with only the row position. onCreate
 * loads the server address into Procedures before any request is built from its URLs.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.adapters.ParentsAdapter;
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

public class ParentsSearchActivity extends AppCompatActivity {

    private Spinner spinner ;
    private Button submitSearch ;
    private EditText searchEdit ;
    private ListView parentsList ;

    /**
     * Search mode sent with each query: "N" for name and "P" for phone. It starts as "N" to match
     * spinner row 0, which is selected at startup.
     */
    private String searchType = "N" ;

    /**
     * Holds the latest result list; each submit and each successful parse replaces it with a new
     * list rather than clearing it.
     */
    private List<ParentObject> parents ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parents_search);

        // The stored IP must be set and the URLs rebuilt before SearchTask reads GET_PARENT_URL;
        // otherwise requests use whatever address Procedures held before.
        Procedures.FIXED_IP = new SpData(this).getIP() ;
        Procedures.UpdateURLs(); // Update all URL by the dynamic IP address

        // Set the bar title
        new Procedures().setBarMainTitle(this, this.getString(R.string.search_for_parents), false);

        uiInit();
        initActions();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with the saved locale here, before onCreate runs, makes every
        // getString and layout in this screen resolve in that language.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    private void uiInit() {

        spinner = findViewById(R.id.searchBySpinnerParentsSearchActivity) ;

        submitSearch = findViewById(R.id.searchBtnParentsSearchActivity) ;
        searchEdit = findViewById(R.id.searchEditParentsSearchActivity) ;

        // Set Font
        searchEdit.setTypeface(new Procedures().getFont(this));
        submitSearch.setTypeface(new Procedures().getFont(this));

        parentsList = findViewById(R.id.parentsListParentsSearchActivity);

        initSpinner();
    }

    private void initSpinner() {
        List<String> searchByList = new ArrayList<>() ;

        searchByList.add(this.getString(R.string.s_name));
        searchByList.add(this.getString(R.string.search_by_phone));

        // The order of the rows added above fixes the mapping in the listener below: row 0 is name
        // and row 1 is phone.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ParentsSearchActivity.this, android.R.layout.simple_spinner_dropdown_item, searchByList) ;
        spinner.setAdapter(adapter);

        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any position other than 0 selects phone; with the two rows added above, that can
                // only be position 1.
                if (position == 0) {
                    searchType = "N" ;
                } else {
                    searchType = "P" ;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initActions() {
        submitSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit() ;
            }
        });
    }

    private void submit() {

        // Empties the list and Tmp before the request, so a failed or non-OK reply leaves no
        // results from an earlier search on screen.
        parents = new ArrayList<>() ;
        Tmp.setParentsForEdit(parents);
        Tmp.setParents(parents);
        ParentsAdapter adapter = new ParentsAdapter(ParentsSearchActivity.this, parents);
        parentsList.setAdapter(adapter);

        // An empty field never reaches the server; only a toast is shown.
        if (searchEdit.getText().toString().length() > 0) {

            String params = "" ;
            params += "school_id=" + Procedures.encode(new SpData(ParentsSearchActivity.this).getSchoolId());
            // The name and phone keys are both sent every time, and only the one matching
            // searchType carries the text. For example, a phone search gives
            // "school_id=…&name=&phone=" followed by the encoded text.
            params += "&name=" + (searchType.equals("N") ? Procedures.encode(searchEdit.getText().toString()) : "");
            params += "&phone=" + (searchType.equals("P") ? Procedures.encode(searchEdit.getText().toString()) : "");

            // The user id and secret key are read from SpData at click time and passed as
            // driver_id and device_token.
            new SearchTask(new SpData(ParentsSearchActivity.this).getUserId(), new SpData(ParentsSearchActivity.this).getSecretKey()).execute(params) ;

        } else {
            Toast.makeText(this, R.string.search_field_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void parseParentsResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // getInt throws when statusCode is missing, and onPostExecute turns that into the server
        // error toast.
        int statusCode = jsonObject.getInt("statusCode");

        // Only an OK status rebuilds the list. Statuses other than OK and unauthorized show
        // nothing and leave the empty list set by submit.
        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONArray parentsArr = jsonObject.getJSONArray("parents");

            parents = new ArrayList<>() ;

            for (int i = 0 ; i < parentsArr.length() ; i++) {
                JSONObject jsonObject1 = parentsArr.getJSONObject(i);

                ParentObject parent = new ParentObject() ;
                // Every field is required. One parent missing any key makes getString throw, and
                // the whole response is discarded with the server error.
                parent.setParentId(jsonObject1.getString("id"));
                parent.setName(jsonObject1.getString("name"));
                parent.setEmail(jsonObject1.getString("email"));
                parent.setPhone(jsonObject1.getString("phone"));
                parent.setPhone2(jsonObject1.getString("phone_2"));
                parent.setAddress(jsonObject1.getString("address"));

                parents.add(parent) ;
            }

            // Tmp gets the same list that backs the adapter below, so its order matches the row
            // positions.
            Tmp.setParentsForEdit(parents);

            Tmp.setParents(parents);

            ParentsAdapter adapter = new ParentsAdapter(ParentsSearchActivity.this, parents);
            parentsList.setAdapter(adapter);

            parentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(ParentsSearchActivity.this, ParentViewActivity.class);
                    // Only the position travels in the intent; it equals that parent's index in
                    // the list given to Tmp above.
                    intent.putExtra("Position", position);
                    startActivity(intent);
                }
            });

        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(this, R.string.unauthorized_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one search request off the UI thread behind a progress dialog the user cannot cancel,
     * then hands the raw reply to parseParentsResponse on the UI thread.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        String driver_id, device_token ;
        ProgressDialog dialog ;

        SearchTask(String driver_id, String device_token) {
            this.driver_id = driver_id ;
            this.device_token = device_token ;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ParentsSearchActivity.this) ;
            dialog.setMessage(ParentsSearchActivity.this.getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... data) {
            // data[0] is appended directly to the URL, so it must be the parameter string exactly
            // as built in submit.
            return new Procedures().postRequest(Procedures.GET_PARENT_URL + data[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed before parsing so that a parse failure cannot leave it on
            // screen. A null or malformed body shows the server error.
            if (dialog != null) {dialog.dismiss(); }

            try {
                parseParentsResponse(s);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ParentsSearchActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
