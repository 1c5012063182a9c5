/*
 * Each UserDetail field has its own string key; getDetail reads them all back, and saveDetail
 * writes them in one commit. The step getters only read their flags and never write them. Every
 * instance reads the default preferences, so all instances see the same values.
 */
package rs.vallerel.orionring2.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import rs.vallerel.orionring2.models.UserDetail;

/**
 * Keeps the app user's own UserDetail in the default SharedPreferences, and reads the
 * registration step flags ("register_one" to "register_five") that the provisioning screens write
 * there.
 */
public class UserPrefrence {

    /**
     * Renaming any of these keys leaves the values already saved under the old name unread.
     */
    private static final String KEY_USER_ID = "user_detail_id";
    private static final String KEY_NAME = "user_detail_name";
    private static final String KEY_IMAGE = "user_detail_image";
    private static final String KEY_PHONE_NO = "user_detail_phone_no";
    private static final String KEY_PHONE_CODE = "user_detail_phone_code";
    private static final String KEY_STATUS = "user_detail_status";
    private static final String KEY_EMAIL = "user_detail_email";

    private SharedPreferences preferences;

    public UserPrefrence(Context context) {
        // Any Context gives the same default preferences file for the app.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Never null. Values that were never saved come back as "".
     */
    public UserDetail getDetail() {
        // A new object on each call, so changing it does not change the stored values until it is
        // passed to saveDetail.
        UserDetail detail = new UserDetail();
        detail.setUserId(preferences.getString(KEY_USER_ID, ""));
        detail.setName(preferences.getString(KEY_NAME, ""));
        detail.setImage(preferences.getString(KEY_IMAGE, ""));
        detail.setPhoneNo(preferences.getString(KEY_PHONE_NO, ""));
        detail.setPhoneCode(preferences.getString(KEY_PHONE_CODE, ""));
        detail.setStatus(preferences.getString(KEY_STATUS, ""));
        detail.setEmail(preferences.getString(KEY_EMAIL, ""));
        return detail;
    }

    /**
     * Stores the profile fields; a null value removes its key. commit() is synchronous, so a
     * getDetail() right after sees the new values.
     */
    public void saveDetail(UserDetail detail) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_ID, detail.getUserId());
        editor.putString(KEY_NAME, detail.getName());
        editor.putString(KEY_IMAGE, detail.getImage());
        editor.putString(KEY_PHONE_NO, detail.getPhoneNo());
        editor.putString(KEY_PHONE_CODE, detail.getPhoneCode());
        editor.putString(KEY_STATUS, detail.getStatus());
        editor.putString(KEY_EMAIL, detail.getEmail());
        // All seven fields are applied together, so a reader never sees half of one save.
        editor.commit();
    }

    /**
     * Each flag reads false when it was never written, so a fresh install reports every step as
     * not cleared.
     */
    public boolean isRegisterStepTwoClear() {
        return preferences.getBoolean("register_two", false);
    }

    public boolean isRegisterStepThreeClear() {
        return preferences.getBoolean("register_three", false);
    }

    public boolean isRegisterStepFourClear() {
        return preferences.getBoolean("register_four", false);
    }

    public boolean isRegisterStepFiveClear() {
        return preferences.getBoolean("register_five", false);
    }
}
