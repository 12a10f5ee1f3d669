package app.audio;

import android.os.AsyncTask;

import app.audio.transfer.AudioUtils;

import com.ixdazo.hms_2716.UpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 读取固件映像（assets 中的文件）并拆分为各段的十六进制文本，交给 UpdateActivity.checkVersion。
 * 映像由若干段组成，每段为 4 字节长度（低字节在前）加数据；第 0 段为头，其首字节为型号代码。
 */
public class FileSenderTask extends AsyncTask<String, Integer, ArrayList<String>> {

    public UpdateActivity activity;
    public String imagePath;
    public byte model;

    public FileSenderTask(UpdateActivity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }

    @Override
    public ArrayList<String> doInBackground(String... strings) {
        ArrayList<String> files = new ArrayList<>();
        try (InputStream in = activity.getAssets().open(imagePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] image = out.toByteArray();
            int offset = 0;
            while (offset + 4 <= image.length) {
                int length = (image[offset] & 0xFF) | (image[offset + 1] & 0xFF) << 8
                        | (image[offset + 2] & 0xFF) << 16 | (image[offset + 3] & 0xFF) << 24;
                byte[] segment = new byte[length];
                System.arraycopy(image, offset + 4, segment, 0, length);
                files.add(AudioUtils.toHexString(segment));
                offset += 4 + length;
            }
            model = image[4];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files;
    }

    @Override
    public void onPostExecute(ArrayList<String> files) {
        activity.checkVersion(files, model);
    }
}
