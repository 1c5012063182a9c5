// Stand-in backend's start, sign-up and profile endpoints (see Backend.java): the device check, the
// EULA choice, the SMS code, country codes and network groups, account creation (new and Orion
// fixed-line), moving or disabling an account, the provisioning of the SIP account at start, and
// the nickname and photo. Requests carry a "json" form field unless noted.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

final class ProvisioningEndpoints {

    /** The SIP domain new accounts get, and the group Orion fixed-line accounts are in. */
    static final String DOMAIN = "sip.example";
    static final String ORION_GROUP = "0";

    private static final SecureRandom random = new SecureRandom();
    private static final Store store = Backend.store;

    private ProvisioningEndpoints() {
    }

    static void register() {
        Backend.add("prov.example/prov/prov_wf_3g_alpha.php", (p, f) -> provision(request(p)));
        Backend.add("api.example/app/prov/precheck_test_alpha.php", (p, f) -> precheck(request(p)));
        Backend.add("api.example/app/prov/eula.php", (p, f) -> {
            String choice = request(p).optString("choice");
            return status(choice.equals("ACCEPT") || choice.equals("DECLINE") ? "OK" : "ERROR");
        });
        Backend.add("api.example/app/sms/ring_sms_test.php", (p, f) -> sendSms(request(p)));
        Backend.add("api.example/app/prov/get_cc_test.php", (p, f) -> String.join(",", new TreeSet<>(store.networkGroups.keySet())));
        Backend.add("api.example/app/prov/get_network_group_test.php", (p, f) -> {
            String country = countryOf(digits(request(p).optString("number")));
            return country == null ? "ERROR" : String.join(",", store.networkGroups.get(country));
        });
        Backend.add("api.example/app/prov/create_novi_sw.php", (p, f) -> create(request(p)));
        Backend.add("api.example/app/prov/crmusername.php", (p, f) -> {
            JSONObject request = request(p);
            boolean orion = orionCustomer(request.optString("username"), request.optString("password")) != null;
            return new JSONObject().put("type", orion ? "ORION" : "NONORION").toString();
        });
        Backend.add("api.example/app/prov/createOrionFix.php", (p, f) -> createOrion(request(p)));
        Backend.add("api.example/app/prov/imei_update_alpha.php", (p, f) -> {
            JSONObject request = request(p);
            Store.Account account = active(request.optString("ring"));
            String imei = request.optString("imei");
            if (account == null || imei.isEmpty() || !gmails(request.optJSONArray("gmail")).contains(account.gmail)) {
                return status("ERROR");
            }
            bind(account, imei);
            return status("OK");
        });
        Backend.add("api.example/app/prov/disable_old_account_alpha.php", (p, f) -> {
            Store.Account account = boundTo(request(p).optString("imei"));
            if (account == null) return status("NOT_FOUND");
            account.disabled = true;
            account.imei = "";
            return status("OK");
        });
        Backend.add("api.example/ring/prov/nickname_alpha.php", (p, f) -> {
            JSONObject request = request(p);
            Store.Account account = active(request.optString("ring"));
            String nickname = request.optString("nickname").trim();
            if (account == null || nickname.isEmpty()) return status("ERROR");
            account.nickname = nickname;
            return status("OK");
        });
        // The photo upload is a plain form: content (base64), name, phone_number.
        for (String url : new String[] {"photos.example/user_photos/upload_user_photo_alpha.php",
                "api.ring.example/app/user_photos/upload_user_photo_alpha.php",
                "api.example/rs.vallerel.orionring2/user_photos/upload_user_photo_alpha.php"}) {
            Backend.add(url, (p, f) -> uploadPhoto(p));
        }
    }

