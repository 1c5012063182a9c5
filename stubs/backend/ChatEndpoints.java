// Stand-in backend's chat endpoints (see Backend.java): messages to an account or a group, their
// delivery and read statuses and the typing / sending-image actions, each handed to the other side
// as push data queued in Store.pushes (which pull_alpha also returns); the push service's fcm/send,
// queued there by device token; chat pictures and group photos (uploaded as base64, served by
// name); groups; the Ring number check; last seen. Requests carry a "json" form field unless noted.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class ChatEndpoints {

    /** How long an "online" report holds. */
    static final long ONLINE_MILLIS = 60_000;

    private static final Store store = Backend.store;
    private static final AtomicInteger groupIds = new AtomicInteger(1000);

    private ChatEndpoints() {
    }

    static void register() {
        Backend.add("api.example/ring/chat/message_group_2_alpha_dev.php", (p, f) -> messages(request(p)));
        // statuses ("control") and actions ("action") go as they are to the account they are for
        for (String url : new String[] {"api.example/app/chat/send_status_alpha.php",
                "p.example/rs.vallerel.orionring2/chat/send_status_alpha.php", "api.example/ring/chat/send_action.php"}) {
            Backend.add(url, (p, f) -> {
                JSONObject request = request(p);
                String to = request.getJSONArray("values").getJSONObject(0).getString("to");
                if (store.accounts.containsKey(to)) push(to, "message", request);
                return "OK";
            });
        }
        // the push service (a JSON body): its "data" waits for the device that holds the token in "to"
        Backend.add("fcm.googleapis.com/fcm/send", (p, f) -> {
            // This stub reads only the JSON body, so a request without a valid server key is
            // queued all the same, whereas the real FCM send endpoint rejects it as unauthorized.
            // It also needs a "data" object and a "to" field, so a notification-only message or
            // one addressed through "registration_ids" fails here, although FCM accepts both.
            JSONObject request = new JSONObject(p.get("_json"));
            JSONObject given = request.getJSONObject("data");
            Map<String, String> data = new HashMap<>();
            given.keys().forEachRemaining(key -> data.put(key, given.optString(key)));
            // Nothing is delivered to a device here: the data waits in Store.pushes under the "to"
            // string until something reads it. FCM instead pushes the message to the device that
            // holds the token.
            store.pushes.computeIfAbsent(request.getString("to"), t -> new CopyOnWriteArrayList<>()).add(data);
            // This stub always answers with only "success": 1, even for a token no device holds.
            // FCM's reply also carries "multicast_id", "failure", "canonical_ids" and per-message
            // "results", and for an unknown token it reports a failure with an error.
            return new JSONObject().put("success", 1).toString();
        });
        Backend.add("api.example/ring/chat/pull_alpha.php", (p, f) ->
                new JSONArray(store.pushes.getOrDefault(p.get("phone_number"), List.of())).toString());
        for (String host : new String[] {"uploads.example/", "share.example/"}) {
            Backend.add(host + "upload_image.php", ChatEndpoints::upload);
            Backend.add(host + "content/", (p, f) -> "FILE:" + p.get("_file"));
        }
        for (String folder : new String[] {"api.ring.example/group_photos/", "api.example/ring/group_photos/"}) {
            Backend.add(folder + "upload_group_photo.php", ChatEndpoints::upload);
        }
        Backend.add("api.example/app/group_photos/", (p, f) -> "FILE:" + p.get("_file"));
        for (String url : new String[] {"api.ring.example/prov/isRing.php", "provisioning.example/prov/isRing.php"}) {
            Backend.add(url, (p, f) -> new JSONObject()
                    .put("type", store.accounts.containsKey(request(p).optString("broj")) ? "RING" : "NON_RING").toString());
        }
        Backend.add("api.example/ring/chat/create_group2_alpha.php", (p, f) -> {
            String id = String.valueOf(groupIds.incrementAndGet());
            Store.Group group = new Store.Group();
            update(group, request(p));
            store.groups.put(id, group);
            return new JSONObject().put("status", 1).put("group_id", id).toString();
        });
        Backend.add("api.example/ring/chat/update_group_alpha.php", (p, f) -> {
            JSONObject request = request(p);
            Store.Group group = store.groups.get(request.optString("group_id"));
            if (group == null) return new JSONObject().put("status", 0).toString();
            update(group, request);
            JSONObject notice = new JSONObject().put("type", "group_update").put("group_id", request.getString("group_id"))
                    .put("group_name", group.name).put("group_image", group.image).put("numbers", numbers(group));
            for (String member : group.members) push(member, "group", notice);
            return new JSONObject().put("status", 1).toString();
        });
        Backend.add("api.example/ring/chat/group_members_alpha.php", (p, f) -> {
            Store.Group group = store.groups.get(p.get("group_id"));
            JSONObject reply = new JSONObject().put("status", group == null ? 0 : 1);
            return (group == null ? reply : reply.put("numbers", numbers(group))).toString();
        });
        // form fields "id" and "status" ("1" or "2" online, others offline)
        for (String url : new String[] {"api.example/ring/chat/last_seen_set.php", "api.example/ring/chat/last_seen_set_1.php",
                "status.example/chat/last_seen_set.php"}) {
            Backend.add(url, (p, f) -> {
                store.lastSeen.put(p.get("id"), new Store.LastSeen(p.get("status").matches("[12]"), System.currentTimeMillis()));
                return "OK";
            });
        }
        for (String url : new String[] {"api.example/ring/chat/last_seen_get1.php", "status.example/chat/last_seen_get1.php"}) {
            Backend.add(url, (p, f) -> lastSeen(store.lastSeen.get(p.get("id"))));
        }
    }

    private static JSONObject request(Map<String, String> params) throws JSONException {
        return new JSONObject(params.get("json"));
    }

    private static void push(String account, String key, JSONObject data) {
        store.pushes.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(Map.of(key, data.toString()));
    }

    /**
     * Each message goes, with its time, to its addressee or to the other members of its group
     * (with the group's name and picture). The reply gives each message id with type 1 when it
     * reached a Ring user and 0 when not (the app then marks it sent as SMS).
     */
    private static String messages(JSONObject request) throws JSONException {
        JSONArray values = request.getJSONArray("values");
        JSONArray reply = new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i).put("time", String.valueOf(System.currentTimeMillis() / 1000));
            String from = value.getString("user_from");
            String to = value.getString("user_to");
            Store.Group group = value.optInt("is_group") == 1 ? store.groups.get(to) : null;
            List<String> recipients = new ArrayList<>();
            if (group != null) {
                value.put("group_name", group.name).put("group_image", group.image);
                group.members.stream().filter(m -> !m.equals(from)).forEach(recipients::add);
            } else if (store.accounts.containsKey(to)) {
                recipients.add(to);
            }
            for (String account : recipients) {
                push(account, "message", new JSONObject().put("type", "chat").put("class", "message").put("values", new JSONArray().put(value)));
            }
            reply.put(new JSONObject().put("message_id", value.get("message_id")).put("type", recipients.isEmpty() ? 0 : 1));
        }
        return new JSONObject().put("status", 1).put("message", reply).toString();
    }

    /** A picture uploaded as base64 ("content" form field) under its name ("name"). */
    private static String upload(Map<String, String> params, Map<String, byte[]> files) {
        store.files.put(params.get("name"), Base64.getMimeDecoder().decode(params.get("content")));
        return "OK";
    }

    private static void update(Store.Group group, JSONObject request) throws JSONException {
        group.name = request.getString("group_name");
        group.image = request.optString("group_image", "default");
        JSONArray numbers = request.optJSONArray("numbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            group.members.add(numbers.getJSONObject(i).getString("number"));
        }
    }

    private static JSONArray numbers(Store.Group group) throws JSONException {
        JSONArray numbers = new JSONArray();
        for (String member : group.members) numbers.put(new JSONObject().put("number", member));
        return numbers;
    }

    /** "2" while online, else "3" with the time last seen ("" when never). */
    private static String lastSeen(Store.LastSeen seen) throws JSONException {
        if (seen != null && seen.online && System.currentTimeMillis() - seen.time < ONLINE_MILLIS) {
            return new JSONObject().put("status", "2").toString();
        }
        String value = seen == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(seen.time));
        return new JSONObject().put("status", "3").put("value", value).toString();
    }
}
