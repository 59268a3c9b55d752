/*
 * Bus listener owned by an EventFilter: it reads that filter's allowedEvents and sink fields
 * directly, so the two classes share that state.
 */
package analytics;

import android.os.Bundle;

import events.EventBus;

// Passes on the names of events that are in the collector's allowed set.
final class EventFilterListener implements EventBus.OnEventListener {

    final EventFilter collector;

    public EventFilterListener(EventFilter eventFilter) {
        this.collector = eventFilter;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestampInMillis) {
        if (!collector.allowedEvents.contains(name)) {
            return;
        }
        // Sends message code 2 with an "events" string that StateListener.toEventsValue builds
        // from the name; the origin, params and timestamp are discarded.
        Bundle eventsBundle = new Bundle();
        eventsBundle.putString("events", StateListener.toEventsValue(name));
        collector.sink.onMessage(2, eventsBundle);
    }
}
