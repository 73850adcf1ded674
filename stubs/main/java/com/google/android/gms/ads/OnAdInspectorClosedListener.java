/*
 * STAND-IN for the Mobile Ads SDK's inspector-closed listener: null means no error.
 */
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
