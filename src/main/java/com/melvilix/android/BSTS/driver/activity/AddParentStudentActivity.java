/*
 * Menu screen with two routes for giving a student a parent: searching existing parents in
 * ParentsSearchActivity, or creating one in AddParentActivity. onCreate refreshes the server URLs
 * from the stored IP, sets the title and calls buttonsInit, which fonts both buttons and attaches
 * their click handlers.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.melvilix.android.BSTS.driver.Procedures;
import com.melvilix.android.BSTS.driver.R;
import com.melvilix.android.BSTS.driver.tmp.SpData;
import com.melvilix.android.BSTS.driver.utils.LanguageUtil;
import com.melvilix.android.BSTS.driver.utils.MyContextWrapper;

import java.util.Locale;

public class AddParentStudentActivity extends AppCompatActivity {

    private Button searchParentsBtn, addParentBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_parent_student);
        Procedures.FIXED_IP = new SpData(AddParentStudentActivity.this).getIP();
        Procedures.UpdateURLs();
        new Procedures().setBarMainTitle(this, getString(R.string.add_student), false);
        buttonsInit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LanguageUtil, so this screen's strings use
        // the chosen language.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }

    private void buttonsInit() {
        searchParentsBtn = findViewById(R.id.searchForParentsBtnAddParentStudentActivity);
        addParentBtn = findViewById(R.id.addParentBtnAddParentStudentActivity);
        Typeface font = new Procedures().getFont(AddParentStudentActivity.this);
        searchParentsBtn.setTypeface(font);
        addParentBtn.setTypeface(font);
        searchParentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddParentStudentActivity.this, ParentsSearchActivity.class));
            }
        });
        addParentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addParentIntent = new Intent(AddParentStudentActivity.this,AddParentActivity.class);
                // AddParentActivity reads "Type" to choose its mode; "Add" selects creation, and
                // no "Pos" is sent because only Edit mode reads it.
                addParentIntent.putExtra("Type","Add");
                startActivity(addParentIntent);
            }
        });
    }

}
