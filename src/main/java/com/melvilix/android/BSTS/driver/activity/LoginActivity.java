/*
 * Signs a driver in with phone number and password. onCreate restores the stored server address,
 * binds the views and sets their fonts, wires the buttons, then asks Procedures to request
 * permissions. login checks that both fields are filled and runs LoginThread with the phone,
 * password and stored device token. parseLoginResponse saves the driver's details in SpData,
 * switches Procedures to the IP the server returned and opens HomeActivity, or shows an error
 * line.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText phoneEdit, passwordEdit;
    private Button forgetPasswordBtn, loginBtn;
    private TextView errorMsgTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // As on the other screens, FIXED_IP is set from SpData before UpdateURLs, so
        // LOGIN_DRIVER_URL uses the last stored address.
        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();
        new Procedures().setBarMainTitle(LoginActivity.this, getString(R.string.login_title), true);

        uiInit();
        setActions();
        Procedures.requestPermissions(this);
    }

    private void uiInit() {
        phoneEdit = findViewById(R.id.phoneEditLoginActivity);
        passwordEdit = findViewById(R.id.passwordEditLoginActivity);
        forgetPasswordBtn = findViewById(R.id.forgetPasswordBtnLoginActivity);
        loginBtn = findViewById(R.id.loginBtnLoginActivity);
        errorMsgTxt = findViewById(R.id.errorMsgLoginActivity);
        phoneEdit.setHint(R.string.phone_number);
        passwordEdit.setHint(R.string.password);
        // The forget-password button gets its label as a hint, not as text.
        forgetPasswordBtn.setHint(R.string.forget_password);
        loginBtn.setText(R.string.login);
        setFont();
    }

    private void setFont() {
        Typeface font = new Procedures().getFont(LoginActivity.this);
        phoneEdit.setTypeface(font);
        passwordEdit.setTypeface(font);
        forgetPasswordBtn.setTypeface(font);
        loginBtn.setTypeface(font);
        errorMsgTxt.setTypeface(font);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase,locale));
    }

    /**
     * GONE as well as an empty text, so the hidden error line takes up no space in the layout.
     */
    private void hideErrorMsg() {
        errorMsgTxt.setText("");
        errorMsgTxt.setVisibility(View.GONE);
    }

    /**
     * Every error path goes through here, so each one shows its message and makes the line
     * visible.
     */
    private void setErrorTxt(String s) {
        errorMsgTxt.setText(s);
        errorMsgTxt.setVisibility(View.VISIBLE);
    }

    private void setActions() {
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        forgetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void login() {
        // The earlier error is hidden at the start of each attempt, so only the result of this
        // attempt is shown.
        hideErrorMsg();
        // Only length is checked, so a field holding just spaces counts as filled.
        if (phoneEdit.getText().toString().length() > 0 &&
                passwordEdit.getText().toString().length() > 0) {
            String params = "";
            params += "phone=" + Procedures.encode(phoneEdit.getText().toString());
            params += "&password=" + Procedures.encode(passwordEdit.getText().toString());
            // The device token comes from SpData and is sent as a third parameter beside phone and
            // password.
            params += "&device_token=" + Procedures.encode(new SpData(LoginActivity.this).getDeviceToken());
            new LoginThread().execute(params);
        } else setErrorTxt(getString(R.string.fill_blanks));
    }


    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);

    }

    private class LoginThread extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The one-argument postRequest is used because no driver id or secret key exists yet
            // before login.
            return new Procedures().postRequest(Procedures.LOGIN_DRIVER_URL + params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (dialog != null) {
                dialog.dismiss();
            }
            try {

                parseLoginResponse(s);

            } catch (Exception e) {
                // No response, or one that cannot be parsed, shows the server error.
                e.printStackTrace();
                setErrorTxt(getString(R.string.server_error));
            }
        }
    }


    /**
     * OK stores the session and opens HomeActivity, not_found shows the incorrect-login message,
     * and any other code shows the server error. A missing field throws JSONException, which
     * onPostExecute turns into the server error.
     */
    private void parseLoginResponse(String s) throws JSONException {
        JSONObject object = new JSONObject(s);
        int statusCode = object.getInt("statusCode");
        if (statusCode == SchoolAppConstants.sCode_OK) {
            JSONObject schoolObj = object.getJSONObject("driver");
            SpData data = new SpData(LoginActivity.this);
            data.setUserId(schoolObj.getString("id"));
            data.setUsername(schoolObj.getString("name"));
            // The reply's "device_token" is stored as the secret key, which HomeActivity later
            // sends as the device token with each request.
            data.setSecretKey(schoolObj.getString("device_token"));
            data.setSchoolId(schoolObj.getString("school_id"));
            data.setIsLogged(true);
            // The IP is saved first and then read back into FIXED_IP, and UpdateURLs rebuilds the
            // URLs, so HomeActivity's first request goes to the returned server.
            data.setIP(schoolObj.getString("ip"));
            Log.e("@IP", schoolObj.getString("ip"));
            Procedures.FIXED_IP = data.getIP();
            Procedures.UpdateURLs();
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
        } else if (statusCode == SchoolAppConstants.sCode_not_found) {
            setErrorTxt(getString(R.string.incorrect_login));
        } else
            setErrorTxt(getString(R.string.server_error));

    }
}
