/*
 * Forwards logging, user properties, listener setup and the measurement-enabled flag to the single
 * g0_2 object given at construction. AnalyticsServiceImpl talks to this class and never calls g0_2
 * directly.
 */
package app.analytics.proxy;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.measurement.g0_2;

import measurement.EventSource;

public class AnalyticsProxy {
    private final g0_2 measurement;

    public interface EventListener extends EventSource {

    }

    public void logEvent(@RecentlyNonNull String origin, @RecentlyNonNull String eventName, @RecentlyNonNull Bundle params) {
        measurement.y(origin, eventName, params);
    }

    public void setListener(@RecentlyNonNull EventListener listener) {
        measurement.w(listener);
    }

    public void setUserProperty(@RecentlyNonNull String origin, @RecentlyNonNull String key, @RecentlyNonNull Object value) {
        // The trailing true is passed on every call, and callers cannot choose it.
        measurement.z(origin, key, value, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        measurement.e(enabled);
    }

    public AnalyticsProxy(g0_2 measurement) {
        this.measurement = measurement;
    }
}
