/*
 * Starts MainActivity with different intents and checks the first URL its WebView loads and
 * whether the splash or the WebView is visible. UTM is the tracking query appended to site pages,
 * and loaded reads the last URL from the WebView's shadow.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String UTM = "?utm_source=app&utm_medium=android&utm_campaign=1";

    static String loaded(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void launcherStartLoadsTheHomePageBehindTheSplash() {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // The WebView stays hidden behind the splash until loading progresses, which
        // WebViewJobsTest covers.
        assertEquals("https://newsportal.example" + UTM, loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertTrue(shadowOf(activity.webview).getJavascriptInterface("JSInterface") instanceof JavaScriptInterface);
    }

    @Test
    public void startWithoutNetworkLoadsThe404Page() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity check is false, so the local 404 asset loads
        // instead of the site.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals("file:///android_asset/404.html", loaded(TestSupport.start(new Intent(Intent.ACTION_MAIN))));
    }

    @Test
    public void siteLinkFromOutsideShowsThePageAtOnceAndAnOffSiteLinkTheHomePage() {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://newsportal.example/noticia/1#comentarios")));

        // A VIEW link to the site is switched to https, loses its fragment and gains the UTM
        // query. It shows at once, without the splash.
        assertEquals("https://newsportal.example/noticia/1" + UTM, loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());

        // Here the site name appears only in the path, so the link counts as off-site and the home
        // page loads.
        activity = TestSupport.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.example/newsportal.example")));
        assertEquals("https://newsportal.example" + UTM, loaded(activity));
    }

    @Test
    public void pushNotificationOpensItsPageAfterTheHomePage() {
        // click_action holds a path relative to the site root.
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN).putExtra("click_action", "noticia/2"));

        String page = "https://newsportal.example/noticia/2" + UTM + "&utm_term=pushfirebase";
        assertEquals(page, loaded(activity));
        // The home page loads first and the notification's page second, so lastUrl holds both in
        // that order.
        assertEquals(Arrays.asList("https://newsportal.example" + UTM, page), activity.lastUrl);
    }
}
