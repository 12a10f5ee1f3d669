package ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 按屏幕比例缩放控件：设计稿像素乘以缩放比例（取宽、高比例中较小者）。
 * 传入 0 的尺寸保持不变。
 */
public class ViewLayoutHelper {

    /** 设置高度、宽度 */
    public void resize(View view, double scaleHeight, double scaleWidth, int height, int width) {
        layoutView(view, scaleHeight, scaleWidth, height, width, 0, 0);
    }

    /** 设置高度、宽度、左边距、上边距 */
    public void layoutView(View view, double scaleHeight, double scaleWidth, int height, int width, int left, int top) {
        double scale = Math.min(scaleHeight, scaleWidth);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (height != 0) params.height = (int) (height * scale);
        if (width != 0) params.width = (int) (width * scale);
        if (left != 0) params.leftMargin = (int) (left * scale);
        if (top != 0) params.topMargin = (int) (top * scale);
        view.setLayoutParams(params);
    }

    /** 设置字号（像素） */
    public void scaleTextSize(TextView view, double scaleHeight, double scaleWidth, int textSize) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize * Math.min(scaleHeight, scaleWidth)));
    }

    /** 设置高度、宽度、左边距、上边距和字号 */
    public void layoutText(TextView view, double scaleHeight, double scaleWidth, int height, int width, int left, int top, int textSize) {
        layoutView(view, scaleHeight, scaleWidth, height, width, left, top);
        if (textSize != 0) scaleTextSize(view, scaleHeight, scaleWidth, textSize);
    }
}
