/*
 * Preference screen of message-filter checkboxes, where enabling a non-system checkbox needs
 * notification access. If access is missing, those checkboxes are cleared when the screen is
 * created. Enabling one sends the user to grant access, and it is re-checked in onActivityResult
 * once access exists. mTempCheckPreference carries that pending checkbox from the click to the
 * result.
 */
package com.valdatec.watch.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.api.nble.helper.BleHelper;
import com.valdatec.watch.app.R;

public class MsgFilgerFragment extends PreferenceFragment {

    private CheckBoxPreference mTempCheckPreference = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_msg_filter);
        // Without access, each non-system checkbox is unchecked. The loop starts at index 1, so
        // the first preference is left alone, and every later one must be a CheckBoxPreference or
        // the cast fails.
        if (!BleHelper.isNotificationAccessable(getActivity())) {
            int count = getPreferenceScreen().getPreferenceCount();
            for (int i = 1; i < count; i++) {
                CheckBoxPreference cp = (CheckBoxPreference) getPreferenceScreen().getPreference(i);
                Bundle b = cp.getExtras();
                if (b != null && b.getBoolean("isSystem")) {
                } else {
                    cp.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Removes padding and dividers from the fragment's list before the superclass finishes
        // setting up the view.
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        lv.setPadding(0, 0, 0, 0);
        lv.setDivider(null);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Bundle b = preference.getExtras();
        if (b != null && b.getBoolean("isSystem")) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        } else {
            CheckBoxPreference cp = (CheckBoxPreference) preference;
            // The click has already toggled the checkbox, so true means the user just tried to
            // enable it.
            if (cp.isChecked()) {
                if (BleHelper.isNotificationAccessable(getActivity())) {
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
                } else {
                    // Undoes the toggle, keeps the checkbox for later and asks for access with
                    // request code 1. Returning true marks the click as handled.
                    cp.setChecked(false);
                    mTempCheckPreference = cp;
                    BleHelper.askUserNotifyAccess(this, 1);
                    return true;
                }
            } else {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(MsgFilgerFragment.class.getSimpleName(), "onActivityResult");
        // resultCode is ignored; notification access is checked again, and the pending box is
        // re-checked only if access now exists.
        if (requestCode == 1) {
            if (BleHelper.isNotificationAccessable(getActivity())) {
                if (mTempCheckPreference != null) {
                    mTempCheckPreference.setChecked(true);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
