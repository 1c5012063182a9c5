/*
 * Keeps the app's settings in the default SharedPreferences and, for call settings, also pushes
 * them into the Linphone core held by RingManager. Nearly every accessor fetches the default
 * preferences again from Ring.getApplicationContext(), caches it in ringPref, then reads one key
 * with a fallback or writes it and commit()s synchronously, so a getter and its setter must share
 * the same key literal. The codec, video size, encryption, transport and echo setters first
 * persist the value and then call a matching setPreferred or setCore method, which returns early
 * when no core is available (setEchoCancellation aside). set() seeds a default profile and then
 * replays stored call settings into the core. Transport changes reach the core through proxy
 * configuration 0 via setAccountTransport and the route helpers.
 */
package rs.vallerel.orionring2.proprietary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.RingManager;

/**
 * Holds only static members, so callers use it without creating an instance and share one cached
 * preferences reference.
 */
public final class UserPreferences {

    /**
     * Compile-time constant read only by isDebugging(); it is separate from Ring.DEBUGGING, which
     * setDebugging changes at runtime.
     */
    private static final boolean DEBUG = true;
    /**
     * Reassigned by almost every accessor before use; deleteSharedPreferences is the one method
     * that reads it without refreshing it first, so it depends on an earlier call having set it.
     */
    private static SharedPreferences ringPref;


    /**
     * Refreshes the cached reference and returns it in one expression, so callers get the same
     * object the other accessors use.
     */
    public static SharedPreferences getPreferences() {
        return ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
    }

    /**
     * Writes a fixed default profile in one editor and then replays call settings into the core;
     * because every setPreferred call checks RingManager.isInstanciated(), running this before the
     * core exists only stores preferences.
     */
    public static void set() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        // Each per-codec flag is written false here; the codec list the core actually uses comes
        // from pref_codecs_key through setCodecs, which this method neither writes nor pushes.
        edit.putBoolean("pref_codec_speex16_key", false);
        edit.putBoolean("pref_codec_speex8_key", false);
        edit.putBoolean("pref_codec_ilbc_key", false);
        edit.putBoolean("pref_codec_amr_key", false);
        edit.putBoolean("pref_codec_g729_key", false);
        edit.putBoolean("pref_codec_amrwb_key", false);
        edit.putBoolean("pref_codec_gsm_key", false);
        edit.putBoolean("pref_codec_g722_key", false);
        edit.putBoolean("pref_codec_silk8_key", false);
        edit.putBoolean("pref_codec_silk16_key", false);
        edit.putBoolean("pref_codec_pcmu_key", false);
        edit.putBoolean("pref_codec_pcma_key", false);

        // Video is enabled, but calls neither start with video nor accept it automatically; of the
        // video codec flags only VP8 is left on.
        edit.putBoolean("pref_video_enable_key", true);
        edit.putBoolean("pref_video_initiate_call_with_video_key", false);
        edit.putBoolean("pref_video_automatically_accept_video_key", false);

        edit.putBoolean("pref_video_codec_vp8_key", true);
        edit.putBoolean("pref_video_codec_h264_key", false);
        edit.putBoolean("pref_video_codec_mpeg4_key", false);
        edit.putBoolean("pref_video_codec_h263_key", false);
        // Stored under pref_domain, not pref_domain_key, so getDomain() and getNomadicAddr() don't
        // read this value.
        edit.putString("pref_domain", "sip.provider.example");

        // An empty STUN server together with ICE turned off leaves NAT traversal unset in this
        // profile.
        edit.putString("pref_stun_server_key", "");
        edit.putBoolean("pref_ice_enable_key", false);

        edit.putBoolean("pref_autostart_key", true);
        edit.putString("pref_display_name_key", "");
        edit.putBoolean("pref_debug_key", false);
        edit.putBoolean("pref_background_mode_key", true);

        edit.putBoolean("pref_animation_enable_key", false);
        // commit() writes synchronously, so the whole profile is on disk before the core calls
        // below run.
        edit.commit();