    /** At start: the SIP account and settings of the device's account, or a failure code. */
    private static String provision(JSONObject request) throws JSONException {
        List<String> gmails = gmails(request.optJSONArray("addresses"));
        String imei = request.optString("imei");
        String number = request.optString("PHONE_NO");
        Store.Account account = number.isEmpty() ? boundTo(imei) : active(number);
        // 1001: none of the device's Google accounts owns it; 2001: it is bound to another device.
        if (account == null || !gmails.contains(account.gmail)) return failure("1001");
        if (!account.imei.equals(imei)) return failure("2001");
        account.appVersionCode = request.optString("APP_VERSION_CODE");

        JSONObject reply = new JSONObject()
                .put("status", "OK")
                .put("username", account.username)
                .put("password", account.password)
                .put("domain", account.domain)
                .put("group_id", account.group)
                .put("crm", account.crm)
                .put("last_app_version", lastAppVersion())
                .put("user_type", account.userType)
                .put("GSMN", account.gsmn)
                .put("paket", account.paket)
                .put("nc", account.nc)
                .put("ratel", account.ratel)
                .put("home_location", account.homeLatitude == null ? "" : account.homeLatitude + "," + account.homeLongitude)
                .put("nomadic", account.nomadic)
                .put("pozivni_broj", areaCode(account))
                .put("debug", account.debug)
                .put("registered", account.registered)
                .put("codecs", account.codecs)
                .put("account_type", account.accountType)
                .put("radius", String.valueOf(account.radius))
                .put("transport", account.transport)
                .put("call_encryption", account.callEncryption);
        for (Map.Entry<String, Object> route : account.routing.entrySet()) reply.put(route.getKey(), route.getValue());
        return reply.toString();
    }

    /**
     * What the server knows of the device: OK (its account is owned by one of its Google
     * accounts), GMAIL (owned by another, named), IMEI_NOT_FOUND (its Google accounts own the
     * "rings", on other devices) or NEW.
     */
    private static String precheck(JSONObject request) throws JSONException {
        List<String> gmails = gmails(request.optJSONArray("gmail"));
        Store.Account bound = boundTo(request.optString("imei"));
        if (bound != null) {
            return gmails.contains(bound.gmail) ? status("OK") : new JSONObject().put("status", "GMAIL").put("gmail", bound.gmail).toString();
        }
        String rings = store.accounts.values().stream()
                .filter(a -> !a.disabled && gmails.contains(a.gmail))
                .map(a -> a.username).sorted().collect(Collectors.joining(","));
        return rings.isEmpty() ? status("NEW") : new JSONObject().put("status", "IMEI_NOT_FOUND").put("rings", rings).toString();
    }

    /**
     * Makes a code for the number and "sends" it (kept in store.smsCodes): WAIT. GO when this
     * device already holds an account verified with the number; ERROR for a number not served.
     */
    private static String sendSms(JSONObject request) throws JSONException {
        String number = request.optString("phone_number");
        String imei = request.optString("imei");
        String sms;
        if (!number.matches("\\+[0-9]{8,15}") || countryOf(digits(number)) == null) {
            sms = "ERROR";
        } else if (!imei.isEmpty() && store.accounts.values().stream().anyMatch(a -> !a.disabled && a.gsmn.equals(number) && a.imei.equals(imei))) {
            sms = "GO";
        } else {
            store.smsCodes.put(number, String.format("%06d", random.nextInt(1_000_000)));
            sms = "WAIT";
        }
        return new JSONObject().put("sms", sms).toString();
    }

    /** Creates the account of the verified number in the chosen group; replies its username. */
    private static String create(JSONObject request) throws JSONException {
        String username = digits(request.optString("gsmn"));
        String country = countryOf(username);
        String group = request.optString("ng");
        String gmail = request.optString("gmail").toLowerCase(Locale.ROOT);
        if (country == null || gmail.isEmpty() || !groupIds(country).contains(group)) return status("ERROR");
        Store.Account account = store.accounts.computeIfAbsent(username, Store.Account::new);
        account.group = group;
        account.gsmn = request.optString("gsmn");
        account.nc = request.optString("nc").isEmpty() ? country : request.optString("nc");
        account.appVersionCode = request.optString("app_version_code");
        return open(account, gmail, request.optString("imei"));
    }

