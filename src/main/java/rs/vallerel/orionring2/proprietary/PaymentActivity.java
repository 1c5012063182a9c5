/*
 * Lists three payment options, labelled from string resources, and opens the matching activity
 * when one is tapped. If the device is offline, an alert is shown instead. The list is backed by a
 * LinkedHashMap that the adapter shares by reference with the activity. onResume refills the map
 * and then notifies the adapter, so the list is empty between onCreate and the first onResume.
 * Screen views go to Google Analytics on Play Store builds.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import rs.vallerel.orionring2.R;

public class PaymentActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    private String TAG = "PaymentActivity";
    /**
     * These labels are read once, when the class is loaded. RingApplication's context must exist
     * by then, and a later locale change does not update them.
     */
    private static String SIT_CARD_PAYMENT = RingApplication.getAppContext().getString(R.string.pref_sit_card_payment); 
    private static String ONLINE_SHOP = RingApplication.getAppContext().getString(R.string.pref_online_shop); 
    private static String PREF_SKRILL = RingApplication.getAppContext().getString(R.string.pref_skrill); 

    /**
     * Keys are list positions 0 to 2, and insertion order fixes the row order the adapter shows.
     */
    private LinkedHashMap<Integer, String> elements = new LinkedHashMap<Integer, String>();    
    private ListView list;
    private Tracker mTracker;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must come before super.onCreate and setContentView, or the window rejects
        // it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        mTracker = ((RingApplication) getApplication()).getTracker(
                RingApplication.RingTracker.APP_TRACKER);

        setContentView(R.layout.list_layout);
        context = this;
        // getSupportActionBar returns null under a theme without an action bar. This screen relies
        // on the theme providing one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
        }
        actionBar.setTitle(R.string.pref_payment);
        actionBar.show();

        list = (ListView) findViewById(R.id.elements_list);
        HashMapAdapter adapter = new HashMapAdapter(elements);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume repeats the same three puts, which overwrite the existing keys, so the map
        // stays at three entries.
        populateElements();
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    public void populateElements(){
        for(int i = 0; i < 3; i++){
            switch(i){
            case 0:
                elements.put(i, SIT_CARD_PAYMENT);
                break;
            case 1:
                elements.put(i, ONLINE_SHOP);
                break;
            case 2:
			elements.put(i, PREF_SKRILL);
			break;

            }
        }
    }


    /**
     * Maps positions to entries by copying the key set into a list and indexing it. For example,
     * position 2 gives the third inserted key, which is 2, whose value is PREF_SKRILL.
     */
    public class HashMapAdapter extends BaseAdapter {

        private LinkedHashMap<Integer, String> mData = new LinkedHashMap<Integer, String>();
        private Integer[] mKeys;

        public HashMapAdapter(LinkedHashMap<Integer, String> data) {
            // Keeps the activity's own map rather than a copy, which is why notifyDataSetChanged
            // after populateElements shows the new rows.
            mData = data;

        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            ArrayList<Integer> keysList = new ArrayList<Integer>(
                    mData.keySet());
            return mData.get(keysList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList<Integer> keysList = new ArrayList<Integer>(mData.keySet());
            int key = keysList.get(position);
            String val = getItem(position).toString();
            // A recycled row from the ListView is reused when offered. Only its text and image
            // visibility are set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.settings_element, parent, false);
            }
            TextView settingsText = (TextView) convertView.findViewById(R.id.settings_text);
            ImageView settingsImage = (ImageView) convertView.findViewById(R.id.settings_image);
            settingsText.setText(val);
            // The row layout's icon is hidden for every payment option.
            settingsImage.setVisibility(View.GONE);
            return convertView;
        }


    }  

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   

        // Without a network connection, none of the payment screens open. The OK button only
        // closes the alert.
        if(!RingUtils.isNetworkOnline()){
            AlertDialog offlineDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
            .setIcon(R.drawable.ring_icon)
            .setTitle(RingApplication.getAppContext().getString(R.string.orion_telekom))
            .setMessage(R.string.error_network_unreachable)
            .setPositiveButton(RingApplication.getAppContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
                })
                .show();
                return;
        }

            // Positions match the keys put by populateElements: 0 is card payment, 1 the online
            // shop, 2 Skrill. Any other position does nothing.
            switch(position){
            case 0:
                startActivity(new Intent(PaymentActivity.this, SitCardActivity.class));
                break;
            case 1:
                startActivity(new Intent(PaymentActivity.this, OnlineStoreActivity.class));
                break;
            case 2:
                startActivity(new Intent(PaymentActivity.this, SkrillActivity.class));
                break;
            }

   
    }

    @Override
    public void onStart() {
        super.onStart();
        if(Ring.PLAY_STORE) {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);                
        // Set screen name.
        mTracker.setScreenName(TAG);
        
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
