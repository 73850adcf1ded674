/*
 * Context calls that differ by Android version: starting a service that will enter the
 * foreground, and checking one of the app's own permissions.
 */
package com.belmebex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextHelper {
    private ContextHelper() {}

    /** Android 8 and later require startForegroundService for a service that calls startForeground. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
