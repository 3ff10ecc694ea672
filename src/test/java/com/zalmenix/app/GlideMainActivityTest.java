/*
 * Runs the gallery against one local server that answers the JSON request with two images and
 * answers each image path with a tiny PNG, recording every path requested. Checks that the image
 * named by imgid loads first and that a tap loads the other one.
 */
package com.zalmenix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.zalmenix.app.glide.activity.GlideMainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideMainActivityTest {

    /**
     * Written by the server thread and read by the test thread, hence a thread-safe list.
     */
    List<String> requested = new CopyOnWriteArrayList<>();

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, running the main looper each time so that
     * onPostExecute and Glide's callbacks can run. On a timeout it returns quietly and the
     * assertions that follow fail.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            TestSupport.idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void galleryShowsTheTappedImageThenTheNextOnATap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 PNG is enough for Glide to decode and set a drawable.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = TestSupport.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            // The JSON must point at this same server, so the image URLs are built from the
            // exchange's own server and port.
            HttpServer self = exchange.getHttpContext().getServer();
            String json = "{\"error\":0,\"imagenes\":[{\"id\":\"1\",\"url\":\"" + TestSupport.url(self, "/a.png")
                    + "\"},{\"id\":\"2\",\"url\":\"" + TestSupport.url(self, "/b.png") + "\"}]}";
            TestSupport.answer(exchange, path.endsWith(".png") ? png.toByteArray() : json.getBytes(StandardCharsets.UTF_8));
        });
        Intent intent = new Intent().putExtra("id_noti", "5").putExtra("imgid", "2");
        GlideMainActivity gallery = Robolectric.buildActivity(GlideMainActivity.class, intent).setup().get();
        // The activity set the ImageView as its content view, so it is the first child of the
        // content frame.
        ImageView imageView = (ImageView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);

        gallery.new JsonTask().execute(TestSupport.url(server, "/app/actions.php?action=gallery&id_noti=5")).get(10, TimeUnit.SECONDS);
        waitUntil(() -> imageView.getDrawable() != null);
        // getPath drops the query. imgid "2" is the second entry, so b.png is requested before
        // a.png.
        assertEquals(Arrays.asList("/app/actions.php", "/b.png"), requested);

        imageView.performClick();
        // The tap wraps the index from 1 to 0, which makes a third request, for a.png.
        waitUntil(() -> requested.size() == 3 && imageView.getDrawable() != null);
        server.stop(0);
        assertEquals("/a.png", requested.get(2));
    }
}
