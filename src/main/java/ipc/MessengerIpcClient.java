/*
 * A process-wide client that turns requests into tasks. Each request gets the next id from a
 * synchronized counter and goes to the current Connection, and the caller gets the task from the
 * request's completion. When the connection refuses a request, a new Connection replaces it and is
 * given the request. The single-thread executor and the application context are created once with
 * the singleton and shared within the package.
 */
package ipc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.concurrent.GuardedBy;

public final class MessengerIpcClient {

    @GuardedBy("MessengerIpcClient.class")
    private static MessengerIpcClient instance;
    @GuardedBy("this")
    private Connection connection = new Connection(this);
    @GuardedBy("this")
    private int messageId = 1;
    final ScheduledExecutorService executor;
    final Context appContext;


    /**
     * Returns the singleton instance of the client, creating it if it hasn't been created yet.
     *
     * @param appContext Used to obtain the application context, which is then cached.
     * @return The singleton instance.
     */
    public static synchronized MessengerIpcClient getInstance(Context appContext) {
        if (instance == null) {
            instance =
                    new MessengerIpcClient(
                            appContext,
                            internal.ExecutorFactory.getInstance().newScheduledExecutor(1, new concurrent.NamedThreadFactory("MessengerIpcClient"), internal.ThreadPriority.DEFAULT));
        }
        return instance;
    }

    private MessengerIpcClient(Context context, ScheduledExecutorService executor) {
        this.executor = executor;
        // Keeps the application context instead of the caller's context, so the long-lived
        // singleton does not hold on to a shorter-lived component.
        this.appContext = context.getApplicationContext();

    }

    public final tasks.Task<Void> sendVoidRequest(int what, Bundle bundle) {
        return this.enqueue(new VoidRequest(this.nextId(), 2, bundle));
    }

    public final tasks.Task<Bundle> sendBundleRequest(int what, Bundle bundle) {
        return this.enqueue(new BundleRequest(this.nextId(), 1, bundle));
    }


    /**
     * Synchronized so that concurrent callers always get distinct ids.
     */
    private final synchronized int nextId() {
        return this.messageId++;
    }

    /**
     * The whole method holds the instance lock, so replacing the connection and sending to it
     * cannot interleave with another caller's enqueue.
     */
    private final synchronized <T> tasks.Task<T> enqueue(Request<T> message) {
        if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
            String text = String.valueOf(message);
            // The initial capacity of 9 matches the length of "Queueing ".
            Log.d("MessengerIpcClient", new StringBuilder(9 + text.length()).append("Queueing ").append(text).toString());
        }

        // A connection that no longer accepts requests is replaced by a fresh one
        if (!this.connection.trySend(message)) {
            this.connection = new Connection(this);
            this.connection.trySend(message);
        }

        return message.completion.getTask();
    }


}
