/*
 * Measures time since construction or the last reset via System.nanoTime. Milliseconds truncate,
 * so 1999999 ns reads as 1.
 */
package com.lorvatix.mobile.utils;

public class Timer {
    private long current;

    public Timer() {
        current = System.nanoTime();
    }

    public void reset() {
        current = System.nanoTime();
    }

    public long elapsedNanoSecond() {
        return System.nanoTime() - current;
    }

    public long elapsedMillSecond() {
        return (elapsedNanoSecond() / 1000000);
    }
}
