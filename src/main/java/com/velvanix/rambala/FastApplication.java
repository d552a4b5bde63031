/*
 * Runs once per process before any activity. It activates AppMetrica analytics with the API key
 * constant and turns on automatic activity tracking, then starts OneSignal push so that messages
 * arriving while the app is open show as system notifications.
 */
package com.velvanix.rambala;

import android.app.Application;

import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class FastApplication extends Application
{
    public static final String FAST_YANDEX_APPMETRICA_API_KEY = "YOUR_APPMETRICA_API_KEY";

    @Override
    public void onCreate()
    {
        super.onCreate();
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(FAST_YANDEX_APPMETRICA_API_KEY).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }
}
