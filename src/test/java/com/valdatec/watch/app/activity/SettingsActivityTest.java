package com.valdatec.watch.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.api.nble.stubs.watch.WatchStandIn;
import com.api.nble.wtop.notify.music.MusicControl;
import com.api.nble.wtop.notify.music.QQMusicControl;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.view.WheelDialog2Fragment;
import com.valdatec.watch.app.view.WheelDialogFragment;
import com.valdatec.watch.app.view.wheelview.WheelView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen: the personal profile on its wheels, sent to the watch, and the music player choice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Reset first, so each test starts from the shared environment's initial state.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** SysPersonInfoData as the watch receives it: year, sex, height, weight in tenths, step and run lengths. */
    private static byte[] profile(int year, int sex, int height, int weight, int step, int run) {
        // Year and weight take two bytes, low byte first: 1990 gives (byte)1990 = 0xC6 and 1990 >>
        // 8 = 7, and 650 tenths gives 0x8A and 2. Height, step and run keep only their low byte
        // followed by a zero, so they only match for values below 256.
        return new byte[]{0x65, 2, (byte) year, (byte) (year >> 8), 0x66, 1, (byte) sex, 0x67, 2, (byte) height, 0,
                0x68, 2, (byte) weight, (byte) (weight >> 8), 0x6E, 2, (byte) step, 0, 0x6F, 2, (byte) run, 0};
    }

    /** Taps a row of the preference list in that container. */
    private static void clickRow(Activity activity, int container, int position) {
        // The list is looked up inside the given container, so the personal and function
        // preference lists are not confused.
        ListView list = (ListView) activity.findViewById(container).findViewById(android.R.id.list);
        // Clicks with a freshly built row view, its position and its item id, as the ListView
        // would on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Attaches any dialog fragment the click showed, so callers can find it by tag right away.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence summary(Activity activity, String key) {
        // Only the fragment in personalContainer is searched, so keys must be profile preferences.
        PreferenceFragment profile = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.personalContainer);
        return profile.findPreference(key).getSummary();
    }

    @Test
    public void profileChosenOnTheWheelsIsSavedAndSentToTheWatch() {
        WatchStandIn watch = WatchStandIn.install(app);
        // Connecting is what sends the first profile to the watch.
        MsgFilterActivityTest.connectWatch(watch);
        // The list is read once and keeps growing as later messages arrive, so its size counts
        // every profile sent.
        List<byte[]> sent = watch.getSysConfigs();
        // a fresh install sends the default profile on connect
        assertEquals(1, sent.size());
        // Default profile: 1990, sex 0, 170 cm, 65.0 kg, step 69, run 96.
        assertArrayEquals(profile(1990, 0, 170, 650, 69, 96), sent.get(0));

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 2 of the personal list opens the single-wheel height dialog.
        clickRow(activity, R.id.personalContainer, 2);
        WheelDialogFragment height = (WheelDialogFragment) activity.getFragmentManager().findFragmentByTag("wheel");
        ((WheelView) height.getView().findViewById(R.id.wheel)).setCurrentItem(130);
        height.getView().findViewById(R.id.btnConfirm).performClick();
        clickRow(activity, R.id.personalContainer, 3);
        WheelDialog2Fragment weight = (WheelDialog2Fragment) activity.getFragmentManager().findFragmentByTag("wheel");
        ((WheelView) weight.getView().findViewById(R.id.wheel0)).setCurrentItem(62);
        ((WheelView) weight.getView().findViewById(R.id.wheel1)).setCurrentItem(5);
        weight.getView().findViewById(R.id.btnConfirm).performClick();
        // Lets the send that follows the second confirm run.
        ShadowLooper.idleMainLooper();

        // the step lengths follow the height; each edit goes to the watch
        assertEquals("180cm", summary(activity, "p_height"));
        // At 170 cm the lengths were 69 and 96; at 180 cm they are recomputed to 73 and 102.
        assertEquals("73cm", summary(activity, "p_step0"));
        assertEquals("102cm", summary(activity, "p_step1"));
        assertEquals("72.5kg", summary(activity, "p_weight"));
        // The height is saved as its display text under p_height.
        assertEquals("180cm", app.getSharedPreferences("user_info", 0).getString("p_height", ""));
        // Three messages: one on connect, then one per confirmed edit. Index 2 carries both edits.
        assertEquals(3, sent.size());
        assertArrayEquals(profile(1990, 0, 180, 725, 73, 102), sent.get(2));

        // saved: the screen shows them again and the wheel reopens where it was left
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("180cm", summary(again, "p_height"));
        assertEquals("72.5kg", summary(again, "p_weight"));
        clickRow(again, R.id.personalContainer, 2);
        WheelDialogFragment reopened = (WheelDialogFragment) again.getFragmentManager().findFragmentByTag("wheel");
        // The wheel reopens on item 130, the one chosen before.
        assertEquals(130, ((WheelView) reopened.getView().findViewById(R.id.wheel)).getCurrentItem());
    }

    @Test
    public void musicPlayerIsChosenAmongTheInstalledOnes() {
        MsgFilterActivityTest.installApp("com.tencent.qqmusic", "QQ Music", false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // No player is chosen until the dialog is used.
        assertEquals(null, MusicControl.getMusicContorl(app));

        clickRow(activity, R.id.functionContainer, 0);
        // The player choice is the most recently shown AlertDialog.
        ListView players = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // KuGou, the other player the app knows, is not installed
        assertEquals(1, players.getCount());
        assertEquals("QQ Music", players.getAdapter().getItem(0).toString());
        // Selects position 0, the only entry; no row view is needed.
        players.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(MusicControl.getMusicContorl(app) instanceof QQMusicControl);
    }
}
