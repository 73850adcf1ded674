/*
 * STAND-IN for the Google Mobile Ads SDK (an ad service, not rebuilt): only openAdInspector. The
 * inspector "opens" and stays open until the host closes it with closeAdInspector, with no error
 * or with the error the SDK would report; the listener then hears of it once.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static OnAdInspectorClosedListener openInspector;

    private MobileAds() {}

    public static synchronized void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        openInspector = listener;
    }

    /** Host side: the inspector closes, with null for a clean close. Returns false when none is open. */
    public static boolean closeAdInspector(AdInspectorError error) {
        OnAdInspectorClosedListener listener;
        synchronized (MobileAds.class) {
            listener = openInspector;
            openInspector = null;
        }
        if (listener == null) return false;
        listener.onAdInspectorClosed(error);
        return true;
    }
}
