/*
 * Runs the start (Start, a Robolectric-hosted UI player) from a plain main() and exits with its
 * outcome: Robolectric leaves a non-daemon looper thread behind that would keep the JVM alive.
 */
package com.belmebex.app.lab;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class StartMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
