package app.network;

import com.landavik.FibaseNetworkConnection.AuthResponse;
import com.landavik.FibaseNetworkConnection.MonitorReponse;
import com.landavik.FibaseNetworkConnection.RegisterParam;
import com.landavik.FibaseNetworkConnection.RegisterResponse;
import com.landavik.model.AddReminder;
import com.landavik.model.AddReminderResponse;
import com.landavik.model.AllReminderListResponse;
import com.landavik.model.ReminderConfiguration;
import com.landavik.model.ReminderResponse;
import com.landavik.model.UpdateReminder;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * Retrofit service for reminder and network calls
 */


public interface ReminderService {

    /**
     * Register device and FCM token for monitoring
     *
     * @param authToken   Authorization header token.
     * @param param model of api param
     */
    @POST("/loner/v1/register")
    Call<RegisterResponse> register(@Header("Authorizer") String authToken, @Body RegisterParam param);

    /**
     * Add new reminder
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @POST("/loner/v1/alarms")
    Call<AddReminderResponse> addReminder(@Header("Authorizer") String authToken,
                                           @Body AddReminder param);
    /**
     * update old reminder
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @PUT
    Call<ReminderResponse> updateReminder(@Header("Authorizer") String authToken,
                                           @Url String param,
                                           @Body UpdateReminder reminder);

    /**
     * Delete reminder
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @DELETE
    Call<ReminderResponse> deleteReminder(@Header("Authorizer") String authToken,
                                           @Url String param);

    /**
     * Lists every reminder for the token's account; the path is fixed, so no id is passed.
     */
    @GET("/loner/v1/alarms")
    Call<AllReminderListResponse> fetchReminders(@Header("Authorizer") String authToken);

    /**
     * The whole access-token path and its query string come in as the dynamic URL; no Authorizer
     * header is sent, since this call is what yields the token.
     */
    @GET
    Call<AuthResponse> fetchAuthToken(@Url String param);

    /**
     * The config type is fixed in the path, so this call always asks for the reminder settings
     * group.
     */
    @GET("/loner/v1/config-setting?type=remainder")
    Call<ReminderConfiguration> fetchReminderConfig(@Header("Authorizer") String authToken);

    /**
     * The caller builds the full URL with the is_active flag in the query; the request has no
     * body.
     */
    @PUT
    Call<ReminderResponse> updateReminderActive(@Header("Authorizer") String authToken, @Url String param);

    /**
     * Continuous monitoring api
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @PUT("/loner/v1/continuous-monitor")
    Call<MonitorReponse> continuousMonitor(@Header("Authorizer") String authToken,
                                            @Body MonitorRequest param);

}
