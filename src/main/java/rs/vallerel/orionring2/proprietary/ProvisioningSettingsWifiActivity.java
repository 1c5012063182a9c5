/*
 * Shows three checkboxes, orion, nonorion and international, each of which shows or hides its own
 * ListPreference on the same screen. onCreate sets up the overlaid action bar, loads the
 * preference XML and calls init. init takes all three lists off the screen and puts back only
 * those whose checkbox is stored as true. Each checkbox listener commits the new value through
 * manageCheckbox and then adds or removes the matching list, so the visible lists follow the
 * stored flags.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.compatibility.Compatibility;

public class ProvisioningSettingsWifiActivity extends PreferenceActivity {
	
	private static final String TAG = ProvisioningSettingsWifiActivity.class.getSimpleName();

	/**
	 * Root screen from the XML. The lists are removed from it and added back; the fields keep them
	 * alive while they are detached.
	 */
	public PreferenceScreen prefScreen;
	
	public CheckBoxPreference orion, nonorion, international;
	public ListPreference listorion, listnonorion, listinternational;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate. The overlay is why the list gets a top margin equal to
		// the action bar height below.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.basic_layout);		
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    {
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
			actionBar.setIcon(R.drawable.preferences_settings_white);
	    }
		actionBar.setTitle(R.string.pref_provisioning);
		
		TypedValue typedValue = new TypedValue();
		int actionBarSize;
		// If the theme lacks actionBarSize, the margin is 0.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data,getResources().getDisplayMetrics());
		}
		else {
			actionBarSize = 0;
		}
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.list_linearLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearlayout.getLayoutParams();
		params.setMargins(0, actionBarSize, 0, 0); //substitute parameters for left, top, right, bottom
		linearlayout.setLayoutParams(params);
		
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Must come before init, because getPreferenceScreen and findPreference only see
		// preferences that are already loaded.
		this.addPreferencesFromResource(R.xml.provisioning_settings_wifi);
		
		init();	
			
		orion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {					
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Any string other than "true" (case ignored) parses as false.
				Boolean bool = Boolean.valueOf(newValue.toString());
				manageCheckbox(R.string.pref_wifi_orion_key, bool, true, false);
				
				// Reads back the committed value: true attaches listorion to the screen and false
				// detaches it.
				boolean value = prefs().getBoolean(getResources().getString(R.string.pref_wifi_orion_key), false);
				if (value) {
					prefScreen.addPreference(listorion);
				}
				else {
					prefScreen.removePreference(listorion); 
				}
				
				// Returning false stops the framework from applying the change again, since
				// manageCheckbox has already checked the box and committed the value.
				return false;
			}
		});	
	
		nonorion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean bool = Boolean.valueOf(newValue.toString());
				manageCheckbox(R.string.pref_wifi_non_orion_key, bool, true, false);
				
				// Same pattern as the orion listener, applied to listnonorion.
				boolean value = prefs().getBoolean(getResources().getString(R.string.pref_wifi_non_orion_key), false);
				if (value) {
					prefScreen.addPreference(listnonorion);
				}
				else {
					prefScreen.removePreference(listnonorion); 
				}
				
				return false;
			}
		});
		
		international.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean bool = Boolean.valueOf(newValue.toString());
				manageCheckbox(R.string.pref_wifi_international_key, bool, true, false);
				
				// Same pattern again, applied to listinternational.
				boolean value = prefs().getBoolean(getResources().getString(R.string.pref_wifi_international_key), false);
				if (value) {
					prefScreen.addPreference(listinternational);
				}
				else {
					prefScreen.removePreference(listinternational); 
				}
				
				return false;
			}
		});		
		
	}
	
	/**
	 * Must run after addPreferencesFromResource. The lists are looked up before they are removed,
	 * because findPreference no longer finds detached preferences.
	 */
	public void init() {
		prefScreen = getPreferenceScreen();
		
		orion = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_wifi_orion_key));
		nonorion = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_wifi_non_orion_key));
		international = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_wifi_international_key));
		listorion = (ListPreference) findPreference(getResources().getString(R.string.pref_wifi_list_orion_key));
		listnonorion = (ListPreference) findPreference(getResources().getString(R.string.pref_wifi_list_non_orion_key));
		listinternational = (ListPreference) findPreference(getResources().getString(R.string.pref_wifi_list_international_key));
		
		// Starts with no lists shown, then adds each back according to its stored flag. For
		// example, if only nonorion is stored as true, only listnonorion appears.
		prefScreen.removePreference(listorion);
		prefScreen.removePreference(listnonorion);
		prefScreen.removePreference(listinternational);
		
		boolean value = prefs().getBoolean(getResources().getString(R.string.pref_wifi_orion_key), false);
		if (value) {
			prefScreen.addPreference(listorion);
		}
		value = prefs().getBoolean(getResources().getString(R.string.pref_wifi_non_orion_key), false);
		if (value) {
			prefScreen.addPreference(listnonorion);
		}
		value = prefs().getBoolean(getResources().getString(R.string.pref_wifi_international_key), false);
		if (value) {
			prefScreen.addPreference(listinternational);
		}
	}
	
	/**
	 * Sets a checkbox's enabled and checked state and commits the same value, which the caller
	 * then reads back. When hide is true it swaps in R.layout.hidden; every caller here passes
	 * false.
	 */
	private void manageCheckbox(int pref_id, boolean condition, boolean isenabled, boolean hide) {
		Preference pref = this.findPreference(pref_id);
		pref.setEnabled(isenabled);
		Compatibility.setPreferenceChecked(pref, condition);
		writeBoolean(pref_id, condition);
		
		if (hide) {
			pref.setLayoutResource(R.layout.hidden);
		}
	}	

	private void writeBoolean(int pref_id, boolean condition) {
		// Writes to the same store as prefs(), so the listener's read-back sees the new value.
		prefs().edit().putBoolean(getString(pref_id), condition).commit();
	}
	
	private void writeString(int pref_id, String value) {
		prefs().edit().putString(getString(pref_id), value).commit();
	}
	
	private SharedPreferences prefs() {
		return this.getPreferenceManager().getSharedPreferences();
	}
	
	/**
	 * Returns null if no preference with the resolved key is currently attached.
	 */
	private Preference findPreference(int pref_id) {
		return this.getPreferenceManager().findPreference(getString(pref_id));
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {

		// The up arrow enabled in onCreate closes the screen; every item still goes on to super.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
