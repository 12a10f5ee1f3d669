package app.audio.transfer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {

    public static AudioPlayer instance;

    public volatile boolean playing = false;

    public interface PlaybackListener {
        void onFinished();

        void onStopped();

        void onError(String message);
    }

    public void playFile(final String path, final PlaybackListener listener) {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int minBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize,
                        AudioTrack.MODE_STREAM);
                FileInputStream inputStream = null;
                boolean failed = false;

                try {
                    track.play();
                    inputStream = new FileInputStream(path);
                    byte[] buffer = new byte[minBufSize];

                    playing = true;
                    do {
                        int n = inputStream.read(buffer);
                        if (n == -1) {
                            break;
                        }

                        track.write(buffer, 0, n);
                    } while (playing);
                } catch (Exception e) {
                    listener.onError("playPCMRecord: e : " + e);
                    failed = true;
                } finally {
                    // still set when the file played to its end, cleared when stopped from outside; a failure was told by onError
                    if (playing && !failed) {
                        listener.onFinished();
                    } else if (!failed) {
                        listener.onStopped();
                    }

                    playing = false;
                    track.stop();
                    track.release();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
