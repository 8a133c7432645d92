// A stand-in for the Flurry analytics SDK's session listener (FlurryAgentListener).
package com.flurry.android;

/**
 * Told when the analytics session has started.
 */
public interface b {

    /**
     * The session has started (FlurryAgentListener.onSessionStarted).
     */
    void a();
}
