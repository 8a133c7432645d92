/*
 * Initialises the analytics library once per process when the application is created, passing a
 * new LaunchCallback to FlurryAgent.init.
 */
package com.mivorio.dev473014.app741298;

import android.app.Application;

import com.flurry.android.FlurryAgent;

/**
 * The application: at launch it starts the analytics session, with LaunchCallback as the
 * session listener.
 */
public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.init(new LaunchCallback());
    }
}
