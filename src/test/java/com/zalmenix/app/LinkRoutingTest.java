/*
 * Feeds URLs to the WebViewClient that MainActivity installs and checks which intent each one
 * starts. The cases are gallery image links, the channels and settings pages, share links, PDFs,
 * other hosts and plain site pages. setUp fills the static channel arrays so that the list counts
 * as loaded, except in the test that clears it.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.zalmenix.app.glide.activity.GlideMainActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    MainActivity activity;
    WebViewClient client;

    @Before
    public void setUp() {
        MainActivity.nombresCanales = new String[]{"Deportes"};
        MainActivity.idCanales = new String[]{"7"};
        MainActivity.defectoCanales = new boolean[]{true};
        activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        client = shadowOf(activity.webview).getWebViewClient();
    }

    /**
     * True means the client handled the URL itself instead of letting the WebView load it. The
     * result is the intent it started next.
     */
    Intent route(String url) {
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void galleryImageLinkStartsTheGalleryAtThatImage() {
        // The query parameters id_noti and imgid become the gallery's extras, so it opens item 5
        // at image 2.
        Intent intent = route("https://img.newsportal.example/fotos/a.jpg?id_noti=5&imgid=2");

        assertEquals(GlideMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("5", intent.getStringExtra("id_noti"));
        assertEquals("2", intent.getStringExtra("imgid"));
    }

    @Test
    public void notificacionesLinkOpensTheChannelsScreen() {
        assertEquals(notifications.class.getName(), route("https://newsportal.example/notificaciones").getComponent().getClassName());
    }

    @Test
    public void settingsLinkWithNoChannelsLoadedFetchesThemFirst() throws Exception {
        MainActivity.nombresCanales = null;
        // A one-element array lets the handler lambda, which can only capture effectively final
        // locals, see the answer change later.
        String[] answer = {"{\"error\":1}"};
        HttpServer server = TestSupport.serve(exchange -> TestSupport.answer(exchange, answer[0].getBytes(StandardCharsets.UTF_8)));
        activity.channels_url = TestSupport.url(server, "/app/actions.php?action=channels");
        // The first download answers with an error, so no channel list is loaded when the settings
        // link is followed.
        activity.new JsonTask().execute(activity.channels_url).get(10, TimeUnit.SECONDS);
        answer[0] = "{\"error\":0,\"channels\":{\"7\":{\"nombre\":\"Deportes\",\"defecto\":1}}}";

        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://newsportal.example/settings"));
        // SERIAL_EXECUTOR runs tasks one after another, so once this no-op finishes, the fetch
        // queued by the settings link has finished too.
        FutureTask<Void> fetched = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched);
        fetched.get(10, TimeUnit.SECONDS);
        server.stop(0);

        // Once the successful fetch is done, the settings screen is the activity that gets
        // started.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsappLinkSharesTheDecodedPageThroughWhatsappAndRecordsTheEvent() {
        // The url parameter is percent-encoded, and the shared text is its decoded form.
        Intent chooser = route("https://m.newsportal.example/whatsapp?url=https%3A%2F%2Fnewsportal.example%2Fnoticia%2F1");

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent is aimed at the WhatsApp package and wrapped in a chooser.
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("https://newsportal.example/noticia/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // The last analytics entry must be a share event carrying method whatsapp and the decoded
        // link, as MyApplication.eventShare logs it.
        List<String> events = FirebaseAnalytics.getInstance(activity).events;
        String event = events.get(events.size() - 1);
        assertTrue(event, event.startsWith("share ") && event.contains("method=whatsapp") && event.contains("https://newsportal.example/noticia/1"));
    }

    @Test
    public void facebookLinkOpensTheSharerPageInTheBrowser() {
        Intent intent = route("https://newsportal.example/facebook?u=https://newsportal.example/noticia/1");

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The u parameter is appended unchanged to the sharer page, which opens through a VIEW
        // intent.
        assertEquals("http://www.facebook.com/sharer/sharer.php?u=https://newsportal.example/noticia/1", intent.getDataString());
    }

    @Test
    public void pdfAndOffSiteLinksGoToTheBrowser() {
        // A PDF on the site still leaves the app, and a URL on another host is passed on
        // unchanged.
        assertEquals(Intent.ACTION_VIEW, route("https://newsportal.example/docs/bando.pdf").getAction());
        assertEquals("https://otro.example/", route("https://otro.example/").getDataString());
    }

    @Test
    public void otherSitePageOpensInANewMainActivity() {
        Intent intent = route("https://newsportal.example/noticia/3");

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A plain site page opens in a new MainActivity with the URL as data, not in the current
        // WebView.
        assertEquals("https://newsportal.example/noticia/3", intent.getDataString());
    }
}
