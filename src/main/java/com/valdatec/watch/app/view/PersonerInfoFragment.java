/*
 * Edits the user's profile (age, sex, height, weight and two step lengths) as preferences kept in
 * the "user_info" store. Tapping an item opens a wheel dialog targeted at this fragment; its
 * result comes back through onActivityResult, which writes the chosen text and wheel position and
 * then sends the whole profile to the watch. Each summary shows the stored text, and saved wheel
 * positions are reloaded in onResume so that a dialog opens at the last choice. Setting a height
 * also recalculates and stores both step lengths.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.SharedPrefHelper;

public class PersonerInfoFragment extends PreferenceFragment{
    private final String TAG=PersonerInfoFragment.class.getSimpleName();
	private SharedPreferences sharedPreferences;
	private String start_p_age;
    private String start_p_sex;
    private String start_p_height;
    private String start_p_weight;
    private String start_p_step0;
    private String start_p_step1;
	
	private String end_p_age;  
	private String end_p_sex; 
	private String end_p_height; 
	private String end_p_weight;
	private String end_p_step0; 
	private String end_p_step1;
    /**
     * Key of the preference whose wheel dialog is open; onActivityResult writes the returned text
     * under this key.
     */
    private String wheelKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.personelinfo_preference);
		// Runs before getStartData, so the SharedPreferences instance cached below is the
		// "user_info" one.
		getPreferenceManager().setSharedPreferencesName("user_info");
		// Records the profile values as they were when the screen opened.
		getStartData();
		// A wheel dialog still open when the activity was recreated answers this new instance.
		if (savedInstanceState != null) {
			wheelKey = savedInstanceState.getString("wheelKey");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("wheelKey", wheelKey);
	}

	private void getStartData() {

		start_p_age = getDataByKey("p_age");
		start_p_sex = getDataByKey("p_sex");
		start_p_height = getDataByKey("p_height");
        start_p_weight = getDataByKey("p_weight");
        start_p_step0 = getDataByKey("p_step0");
        start_p_step1 = getDataByKey("p_step1");

	}

	/**
	 * Caches the first preference's SharedPreferences in a field, which later methods use without
	 * looking it up again; missing keys read as an empty string.
	 */
	private String getDataByKey(String key) {
		Preference p = findPreference(key);
		if (sharedPreferences == null) {
			sharedPreferences = p.getSharedPreferences();
		}
		return sharedPreferences.getString(key, "");
	}

	@Override
	public void onResume() {
		super.onResume();
        // Summaries are refreshed on each resume so that values saved elsewhere show up.
        setDefultValue("p_age");
        setDefultValue("p_sex");
        setDefultValue("p_height");
        setDefultValue("p_weight");
        setDefultValue("p_step0");
        setDefultValue("p_step1");
        // Reloads wheel positions from storage; the defaults match the field initialisers, so
        // nothing stored means nothing changes.
        countDefultPosition();
	}

    private void countDefultPosition() {
        age_defult_position=sharedPreferences.getInt("age_defult_position",78);
        sex_defult_position=sharedPreferences.getInt("sex_defult_position",0);
        height_defult_position=sharedPreferences.getInt("height_defult_position",120);
        weight_defult_position0=sharedPreferences.getInt("weight_defult_position0",55);
        weight_defult_position1=sharedPreferences.getInt("weight_defult_position1",0);
        step0_defult_position=sharedPreferences.getInt("step0_defult_position",49);
        step1_defult_position=sharedPreferences.getInt("step1_defult_position",76);

    }

    /**
     * The summary set in the preference XML is the fallback when nothing is stored under the key.
     */
    private void setDefultValue(String key) {
        Preference p = findPreference(key);
        if (sharedPreferences == null) {
            sharedPreferences = p.getSharedPreferences();
        }
        p.setSummary(sharedPreferences.getString(key,p.getSummary().toString()));

    }

    /**
     * The divider is removed through the activity's android.R.id.list, so the host layout must
     * contain that list when the view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((ListView) getActivity().findViewById(android.R.id.list)).setDividerHeight(0);
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Request code for every wheel dialog; onActivityResult ignores results that carry any other
     * code.
     */
    public static final int DIALOG_FRAGMENT = 1;


    /**
     * Zero-based wheel indexes measured from each wheel's minimum: 120 on a wheel starting at 50
     * is 170 cm, and 55 on a wheel starting at 10 is 65 kg.
     */
    private int age_defult_position=78;
    private int sex_defult_position=0;
    private int height_defult_position=120;
    private int weight_defult_position0=55;
    private int weight_defult_position1=0;
    private int step0_defult_position=49;
    private int step1_defult_position=76;
    /**
     * All three dialog kinds are created and targeted on every tap, but only the one that matches
     * the key is shown.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

    	int fragment_id=DIALOG_FRAGMENT;

        // Stored before the dialog opens so the result can be matched to its preference, and saved
        // in onSaveInstanceState.
        wheelKey=preference.getKey();
    	WheelDialogFragment  wheelDialogFragment =new WheelDialogFragment();
        WheelDialog2Fragment wheelDialogFragment2 =new WheelDialog2Fragment();
    	WheelDialog3Fragment wheelDialogFragment3 =new WheelDialog3Fragment();
        wheelDialogFragment.setTargetFragment(this,fragment_id);
        wheelDialogFragment2.setTargetFragment(this,fragment_id);
        wheelDialogFragment3.setTargetFragment(this,fragment_id);

        if (preference.getKey().equals("p_age")){
            // Numeric wheel: minimum, maximum, unit label and the index to start on.
            wheelDialogFragment.setScopeInfo(1912, 2016,getString(R.string.user_year),age_defult_position);
            wheelDialogFragment.show(getFragmentManager(), "wheel");
        }else if (preference.getKey().equals("p_sex")){
        	wheelDialogFragment3.setScopeInfo(new String[] {getString(R.string.user_gender_men), getString(R.string.user_gender_women)},"",sex_defult_position);
        	
        	wheelDialogFragment3.show(getFragmentManager(), "wheel");
		}else if (preference.getKey().equals("p_height")){
			wheelDialogFragment.setScopeInfo(50, 250, getString(R.string.user_cm),height_defult_position);
			wheelDialogFragment.show(getFragmentManager(), "wheel");
		}else if (preference.getKey().equals("p_weight")){
			// Two wheels: whole kilograms from 10 to 150, and a tenths wheel whose labels are the
			// strings listed here.
			wheelDialogFragment2.setScopeInfo(10, 150, "",weight_defult_position0, new String[] {"0.0", "0.1", "0.2", "0.3",
					"0.4", "0.5", "0.6", "0.7", "0.8","0.9" }, getString(R.string.user_kg),weight_defult_position1);
			wheelDialogFragment2.show(getFragmentManager(), "wheel");
		}else if (preference.getKey().equals("p_step0")) {
			wheelDialogFragment.setScopeInfo(20, 200, getString(R.string.user_cm), step0_defult_position);
			wheelDialogFragment.show(getFragmentManager(), "wheel");
		} else if (preference.getKey().equals("p_step1")){
                wheelDialogFragment.setScopeInfo(20, 200, getString(R.string.user_cm), step1_defult_position);
			wheelDialogFragment.show(getFragmentManager(), "wheel");
		}
    	// The super call still runs, so other handling of the click also takes place.
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog or any other request code changes nothing.
        if (requestCode==DIALOG_FRAGMENT&&resultCode== Activity.RESULT_OK){
            Preference p = findPreference(wheelKey);
            // The dialog's text goes straight into the summary and is stored under wheelKey, with
            // no parsing except for height.
            p.setSummary(data.getStringExtra("data"));
            int currentItem=data.getIntExtra("currentItem",0);
		if (sharedPreferences == null) {
			sharedPreferences = p.getSharedPreferences();
		}
		SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(wheelKey, data.getStringExtra("data"));

        if (p.getKey().equals("p_age")){
            age_defult_position=currentItem;
            edit.putInt("age_defult_position",age_defult_position);
        }else if (p.getKey().equals("p_sex")){
            sex_defult_position=currentItem;
            edit.putInt("sex_defult_position", sex_defult_position);
        }else if (p.getKey().equals("p_height")){
            Preference p0 = findPreference("p_step0");
            Preference p1 = findPreference("p_step1");

            String summary = p.getSummary().toString();
            // Drops the last two characters, which are expected to be the unit: "170cm" gives 170.
            String substring = summary.substring(0, summary.toString().length() - 2);
            int height=Integer.parseInt(substring);
            // Step lengths are fixed fractions of height, with the decimals cut off: 170 gives 69
            // and 96.
            int step0=(int) (height*0.41);
            int step1=(int) (height*0.57);
            p0.setSummary(step0+getString(R.string.user_cm));
            p1.setSummary(step1+getString(R.string.user_cm));

            edit.putString("p_step0",step0+getString(R.string.user_cm));
            edit.putString("p_step1",step1+getString(R.string.user_cm));
            // Turns values back into wheel indexes by removing each wheel's minimum: 170 - 50 =
            // 120, 69 - 20 = 49 and 96 - 20 = 76, which are the default positions.
            height_defult_position=height-50;
            step0_defult_position=step0-20;
            step1_defult_position=step1-20;
            edit.putInt("height_defult_position", height_defult_position);
            edit.putInt("step0_defult_position", step0_defult_position);
            edit.putInt("step1_defult_position", step1_defult_position);
        }else if (p.getKey().equals("p_weight")){
            // The weight dialog returns one index for each wheel instead of the single
            // currentItem.
            int currentItem0 = data.getIntExtra("currentItem0", 0);
            int currentItem1 = data.getIntExtra("currentItem1", 0);
            weight_defult_position0=currentItem0;
            weight_defult_position1=currentItem1;
            edit.putInt("weight_defult_position0", weight_defult_position0);
            edit.putInt("weight_defult_position1", weight_defult_position1);
        }else if (p.getKey().equals("p_step0")) {
            step0_defult_position=currentItem;
            edit.putInt("step0_defult_position", step0_defult_position);
		} else if (p.getKey().equals("p_step1")){
            step1_defult_position=currentItem;
            edit.putInt("step1_defult_position", step1_defult_position);
		}

            // commit writes synchronously, so the reads just below already see the new values.
            edit.commit();
            // The edited profile goes to the watch at once; if the watch does not take it,
            // sendUserInfo2Watch clears the flag and the service sends it on the next connect.
            SharedPrefHelper.sendUserInfo2Watch(sharedPreferences.getString("p_age", ""), sharedPreferences.getString("p_sex", ""),
                    sharedPreferences.getString("p_height", ""), sharedPreferences.getString("p_weight", ""),
                    sharedPreferences.getString("p_step0", ""), sharedPreferences.getString("p_step1", ""));

            }


    }


}
