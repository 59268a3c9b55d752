/*
 * Sends the app's reminder, registration, token and monitoring requests through a Retrofit
 * ReminderService and hands each reply to a callback. Each method stores its call in a field
 * before enqueuing it. On a first 401 the reminder callbacks call retryWithAuthToken, which
 * fetches a token and saves it in AppSettings. A retry object then calls the same method again and
 * marks the new call in repeatedCall. The reminder callbacks and retryWithAuthToken read context,
 * which only the Context constructor sets.
 */
package app.network;

import android.content.Context;

import com.landavik.FibaseNetworkConnection.AuthResponse;
import com.landavik.FibaseNetworkConnection.MonitorReponse;
import com.landavik.FibaseNetworkConnection.RegisterParam;
import com.landavik.FibaseNetworkConnection.RegisterResponse;
import com.landavik.FibaseNetworkConnection.RetrofitClientInstance;
import com.landavik.model.AddReminder;
import com.landavik.model.AddReminderResponse;
import com.landavik.model.AllReminderListResponse;
import com.landavik.model.ReminderConfiguration;
import com.landavik.model.ReminderResponse;
import com.landavik.model.UpdateReminder;
import com.landavik.utils.LonerApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.alert.LogFacade;
import app.monitor.RegistrationListener;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;

public class ConnectionManager {
    private ReminderService api;
    /**
     * Used for the generic error string and to read device_id; null after the no-argument
     * constructor.
     */
    Context context;
    /**
     * Each call field is overwritten on every send; the retry classes read it right after
     * re-sending to mark that new call.
     */
    Call<ReminderConfiguration> configCall;
    /**
     * Shared by updateReminder, deleteReminder and toggleReminder, so it holds whichever of them
     * was sent last.
     */
    Call<ReminderResponse> reminderCall;
    Call<AuthResponse> authCall;

    Call<RegisterResponse> registerCall;
    Call<MonitorReponse> monitorCall;
    Call<AllReminderListResponse> reminderListCall;
    Call<AddReminderResponse> addReminderCall;
    /**
     * The repeat sent after a token refresh; a 401 on it is reported, not refreshed again.
     */
    Call<?> repeatedCall;

    /**
     * Leaves context null, which fits registerDevice, fetchAuthToken and sendMonitor since those
     * never read it.
     */
    public ConnectionManager(){
        // The Retrofit instance is built from the application context, not from any Context passed
        // in.
        api = RetrofitClientInstance.getRetrofit(LonerApplication.getAppContext()).create(ReminderService.class);
    }

    public ConnectionManager(Context context) {
        api = RetrofitClientInstance.getRetrofit(LonerApplication.getAppContext()).create(ReminderService.class);
        this.context=context;
    }


    public void fetchReminders(String tok, ReminderFetchCallback listener) {
        reminderListCall = api.fetchReminders(tok);
        reminderListCall.enqueue(new ReminderListCallback(this, listener));
    }

    public void addReminder(String tok, AddReminder param, ReminderAddListener listener) {
        addReminderCall = api.addReminder(tok, param);
        addReminderCall.enqueue(new AddReminderCallback(this, listener, param));
    }

    public void updateReminder(String tok, int id, UpdateReminder reminder, ReminderCallback listener) {
        // The full path goes in through @Url, so id 7 gives /loner/v1/alarms?alarm_id=7.
        String url = "/loner/v1/alarms?alarm_id=" + id;
        reminderCall = api.updateReminder(tok, url, reminder);
        reminderCall.enqueue(new UpdateReminderCallback(this, listener, id, reminder));
    }

    public void deleteReminder(String tok, int id, ReminderCallback listener) {
        // Same URL form as updateReminder; the service sends it as DELETE.
        String url = "/loner/v1/alarms?alarm_id=" + id;
        reminderCall = api.deleteReminder(tok, url);
        reminderCall.enqueue(new DeleteReminderCallback(this, listener, id));
    }

    /**
     * Token Handler and Registration fcm token and monitoring
     */

