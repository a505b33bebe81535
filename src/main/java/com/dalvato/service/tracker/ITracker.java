package com.dalvato.service.tracker;

/**
 * A usage tracker.
 */
public interface ITracker {

    /**
     * Starts tracking.
     * @param args the tracker's start argument, a Context for the Android trackers
     */
    void start(Object args);

    /**
     * Stops tracking.
     */
    void stop();
}
