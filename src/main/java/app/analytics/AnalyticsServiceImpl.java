/*
 * Provides one process-wide analytics service: initialize lazily builds a single instance around
 * an AnalyticsProxy, and that instance checks each origin, user property and event with
 * EventValidator before passing it to the proxy. registerListener keeps at most one wrapped
 * handler per origin in a concurrent map. The handler is wrapped in an EventFilter for "fiam" and
 * in an EventLogger for "crash" or "clx". A subscription registered during initialize later
 * forwards a_2 payloads to the proxy through the shared instance.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import analytics.EventFilter;
import analytics.EventLogger;
import analytics.EventValidator;

import app.analytics.proxy.AnalyticsProxy;
import app.apiresult.Preconditions2;

import com.google.android.gms.internal.measurement.g0_2;
import com.google.firebase.a_2;
import com.google.firebase.c_2;

import components.ComponentRegistrar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsServiceImpl implements AnalyticsService {

    /**
     * Volatile so that the unlocked first check in initialize sees a fully built instance
     * published by another thread.
     */
    private static volatile AnalyticsService instance;
    /**
     * Keyed by origin, with the EventFilter or EventLogger wrapper built in registerListener as
     * the value; a ConcurrentHashMap accepts neither null keys nor null values.
     */
    final Map<String, Object> listeners;
    final AnalyticsProxy proxy;

    /**
     * Rejects a null proxy here, so later calls never have to check it.
     */
    AnalyticsServiceImpl(AnalyticsProxy proxy) {
        Preconditions2.checkNotNull(proxy);
        this.proxy = proxy;
        this.listeners = new ConcurrentHashMap<>();
    }

    @RecentlyNonNull
    public static AnalyticsService initialize(@RecentlyNonNull c_2 firebaseApp, @RecentlyNonNull Context context, @RecentlyNonNull ComponentRegistrar componentRegistrar) {
        Preconditions2.checkNotNull(firebaseApp);
        Preconditions2.checkNotNull(context);
        Preconditions2.checkNotNull(componentRegistrar);
        Preconditions2.checkNotNull(context.getApplicationContext());
        // Double-checked locking: the outer check skips the lock once an instance exists, and the
        // inner check stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (AnalyticsServiceImpl.class) {
                if (instance == null) {
                    // The bundle stays empty unless firebaseApp.t() is true, in which case it
                    // carries the dataCollectionDefaultEnabled flag taken from firebaseApp.s().
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.t()) {
                        // With Runnable::run each a_2 event is handled on the thread that
                        // publishes it; its boolean a goes to proxy.setMeasurementEnabled under
                        // the class lock, and checkNotNull throws if the instance is still unset.
                        componentRegistrar.subscribe(a_2.class, Runnable::run, event -> {

                            boolean enabled = ((a_2) event.getPayload()).a;
                            synchronized (AnalyticsServiceImpl.class) {
                                ((AnalyticsServiceImpl) Preconditions2.checkNotNull(instance)).proxy.setMeasurementEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.s());
                    }
                    instance = new AnalyticsServiceImpl(g0_2.t(context, null, null, null, bundle).u());
                }
            }
        }

        return instance;
    }

    /**
     * Checks if there is event listener for the given app origin.
     *
     * @param appOrigin app origin.
     * @return {@code true} if there is listener, {@code false} otherwise.
     */
    private boolean hasListener(String appOrigin) {
        // An empty origin never counts as registered, and neither does an entry with a null value.
        return !appOrigin.isEmpty() && listeners.containsKey(appOrigin) && listeners.get(appOrigin) != null;
    }

    @Override
    @RecentlyNonNull
    public ListenerRegistration registerListener(@RecentlyNonNull String appOrigin, @RecentlyNonNull EventHandler eventHandlerImpl) {
        Preconditions2.checkNotNull(eventHandlerImpl);

        // Disallowed or already taken origins give null instead of an exception, so callers must
        // check the result.
        if (!EventValidator.isAllowedOrigin(appOrigin)) {
            return null;
        }
        if (hasListener(appOrigin)) {
            return null;
        }

        AnalyticsProxy proxy = this.proxy;
        Object eventHandlerProxyImpl = null;
        // An origin that passes isAllowedOrigin but is none of these three gets no wrapper, and
        // the method returns null below.
        if ("fiam".equals(appOrigin)) {
            eventHandlerProxyImpl = new EventFilter(proxy, eventHandlerImpl);
        } else if ("crash".equals(appOrigin) || "clx".equals(appOrigin)) {
            eventHandlerProxyImpl = new EventLogger(proxy, eventHandlerImpl);
        }

        if (eventHandlerProxyImpl == null) {
            return null;
        }

        listeners.put(appOrigin, eventHandlerProxyImpl);

        // The returned registration holds no state; the map entry is the only record of the
        // listener.
        return new ListenerRegistration() {
        };
    }

    @Override
    public void setUserProperty(@RecentlyNonNull String origin, @RecentlyNonNull String key, @RecentlyNonNull Object value) {
        if (!EventValidator.isAllowedOrigin(origin)) {
            return;
        }
        // The key check depends on the origin, so the same key can be accepted for one origin and
        // dropped for another.
        if (!EventValidator.isAllowedUserProperty(origin, key)) {
            return;
        }
        this.proxy.setUserProperty(origin, key, value);
    }

    @Override
    public void logEvent(@RecentlyNonNull String origin, @RecentlyNonNull String name, @RecentlyNonNull Bundle params) {
        // A null bundle is replaced with an empty one, so the validators and prepareEventParams
        // always receive a bundle.
        if (params == null) {
            params = new Bundle();
        }
        if (!EventValidator.isAllowedOrigin(origin)) {
            return;
        }
        if (!EventValidator.isValidEvent(name, params)) {
            return;
        }
        if (!EventValidator.isAllowedEventForOrigin(origin, name, params)) {
            return;
        }
        // Runs only after all three checks pass, on the same bundle that is then logged.
        EventValidator.prepareEventParams(origin, name, params);
        this.proxy.logEvent(origin, name, params);
    }
}
