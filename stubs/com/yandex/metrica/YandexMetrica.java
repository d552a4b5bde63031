/*
 * Sends nothing, only logs; the device ID is a random dashless UUID made locally and kept in
 * preferences, not one from AppMetrica.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the AppMetrica analytics SDK: no network. It logs what it would report and makes
 * the device ID once for this install.
 */
public class YandexMetrica
{
    private static final String TAG = "AppMetrica";
    private static final String DEVICE_ID = "device_id";

    private static SharedPreferences store;

    public static void activate(Context context, YandexMetricaConfig config)
    {
        store = context.getSharedPreferences("appmetrica", Context.MODE_PRIVATE);
        Log.i(TAG, "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application)
    {
        Log.i(TAG, "activity auto tracking for " + application.getPackageName());
    }

    public static void requestAppMetricaDeviceID(AppMetricaDeviceIDListener listener)
    {
        if (store == null)
        {
            listener.onError(AppMetricaDeviceIDListener.Reason.UNKNOWN);
            return;
        }
        String id = store.getString(DEVICE_ID, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(DEVICE_ID, id).apply();
        }
        listener.onLoaded(id);
    }

    public static IReporter getReporter(Context context, String apiKey)
    {
        return new IReporter()
        {
            @Override
            public void pauseSession()
            {
                Log.i(TAG, "pauseSession " + apiKey);
            }

            @Override
            public void resumeSession()
            {
                Log.i(TAG, "resumeSession " + apiKey);
            }
        };
    }
}
