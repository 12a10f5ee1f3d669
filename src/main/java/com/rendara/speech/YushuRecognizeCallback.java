/*
 * Receives recognition events; ComplexSpeech sends onError codes 30002, 30004 and 30009 directly.
 */
package com.rendara.speech;

public interface YushuRecognizeCallback {

    void onRecognizeSuccess(int seq, String text);

    void onTranslateSuccess(int seq, String text);

    void onSpeechSuccess(String text);

    void onError(int err, String msg);

    void onOpen();

    void onFinish();

    void onTextFinish();
}
