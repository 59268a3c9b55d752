/*
 * Turns a failed status into an exception, choosing the resolvable subtype when the status carries
 * a resolution the caller can start.
 */
package app.apiresult;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class ApiExceptionFactory {

    public static ApiException createException(Status status) {
        return status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status);
    }

}
