/*
 * Gson wrapper whose "data" object is parsed into AuthData, which holds the access token.
 */
package com.landavik.FibaseNetworkConnection;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("data")
    public AuthData data;
}
