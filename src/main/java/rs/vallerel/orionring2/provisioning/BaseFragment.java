/*
 * Base class for the registration fragments that records a finished step as a true flag,
 * register_one to register_five, in the default shared preferences.
 */
package rs.vallerel.orionring2.provisioning;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

@SuppressLint("CommitPrefEdits")
public class BaseFragment extends Fragment {

    protected void setStepComplete(int step) {

        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        // A step outside 1 to 5 sets no flag, but the empty edit is still committed; commit writes
        // synchronously on the calling thread.
        switch(step) {
            case 1:
                prefsEditor.putBoolean("register_one", true);
                break;
            case 2:
                prefsEditor.putBoolean("register_two", true);
                break;
            case 3:
                prefsEditor.putBoolean("register_three", true);
                break;
            case 4:
                prefsEditor.putBoolean("register_four", true);
                break;
            case 5:
                prefsEditor.putBoolean("register_five", true);
                break;
        }
        prefsEditor.commit();
    }

}
