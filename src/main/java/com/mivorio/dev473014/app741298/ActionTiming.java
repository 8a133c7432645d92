/*
 * Named int constants for the four moments at which a caller's action can run; the private
 * constructor keeps the class from being instantiated.
 */
package com.mivorio.dev473014.app741298;

/**
 * When an interstitial helper runs the caller's action: before the interstitial shows, right after
 * it shows, when it finishes, or when it finishes or is dismissed. Compared with
 * InterstitialHelperBase.getActionTiming().
 */
public final class ActionTiming {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int AFTER_FINISH = 2;
    public static final int AFTER_FINISH_OR_DISMISS = 3;

    private ActionTiming() { }
}
