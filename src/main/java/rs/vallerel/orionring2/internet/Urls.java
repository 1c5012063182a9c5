/*
 * Holds network endpoint addresses and one local folder path as static String fields, with no
 * methods and no other state. Most fields are final and set from literals, so Java copies their
 * values into calling classes at compile time, and changing one means recompiling those callers.
 * The fields without final can be reassigned by any code at run time, and every reader then sees
 * the new value. BASE_LOCAL_IMAGE_PATH calls Environment, so its value is fixed when the class is
 * first initialized.
 */
package rs.vallerel.orionring2.internet;

import android.os.Environment;

import java.io.File;

import rs.vallerel.orionring2.helper.Constant;

/**
 * Every member is static, so callers use the class name directly and never need an instance.
 */
public class Urls {
	/**
	 * Ends with a slash, so a script name appended to it forms a full address. The chat fields
	 * below spell out this prefix in full rather than building on BASE_URL, so editing BASE_URL
	 * does not move them.
	 */
	public static final String BASE_URL = "https://api.example/app/chat/";
	/**
	 * The trailing slash lets a content name be appended directly, for example BASE_IMAGE +
	 * "a.jpg".
	 */
	public static final String BASE_IMAGE = "https://share.example/content/";
	public static final String BASE_STICKER = "https://share.example/sticker/";
	/**
	 * Read once, during class initialization. If the storage root is /storage/emulated/0, the
	 * value is /storage/emulated/0/Ring+/Ring+ Images. This field only builds the path string and
	 * does not create the folder.
	 */
	public static final String BASE_LOCAL_IMAGE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "Ring+"
			+ File.separator + "Ring+ Images";
	public static final String KREDIT_URL = "https://api.example/app/prov/stanje.php";
	public static final String IS_RING_NUMBER = "https://api.example/app/prov/isRing.php";
	public static final String IS_ORION_NETWORK = "https://api.example/app/prov/isOrionNetwork.php";
	/**
	 * EXIT_GROUP and JOIN_UNJOIN_GROUP below point to different scripts, so one cannot be used in
	 * place of the other.
	 */
	public static final String EXIT_GROUP = "https://api.example/app/chat/join_unjoin_group_2.php";
	public static final String CREATE_GROUP = "https://api.example/app/chat/create_group2_alpha.php";
	public static final String GET_GROUP_MEMBERS = "https://api.example/app/chat/group_members_alpha.php";
	public static final String LEAVE_GROUP = "https://api.example/app/chat/leave_group_alpha.php";
	public static final String DELETE_CHAT = "https://api.example/app/chat/group_member_delete.php";
	public static final String UPDATE_GROUP = "https://api.example/app/chat/update_group_alpha.php";
	public static final String EDIT_PROFILE = "https://api.example/app/chat/edit_profile.php";
	public static final String UPDATE_CONTACTS = "https://api.example/app/chat/friendalllist.php";
	public static final String CHECK_RING_JSON = "https://api.example/app/contacts/send_json_contacts_alpha.php";
	public static final String GROUP_MESSAGE = "https://api.example/app/chat/message_group.php";
	/**
	 * SEND_MESSAGE and GROUP_MESSAGE above name separate scripts, even though both sit under the
	 * chat path.
	 */
	public static final String SEND_MESSAGE = "https://api.example/app/chat/message_group_2_alpha_test.php";
	public static final String REGISTER_GCM = "https://api.example/app/chat/register_alpha.php";
	public static final String REGISTER_USER = "https://api.example/app/chat/userregister.php";
	public static final String VERIFY_USER = "https://api.example/app/chat/veryfiedcode.php";
	public static final String PULL_MESSAGES = "https://api.example/app/chat/pull_alpha.php";
	public static final String PULL_GROUPS = "https://api.example/app/chat/pullGroups.php";
	public static final String PUBLIC_CHAT_PROVISIONING = "https://api.example/app/chat/public_chat_provisioning.php";
	public static final String PUBLIC_CHAT_SUBSCRIBE = "https://api.example/app/chat/public_chat_subscribe_alpha.php";
	public static final String PUBLIC_CHAT_UNSUBSCRIBE = "https://api.example/app/chat/public_chat_unsubscribe_alpha.php";
	public static final String PUBLIC_CHAT_DRAWER = "https://api.example/app/chat/public_chat_drawer.php";
	public static final String PUBLIC_CHAT_POLL = "https://api.example/app/chat/public_chat_poll.php";
	public static final String PUBLIC_CHAT_POLL_GLASANJE = "https://api.example/app/chat/public_chat_poll_glasanje.php";
	public static final String PUBLIC_CHAT_VIP_PROFILE = "https://api.example/app/chat/public_chat_vip_profile.php";
	public static final String SEND_PUBLIC_MESSAGE = "https://api.example/app/chat/public_chat_message.php";
	public static final String GET_PUBLIC_CHAT_LIST = "https://api.example/app/chat/get_public_chat_list_alpha.php";
	public static final String UPLOAD_VIDEO = "https://api.example/app/chat/upload_fil.php";
	/**
	 * This upload goes to the same host as BASE_IMAGE. The user and group photo uploads further
	 * down go to the API host instead.
	 */
	public static final String UPLOAD_IMAGE = "https://share.example/upload_image.php";
	public static final String LOGCAT_ZIP = "https://api.example/app/prov/logcat_alpha.php";
	public static final String EVENTLOG_URL = "https://api.example/app/prov/eventlog_1.php";
	public static final String USSD_URL = "https://api.example/app/prov/ussd_new.php";
	public static final String LAST_VERSION = "https://api.example/app/prov/last_version.php";
	public static final String INVITE_TEXT = "https://api.example/prov/invite_text.php";
	public static final String GROUPLIST = "https://api.example/app/chat/grouplist.php";
	public static final String UPDATE_STATUS = "https://api.example/app/chat/send_action.php";
	public static final String UPDATE_CONTROL_STATUS = "https://api.example/app/chat/send_status_alpha.php";
	public static final String CALL_PROBLEM = "https://api.example/app/prov/call_problem.php";
	public static final String CALL_PRICES = "https://api.example/app/helper/cenovnik2.php";
	public static final String GET_STICKER = "https://api.example/app/chat/stickers.php";
	public static final String LAST_SEEN_SET = "https://api.example/app/chat/last_seen_set.php";
	/**
	 * LAST_SEEN_SET and LAST_SEEN_SET_1 are distinct scripts, and LAST_SEEN_GET reads from
	 * last_seen_get1.php.
	 */
	public static final String LAST_SEEN_SET_1 = "https://api.example/app/chat/last_seen_set_1.php";
	public static final String LAST_SEEN_GET = "https://api.example/app/chat/last_seen_get1.php";
	public static final String PASS_URL = "https://api.example/app/prov/getPass.php";
	public static final String UPLOAD_USER_PHOTO = "https://api.example/app/user_photos/upload_user_photo_alpha.php";
	public static final String UPLOAD_GROUP_PHOTO = "https://api.example/app/group_photos/upload_group_photo.php";
	public static final String PROFILE_PICTURES_URL = "https://api.example/app/user_photos/get_profile_pictures1_alpha.php";
	public static final String GROUPINFO = "https://api.example/app/chat/group_time_info.php";
	public static final String PRECHECK_URL = "https://api.example/app/prov/precheck_test_alpha.php";
	public static final String REMOVE_USER_PHOTO = "https://api.example/app/user_photos/remove_user_photo.php";
	/**
	 * This field is not final, so it is not a compile-time constant. Every read fetches its
	 * current value, and an assignment anywhere in the process changes it for all later readers.
	 */
	public static String INVITE_URL = "https://api.example/app/prov/invite_text_2.php";

