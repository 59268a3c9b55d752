/*
 * Bus listener owned by an EventLogger that sends each accepted event through that logger's sink
 * field.
 */
package analytics;

import android.os.Bundle;

import events.EventBus;

// Passes on loggable events that do not come from the "crash" origin.
final class EventLogListener implements EventBus.OnEventListener {

    final EventLogger logger;

    public EventLogListener(EventLogger eventLogger) {
        this.logger = eventLogger;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestampInMillis) {
        // The null check comes before equals so a null origin is rejected rather than throwing.
        if (origin == null || origin.equals("crash")) {
            return;
        }
        if (!StateListener.isLoggable(name)) {
            return;
        }
        // Message code 3 carries the name, the timestamp and the caller's params bundle nested
        // under "params".
        Bundle logBundle = new Bundle();
        logBundle.putString("name", name);
        logBundle.putLong("timestampInMillis", timestampInMillis);
        logBundle.putBundle("params", params);
        logger.sink.onMessage(3, logBundle);
    }
}
