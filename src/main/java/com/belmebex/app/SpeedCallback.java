/*
 * Receives SpeedTestEngine's events: maps with "type" and "tool" keys, from worker threads.
 */
package com.belmebex.app;

import java.util.Map;

public interface SpeedCallback {
    void onEvent(Map<String, ?> event);
}
