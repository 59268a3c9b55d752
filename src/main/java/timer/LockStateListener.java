package timer;

/**
 * LockCountdownTimer calls releaseLock only when its time runs out, never on cancel.
 */
public interface LockStateListener {
    void lock();

    void releaseLock();
}
