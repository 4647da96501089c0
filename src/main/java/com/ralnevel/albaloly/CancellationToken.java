package com.ralnevel.albaloly;

/**
 * Lets one thread ask a running load, save or download to stop at its next check.
 */
public interface CancellationToken {
    /**
     * Called on a different thread from the job that polls isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
