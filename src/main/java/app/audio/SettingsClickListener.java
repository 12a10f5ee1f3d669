package app.audio;

import android.content.DialogInterface;

import com.ixdazo.hms_2716.PermissionsActivity;

/**
 * 权限说明对话框的“设置”按钮：打开本应用的设置页面。
 */
public class SettingsClickListener implements DialogInterface.OnClickListener {

    public PermissionsActivity activity;

    public SettingsClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openAppDetailsSettings();
    }
}