        // These getters read keys set() does not write, so each call replays the value already
        // stored, or the getter's default when none is stored.
        setPreferredVideoSize(getVideoSize());
        setPreferredCallEncryption(getCallEncryption());
        setPreferredTransport(getTransport());
        setPreferredEchoCancellation();
    }

    /**
     * Uses the cached ringPref as is; if no accessor ran earlier in the process it is still null
     * and this call throws. apply() clears asynchronously, unlike the commit() used elsewhere.
     */
    public static void deleteSharedPreferences() {
        ringPref.edit().clear().apply();
    }

    public static String getSmsReceivers() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_sms_receivers", "");
    }

    public static void setSmsReceivers(String smsReceivers) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_sms_receivers", smsReceivers);
        edit.commit();
    }

    /**
     * Defaults to true, so an install that never stored this key reports that a config update is
     * still needed.
     */
    public static boolean getConfigFiles() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_config_update_key_1", true);
    }

    public static void setConfigFiles(boolean value) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_config_update_key_1", value);
        edit.commit();
    }

    public static String getCodecs() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Unset falls back to the list GSM,G729, the same comma-separated form setCoreCodecs
        // matches against.
        return ringPref.getString("pref_codecs_key", "GSM,G729");
    }

    /**
     * Persists the raw list first and then applies it to the core; if the core is absent the list
     * is still stored and takes effect only when setCoreCodecs runs again.
     */
    public static void setCodecs(String codecs) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_codecs_key", codecs);
        edit.commit();
        setCoreCodecs(codecs);
    }

    /**
     * Appends a prefix to the comma-separated list only when it isn't already present. Example:
     * with the default MOB,FIX, setPrefix("SAT") stores MOB,FIX,SAT, while setPrefix("FIX")
     * changes nothing.
     */
    public static void setPrefix(String prefix) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // String.contains does a substring test, so an empty prefix or any fragment of an existing
        // entry (such as "MO") counts as present and is never added; a null prefix throws
        // NullPointerException.
        if (!getPrefix().contains(prefix)) {
            // getPrefix() is read again here rather than reusing the earlier result, which is
            // harmless because nothing is written between the two calls.
            String prefixString = getPrefix() + "," + prefix;
            if (Ring.DEBUGGING) Ring.debug("UserPreferences", "setPrefix", prefixString);

            SharedPreferences.Editor edit = ringPref.edit();
            edit.putString("pref_prefix_key", prefixString);
            edit.commit();
        }

        if (Ring.DEBUGGING) Ring.debug("UserPreferences", "setPrefix", getPrefix());
    }

    public static String getPrefix() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Unset returns MOB,FIX, which setPrefix extends by appending comma-separated entries.
        return ringPref.getString("pref_prefix_key", "MOB,FIX");
    }


    public static void setCallChargeDialog(boolean call) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_call_dialog_charge_key", call);
        edit.commit();
    }

    public static boolean getCallChargeDialog() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Defaults to true, so the charge dialog shows until the user turns it off.
        return ringPref.getBoolean("pref_notif_call_dialog_charge_key", true);
    }

    /**
     * Stores the size name and applies it to the core; the name must be one of the names
     * setPreferredVideoSize maps, or the bandwidth falls back to 512.
     */
    public static void setVideoSize(String videoSize) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_preferred_video_size_key", videoSize);
        edit.commit();
        setPreferredVideoSize(videoSize);
    }

    public static String getVideoSize() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Unset defaults to vga before the comparison below.
        String videoSize = ringPref.getString("pref_preferred_video_size_key", "vga");
        // Returns the stored value unless it equals the vga key resource, which is mapped to the
        // literal vga. Example: stored qvga returns qvga; an unset key returns vga either way.
        return !videoSize.equals(RingApplication.getAppContext().getString(R.string.pref_preferred_video_size_vga_key)) ? videoSize : "vga";
    }

    /**
     * Takes a code, not a name. "0" stores the none string, "1" the ZRTP string, and anything else
     * also stores none. The resource string is what gets stored, because setPreferredCallEncryption
     * compares against it.
     */
    public static void setCallEncryption(String value) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();

        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // code.
        switch (value) {
            case "0":
                edit.putString("pref_media_encryption_key", RingApplication.getAppContext().getString(R.string.media_encryption_none));
                break;
            case "1":
                edit.putString("pref_media_encryption_key", RingApplication.getAppContext().getString(R.string.media_encryption_zrtp));
                break;
            default:
                edit.putString("pref_media_encryption_key", RingApplication.getAppContext().getString(R.string.media_encryption_none));
                break;
        }
        edit.commit();

        if (Ring.DEBUGGING) Ring.debug("UserPreferences", "setCallEncryption", getCallEncryption());
        // Re-reads the stored resource string rather than the input code, because
        // setPreferredCallEncryption compares against resource text, not "0" or "1".
        setPreferredCallEncryption(getCallEncryption());
    }

    public static String getCallEncryption() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // The default is the none resource string, so an unset key leads
        // setPreferredCallEncryption to choose MediaEncryption.None.
        return ringPref.getString("pref_media_encryption_key", RingApplication.getAppContext().getString(R.string.media_encryption_none));
    }

    /**
     * Expects the transport display string (the one getTransport defaults to), not the key string;
     * setPreferredTransport turns the display string into a key.
     */
    public static void setTransport(String transport) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_transport_key", transport);
        edit.commit();
        setPreferredTransport(transport);

    }

    public static boolean getGSMCall() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_gsm_call_default", false);
    }

    public static void setGSMCall(boolean gsmCall) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_gsm_call_default", gsmCall);
        edit.commit();
    }

    public static String getTransport() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // The fallback is the UDP display string, which is one of the values setPreferredTransport
        // recognises.
        return ringPref.getString("pref_transport_key", RingApplication.getAppContext().getString(R.string.pref_transport_udp));
    }

    public static void setVibration(boolean boo) {
        Log.e("jdoe", "setVibration(): " + boo);
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_vibration_key", boo);
        edit.commit();
    }

    public static boolean getAskedNewUpdated() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_asked_updated", false);
    }

    public static void setAskedNewUpdated(boolean boo) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_asked_updated", boo);
        edit.commit();
    }

    public static boolean getAskedPermissions() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_asked_permissions", false);
    }

    public static void setAskedPermissions(boolean boo) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_asked_permissions", boo);
        edit.commit();
    }

    public static boolean getVibration() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Unset means vibration on; the value is logged on every read.
        boolean v = ringPref.getBoolean("pref_notif_vibration_key", true);
        Log.e("jdoe", "getVibration(): " + v);
        return v;
    }

    public static void setLed(boolean led) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_led_key", led);
        edit.commit();
    }

    public static boolean getLed() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Notification LED, sound, popup, phone number, ring icon and message text all default to
        // true, so an unset key means the feature is on.
        return ringPref.getBoolean("pref_notif_led_key", true);
    }

    public static void setSound(boolean sound) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_sound_key", sound);
        edit.commit();
    }

    public static boolean getSound() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_notif_sound_key", true);
    }

    public static void setMessagePopUp(boolean messagePopUp) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_sms_overlay_key", messagePopUp);
        edit.commit();
    }

    public static boolean getMessagePopUp() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_notif_sms_overlay_key", true);
    }


    public static void setPhoneNumber(boolean phoneNumber) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_phone_number_key", phoneNumber);
        edit.commit();
    }

    public static boolean getPhoneNumber() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_notif_phone_number_key", true);
    }

    public static void setRingIcon(boolean ringIcon) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_ring_icon_key", ringIcon);
        edit.commit();
    }

    public static boolean getRingIcon() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_notif_ring_icon_key", true);
    }

    public static void setShowMessageText(boolean showMessageText) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_notif_notif_message_key", showMessageText);
        edit.commit();
    }

    public static boolean getShowMessageText() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_notif_notif_message_key", true);
    }

    public static void setEnabledSearch(boolean boo) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_search_key", boo);
        edit.commit();
    }

    public static boolean getT9Search() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Both search options, T9 and matching only the start of names, default to true.
        return ringPref.getBoolean("pref_t9_search_key", true);
    }

    public static void setT9Search(boolean boo) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_t9_search_key", boo);
        edit.commit();
    }

    public static boolean getMatchNamesSearch() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_match_start_of_names_only", true);
    }

    public static void setMatchNamesSearch(boolean boo) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_match_start_of_names_only", boo);
        edit.commit();
    }

    public static boolean getEnabledSearch() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_search_key", true);
    }

    public static boolean getGroupFirstTimePulled() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Defaults to false, so a fresh install reads as "group data not yet pulled".
        return ringPref.getBoolean("group_first_time_pulled", false);
    }

    public static void setGroupFirstTimePulled(boolean boo) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("group_first_time_pulled", boo);
        edit.commit();
    }

    public static void setBackupImages(boolean backupImages) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_chat_backup_image_key", backupImages);
        edit.commit();
    }

    public static boolean getBackupImages() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Image backup defaults to off, unlike the notification flags above.
        return ringPref.getBoolean("pref_chat_backup_image_key", false);
    }

    /**
     * Calls the core with no instantiation check, unlike setPreferredEchoCancellation(), so the core must
     * already exist.
     */
    public static void setEchoCancellation(boolean enable) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_echo_cancellation_key", enable);
        edit.commit();
        RingManager.getLc().enableEchoCancellation(enable);
    }

    public static boolean getEchoCancellation() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Defaults to true; setPreferredEchoCancellation applies this stored value when the core
        // exists.
        return ringPref.getBoolean("pref_echo_cancellation_key", true);
    }

    /**
     * Applies a size by name and, unless the core's video preset is custom, sets both bandwidth
     * limits from a fixed table. Returns at once when the core is not instantiated.
     */
    public static void setPreferredVideoSize(String requestedVideoSize) {
        if (!RingManager.isInstanciated()) return;

        RingManager.getLc().setPreferredVideoSizeByName(requestedVideoSize);
        // The preset is read after the size is set; a null preset is treated as default, so only
        // an explicit custom preset keeps its own bandwidth.
        String videoPreset = RingManager.getLc().getVideoPreset();

        if (videoPreset == null) {
            videoPreset = "default";
        }

        if (!videoPreset.equals("custom")) {
            // 512 is the fallback for any name not listed. Example: qvga gives 380, 720p gives
            // 1152, and an unrecognised name such as cif keeps 512.
            int maxBandwidth = 512;

            if (requestedVideoSize.equals("720p")) {
                maxBandwidth = 1152;
            } else if (requestedVideoSize.equals("vga")) {
                maxBandwidth = 660;
            } else if (requestedVideoSize.equals("qvga")) {
                maxBandwidth = 380;
            } else if (requestedVideoSize.equals("qcif")) {
                maxBandwidth = 256;
            }

            // Upload and download get the same cap; there is no separate asymmetric limit.
            RingManager.getLc().setUploadBandwidth(maxBandwidth);
            RingManager.getLc().setDownloadBandwidth(maxBandwidth);
        }
    }

    /**
     * Maps the stored resource string to the core's MediaEncryption; any other string leaves the
     * current setting in the core unchanged.
     */
    public static void setPreferredCallEncryption(String encryption) {
        if (!RingManager.isInstanciated()) return;
        if (encryption.equals(RingApplication.getAppContext().getString(R.string.media_encryption_none)))
            RingManager.getLc().setMediaEncryption(LinphoneCore.MediaEncryption.None);
        else if (encryption.equals(RingApplication.getAppContext().getString(R.string.media_encryption_zrtp)))
            RingManager.getLc().setMediaEncryption(LinphoneCore.MediaEncryption.ZRTP);
    }

    /**
     * Reads the stored flag (default true) rather than taking a parameter, so set() can replay it
     * after a reset.
     */
    public static void setPreferredEchoCancellation() {
        if (!RingManager.isInstanciated()) {
            return;
        }
        boolean enableEchoCanceller = getEchoCancellation();
        RingManager.getLc().enableEchoCancellation(enableEchoCanceller);
    }

    /**
     * Converts a transport display string to its key string and applies it to proxy configuration
     * 0 only; an unrecognised string does nothing.
     */
    public static void setPreferredTransport(String transport) {
        if (!RingManager.isInstanciated()) return;
        if (transport.equals(RingApplication.getAppContext().getString(R.string.pref_transport_udp)))
            setAccountTransport(0, RingApplication.getAppContext().getString(R.string.pref_transport_udp_key));
        else if (transport.equals(RingApplication.getAppContext().getString(R.string.pref_transport_tcp)))
            setAccountTransport(0, RingApplication.getAppContext().getString(R.string.pref_transport_tcp_key));
        else if (transport.equals(RingApplication.getAppContext().getString(R.string.pref_transport_tls)))
            setAccountTransport(0, RingApplication.getAppContext().getString(R.string.pref_transport_tls_key));
    }


    /**
     * Bounds-checked lookup into the core's proxy list. Example: with two configs, n = 2 or n = -1
     * returns null instead of throwing.
     */
    private static LinphoneProxyConfig getProxyConfig(int n) {
        LinphoneProxyConfig[] prxCfgs = RingManager.getLc().getProxyConfigList();
        return ((0 <= n) && (n < prxCfgs.length)) ? prxCfgs[n] : null;
    }

    /**
     * Rebuilds proxy n's address with the chosen transport and writes it back; a missing config or
     * null key returns without changes, and a parse failure from the core is printed, not
     * rethrown.
     */
    public static void setAccountTransport(int n, String transport) {
        LinphoneProxyConfig proxyCfg = getProxyConfig(n);
        if (proxyCfg == null || transport == null) {
            return;
        }

        try {
            // The address is parsed from the current proxy string, so the rest of the URI is kept
            // and only transport and possibly port change.
            LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(proxyCfg.getProxy());

            // Stays 0 for UDP, TCP and any unknown key; only TLS sets 5223. An unknown key also
            // leaves the parsed transport as it was.
            int defaultPort = 0;
            if (transport.equals(RingApplication.getAppContext().getString(R.string.pref_transport_udp_key))) {
                address.setTransport(LinphoneAddress.TransportType.LinphoneTransportUdp);
            } else if (transport.equals(RingApplication.getAppContext().getString(R.string.pref_transport_tcp_key))) {
                address.setTransport(LinphoneAddress.TransportType.LinphoneTransportTcp);
            } else if (transport.equals(RingApplication.getAppContext().getString(R.string.pref_transport_tls_key))) {
                address.setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
                defaultPort = 5223;
            }

            // The port is overwritten only when the config's domain equals the fixed literal that
            // set() writes; other domains keep the port from the parsed proxy.
            if ("sip.provider.example".equals(proxyCfg.getDomain())) {
                address.setPort(defaultPort);
            }
            // Fetched again and wrapped in edit() and done(), which bracket the change the core
            // applies to this config.
            LinphoneProxyConfig cfg = getProxyConfig(n);
            cfg.edit();
            cfg.setProxy(address.asStringUriOnly());
            cfg.done();

            // When a route is already set, it is reset to the new proxy so the route follows the
            // transport change; with no route, none is added.
            if (isAccountOutboundProxySet(n)) {
                setAccountOutboundProxyEnabled(n, true);
            }
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls getProxyConfig without a null check, so an out-of-range n throws NullPointerException;
     * callers must pass a valid index.
     */
    public static boolean isAccountOutboundProxySet(int n) {
        return getProxyConfig(n).getRoute() != null;
    }

    /**
     * Enabling copies the current proxy string into the route; disabling clears it. Like
     * isAccountOutboundProxySet, an invalid n throws before the try can help, because only
     * LinphoneCoreException is caught.
     */
    public static void setAccountOutboundProxyEnabled(int n, boolean enable) {
        try {
            LinphoneProxyConfig cfg = getProxyConfig(n);
            cfg.edit();
            if (enable) {
                cfg.setRoute(cfg.getProxy());
            } else {
                cfg.setRoute(null);
            }
            cfg.done();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the address from the nomadic login and pref_domain_key, both defaulting to empty,
     * with no display name.
     */
    public static LinphoneAddress getNomadicAddr() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        String nomadicLogin = ringPref.getString("pref_nomadic_key", "");
        String nomadicDomain = ringPref.getString("pref_domain_key", "");
        return LinphoneCoreFactory.instance().createLinphoneAddress(nomadicLogin, nomadicDomain, null);
    }

    public static String getGCMRegId() {
        // Guards against a null application context and returns an empty id instead of failing;
        // most other accessors have no such guard.
        if (Ring.getApplicationContext() != null) {
            ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
            return ringPref.getString("pref_gcm_reg_id_key", "");
        } else {
            return "";
        }
    }

    public static void setGCMRegId(String id) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_gcm_reg_id_key", id);
        edit.commit();
    }

    public static String getUsername() {
        if (Ring.getApplicationContext() != null) {
            ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
            return ringPref.getString("pref_username_key", "");
        } else {
            return "";
        }
    }

    public static String getCRMUsername() {
        if (Ring.getApplicationContext() != null) {
            ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
            // Unset returns the literal text NULL, while a null context returns an empty string,
            // so callers see two different "no value" results.
            return ringPref.getString("pref_crm_username_key", "NULL");
        } else {
            return "";
        }
    }

    public static String getPassword() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_passwd_key", "");
    }

    public static String getProvUserType() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Defaults to "1" when no user type is stored; getRegistration uses the same default.
        return ringPref.getString("pref_prov_user_type", "1");
    }

    public static String getDomain() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_domain_key", "");
    }


    public static String getRegistration() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_registration_key", "1");
    }


    public static String getEncryptKey() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_encrypt_key", "");
    }


    public static void setEncryptKey(String encrypt_key) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_encrypt_key", encrypt_key);
        edit.commit();
    }


    public static void setUsername(String userName) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_username_key", userName);
        edit.commit();
    }

    public static void setCRMUsername(String userName) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_crm_username_key", userName);
        edit.commit();
    }

    public static void setPassword(String password) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_passwd_key", password);
        edit.commit();
    }

    public static void setProvUserType(String provType) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_prov_user_type", provType);
        edit.commit();
    }

    public static void setDomain(String domain) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_domain_key", domain);
        edit.commit();
    }


    public static void setRegistration(String registr) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_registration_key", registr);
        edit.commit();
    }

    public static void setNomadic(String nomadic) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_nomadic_key", nomadic);
        edit.commit();
    }

    public static String getNomadic() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_nomadic_key", "");
    }

    public static void setNickname(String nick) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_nickname_key", nick);
        edit.commit();
    }

    public static String getNickname() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_nickname_key", "");
    }

    public static void setEmail(String email) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_email_key", email);
        edit.commit();
    }

    public static String getEmail() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_email_key", "");
    }

    public static void setPublicChatId(int chatId) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putInt("pref_public_chat_id", chatId);
        edit.commit();
    }

    public static int getPublicChatId() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getInt("pref_public_chat_id", 0);
    }

    public static void setAreaCode(String areaCode) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_area_code_key", areaCode);
        edit.commit();
    }

    public static String getAreaCode() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Area code defaults to "11" when none is stored.
        return ringPref.getString("pref_area_code_key", "11");
    }

    /**
     * The runtime flag Ring.DEBUGGING is set before the value is stored, so it takes effect even
     * if the write were to fail.
     */
    public static void setDebugging(boolean boo) {
        Ring.DEBUGGING = boo;
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_debugging_key", boo);
        edit.commit();
    }

    public static boolean getDebugging() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_debugging_key", false);
    }

    /**
     * Switches core logging through the factory right away and persists the choice;
     * getCoreDebugging only reads the stored value and applies nothing.
     */
    public static void setCoreDebugging(boolean boo) {
        Ring.DEBUGGING_CORE = boo;
        LinphoneCoreFactory.instance().setDebugMode(Ring.DEBUGGING_CORE, "mdoe core");
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_core_debugging_key", boo);
        edit.commit();
    }

    public static boolean getCoreDebugging() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_core_debugging_key", false);
    }

    public static String getCallForwarding() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_call_forwarding", "");
    }

    public static void setCallForwarding(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_call_forwarding", number);
        edit.commit();
    }

    public static void setRatelBool(boolean rat) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_ratel_key_bool", rat);
        edit.commit();
    }

    public static void setIsCheckedWifiOrion(boolean check) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_wifi_orion_key", check);
        edit.commit();
    }

    public static void setIsCheckedWifiNonOrion(boolean check) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_wifi_non_orion_key", check);
        edit.commit();
    }

    public static void setIsCheckedWifiInternational(boolean check) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_wifi_international_key", check);
        edit.commit();
    }

    public static void setIsChecked3GOrion(boolean check) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_3g_orion_key", check);
        edit.commit();
    }

    public static void setIsChecked3GNonOrion(boolean check) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_3g_non_orion_key", check);
        edit.commit();
    }

    public static void setIsChecked3GInternational(boolean check) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_3g_international_key", check);
        edit.commit();
    }

    public static void setWifiOrionNum(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_wifi_list_orion_key", number);
        edit.commit();
    }

    public static void setWifiNonOrionNum(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_wifi_list_non_orion_key", number);
        edit.commit();
    }

    public static void setWifiInternationalNum(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_wifi_list_international_key", number);
        edit.commit();
    }

    /**
     * The key ends in _key_key, and get3GOrionNum reads the same literal; changing one without the
     * other would lose the stored value.
     */
    public static void set3GOrionNum(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_3g_list_orion_key_key", number);
        edit.commit();
    }

    public static void set3GNonOrionNum(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_3g_list_non_orion_key", number);
        edit.commit();
    }

    public static void set3GInternationalNum(String number) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_3g_list_international_key", number);
        edit.commit();
    }

    public static boolean getRatelBool() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_ratel_key_bool", false);
    }

    public static boolean getIsCheckedWifiOrion() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_wifi_orion_key", false);
    }

    public static boolean getIsCheckedWifiNonOrion() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_wifi_non_orion_key", false);
    }

    public static boolean getIsCheckedWifiInternational() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_wifi_international_key", false);
    }

    public static boolean getIsChecked3GOrion() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_3g_orion_key", false);
    }

    public static boolean getIsChecked3GNonOrion() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_3g_non_orion_key", false);
    }

    public static boolean getIsChecked3GInternational() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_3g_international_key", false);
    }

    public static String getWifiOrionNum() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Each of the six number getters falls back to the string "0", while their matching
        // checkbox getters default to false.
        return ringPref.getString("pref_wifi_list_orion_key", "0");
    }

    public static String getWifiNonOrionNum() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_wifi_list_non_orion_key", "0");
    }

    public static String getWifiInternationalNum() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_wifi_list_international_key", "0");
    }

    public static String get3GOrionNum() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_3g_list_orion_key_key", "0");
    }

    public static String get3GNonOrionNum() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_3g_list_non_orion_key", "0");
    }

    public static String get3GInternationalNum() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_3g_list_international_key", "0");
    }

    public static void setUseNomadic(boolean useNomadic) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_ratel_nomadic_bool", useNomadic);
        edit.commit();
    }

    public static boolean getUseNomadic() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_ratel_nomadic_bool", false);
    }

    public static boolean getLocationEnabled() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_home_location_key_bool", false);
    }

    public static String getLocationLatitude() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Latitude, longitude and radius are kept as strings, each defaulting to "0"; parsing is
        // left to callers.
        return ringPref.getString("pref_latitude_key", "0");
    }

    public static void setLocationLatitude(String lat) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_latitude_key", lat);
        edit.commit();
    }

    public static void setLocationLongitude(String lon) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_longitude_key", lon);
        edit.commit();
    }

    public static String getLocationLongitude() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_longitude_key", "0");
    }

    public static String getRadius() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getString("pref_radius_key", "0");
    }

    public static void setRadius(String num) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putString("pref_radius_key", num);
        edit.commit();
    }

    public static boolean getNomadicAccountType() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        return ringPref.getBoolean("pref_nomadic_account_key", false);
    }

    public static void setNomadicAccountType(boolean bol) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putBoolean("pref_nomadic_account_key", bol);
        edit.commit();
    }

    public static void setRestart(int n) {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putInt("pref_restart_key", n);
        edit.commit();
    }

    public static int getRestart() {
        ringPref = PreferenceManager.getDefaultSharedPreferences(Ring.getApplicationContext());
        // Defaults to 0 when no restart count is stored.
        return ringPref.getInt("pref_restart_key", 0);
    }

    /**
     * Enables exactly the core audio codecs whose MIME names appear in the list and then sets the
     * codec list again. An empty list or an absent core returns with no changes to the core.
     */
    public static void setCoreCodecs(String codecs) {
        if (codecs.isEmpty()) return;
        if (RingManager.getLcIfManagerNotDestroyedOrNull() == null) return;
        int i = 0;
        // Sized from the current codec list; the second loop below fills one slot per codec in
        // iteration order.
        PayloadType[] newAudioCodecs = new PayloadType[RingManager.getLcIfManagerNotDestroyedOrNull().getAudioCodecs().length];

        // disable every audio codec first
        for (PayloadType pt : RingManager.getLcIfManagerNotDestroyedOrNull().getAudioCodecs()) {
            try {
                RingManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(pt, false);
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        }
        // enable only the codecs named in the list
        for (PayloadType pt : RingManager.getLcIfManagerNotDestroyedOrNull().getAudioCodecs()) {
            if (Ring.DEBUGGING) Ring.debug("UserPreferences", "setCoreCodecs", "codecs: " + pt.getMime());

            // Matching is a case-insensitive substring test on the whole string, not a split on
            // commas. Example: with GSM,G729, MIME GSM becomes gsm, is found and is enabled, while
            // PCMU is not found and stays disabled.
            if (codecs.toLowerCase().contains(pt.getMime().toLowerCase())) {
                try {
                    RingManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(pt, true);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    RingManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(pt, false);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
            // Every codec is stored whether enabled or not, so only enabled flags change and none
            // is dropped from the list.
            newAudioCodecs[i] = pt;
            i++;
        }
        // Hands the same payload objects back to the core in iteration order, after their flags
        // were set above.
        RingManager.getLcIfManagerNotDestroyedOrNull().setAudioCodecs(newAudioCodecs);
    }

    /**
     * Returns the compile-time constant, not the stored or runtime debugging flag.
     */
    public static boolean isDebugging() {
        return DEBUG;
    }

    /**
     * Stores the credentials under two sets of keys, unsuffixed and with suffix 1, and sets the
     * extra-accounts count to 1; it writes only preferences and makes no core call.
     */
    public static void setAccount(String username, String password, String domain)
            throws LinphoneCoreException {
        ringPref = PreferenceManager
                .getDefaultSharedPreferences(Ring.getApplicationContext());
        SharedPreferences.Editor edit = ringPref.edit();
        edit.putInt("pref_extra_accounts", 1);
        edit.putString("pref_username_key", username);
        // The password goes to pref_password_key, while getPassword and setPassword use
        // pref_passwd_key.
        edit.putString("pref_password_key", password);
        edit.putString("pref_domain_key", domain);
        edit.putString("pref_username_key1", username);
        edit.putString("pref_password_key1", password);
        edit.putString("pref_domain_key1", domain);
        edit.commit();
    }
}
