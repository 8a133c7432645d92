/*
 * A Flurry listener that runs when a session starts. It stores the package name as a session
 * property and logs an app_launch event carrying the same name.
 */
package com.mivorio.dev473014.app741298;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

final class LaunchCallback implements com.flurry.android.FlurryAgentListener {
    @Override
    public void onSessionStarted() {
        FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev473014.app741298");
        // The package name is also sent as a parameter on the event itself.
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev473014.app741298");
        FlurryAgent.logEvent("app_launch", parameters);
    }
}
