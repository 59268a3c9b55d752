package app.motion;

/**
 * Told by MotionDetector when no strong motion happened for the set time.
 */
public interface MotionListener {
    void onNoMotionDetected();
}
