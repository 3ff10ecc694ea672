/*
 * Hosts the website in a WebView and decides what every tapped link does. Site pages open as a new
 * instance of this same activity, share and social links become share or view intents, gallery
 * image links start GlideMainActivity, and settings or notification links start their own screens.
 * onCreate reads preferences and builds the channels URL, which may start JsonTask. It then
 * configures the WebView and its two clients and picks the first URL from the intent data or a
 * push extra. JsonTask fills the static channel arrays used by other screens, stores per-channel
 * defaults, syncs topic subscriptions and records the day, so the download runs at most once per
 * day unless it fails. lastUrl is a per-instance stack of loaded URLs that the refresh link and
 * the back key read.
 */
package com.zalmenix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zalmenix.app.glide.activity.GlideMainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    public static String TAG = "FirebaseTest MainActivity";
    WebView webview;
    /**
     * Stack of URLs this instance has loaded; the last element is the current page. onCreate
     * always adds at least one entry. Refresh links reload the top entry and the back key pops it.
     */
    List<String> lastUrl = new ArrayList<String>();

    public String hash;
    public String id_usuario;
    /**
     * Parallel arrays filled by JsonTask, where one index refers to one channel's name and id.
     * They stay null until a download succeeds. Being static, they outlive this activity instance
     * and are shared with the settings screens.
     */
    public static String[] nombresCanales,idCanales;
    public static boolean[] defectoCanales;
    /**
     * Starts true. load_settings clears it when the stored day equals today, which skips both the
     * channel download and the cookie clearing in onCreate.
     */
    public boolean UPDATECHANNELS=true;
    /**
     * Set by the first showWebview call, so the delayed reveal of the WebView is scheduled only
     * once per instance.
     */
    public boolean visiblewebview=false;
    /**
     * Preference key holding the last day channels were synced. onCreate must set it before
     * load_settings reads it.
     */
    public String lastdaykey;
    public boolean NOTIFICACIONES;
    /**
     * Screen to open once a deferred channel download finishes: 0 means none, 1 the settings
     * screen and 2 the notifications screen. JsonTask resets it to 0 after a successful parse.
     */
    public int launch_settings_before_json=0;
    /**
     * True while the page URL contains "?picture". While it is true, the back key closes the
     * gallery through page script instead of navigating.
     */
    public boolean gallery_opened=false;


    /**
     * The host strings are used without a scheme, and protocol is prepended wherever a full URL is
     * built.
     */
    public String base_url;
    public String base_url_develop;
    public String base_url_production;
    public String protocol;
    public String actions_temote_path;
    public String action_channels;
    public String channels_url;
    public String action_gallery;
    public  SharedPreferences sharedPref;

    private FrameLayout customViewContainer;
    /**
     * Non-null only while a full-screen custom view from the page is attached to
     * customViewContainer.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    private SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static int STORAGE_PERMISSION_CODE = 999;

    /**
     * Returns early if either storage permission is already granted, so both are requested only
     * when neither is.
     */
    private void requestStoragePermission(){

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            return;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            return;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);

    }

    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult){
        if(requestCode == STORAGE_PERMISSION_CODE){
            // Only the first result, which is the read permission, is checked. An empty result
            // array counts as a denial and shows the toast.
            if(!(grantResult.length> 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED))
                Toast.makeText(this,"Oops you just denied the permission",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
        String utm_push="";

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        window.requestFeature(Window.FEATURE_PROGRESS);
        final WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        window.setAttributes(attrs);

        setContentView(R.layout.activity_main);

        // Built before load_settings runs, because load_settings reads the stored day under this
        // key.
        lastdaykey=this.getPackageName()+".LASTDAY";


        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);


        if (notificationManager.areNotificationsEnabled()){
            Log.d(TAG,"Notificaciones enabled");
        }
        else
        {
            Log.d(TAG,"Notificaciones DISABLED");

            try {

                // POST_NOTIFICATIONS is a runtime permission only from API 33, which is the first
                // level above S_V2.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
                }

            }
            catch (Exception eNotifi)
            {
                Log.e(TAG,"----------------- Notificaciones ERROR -------------");
                Log.e(TAG,eNotifi.getMessage());
                Log.e(TAG,eNotifi.toString());
                eNotifi.printStackTrace();

            }
        }

        requestStoragePermission();


        // Must run before the UPDATECHANNELS check below, because it decides whether today's sync
        // already happened.
        load_settings();

        base_url=this.getString(R.string.base_url);
        base_url_develop=this.getString(R.string.base_url_develop);
        base_url_production=this.getString(R.string.base_url_production);
        protocol=this.getString(R.string.protocol);
        actions_temote_path=this.getString(R.string.actions_temote_path);
        action_channels=this.getString(R.string.action_channels);
        // Parts are joined with no separator, so actions_temote_path supplies everything that
        // comes before "action=".
        channels_url=protocol+base_url+actions_temote_path+"action="+action_channels;


        if(UPDATECHANNELS) {
            // Runs off the UI thread. Until it finishes, nombresCanales stays null, and settings
            // links defer to a second download.
            new JsonTask().execute(channels_url);
        }

        webview = findViewById(R.id.webView);

        mySwipeRefreshLayout =  findViewById(R.id.swipeContainer);

        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped later by showWebview, which every progress and
                        // page-finished callback reaches.
                        webview.reload();
                    }
                }
        );

        customViewContainer = findViewById(R.id.customViewContainer);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                Window.PROGRESS_VISIBILITY_ON);


        final JavaScriptInterface jsi  = new JavaScriptInterface(this);
        // Page scripts reach the JavaScriptInterface methods under the global name "JSInterface".
        webview.addJavascriptInterface(jsi, "JSInterface");


