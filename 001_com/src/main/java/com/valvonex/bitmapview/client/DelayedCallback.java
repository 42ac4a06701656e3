/*
 * A thread that sleeps for delayMillis and then, unless the inherited cancelled flag was set in
 * the meantime, asks the owner's outer object to schedule the update named by key.
 */
package com.valvonex.bitmapview.client;

/**
 * Waits for the given delay, then runs the owner's update unless cancelled.
 */
final class DelayedCallback extends DelayThread {
    final long delayMillis;
    final String key;
    final SliderChangeListener owner;

    DelayedCallback(SliderChangeListener owner, long millis, String key) {
        // DelayThread is an inner class, so this instance is bound to owner.outer.
        owner.outer.super();
        this.owner = owner;
        this.delayMillis = millis;
        this.key = key;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(delayMillis);

            if (!cancelled) {
                owner.outer.scheduleUpdate(key, true);
                System.currentTimeMillis();
            }
        } catch (Exception ex) {
        }
    }
}
