/*
 * A cancellation flag that cancel sets and nothing resets; volatile so other threads see it.
 */
package com.ralnevel.albaloly;

public class SimpleCancellationToken implements CancellationToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
