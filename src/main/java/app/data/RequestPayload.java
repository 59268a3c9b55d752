package app.data;

/**
 * What a Connect request sent, kept so that an alert can be posted again: the JSON body, when it
 * was last sent and its request code.
 */
public class RequestPayload {
    private final String body;
    /**
     * The only mutable field: a resend updates the time, while the body and request code stay
     * fixed.
     */
    private String timestamp;
    private final int alertType;

    public RequestPayload(String body, String timestamp, int alertType) {
        this.body = body;
        this.timestamp = timestamp;
        this.alertType = alertType;
    }

    public String getBody() {
        return body;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /** The request code, e.g. 11 for an emergency alert. */
    public int getAlertType() {
        return alertType;
    }
}
