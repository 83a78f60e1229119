/*
 * Stand-in for the Facebook Android SDK's LoginResult. The sign-in service is not part of this project:
 * it carries the token of a successful login.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
