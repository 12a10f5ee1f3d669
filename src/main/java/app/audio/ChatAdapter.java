package app.audio;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdazo.hms_2716.MainActivity;
import com.ixdazo.hms_2716.R;

import java.util.List;

/**
 * 对话列表适配器：每条消息显示识别文本及其译文，靠说话人所在的一侧对齐。
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    public List<ChatMessage> messages;
    public MainActivity activity;

    public ChatAdapter(List<ChatMessage> messages, MainActivity activity) {
        this.messages = messages;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.chat_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        int gravity = message.side == 0 ? Gravity.LEFT : Gravity.RIGHT;
        holder.textView.setGravity(gravity);
        holder.translationView.setGravity(gravity);
        holder.textView.setText(message.text);
        holder.translationView.setText(message.translation);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView translationView;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.msg_text);
            translationView = view.findViewById(R.id.msg_translation);
        }
    }
}
