package app.audio;

import android.content.DialogInterface;

import com.ixdazo.hms_2716.MainActivity;

/**
 * 识别错误对话框的 OK 按钮。
 */
public class ErrorDialogListener implements DialogInterface.OnClickListener {

    public MainActivity activity;

    public ErrorDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
