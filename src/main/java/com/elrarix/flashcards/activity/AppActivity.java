package com.elrarix.flashcards.activity;

import android.app.Activity;
import android.os.Bundle;

import app.settings.AppContext;
import app.settings.AppHelper;
import app.settings.AppSettings;

/**
 * The launcher. Builds the app's singletons the way BaseActivity's restart branch does, then runs
 * setup with this activity, which opens the database and ends in startUp (the decks screen).
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppSettings.getInstance() == null) {
            AppSettings.init();
            AppSettings.getInstance().initialize(getApplication());
            AppHelper.createInstance();

            AppContext globalState = AppContext.getInstance();
            globalState.application = getApplication();
            globalState.settings = AppSettings.getInstance();
            globalState.helper = AppHelper.getInstance();
        }
        AppSettings.getInstance().setup(this);
    }
}
