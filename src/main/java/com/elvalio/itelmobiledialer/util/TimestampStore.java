package com.elvalio.itelmobiledialer.util;

/**
 * Times kept across screens: the video stream's start, so a resumed stream keeps its RTP clock,
 * and when a screen last resumed.
 */
public final class TimestampStore {
    /**
     * Set by the video screen just before each packetizer starts.
     */
    public static boolean resuming = false;
    public static long savedTimestamp = -1;
    public static long lastResumed = 0;

    public static void record() {
        lastResumed = System.currentTimeMillis();
    }
}
