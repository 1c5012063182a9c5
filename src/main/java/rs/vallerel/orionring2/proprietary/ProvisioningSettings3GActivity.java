/*
 * Shows the 3G provisioning settings: three checkboxes, each deciding whether its matching list
 * preference appears on the screen. init() removes all three lists, then adds back only those
 * whose checkbox flag is stored as true. Each checkbox's change listener persists the new value
 * through manageCheckbox and adds or removes its list to match. Action bar setup follows the main
 * provisioning screen and adds a top margin equal to the action bar height. init() depends on
 * addPreferencesFromResource having loaded the hierarchy first.
 */
package rs.vallerel.orionring2.proprietary;

import android.annotation.SuppressLint;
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

public class ProvisioningSettings3GActivity extends PreferenceActivity {
    private static final String TAG = "ProvisioningSettings3GActivity";

    /**
     * The root group that the three lists are removed from and added back to.
     */
    public PreferenceScreen prefScreen;

    // keys
    public CheckBoxPreference orion, nonorion, international;

    //preferences
    public ListPreference listorion,listnonorion,listinternational;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView. With the overlay, the bar covers the top of the
        // content, which the margin set below offsets.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_layout);

        // Set ActionBar
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
            // Setting the stacked background and the icon is limited to API 14 and later.
            bar.setIcon(R.drawable.preferences_settings_white);
        }
        bar.setTitle(R.string.pref_provisioning);

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // If the theme does not resolve actionBarSize, the height stays 0 and no margin is added.
        // For example, a 56dp value at density 2.0 converts to 112 px.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // The linear layout from basic_layout gets only a top margin, so the list starts below the
        // overlaid bar.
        LinearLayout ll = (LinearLayout) findViewById(R.id.list_linearLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
        params.setMargins(0, actionBarHeight, 0, 0);
        ll.setLayoutParams(params);

        bar.show();
        bar.setDisplayHomeAsUpEnabled(true); // go back

        addPreferencesFromResource(R.xml.provisioning_settings_3g);

        init();

        // All three listeners follow the same pattern: parse the new value, store it and set the
        // checkbox, then show or hide the matching list.
        orion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                
                // The new value for a checkbox is a Boolean; its string form is parsed back into a
                // boolean.
                boolean checked = Boolean.valueOf(arg1.toString());
                ProvisioningSettings3GActivity.this.manageCheckbox(R.string.pref_3g_orion_key, checked, true,false);

                // Reads back the flag that manageCheckbox just committed, and adds or removes the
                // list to match it.
                if(prefs().getBoolean(getResources().getString(R.string.pref_3g_orion_key), false)){
                    prefScreen.addPreference(listorion);
                }else {
                    // If the list is not on the screen, removePreference finds nothing and changes
                    // nothing.
                    prefScreen.removePreference(listorion);
                }
                
                // Returning false stops the framework from applying the value again, since
                // manageCheckbox has already set and stored it.
                return false;
            }
        });
        
        nonorion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                boolean checked = Boolean.valueOf(arg1.toString());
                ProvisioningSettings3GActivity.this.manageCheckbox(R.string.pref_3g_non_orion_key, checked, true,false);

                if(prefs().getBoolean(getResources().getString(R.string.pref_3g_non_orion_key), false)){
                    prefScreen.addPreference(listnonorion);
                }else {
                    prefScreen.removePreference(listnonorion);
                }
                
                return false;
            }
        });
        
        international.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                boolean checked = Boolean.valueOf(arg1.toString());
                ProvisioningSettings3GActivity.this.manageCheckbox(R.string.pref_3g_international_key, checked, true,false);

                if(prefs().getBoolean(getResources().getString(R.string.pref_3g_international_key), false)){
                    prefScreen.addPreference(listinternational);
                }else {
                    prefScreen.removePreference(listinternational);
                }
                
                return false;
            }
        });
    }

    /**
     * Looks up the three checkboxes and the three lists by their resource-string keys. Every flag
     * defaults to false when nothing is stored, so on a first run no list is shown.
     */
    public void init() {
        prefScreen = getPreferenceScreen();
        orion = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_3g_orion_key));
        nonorion = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_3g_non_orion_key));
        international = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_3g_international_key));
        listorion = (ListPreference) findPreference(getResources().getString(R.string.pref_3g_list_orion_key_key));
        listnonorion = (ListPreference) findPreference(getResources().getString(R.string.pref_3g_list_non_orion_key));
        listinternational = (ListPreference) findPreference(getResources().getString(R.string.pref_3g_list_international_key));
        
        // Removing all three first means the screen shows exactly the lists whose stored flag is
        // true, whatever the XML declares.
        prefScreen.removePreference(listorion);
        prefScreen.removePreference(listnonorion);
        prefScreen.removePreference(listinternational);
        
        if(prefs().getBoolean(getResources().getString(R.string.pref_3g_orion_key), false)){
            prefScreen.addPreference(listorion);
        }
        if(prefs().getBoolean(getResources().getString(R.string.pref_3g_non_orion_key), false)){
            prefScreen.addPreference(listnonorion);
        }
        if(prefs().getBoolean(getResources().getString(R.string.pref_3g_international_key), false)){
            prefScreen.addPreference(listinternational);
        }
    }

    /**
     * Looks up a preference by key resource, sets its enabled and checked state, and commits the
     * checked value. When dummy is true, the hidden layout is applied.
     */
    private void manageCheckbox(int pref, boolean checked, boolean enabled, boolean dummy) {
        Preference mpref = findPreference(pref);
        mpref.setEnabled(enabled);
        Compatibility.setPreferenceChecked(mpref, checked);
        writeBoolean(pref, checked);

        if(dummy)
            mpref.setLayoutResource(R.layout.hidden);
    }

    /**
     * commit() stores the value before returning, so the listener's read right after sees it.
     */
    private void writeBoolean(int pref, boolean value) {
        prefs().edit().putBoolean(getString(pref), value).commit();
    }

    private void writeString(int pref, String value) {
        prefs().edit().putString(getString(pref), value).commit();
    }

    /**
     * The same store that the XML preferences persist into, so init() reads the values the
     * checkboxes show.
     */
    private SharedPreferences prefs() {
        return this.getPreferenceManager().getSharedPreferences();
    }

    /**
     * Resource-id overload: resolves the id to its key string, then searches the manager's
     * hierarchy.
     */
    private Preference findPreference(int pref) {
        return this.getPreferenceManager().findPreference(getString(pref));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Up navigation closes the screen. There is no break, so the superclass handler still
        // runs.
        case android.R.id.home:
            finish(); // go back
        }
        return super.onOptionsItemSelected(item);
    }

}
