/*
 * Each method passes its arguments unchanged to the static method of the same name in the
 * superclass, so all behavior, including null and limit handling, lives in CollectionOps.
 */
package util;

import java.util.List;

import functions.Transform;

// Static entry points that forward to CollectionOps.
public final class CollectionUtilsKt extends CollectionOps  {

    /**
     * mask and marker are passed on as given; their effect is decided by
     * CollectionOps.joinToString.
     */
    public static String joinToString(NetworkNotifier notifier, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Transform transform, int mask, Object marker) {
        return CollectionOps.joinToString(notifier, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }
    public static NetworkNotifier filter(NetworkNotifier notifier, Transform transform) {
        return CollectionOps.filter(notifier, transform);
    }
    public static List toList(NetworkNotifier notifier){ return CollectionOps.toList(notifier); }

    public static Iterable toIterable(NetworkNotifier notifier) {
        return CollectionOps.toIterable(notifier);
    }
    /**
     * count goes straight to CollectionOps.takeFirst with no range check here.
     */
    public static NetworkNotifier takeFirst(NetworkNotifier notifier,int count) {
        return CollectionOps.takeFirst(notifier,count);
    }
}
