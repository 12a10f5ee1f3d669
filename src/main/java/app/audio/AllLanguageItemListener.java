package app.audio;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixdazo.hms_2716.LanguageSelectActivity;
import com.ixdazo.hms_2716.entity.Language;

/**
 * 全部语言列表的点击：把所选语言交回 MainActivity。
 */
public class AllLanguageItemListener implements AdapterView.OnItemClickListener {

    public LanguageSelectActivity activity;

    public AllLanguageItemListener(LanguageSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        returnLanguage(activity, activity.allLanguages.get(position).getName());
    }

    /** 以结果 1 和 Serializable 附加值 "language" 返回所选语言并关闭页面 */
    public static void returnLanguage(LanguageSelectActivity activity, String name) {
        Intent intent = new Intent();
        intent.putExtra("language", new Language(null, name, true));
        activity.setResult(1, intent);
        activity.finish();
    }
}
