/*
 * Feeds a list of Language entries into a list view, with one inflated text row per entry sized
 * from the smaller of two screen scale factors. getView recycles rows through a ViewHolder kept as
 * the view's tag, so scaling runs only when a row is first inflated. The SectionIndexer methods
 * map between list positions and the character code of each entry's sort letter. This lets a
 * letter index or fast scroller jump to the first entry for a letter.
 */
package app.audio.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixdazo.hms_2716.R;
import com.ixdazo.hms_2716.entity.Language;

import java.util.List;

/**
 * 语言列表适配器。
 * 通过 {@link SectionIndexer} 接口按首字母定位列表项。
 */
public class LanguageAdapter extends BaseAdapter implements SectionIndexer {

    public Context context;
    /** 语言数据源，由调用方传入 */
    public List<Language> languages = null;
    /** 屏幕缩放比例，用于动态计算字号和高度 */
    public double scaleHeight;
    public double scaleWidth;

    public LanguageAdapter(Context context, List<Language> languages, double scaleHeight, double scaleWidth) {
        this.context = context;
        this.languages = languages;
        this.scaleHeight = scaleHeight;
        this.scaleWidth = scaleWidth;
    }

    @Override
    public int getCount() {
        return this.languages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int i) {
        for (int j = 0; j < getCount(); j++) {
            // Matches the uppercased first character against the section code. For example,
            // section 66 ('B') returns the first index whose sort letter starts with b or B, and
            // -1 if none does.
            if (languages.get(j).getSortLetter().toUpperCase().charAt(0) == i) {
                return j;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Returns the raw character code of the first sort-letter character, for example 97 for
        // "a". An empty sort letter makes charAt throw.
        return languages.get(i).getSortLetter().charAt(0);
    }

    @Override
    public Object[] getSections() {
        // Supplies no section objects, so callers can only use the two character-code methods
        // above.
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        Language language = languages.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            //加载布局文件
            convertView = LayoutInflater.from(context).inflate(R.layout.language_item, null);
            //调用布局资源的setTag方法，放某个数据
            convertView.setTag(viewHolder);
            viewHolder.nameText = convertView.findViewById(R.id.name);

            // 按比例缩小控件
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.nameText.getLayoutParams();
            // Picks the smaller of the two factors so the row fits both directions. For example, a
            // height factor of 0.8 and a width factor of 0.6 give 0.6; equal factors give
            // scaleWidth.
            double ds =  scaleHeight > scaleWidth ? scaleWidth : (scaleHeight < scaleWidth ? scaleHeight : scaleWidth);

            // With a factor of 0.6 the row height becomes (int) 73.8 = 73 px.
            lp.height = (int) (123 * ds);
            // The text size is set in raw pixels, for example 55 × 0.6 = 33 px, so it scales with
            // the same factor as the row height.
            viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (55 * ds));
        } else {
            // A recycled row already has its holder and its scaled sizes, so only color and text
            // are refreshed below.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (language.isSelected()) {
            viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.languagecolor));
        } else {
            viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.languagecolor));
        }

        //设置text值
        viewHolder.nameText.setText(languages.get(position).getName());
        return convertView;
    }

    public final static class ViewHolder {
        public TextView nameText;
    }
}
