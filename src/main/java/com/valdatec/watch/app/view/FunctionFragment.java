/*
 * Builds the function settings screen from an XML resource and limits the music-player choice to
 * players installed on the phone. Two parallel resource arrays give package names and display
 * names. Only pairs whose package is installed become the preference's values and entries, so the
 * choice list is empty when none is installed.
 */
package com.valdatec.watch.app.view;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.AppInfoUtils;
import com.valdatec.watch.app.utils.DensityUtil;
import com.valdatec.watch.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能设置
 * <p/>
 * A simple {@link PreferenceFragment} subclass.
 */
public class FunctionFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_function);
        final ListPreference mPreference = (ListPreference) findPreference("function_music");
        String[] pkgValue = getResources().getStringArray(R.array.music_pkg_value);
        String[] pkgName = getResources().getStringArray(R.array.music_pkg_name);
        List<String> list = new ArrayList<>();
        List<String> list2 = new ArrayList<>();
        // pkgName is read with the same index i, so both arrays must match in order and pkgName
        // must be at least as long as pkgValue.
        for (int i = 0; i < pkgValue.length; i++) {
            if (AppInfoUtils.checkApkExist(getActivity(), pkgValue[i])) {
                list.add(pkgValue[i]);
                list2.add(pkgName[i]);
            }
        }
        mPreference.setEntries(list2.toArray(new String[0]));
        mPreference.setEntryValues(list.toArray(new String[0]));
        mPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // A chosen package that is not installed is only logged with its display name;
                // returning true still stores the value.
                if (!AppInfoUtils.checkApkExist(getActivity(), o.toString())) {
                    // The display name is found by looking the value up among the filtered entry
                    // values.
                    String log = mPreference.getEntries()[mPreference.findIndexOfValue(o.toString())].toString();
                    Logger.d("FunctionFragment", "onPreferenceChange: 未安装=" + log);
                }
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setPadding(0, 0, 0, 0);
        // Dividers are one density-independent pixel high, converted to pixels for this screen.
        listView.setDividerHeight(DensityUtil.dip2px(getActivity(), 1.0F));
        super.onViewCreated(view, savedInstanceState);
    }
}
