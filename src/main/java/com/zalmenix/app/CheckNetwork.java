/*
 * Reports whether the device has a connected active network, asking the platform's connectivity
 * service on every call.
 */
package com.zalmenix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

    public static boolean isInternetAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no active network, so the result is false and info is never
        // dereferenced.
        return info != null && info.isConnected();
    }
}
