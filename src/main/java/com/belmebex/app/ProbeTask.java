/*
 * Wraps a single call to one of SpeedTestEngine's static probe routines in a Runnable so it can
 * run on a worker thread. The constructor captures every argument, and run forwards them
 * unchanged. The anyOk flag, connectLatencyMs, the candidates list and the latch are passed as the
 * same objects, so several tasks built with them share that state. Mode 0 selects the download
 * probe.
 */
package com.belmebex.app;

import android.net.Network;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one probe of a resolved address on a worker thread; mode selects which probe routine of
 * SpeedTestEngine runs.
 */
public final class ProbeTask implements Runnable {
    public final int mode;

    public ProbeTask(InetAddress probeAddress, AtomicBoolean anyOk, SpeedTestEngine engine, AtomicInteger connectLatencyMs, Network targetNet, SpeedTestEngine.Endpoints endpoints, SpeedCallback callback, List<InetAddress> candidates, CountDownLatch latch, int mode) {
        this.mode = mode;
        this.probeAddress = probeAddress;
        this.anyOk = anyOk;
        this.engine = engine;
        this.connectLatencyMs = connectLatencyMs;
        this.targetNet = targetNet;
        this.endpoints = endpoints;
        this.callback = callback;
        this.candidates = candidates;
        this.latch = latch;
    }

    public final InetAddress probeAddress;
    public final AtomicBoolean anyOk;
    public final SpeedTestEngine engine;
    public final AtomicInteger connectLatencyMs;
    public final Network targetNet;
    public final SpeedTestEngine.Endpoints endpoints;
    public final SpeedCallback callback;
    public final List<InetAddress> candidates;
    public final CountDownLatch latch;

    @Override
    public void run() {
        // Any mode other than 0, including negative values, runs the upload probe with exactly the
        // same arguments.
        switch (mode) {
            case 0:
                SpeedTestEngine.probeAddressForDownload(this.probeAddress, this.anyOk, this.engine, this.connectLatencyMs, this.targetNet, this.endpoints, this.callback, this.candidates, this.latch);
                return;
            default:
                SpeedTestEngine.probeAddressForUpload(this.probeAddress, this.anyOk, this.engine, this.connectLatencyMs, this.targetNet, this.endpoints, this.callback, this.candidates, this.latch);
                return;
        }
    }
}
