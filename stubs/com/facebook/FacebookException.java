/*
 * Stand-in for the Facebook Android SDK's FacebookException. The sign-in service is not part of this project:
 * a login error carries the message of the login screen's answer.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
