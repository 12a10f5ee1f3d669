/*
 * Runs the .pcm cleanup from AudioUtils on whichever thread executes this Runnable, and prints any
 * exception instead of letting it escape run().
 */
package app.audio;

import app.audio.transfer.AudioUtils;

import com.ixdazo.hms_2716.MainActivity;

/**
 * 删除 PCM 文件的后台任务。
 */
public class CacheCleanupTask implements Runnable {

    /** 主 Activity 引用 */
    public final MainActivity activity;

    public CacheCleanupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            AudioUtils.deleteOldPcmFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
