package app.telbenia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

public class AudioRecorder {

    public static String storageDir;

    public static volatile AudioRecorder instance;

    public static int sampleRate = 16000;

    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    public static int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), 1280);

    public AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

    static {
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio/local/";
    }

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    public void restartRecording() {
        recorder.release();
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
        recorder.startRecording();
    }

    public void stopRecording() {
        if (recorder != null
                && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
    }
}
