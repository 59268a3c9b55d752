package signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.internal.d_2;

import app.apiresult.ResolveRequest;

/**
 * An {@link Api.Client} for sign-in.
 */
public interface SignInClient extends Api.Client {
    /**
     * Starts connecting the client.
     */
    public void connect();

    public void clearAccount();

    /**
     * The blocking flag is passed through to the implementation unchanged.
     */
    public void resolveAccount(ResolveRequest callbacks, boolean blocking);

    public void setCallbacks(d_2 callbacks);
}
