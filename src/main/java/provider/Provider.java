package provider;

/**
 * An {@link javax.inject.Provider} alias.
 */
public interface Provider<T> extends javax.inject.Provider<T> {}
