/*
 * Shows the provisioning settings screen, loaded from an XML resource under a tinted action bar
 * with an up arrow, and opens a separate screen for each of three entries. One checkbox controls
 * whether a parameter category is enabled. Its change listener stores the new value itself through
 * manageCheckbox, then reads the stored flag back to enable or disable the category. It returns
 * false so the framework does not apply the value a second time. init() must run after
 * addPreferencesFromResource, because it looks up preferences by key in the loaded hierarchy.
 */
package rs.vallerel.orionring2.proprietary;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.Window;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.compatibility.Compatibility;

/**
 * Settings activity.
 */
public class ProvisioningActivity extends PreferenceActivity {

    private static final String TAG = "ProvisioningActivity";

    private PreferenceScreen pref_screen;

    // keys
    private CheckBoxPreference ratel;

    // categories
    private PreferenceCategory ratel_params;

    //preferences
    private EditTextPreference password, nomadic, domain, username;
    private Preference wifi, threeG,location;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView. The overlay feature makes the
        // action bar draw on top of the content instead of pushing it down.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_layout);

        // Set Action Bar
        ActionBar bar = getActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
        // The stacked background and setIcon(Drawable) are only called on API 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
            // A fully transparent drawable replaces the icon, so no icon shows beside the title.
            bar.setIcon(new ColorDrawable(Color.parseColor("#00000000")));
        }
        bar.setTitle(R.string.pref_provisioning);

        bar.show();
        bar.setDisplayHomeAsUpEnabled(true);

        // Builds the preference hierarchy that init() and the listeners below search by key, so
        // this has to come before init().
        addPreferencesFromResource(R.xml.provisioning_settings);

        init();

        ratel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference arg0, Object arg1) {
                // For a CheckBoxPreference the new value is a Boolean; its string form "true" or
                // "false" is parsed back into a boolean.
                boolean checked = Boolean.valueOf(arg1.toString());
                // Sets the checkbox state, keeps it enabled (not hidden), and commits the value to
                // shared preferences.
                ProvisioningActivity.this.manageCheckbox(R.string.pref_ratel_key_bool, checked, true,false);
                // Reads back the flag that was just committed and enables the category only when
                // it is true.
                if(!prefs().getBoolean(getResources().getString(R.string.pref_ratel_key_bool), false)){
                    ratel_params.setEnabled(false);
                }
                else ratel_params.setEnabled(true);
                // Returning false stops the framework from persisting and applying the value,
                // since manageCheckbox has already done both.
                return false;
            }
        });

        // Each of the three entries opens its own sub-screen. Returning false leaves the click
        // unconsumed, so default handling still runs.
        wifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(ProvisioningActivity.this,ProvisioningSettingsWifiActivity.class);
                startActivity(i);
                return false;
            }
        });
        
        threeG.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(ProvisioningActivity.this,ProvisioningSettings3GActivity.class);
                startActivity(i);
                return false;
            }
        });
        
        location.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(ProvisioningActivity.this,ProvisioningSettingsLocationActivity.class);
                startActivity(i);
                return false;
            }
        });
    }

    /**
     * Caches the preferences looked up by their resource-string keys. The ratel flag defaults to
     * false when nothing is stored yet, so on a first run the category starts disabled.
     */
    public void init() {
        pref_screen = getPreferenceScreen();
        ratel = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_ratel_key_bool));
        ratel_params = (PreferenceCategory) findPreference(getResources().getString(R.string.pref_ratel_params_key));
        
        // This only ever disables the category; otherwise it keeps the enabled state it was
        // inflated with.
        if(!prefs().getBoolean(getResources().getString(R.string.pref_ratel_key_bool), false)){
            ratel_params.setEnabled(false);
        }
        
        wifi = findPreference(getResources().getString(R.string.pref_wifi_key));
        threeG = findPreference(getResources().getString(R.string.pref_3g_key));
        location = findPreference(getResources().getString(R.string.pref_home_location_key));
    }

    /**
     * Looks up a preference by key resource, sets its enabled and checked state, and persists the
     * checked value. When dummy is true, its layout is swapped for the hidden one.
     */
    private void manageCheckbox(int pref, boolean checked, boolean enabled,boolean dummy) {

        Preference mpref = findPreference(pref);
        mpref.setEnabled(enabled);
        Compatibility.setPreferenceChecked(mpref, checked);
        // commit() stores the value before returning, so the listener's read right after sees the
        // new flag.
        writeBoolean(pref, checked);

        if(dummy)
            mpref.setLayoutResource(R.layout.hidden);
    }

    private void writeBoolean(int pref, boolean value) {
        prefs().edit().putBoolean(getString(pref), value).commit();
    }

    private void writeString(int pref, String value) {
        prefs().edit().putString(getString(pref), value).commit();
    }

    /**
     * This is the same store that the XML-declared preferences persist into, so reads here match
     * what the screen shows.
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
        // Up navigation closes this screen. There is no break, so the call still falls through to
        // the superclass handler.
        case android.R.id.home:
            finish(); // go back
        }
        return super.onOptionsItemSelected(item);
    }

}