	public static final String JOIN_UNJOIN_GROUP = "https://api.example/app/chat/join_unjoin_group.php";

	public static final String PROV_URL = "https://api.example/app/prov/prov_wf_3g_alpha.php";
	public static final String ISORION_URL = "https://api.example/app/prov/orionFixBroj.php";

	public static final String IS_ALLOWED_TO_CALL = "https://api.example/app/prov/is_call_allowed.php";
	/**
	 * RATEL_STATUS_URL, RATEL_LOCATION and REGISTRATION below are also non-final and can be
	 * reassigned at run time.
	 */
	public static String RATEL_STATUS_URL = "https://api.example/app/prov/isOrionIPAddress.php";
	public static String RATEL_LOCATION = "https://api.example/app/prov/rastojanje.php";
	/**
	 * Ends with a slash and names a page path on its own host rather than a PHP script.
	 */
	public static String REGISTRATION = "https://signup.example/prijava/";
	
//	Prodavnice
	public static final String SHOP_URL_DOPUNA = "https://topup.example/msit1/logindo.asp";
	/**
	 * The two top-up addresses share a host and differ only in their first path segment.
	 */
	public static final String SKRILL_SHOP_URL = "https://topup.example/skrill/logindo.asp";
	public static final String SHOP_URL_RING = "https://shop.example/demos";


	public static final String MARKET_URL = "market://details?id="
			+ Constant.PACKAGE_NAME;

	// PROVISIONING

	public static String PROV_SMS_RECEIVER = "https://api.example/app/sms/sms_receiver.php";

	/**
	 * Every provisioning address in this block is non-final, so code can point any of them
	 * elsewhere at run time without recompiling.
	 */
	public static String PROV_SEND_SMS = "https://api.example/app/sms/ring_sms_test.php";
	public static String PROV_COUNTRY_CODES = "https://api.example/app/prov/get_cc_test.php";
	public static String PROV_NETWORK_CHOICE = "https://api.example/app/prov/get_network_group_test.php";
	public static String PROV_CREATE = "https://api.example/app/prov/create_novi_sw.php";
	public static String PROV_ORION_FIX_CRM = "https://api.example/app/prov/crmusername.php";
	public static String PROV_CREATE_ORION = "https://api.example/app/prov/createOrionFix.php";
	public static String PROV_UPDATE_ACCOUNT = "https://api.example/app/prov/imei_update_alpha.php";
	public static String PROV_DISABLE_OLD_ACCOUNT = "https://api.example/app/prov/disable_old_account_alpha.php";
	/**
	 * RING_EULA is non-final as well, so readers get whatever value was last assigned to it.
	 */
	public static String RING_EULA = "https://api.example/app/prov/eula.php";
}
