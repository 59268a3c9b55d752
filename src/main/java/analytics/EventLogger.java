/*
 * Registers an EventLogListener on the given EventBus during construction; from then on, the
 * listener sends events through this object's sink.
 */
package analytics;

import connector.Connector;
import events.EventBus;

public final class EventLogger {

    final Connector.Listener sink;
    private final EventBus eventBus;
    private final EventLogListener listener;

    public EventLogger(EventBus eventBus, Connector.Listener sink) {
        this.sink = sink;
        this.eventBus = eventBus;
        this.listener = new EventLogListener(this);
        eventBus.register(this.listener);
    }

}
