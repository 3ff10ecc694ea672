/*
 * Exposes three methods to the page loaded in MainActivity's WebView. Two pass device readings
 * straight through to the activity, and one writes two strings to the default shared preferences.
 */
package com.zalmenix.app;

import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

// Puente de la página: la web lee la pantalla y la RAM y entrega el usuario que load_settings lee.
public class JavaScriptInterface {

    /**
     * Held for the bridge's whole life, and every call reaches the activity and its preferences
     * through it.
     */
    MainActivity activity;

    public JavaScriptInterface(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only methods marked with this annotation can be called from page script.
     */
    @JavascriptInterface
    public int screenRes()
    {
        return activity.screenRes();
    }

    @JavascriptInterface
    public double getTotalRAM()
    {
        return activity.getTotalRAM();
    }

    @JavascriptInterface
    public void save_user(String id_usuario, String hash)
    {
        // commit writes synchronously, so the next MainActivity start reads both values, as
        // JavaScriptInterfaceTest checks.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("id_usuario", id_usuario)
                .putString("hash", hash)
                .commit();
    }
}
