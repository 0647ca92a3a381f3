package com.valdatec.watch.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.SettingsActivity;
import com.valdatec.watch.app.view.wheelview.WheelView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The dialogs of view/ shown over an activity of the app: EditTextDialog and PairDialogFragment (no
 * screen shows them yet), the alert, the file list and the profile's wheels, also across a
 * recreation of the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class TextAndPairDialogTest {

    private ActivityController<SettingsActivity> controller;
    private Activity host;
    private final List<String> values = new ArrayList<String>();

    @Before
    public void setUp() {
        TestEnv.reset();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        host = controller.get();
    }

    private EditTextDialog showEditText(String value) {
        EditTextDialog dialog = EditTextDialog.newInstance(value);
        dialog.setValueSetListener(new EditTextDialog.OnValueSetListener() {
            @Override
            public void onValueSet(String value) {
                values.add(value);
            }
        });
        dialog.show(host.getFragmentManager(), "edit");
        // Runs the show transaction now, so getView() is not null when the tests read it.
        host.getFragmentManager().executePendingTransactions();
        return dialog;
    }

    private static void confirm(EditTextDialog dialog, String text) {
        ((EditText) dialog.getView().findViewById(R.id.text_flag)).setText(text);
        dialog.getView().findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void editTextDialogHandsOnTheEditedText() {
        EditTextDialog dialog = showEditText("Watch");
        assertEquals("Watch", ((EditText) dialog.getView().findViewById(R.id.text_flag)).getText().toString());

        confirm(dialog, "Running club");
        // Applies the dismiss, so isAdded() reflects it.
        host.getFragmentManager().executePendingTransactions();
        assertEquals(Arrays.asList("Running club"), values);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void editTextDialogRefusesMoreThan24Bytes() {
        EditTextDialog dialog = showEditText("");
        // 25 single-byte letters, one over the limit. The dialog stays open and the listener gets
        // nothing.
        confirm(dialog, "abcdefghijklmnopqrstuvwxy");
        assertTrue(values.isEmpty());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(host.getString(R.string.msg_more_character),
                ((TextView) dialog.getView().findViewById(R.id.tvInfo)).getText().toString());

        // Exactly 24 bytes are accepted and handed on.
        confirm(dialog, "abcdefghijklmnopqrstuvwx");
        assertEquals(Arrays.asList("abcdefghijklmnopqrstuvwx"), values);
    }

    @Test
    public void pairDialogShowsWhatWasSetBeforeAndAfterItOpened() {
        final List<String> clicks = new ArrayList<String>();
        PairDialogFragment dialog = new PairDialogFragment();
        // Set before show, so the view has to pick these values up when it is created.
        dialog.setMessage("Pairing with MW-1234");
        dialog.setActionVisible(true);
        dialog.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("retry");
            }
        });
        dialog.show(host.getFragmentManager(), "pair");
        host.getFragmentManager().executePendingTransactions();
        TextView info = (TextView) dialog.getView().findViewById(R.id.tvInfo);
        View retry = dialog.getView().findViewById(R.id.btnRetry);
        assertEquals("Pairing with MW-1234", info.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals(Arrays.asList("retry"), clicks);

        // Set after the view exists, so the setters must update the live views.
        dialog.setMessage("Paired");
        dialog.setActionVisible(false);
        assertEquals("Paired", info.getText().toString());
        assertEquals(View.INVISIBLE, retry.getVisibility());
        // Hiding the actions hides Cancel along with Retry.
        assertEquals(View.INVISIBLE, dialog.getView().findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void alertDialogShowsTheMessageSetBeforeItOpened() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance("Watch found");
        // The message set after newInstance replaces the one passed to it.
        dialog.setMsg("Watch paired");
        dialog.show(host.getFragmentManager(), "alert");
        host.getFragmentManager().executePendingTransactions();
        assertEquals("Watch paired", ((TextView) dialog.getView().findViewById(R.id.tvInfo)).getText().toString());
    }

    @Test
    public void fileListAndHeightWheelComeBackAfterARecreation() {
        new DialogFileListFragment(new File[]{new File("Moon.MAI")}).show(host.getFragmentManager(), "files");
        ListView rows = (ListView) host.findViewById(R.id.personalContainer).findViewById(android.R.id.list);
        // Item 2 of the profile list is Height; clicking it opens the dialog tagged "wheel".
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2); // Height
        host.getFragmentManager().executePendingTransactions();

        Activity again = controller.recreate().get();
        // Lets the recreated activity restore both dialogs before they are looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFileListFragment files = (DialogFileListFragment) again.getFragmentManager().findFragmentByTag("files");
        ListView list = (ListView) files.getView().findViewById(R.id.recyclerView1);
        assertEquals("Moon.MAI", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
        WheelDialogFragment wheel = (WheelDialogFragment) again.getFragmentManager().findFragmentByTag("wheel");
        ((WheelView) wheel.getView().findViewById(R.id.wheel)).setCurrentItem(130);
        wheel.getView().findViewById(R.id.btnConfirm).performClick();
        PreferenceFragment profile = (PreferenceFragment) again.getFragmentManager().findFragmentById(R.id.personalContainer);
        assertEquals("180cm", profile.findPreference("p_height").getSummary());
        // Confirming the height also updates the step length: 180 cm gives 73 cm.
        assertEquals("73cm", profile.findPreference("p_step0").getSummary());
    }
}
