package com.taltanix.daijia.consumer.hbsfeiyuclient.utils;

import android.app.Activity;
import android.content.Context;

import com.taltanix.daijia.consumer.hbsfeiyuclient.adapter.AppManager;

public class Utils {

    //the class name of the activity on top, "" when none is live
    public static String getCurrentActivityName(Context context) {
        Activity activity = AppManager.getAppManager().currentActivity();
        return activity == null ? "" : activity.getClass().getName();
    }
}