    /** Creates the account of an Orion customer's fixed number; replies its username or why not. */
    private static String createOrion(JSONObject request) throws JSONException {
        Store.OrionCustomer customer = orionCustomer(request.optString("username"), request.optString("password"));
        if (customer == null) return status("ERROR");
        if (customer.number.isEmpty()) return status("NO_NUMBER");
        if (!customer.billing) return status("NO_BILLING");
        Store.Account account = store.accounts.computeIfAbsent(digits(customer.number), Store.Account::new);
        account.group = ORION_GROUP;
        account.crm = request.optString("username");
        account.gsmn = request.optString("gsmn");
        String country = countryOf(account.username);
        account.nc = country == null ? "" : country;
        return open(account, request.optString("gmail").toLowerCase(Locale.ROOT), request.optString("imei"));
    }

    /** Gives the account a new password, its owner and device; replies its username. */
    private static String open(Store.Account account, String gmail, String imei) throws JSONException {
        StringBuilder password = new StringBuilder();
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 12; i++) password.append(chars.charAt(random.nextInt(chars.length())));
        account.password = password.toString();
        account.domain = DOMAIN;
        account.gmail = gmail;
        account.disabled = false;
        bind(account, imei);
        return status(account.username);
    }

    /** Keeps the photo (served back at the URL replied) as the account's. */
    private static String uploadPhoto(Map<String, String> params) throws JSONException {
        Store.Account account = active(params.getOrDefault("phone_number", ""));
        String name = params.getOrDefault("name", "");
        String content = params.get("content");
        if (account == null || content == null || !name.matches("[A-Za-z0-9_.-]+")) return status("ERROR");
        store.files.put(name, Base64.getMimeDecoder().decode(content));
        account.photo = name;
        Backend.add("photos.example/" + name, (p, f) -> "FILE:" + name);
        return new JSONObject().put("status", "OK").put("url", "https://photos.example/" + name).toString();
    }

    private static JSONObject request(Map<String, String> params) throws JSONException {
        return new JSONObject(params.getOrDefault("json", "{}"));
    }

    private static String status(String status) throws JSONException {
        return new JSONObject().put("status", status).toString();
    }

    private static String failure(String code) throws JSONException {
        return new JSONObject().put("status", "failure").put("error_code", code).toString();
    }

    /** The "gmail" values of [{"gmail": ...}, ...], lower case. */
    private static List<String> gmails(JSONArray addresses) {
        List<String> gmails = new ArrayList<>();
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            JSONObject address = addresses.optJSONObject(i);
            if (address != null && !address.optString("gmail").isEmpty()) {
                gmails.add(address.optString("gmail").toLowerCase(Locale.ROOT));
            }
        }
        return gmails;
    }

    private static Store.Account active(String username) {
        Store.Account account = store.accounts.get(username);
        return account == null || account.disabled ? null : account;
    }

    /** The active account the device is bound to, or null. */
    private static Store.Account boundTo(String imei) {
        if (imei.isEmpty()) return null;
        return store.accounts.values().stream().filter(a -> !a.disabled && a.imei.equals(imei)).findFirst().orElse(null);
    }

    /** Binds the account to the device, which then holds no other. */
    private static void bind(Store.Account account, String imei) {
        for (Store.Account other : store.accounts.values()) {
            if (!imei.isEmpty() && other.imei.equals(imei)) other.imei = "";
        }
        account.imei = imei;
    }

    private static Store.OrionCustomer orionCustomer(String username, String password) {
        Store.OrionCustomer customer = store.orionCustomers.get(username);
        return customer != null && customer.password.equals(password) ? customer : null;
    }

    /** The served country code the number (digits) starts with, or null. */
    private static String countryOf(String number) {
        return store.networkGroups.keySet().stream().filter(number::startsWith).findFirst().orElse(null);
    }

    private static List<String> groupIds(String country) {
        return store.networkGroups.get(country).stream().map(g -> g.substring(0, g.indexOf(' '))).collect(Collectors.toList());
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    /** "0" and the two digits after the country code, e.g. "011" for 381111234567. */
    private static String areaCode(Store.Account account) {
        int at = account.nc.isEmpty() ? 3 : account.nc.length();
        return account.username.length() >= at + 2 ? "0" + account.username.substring(at, at + 2) : "0";
    }

    /** The newest app version code any device has reported. */
    static String lastAppVersion() {
        return store.accounts.values().stream().map(a -> a.appVersionCode).filter(v -> v.matches("[0-9]+"))
                .max((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b))).orElse("");
    }
}
