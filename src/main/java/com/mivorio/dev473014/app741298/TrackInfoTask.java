/*
 * One-method handle that lets a screen stop a track info request that is still running.
 */
package com.mivorio.dev473014.app741298;

/**
 * A track info request in flight. The activities keep it so that cancelling the progress dialog,
 * or destroying the activity, can stop it. AsyncTask's own cancel(boolean) implements it.
 */
public interface TrackInfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
