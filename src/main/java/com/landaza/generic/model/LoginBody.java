/*
 * Request body that holds the login credentials passed to its constructor, with private fields and
 * no getters.
 */
package com.landaza.generic.model;

/**
 * Un model pour se logger
 */

public class LoginBody {
    /**
     * The username to login
     */
    private String _username;

    /**
     * Pasword to login
     */
    private String _password;

    public LoginBody(String username, String password) {
        _username = username;
        _password = password;
    }
}
