package com.dalvato.widget;

import android.content.Context;
import android.os.Build;

/**
 * Creates the notification progress bar that fits the platform: the Notification.Builder one
 * from API 11, the RemoteViews one before.
 */
public class NotificationProgressFactory {

    private NotificationProgressFactory() {
    }

    /**
     * @param a_Context application context
     * @param icon notification icon resource id
     * @param tickerText ticker text
     * @param when time of the notification
     * @return the notification progress bar of this platform
     */
    public static MyNotificationProgressBar createNotificationProgress(Context a_Context, int icon, CharSequence tickerText, long when) {
        if (Build.VERSION.SDK_INT >= 11) {
            return new MyNotificationProgressBar40(a_Context, icon, tickerText, when);
        }
        return new MyNotificationProgressBar20(a_Context, icon, tickerText, when);
    }
}
