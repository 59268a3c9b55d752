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

import f7.a_2;
import f7.b_2;
import f7.f_2;
import f7.i_2;
import f7.o_2;
import f7.p_2;
import f7.y_2;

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
    @o_2("/loner/v1/register")
    d7.b_2<RegisterResponse> register(@i_2("Authorizer") String authToken, @a_2 RegisterParam param);

    /**
     * Add new reminder
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @o_2("/loner/v1/alarms")
    d7.b_2<AddReminderResponse> addReminder(@i_2("Authorizer") String authToken,
                                           @a_2 AddReminder param);
    /**
     * update old reminder
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @p_2
    d7.b_2<ReminderResponse> updateReminder(@i_2("Authorizer") String authToken,
                                           @y_2 String param,
                                           @a_2 UpdateReminder reminder);

    /**
     * Delete reminder
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @b_2
    d7.b_2<ReminderResponse> deleteReminder(@i_2("Authorizer") String authToken,
                                           @y_2 String param);

    /**
     * Lists every reminder for the token's account; the path is fixed, so no id is passed.
     */
    @f_2("/loner/v1/alarms")
    d7.b_2<AllReminderListResponse> fetchReminders(@i_2("Authorizer") String authToken);

    /**
     * The whole access-token path and its query string come in as the dynamic URL; no Authorizer
     * header is sent, since this call is what yields the token.
     */
    @f_2
    d7.b_2<AuthResponse> fetchAuthToken(@y_2 String param);

    /**
     * The config type is fixed in the path, so this call always asks for the reminder settings
     * group.
     */
    @f_2("/loner/v1/config-setting?type=remainder")
    d7.b_2<ReminderConfiguration> fetchReminderConfig(@i_2("Authorizer") String authToken);

    /**
     * The caller builds the full URL with the is_active flag in the query; the request has no
     * body.
     */
    @p_2
    d7.b_2<ReminderResponse> updateReminderActive(@i_2("Authorizer") String authToken, @y_2 String param);

    /**
     * Continuous monitoring api
     *
     * @param authToken Authorization header token.
     * @param param     model of api param
     */
    @p_2("/loner/v1/continuous-monitor")
    d7.b_2<MonitorReponse> continuousMonitor(@i_2("Authorizer") String authToken,
                                            @a_2 MonitorRequest param);

}
