/*
 * Holds four parallel 32-entry arrays that share one index: string resource IDs, display names for
 * the language list, locale tags and two-letter country codes. Each lookup scans one array for the
 * first exact equals match and returns the entry at that index from another array. The arrays must
 * therefore keep the same order and length. Lookups that find nothing return 0 for a resource ID
 * and null for strings. Although the class extends Activity, all its members are static and need
 * no instance.
 */
package app.audio.transfer;

import android.app.Activity;

import com.ixdazo.hms_2716.R;

/**
 * 多语言对照表。
 * 管理"显示名称 → 资源字符串ID / 国家代码 / 区域标签"的双向映射。
 */
public class LanguageTable extends Activity {

    /**
     * 语言显示名称对应的字符串资源 ID（strings.xml 中定义）。
     * 可通过 {@link #getNameResId(String)} 按显示名称查找。
     */
    public static int[] nameResIds = new int[]{
        R.string.default2, R.string.languagemap2, R.string.languagemap3, R.string.languagemap4,
        R.string.default1, R.string.languagemap6, R.string.languagemap7, R.string.languagemap8,
        R.string.languagemap9, R.string.languagemap10, R.string.languagemap11, R.string.languagemap12,
        R.string.languagemap13, R.string.languagemap14, R.string.languagemap15, R.string.languagemap16,
        R.string.default3, R.string.languagemap18, R.string.languagemap19, R.string.languagemap20,
        R.string.languagemap21, R.string.languagemap22, R.string.languagemap23, R.string.languagemap24,
        R.string.languagemap25, R.string.languagemap26, R.string.languagemap27, R.string.languagemap28,
        R.string.languagemap29, R.string.languagemap30, R.string.languagemap31, R.string.languagemap32
    };

    /** 语言在语言列表中的显示名称 */
    public static String[] displayNames = new String[]{
        "(US)English",          // 0  美利坚
        "\u0627\u0644\u0639\u0631\u0628\u064A\u0629 (\u0627\u0644\u0633\u0639\u0648\u062F\u064A\u0629)(SA)", // 1  阿拉伯
        "(CZ)\u010Ce\u0161tina",     // 2  捷克
        "(CN)\u666E\u901A\u8BDD",    // 3  中文（普通话）
        "(TW)\u4E2D\u56FD\u8A9E",    // 4  中国語（繁体）
        "(HR)Hrvatski",         // 5  克罗地亚
        "(DK)Dansk",            // 6  丹麦
        "(UK)English",          // 7  英国
        "(FI)Suomi",            // 8  芬兰
        "(FR)Fran\u00E7ais",    // 9  法国
        "(DE)Deutsch",          // 10 德国
        "(GR)\u0395\u03BB\u03BB\u03B7\u03BD\u03B9\u03BA\u03AC",  // 11 希腊
        "(HU)Magyar",           // 12 匈牙利
        "(ID)Bahasa Indonesia", // 13 印尼
        "(IN)h\u0939\u00A4\u09262",    // 14 印地
        "(IT)Italiano",         // 15 意大利
        "(JP)\u65E5\u672C\u8A9E",    // 16 日文
        "(KR)\uD55C\uAD6D\uC5B4",    // 17 韩国
        "(MY)Bahasa Melayu",    // 18 马来语
        "(NL)Nederlands",       // 19 荷兰
        "(NO)Norsk bokm\u00E5l",// 20 挪威
        "(PL)Polski",           // 21 波兰
        "(PT)Portugu\u00EAs",    // 22 葡萄牙
        "(RO)Rom\u00E2n\u0103",  // 23 罗马尼亚
        "(RU)\u0420\u0443\u0441\u0441\u043A\u0438\u0439",       // 24 俄罗斯
        "(ES)Espa\u00F1ol",     // 25 西班牙
        "(SK)Sloven\u010Dina",   // 26 斯洛伐克
        "(SE)Svenska",          // 27 瑞典语
        "(TH)\u0E44\u0E17\u0E22",     // 28 泰语
        "(TR)T\u00FCrk\u00E7e",  // 29 土耳其
        "(UA)\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430",// 30 乌克兰
        "(VN)Ti\u1EBFng Vi\u1EC7t" // 31 越南语
    };

    /** 语言对应的 locale 标签，如 "zh-TW"、"en-US" */
    public static String[] localeTags = new String[]{
        "en-US", "ar-SA", "cs-CZ", "zh", "zh-TW", "hr-HR", "da-DK", "en-GB",
        "fi-FI", "fr-FR", "de-DE", "el-GR", "hu-HU", "id-ID", "hi-IN", "it-IT",
        "ja-JP", "ko-KR", "ms-MY", "nl-NL", "nb-NO", "pl-PL", "pt-PT", "ro-RO",
        "ru-RU", "es-ES", "sk-SK", "sv-SE", "th-TH", "tr-TR", "uk-UA", "vi-VN"
    };

    /** 语言对应的国家代码 */
    public static String[] countryCodes = new String[]{
        "US", "SA", "CZ", "CN", "TW", "HR", "DK", "UK", "FI", "FR", "DE", "GR",
        "HU", "ID", "IN", "IT", "JP", "KR", "MY", "NL", "NO", "PL", "PT", "RO",
        "RU", "ES", "SK", "SE", "TH", "TR", "UA", "VN"
    };

    /**
     * 根据显示名称查找对应的字符串资源 ID。
     *
     * @param displayName 语言显示名称
     * @return 字符串资源 ID，未找到返回 0
     */
    public static int getNameResId(String displayName) {
        for (int i = 0; i < displayNames.length; i++) {
            // The match must be exact, parenthesized prefix included, so "(FR)Français" maps to
            // index 9 but "Français" finds nothing.
            if (displayNames[i].equals(displayName)) {
                return nameResIds[i];
            }
        }
        // 0 is never a valid Android resource ID, so callers can test for it.
        return 0;
    }

    /**
     * 根据显示名称查找对应的国家代码。
     *
     * @param displayName 语言显示名称，如 "(CN)普通话"
     * @return 国家代码（如 "CN"），未找到返回 null
     */
    public static String getCountryCode(String displayName) {
        for (int i = 0; i < displayNames.length; i++) {
            // The code comes from the same index, so "(UK)English" gives "UK" and "(US)English"
            // gives "US".
            if (displayNames[i].equals(displayName)) {
                return countryCodes[i];
            }
        }
        return null;
    }

    /**
     * 根据国家代码查找对应的语言显示名称。
     *
     * @param countryCode 国家代码（如 "CN"）
     * @return 语言显示名称（如 "(CN)普通话"），未找到返回 null
     */
    public static String getDisplayNameForCountry(String countryCode) {
        // The loop bound is the name array's length while countryCodes is indexed, which relies on
        // the two lengths being equal. A null code never matches and returns null.
        for (int i = 0; i < displayNames.length; i++) {
            // Country codes follow each name's parenthesized prefix, so "UK" finds "(UK)English"
            // even though that entry's locale tag is "en-GB".
            if (countryCodes[i].equals(countryCode)) {
                return displayNames[i];
            }
        }
        return null;
    }

    /**
     * 根据显示名称查找对应的 locale 标签。
     *
     * @param displayName 语言显示名称
     * @return locale 标签（如 "zh-TW"），未找到返回 null
     */
    public static String getLocaleTag(String displayName) {
        for (int i = 0; i < displayNames.length; i++) {
            if (displayNames[i].equals(displayName)) {
                // Locale tags do not always repeat the country code. "(UK)English" gives "en-GB",
                // and "(CN)" entries give plain "zh" with no region.
                return localeTags[i];
            }
        }
        return null;
    }
}
