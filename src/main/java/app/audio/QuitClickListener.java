package app.audio;

import android.content.DialogInterface;

import com.ixdazo.hms_2716.PermissionsActivity;

/**
 * 权限说明对话框的“退出”按钮：结束权限请求，并以结果 1 通知调用方一同关闭。
 */
public class QuitClickListener implements DialogInterface.OnClickListener {

    public PermissionsActivity activity;

    public QuitClickListener(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(1);
        activity.finish();
    }
}
