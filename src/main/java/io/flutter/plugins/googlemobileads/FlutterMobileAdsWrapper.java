/*
 * Hands the plugin's ad calls on to the Mobile Ads SDK.
 */
package io.flutter.plugins.googlemobileads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;

public class FlutterMobileAdsWrapper {
  public void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
    MobileAds.openAdInspector(context, listener);
  }
}
