/*
 * Lets the user store a home location and check whether the device is near it, using a preference
 * screen plus four buttons and a line of text. onCreate sets up the window and loads the
 * preference XML, then calls init to bind the preferences and views before any listener is
 * attached, because the listeners use those fields. Home coordinates live in UserPreferences as
 * strings, and "0" in both means none is set. The set, check and clear buttons read and write that
 * shared state, and the text line shows the outcome. Checkbox changes go through manageCheckbox,
 * which writes the same SharedPreferences that init and the listener read back.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.compatibility.Compatibility;
import rs.vallerel.orionring2.services.LocationService;

public class ProvisioningSettingsLocationActivity  extends PreferenceActivity {
	
	protected static final int GET_LOCATION = 106;
	private static final String TAG = ProvisioningSettingsLocationActivity.class.getSimpleName();
	
	/**
	 * Checkbox that turns the three coordinate fields on or off; init binds it by its
	 * string-resource key.
	 */
	public CheckBoxPreference location;
	public EditTextPreference latitude, longitude, radius;	
	
	/**
	 * Buttons and text line from location_layout_activity; they stay null until init runs after
	 * setContentView.
	 */
	public Button setlocation, inradius, clearlocation;
	public TextView locationcoo;
	public Button showlocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds content. The overlay lets
		// the action bar draw over the layout, which is why the list gets a top margin below.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.location_layout_activity);		
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    {
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
			actionBar.setIcon(R.drawable.preferences_settings_white);
	    }
		actionBar.setTitle(R.string.pref_provisioning);
		
		// Moves the list below the overlaid action bar by the bar's height. For example, an
		// actionBarSize of 56dp at density 2.0 gives a 112px top margin; a theme without the
		// attribute gives 0.
		TypedValue typedValue = new TypedValue();
		int actionBarSize;
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)){
			actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data,getResources().getDisplayMetrics());
		}else{
			actionBarSize = 0;
		}
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.list_linearLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearlayout.getLayoutParams();
		params.setMargins(0, actionBarSize, 0, 0); //substitute parameters for left, top, right, bottom
		linearlayout.setLayoutParams(params);
		
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Must come before init, because findPreference returns null for keys that have not been
		// added yet.
		this.addPreferencesFromResource(R.xml.provisioning_settings_location);
		
		init();	
		
		location.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the proposed checkbox state; any string other than "true" (case
				// ignored) parses as false.
				Boolean bool = Boolean.valueOf(newValue.toString());
				manageCheckbox(R.string.pref_home_location_key_bool, bool, true, false);
				
				// Reads back the value manageCheckbox just committed, so the fields' enabled state
				// follows what is stored.
				boolean value = prefs().getBoolean(getResources().getString(R.string.pref_home_location_key_bool), false);
				if (!value) {
					latitude.setEnabled(false);
					longitude.setEnabled(false);
					radius.setEnabled(false);
		        }
				else {
					latitude.setEnabled(true);
					longitude.setEnabled(true);
					radius.setEnabled(true);
				}
				
				// Returning false tells the framework not to apply the change itself;
				// manageCheckbox has already set the checked state and written it.
				return false;
			}
		});	
		
		setlocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the network provider is considered. If it is off, the else branch offers to
				// open the system location settings.
				LocationManager service = (LocationManager) RingApplication
		                .getAppContext().getSystemService(LOCATION_SERVICE);
				boolean enabledNetwork = service
		                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		        
		        
		        if (enabledNetwork) {

					LocationService locator = new LocationService();
					Location location = locator
							.getLocation(LocationManager.NETWORK_PROVIDER);
					
					if (location != null) {
						// Saved as String.valueOf text, so 44.8125 is stored as "44.8125" and
						// shown with the longitude as "44.8125, 20.4612".
						double lat = location.getLatitude();
						double lng = location.getLongitude(); 
						
						UserPreferences.setLocationLatitude(String.valueOf(lat));
						UserPreferences.setLocationLongitude(String.valueOf(lng));
						locationcoo.setText(String.valueOf(lat) + ", " + String.valueOf(lng));
					} else {

						// No fix was returned. The dialog only informs the user; its OK handler
						// does nothing.
						new AlertDialog.Builder(
								ProvisioningSettingsLocationActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
								.setMessage(R.string.dialog_is_orion_error).setPositiveButton(
										Ring.getApplicationContext().getString(R.string.button_ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();

					}

		        }
		        else
		        {
		        	 AlertDialog.Builder alertDialogBuilder = null;
						
						// The AlertDialog.Builder constructor that takes a theme exists from
						// HONEYCOMB on; older releases use the default-themed builder.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					    {
							alertDialogBuilder = new AlertDialog.Builder(ProvisioningSettingsLocationActivity.this, AlertDialog.THEME_HOLO_LIGHT);
					    }
						else
						{
							alertDialogBuilder = new AlertDialog.Builder(ProvisioningSettingsLocationActivity.this);
						}
					
						alertDialogBuilder.setMessage(R.string.dialog_text_gps_provider)
							.setTitle(R.string.dialog_title_gps_provider);
					    
						alertDialogBuilder.setPositiveButton(R.string.button_ok,  
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Opens the system screen for turning on location sources.
										// Nothing here waits for a result, so the user has to
										// press the button again after returning.
										Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivity(myIntent);
										
									}
									
								});
						
					    alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel only closes the dialog.
								return;
							}
							
						}
						);
						
						AlertDialog dialog = alertDialogBuilder.create();
						dialog.show();
		        }
		        
			}
		});
		
		showlocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openLocationActivity();
			}
		});		
		
		inradius.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// "0" in both values is the marker that clearlocation writes; when no home is set,
				// the click does nothing.
				if (!UserPreferences.getLocationLatitude().equals("0") &&
						!UserPreferences.getLocationLongitude().equals("0")) {
				
					LocationManager service = (LocationManager) RingApplication
			                .getAppContext().getSystemService(LOCATION_SERVICE);
					boolean enabledNetwork = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				
					if (enabledNetwork) {
						
						LocationService locator = new LocationService();
						Location location = locator.getLocation(LocationManager.NETWORK_PROVIDER);
						
						if (location != null) {
							double lat = location.getLatitude();
							double lng = location.getLongitude();
							
							if (Ring.DEBUGGING) {
								Ring.debug("ProvisioningLocation", "setlocation", "current: " + String.valueOf(lat) + "," + String.valueOf(lng) + ", home: " + UserPreferences.getLocationLatitude() + "," + UserPreferences.getLocationLongitude());
								Ring.debug("ProvisioningLocation", "setlocation", "radius: " + String.valueOf(RingUtils.vincentyGreatCircleDistance(UserPreferences.getLocationLatitude(), UserPreferences.getLocationLongitude(), lat, lng)));
							}
							
							// Distance from the stored home to the current fix; the debug block
							// above logs the same value.
							double radius = RingUtils.vincentyGreatCircleDistance(UserPreferences.getLocationLatitude(), UserPreferences.getLocationLongitude(), lat, lng);
							
							// getRadius must hold an integer string, because Integer.valueOf
							// throws otherwise. A distance equal to the radius counts as inside:
							// with radius "500", a distance of 620.3 shows "Not in radius 620.3"
							// and 500.0 shows "In radius 500.0".
							if (radius > Integer.valueOf(UserPreferences.getRadius()).intValue()) {								
								locationcoo.setText("Not in radius " + String.valueOf(radius));
							}
							else {
								locationcoo.setText("In radius " + String.valueOf(radius));
							}
							
						} 
						else {
							new AlertDialog.Builder(ProvisioningSettingsLocationActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.call_problem)
									.setMessage(R.string.dialog_is_orion_error).setPositiveButton(
											Ring.getApplicationContext().getString(R.string.button_ok),
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
		
												}
											}).show();
						}
			        }
					else
			        {
			        	 AlertDialog.Builder alertDialogBuilder = null;
							
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						    {
								alertDialogBuilder = new AlertDialog.Builder(ProvisioningSettingsLocationActivity.this, AlertDialog.THEME_HOLO_LIGHT);
						    }
							else
							{
								alertDialogBuilder = new AlertDialog.Builder(ProvisioningSettingsLocationActivity.this);
							}
						
							alertDialogBuilder.setMessage(R.string.dialog_text_gps_provider)
								.setTitle(R.string.dialog_title_gps_provider);
						    
							alertDialogBuilder.setPositiveButton(R.string.button_ok,  
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivity(myIntent);
											
										}
										
									});
							
						    alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
								
							}
							);
							
							AlertDialog dialog = alertDialogBuilder.create();
							dialog.show();
			        }
				}
			}
		});		
		
		clearlocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes the "0" marker that the in-radius check reads as no home location.
				UserPreferences.setLocationLatitude("0");
				UserPreferences.setLocationLongitude("0");
				locationcoo.setText("");
				
			}
		});
	}
	
	/**
	 * Binds preferences by their string-resource keys and views by layout IDs, so it must run
	 * after both addPreferencesFromResource and setContentView. It disables the coordinate fields
	 * when the stored flag is false and never enables them; only the change listener does that.
	 */
	public void init() {
		location = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_home_location_key_bool));
		latitude = (EditTextPreference) findPreference(getResources().getString(R.string.pref_latitude_key));
		longitude = (EditTextPreference) findPreference(getResources().getString(R.string.pref_longitude_key));
		radius = (EditTextPreference) findPreference(getResources().getString(R.string.pref_radius_key));		

		setlocation = (Button) findViewById(R.id.button1);
		showlocation = (Button) findViewById(R.id.button2);
		inradius = (Button) findViewById(R.id.button3);
		clearlocation = (Button) findViewById(R.id.button4);
		locationcoo = (TextView) findViewById(R.id.textView1);
	    
		boolean value = prefs().getBoolean(getResources().getString(R.string.pref_home_location_key_bool), false);
		if (!value) {
			latitude.setEnabled(false);
			longitude.setEnabled(false);
			radius.setEnabled(false);
        }
	}
	
	/**
	 * Sets a preference's enabled and checked state and commits the value under the same key, so
	 * prefs() returns it right away. When hide is true it swaps in R.layout.hidden; the only
	 * caller here passes false.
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
		// commit writes synchronously; its success result is ignored.
		prefs().edit().putBoolean(getString(pref_id), condition).commit();
	}
	
	private void writeString(int pref_id, String value) {
		prefs().edit().putString(getString(pref_id), value).commit();
	}
	
	/**
	 * The store behind this screen's PreferenceManager, shared by init, the checkbox listener and
	 * writeBoolean.
	 */
	private SharedPreferences prefs() {
		return this.getPreferenceManager().getSharedPreferences();
	}
	
	/**
	 * Turns a string resource into the key; returns null if no preference with that key was added.
	 */
	private Preference findPreference(int pref_id) {
		return this.getPreferenceManager().findPreference(getString(pref_id));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {

		// The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen;
		// every item still goes on to super.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void openLocationActivity() {
	}
	
}
