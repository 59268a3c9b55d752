package app.queue;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that runs the queued GATT operations one at a time, since the stack takes only
 * one at once. An operation the stack refuses is tried again a few times.
 */
public class TaskQueue extends Thread {
    /**
     * Static, so every TaskQueue thread takes from the same queue.
     */
    private static final LinkedBlockingQueue<QueuedTask> queue = new LinkedBlockingQueue<>();
    private static final int TRIES = 10;
    private static final long GAP_MILLIS = 100;

    public static void enqueue(QueuedTask task) {
        queue.add(task);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                QueuedTask task = queue.take();
                // At most 10 tries, 100 ms apart; a task still refused after that is dropped. The
                // worst case is about 1 s per task.
                for (int i = 0; i < TRIES && !task.run(); i++) {
                    Thread.sleep(GAP_MILLIS);
                }
                // This pause follows every task, accepted or not, so at most about ten operations
                // start per second.
                Thread.sleep(GAP_MILLIS);
            }
        } catch (InterruptedException e) {
            Log.d("TaskQueue", "GATT queue stopped");
        }
    }
}
