/*
 * Reports the verifyDevice outcome: success, or a status code with a message.
 */
package com.rendara.speech;

public interface YushuVerifyCallback {

    void onSuccess();

    void onError(int statusCode, String errorMessage);
}
