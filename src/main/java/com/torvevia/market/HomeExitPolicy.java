/*
 * Keeps one armed back press and its timestamp: backAtHome either consumes the armed press when
 * the new one is within 2000 ms, or arms it again; reset drops it.
 */
package com.torvevia.market;

/**
 * Double-back-to-exit at the app's start page: the first back there opens a short window, and a
 * second back within it closes the app.
 */
final class HomeExitPolicy {
    private static final long WINDOW_MILLIS = 2000;

    private boolean armed;
    private long armedAt;

    /** Returns true when this back at home comes within the window opened by the previous one. */
    boolean backAtHome(long now) {
        // Armed at 5000, a back at 5500 gives 500 ≤ 2000 and returns true; a back at 7001 re-arms
        // instead.
        if (armed && now - armedAt <= WINDOW_MILLIS) {
            armed = false;
            return true;
        }
        armed = true;
        armedAt = now;
        return false;
    }

    void reset() {
        armed = false;
    }
}
