package app.audio;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 检查权限是否已授予。
 */
public class PermissionHelper {

    public Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /** 任一权限未授予时返回 true */
    public boolean hasMissingPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
