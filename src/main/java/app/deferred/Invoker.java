/*
 * Runs an Action, a deferred computation, and returns its result.
 */
package app.deferred;

public interface Invoker
{
    interface Action<T> {
        public T compute();
    }

    public <T> T runAction(Action<T> action);
}
