package com.landaza.generic.model;

import com.google.gson.annotations.SerializedName;

/**
 * La réponse du serveur à une connexion
 */
public class LoginResponse {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
