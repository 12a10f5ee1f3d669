/*
 * Receives the outcome of startPlay: an error code with a message, or success.
 */
package com.rendara.speech;

public interface YushuPlayCallback {
    void onError(int error, String message);

    void onSuccess();
}
