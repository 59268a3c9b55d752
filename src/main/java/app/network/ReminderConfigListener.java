package app.network;

import com.landavik.model.ReminderStatus;

public interface ReminderConfigListener {
    void onSuccess(ReminderStatus status);

    void onError(String message);
}
