package app.wear;

import android.os.IBinder;

import binder.BinderProxy;

/**
 * Sends listener calls to a remote IWearableListener binder under that descriptor.
 */
public final class WearableListenerProxy extends BinderProxy implements WearableListener {

  WearableListenerProxy(IBinder binder) {
    super(binder, "com.google.android.gms.wearable.internal.IWearableListener");
  }
}
