/*
 * Shows recently used language names, one inflated row each, with a check icon shown only on the
 * first row. Rows are recycled through a ViewHolder kept in the view's tag. ViewLayoutHelper sizes
 * the text and icon from the two scale factors once, when a row is first inflated.
 */
package app.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ui.ViewLayoutHelper;

import com.ixdazo.hms_2716.R;

import java.util.List;

/**
 * 最近使用的语言列表适配器。
 * 列表首项显示勾选图标。
 */
public class RecentLanguageAdapter extends BaseAdapter {

    public Context context;
    /** 最近使用的语言名称列表，由调用方传入 */
    public List<String> items = null;
    /** 屏幕缩放比例，用于动态计算字号和高度 */
    public double scaleHeight;
    public double scaleWidth;

    public RecentLanguageAdapter(Context context, List<String> items, double scaleHeight, double scaleWidth) {
        this.context = context;
        this.items = items;
        this.scaleHeight = scaleHeight;
        this.scaleWidth = scaleWidth;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecentLanguageAdapter.ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            //加载布局文件
            convertView = LayoutInflater.from(context).inflate(R.layout.language_recently_item, null);
            //调用布局资源的setTag方法，放某个数据
            convertView.setTag(viewHolder);
            viewHolder.nameText = convertView.findViewById(R.id.name);
            viewHolder.checkIcon = convertView.findViewById(R.id.check);

            // 按比例缩小控件
            ViewLayoutHelper util = new ViewLayoutHelper();
            // Sizing happens only here, and recycled rows keep the values applied on their first
            // inflation.
            util.layoutText(viewHolder.nameText, scaleHeight, scaleWidth, 112, 0, 0, 0, 55);
            util.layoutView(viewHolder.checkIcon, scaleHeight, scaleWidth, 42, 42,0, 0);
        } else {
            viewHolder = (RecentLanguageAdapter.ViewHolder) convertView.getTag();
        }

        // Only position 0 shows the check. INVISIBLE rather than GONE keeps the icon's space, so
        // names line up on every row.
        if(position == 0){
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
        }else{
            viewHolder.checkIcon.setVisibility(View.INVISIBLE);
        }
        //设置text值
        viewHolder.nameText.setText(items.get(position));
        return convertView;
    }

    /**
     * Holds the row's child views so recycled rows skip the findViewById lookups.
     */
    public final static class ViewHolder {
        public TextView nameText;
        public ImageView checkIcon;
    }
}
