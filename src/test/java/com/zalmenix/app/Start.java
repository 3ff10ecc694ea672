/*
 * Has no assertions and only reports, so it passes whatever MainActivity loads.
 */
package com.zalmenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start: runs MainActivity in Robolectric as the launcher does, or with a VIEW intent for -Durl=...,
// and prints the URL that the WebView loaded and what shows. Its name keeps it out of the normal test run.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // An unset property defaults to empty, which selects the launcher intent.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Built directly instead of through TestSupport.start, so no sync day is preset
        // beforehand.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        System.out.println("URL cargada: " + shadowOf(activity.webview).getLastLoadedUrl());
        // Anything but VISIBLE is reported as the splash, because the WebView stays hidden until
        // loading progresses.
        System.out.println("Se muestra: " + (activity.webview.getVisibility() == View.VISIBLE ? "WebView" : "splash"));
    }
}
