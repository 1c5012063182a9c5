/*
 * Shows the notification preferences screen of provisioning as a list of on/off switches, then
 * hands over to ApProfile. rowCount gives each row a fixed index, and the inner adapter maps those
 * indices to three row kinds: a separator, a section header and a switch row. Each switch row
 * reads its current value from UserPreferences when it is built and writes the new value back when
 * toggled. The phone number and ring icon switches also send a local broadcast. The Next button
 * starts ApProfile and finishes this activity.
 */
package rs.vallerel.orionring2.provisioning;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingApplication;
import rs.vallerel.orionring2.proprietary.UserPreferences;

public class ApPreferencesActivity extends AppCompatActivity {
    private static String TAG = "ApPreferencesActivity";
    /**
     * Resolved once when the class is first loaded, so RingApplication's context must already be
     * available by the time this activity class is touched.
     */
    private static String NOTIFICATION = RingApplication.getAppContext().getString(R.string.pref_notification);
    /**
     * Number of list rows; it stays 0 until rowCount() runs, and the adapter's getCount returns it
     * directly.
     */
    private int rowCount;
    private int rowSeparator;
    private int rowNotif;
    private int rowLed;
    private int rowVibration;

    private int rowSound;
    private int rowMessagePopUp;
    private int rowPhoneNumber;
    private int rowRingIcon;
    private ListView mList;
    private ListAdapter adapter;
    private Button nextButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ap_preferences_layout);
        setUpActionBar();
        // The order matters: init finds the ListView, rowCount fills the row indices the adapter
        // relies on, and only then is the adapter built and attached.
        init();
        rowCount();
        adapter = new ListAdapter(this);
        mList.setAdapter(adapter);

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ring.getApplicationContext(), ApProfile.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the profile
                // screen does not return here.
                finish();
            }
        });
    }
    private void setUpActionBar() {

        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
        // The stacked background and the icon are set only on API 14 and above; title and colour
        // are set on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ab.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
            ab.setIcon(R.drawable.preferences_settings_white);
        }
        ab.setTitle(R.string.pref_preferences);
        ab.show();
    }

    private void init(){
        mList = (ListView) findViewById(R.id.list);
    }
    /**
     * Hands out indices in display order with post-increment and refreshes rowCount after each
     * one. Traced: separator 0, header 1, vibration 2, LED 3, sound 4, message pop-up 5, phone
     * number 6, ring icon 7, leaving rowCount at 8. To add or reorder a row, insert it here and in
     * the adapter's type, enabled and getView checks.
     */
    private void rowCount(){
        int c = 0;
        rowCount = c;
        rowSeparator = c++;
        rowCount = c;

        rowNotif = c++;
        rowCount = c;

        rowVibration = c++;
        rowCount = c;

        rowLed = c++;
        rowCount = c;

        rowSound = c++;
        rowCount = c;

        rowMessagePopUp = c++;
        rowCount = c;

        rowPhoneNumber = c++;
        rowCount = c;

        rowRingIcon = c++;
        rowCount = c;
    }
    private class ListAdapter extends BaseAdapter{
        private Context mContext;
        public ListAdapter(Context ctx){
            mContext = ctx;
        }
        /**
         * Must cover every value getItemViewType returns (0 separator, 1 header, 2 switch), or the
         * ListView's recycler can fail.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }
        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        /**
         * Only the six switch rows can be selected; the separator and the notification header stay
         * disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            if((position == rowVibration) || (position == rowLed) || (position == rowSound) || (position == rowMessagePopUp) || (position == rowPhoneNumber) || (position == rowRingIcon)){
                return true;
            }else{
                return false;
            }
        }
        /**
         * A fresh row is inflated for every position, so the recycled view passed in is always
         * replaced rather than rebound, and no holder state carries over between rows.
         */
        public View getView(final int position, View v, ViewGroup parent) {
            View view = v;
            int type = getItemViewType(position);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(type == 0){
                //separator
                view = inflater.inflate(R.layout.preferences_row_separator_layout, null);
            }else if(type == 1){
                //header
                view = inflater.inflate(R.layout.preferences_header_layout, null);
                TextView header = (TextView) view.findViewById(R.id.header);
                // rowNotif is the only header row, so it is the only one given a title.
                if(position == rowNotif) {
                    header.setText(NOTIFICATION);
                }

            }if(type == 2){
                view = inflater.inflate(R.layout.preferences_switch_row, null);
                final TextView item = (TextView) view.findViewById(R.id.item);
                final SwitchCompat sw = (SwitchCompat) view.findViewById(R.id.switch1);
                // The listener is attached before the initial setChecked below. Loading a stored
                // value that differs from the switch's starting state therefore runs it once,
                // writing the same value back and, for the last two rows, sending the broadcast.
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The final position captured from getView tells the listener which
                        // preference this switch controls.
                        if(position == rowVibration) {
                            UserPreferences.setVibration(isChecked);
                        }else if(position == rowLed) {
                            UserPreferences.setLed(isChecked);
                        }else if(position == rowSound) {
                            UserPreferences.setSound(isChecked);
                        }else if(position == rowMessagePopUp) {
                            UserPreferences.setMessagePopUp(isChecked);
                        }else if(position == rowPhoneNumber){
                            UserPreferences.setPhoneNumber(isChecked);
                            // After the stored value changes, receivers registered with
                            // LocalBroadcastManager for this action string are told so they can
                            // react.
                            String PHONE_NUMBER_NOTIF = "phone_number_notif";
                            Intent resultIntent = new Intent(PHONE_NUMBER_NOTIF);
                            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(resultIntent);
                        } else if(position == rowRingIcon){
                            UserPreferences.setRingIcon(isChecked);
                            String RING_ICON_NOTIF = "ring_icon_notif";
                            Intent resultIntent = new Intent(RING_ICON_NOTIF);
                            LocalBroadcastManager.getInstance(Ring.getApplicationContext()).sendBroadcast(resultIntent);
                        }
                    }
                });
                if(position == rowVibration) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_vibration_title));
                    sw.setChecked(UserPreferences.getVibration());
                }else if(position == rowLed) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_led_title));
                    sw.setChecked(UserPreferences.getLed());
                }else if(position == rowSound) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_sound_title));
                    sw.setChecked(UserPreferences.getSound());
                }else if(position == rowMessagePopUp) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_sms_overlay_title));
                    sw.setChecked(UserPreferences.getMessagePopUp());
                }else if(position == rowPhoneNumber) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_phone_number_title));
                    sw.setChecked(UserPreferences.getPhoneNumber());
                }else if(position == rowRingIcon) {
                    item.setText(RingApplication.getAppContext().getString(R.string.pref_notif_ring_icon_title));
                    sw.setChecked(UserPreferences.getRingIcon());
                }
            }
            return view;
        }
        /**
         * Maps row indices to view types; any position that matches no known row falls back to the
         * separator type 0.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == rowSeparator){
                return 0;
            }
            if(position == rowNotif){
                return 1;
            }
            if((position == rowVibration) || (position == rowLed) || (position == rowSound) || (position == rowMessagePopUp) || (position == rowPhoneNumber) || (position == rowRingIcon)){
                return 2;
            }
            return 0;
        }
    }
}
