/*
 * Serves as the upload request body. writeTo writes slices of the shared
 * SpeedTestEngine.UPLOAD_BLOCK into the sink and updates the test-wide and per-request counters
 * after every slice. It stops early on the deadline, on the shared done flag or on engine
 * cancellation. The caller supplies the start time, warm-up and duration, and owns the atomics
 * passed in, so several bodies can feed the same totals.
 */
package com.belmebex.app;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Streams an in-memory block to the server in chunks, counting every byte written (bytesTotal) and the bytes
 * written after the warm-up (bytesSteady). Ends at the duration deadline, when the shared ulDone flag is set or
 * when the engine is cancelled. All byte counters go through atomics so they can be shared.
 */
public final class UploadBody extends RequestBody {
    final long totalToSend;
    final AtomicBoolean ulDone;
    final SpeedTestEngine engine;
    final AtomicLong ulLastByteNs;
    final AtomicLong ulBytesTotal;
    final AtomicLong ulSteadyBytes;
    final AtomicLong sentThisReq;
    final AtomicLong steadySentThisReq;
    final long ulStartNs;
    final long ulWarmupMs;
    final long ulDurationMs;

    public UploadBody(long totalToSend, AtomicBoolean ulDone, SpeedTestEngine engine, AtomicLong ulLastByteNs,
               AtomicLong ulBytesTotal, AtomicLong sentThisReq, long ulStartNs, long ulWarmupMs,
               AtomicLong ulSteadyBytes, AtomicLong steadySentThisReq, long ulDurationMs) {
        this.totalToSend = totalToSend;
        this.ulDone = ulDone;
        this.engine = engine;
        this.ulLastByteNs = ulLastByteNs;
        this.ulBytesTotal = ulBytesTotal;
        this.sentThisReq = sentThisReq;
        this.ulStartNs = ulStartNs;
        this.ulWarmupMs = ulWarmupMs;
        this.ulSteadyBytes = ulSteadyBytes;
        this.steadySentThisReq = steadySentThisReq;
        this.ulDurationMs = ulDurationMs;
    }

    @Override public long contentLength() { return totalToSend; }

    @Override public MediaType contentType() { return SpeedTestEngine.OCTET_MEDIA; }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long remaining = totalToSend;
        while (remaining > 0 && !ulDone.get() && !engine.cancelled.get()) {
            // Each slice is the smaller of what remains and the block length; for example, with
            // 100,000 bytes left and a 65,536-byte block, it writes 65,536 bytes, then 34,464.
            int chunk = (int) Math.min(remaining, SpeedTestEngine.UPLOAD_BLOCK.length);
            sink.write(SpeedTestEngine.UPLOAD_BLOCK, 0, chunk);
            remaining -= chunk;
            // The timestamp is taken after the write returns, so it marks when the slice left this
            // method; it becomes the shared last-byte time.
            long ackNs = System.nanoTime();
            ulLastByteNs.set(ackNs);
            ulBytesTotal.addAndGet(chunk);
            sentThisReq.addAndGet(chunk);
            // Elapsed whole milliseconds since the caller's start: 3,500,000,000 ns elapsed gives
            // 3500 ms.
            long msInTest = (ackNs - ulStartNs) / 1_000_000;
            // Only slices finished after the warm-up count as steady bytes, both for the whole
            // test and for this request.
            if (msInTest >= ulWarmupMs) {
                ulSteadyBytes.addAndGet(chunk);
                steadySentThisReq.addAndGet(chunk);
            }
            // Reaching the duration sets the shared flag, so every other body sharing ulDone
            // leaves its loop at the next check.
            if (msInTest >= ulDurationMs) { ulDone.set(true); break; }
        }
        // Runs on every exit from the loop, including cancellation, so slices already written are
        // pushed out.
        sink.flush();
    }
}
