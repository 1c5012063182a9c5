// Stand-in backend's contact endpoints (see Backend.java): which address-book numbers belong to Ring
// users, the users' profile pictures, and the removal of the user's own picture.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContactEndpoints {

    private static final Store store = Backend.store;

    private ContactEndpoints() {
    }

    static void register() {
        // "contacts": [{"ID", "name", "number"}, ...]; replies [{"ID", "ring"}, ...] for the numbers of
        // Ring users, "ring" being the user's Ring number ("+381...", found by that number or by the
        // mobile verified at sign-up).
        Backend.add("api.ring.example/app/contacts/send_json_contacts_alpha.php", (p, f) -> {
            JSONArray contacts = new JSONArray(p.getOrDefault("contacts", "[]"));
            JSONArray rings = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                String number = digits(contact.optString("number"));
                Store.Account account = store.accounts.values().stream()
                        .filter(a -> !a.disabled && !number.isEmpty() && (a.username.equals(number) || digits(a.gsmn).equals(number)))
                        .findFirst().orElse(null);
                if (account != null) rings.put(new JSONObject().put("ID", contact.optString("ID")).put("ring", "+" + account.username));
            }
            return rings.toString();
        });
        // "json": [{"ID", "ring"}, ...]; replies those of Ring users with a picture, with its URL in "path".
        Backend.add("api.example/app/user_photos/get_profile_pictures1_alpha.php", (p, f) -> {
            JSONArray contacts = new JSONArray(p.getOrDefault("json", "[]"));
            JSONArray pictures = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                Store.Account account = store.accounts.get(digits(contact.optString("ring")));
                if (account != null && account.photo != null) {
                    pictures.put(new JSONObject(contact.toString()).put("path", "https://photos.example/" + account.photo));
                }
            }
            return pictures.toString();
        });
        // A plain form: name, phone_number.
        Backend.add("api.ring.example/app/user_photos/remove_user_photo.php", (p, f) -> {
            Store.Account account = store.accounts.get(p.getOrDefault("phone_number", ""));
            if (account == null) return new JSONObject().put("status", "ERROR").toString();
            if (account.photo != null) store.files.remove(account.photo);
            account.photo = null;
            return new JSONObject().put("status", "OK").toString();
        });
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }
}
