/*
 * Creates the app-wide Firebase Analytics instance once at process start and keeps it in a static
 * field, so any class can log a share event without a Context.
 */
package com.zalmenix.app;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends Application {

    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // eventShare depends on this having run, and Application.onCreate runs before any
        // activity's onCreate.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static void eventShare(String url, String method)
    {
        Bundle bundle = new Bundle();
        // Logged as the "share" event, with the link under item_id and the route, such as
        // whatsapp, under method.
        bundle.putString("method", method);
        bundle.putString("item_id", url);
        mFirebaseAnalytics.logEvent("share", bundle);
    }
}
