/*
 * Gives the app's private "app" preferences, opened through the Application context on each call,
 * so Application.onCreate must have run.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.app;

import android.content.Context;
import android.content.SharedPreferences;

public class App {

    private static final App INSTANCE = new App();

    public static App me() {
        return INSTANCE;
    }

    public SharedPreferences getSharedPreferences() {
        return Application.getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }
}
