/*
 * Lets the user pick a language. A list of three recently used names sits above the full list from
 * LanguageTable, and the current language is marked. The intent's "type" extra sets selectMode:
 * "from" gives 1, anything else gives 2. The mode number prefixes the preference keys "1", "2" and
 * "3", so each side keeps its own recent list in "language_recently_used_final". onCreate moves
 * the intent's "name" to the front of that list and saves it back as string resource ids from
 * LanguageTable.getNameResId. Clicks go to listener classes that receive this activity.
 */
package com.ixdazo.hms_2716;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ui.ViewLayoutHelper;
import app.audio.AllLanguageItemListener;
import app.audio.CheckButtonListener;
import app.audio.RecentLanguageItemListener;
import app.audio.adapter.LanguageAdapter;
import app.audio.adapter.RecentLanguageAdapter;
import app.audio.transfer.LanguageTable;

import com.ixdazo.hms_2716.entity.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageSelectActivity extends AppCompatActivity {
    public ImageView checkButton;
    public ListView allLanguageList, recentLanguageList;
    public RelativeLayout bottomLayout, recentlyUsedLayout, allLanguageLayout;
    public TextView allLanguageLabel, recentlyUsedLabel, titleView;
    public List<Language> allLanguages, filteredLanguages;
    public DisplayMetrics displayMetrics;
    public LanguageAdapter allLanguageAdapter;
    public RecentLanguageAdapter recentLanguageAdapter;
    public SharedPreferences recentPrefs;

    /**
     * Needs selectMode and recentPrefs set first. It reads the three saved resource ids for the
     * mode, with the first two defaults swapped in mode 2, turns them into names, and moves latest
     * to the front while keeping three entries. Examples: [A, B, C] with latest C gives [C, A, B];
     * with latest D, the third entry is dropped, giving [D, A, B]. If a name appears twice, only
     * its first occurrence is moved.
     */
    public final List<String> buildRecentList(String latest) {
        List<String> recent = new ArrayList<String>();
        recent.add(0, getString(recentPrefs.getInt(selectMode + "1",selectMode == 2 ? R.string.default2 : R.string.default1)));
        recent.add(1, getString(recentPrefs.getInt(selectMode + "2",selectMode == 2 ? R.string.default1 : R.string.default2)));
        recent.add(2, getString(recentPrefs.getInt(selectMode + "3",R.string.default3)));

        for (int i = 0; i < recent.size(); i++) {
            if (recent.get(i).equals(latest)) {
                recent.remove(i);
                recent.add(0,latest);
                return recent;
            }
        }
        recent.remove(2);
        recent.add(0, latest);
        return recent;
    }



    /**
     * Replaced by the intent's "name" extra in onCreate. It decides which row is marked selected
     * and becomes the newest recent entry.
     */
    public String defaultLanguage = "英語";
    public int selectedIndex = 0;
    public double scaleHeight;
    public double scaleWidth;
    public int designWidth = 1080, designHeight = 1920;
    public List<String> recentLanguageNames;
    /**
     * Stays 0 until onCreate reads the intent. Its value, 1 or 2, is also the prefix of every
     * preference key, for example "21" for the first recent entry in mode 2.
     */
    public int selectMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_language_select);
        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        scaleHeight = (double) displayMetrics.heightPixels / designHeight;
        scaleWidth = (double) displayMetrics.widthPixels / designWidth;
        Intent intent = getIntent();
        recentLanguageNames = new ArrayList<>();
        SharedPreferences.Editor editor;
        if (intent != null) {
            defaultLanguage = intent.getStringExtra("name");
            titleView = this.findViewById(R.id.source);
            // The launching intent must carry a "type" extra; a missing extra makes equals throw
            // here.
            if (intent.getStringExtra("type").equals("from")) {
                selectMode = 1;
                titleView.setText(getString(R.string.select_title_l));
                recentPrefs =  getSharedPreferences("language_recently_used_final", MODE_PRIVATE);
                recentLanguageNames.add(getString(recentPrefs.getInt(selectMode + "1",R.string.default1)));
                recentLanguageNames.add(getString(recentPrefs.getInt(selectMode + "2",R.string.default2)));
                recentLanguageNames.add(getString(recentPrefs.getInt(selectMode + "3",R.string.default3)));

            } else {
                selectMode = 2;
                titleView.setText(getString(R.string.select_title_r));
                recentPrefs =  getSharedPreferences("language_recently_used_final", MODE_PRIVATE);
                recentLanguageNames.add(getString(recentPrefs.getInt(selectMode + "1",R.string.default2)));
                recentLanguageNames.add(getString(recentPrefs.getInt(selectMode + "2",R.string.default1)));
                recentLanguageNames.add(getString(recentPrefs.getInt(selectMode + "3",R.string.default3)));
            }
            if (selectMode == 1) {
                recentLanguageNames=new ArrayList<>();
                recentLanguageNames = buildRecentList(defaultLanguage);
            } else if (selectMode == 2) {
                recentLanguageNames=new ArrayList<>();
                recentLanguageNames = buildRecentList(defaultLanguage);
            }
            // The first commit writes each key's current value back, or its default when the key
            // is absent, so all three keys exist. The second commit overwrites them with the
            // resource ids of the reordered list.
            editor = recentPrefs.edit();
            if (selectMode == 1) {
                editor.putInt(selectMode + "1",recentPrefs.getInt(selectMode + "1",R.string.default1));
                editor.putInt(selectMode + "2",recentPrefs.getInt(selectMode + "2",R.string.default2));
                editor.putInt(selectMode + "3",recentPrefs.getInt(selectMode + "3",R.string.default3));
            } else if (selectMode == 2) {
                editor.putInt(selectMode + "1",recentPrefs.getInt(selectMode + "1",R.string.default2));
                editor.putInt(selectMode + "2",recentPrefs.getInt(selectMode + "2",R.string.default1));
                editor.putInt(selectMode + "3",recentPrefs.getInt(selectMode + "3",R.string.default3));
            }
            editor.commit();
            if (selectMode == 1) {
                editor.putInt(selectMode + "1",LanguageTable.getNameResId(recentLanguageNames.get(0)));
                editor.putInt(selectMode + "2",LanguageTable.getNameResId(recentLanguageNames.get(1)));
                editor.putInt(selectMode + "3",LanguageTable.getNameResId(recentLanguageNames.get(2)));
            } else if (selectMode == 2) {
                editor.putInt(selectMode + "1",LanguageTable.getNameResId(recentLanguageNames.get(0)));
                editor.putInt(selectMode + "2",LanguageTable.getNameResId(recentLanguageNames.get(1)));
                editor.putInt(selectMode + "3",LanguageTable.getNameResId(recentLanguageNames.get(2)));
            }
            editor.commit();
        }
        checkButton = this.findViewById(R.id.check);
        allLanguageList = this.findViewById(R.id.lv_all_language);
        recentLanguageList = this.findViewById(R.id.lv_recently_used);
        bottomLayout = this.findViewById(R.id.bottom_layout);
        allLanguageLabel = this.findViewById(R.id.tv_all_language);
        recentlyUsedLabel = this.findViewById(R.id.tv_recently_used);
        recentlyUsedLayout = this.findViewById(R.id.recently_used_layout);
        allLanguageLayout = this.findViewById(R.id.all_language_layout);
        ViewLayoutHelper layoutHelper = new ViewLayoutHelper();
        layoutHelper.resize(checkButton, scaleHeight, scaleWidth, 87, 87);
        layoutHelper.resize(bottomLayout, scaleHeight, scaleWidth, 99, 0);
        layoutHelper.layoutView(recentlyUsedLayout, scaleHeight, scaleWidth, 375, 0, 0, 25);
        layoutHelper.layoutView(allLanguageLayout, scaleHeight, scaleWidth, 0, 0, 0, 40);
        layoutHelper.resize(recentlyUsedLabel, scaleHeight, scaleWidth, 40, 0);
        layoutHelper.resize(allLanguageLabel, scaleHeight, scaleWidth, 530, 0);
        TextView sourceView = this.findViewById(R.id.source);
        layoutHelper.scaleTextSize(sourceView , scaleHeight, scaleWidth, 57);
        // Builds one Language per display name. Only names exactly equal to defaultLanguage are
        // marked selected.
        String[] languageStrings = LanguageTable.displayNames;

        allLanguages = new ArrayList<Language>();
        for (int i = 0; i < languageStrings.length; i++) {
            Language language = new Language();
            language.setName(languageStrings[i]);
            if (language.getName().equals(defaultLanguage)) {
                language.setSelected(true);
            } else {
                language.setSelected(false);
            }
            allLanguages.add(language);
        }
        filteredLanguages = new ArrayList<>();
        // selectedIndex stays 0 when defaultLanguage is not in the table, so the full list then
        // opens at its top.
        for (int i = 0; i < allLanguages.size(); i++) {
            if(allLanguages.get(i).getName().equals(defaultLanguage)){
                selectedIndex = i;
                break;
            }
        }

        allLanguageAdapter = new LanguageAdapter(this, allLanguages, scaleHeight, scaleWidth);
        allLanguageList.setAdapter(allLanguageAdapter);
        // Positions the full list at the current language so it is visible without scrolling.
        allLanguageList.setSelection(selectedIndex);

        // The recent list shows the three names in saved order, newest first.
        recentLanguageAdapter = new RecentLanguageAdapter(this, recentLanguageNames, scaleHeight, scaleWidth);
        recentLanguageList.setAdapter(recentLanguageAdapter);

        checkButton.setOnClickListener(new CheckButtonListener(this));
        allLanguageList.setOnItemClickListener(new AllLanguageItemListener(this));
        recentLanguageList.setOnItemClickListener(new RecentLanguageItemListener(this));

    }
}
