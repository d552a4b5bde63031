package com.velvanix.rambala;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: the Application that the manifest names, then the activity that
 * the manifest marks MAIN/LAUNCHER, reading the remote config at firebase.database.url (the pom
 * points it at stubs/remote-config.json). The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    /** Starts the activity that the intent names, as Android does for a started intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException
    {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Activity launch() throws ClassNotFoundException
    {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches through the manifest and waits until the WebView loads the first page. */
    static WebView launchAndLoad() throws Exception
    {
        WebView web = launch().findViewById(R.id.webViewFast);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as the database answers from another thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launcherFromTheManifestLoadsTheConfiguredPage() throws Exception
    {
        WebView web = launchAndLoad();
        System.out.println("screen: " + web.getContext().getClass().getSimpleName() + ", WebView loaded: "
                + shadowOf(web).getLastLoadedUrl());
    }
}
