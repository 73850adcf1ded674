/*
 * The ad inspector's single reply: success with a result, or an error with code, message and
 * domain.
 */
package io.flutter.plugins.googlemobileads;

public interface InspectorListener {
    void onSuccess(Object result);

    void onError(String code, String message, String domain);
}
