package app.analytics;

import android.os.Bundle;

public interface AnalyticsService {

    interface ListenerRegistration {
    }

    /**
     * Used in the registerListener method to receive analytics events.
     */
    interface EventHandler {

        /**
         * Called for each event delivered to a registered listener.
         */
        void onEvent(int origin, Bundle params);
    }

    /**
     * The implementation treats these arguments as origin, event name and event parameters, in
     * that order.
     */
    void logEvent(String origin, String name, Bundle params);

    /**
     * The implementation treats these arguments as origin, property key and property value, in
     * that order.
     */
    void setUserProperty(String origin, String key, Object value);

    /**
     * Register an EventHandler for the "fiam", "crash" or "clx" origin.
     * Only one event handler is allowed for each origin at a time.
     *
     * @param origin            the origin to listen for.
     * @param eventListenerImpl an EventHandler impl.
     * @return a ListenerRegistration if the handler was registered successfully, {@code null} otherwise
     */
    ListenerRegistration registerListener(String origin, EventHandler eventListenerImpl);

}
