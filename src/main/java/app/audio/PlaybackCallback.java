package app.audio;

import app.audio.transfer.AudioPlayer;

import com.rendara.speech.YushuRecognizeCallback;

import java.io.File;

/**
 * 译文语音播放的回调。播放结束或失败时，本轮翻译按“没有语音可播”收尾
 * （onSpeechSuccess 传空路径：停止语音识别、隐藏图标、通知耳机停止）；
 * 被新一轮按键打断时只删除文件。
 */
public class PlaybackCallback implements AudioPlayer.PlaybackListener {

    public YushuRecognizeCallback callback;
    public String filePath;

    public PlaybackCallback(YushuRecognizeCallback callback, String filePath) {
        this.callback = callback;
        this.filePath = filePath;
    }

    @Override
    public void onFinished() {
        new File(filePath).delete();
        callback.onSpeechSuccess("");
    }

    @Override
    public void onStopped() {
        new File(filePath).delete();
    }

    @Override
    public void onError(String message) {
        new File(filePath).delete();
        callback.onSpeechSuccess("");
    }
}
