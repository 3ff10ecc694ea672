/*
 * Shared helpers for the Robolectric tests: starting MainActivity, serving fixed HTTP answers from
 * a local server, building URLs to that server, and running queued main-thread work. A server's
 * handler runs on the server's own thread, so tests hand it answers through fields or arrays.
 */
package com.zalmenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

class TestSupport {

    // Starts MainActivity as Android does, with today's channel sync already done, so no test calls the site.
    static MainActivity start(Intent intent) {
        // The key and the day format must match what MainActivity saves, or the preset would not
        // count as today's sync.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.zalmenix.app.LASTDAY", new SimpleDateFormat("dd-MM-yyyy").format(new Date())).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // A JDK server on 127.0.0.1 that stands for the portal's actions.php.
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back, so tests never clash
        // over a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void answer(HttpExchange exchange, byte[] body) throws IOException {
        // The body length is known in advance, so the response is sent with a fixed content
        // length.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the body stream ends the exchange. Without it the client would keep waiting for
        // more data.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void idle() {
        // Runs every task already due on the main looper, such as posted results and list binding.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
