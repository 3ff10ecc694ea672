/*
 * Checks what MainActivity's WebView setup does after start: the back key, pull to refresh,
 * revealing the page after the splash, full-screen video, the offline page and its retry link,
 * permission requests and the options menu. Each test starts a fresh activity through
 * TestSupport.start and calls the registered clients or listeners directly instead of loading real
 * pages.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /**
     * The home URL as first loaded, tracking query included.
     */
    static final String HOME = "https://newsportal.example" + MainActivityTest.UTM;

    static MainActivity start() {
        return TestSupport.start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Both events are sent, down then up, as a real key press delivers them.
     */
    static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backClosesTheGalleryThenGoesToThePreviousUrlThenLeaves() {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN).putExtra("click_action", "noticia/2"));
        // Marks the gallery as open, as the page would, so the first back closes it.
        activity.gallery_opened = true;

        back(activity);
        // The first back asks the page to close its gallery and leaves the history alone.
        assertEquals("javascript:close_gallery()", MainActivityTest.loaded(activity));
        back(activity);
        // The second back loads the previous URL from lastUrl, the home page, which leaves one
        // entry.
        assertEquals(HOME, MainActivityTest.loaded(activity));
        assertEquals(1, activity.lastUrl.size());
        back(activity);
        // With one entry left, the third back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        MainActivity activity = start();
        // Robolectric draws no frame, so the spinner's animation that ends a pull never calls the listener:
        // call the listener that onCreate registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is private, so this reflection depends on the library keeping that field name.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();

        // Calling the listener makes the WebView reload exactly once.
        assertEquals(1, shadowOf(activity.webview).getReloadInvocations());
    }

    @Test
    public void progressAndPageFinishedShowTheWebViewAndAPictureUrlOpensTheGallery() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webview).getWebChromeClient();
        // The picture parameter marks a URL that opens the gallery, and gallery_opened is checked
        // below.
        activity.webview.loadUrl("https://newsportal.example/noticia/1?picture=3");
        // At 60 percent progress the delayed reveal is scheduled.
        chrome.onProgressChanged(activity.webview, 60);
        // The splash stays two seconds more, without holding up the main thread.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());
        // Advances the main looper's clock by two seconds, which runs the delayed reveal.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());
        // Pull to refresh is switched off when the loaded URL opens the gallery.
        assertFalse(activity.findViewById(R.id.swipeContainer).isEnabled());
        assertTrue(activity.gallery_opened);

        activity = start();
        // A finished page reveals the WebView the same way, also after two seconds.
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, HOME);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());
    }

    @Test
    public void fullScreenVideoMovesIntoItsContainerAndBack() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webview).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View video = new View(activity);
        // An array lets the callback lambda record that it ran.
        boolean[] hidden = {false};
        activity.webview.setVisibility(View.VISIBLE);

        // The video view goes into customViewContainer, which is shown while the WebView is
        // hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, activity.webview.getVisibility());

        // Hiding removes the view, hides the container, shows the WebView again and calls the
        // callback given when the view was shown.
        chrome.onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void loadErrorShowsThe404PageWhoseRetryReloadsTheLastUrl() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();

        // The error is reported for the home URL, which becomes the URL to retry.
        client.onReceivedError(activity.webview, WebViewClient.ERROR_HOST_LOOKUP, "sin red", HOME);
        assertEquals("file:///android_asset/404.html", MainActivityTest.loaded(activity));
        // The client catches the 404 page's refresh link and reloads the last URL instead of
        // loading the link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "file:///android_asset/refresh"));
        assertEquals(HOME, MainActivityTest.loaded(activity));
    }

    @Test
    public void permissionsAreAskedAndADeniedStorageShowsTheToast() {
        MainActivity activity = start();
        // The first start asks for storage, with write storage second in the requested list.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // A denied read storage result shows the toast, here under request code 999.
        activity.onRequestPermissionsResult(999, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());

        // With storage granted and notifications turned off, the next start asks for
        // POST_NOTIFICATIONS first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        activity = start();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void optionsMenuInflatesAndHandlesSettings() {
        MainActivity activity = start();
        // A PopupMenu supplies a real Menu for the activity to inflate into.
        Menu menu = new PopupMenu(activity, activity.webview).getMenu();

        assertTrue(activity.onCreateOptionsMenu(menu));
        // Selecting the settings item is reported as handled.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
