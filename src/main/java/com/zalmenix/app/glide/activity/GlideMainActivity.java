/*
 * Shows the images of one news item's gallery full screen, one at a time, in a bare ImageView.
 * onCreate builds the gallery request from string resources and the id_noti extra and starts
 * JsonTask. The task downloads the answer off the main thread, and onPostExecute parses it into
 * urlImagenes, picks the start index from the imgid extra and calls showImage. urlImagenes and
 * imagenActual are shared by the parsed result and the tap handler, and each tap advances the
 * index, wrapping back to the first image.
 */
package com.zalmenix.app.glide.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zalmenix.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Galería de imágenes de la noticia id_noti, empezando por la imagen imgid.
public class GlideMainActivity extends Activity {

    public static String TAG = "FirebaseTest GlideMainActivity";
    public String gallery_url;
    String imgid;
    /**
     * Index into urlImagenes of the image on screen. The modulo in the tap handler keeps it below
     * the list size, and each successful parse resets it to 0.
     */
    int imagenActual = 0;
    List<String> urlImagenes = new ArrayList<String>();
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        setContentView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before the download has filled the list do nothing, because the
                // modulo below would otherwise divide by zero.
                if (urlImagenes.isEmpty())
                    return;
                // With 3 images, index 2 becomes (2 + 1) % 3 = 0, so the gallery loops back to the
                // first image.
                imagenActual = (imagenActual + 1) % urlImagenes.size();
                showImage();
            }
        });

        imgid = getIntent().getStringExtra("imgid");
        gallery_url = getString(R.string.protocol) + getString(R.string.base_url) + getString(R.string.actions_temote_path)
                + "action=" + getString(R.string.action_gallery) + "&id_noti=" + getIntent().getStringExtra("id_noti");
        new JsonTask().execute(gallery_url);
    }

    /**
     * Needs a non-empty list and an in-range index, and both callers check for an empty list
     * first. Glide loads the image asynchronously and replaces whatever the view held.
     */
    public void showImage() {
        Log.d(TAG, "Imagen " + imagenActual + ": " + urlImagenes.get(imagenActual));
        Glide.with(this).load(urlImagenes.get(imagenActual)).into(imageView);
    }

    public class JsonTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, " JSON  " + params[0]);
                // The connection is wrapped by Firebase Performance so that the request is traced,
                // then cast back to HttpURLConnection so it can be disconnected.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(params[0]).openConnection());
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                // The body is rebuilt with a newline after each line, and JSON parsing does not
                // depend on them.
                while ((line = reader.readLine()) != null)
                    buffer.append(line).append("\n");
                reader.close();
                return buffer.toString();
            } catch (IOException e) {
                Log.d(TAG, " Error en la descarga " + e.toString());
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * Runs on the main thread, so changing urlImagenes here cannot race with the tap handler.
         */
        protected void onPostExecute(String result) {
            if (result == null)
                return;
            try {
                JSONObject root = new JSONObject(result);
                int c_erro = root.getInt("error");
                // Any non-zero error code stops here and leaves the previous list and index as
                // they were.
                if (c_erro != 0) {
                    Log.d(TAG, " Error en JSON (Error local)" + c_erro);
                    return;
                }
                JSONArray imagenes = root.getJSONArray("imagenes");
                // Cleared only after the error check passes, so a repeated task replaces the list
                // instead of appending to it.
                urlImagenes.clear();
                imagenActual = 0;
                for (int i = 0; i < imagenes.length(); i++) {
                    JSONObject imagen = imagenes.getJSONObject(i);
                    urlImagenes.add(imagen.getString("url"));
                    // Picks the image whose id equals imgid. With ids "1" and "2" and imgid "2",
                    // imagenActual becomes 1. With no match, or a null imgid, it stays 0, and with
                    // duplicate ids the last match wins.
                    if (imagen.getString("id").equals(imgid))
                        imagenActual = i;
                }
                if (!urlImagenes.isEmpty())
                    showImage();
            } catch (JSONException e) {
                Log.d(TAG, " Error en JSON  " + e.toString());
            }
        }
    }
}
