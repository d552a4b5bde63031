/*
 * Only logs the init settings and each sendTag call; the real SDK registers the device with
 * OneSignal and sends tags there.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the OneSignal push SDK: it keeps no connection and sends nothing, it logs what the
 * real service would be told.
 */
public class OneSignal
{
    private static final String TAG = "OneSignal";

    public enum OSInFocusDisplayOption
    {
        Notification
    }

    public static Builder startInit(Context context)
    {
        return new Builder(context.getPackageName());
    }

    public static void sendTag(String key, String value)
    {
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    public static class Builder
    {
        private final String packageName;
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;

        Builder(String packageName)
        {
            this.packageName = packageName;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option)
        {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe)
        {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        public void init()
        {
            Log.i(TAG, "init " + packageName + " inFocusDisplaying=" + displayOption
                    + " unsubscribeWhenNotificationsAreDisabled=" + unsubscribeWhenDisabled);
        }
    }
}
