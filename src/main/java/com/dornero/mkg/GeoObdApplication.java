/*
 * Initializes ACRA crash reporting when the application process starts; the annotation makes it
 * show a toast from a string resource on a crash.
 */
package com.dornero.mkg;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", mailTo = "info@mail.example", 
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text)
public class GeoObdApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
