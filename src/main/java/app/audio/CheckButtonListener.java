package app.audio;

import android.view.View;

import com.ixdazo.hms_2716.LanguageSelectActivity;

/**
 * 确认按钮：交回当前选中的语言。
 */
public class CheckButtonListener implements View.OnClickListener {

    public LanguageSelectActivity activity;

    public CheckButtonListener(LanguageSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AllLanguageItemListener.returnLanguage(activity, activity.defaultLanguage);
    }
}
