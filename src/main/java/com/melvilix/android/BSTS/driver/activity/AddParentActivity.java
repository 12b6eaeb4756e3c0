/*
 * Collects a parent's details in a form and sends them to the server, either creating a new parent
 * ("Add") or updating the parent at index "Pos" of Tmp.getParents() ("Edit"). onCreate reads the
 * mode, builds the views, wires the button and, in Edit mode, fills the form from the stored
 * parent. submit checks the required fields, continueInsertion builds a URL-encoded query string,
 * and AddParentTask sends it off the main thread. parseAddParentResponse then turns the reply's
 * statusCode into a toast or a move to HomeActivity. The fields type and pos are set once in
 * onCreate and read by every later step.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.objects.ParentObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddParentActivity extends AppCompatActivity {

    private EditText nameEdit, emailEdit, phoneEdit, motherPhoneEdit, addressEdit, passwordEdit, confirmPasswordEdit;
    private Button submitBtn;
    /**
     * Mode taken from the "Type" extra and compared with "Add" and "Edit" in onCreate, submit,
     * continueInsertion and doInBackground.
     */
    private String type;
    /**
     * Index into Tmp.getParents() of the parent being edited; it is only read from the extras in
     * Edit mode and otherwise stays 0.
     */
    private int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_parent);
        // FIXED_IP is assigned from the stored IP before Procedures.UpdateURLs() runs, so that
        // call sees the current value before any request URL is used.
        Procedures.FIXED_IP = new SpData(AddParentActivity.this).getIP();
        Procedures.UpdateURLs();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString("Type");
            if(type != null) {
                if (type.equals("Edit")) {
                    // "Pos" is only meaningful when editing, so it is read only in that mode.
                    pos = extras.getInt("Pos");
                }
            }
        }
        new Procedures().setBarMainTitle(this, getString(R.string.add_parent_txt), false);
        uiInit();
        setActions();
        // Edit mode fills the form from the stored parent; the password fields stay empty, so an
        // edit with no new password sends none.
        if (type.equals("Edit")) {
            ParentObject parent = Tmp.getParents().get(pos);
            nameEdit.setText(parent.getName());
            phoneEdit.setText(parent.getPhone());
            // Optional fields holding the literal text "null" are skipped, which leaves those
            // inputs blank instead of showing the word.
            if (!parent.getEmail().equals("null"))
                emailEdit.setText(parent.getEmail());
            if (!parent.getPhone2().equals("null"))
                motherPhoneEdit.setText(parent.getPhone2());
            if (!parent.getAddress().equals("null"))
                addressEdit.setText(parent.getAddress());
        }
    }

    private void uiInit() {
        nameEdit = findViewById(R.id.nameEditAddParentActivity);
        emailEdit = findViewById(R.id.emailEditAddParentActivity);
        phoneEdit = findViewById(R.id.phoneEditAddParentActivity);
        motherPhoneEdit = findViewById(R.id.motherPhoneEditAddParentActivity);
        addressEdit = findViewById(R.id.addressEditAddParentActivity);
        submitBtn = findViewById(R.id.submitParentBtnAddParentActivity);
        passwordEdit = findViewById(R.id.passwordEditAddParentActivity);
        confirmPasswordEdit = findViewById(R.id.confirmPasswordEditAddParentActivity);
        nameEdit.setFocusable(true);
        setFont();
    }

    private void setFont() {
        Typeface font = new Procedures().getFont(this);
        nameEdit.setTypeface(font);
        emailEdit.setTypeface(font);
        phoneEdit.setTypeface(font);
        addressEdit.setTypeface(font);
        submitBtn.setTypeface(font);
        passwordEdit.setTypeface(font);
        confirmPasswordEdit.setTypeface(font);
    }


    /**
     * Clicks on the button go to submit, the only entry into validation and sending.
     */
    private void setActions() {
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Name and phone must be non-empty in either mode, and password and confirmation in "Add"
     * mode, or the fill-blanks dialog is shown. In "Add" mode the two passwords must also match
     * before anything is sent; in "Edit" mode the password is optional and continueInsertion
     * checks it.
     */
    public void submit() {
        if (!TextUtils.isEmpty(nameEdit.getText().toString()) && !TextUtils.isEmpty(phoneEdit.getText().toString()) && (type.equals("Edit") ||
                !TextUtils.isEmpty(passwordEdit.getText().toString()) && !TextUtils.isEmpty(confirmPasswordEdit.getText().toString()))) {
            if (nameEdit.getText().toString().length() > 0 && phoneEdit.getText().toString().length() > 0) {
                // In Add mode a password mismatch only shows pass_no_match and sends nothing; Edit
                // mode defers the password check to continueInsertion.
                if (type.equals("Add")) {
                    if (passwordEdit.getText().toString().length() > 0) {
                        if (passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))
                            continueInsertion();
                        else
                            Toast.makeText(AddParentActivity.this, R.string.pass_no_match, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    continueInsertion();
                }
            }
        } else
            new Procedures().showDialog(AddParentActivity.this, getString(R.string.fill_blanks));
    }

    public void continueInsertion() {
        // Every user value goes through Procedures.encode before concatenation; empty optional
        // fields still send their key with no value, e.g. "&email=&phone_2=" when both are blank.
        String parameters = "";
        parameters += "school_id=" + Procedures.encode(new SpData(AddParentActivity.this).getSchoolId());
        // Add mode sends parent_id 0, while Edit mode sends the id of the parent at pos.
        parameters += "&parent_id=" + (type.equals("Edit")?Procedures.encode(Tmp.getParents().get(pos).getParentId()):"0");
        parameters += "&name=" + Procedures.encode(nameEdit.getText().toString());
        parameters += "&email=" + (emailEdit.getText().toString().length() > 0 ? Procedures.encode(emailEdit.getText().toString()) : "");
        parameters += "&phone_2=" + (motherPhoneEdit.getText().toString().length() > 0 ? Procedures.encode(motherPhoneEdit.getText().toString()) : "");
        parameters += "&phone=" + Procedures.encode(phoneEdit.getText().toString());
        parameters += "&address=" + (addressEdit.getText().toString().length() > 0 ? Procedures.encode(addressEdit.getText().toString()) : "");
        if (type.equals("Add")) {
            parameters += "&password=" + Procedures.encode(passwordEdit.getText().toString());
        } else {
            // When editing, a password is sent only if one was typed, and a mismatch with the
            // confirmation stops here with a toast before any request starts.
            if (passwordEdit.getText().toString().length() > 0) {

                if(!passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())){
                    Toast.makeText(AddParentActivity.this, R.string.pass_no_match, Toast.LENGTH_SHORT).show();
                    return;
                }
                parameters += "&password=" + Procedures.encode(passwordEdit.getText().toString());
            }
        }
        // The stored user id and secret key become the task's driver_id and device_token; the
        // finished query string is passed as params[0].
        new AddParentTask(new SpData(AddParentActivity.this).getUserId(), new SpData(AddParentActivity.this).getSecretKey()).execute(parameters);
    }

    /**
     * Runs the request in the background and shows a progress dialog while it runs.
     */
    private class AddParentTask extends AsyncTask<String, String, String> {

        ProgressDialog dialog;
        String driver_id, device_token;

        AddParentTask(String driver_id, String device_token) {
            this.driver_id = driver_id;
            this.device_token = device_token;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AddParentActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            // The dialog cannot be cancelled, so the form cannot be used again until the request
            // returns.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The mode chooses the call: postRequest to ADD_PARENT_URL for Add, putRequest to
            // UPDATE_PARENT_URL for Edit, each with the query string appended directly to the URL.
            if (type.equals("Add"))
                return new Procedures().postRequest(Procedures.ADD_PARENT_URL + params[0], driver_id, device_token);
            else
                return new Procedures().putRequest(Procedures.UPDATE_PARENT_URL + params[0], driver_id, device_token);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before parsing, so it closes on every outcome, including a
            // parse failure.
            if (dialog != null) {
                dialog.dismiss();
            }
            // No response, or one that does not parse as a JSON object, shows the server error.
            try {
                parseAddParentResponse(result);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AddParentActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LanguageUtil, so strings from getString
        // resolve in the chosen language.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }


    /**
     * Reads the integer "statusCode"; a missing key or a reply that is not a JSON object throws
     * JSONException back to onPostExecute. Success shows parent_added in both modes and opens
     * HomeActivity without finishing this screen; other codes each map to their own toast.
     */
    private void parseAddParentResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        int status = json.getInt("statusCode");
        if (status == SchoolAppConstants.sCode_OK) {
            Toast.makeText(AddParentActivity.this, R.string.parent_added, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(AddParentActivity.this, HomeActivity.class));
        } else if (status == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(AddParentActivity.this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        } else if (status == SchoolAppConstants.sCode_not_modified) {
            Toast.makeText(AddParentActivity.this, R.string.duplicate_entr_or_missing_data_error, Toast.LENGTH_LONG).show();
        } else if (status == SchoolAppConstants.sCode_not_found) {
            Toast.makeText(AddParentActivity.this, R.string.insertion_error_msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AddParentActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    }
}
