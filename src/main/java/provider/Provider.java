package provider;

import inject.InstanceProvider;

/**
 * An {@link InstanceProvider} alias.
 */
public interface Provider<T> extends InstanceProvider<T> {}
