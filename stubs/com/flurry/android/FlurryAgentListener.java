// A stand-in for the Flurry analytics SDK's session listener (FlurryAgentListener).
package com.flurry.android;

/**
 * Told when the analytics session has started.
 */
public interface FlurryAgentListener {

    /**
     * The session has started.
     */
    void onSessionStarted();
}
