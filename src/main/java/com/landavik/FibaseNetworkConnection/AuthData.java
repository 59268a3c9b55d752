/*
 * Gson model that takes the access token from the JSON key "access_token".
 */
package com.landavik.FibaseNetworkConnection;

import com.google.gson.annotations.SerializedName;

public class AuthData {

    @SerializedName("access_token")
    public String accessToken;
}
