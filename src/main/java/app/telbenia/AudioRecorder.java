package app.telbenia;

import android.media.AudioRecord;
import android.os.Environment;

public class AudioRecorder {

    public static String storageDir;

    public static volatile AudioRecorder instance;

    public static int sampleRate = 16000;

    public static int bitsPerSample = 16;

    public static int channelCount = 2;

    public static int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, bitsPerSample, channelCount), 1280);

    public AudioRecord recorder = new AudioRecord(1, 16000, 16, 2, bufferSize);

    static {
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio/local/";
        String wavPath = storageDir + "record.wav";
        String pcmPath = storageDir + "record.pcm";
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
        recorder = new AudioRecord(1, 16000, 16, 2, bufferSize);
        recorder.startRecording();
    }

    public void stopRecording() {
        if (recorder != null
                && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
    }
}
