/*
 * Form screen that adds a new student or edits one held in Tmp.getChildren() at index pos. The
 * "Type" extra chooses the mode: "Edit" means edit, and any other value or none means add. Name,
 * contact fields, gender and the morning and evening flags come from the form. Location, picture,
 * area and grade come back from child activities through onActivityResult. submit checks the name
 * and builds a query string of encoded fields. It then starts AddStudentTask, which chooses PUT or
 * POST, and a plain request or a file upload. parseAddStudentResponse reads "statusCode" from the
 * reply and closes the screen only on success.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvilix.android.BSTS.driver.ImageFilePath;
import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.adapters.ChildObject;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.tmp.Tmp;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;
import com.melvilix.android.BSTS.driver.utils.SchoolAppConstants;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddChildActivity extends AppCompatActivity {

    /**
     * The five distinct request codes let onActivityResult tell which child activity returned.
     */
    private static final int LOCATION_REQUEST_CODE = 500;
    private static final int IMG_REQUEST_CODE = 255;
    private static final int AREA_MOR_REQUEST_CODE = 5011;
    private static final int AREA_EVE_REQUEST_CODE = 5012;
    private static final int GRADE_REQUEST_CODE = 502;

    /**
     * Compared with "Edit" through "Edit".equals(type), so a null type counts as add mode.
     */
    String type;
    /**
     * Index into Tmp.getChildren(); set and read only in Edit mode.
     */
    int pos;
    private Spinner genderSpinner;
    /**
     * Starts as "male" to match spinner index 0, which initSpinner preselects; the spinner
     * listener overwrites it.
     */
    private String selectedGender = "male";
    private Button selectLocationBtn, changeAreaMorBtn, changeAreaEveBtn, changeGradeBtn, submitBtn;
    private CheckBox isMorningCB, isEveningCB;
    private EditText nameEdit, phoneEdit, emailEdit, addressEdit;
    private ImageView selectImageBtn;
    /**
     * An empty lat or lon means no location was picked; submit then sends "0.0".
     */
    String lat = "";
    String lon = "";
    /**
     * An empty imagePath means no new picture was chosen, so doInBackground sends a plain request
     * with no upload.
     */
    String imagePath = "";
    /**
     * Area, parent and grade ids come from the extras in add mode and from the child record in
     * edit mode. Results from the selection screens replace them.
     */
    private String areaIdMor;
    private String areaIdEve;
    private String parentId;
    private String gradeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child);

        // The saved IP is put into Procedures.FIXED_IP before UpdateURLs runs. Both happen before
        // this screen sends any request, and FIXED_IP is later passed to the upload calls.
        Procedures.FIXED_IP = new SpData(this).getIP();
        Procedures.UpdateURLs();

        // With no extras at all, type stays null and every id stays null, so the screen acts as
        // add.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString("Type");
            if (type != null && type.equals("Edit")) {
                pos = extras.getInt("Pos");
            } else { // Add
                // An empty or missing area extra leaves the field null rather than "".
                if (!TextUtils.isEmpty(extras.getString("AreaIdMor")))
                    areaIdMor = extras.getString("AreaIdMor");
                if (!TextUtils.isEmpty(extras.getString("AreaIdEve")))
                    areaIdEve = extras.getString("AreaIdEve");
                parentId = extras.getString("ParentId");
                gradeId = extras.getString("GradeId");
            }
        }

        new Procedures().setBarMainTitle(this, getString(R.string.add_student), false);
        uiInit();
        addActions();

        // In edit mode the form is prefilled from the stored child. Values equal to the literal
        // string "null" are skipped so the boxes stay blank.
        if ("Edit".equals(type)) {
            changeGradeBtn.setVisibility(View.VISIBLE);
            changeAreaMorBtn.setVisibility(View.VISIBLE);
            changeAreaEveBtn.setVisibility(View.VISIBLE);
            nameEdit.setText(Tmp.getChildren().get(pos).getName());
            if (!Tmp.getChildren().get(pos).getAddress().equals("null"))
                addressEdit.setText(Tmp.getChildren().get(pos).getAddress());
            if (!Tmp.getChildren().get(pos).getPhone().equals("null"))
                phoneEdit.setText(Tmp.getChildren().get(pos).getPhone());
            if (!Tmp.getChildren().get(pos).getEmail().equals("null"))
                emailEdit.setText(Tmp.getChildren().get(pos).getEmail());

            areaIdMor = Tmp.getChildren().get(pos).getAreaId();
            areaIdEve = Tmp.getChildren().get(pos).getAreaIdSecond();
            gradeId = Tmp.getChildren().get(pos).getGradeId();
            parentId = Tmp.getChildren().get(pos).getParentId();
            lat = Tmp.getChildren().get(pos).getLat();
            lon = Tmp.getChildren().get(pos).getLon();

            // A stored picture is only displayed. imagePath stays "" so edits without a newly
            // picked image go through putRequest, not the upload call.
            if (!Tmp.getChildren().get(pos).getImageUrl().equals("null") && !Tmp.getChildren().get(pos).getImageUrl().equals("")) {
                Picasso.with(this).load(Tmp.getChildren().get(pos).getImageUrl()).into(selectImageBtn);
                imagePath = "";
            }

            isMorningCB.setChecked(Tmp.getChildren().get(pos).isMorning());
            isEveningCB.setChecked(Tmp.getChildren().get(pos).isEvening());
            // Only the exact value "male" selects index 0; any other gender value selects index 1
            // (female).
            if (Tmp.getChildren().get(pos).getGender().equals("male"))
                genderSpinner.setSelection(0);
            else
                genderSpinner.setSelection(1);
        }
    }

    private void uiInit() {
        genderSpinner = findViewById(R.id.genderSpinnerAddChildActivity);

        selectLocationBtn = findViewById(R.id.selectLocationBtnAddChildActivity);
        changeAreaMorBtn = findViewById(R.id.changeAreaMorBtnAddChildActivity);
        changeAreaEveBtn = findViewById(R.id.changeAreaEveBtnAddChildActivity);
        changeGradeBtn = findViewById(R.id.changeGradeBtnAddChildActivity);
        submitBtn = findViewById(R.id.submitStudentBtnAddChildActivity);

        isMorningCB = findViewById(R.id.isRegisteredMorningCheckBoxAddChildActivity);
        isEveningCB = findViewById(R.id.isRegisteredEveningCheckBoxAddChildActivity);

        nameEdit = findViewById(R.id.nameEditAddChildActivity);
        phoneEdit = findViewById(R.id.phoneEditAddChildActivity);
        emailEdit = findViewById(R.id.emailEditAddChildActivity);
        addressEdit = findViewById(R.id.addressEditAddChildActivity);
        selectImageBtn = findViewById(R.id.studentImgBtnAddChildActivity);

        nameEdit.setFocusable(true);

        setFont();
        initSpinner();
    }

    private void setFont() {
        Typeface font = new Procedures().getFont(this);

        selectLocationBtn.setTypeface(font);
        submitBtn.setTypeface(font);

        isMorningCB.setTypeface(font);
        isEveningCB.setTypeface(font);

        nameEdit.setTypeface(font);
        phoneEdit.setTypeface(font);
        emailEdit.setTypeface(font);
        addressEdit.setTypeface(font);

        changeAreaMorBtn.setTypeface(font);
        changeAreaEveBtn.setTypeface(font);
        changeGradeBtn.setTypeface(font);
    }

    private void initSpinner() {
        // The order of this array sets the index mapping the listener relies on: 0 is male, 1 is
        // female.
        String[] genders = {getString(R.string.male_gender), getString(R.string.female_gender)};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, genders);
        genderSpinner.setAdapter(adapter);
        genderSpinner.setSelection(0);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 gives "male"; every other index gives "female".
                if (i == 0)
                    selectedGender = "male";
                else
                    selectedGender = "female";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void addActions() {
        selectLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddChildActivity.this, SelectLocationActivity.class);
                startActivityForResult(intent, LOCATION_REQUEST_CODE);
            }
        });

        selectImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chooser for any image type; the returned Uri is turned into a file path
                // in onActivityResult.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMG_REQUEST_CODE);
            }
        });

        changeAreaMorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddChildActivity.this, SelectAreaActivity.class);
                // The "Type" value tells SelectAreaActivity which area is being changed; the reply
                // is read under the "AreaIdMor" key.
                intent.putExtra("Type", "ChildUpdateMor");
                startActivityForResult(intent, AREA_MOR_REQUEST_CODE);
            }
        });

        changeAreaEveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddChildActivity.this, SelectAreaActivity.class);
                // Same as the morning button, but the reply is read under "AreaIdEve".
                intent.putExtra("Type", "ChildUpdateEve");
                startActivityForResult(intent, AREA_EVE_REQUEST_CODE);
            }
        });

        changeGradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddChildActivity.this, SelectGradesActivity.class);
                // The reply from SelectGradesActivity is read under "GradeId".
                intent.putExtra("Type", "ChildUpdate");
                startActivityForResult(intent, GRADE_REQUEST_CODE);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void submit() {
        // An empty name shows the fill_blanks dialog. A name containing a space shows the
        // no_spaces dialog and sends nothing.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            new Procedures().showDialog(this, getString(R.string.fill_blanks));
        } else if (nameEdit.getText().toString().length() > 0) { // name required
            if (!nameEdit.getText().toString().contains(" ")) {
                // student_id is the stored child's id in edit mode and "0" when adding. Empty
                // email, phone and address go out as empty values. A missing location goes out as
                // "0.0", e.g. lat "" gives "&latitude=0.0". The two flags are sent as the strings
                // "true" and "false".
                String params = "";
                params += "school_id=" + Procedures.encode(new SpData(this).getSchoolId());
                params += "&student_id=" + ("Edit".equals(type) ? Tmp.getChildren().get(pos).getId() : "0");
                params += "&parent_id=" + Procedures.encode(parentId);
                params += "&area_id=" + Procedures.encode(areaIdMor);
                params += "&area_id_second=" + Procedures.encode(areaIdEve);
                params += "&name=" + Procedures.encode(nameEdit.getText().toString());
                params += "&email=" + (emailEdit.getText().toString().length() > 0 ? Procedures.encode(emailEdit.getText().toString()) : "");
                params += "&phone=" + (phoneEdit.getText().toString().length() > 0 ? Procedures.encode(phoneEdit.getText().toString()) : "");
                params += "&address=" + (addressEdit.getText().toString().length() > 0 ? Procedures.encode(addressEdit.getText().toString()) : "");
                params += "&latitude=" + (!lat.equals("") ? Procedures.encode(lat) : "0.0");
                params += "&longitude=" + (!lon.equals("") ? Procedures.encode(lon) : "0.0");
                params += "&morning=" + Procedures.encode(isMorningCB.isChecked() ? "true" : "false");
                params += "&evening=" + Procedures.encode(isEveningCB.isChecked() ? "true" : "false");
                params += "&gender=" + Procedures.encode(selectedGender);
                params += "&grade_id=" + Procedures.encode(gradeId);
                Log.e("@Params", params);
                // The saved user id and secret key go to the task's constructor. The query string
                // becomes strings[0] and imagePath becomes strings[1] in doInBackground.
                new AddStudentTask(new SpData(this).getUserId(), new SpData(this).getSecretKey()).execute(params, imagePath);
            } else {
                new Procedures().showDialog(this, getString(R.string.no_spaces));
            }
        } else { // name required
            Toast.makeText(this, R.string.fill_blanks, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, newLocale));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are used; a cancelled pick keeps the earlier values.
        if (resultCode == RESULT_OK) {
            if (requestCode == LOCATION_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    lat = data.getStringExtra("Lat");
                    lon = data.getStringExtra("Lon");
                }
            } else if (requestCode == IMG_REQUEST_CODE) {
                if (resultCode == RESULT_OK) {
                    Uri image = data.getData();
                    selectImageBtn.setImageURI(image);
                    // The content Uri is resolved to a file path, which the upload calls need. A
                    // non-empty path switches the task to uploading.
                    imagePath = ImageFilePath.getPath(this, image);
                }
            } else if (requestCode == AREA_MOR_REQUEST_CODE) {
                areaIdMor = data.getStringExtra("AreaIdMor");
            } else if (requestCode == AREA_EVE_REQUEST_CODE) {
                areaIdEve = data.getStringExtra("AreaIdEve");
            } else if (requestCode == GRADE_REQUEST_CODE) {
                gradeId = data.getStringExtra("GradeId");
            }
        }
    }

    /**
     * Only sCode_OK shows student_added and closes the screen. Every other code shows a toast and
     * leaves the form open to try again. sCode_not_found and unknown codes share the server_error
     * message.
     */
    private void parseAddStudentResponse(String response) throws JSONException {
        JSONObject obj = new JSONObject(response);
        // A missing "statusCode" or non-JSON input throws, and onPostExecute shows the server error.
        int statusCode = obj.getInt("statusCode");
        if (statusCode == SchoolAppConstants.sCode_OK) {
            Toast.makeText(AddChildActivity.this, R.string.student_added, Toast.LENGTH_SHORT).show();
            finish();
        } else if (statusCode == SchoolAppConstants.sCode_unauthorized) {
            Toast.makeText(AddChildActivity.this, R.string.unauthorized_error, Toast.LENGTH_LONG).show();
        } else if (statusCode == SchoolAppConstants.sCode_not_modified) {
            Toast.makeText(AddChildActivity.this, R.string.duplicate_entr_or_missing_data_error, Toast.LENGTH_LONG).show();
        } else if (statusCode == SchoolAppConstants.sCode_not_found) {
            Toast.makeText(AddChildActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AddChildActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the add or update request off the UI thread. A non-cancelable progress dialog stays up
     * from onPreExecute until onPostExecute.
     */
    private class AddStudentTask extends AsyncTask<String, String, String> {
        /**
         * The fields named driver_id and device_token receive the saved user id and secret key
         * from submit, and are passed to every request call.
         */
        String driver_id;
        String device_token;

        ProgressDialog dialog;

        AddStudentTask(String driver_id, String device_token) {
            this.driver_id = driver_id;
            this.device_token = device_token;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AddChildActivity.this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String res;
            // Four paths: edit without an image uses putRequest, edit with an image uses
            // uploadFilePut, add without an image uses postRequest, and add with an image uses
            // uploadFilePost. The upload calls take FIXED_IP, the URL with the params appended,
            // and the file path.
            if ("Edit".equals(type))
                if (imagePath.equals("")) {
                    res = new Procedures().putRequest(Procedures.UPDATE_STUDENT_URL + strings[0], driver_id, device_token);
                } else {
                    res = new Procedures().uploadFilePut(Procedures.FIXED_IP, Procedures.UPDATE_STUDENT_URL_UPLOAD + strings[0], strings[1], driver_id, device_token);
                }
            else {
                if (imagePath.equals("")) {
                    res = new Procedures().postRequest(Procedures.ADD_STUDENT_URL + strings[0], driver_id, device_token);
                } else {
                    res = new Procedures().uploadFilePost(Procedures.FIXED_IP, Procedures.ADD_STUDENT_URL_UPLOAD + strings[0], strings[1], driver_id, device_token);
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed before parsing, so it closes even when parsing fails.
            if (dialog != null)
                dialog.dismiss();
            try {
                parseAddStudentResponse(s);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AddChildActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
