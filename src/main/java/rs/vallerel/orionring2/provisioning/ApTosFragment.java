/*
 * Terms screen. On Next it stores a true flag in the default preferences under the key from
 * R.string.apTOS and marks step 2. It then adds ApSGSMNFragment with option 0 and empty
 * credentials, so a verified number continues to ApNGCFragment.
 */
package rs.vallerel.orionring2.provisioning;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import rs.vallerel.orionring2.R;

public class ApTosFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = "ApTosFragment";
    private Button btnNext;

    private View mApTosView;
    private CheckBox agree;

    private SharedPreferences mPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mApTosView = inflater.inflate(R.layout.ap_gtc, null);
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        loadViewComponents();

        return mApTosView;
    }

    public void loadViewComponents() {
        btnNext = (Button) mApTosView.findViewById(R.id.buttonNext);
        btnNext.setOnClickListener(this);
        agree = (CheckBox) mApTosView.findViewById(R.id.gtc_checkbox);
        // Looks up the checkbox drawable by name in the platform's own resources. getIdentifier
        // returns 0 if that name is missing.
        int id = Resources.getSystem().getIdentifier("btn_check_holo_light","drawable","android");
        agree.setButtonDrawable(id);


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonNext) {

            // The flag is only written while it is still false.
            if (!mPref.getBoolean(getActivity().getString(R.string.apTOS), false)) {

                mPref.edit().putBoolean(getActivity().getString(R.string.apTOS), true).commit();
            }

            setStepComplete(2);
            AutoProvisioning activity = (AutoProvisioning) getActivity();
            ApSGSMNFragment frag = new ApSGSMNFragment();
            Bundle args = new Bundle();
            // Option 0 makes ApSGSMNFragment go to ApNGCFragment after SMS verification rather
            // than calling createorionfix.
            args.putInt("option", 0);
            args.putString("username", "");
            args.putString("password", "");
            frag.setArguments(args);
            activity.addFragment(frag, true);
        }


    }
}
