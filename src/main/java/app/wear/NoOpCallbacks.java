/*
 * Supplies a WearCallbacks instance that adds no behavior of its own.
 */
package app.wear;

import wearable.WearCallbacks;

public final class NoOpCallbacks
  implements WearCallbacks
{}
