/*
 * Immutable result of an activation check, passed from ActivationManager to the screen. fail
 * zeroes the window and day counts but can still carry a message and window summary. ok carries
 * the window in epoch seconds and the whole and remaining day counts.
 */
package com.sybedex.sdk.activation;

public class ActivationStatus {
    public final boolean activated;
    public final String deviceId;
    public final long startSec;
    public final long endSec;
    public final long validDays;
    public final long leftDays;
    public final String message;
    /**
     * Multi-line window summary; null when no code was given or it was not 24 hex characters.
     */
    public final String spanText;

    public ActivationStatus(boolean activated, String deviceId,
                            long startSec, long endSec,
                            long validDays, long leftDays,
                            String message, String spanText) {
        this.activated = activated;
        this.deviceId = deviceId;
        this.startSec = startSec;
        this.endSec = endSec;
        this.validDays = validDays;
        this.leftDays = leftDays;
        this.message = message;
        this.spanText = spanText;
    }

    public static ActivationStatus fail(String deviceId, String message, String spanText) {
        return new ActivationStatus(false, deviceId, 0, 0, 0, 0, message, spanText);
    }

    public static ActivationStatus ok(String deviceId, long startSec, long endSec,
                                      long validDays, long leftDays,
                                      String message, String spanText) {
        return new ActivationStatus(true, deviceId, startSec, endSec, validDays, leftDays, message, spanText);
    }
}
