/*
 * Launches the app's launcher through the manifest against a local HTTP server. The server answers
 * the database read at /.json with the current config text and records the path of every other
 * request as a report. The firebase.database.url property points the database client at that
 * server for each test and is restored afterwards. Robolectric loads no pages, so each test calls
 * the installed WebViewClient and WebChromeClient itself and reads the shadow's last loaded URL.
 * The launcher's choices are checked through the preferences it writes and the screens it starts.
 */
package com.velvanix.rambala;

import static com.velvanix.rambala.AppStartTest.idleFor;
import static com.velvanix.rambala.AppStartTest.idleUntil;
import static com.velvanix.rambala.AppStartTest.launch;
import static com.velvanix.rambala.AppStartTest.launchAndLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher's jobs, started through the manifest, with the remote config and the restricted
 * report served by a local HTTP server; the test plays the WebView engine.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    /**
     * The launcher must replace DEVICE, PKG and METHOD. With device ID d, the loaded page ends in
     * metr=d&app_package=com.velvanix.rambala&tracking_method=tracker, while refer=REF passes
     * unchanged.
     */
    private static final String TASK = "/task?refer=REF&metr=DEVICE&app_package=PKG&tracking_method=METHOD";

    private HttpServer server;
    private String base;
    private String previousUrl;
    /**
     * Volatile because the test thread swaps it between launches while the server's thread reads
     * it for each request.
     */
    private volatile String config;
    /**
     * Written from the server's thread and read by the test, hence a thread-safe list.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before the server starts, so the first read already gets a splash page and task
        // version 1.
        config(1, true);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Only the config read is answered with JSON and left out of reports; any other path
            // gets ok and is recorded.
            byte[] body = (path.equals("/.json") ? config : "ok").getBytes(StandardCharsets.UTF_8);
            if (!path.equals("/.json"))
                reports.add(path);
            // The length is the UTF-8 byte count, the exact size of the body written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The previous value is kept so stop can put it back.
        previousUrl = System.setProperty("firebase.database.url", base + "/");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop()
    {
        server.stop(0);
        System.setProperty("firebase.database.url", previousUrl);
    }

    /**
     * For example, config(2, false) gives task_url, restricted_url and task_url_version 2 with no
     * splash_url, which is how a test moves to a new task version or drops the splash page.
     */
    private void config(int version, boolean withSplash)
    {
        config = "{" + (withSplash ? "\"splash_url\":\"" + base + "/splash\"," : "")
                + "\"task_url\":\"" + base + TASK + "\",\"restricted_url\":\"" + base
                + "/restricted?metr=DEVICE&app_package=PKG&tracking_method=METHOD\",\"task_url_version\":" + version + "}";
    }

    private static WebViewClient client(WebView web)
    {
        return shadowOf(web).getWebViewClient();
    }

    private static Activity activityOf(View view)
    {
        return (Activity) view.getContext();
    }

    /**
     * Reads the queue through the application's shadow, so no activity reference is needed; gives
     * null when nothing is queued.
     */
    private static String nextStarted()
    {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void appStartActivatesAnalyticsAndPushBeforeTheLauncher() throws Exception
    {
        // The manifest's Application has started both SDKs before the test body runs, as their
        // logs show.
        assertFalse(ShadowLog.getLogsForTag("AppMetrica").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("OneSignal").isEmpty());
        launchAndLoad();
        assertFalse(prefs.getString(MainActivity.FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "").isEmpty());
    }

    @Test
    public void firstLaunchLoadsSplashThenTheFinishedPageUntilANewTaskVersion() throws Exception
    {
        WebView web = launchAndLoad();
        assertEquals(base + "/splash", shadowOf(web).getLastLoadedUrl());
        assertTrue(prefs.getBoolean(MainActivity.FAST_TRACKER_PARAMETERS_PROCESSED, false));
        String id = prefs.getString(MainActivity.FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "");

        // The money URL is taken over, then a finished page is reported. A second launcher in the
        // same test reopens that page instead of the splash page.
        assertTrue(client(web).shouldOverrideUrlLoading(web, base + "/money"));
        client(web).onPageFinished(web, base + "/task-done");
        assertEquals(base + "/task-done", shadowOf(launchAndLoad()).getLastLoadedUrl());

        // Raising task_url_version makes the next launch start from the splash page again.
        config(2, true);
        web = launchAndLoad();
        assertEquals(base + "/splash", shadowOf(web).getLastLoadedUrl());
        // The device ID stored at the first launch still fills in the task page.
        assertTrue(client(web).shouldOverrideUrlLoading(web, base + "/money"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&metr=" + id + "&"));
    }

    @Test
    public void mainUrlTagsWhiteAndOpensLogin() throws Exception
    {
        WebView web = launchAndLoad();
        // Returning false leaves an unknown URL for the WebView to load itself.
        assertFalse(client(web).shouldOverrideUrlLoading(web, base + "/other"));
        assertTrue(client(web).shouldOverrideUrlLoading(web, base + "/main"));
        assertEquals("white", prefs.getString("user_type", ""));
        assertEquals(FastLogInActivity.class.getName(), nextStarted());
        assertTrue(activityOf(web).isFinishing());
    }

    @Test
    public void moneyUrlForABlackUserLoadsTheTaskPageAndTurnsRoutingOff() throws Exception
    {
        WebView web = launchAndLoad();
        // With no stored user type, money tags the user black and stores false in the routing
        // flag.
        assertTrue(client(web).shouldOverrideUrlLoading(web, base + "/money"));
        assertEquals("black", prefs.getString("user_type", ""));
        assertFalse(prefs.getBoolean(MainActivity.FAST_OVERRIDE_LOADING, true));
        String id = prefs.getString(MainActivity.FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "");
        assertEquals(base + "/task?refer=REF&metr=" + id + "&app_package=com.velvanix.rambala&tracking_method=tracker",
                shadowOf(web).getLastLoadedUrl());
        // The user type is also sent as a OneSignal tag, seen here only in the log.
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream().anyMatch(log -> log.msg.contains("user_type=black")));
    }

    @Test
    public void whiteUserOnMoneyIsReportedRestrictedAndLaterOpensLogin() throws Exception
    {
        prefs.edit().putString("user_type", "white").commit();
        WebView web = launchAndLoad();
        assertTrue(client(web).shouldOverrideUrlLoading(web, base + "/money"));
        assertEquals("restricted", prefs.getString("user_type", ""));
        // The report goes to the server before the launcher finishes, so the test sleeps between
        // looper runs until it does.
        idleUntil(() -> activityOf(web).isFinishing());
        String id = prefs.getString(MainActivity.FAST_TRACKER_PARAMETER_NAME_APPMETRICA_DEVICE_ID, "");
        // Exactly one report arrives, with the restricted_url placeholders filled and
        // tracking_method=application rather than tracker.
        assertEquals(List.of("/restricted?metr=" + id + "&app_package=com.velvanix.rambala&tracking_method=application"), reports);
        assertEquals(FastLogInActivity.class.getName(), nextStarted());

        // A later launch by the restricted user finishes at once and opens login again.
        Activity next = launch();
        assertTrue(next.isFinishing());
        assertEquals(FastLogInActivity.class.getName(), nextStarted());
    }

    @Test
    public void aDatabaseWithOnlyTheSplashUrlLoadsItAndTheRestrictedMarkerOpensLogin() throws Exception
    {
        config = "{\"splash_url\":\"" + base + "/splash\"}";
        WebView web = launchAndLoad();
        assertEquals(base + "/splash", shadowOf(web).getLastLoadedUrl());
        // The restricted marker, offered as a URL, opens login without sending any report.
        assertTrue(client(web).shouldOverrideUrlLoading(web, MainActivity.FAST_KEY_URL_RESTRICTED));
        assertEquals(FastLogInActivity.class.getName(), nextStarted());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void errorScreensShowTheirTextAndRefreshLoadsAgain() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the launcher shows the no-internet text and the refresh button
        // and hides the WebView.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity launcher = launch();
        TextView error = launcher.findViewById(R.id.tvFastError);
        View refresh = launcher.findViewById(R.id.btnFastRefresh);
        WebView web = launcher.findViewById(R.id.webViewFast);
        assertEquals(launcher.getString(R.string.fast_no_inet), error.getText().toString());
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is restored, refresh runs the start again and loads the splash page.
        refresh.performClick();
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(base + "/splash", shadowOf(web).getLastLoadedUrl());

        // With the network up but no splash_url in the config, refreshing ends on the page-load
        // failure text.
        config(1, false);
        refresh.performClick();
        idleUntil(() -> error.getText().toString().equals(launcher.getString(R.string.fast_loading_page_fail)));
    }

    /**
     * Replaces FileChooserParams.parseResult, which the framework would hand to the WebView
     * provider.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams
    {
        /** Stands in for the WebView provider, which Robolectric lacks. */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data)
        {
            // Only an OK result with data gives a one-element array holding its data Uri; a cancel
            // or missing data gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserPicksAnImageForThePage() throws Exception
    {
        WebView web = launchAndLoad();
        Activity launcher = activityOf(web);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> picked = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(web, first::add, null));
        ValueCallback<Uri[]> page = picked::add;
        // A second chooser request while the first is pending answers the first callback with
        // null.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        assertEquals(Collections.singletonList(null), first);

        // The launcher starts a chooser that wraps an ACTION_PICK intent for images in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/images/1");
        // The picked image arrives as the activity result and reaches the page's callback through
        // parseResult.
        shadowOf(launcher).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get(0)[0]);

        // checkActivities(true) makes starting an intent that no activity matches throw. The
        // chooser cannot open, so the launcher returns false and shows the upload-failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, page, null));
        assertEquals(launcher.getString(R.string.fast_upload_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeavesOnASecondPressWithin2500ms() throws Exception
    {
        WebView web = launchAndLoad();
        Activity launcher = activityOf(web);
        shadowOf(web).setCanGoBack(true);
        launcher.onBackPressed();
        // While the WebView can go back, a back press moves it one page back and the launcher
        // stays.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        launcher.onBackPressed();
        assertEquals(launcher.getString(R.string.fast_back), ShadowToast.getTextOfLatestToast());
        // After 2500 ms the first press no longer counts, so the next press only shows the toast
        // again; the press right after it finishes.
        idleFor(2500);
        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        assertTrue(launcher.isFinishing());
    }
}
