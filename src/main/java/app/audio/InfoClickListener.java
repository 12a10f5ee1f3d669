package app.audio;

import android.content.Intent;
import android.view.View;

import app.audio.transfer.AudioUtils;

import com.ixdazo.hms_2716.InfoActivity;
import com.ixdazo.hms_2716.MainActivity;

/**
 * 信息图标：把耳机连接交给信息页面并打开它。
 */
public class InfoClickListener implements View.OnClickListener {

    public MainActivity activity;

    public InfoClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AudioUtils.socketThread = activity.socketThread;
        activity.startActivity(new Intent(activity, InfoActivity.class));
    }
}
