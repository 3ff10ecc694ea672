/*
 * Connections come back unwrapped, unlike Firebase.
 */
package com.google.firebase.perf.network;

// Stand-in for Firebase Performance Monitoring (firebase-perf is not served here). The performance
// service is not rebuilt: instrument() measures nothing and hands the connection back as it is.
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
