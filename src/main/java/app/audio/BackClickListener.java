package app.audio;

import android.view.View;

import com.ixdazo.hms_2716.InfoActivity;

/**
 * 信息页面的返回按钮。
 */
public class BackClickListener implements View.OnClickListener {

    public InfoActivity activity;

    public BackClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
