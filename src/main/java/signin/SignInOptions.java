package signin;

import com.google.android.gms.common.api.Api;

import app.apiresult.Objects2;

/**
 * This class represents optional arguments to be used
 * when building a SignInClient.
 */
public final class SignInOptions implements Api.ApiOptions.Optional {
    /**
     * Shared all-defaults instance, used whenever no options object is supplied.
     */
    public static final SignInOptions DEFAULT;

    private final boolean forceCodeForRefreshToken;
    private final boolean hostedDomainRestricted;
    private final boolean idTokenRequested;
    private final boolean serverAuthRequested;
    private final String hostedDomain;
    private final String serverClientId;
    private final Long tokenTimeout;
    private final Long tokenExpiry;
    private final String accountName;

    static {
        // The Builder instance is discarded; the line only touches the nested class.
        new Builder();
        // The values passed here match what the constructor stores anyway.
        DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null);
    }

    // The arguments are ignored; every instance holds the default values.
    private SignInOptions(boolean forceCodeForRefreshToken, boolean serverAuthRequested, String hostedDomain, boolean idTokenRequested,
                          String accountName, String serverClientId, boolean hostedDomainRestricted, Long tokenTimeout, Long tokenExpiry) {
        // Every field is fixed to false or null, whatever the caller passed, so all instances
        // compare equal.
        this.forceCodeForRefreshToken = false;
        this.serverAuthRequested = false;
        this.hostedDomain = null;
        this.idTokenRequested = false;
        this.hostedDomainRestricted = false;
        this.tokenTimeout = null;
        this.tokenExpiry = null;
        this.accountName = null;
        this.serverClientId = null;
    }

    /**
     * Returns the token timeout associated with the options; may be null.
     */
    public final Long getTokenTimeout() {
        return tokenTimeout;
    }

    /**
     * Returns the account name associated with the options; may be null.
     */
    public final String getAccountName() {
        return accountName;
    }

    /**
     * Returns the serverClientId associated with the options; may be null.
     */
    public final String getServerClientId() {
        return serverClientId;
    }

    /**
     * Returns the tokenExpiry associated with the options; may be null.
     */
    public final Long getTokenExpiry() {
        return tokenExpiry;
    }

    /**
     * Returns the hostedDomain associated with the options; may be null.
     */
    public final String getHostedDomain() {
        return hostedDomain;
    }

    /**
     * Compares all nine fields. Strings and Longs go through Objects2.equal, so two nulls count as
     * equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        SignInOptions other = (SignInOptions) obj;
        return forceCodeForRefreshToken == other.forceCodeForRefreshToken
                && serverAuthRequested == other.serverAuthRequested
                && Objects2.equal(hostedDomain, other.hostedDomain)
                && idTokenRequested == other.idTokenRequested
                && hostedDomainRestricted == other.hostedDomainRestricted
                && Objects2.equal(accountName, other.accountName)
                && Objects2.equal(serverClientId, other.serverClientId)
                && Objects2.equal(tokenTimeout, other.tokenTimeout)
                && Objects2.equal(tokenExpiry, other.tokenExpiry);
    }

    /**
     * Returns whether ID tokens should be requested for the options.
     */
    public final boolean getIdTokenRequested() {
        return idTokenRequested;
    }

    /**
     * Returns whether a server auth code should be requested for the options.
     */
    public final boolean getServerAuthRequested() {
        return serverAuthRequested;
    }

    /**
     * Returns whether refresh tokens should be forced to be returned for the options.
     */
    public final boolean getForceCodeForRefreshToken() {
        return forceCodeForRefreshToken;
    }

    /**
     * Hashes the same nine fields that equals compares, which keeps hashCode consistent with
     * equals.
     */
    @Override
    public final int hashCode() {
        return Objects2.hashCode(forceCodeForRefreshToken, serverAuthRequested, hostedDomain, idTokenRequested, hostedDomainRestricted, accountName, serverClientId, tokenTimeout, tokenExpiry);
    }

    /**
     * Returns whether the user's hosted domain is restricted
     */
    public final boolean getHostedDomainRestricted() {
        return hostedDomainRestricted;
    }

    /**
     * Builder for Sign In Client options.
     */
    public static final class Builder {
    }
}
