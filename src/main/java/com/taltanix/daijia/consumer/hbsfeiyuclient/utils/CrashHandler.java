package com.taltanix.daijia.consumer.hbsfeiyuclient.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

//writes each uncaught exception to the crash file, then hands it on
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String CRASH_FILE = "crash.log";

    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        //every activity makes one: take the place of an earlier one, so a crash is written once
        defaultHandler = current instanceof CrashHandler ? ((CrashHandler) current).defaultHandler : current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), CRASH_FILE), true))) {
            writer.println(new Date());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
