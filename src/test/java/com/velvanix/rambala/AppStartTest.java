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

import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: the Application that the manifest names, then the activity that
 * the manifest marks MAIN/LAUNCHER, reading the remote config at firebase.database.url (the pom
 * points it at stubs/remote-config.json). The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    static Activity launch() throws ClassNotFoundException
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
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
        Activity launcher = launch();
        WebView web = launcher.findViewById(R.id.webViewFast);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        System.out.println("screen: " + launcher.getClass().getSimpleName() + ", WebView loaded: "
                + shadowOf(web).getLastLoadedUrl());
    }
}
