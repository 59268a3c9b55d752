package app.network;

public interface ReminderAddListener {
    void onSuccess(int reminderId);

    void onError(String message);
}
