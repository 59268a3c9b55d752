/*
 * Connects an EventBus to a Connector.Listener sink: the constructor registers an
 * EventFilterListener that forwards only events whose names are in allowedEvents. While the set is
 * empty, nothing is forwarded.
 */
package analytics;

import java.util.HashSet;
import java.util.Set;

import connector.Connector;
import events.EventBus;

public final class EventFilter {

    final Connector.Listener sink;
    private final EventBus eventBus;
    private final EventFilterListener listener;
    /**
     * EventFilterListener reads this set directly, and any name not in it is dropped.
     */
    final Set<String> allowedEvents;

    public EventFilter(EventBus eventBus, Connector.Listener sink) {
        this.sink = sink;
        this.eventBus = eventBus;
        this.listener = new EventFilterListener(this);
        eventBus.register(this.listener);
        this.allowedEvents = new HashSet<String>();
    }

}
