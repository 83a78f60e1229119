/*
 * Stand-in for the Facebook Android SDK's FacebookCallback. The sign-in service is not part of this project:
 * LoginManager calls it with the login screen's answer.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
