/*
 * Static helpers shared by the frame parsers and the cleanup task. They convert hex text to bytes
 * and back, fill a trailing checksum byte, and splice split frame text. They also delete .pcm
 * files under the external storage audio/server folder and read the app's version name. A static
 * SocketThread field is also kept here for other code to share.
 */
package app.audio.transfer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import app.audio.SocketThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioUtils {
    /**
     * Uppercase digit table indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    public static SocketThread socketThread;

    public static void deleteOldPcmFiles() {
        String path = Environment.getExternalStorageDirectory().getPath().toString() + "/audio/server/";
        Log.e("file",path);
        File dir = new File(path);
        List<String> fileList = new ArrayList();
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting by modification time makes the deletion walk run oldest file first.
            Arrays.sort(files, new FileTimeComparator());
            for (File file : files) {
                // The test takes the text from the first dot, so "a.pcm" is deleted but "a.b.pcm"
                // is not (".b.pcm"). A missing or unreadable directory gives null from listFiles,
                // and then nothing is deleted.
                if (file.getName().contains(".") && file.getName().substring(file.getName().indexOf(".")).equals(".pcm")) {
                    fileList.add(file.getName());
                    Log.e("file.getName()",file.getName());
                    File f = new File(path + file.getName());
                    if (f.exists()){
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * byte[]转16进制字符串，每个字节后跟一个空格
     */
    public static String toHexString(byte[] bytes) {
        if (bytes != null) {
            StringBuilder hs = new StringBuilder(2 * bytes.length);
            int i = 0;

            while (i <= bytes.length - 1) {
                // Masking with 240 before shifting keeps negative bytes from sign-extending. For
                // example, {0x50, (byte) 0xAB} becomes "50 AB " with a trailing space.
                hs.append(HEX_CHARS[(bytes[i] & 240) >> 4]);
                hs.append(HEX_CHARS[bytes[i] & 15]);
                hs.append(" ");
                i++;
            }
            return hs.toString();
        } else {
            return null;
        }
    }

    public static byte[] hexToBytes(String hexString) {
        byte[] bArrOut = null;
        // Strips every "0x" and all whitespace, then parses digit pairs, so "50 49 0A" gives
        // {0x50, 0x49, 0x0A}. An empty string gives an empty array. An odd digit count makes the
        // last substring run past the end and throw, and non-hex characters throw
        // NumberFormatException.
        String hexString2 = hexString.trim().replaceAll("0x", "").replaceAll("\\s+", "");
        bArrOut = new byte[(hexString2.length() / 2)];
        int high;
        int i = 0;
        int j = 0;
        while (i <= hexString2.length() - 1) {
            high = Integer.parseInt(hexString2.substring(i, i + 2), 16);
            i += 2;
            bArrOut[j] = (byte) high;
            j++;
        }
        return bArrOut;
    }

    //每两个字节字符串之间有空格
    public static byte[] compactHexToBytes(String hexStr) {
        // Null or empty text returns null. Only spaces are removed and the text is uppercased. "1a
        // 2B" gives {0x1A, 0x2B}, and a trailing odd digit is ignored because the result length
        // rounds down.
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }
        hexStr = hexStr.replaceAll(" ", "").toUpperCase();
        byte[] result = new byte[hexStr.length() / 2];
        char[] hexChars = hexStr.toCharArray();
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((byte) ("0123456789ABCDEF".indexOf(hexChars[i * 2])) << 4 | (byte) ("0123456789ABCDEF"
                    .indexOf(hexChars[i * 2 + 1])));
        }
        return result;
    }

    public static byte[] computeChecksum(byte[] result) {
        // Overwrites the last byte in place with the wrapping byte sum of indices 2 through
        // length-2, skipping the first two bytes. {0x50, 0x49, 0x01, 0x02, 0x00} ends as ...0x03.
        // An empty array throws.
        result[result.length - 1] = 0;
        for (int i = 2; i < result.length - 1; i++) {
            result[result.length - 1] += result[i];
        }
        return result;
    }

    public static byte[] hexToBytesFrom(String hexStr, int start) {
        // start counts characters of the text, not bytes. With spaced text each byte takes three
        // characters, so start 6 skips two bytes.
        return compactHexToBytes(hexStr.substring(start));
    }

    /** 按 prefix 分割出的 parts 中第 i 段之后的部分，各段前仍带 prefix；没有则为空串 */
    public static String partsAfter(String[] parts, int i, String prefix) {
        // Rejoins the pieces from index i with the prefix and then cuts off piece i itself. For
        // parts ["", " 01", " 02"] and i = 1, the result is "50 49 02"; for the last index it is
        // "".
        return String.join(prefix, Arrays.copyOfRange(parts, i, parts.length)).substring(parts[i].length());
    }


    /**
     * 获取App的版本号
     */
    public static String getAppVersionName(Context context){
        // Stays "" if the package lookup fails.
        String versionName = "";
        try{
            // 获取软件版本名，对应 AndroidManifest.xml 下android:versionName
            PackageManager pm = context. getPackageManager () ;
            PackageInfo pi = null ;
            pi = pm.getPackageInfo(context. getPackageName (), 0) ;
            versionName = pi. versionName ;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace() ;
        }
        return versionName ;
    }
}
