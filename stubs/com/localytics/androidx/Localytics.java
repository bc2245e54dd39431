// Stand-in for the Localytics SDK (not served): records the events, attributes and customer data it
// is given; sessions and uploads are the SDK's own and do nothing here.
package com.localytics.androidx;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {
    /** One tagged event: its name and attributes. */
    public static final class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        }
    }

    public static final List<Event> events = new ArrayList<>();
    public static final Map<Integer, String> customDimensions = new HashMap<>();
    public static String customerId;
    public static boolean integrated;
    public static boolean optedOut;

    private Localytics() {
    }

    public static synchronized void integrate(Context context) {
        integrated = true;
    }

    public static void openSession() {
    }

    public static void closeSession() {
    }

    public static void upload() {
    }

    public static synchronized void tagEvent(String name, Map<String, String> attributes) {
        if (!optedOut) events.add(new Event(name, attributes));
    }

    public static synchronized void setCustomDimension(int dimension, String value) {
        customDimensions.put(dimension, value);
    }

    public static synchronized void setCustomerId(String id) {
        customerId = id;
    }

    public static synchronized void setOptedOut(boolean out) {
        optedOut = out;
    }

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }
}
