/*
 * Holds the outcome of a verify step as status, ready and cancelled flags, and a reason, and
 * exposes them through the Result interface.
 */
package com.valvonex.bitmapview.client;

public final class VerifyResult extends Result
{

    @Override
    public final boolean isReady()
    {
        return ready;
    }

    @Override
    public final boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public final boolean isChecksumValid()
    {
        // Only an exact "CHECKSUM" status reports invalid; a null status or any other value counts
        // as valid.
        return !"CHECKSUM".equals(status);
    }

    public static final String STATUS_OK = "OK";
    public static final String STATUS_CHECKSUM = "CHECKSUM";
    public static final double LIMIT = 999D;
    String status;
    boolean ready;
    boolean cancelled;
    String reason;

    public VerifyResult()
    {
        status = null;
        ready = false;
        cancelled = false;
    }
}
