/*
 * Shows two buttons that each store a language code, apply it to the app's resources and default
 * locale, and restart the app at the splash screen in a fresh task. Every screen, this one
 * included, wraps its base context in the stored language when it is attached.
 */
package com.melvilix.android.BSTS.driver.activity;

import android.content.Context;
import android.content.Intent;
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

/**
 * Lets the driver pick English or Arabic. The choice is stored and applied, and the app starts
 * again from SplashActivity so every screen is created in that language.
 */
public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        new Procedures().setBarMainTitle(this, getString(R.string.language), false);
        setChoice(R.id.englishBtnLanguageActivity, "en");
        setChoice(R.id.arabicBtnLanguageActivity, "ar");
    }

    private void setChoice(int buttonId, final String locale) {
        Button button = findViewById(buttonId);
        button.setTypeface(new Procedures().getFont(this));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing comes before the restart so attachBaseContext of each screen about to be
                // created reads the new code.
                new SpData(LanguageActivity.this).setLocale(locale);
                LanguageUtil.changeLanguageType(LanguageActivity.this, new Locale(locale));
                Intent intent = new Intent(LanguageActivity.this, SplashActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every screen already built in the old
                // language, so Back cannot return to one of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so this screen's strings and layout come from the stored locale.
        Locale locale = LanguageUtil.getLanguageType(newBase);
        super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
    }
}