    public void registerDevice(String tok, RegisterParam param, RegistrationListener listener) {
        // Listener methods are called only for these outcomes: 200 with a body gives onSuccess, a
        // null body with 401 gives onAuthFail, and any other null-body code gives onFail. A
        // non-200 response that has a body calls nothing. A null listener (the FCM token refresh
        // passes none) is told nothing.
        LogFacade.log("ConnectionManager::Registration api call");
        registerCall = api.register(tok, param);
        registerCall.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                // A null listener fails this test whatever the body, so such replies land in the
                // 401 or error branch, where only the log runs.
                if (listener != null && response.body() != null) {
                    if (response.code() == 200) {
                        LogFacade.log("FCM Registration: Registration successful has done");
                        listener.onSuccess();
                    }
                } else if (response.code() == 401) {
                    if (listener != null) listener.onAuthFail();
                    LogFacade.log("FCM Registration: Authentication Fail");
                } else {
                    // Reached also for a 200 with no body, or for an error status other than 401.
                    if (listener != null) listener.onFail();
                    LogFacade.log("FCM Registration: error");
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                if (listener != null) listener.onFail();
                LogFacade.log("FCM Registration: Time out");
            }
        });
    }

    /**
     * On 200 the token is stored in AppSettings first, which the retry classes read when the
     * listener has them repeat a call, and then goes to the listener.
     */
    public void fetchAuthToken(String url, AuthTokenListener listener) {
        LogFacade.log("ConnectionManager::get Auth api call");
        // The url is the whole path with its query, as retryWithAuthToken builds it.
        authCall = api.fetchAuthToken(url);
        authCall.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // With a null listener the reply is dropped and no token is saved.
                if (listener != null) {
                    if (response.code() == 200) {
                        LogFacade.log("ConnectionManager:: get Auth token save");
                        // Save auth token
                        AppSettings.getInstance().setAuthToken(response.body().data.accessToken);
                        listener.onSuccess(response.body().data.accessToken);


                    } else if (response.code() == 401) {
                        LogFacade.log("ConnectionManager::get Auth token fail");
                        listener.onFail();
                    } else
                        listener.onFail();
                }
            }


            // A network failure is reported the same way as a failed status.
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (listener != null) {
                    listener.onFail();
                    LogFacade.log("ConnectionManager::get Auth token time out");
                }


            }
        });

    }

    public void fetchReminderConfig(String tok, ReminderConfigListener listener){
        configCall = api.fetchReminderConfig(tok);
        // ReminderConfigRetry calls this method again after a refresh, which replaces configCall
        // with the repeat.
        configCall.enqueue(new ReminderConfigCallback(this, listener));
    }
    public void toggleReminder(String tok, boolean enabled, ReminderCallback listener){

        // The boolean is written as text, so disabling gives ...&is_active=false.
        String url = "/loner/v1/config-setting?type=remainder&is_active=" + enabled;
        reminderCall = api.updateReminderActive(tok,url);
        reminderCall.enqueue(new ToggleReminderCallback(this, listener, enabled));
    }

    /**
     * Only the 403 branch checks listener for null; the 404, 401 and 200 branches call it
     * directly. Other codes and network failures only log.
     */
    public void sendMonitor(String authToken, MonitorRequest request, RegistrationListener listener) {
        LogFacade.log("ConnectionManager::Monitor api call");
        monitorCall = api.continuousMonitor(authToken, request);
        monitorCall.enqueue(new Callback<MonitorReponse>() {
            @Override
            public void onResponse(Call<MonitorReponse> call, Response<MonitorReponse> response) {
                if (response.code() == 403) {
                    LogFacade.log("FCM Monitoring: Token not register");
                    if (listener != null) {
                        listener.onFail();
                    }
                } else if (response.code() == 404) {
                    listener.onInvalidToken();
                    LogFacade.log("FCM Monitoring: Token not valid");
                } else if (response.code() == 401) {
                    listener.onAuthFail();
                    LogFacade.log("Authentication fail Monitoring: Authentication Fail");
                } else if (response.code() == 200) {
                    listener.onSuccess();
                    LogFacade.log("FCM Monitoring: Success");
                }
            }

            @Override
            public void onFailure(Call<MonitorReponse> call, Throwable t) {
                LogFacade.log("FCM Monitoring: Api call time out");

            }
        });
    }
    /**
     * Builds the token URL from the stored device_id; with none stored, the default null becomes
     * the text null in the query. The new token is not passed on, as RetryCallback.onSuccess takes
     * no argument, so the retry classes read it back from AppSettings.
     */
    final void retryWithAuthToken(RetryCallback listener){
        LogFacade.log("ConnectionManager: getRetryAuthToken");
        fetchAuthToken("/loner/access-token?device_id=" + PreferenceStore.getString(context,"device_id",null), new AuthTokenListener() {
            @Override
            public void onFail() {
                LogFacade.log("ConnectionManager: getRetryAuthToken : onFail");
                listener.onFail();
            }

            @Override
            public void onSuccess(String token) {
                LogFacade.log("ConnectionManager: getRetryAuthToken : onSuccess");
                listener.onSuccess();
            }
        });
    }

}
