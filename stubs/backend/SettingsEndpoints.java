// Stand-in backend's settings and account endpoints (see Backend.java): uploaded event logs and
// logcat dumps, the newest app version, the balance, the online shop's password, and the plain
// web pages of the top-up, the shop and the registration. Billing is not part of the stand-in:
// its pages take no payment, so nothing is ever paid.
package backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class SettingsEndpoints {

    /** The online shop's one-time passwords, by the number each was given to. */
    private static final Map<String, String> shopPasswords = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private SettingsEndpoints() {
    }

    static void register() {
        // Event logs come from GCMNotifications (with "ring") and EventlogHandler (without).
        Backend.add("logs.example/orionring2/prov/eventlog_1.php", (p, f) -> keepLog("eventlog", f));
        Backend.add("provisioning.example/rs.vallerel.orionring2/prov/eventlog_1.php", (p, f) -> keepLog("eventlog", f));
        Backend.add("logs.example/orionring2/prov/logcat_alpha.php", (p, f) -> keepLog("logcat", f));
        // The newest version code any device runs.
        Backend.add("provisioning.example/rs.vallerel.orionring2/prov/last_version.php", (p, f) -> ProvisioningEndpoints.lastAppVersion());
        // The balance, or "null" for a number with no account.
        Backend.add("api.telecom.example/ring/prov/stanje.php", (p, f) -> {
            Store.Account account = Backend.store.accounts.get(p.getOrDefault("broj", ""));
            return account == null ? "null" : String.valueOf(account.balance);
        });
        Backend.add("topup.telecom.example/msit1/logindo.asp", (p, f) -> topUp("SIT card top-up", p));
        Backend.add("topup.telecom.example/skrill/logindo.asp", (p, f) -> topUp("Skrill top-up", p));
        Backend.add("api.provider.example/prov/getPass.php", (p, f) -> {
            String number = p.getOrDefault("broj", "");
            if (!Backend.store.accounts.containsKey(number)) return "null";
            String pass = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            shopPasswords.put(number, pass);
            return pass;
        });
        Backend.add("shop.provider.example/demos", (p, f) -> {
            String number = shopPasswords.entrySet().stream().filter(e -> e.getValue().equals(p.get("pass")))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (number == null) return page("Online shop", "Login failed.");
            shopPasswords.remove(number);
            return page("Online shop", "Signed in as " + number + ". Nothing can be bought here: payments are not taken.");
        });
        // Opened with json={"ring": number}; the form posts the number back with a name.
        Backend.add("signup.example/prijava/", (p, f) -> {
            String ring = p.containsKey("json") ? new JSONObject(p.get("json")).optString("ring") : p.getOrDefault("ring", "");
            Store.Account account = Backend.store.accounts.get(ring);
            if (account == null) return page("Registration", "Unknown number.");
            if (!p.getOrDefault("name", "").isEmpty()) {
                account.registered = "1";
                return page("Registration", "Registration of " + ring + " is completed.");
            }
            return page("Registration", "Register " + ring + ":<form method=\"post\"><input type=\"hidden\" name=\"ring\" value=\""
                    + ring + "\"><input name=\"name\"><button>Register</button></form>");
        });
    }

    private static String keepLog(String kind, Map<String, byte[]> files) {
        byte[] log = files.get("log");
        if (log == null) return "ERROR";
        Backend.store.logs.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(log);
        return "OK";
    }

    /** The account's top-up page: its balance, and no way to pay. */
    private static String topUp(String title, Map<String, String> params) {
        Store.Account account = Backend.store.accounts.get(params.getOrDefault("telefon", ""));
        if (account == null) return page(title, "Unknown number.");
        return page(title, "Number " + account.username + ", balance " + account.balance
                + " RSD. Top-up is not available here: no payment is made.");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + body + "</p></body></html>";
    }
}