// setup the webview
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.getSettings().setLoadsImagesAutomatically(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

        // Stays "NewApp" if the package lookup fails. The value ends up in the utm_campaign
        // parameter.
        String versionCode = "NewApp";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode=""+pInfo.versionCode;
            Log.d("VERSION",versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("tag", e.getMessage());
        }

        Log.d("STATUS","New Activity");


        Uri data = this.getIntent().getData();
        Bundle extras = getIntent().getExtras();





        // A start with a URL shows the WebView at once. A plain launch shows the loading image
        // until showWebview swaps them.
        if (data!=null){
            findViewById(R.id.webView).setVisibility(View.VISIBLE);
            findViewById(R.id.imageLoading1).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.webView).setVisibility(View.GONE);
            findViewById(R.id.imageLoading1).setVisibility(View.VISIBLE);
        }


        // Cookies are cleared only on launches that also refresh the channel list, so at most once
        // a day.
        if(UPDATECHANNELS) {
            clearCookies(this);
        }

        // With version code 42 this gives "?utm_source=app&utm_medium=android&utm_campaign=42".
        String utm_prev="?utm_source=app&utm_medium=android&utm_campaign="+versionCode;


        final ProgressBar Pbar;

        Pbar = findViewById(R.id.progressBar);

        webview.setWebChromeClient(new WebChromeClient() {

            // Set only when progress reports exactly 10. Before that it is 0, so sec counts from
            // the epoch, exceeds 1 at once and triggers showWebview on the first callback.
            private long starttime=0;


            public void onProgressChanged(WebView view, int progress)
            {
                Log.d(TAG, "progressChanged: " + progress);

                if(progress==10){
                    starttime=System.currentTimeMillis();
                }

                long sec = (System.currentTimeMillis() - starttime) / 1000;

                if (progress<20)
                {
                    Log.d(TAG, "seconds since start: " + sec );
                }
                else
                {
                    Log.d(TAG, progress+"% completed in: " + sec  + " seconds");
                }

                Pbar.setProgress(progress);
                // Reveals the page once loading has taken more than one second or is past half
                // done. Repeat calls only stop the refresh spinner.
                if (sec>1 || progress>50) {
                    showWebview();
                }

                String url = webview.getUrl();
                if (url!=null) {
                    // Gallery pages turn off swipe-to-refresh so vertical gestures reach the
                    // gallery, and mark gallery_opened for the back key.
                    if (url.contains("?picture")) {
                        Log.d(TAG, "Current URL: " + webview.getUrl());
                        mySwipeRefreshLayout.setRefreshing(false);
                        mySwipeRefreshLayout.setEnabled(false);

                        gallery_opened=true;
                        webview.clearCache(true);

                    }
                    else
                    {
                        mySwipeRefreshLayout.setEnabled(true);
                        gallery_opened=false;
                    }
                }
                else
                {
                    mySwipeRefreshLayout.setEnabled(true);
                    gallery_opened=false;
                }

            }


            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The orientation variant is handled the same way as the plain one.
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view,  CustomViewCallback callback) {
                // Only one full-screen view is kept. A second request is released immediately
                // through its own callback.
                if (mCustomView != null) {
                    // There is already another full screen video playing somewhere in this view
                    // Release this video view and let it go
                    callback.onCustomViewHidden();
                    return;
                }

                mCustomView = view;
                webview.setVisibility(View.GONE);

                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Ignores hide requests when nothing is shown, so the stored callback is never
                // called twice.
                if (mCustomView == null)
                    return;

                webview.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);

                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                customViewContainer.removeView(mCustomView);
                customViewCallback.onCustomViewHidden();

                // Cleared last so that the next onShowCustomView is accepted.
                mCustomView = null;
            }
        });


        webview.setWebViewClient(new WebViewClient()

        {

            private long starttime=0;
            // Latches true once any link equals the bare site address. It is never reset in this
            // client, so from then on site links start a fresh task that clears the back stack.
            private boolean urlPrincipal=false;

            @Override

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.d("ERROR ", "Error(" + errorCode + "):  " + description);
                // Any main-frame error replaces the page with the bundled 404 asset. lastUrl is
                // left as it was.
                noConnection();
            }



            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d("PageFinishTrack", "(webview) " + url);
                // Page completion also reveals the WebView, covering pages that finish before the
                // progress rules trigger.
                showWebview();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("URLTracking", "Entro en should overrideURL ");

                try {

                    if (url.equals(base_url) || url.equals(base_url+"/") || url.equals(protocol+base_url))
                        urlPrincipal=true;

                    if (url.contains("refresh")){

                        Log.d("URLTracking refresh", "URL: " + url);

                        webview.loadUrl(lastUrl.get(lastUrl.size()-1));

                        return true;
                    }

                    else if ( url.contains(base_url_develop) || url.contains(base_url_production)){

                        Log.d("URLTracking NOTEXTERNAL", "URL: " + url);

                        // Image links carrying id_noti open the gallery activity. The id_noti and
                        // imgid query values are passed along, and a value absent from the URL is
                        // null.
                        if ( ( url.contains("e-img") || url.contains("https://img."+base_url_production) ) && url.contains("id_noti")){

                            Log.d("URLTracking", "LANZAMOS ACTIVITY DE GALERIA");
                            Intent intent = new Intent(view.getContext(), GlideMainActivity.class);

                            String id_noti=(new UrlQuerySanitizer(url)).getValue("id_noti");
                            String imgid=(new UrlQuerySanitizer(url)).getValue("imgid");

                            intent.putExtra("id_noti",id_noti);
                            intent.putExtra("imgid",imgid);
                            startActivity(intent);

                            return true;
                        }
                        else if (url.contains("newsportal.example/settings") || url.contains("/snoticiasper/s/settings"))
                        {
                            // With no channel list yet, the screen is deferred. The flag is set
                            // and the download rerun, and JsonTask opens the screen after a
                            // successful parse.
                            if (nombresCanales==null)
                            {
                                Log.d("CanalTracking:"," Cargamos json de segundas");
                                launch_settings_before_json=1;
                                new JsonTask().execute(channels_url);

                                return true;
                            }
                            launch_settings(view);
                            return true;
                        }
                        else if (url.contains("newsportal.example/notificaciones"))
                        {
                            if (nombresCanales==null)
                            {
                                Log.d("CanalTracking:"," NOTIFI: Cargamos json de segundas");
                                launch_settings_before_json=2;
                                new JsonTask().execute(channels_url);
                                return true;
                            }
                            launch_notifi_manager(view);
                            return true;
                        }
                        else if (url.contains("newsportal.example/whatsapp"))
                        {
                            if (url.startsWith("http://"))
                                url = url.replaceFirst("http://", "");
                            if (url.startsWith("https://"))
                                url = url.replaceFirst("https://", "");
                            if (url.startsWith("m."))
                                url = url.replaceFirst("m.", "");

                            url=url.replace("newsportal.example/whatsapp?url=","");
                            url= URLDecoder.decode(url);

                            // The share is addressed to that package's app.
                            // MyApplication.eventShare then records the share with its channel
                            // name.
                            share(url,webview.getTitle(),"com.whatsapp");
                            MyApplication.eventShare(url,"whatsapp");
                            return true;
                        }
                        else if (url.contains("newsportal.example/share"))
                        {
                            if (url.startsWith("http://"))
                                url = url.replaceFirst("http://", "");
                            if (url.startsWith("https://"))
                                url = url.replaceFirst("https://", "");
                            if (url.startsWith("m."))
                                url = url.replaceFirst("m.", "");

                            url=url.replace("newsportal.example/share?url=","");
                            url=URLDecoder.decode(url);

                            // An empty package name leaves the chooser open to any app that
                            // accepts plain text.
                            share(url,webview.getTitle(),"");
                            MyApplication.eventShare(url,"share");

                            return true;
                        }
                        else if (url.contains("newsportal.example/facebook"))
                        {
                            // Keeps the original query from "?" onward and appends it to the
                            // sharer address. A URL without "?" makes substring throw, which is
                            // caught and lets the WebView load the link.
                            url = "http://www.facebook.com/sharer/sharer.php"+url.substring(url.indexOf("?"));
                            Log.d("URLTracking External", "URL: " + url);
                            open(url);
                            MyApplication.eventShare(url,"facebook");
                            return true;
                        }
                        else if (url.contains("newsportal.example/twitter"))
                        {
                            url = "http://twitter.com/share"+url.substring(url.indexOf("?"));
                            Log.d("URLTracking External", "URL: " + url);
                            open(url);
                            MyApplication.eventShare(url,"twitter");
                            return true;
                        }
                        else if (url.contains("newsportal.example/gplus"))
                        {
                            url = "https://plus.google.com/share"+url.substring(url.indexOf("?"));
                            Log.d("URLTracking External", "URL: " + url);
                            open(url);
                            MyApplication.eventShare(url,"gplus");
                            return true;
                        }
                        else if (url.contains("external") )
                        {
                            open(url);
                            return true;
                        }
                        else if ((url.endsWith(".pdf")) && (!url.contains("/ver_doc/")))
                        {
                            open(url);
                            return true;
                        }
                        else {
                            Log.d("URLTracking ACTIVITY", "URL: " + url);

                            Intent intent = new Intent(view.getContext(), MainActivity.class);
                            if (urlPrincipal)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    }
                    else
                    {
                        Log.d("URLTracking External", "URL: " + url);
                        // Off-site links go to ACTION_VIEW. If no app handles them, startActivity
                        // throws, the catch returns false, and the WebView loads them itself.
                        open(url);
                        return true;
                    }
                }catch (Exception ex){
                    Log.d("URLTracking ERROR", "URL: " + url);
                    Log.d("URLTracking excp", " "+ex.toString());
                    ex.printStackTrace();
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }


        }); // End of the setWebViewClient


        // A push start puts the home page under the pushed page in lastUrl, so back returns home
        // inside this instance. A click_action without the site host is treated as a path.
        if(extras != null && extras.containsKey("click_action")){
            lastUrl.add(protocol+base_url + utm_prev);

            Log.d(TAG, extras.getString("click_action"));

            String click_action = extras.getString("click_action");
            if (!click_action.contains(base_url))
                click_action=protocol+base_url+"/"+extras.getString("click_action");

            utm_push="&utm_term=pushfirebase";
            data = Uri.parse(click_action);
        }


        if(data != null){

            String url_recibido=data.toString();
            // Forces the configured protocol. replace swaps every occurrence, including any inside
            // the query.
            url_recibido= url_recibido.replace("http://",protocol);
            url_recibido= url_recibido.replace("https://",protocol);
            Log.d(TAG, "URL Recibido: "+url_recibido);

            // Drops the fragment, so "a#b" loads "a".
            if (url_recibido.contains("#"))
            {
                String[] output = url_recibido.split("#");
                url_recibido=output[0];
            }

            // Off-site targets are replaced by the home page, so only site pages load from intents
            // and pushes.
            if (!isSiteUrl(url_recibido))
            {
                Log.d(TAG, "URL fuera del sitio, cargamos portada: "+url_recibido);
                url_recibido=protocol+base_url;
            }

            if (!url_recibido.contains("?"))
                url_recibido=url_recibido+utm_prev+utm_push;
            else if (!url_recibido.contains("utm_source=app&utm_medium=android") && !url_recibido.contains("utm_source=newsportal.example"))
                url_recibido=url_recibido+utm_prev.replace("?","&")+utm_push;

            lastUrl.add(url_recibido);

        }
        else
        {
            lastUrl.add(protocol+base_url + utm_prev);
            webview.canGoBack();
        }

        // Loads the top of lastUrl. Offline starts show the 404 asset instead.
        if  (CheckNetwork.isInternetAvailable(this)) {
            Log.d("URLTracking refresh", "URL: " + lastUrl.get(lastUrl.size()-1));
            webview.loadUrl(lastUrl.get(lastUrl.size()-1));
        }
        else// loading offline
        {
            noConnection();
        }
    }

    private boolean isSiteUrl(String url)
    {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
            return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String site : new String[]{base_url, base_url_develop, base_url_production}) {
            if (site == null || site.isEmpty())
                continue;
            String siteHost = Uri.parse("http://" + site).getHost();
            if (siteHost == null || siteHost.isEmpty())
                continue;
            siteHost = siteHost.toLowerCase(Locale.ROOT);
            if (siteHost.startsWith("www."))
                siteHost = siteHost.substring(4);
            if (host.equals(siteHost) || host.endsWith("." + siteHost))
                return true;
        }
        return false;
    }

    /**
     * Sets three named cookies on the site domain with a negative Max-Age, which makes the cookie
     * manager discard them.
     */
    public static void clearCookies(Context context)
    {
        Log.d(TAG, "clearCookies");

        CookieManager.getInstance().setCookie(".newsportal.example", "_ga=; Max-Age=-1");
        CookieManager.getInstance().setCookie(".newsportal.example", "_gid=; Max-Age=-1");
        CookieManager.getInstance().setCookie(".newsportal.example", "_gat_UA-00000000-1=; Max-Age=-1");
    }

    public void launch_settings(WebView view)
    {
            Intent intent = new Intent(view.getContext(), SettingsActivity.class);
            startActivity(intent);
    }

    public void launch_notifi_manager(WebView view)
    {
        Intent intent = new Intent(view.getContext(), notifications.class);
        startActivity(intent);
    }

    /**
     * Opens a chooser titled "Compartir". When a package name is given, the chooser is limited to
     * that app.
     */
    public void share(String url,String title,String packageTarget)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        if (packageTarget!="")
            sendIntent.setPackage(packageTarget);
        startActivity(Intent.createChooser(sendIntent, "Compartir"));

    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW. The call throws when none does, and the
     * link handler catches that.
     */
    public void open(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Replaces the current page with the bundled asset. lastUrl is untouched, so a refresh link
     * from that page reloads the last real URL.
     */
    public void noConnection() {
        webview.loadUrl("file:///android_asset/404.html");
    }

    public void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    /**
     * Back closes an open gallery first, then pops lastUrl, and otherwise finishes as usual.
     * Entries are added only in onCreate, so more than one exists only after a push start. For
     * [home, article], back loads home and leaves [home], and the next back leaves the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("STATUS", "KeyDown");
        Log.d("STATUS", "cangoback= "+webview.canGoBack());

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("STATUS", "KeyDown: BACK");
            Log.d("STATUS", "KeyDown: gallery_opened:"+gallery_opened);


            if (gallery_opened){
                Log.d("STATUS", "KeyDown: BACK Gallery Opened");
                // Calls the page's own close_gallery function. The flag is cleared here in case
                // the URL check does not run again.
                webview.loadUrl("javascript:close_gallery()");
                gallery_opened=false;
                return true;
            }
            else if (lastUrl.size() > 1){
                Log.d("STATUS", "KeyDown: BACK Hay URLS");
                int ultimoindice=lastUrl.size()-1;

                webview.loadUrl(lastUrl.get(ultimoindice-1));
                lastUrl.remove(ultimoindice);

                return true;
            }
            else {
                Log.d("STATUS", "KeyDown: BACK Hay URLS");
                return super.onKeyDown(keyCode, event);
            }
        }

            Log.d("STATUS", "KeyDown: NOT BACK");
            return super.onKeyDown(keyCode, event);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires lastdaykey to be set first. The default "01-01-2001" never equals today, so the
     * first run always syncs. Days are compared as "dd-MM-yyyy" strings, so a new calendar day
     * triggers a new sync.
     */
    public void load_settings()
    {

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        NOTIFICACIONES=sharedPref.getBoolean("notification_checkbox", true);
        String lastday=sharedPref.getString(lastdaykey,"01-01-2001");
        Log.d(TAG, "Dia almacenado: " + lastday);

        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = df.format(currentTime);

        if (lastday.equals(formattedDate))
        {
            UPDATECHANNELS=false;
        }

        // Both values default to an empty string when they were never stored.
        id_usuario=sharedPref.getString("id_usuario","");
        hash=sharedPref.getString("hash","");
        Log.d("PreferencesTrack", "id_usuario: " + id_usuario);

    }

    /**
     * Called only by JsonTask after a parse with error 0, so a failed download is retried on the
     * next launch. It uses sharedPref from load_settings, and commit writes synchronously.
     */
    public void save_last_day()
    {

// El día no se ha guardado hasta estar seguros de que ha ido bien la descarga de canales
        Date currentTime = Calendar.getInstance().getTime();
        System.out.println("Current time => " + currentTime);

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = df.format(currentTime);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(lastdaykey, formattedDate);

        editor.commit();

        Log.d(TAG, "Dia guardado: " + formattedDate);
    }


    /**
     * Safe to call from every callback. It switches to the UI thread, and only the first call
     * schedules the 2-second delayed swap of loading image for WebView. The flag is set at once,
     * so later calls only stop the refresh spinner.
     */
    public void showWebview() {

        runOnUiThread(new Runnable() {
           public void run() {
               if (!visiblewebview) {

                   Log.d("showWebview", " inicio");
                   webview.postDelayed(new Runnable() {
                       public void run() {
                   findViewById(R.id.webView).setVisibility(View.VISIBLE);
                   findViewById(R.id.imageLoading1).setVisibility(View.GONE);
                   Log.d("showWebview", " fin");
                       }
                   }, 2000);
               }
               visiblewebview=true;
               mySwipeRefreshLayout.setRefreshing(false);
           }
            });

  }

 /**
  * Downloads and parses the channel list entirely in doInBackground, including preference writes
  * and topic syncing, and does not override onPostExecute. The response accumulates in the outer
  * buffer field.
  */
 public class JsonTask extends AsyncTask<String, String, String> {
     @Override
     protected void onPreExecute() {
     super.onPreExecute();
    }

  protected String doInBackground(String... params) {

  HttpURLConnection connection = null;
  BufferedReader reader = null;
  // Clears text left over from an earlier download, since the buffer belongs to the activity.
  buffer.setLength(0);

   try {
    Log.d(TAG," JSON  "+params[0]);
    URL url = new URL(params[0]);
    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
    connection.connect();

    InputStream stream = connection.getInputStream();

    reader = new BufferedReader(new InputStreamReader(stream));

    String line;
    while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
                Log.d(TAG, " JSON lineas " +line);
      }

      // "CANALES" holds one boolean per channel id, meaning subscribed or not.
      SharedPreferences sharedPref2 = getApplicationContext().getSharedPreferences("CANALES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = sharedPref2.edit();


      try {
       Log.d(TAG," JSON recibido "+buffer.toString());
       JSONObject root = new JSONObject(buffer.toString());
       // A non-zero error code stores nothing and leaves the day unsaved, so the next launch
       // retries.
       int c_erro = root.getInt("error");
        if (c_erro==0) {
         Log.d(TAG," JSON error 0 ");
         JSONObject c_channels = root.getJSONObject("channels");

            // Arrays are sized to the channel count and filled in the order the keys are iterated.
            nombresCanales = new String[c_channels.length()];
            idCanales = new String[c_channels.length()];
            defectoCanales = new boolean[c_channels.length()];
        int NumeroCanal=0;
         Iterator x = c_channels.keys();
         while (x.hasNext()){
              String key = x.next().toString();
              JSONObject c_key = c_channels.getJSONObject(key);

              idCanales[NumeroCanal]=key;

             String dato = (String) c_key.get("nombre");
              nombresCanales[NumeroCanal]=dato;

             // Values other than 0 or 1 leave the entry at the array default of false.
             int defecto = (Integer) c_key.get("defecto");
             if (defecto==0)
             {
                defectoCanales[NumeroCanal]=false;}
             else if (defecto==1)
             {
                 defectoCanales[NumeroCanal]=true;
             }
            
             // A stored choice is kept, and only channels seen for the first time get the server
             // default.
             if (!sharedPref2.contains(idCanales[NumeroCanal]))
                editor2.putBoolean(idCanales[NumeroCanal], defectoCanales[NumeroCanal] ).commit();

             Log.d(TAG, " Canal recibido "+key+" nombre "+dato);

             NumeroCanal++;

             }

            // Every channel's subscription follows its stored flag, using the topic
            // "channel_<id>". The true fallback is not reached for ids written just above.
            for (int contary=0; contary<idCanales.length;++contary)
            {
                boolean dato;
                String canal="channel_"+idCanales[contary];
                dato=sharedPref2.getBoolean(idCanales[contary],true);
                if (dato)
                    FirebaseSubscription.subscribe(canal);
                else
                    FirebaseSubscription.unsubscribe(canal);
            }

            // The day is saved only after a successful sync. A screen deferred by a settings or
            // notifications link is opened now.
            save_last_day();
            if (launch_settings_before_json==1)
                launch_settings(webview);
            else if (launch_settings_before_json==2)
                launch_notifi_manager(webview);

        launch_settings_before_json=0;

        }
        else
        {
            Log.d(TAG," Error en JSON (Error local)" +c_erro);
        }

     } catch (JSONException e) {
           e.printStackTrace();
           Log.d(TAG," Error en JSON  " +e.toString());
      }

      // Returns the raw response text. Network or URL failures fall through to null.
      return buffer.toString();

   } catch (MalformedURLException e) {
            e.printStackTrace();
   } catch (IOException e) {
            e.printStackTrace();
   } finally {
        if (connection != null) {
            connection.disconnect();
        }
        try {
        if (reader != null) {
            reader.close();
        }
    } catch (IOException e) {
            e.printStackTrace();
    }
  }
  return null;
    }

}

    /**
     * Activity-wide buffer reused by every JsonTask and reset at the start of each download.
     */
    StringBuffer buffer = new StringBuffer();

/**
 * Returns the longer screen side in pixels whatever the orientation, so 1080×2400 gives 2400.
 */
public int screenRes()
{
    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    DisplayMetrics displaymetrics = new DisplayMetrics();
    display.getMetrics(displaymetrics);

    int height = displaymetrics.heightPixels;
    int width = displaymetrics.widthPixels;

    Log.d("Dispositivo", "Width: "+width);
    Log.d("Dispositivo", "Height: "+height);

    if (width>height)
        return width;
    else
        return height;
}

    /**
     * Reads the first line of /proc/meminfo, keeps the last run of digits as kilobytes, and
     * divides by 1024×1024. "MemTotal: 3915776 kB" gives about 3.73. It returns 0 when the file
     * cannot be read.
     */
    public double getTotalRAM() {

        RandomAccessFile reader = null;
        String load = null;
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        double totRam = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // kB to GB
            totRam = Double.parseDouble(value) / 1048576.0;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return totRam;
    }

}
