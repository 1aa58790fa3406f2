package com.telnorex.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared progress state between the background update thread ({@link TelnorexClient}) and the
 * on-screen progress panel, plus the panel's fade timing.
 */
public final class DownloadProgress {

    /** How long the finished panel lingers before it is gone. */
    private static final long DONE_LINGER_MILLIS = 4_000L;

    /** Fade-out duration at the end of the linger time. */
    private static final long FADE_MILLIS = 600L;

    public enum Phase {
        IDLE,
        CHECKING,
        DOWNLOADING,
        VERIFYING,
        DONE
    }

    private static volatile Phase phase = Phase.IDLE;
    private static final AtomicLong received = new AtomicLong();
    private static volatile long total = -1L;
    private static volatile long finishedAt = 0L;

    private DownloadProgress() {}

    public static void checking() {
        phase = Phase.CHECKING;
        received.set(0);
        total = -1L;
    }

    /** Switches to a real download with a known size, counting {@code alreadyHave} bytes as done. */
    public static void startDownload(long totalBytes, long alreadyHave) {
        total = totalBytes;
        received.set(Math.max(0, alreadyHave));
        phase = Phase.DOWNLOADING;
    }

    public static void addReceived(long bytes) {
        received.addAndGet(bytes);
    }

    public static void verifying() {
        phase = Phase.VERIFYING;
    }

    public static void done() {
        phase = Phase.DONE;
        finishedAt = System.currentTimeMillis();
    }

    public static void idle() {
        phase = Phase.IDLE;
    }

    public static Phase phase() {
        return phase;
    }

    public static long received() {
        return received.get();
    }

    public static long total() {
        return total;
    }

    /** 0..1, or -1 when the total is not known yet (indeterminate). */
    public static float fraction() {
        long size = total;
        if (phase == Phase.DONE) {
            return 1f;
        }
        if (size <= 0) {
            return -1f;
        }
        return Math.clamp((float) received.get() / size, 0f, 1f);
    }

    /**
     * Overall opacity of the panel, 0..1. Hidden while idle or still checking, fully visible during
     * a download, and fading out shortly after it is done.
     */
    public static float opacity() {
        Phase current = phase;
        if (current == Phase.IDLE || current == Phase.CHECKING) {
            return 0f;
        }
        if (current != Phase.DONE) {
            return 1f;
        }
        long elapsed = System.currentTimeMillis() - finishedAt;
        if (elapsed >= DONE_LINGER_MILLIS) {
            return 0f;
        }
        long remaining = DONE_LINGER_MILLIS - elapsed;
        if (remaining >= FADE_MILLIS) {
            return 1f;
        }
        return remaining / (float) FADE_MILLIS;
    }
}
