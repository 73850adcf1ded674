/*
 * Opens the ad inspector through the wrapper and turns its single completion callback into one
 * call on the listener, either success or error.
 */
package io.flutter.plugins.googlemobileads;

import android.content.Context;

import com.google.android.gms.ads.AdInspectorError;

public final class FlutterAdInspector {
  public static void openAdInspector(
      Context context,
      FlutterMobileAdsWrapper flutterMobileAdsWrapper,
      InspectorListener listener) {
    flutterMobileAdsWrapper.openAdInspector(context, adInspectorError -> handleResult(listener, adInspectorError));
  }

  private static void handleResult(InspectorListener listener, AdInspectorError adInspectorError) {
    // A null error is treated as success and reported with a null result. Otherwise the numeric
    // code is sent as a string, together with the message and domain.
    if (adInspectorError != null) {
      listener.onError(
          Integer.toString(adInspectorError.getCode()),
          adInspectorError.getMessage(),
          adInspectorError.getDomain());
    } else {
      listener.onSuccess(null);
    }
  }
}
