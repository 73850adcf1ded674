/*
 * STAND-IN for the phone's traffic counters, for Robolectric: the total received and sent bytes
 * of every interface of the network namespace the run is in, read from /proc/net/dev at each call.
 */
package com.belmebex.app.lab;

import android.net.TrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowLabTrafficStats extends ShadowTrafficStats {
    @Implementation
    protected static long getTotalRxBytes() {
        return total(0);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return total(8);
    }

    /** Sums one column of /proc/net/dev: after "iface:", column 0 is rx bytes and 8 is tx bytes. */
    private static long total(int column) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            long sum = 0;
            for (String line : lines.subList(2, lines.size())) {
                String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                sum += Long.parseLong(fields[column]);
            }
            return sum;
        } catch (IOException | RuntimeException e) {
            return TrafficStats.UNSUPPORTED;
        }
    }
}
