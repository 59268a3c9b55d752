package r1;

/**
 * Outcome of a watch-to-phone message, by the request id it was sent with.
 */
public interface NetworkNotifier {
    /**
     * requestId is the id the message was sent with, so outcomes can be paired with sends.
     */
    void onSendFailed(int requestId);

    void onSendSucceeded(int requestId);
}
