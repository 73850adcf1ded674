/*
 * Receives SpeedTestEngine's events: maps with "type" and "tool" keys, from worker threads.
 */
package unnamed;

import java.util.Map;

public interface SpeedCallback {
    void onEvent(Map<String, ?> event);
}
