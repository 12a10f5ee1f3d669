package com.ixdazo.hms_2716;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;

import app.audio.transfer.LanguageTable;
import app.stubs.EarphoneStandIn;
import app.stubs.ShadowConnectedBluetoothAdapter;

import com.ixdazo.hms_2716.entity.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectedBluetoothAdapter.class)
public class LanguageSelectActivityTest {

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConnectActivity.requiredPermissions);
        EarphoneStandIn.pairAndConnect();
        main = MainActivityTest.startMain().get();
    }

    /** Opens the language screen from a side's button; returns it with its request. */
    LanguageSelectActivity open(Button side) {
        side.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(LanguageSelectActivity.class, request.intent).setup().get();
    }

    void handBack(LanguageSelectActivity select) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void listsAllLanguagesAndTheRecentOnesWithTheCurrentFirst() {
        LanguageSelectActivity select = open(main.leftButton);
        assertEquals(32, select.allLanguageList.getAdapter().getCount());
        assertEquals(Arrays.asList("(TW)中国語", "(US)English", "(JP)日本語"), select.recentLanguageNames);
        assertEquals(3, select.recentLanguageList.getAdapter().getCount());
        assertEquals(4, select.selectedIndex);
    }

    @Test
    public void aChoiceComesBackToTheButtonAndIsSaved() {
        LanguageSelectActivity select = open(main.leftButton);
        ListView list = select.allLanguageList;
        list.performItemClick(null, 8, 8);
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals("(FI)Suomi", ((Language) shadowOf(select).getResultIntent().getSerializableExtra("language")).getName());
        handBack(select);
        assertEquals("FI", main.leftButton.getText().toString());
        SharedPreferences prefs = main.getSharedPreferences("language_final", 0);
        assertEquals(R.string.languagemap9, prefs.getInt("source", 0));
        // the speech server is asked for Finnish
        assertEquals("fi-FI", LanguageTable.getLocaleTag(main.sourceLanguage));
    }

    @Test
    public void choosingTheOtherSidesLanguageSwapsThem() {
        LanguageSelectActivity select = open(main.rightButton);
        select.recentLanguageList.performItemClick(null, 2, 2);
        handBack(select);
        assertEquals("JP", main.rightButton.getText().toString());
        select = open(main.rightButton);
        select.allLanguageList.performItemClick(null, 4, 4);
        handBack(select);
        assertEquals("JP", main.leftButton.getText().toString());
        assertEquals("TW", main.rightButton.getText().toString());
    }

    @Test
    public void checkHandsBackTheCurrentChoiceAndSwapButtonSwaps() {
        LanguageSelectActivity select = open(main.leftButton);
        select.checkButton.performClick();
        assertEquals("(TW)中国語", ((Language) shadowOf(select).getResultIntent().getSerializableExtra("language")).getName());
        main.swapButton.performClick();
        assertEquals("US", main.leftButton.getText().toString());
        assertEquals("TW", main.rightButton.getText().toString());
        assertEquals(R.string.default2, main.getSharedPreferences("language_final", 0).getInt("source", 0));
    }
}
