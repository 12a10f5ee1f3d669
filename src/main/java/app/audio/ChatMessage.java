package app.audio;

/**
 * 对话列表中的一条消息：识别文本、译文、说话人一侧（0 左、1 右）和目标语言。
 */
public class ChatMessage {

    public String text;
    public String translation;
    public int side;
    public String language;

    public ChatMessage(String text, String translation, int side, String language) {
        this.text = text;
        this.translation = translation;
        this.side = side;
        this.language = language;
    }
}
