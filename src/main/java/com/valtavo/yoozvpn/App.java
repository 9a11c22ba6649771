/*
 * Sets up process-wide state when the app starts: it first stores the instance that
 * PropertiesService reads its preferences through, then creates the shared DBHelper before any
 * screen is created.
 */
package com.valtavo.yoozvpn;

import android.app.Application;

import com.valtavo.yoozvpn.activity.BaseActivity;
import com.valtavo.yoozvpn.util.DBHelper;

/**
 * The application. Keeps the instance for code without a context at hand and opens the server
 * database that the screens share through BaseActivity.dbHelper.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BaseActivity.dbHelper = new DBHelper(this);
    }
}
