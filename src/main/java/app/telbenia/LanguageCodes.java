package app.telbenia;

import app.audio.transfer.LanguageTable;

public class LanguageCodes {

    // 握手包里的语言码：LanguageTable.localeTags 中的序号加 1，0 表示没有或不认识
    public static int codeOf(String tag) {
        if (tag == null) return 0;
        for (int i = 0; i < LanguageTable.localeTags.length; i++) {
            if (LanguageTable.localeTags[i].equals(tag)) return i + 1;
        }
        return 0;
    }
}
