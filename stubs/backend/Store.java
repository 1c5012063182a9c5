// Stand-in backend's store (see Backend.java): what the endpoints keep, in memory.
package backend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Store {

    /** Uploaded or served files by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Ring accounts by username: the account's number, digits only (e.g. "381641234567"). */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    /** The last verification code "sent" by SMS to each number, by the number as sent ("+381..."). */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    /** Countries sign-up serves, by country code, each with the network groups ("id name") a number there may join. */
    public final Map<String, List<String>> networkGroups = new ConcurrentHashMap<>(Map.of(
            "381", List.of("1 Ring Mobile", "2 Ring Business"),
            "382", List.of("3 Ring Montenegro"),
            "387", List.of("4 Ring BiH")));

    /** The sticker groups the server offers, each with its stickers' names. */
    public final Map<String, List<String>> stickers = new ConcurrentHashMap<>(Map.of(
            "animals", List.of("cat", "dog", "owl"),
            "faces", List.of("smile", "wink", "laugh"),
            "food", List.of("pizza", "cake")));

    /** Logs the app uploaded, by kind ("eventlog", "logcat"), each as the file sent. */
    public final Map<String, List<byte[]>> logs = new ConcurrentHashMap<>();

    /** Orion fixed-line customers by CRM username. */
    public final Map<String, OrionCustomer> orionCustomers = new ConcurrentHashMap<>();

    /**
     * Push data (the key/value map a push carries) waiting for each account, by username, oldest
     * first; what the push service's fcm/send is given waits by the device token it names.
     */
    public final Map<String, List<Map<String, String>>> pushes = new ConcurrentHashMap<>();

    /** Chat groups by id. */
    public final Map<String, Group> groups = new ConcurrentHashMap<>();

    /** Each account's last reported chat status: whether it is online, and when it reported. */
    public final Map<String, LastSeen> lastSeen = new ConcurrentHashMap<>();

    /** A chat group: its name, its picture's name ("default" for none) and its members' usernames. */
    public static final class Group {
        public String name;
        public String image;
        public final Set<String> members = new CopyOnWriteArraySet<>();
    }

    public static final class LastSeen {
        public final boolean online;
        public final long time;

        public LastSeen(boolean online, long time) {
            this.online = online;
            this.time = time;
        }
    }

    /** A Ring account, made at sign-up. */
    public static final class Account {
        public final String username;
        public String password;
        public String domain;
        public String group;
        /** The mobile number verified at sign-up, as sent ("+381641234567"), and its country code. */
        public String gsmn = "";
        public String nc = "";
        /** The Google account that owns it and the device it is bound to ("" when none). */
        public String gmail = "";
        public String imei = "";
        public boolean disabled;
        /** Orion CRM username ("" for others), billing type and package. */
        public String crm = "";
        public String userType = "1";
        public String paket = "";
        public String appVersionCode = "";
        public String nickname = "";
        /** Profile photo: its name in files, or null. */
        public String photo;
        public double balance;
        /** Home location (null when none) and the radius in metres calls are allowed within. */
        public Double homeLatitude;
        public Double homeLongitude;
        public int radius = 1000;
        public String ratel = "0";
        public String nomadic = "";
        public String accountType = "0";
        public String registered = "1";
        public String codecs = "iLBC,G729";
        public String transport = "UDP";
        public String callEncryption = "0";
        public String debug = "0";
        /** Calls allowed over Wi-Fi / 3G to Orion, other and international numbers, and the A-number each shows. */
        public final Map<String, Object> routing = new LinkedHashMap<>();

        public Account(String username) {
            this.username = username;
            for (String net : new String[] {"wf", "3g"}) {
                for (String to : new String[] {"orion", "nonorion", "international"}) {
                    routing.put(net + "_" + to, true);
                    routing.put(net + "_" + to + "_anumber", "1");
                }
            }
        }
    }

    /** An Orion customer as the CRM knows it: password, fixed number ("" when none), billing set up. */
    public static final class OrionCustomer {
        public final String password;
        public final String number;
        public final boolean billing;

        public OrionCustomer(String password, String number, boolean billing) {
            this.password = password;
            this.number = number;
            this.billing = billing;
        }
    }
}
