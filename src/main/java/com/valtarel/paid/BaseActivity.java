package com.valtarel.paid;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.valtarel.util.LocaleHelper;

/**
 * Base of the app's screens: each one is shown in the language chosen in the settings.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
