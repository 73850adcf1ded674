/*
 * Carries the arguments for one transfer path and hands them to SpeedTestEngine's static
 * downloadOnPath or uploadOnPath. The mode is fixed by which constructor is used, not passed in.
 * Both constructors take the same types, and only the order of the latch, the byte counters,
 * startNs and steadyBytes differs. The counters, done flag, totals array and latch are shared
 * objects, so many tasks can feed one test.
 */
package com.belmebex.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one transfer path of the speed test on a worker thread; mode selects the download or the upload
 * routine of SpeedTestEngine.
 */
public final class TransferTask implements Runnable {
    public final int mode;
    public final int index;
    public final AtomicBoolean done;
    public final SpeedTestEngine engine;
    public final AtomicInteger connectCounter;
    public final long[] totals;
    public final SpeedTestEngine.Endpoints endpoints;
    public final SpeedCallback callback;
    public final CountDownLatch latch;
    public final AtomicLong downloadedBytes;
    public final AtomicLong lastByteNs;
    public final long startNs;
    public final AtomicLong steadyBytes;
    public final long totalToSend;

    /**
     * The download constructor sets mode 0. Its order is callback, latch, downloadedBytes,
     * lastByteNs, startNs, steadyBytes. Because the overloads differ only in parameter order, the
     * argument order at the call site decides which routine the task will run.
     */
    public TransferTask(int index, AtomicBoolean done, SpeedTestEngine engine, AtomicInteger connectCounter, long[] totals, SpeedTestEngine.Endpoints endpoints, SpeedCallback callback, CountDownLatch latch, AtomicLong downloadedBytes, AtomicLong lastByteNs, long startNs, AtomicLong steadyBytes, long totalToSend) {
        this.mode = 0;
        this.index = index;
        this.done = done;
        this.engine = engine;
        this.connectCounter = connectCounter;
        this.totals = totals;
        this.endpoints = endpoints;
        this.callback = callback;
        this.latch = latch;
        this.downloadedBytes = downloadedBytes;
        this.lastByteNs = lastByteNs;
        this.startNs = startNs;
        this.steadyBytes = steadyBytes;
        this.totalToSend = totalToSend;
    }

    /**
     * The upload constructor sets mode 1. Here downloadedBytes and lastByteNs come before the
     * latch, and steadyBytes before startNs. The downloadedBytes field then holds whatever counter
     * the caller passes in that position.
     */
    public TransferTask(int index, AtomicBoolean done, SpeedTestEngine engine, AtomicInteger connectCounter, long[] totals, SpeedTestEngine.Endpoints endpoints, SpeedCallback callback, AtomicLong downloadedBytes, AtomicLong lastByteNs, CountDownLatch latch, AtomicLong steadyBytes, long startNs, long totalToSend) {
        this.mode = 1;
        this.index = index;
        this.done = done;
        this.engine = engine;
        this.connectCounter = connectCounter;
        this.totals = totals;
        this.endpoints = endpoints;
        this.callback = callback;
        this.downloadedBytes = downloadedBytes;
        this.lastByteNs = lastByteNs;
        this.latch = latch;
        this.steadyBytes = steadyBytes;
        this.startNs = startNs;
        this.totalToSend = totalToSend;
    }

    @Override
    public void run() {
        // Both routines receive the fields in the same order, whichever constructor built the
        // task.
        switch (mode) {
            case 0:
                SpeedTestEngine.downloadOnPath(this.index, this.done, this.engine, this.connectCounter, this.totals, this.endpoints, this.callback, this.latch, this.downloadedBytes, this.lastByteNs, this.startNs, this.steadyBytes, this.totalToSend);
                return;
            default:
                SpeedTestEngine.uploadOnPath(this.index, this.done, this.engine, this.connectCounter, this.totals, this.endpoints, this.callback, this.latch, this.downloadedBytes, this.lastByteNs, this.startNs, this.steadyBytes, this.totalToSend);
                return;
        }
    }
}
