/*
 * Holds three private integer state codes, 0 to 2, for sessions.
 */
package com.valvonex.bitmapview.client;

public final class SessionState {
    private static int stateNone = 0;
    private static int stateActive = 1;
    private static int stateClosed = 2;
}
