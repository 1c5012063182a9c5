// Stand-in backend's call endpoints (see Backend.java): the network the phone calls from, whether
// a number may be called and at what price, the Ratel location check, call problem reports,
// invitations by SMS and USSD codes.
package backend;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CallEndpoints {

    /** Client addresses that belong to the Orion network; calls from others are "NONORION". */
    static final List<String> orionAddressPrefixes = new CopyOnWriteArrayList<>(List.of("127."));
    /** Reported call problems and sent invitations, as the requests gave them. */
    static final List<Map<String, String>> callProblems = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> invitations = new CopyOnWriteArrayList<>();

    private CallEndpoints() {
    }

    static void register() {
        Backend.add("api.example/ring/prov/isOrionNetwork.php", (p, f) -> {
            String network = orionAddressPrefixes.stream().anyMatch(p.get("_remote")::startsWith) ? "ORION" : "NONORION";
            return new JSONObject().put("status", network).toString();
        });
        Backend.add("api.example/ring/prov/is_call_allowed.php", (p, f) -> {
            String phone = new JSONObject(p.get("json")).getString("phone");
            return new JSONObject().put("status", phone.matches("\\+?[0-9*#]{3,15}") ? "OK" : "NOT_ALLOWED").toString();
        });
        Backend.add("api.example/app/helper/cenovnik2.php", (p, f) -> price(p.get("phone_no")));
        Backend.add("api.example/app/prov/rastojanje.php", (p, f) -> {
            JSONObject request = new JSONObject(p.get("json"));
            Store.Account account = Backend.store.accounts.get(request.getString("phone_number"));
            boolean inside = account == null || account.homeLatitude == null
                    || distance(account.homeLatitude, account.homeLongitude, request.getDouble("lat"), request.getDouble("long")) <= account.radius;
            return new JSONObject().put("status", inside ? "FULL" : "RATEL").toString();
        });
        Backend.add("provisioning.example/app/prov/call_problem.php", (p, f) -> {
            if (p.get("number_a") == null || p.get("number_b") == null) return "Error: number missing";
            callProblems.add(p);
            return "OK";
        });
        Backend.add("api.example/app/prov/invite_text_2.php", (p, f) -> {
            JSONObject request = new JSONObject(p.get("json"));
            boolean ring = Backend.store.accounts.containsKey(request.getString("gsm"));
            if (!ring) invitations.add(Map.of("ring", request.getString("ring"), "gsm", request.getString("gsm")));
            return new JSONObject().put("response", ring ? "RING_USER" : "OK").toString();
        });
        Backend.add("provisioning.example/prov/ussd_new.php", (p, f) -> {
            Store.Account account = Backend.store.accounts.get(p.get("from"));
            if (account == null) return "-1";
            return p.get("code").equals("*100#") ? "Stanje: " + account.balance + " RSD" : "-2";
        });
    }

    /** Per minute: free between Ring users, a national and an international rate otherwise. */
    private static String price(String phone) {
        phone = phone.replaceAll("[^0-9]", "");
        if (Backend.store.accounts.containsKey(phone)) return "0.00 RSD/min";
        return phone.startsWith("381") ? "3.50 RSD/min" : "25.00 RSD/min";
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
