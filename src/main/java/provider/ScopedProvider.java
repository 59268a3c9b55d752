package provider;

import javax.inject.Provider;

import com.google.android.gms.common.internal.Preconditions;

/**
 * An {@link Provider} wrapper that obtains the underlying value only once, using double-checked
 * locking, and returns that same object on each call to {@code get}.
 */
public final class ScopedProvider<T> implements Provider<T> {
    
    /**
     * Sentinel distinct from every provided value, so a provider that legitimately returns null is
     * still cached and not called again.
     */
    private static final Object UNINITIALIZED = new Object();
    /**
     * Volatile because it is cleared after first use while other threads may read the cached value
     * without the lock.
     */
    private volatile Provider<T> provider;
    private volatile Object cachedValue = UNINITIALIZED;
    
    @SuppressWarnings("unchecked")
    public static <P extends Provider<T>, T> Provider<T> wrap(P provider) {
        Preconditions.checkNotNull(provider);
        // Already scoped providers are returned as they are, so wrapping twice never adds a second
        // cache layer.
        if (provider instanceof ScopedProvider) return provider;
        return new ScopedProvider<>(provider);
    }
    
    private ScopedProvider(Provider<T> provider) {
        this.provider = provider;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Single volatile read on the fast path; once initialized, callers never take the lock.
        Object result = cachedValue;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = cachedValue;
                if (result == UNINITIALIZED) {
                    // The provider call may re-enter get on this same thread; if that stored a
                    // value, checkSameResult rejects a differing second result.
                    result = provider.get();
                    cachedValue = checkSameResult(cachedValue, result);
                    // the delegate is no longer needed once the value is cached
                    provider = null;
                }
            }
        }
        return (T) result;
    }
    
    public static Object checkSameResult(Object cached, Object result) {
        // Passes when nothing was cached yet or when the recursive call produced the identical
        // object.
        if (cached != UNINITIALIZED && cached != result) throw new IllegalStateException(
            "Scoped provider was invoked recursively returning different results: " + cached + " & " + result + ". This is likely due to a circular dependency."
        );
        return result;
    }
}
