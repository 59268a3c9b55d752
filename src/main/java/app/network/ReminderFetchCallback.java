package app.network;

import com.landavik.model.EventData;

import java.util.ArrayList;

public interface ReminderFetchCallback {
    void onSuccess(ArrayList<EventData> reminders);

    void onError(String message);
}
