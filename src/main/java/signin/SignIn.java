/*
 * Declares two sign-in Api objects, each pairing a name with a client builder and its own
 * ClientKey; the separate keys keep the two APIs' clients apart. The public API builds clients
 * through SignInClientBuilder. The internal API's builder throws whenever a client is requested.
 */
package signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.signin.internal.a_2;

/**
 * Sign-in API definitions with their client keys and builders.
 */
public final class SignIn {
    private static final Api.ClientKey<a_2> signInClientKey = new Api.ClientKey<a_2>();
    private static final Api.ClientKey<a_2> internalClientKey = new Api.ClientKey<a_2>();
    public static final Api.AbstractClientBuilder<a_2, SignInOptions> signInClientBuilder = new SignInClientBuilder();

    private static final Api.AbstractClientBuilder<a_2, Object> internalClientBuilder = new StubClientBuilder();
    private static final Scope profileScope = new Scope("profile");
    private static final Scope emailScope = new Scope("email");


    public static final Api<SignInOptions> signInApi = new Api<SignInOptions>("SignIn.API", SignIn.signInClientBuilder, SignIn.signInClientKey);

    private static final Api<Object> signInInternalApi = new Api<Object>("SignIn.INTERNAL_API", SignIn.internalClientBuilder, SignIn.internalClientKey);

}
