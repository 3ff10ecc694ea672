/*
 * logEvent keeps and logs "name params" text; unlike Firebase, nothing is uploaded.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Firebase Analytics (firebase-analytics is not served here). The analytics service is
// not rebuilt: this keeps the events it is given, as "name Bundle[{param=value, ...}]", and logs them.
public class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public final List<String> events = new ArrayList<String>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name + " " + params);
        Log.d("FirebaseAnalytics", name + " " + params);
    }
}
