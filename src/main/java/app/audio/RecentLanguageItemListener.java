package app.audio;

import android.view.View;
import android.widget.AdapterView;

import com.ixdazo.hms_2716.LanguageSelectActivity;

/**
 * 最近使用语言列表的点击：把所选语言交回 MainActivity。
 */
public class RecentLanguageItemListener implements AdapterView.OnItemClickListener {

    public LanguageSelectActivity activity;

    public RecentLanguageItemListener(LanguageSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AllLanguageItemListener.returnLanguage(activity, activity.recentLanguageNames.get(position));
    }
}
