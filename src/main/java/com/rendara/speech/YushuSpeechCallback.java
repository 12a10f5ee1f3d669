/*
 * Receives TTS events; cancelTTS passes the result file path to onSpeechSuccess.
 */
package com.rendara.speech;

public interface YushuSpeechCallback {

    void onSpeechSuccess(String str);

    void onError(int statusCode, String errorMessage);

    void onFinish();

    void onOpen();
}
