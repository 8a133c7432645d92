// A stand-in for the Flurry analytics SDK (FlurryAgent), recording in memory what the app tells it.
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics agent: a session started by init, and the calls made to it, kept in memory.
 */
public final class FlurryAgent {

    private static boolean sessionActive;
    private static int sessionStartCount;
    private static final List<String> events = new ArrayList<String>();
    private static final List<Map<String, String>> eventParameters = new ArrayList<Map<String, String>>();
    private static final Map<String, String> sessionProperties = new LinkedHashMap<String, String>();

    private FlurryAgent() { }

    /**
     * Starts the session and tells the listener it has started.
     */
    public static void init(final FlurryAgentListener listener) {
        // The session starts with no context or API key, which the real agent needs before it
        // starts.
        sessionActive = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /**
     * Whether a session is active.
     */
    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Records a page view / session start call.
     */
    public static void onPageView() {
        sessionStartCount++;
    }

    /**
     * Records an event and a copy of its parameters.
     */
    public static void logEvent(final String event, final Map<String, String> parameters) {
        // Events stay only in memory, never sent anywhere; the real agent queues them for upload
        // to Flurry and returns a record status, where this returns nothing.
        events.add(event);
        eventParameters.add(parameters != null ? new HashMap<String, String>(parameters) : null);
    }

    /**
     * Records a session property.
     */
    public static void addSessionProperty(final String name, final String value) {
        sessionProperties.put(name, value);
    }

    /**
     * How many times onPageView() was called.
     */
    public static int getSessionStartCount() {
        return sessionStartCount;
    }

    /**
     * The names of the logged events, oldest first.
     */
    public static List<String> getEvents() {
        return events;
    }

    /**
     * The parameters of the logged events, in the order of getEvents().
     */
    public static List<Map<String, String>> getEventParameters() {
        return eventParameters;
    }

    /**
     * The session properties by name.
     */
    public static Map<String, String> getSessionProperties() {
        return sessionProperties;
    }
}
