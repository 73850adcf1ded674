/*
 * Puts SupportWaitService in the foreground on Android 14 and later, where startForeground must
 * name a service type: the types the manifest declares for the service.
 */
package com.belmebex.app;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {}

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(SupportWaitService.NOTIF_STANDBY_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }
}
