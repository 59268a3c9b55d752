/*
 * Builds the sign-in client for the public sign-in API, turning the untyped options argument into
 * SignInOptions.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.signin.internal.a_2;

import app.apiresult.ClientSettings;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object object, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        SignInOptions options;
        // Missing options fall back to SignInOptions.DEFAULT. A non-null argument of another type
        // fails the cast with ClassCastException.
        if(object == null) {
            options = SignInOptions.DEFAULT;
        }
        else {
            options = (SignInOptions) object;
        }

        return new a_2(context, looper, true, clientSettings, options, connectionCallbacks, onConnectionFailedListener);
    }
}
