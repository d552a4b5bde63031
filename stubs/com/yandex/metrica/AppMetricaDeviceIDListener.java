package com.yandex.metrica;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the AppMetrica device ID callback.
 */
public interface AppMetricaDeviceIDListener
{
    enum Reason
    {
        UNKNOWN
    }

    void onLoaded(@Nullable String deviceId);

    void onError(@NonNull Reason reason);
}
