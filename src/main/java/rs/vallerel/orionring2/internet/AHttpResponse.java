/*
 * The raw body is kept and parsed again on every getter call, so nothing is cached and a malformed
 * body only fails when a getter runs. Both single-user getters share one parser, because both
 * responses put the same user object under details. The group getter instead builds one UserDetail
 * per array element, each marked as a group.
 */
package rs.vallerel.orionring2.internet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.vallerel.orionring2.models.UserDetail;

/**
 * The body of a chat API response, handed to a RequestCallback. The body is only parsed when one
 * of the getters is called; the chat API puts its payload under "details".
 */
public class AHttpResponse {

    /**
     * As given by the request that got the response.
     */
    public boolean isSuccess;

    /**
     * Parsed from scratch by each getter, so calling two getters parses it twice.
     */
    private String response;

    public AHttpResponse(String response, boolean isSuccess) {
        this.response = response;
        this.isSuccess = isSuccess;
    }

    /**
     * The verified user, from the "details" object.
     */
    public UserDetail verifyDetail() throws JSONException {
        return userDetail();
    }

    /**
     * The user as saved by the server after a profile edit, from the "details" object.
     */
    public UserDetail editProfile() throws JSONException {
        return userDetail();
    }

    /**
     * The user's groups, one per element of the "details" array, each with its group_id,
     * group_name, group_image and admin_id. The group id goes into the user id, as everywhere a
     * group is stored.
     */
    public List<UserDetail> getGroupsDetail() throws JSONException {
        List<UserDetail> groups = new ArrayList<UserDetail>();
        // Throws if details is missing or not an array; an empty array gives an empty list.
        JSONArray details = new JSONObject(response).getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject group = details.getJSONObject(i);
            UserDetail detail = new UserDetail();
            // group_id is required: a single group without it throws, and no list is returned,
            // while the other fields fall back to "".
            detail.setUserId(group.getString("group_id"));
            detail.setName(group.optString("group_name"));
            detail.setImage(group.optString("group_image"));
            detail.setAdminId(group.optString("admin_id"));
            detail.setIsGroup(true);
            groups.add(detail);
        }
        return groups;
    }

    /**
     * The keys are the ones the profile requests send: id, name, status, image, code (phone code),
     * mobile (phone number) and email. A missing key other than id gives "".
     */
    private UserDetail userDetail() throws JSONException {
        // Throws if the body is not JSON, or if details is missing or not an object.
        JSONObject user = new JSONObject(response).getJSONObject("details");
        UserDetail detail = new UserDetail();
        detail.setUserId(user.getString("id"));
        detail.setName(user.optString("name"));
        detail.setStatus(user.optString("status"));
        detail.setImage(user.optString("image"));
        detail.setPhoneCode(user.optString("code"));
        detail.setPhoneNo(user.optString("mobile"));
        detail.setEmail(user.optString("email"));
        return detail;
    }
}
