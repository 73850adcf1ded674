/*
 * Receives tunnel state maps from TunnelStateBus, one call per delivery, on the main thread.
 */
package com.belmebex.app;

import java.util.Map;

public interface StateSink {
    void deliver(Map<String, ?> event);
}
