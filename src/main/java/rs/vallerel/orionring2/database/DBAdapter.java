/*
 * Stores a chat app's local data in one SQLite database whose helper and connection live in static
 * fields, so every DBAdapter instance shares them and getDb() opens or reopens the connection on
 * demand. The tables hold users and groups (i_user, group_master, group_user), messages, a chat
 * list with one row per conversation (chat_list_table), saved status texts and stickers. Message
 * writes feed the chat list: insertMessage, insertOrUpdateMessage and updateMessageStatuses call
 * insertOrUpdateChatListItem, which looks up the other party's i_user row and rewrites that
 * conversation's row. getChatList reads the chat list back, adding unread counts from the message
 * table and names and pictures from the phone book. Instance methods lock the DBAdapter instance
 * while getDb() locks the class, so two instances can run queries on the shared connection at the
 * same time.
 */
package rs.vallerel.orionring2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.vallerel.orionring2.contacts.ContactsUtils;
import rs.vallerel.orionring2.helper.UserPrefrence;
import rs.vallerel.orionring2.models.ChatListModel;
import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.StickerItem;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Each instance keeps its own open counter and context; the context is read only by getChatList()
 * for phone book picture lookups.
 */
public class DBAdapter {
	private static final String DATABASE_NAME = "RingPlusDB";
	/**
	 * Built once, by the first constructor call or by getDb() with the application context, and
	 * never reset, so later contexts passed to the constructor do not change it.
	 */
	private static DatabaseHelper DBhelper = null;
	/**
	 * Written by both getDb() and openDatabase(); each of them turns on write-ahead logging
	 * whenever it obtains a connection.
	 */
	private static SQLiteDatabase db = null;
	private static final String TAG = "DBAdapter";
	private Context context;
	/**
	 * Counts openDatabase() calls on this instance; only the first call assigns db, and later
	 * calls leave the connection as it is.
	 */
	private int mOpenCounter;

	public static final String TABLE_NAME_USER = "i_user";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_PHONE_NO = "phone_no";
	public static final String KEY_PHONE_CODE = "phone_code";
	public static final String KEY_NAME = "display_name";
	/**
	 * In i_user this column is text holding the user or group id; in message, group_user,
	 * chat_list_table, status_table and table_sticker it is an integer.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_STATUS = "status";
	public static final String KEY_EMAIL = "key_email";
	/**
	 * Holds the _id of a message row; the value 0 marks a user with no chat, which
	 * setUpChatList(), getPastChats() and deleteChat() rely on.
	 */
	public static final String KEY_LAST_MESSAGE = "last_message";
	public static final String KEY_IS_GROUP = "is_group";
	public static final String MUTED = "muted";

	public static final String TABLE_NAME_GROUP_MEMBER = "group_member";

	public static final String TABLE_NAME_MESSAGE = "message";
	/**
	 * The column has the same name as its table, "message".
	 */
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_MESSAGE_TYPE = "message_type";
	public static final String KEY_MESSAGE_STATUS = "key_status";
	public static final String KEY_WHO_ID = "who";
	public static final String KEY_MESSAGE_ID = "message_id";
	public static final String KEY_TO_USER_ID = "to_user_id";
	public static final String KEY_FROM_USER_ID = "from_user_id";
	public static final String KEY_TIME = "time";
	public static final String KEY_FRIEND_ID = "friend_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_DELIVERY_TIME = "delivery_time";
	/**
	 * Holds the same string as KEY_NAME, so both constants name the display_name column.
	 */
	public static final String KEY_DISPLAY_NAME = "display_name";
	public static final String KEY_MESSAGE_HEADER_DATE = "message_date";
	public static final String DIRECTION = "direction";
	public static final String GROUP_USER_FROM = "group_user_from";
	/**
	 * Same column name as KEY_USER_ID.
	 */
	private static final String USER_ID = "user_id";

	public static final String KEY_GROUP_NAME = "group_name";
	public static final String KEY_GROUP_IMAGE = "group_image";
	public static final String KEY_GROUP_ADMIN_ID = "admin_id";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_IS_FROM_GROUP = "is_from_group";
	public static final String CREATED_TIME = "created_time";

	/**
	 * _id is text with no primary key or unique constraint, so one row per id is kept only by the
	 * update-then-insert order in insertOrUpdateUser(). is_group and muted were added by upgrade
	 * steps 5 and 9, which is why they allow NULL or carry a default.
	 */
	private static final String DATABASE_CREATE_TABLE_USER_MASTER = "CREATE TABLE IF NOT EXISTS i_user ( "
			+ KEY_ID
			+ " text NOT NULL,"
			+ KEY_NAME
			+ " text not null , "
			+ KEY_IMAGE
			+ " text not null , "
			+ KEY_PHONE_NO
			+ " text not null,"
			+ KEY_PHONE_CODE
			+ " text not null,"
			+ MUTED
			+ " integer default 0,"
			+ KEY_IS_GROUP
			+ " INTEGER,"
			+ KEY_EMAIL
			+ " text ," + KEY_STATUS + " text not null , " + KEY_LAST_MESSAGE
			+ " INTEGER );";

	/**
	 * Public alias of the i_user CREATE statement.
	 */
	public static final String CREATE_USER_MASTER = DATABASE_CREATE_TABLE_USER_MASTER;

	/**
	 * _id is INTEGER PRIMARY KEY, the local row id returned by insert() and used by getMessage()
	 * and deleteMessage(); message_id is a separate value, and isMessageOutgoing() treats 0 there
	 * as outgoing. who is 1 for group messages, as getMessages() and deleteGroupAndMembers()
	 * filter on it.
	 */
	private static final String DATABASE_CREATE_TABLE_MESSAGE_MASTER = "CREATE TABLE IF NOT EXISTS message ( "
			+ KEY_ID
			+ " INTEGER PRIMARY KEY,"
			+ KEY_MESSAGE_ID
			+ " INTEGER ,"
			+ KEY_MESSAGE
			+ " text not null , "
			+ KEY_MESSAGE_TYPE
			+ " INTEGER NOT NULL ,"
			+ KEY_USER_ID
			+ " text NOT NULL ,"
			+ KEY_FRIEND_ID
			+ " text NOT NULL ,"
			+ KEY_WHO_ID
			+ " INTEGER NOT NULL ,"
			+ KEY_TIME
			+ " TEXT NOT NULL ,"
			+ KEY_MESSAGE_STATUS
			+ " INTEGER NOT NULL ,"
			+ KEY_DELIVERY_TIME
			+ " text not null ,"
			+ KEY_DISPLAY_NAME
			+ " text  ,"
			+ DIRECTION
			+ " integer  ,"
			+ GROUP_USER_FROM
			+ " text  ,"
			+ KEY_MESSAGE_HEADER_DATE
			+ " text );\t";

	/**
	 * Public alias of the message CREATE statement.
	 */
	public static final String CREATE_TABLE_MESSAGE_MASTER = DATABASE_CREATE_TABLE_MESSAGE_MASTER;

	/**
	 * One row per group keyed by group_id; status is always written as a fixed text by
	 * insertOrUpdateGroup().
	 */
	private static final String DATABASE_CREATE_TABLE_GROUP_MASTER = "CREATE TABLE IF NOT EXISTS group_master ( "
			+ KEY_GROUP_ID
			+ " INTEGER PRIMARY KEY,"
			+ KEY_GROUP_NAME
			+ " text not null , "
			+ KEY_GROUP_IMAGE
			+ " text not null , "
			+ KEY_GROUP_ADMIN_ID
			+ " text NOT NULL,"
			+ CREATED_TIME
			+ " text NOT NULL,"
			+ KEY_STATUS
			+ " text not null , "
			+ KEY_LAST_MESSAGE + " INTEGER);";

	/**
	 * Public alias of the group_master CREATE statement.
	 */
	public static final String CREATE_TABLE_GROUP_MASTER = DATABASE_CREATE_TABLE_GROUP_MASTER;

	/**
	 * Members are kept one row per (group_id, user_id) pair only by insertUpdateGroupMember()'s
	 * update-then-insert, since no unique constraint covers the pair.
	 */
	public static final String CREATE_GROUP_USER = "CREATE TABLE IF NOT EXISTS group_user ( "
			+ KEY_ID
			+ " INTEGER PRIMARY KEY,"
			+ KEY_GROUP_ID
			+ " TEXT NOT NULL,"
			+ KEY_USER_ID
			+ " TEXT NOT NULL ,"
			+ KEY_NAME
			+ " TEXT NOT NULL ,"
			+ KEY_PHONE_NO
			+ " TEXT NOT NULL,"
			+ KEY_PHONE_CODE
			+ " TEXT NOT NULL,"
			+ KEY_IMAGE
			+ " TEXT NOT NULL ,"
			+ KEY_STATUS + " TEXT NOT NULL  );";

	/**
	 * TABLE_GROUP_MASTER, TABLE_MESSAGE_MASTER and TABLE_GROUP_USER_LIST repeat the table names
	 * written inside the CREATE strings above.
	 */
	public static final String TABLE_GROUP_MASTER = "group_master";
	public static final String TABLE_MESSAGE_MASTER = "message";
	public static final String TABLE_GROUP_USER_LIST = "group_user";

	/**
	 * Sticker table; its _id is a plain integer, not a key, so repeated inserts of one id produce
	 * repeated rows.
	 */
	public static final String TABLE_NAME = "table_sticker";
	public static final String IMAGE = "image";
	public static final String EXT = "ext";
	public static final String CATEGORY = "category";
	public static final String TIMESTAMP = "timestamp";

	/**
	 * No column is NOT NULL, so inserts with missing sticker fields still succeed.
	 */
	private static final String DATABASE_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS table_sticker("
			+ KEY_ID
			+ " INTEGER , "
			+ IMAGE
			+ " TEXT, "
			+ EXT
			+ " TEXT, "
			+ CATEGORY
			+ " TEXT, "
			+ TIMESTAMP + " Text  )";

	/**
	 * Raising this runs onUpgrade(), which has steps for versions 5 to 9; a new schema change
	 * needs a matching case there.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String TABLE_STATUS = "status_table";
	private static final String KEY_STATUS_TEXT = "status_text";
	/**
	 * status_text is UNIQUE, so inserting a text that is already stored fails and insertStatus()
	 * gets -1 back from insert().
	 */
	private static final String CREATE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_STATUS
			+ " ("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY ," + KEY_STATUS_TEXT + " TEXT UNIQUE);";

	private static final String TABLE_CHAT_LIST =  "chat_list_table";
	/**
	 * Denormalized conversation list, one row per user_id, kept unique only by the
	 * update-then-insert in the three insertOrUpdateChatListItem() overloads. phone_code carries
	 * the "noreply" marker written from ChatListModel.isNoReply(), and message_status and
	 * message_type are NOT NULL, so an insert must supply them.
	 */
	private static final String CREATE_CHAT_LIST_TABLE = "CREATE TABLE IF NOT EXISTS chat_list_table ("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY ,"
			+ KEY_USER_ID
			+ " text NOT NULL,"
			+ KEY_NAME			
			+ " text , "
			+ KEY_IMAGE
			+ " text , "
			+ KEY_PHONE_CODE
			+ " text,"
			+ KEY_MESSAGE_ID
			+ " INTEGER ,"
			+ KEY_MESSAGE
			+ " text not null , "
			+ KEY_TIME
			+ " TEXT NOT NULL ,"
			+ KEY_IS_GROUP
			+ " INTEGER,"
			+ KEY_MESSAGE_STATUS
			+ " INTEGER NOT NULL ,"
			+ KEY_MESSAGE_TYPE
			+ " INTEGER NOT NULL );"	;

	/**
	 * Owns creation and migration of the database file; only one instance exists, held in
	 * DBhelper.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// The database name is prefixed with Ring.path_db, the folder that the DBAdapter
			// constructor creates before it builds this helper.
			super(context, Ring.path_db + DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each statement uses IF NOT EXISTS, so onUpgrade() can run this method afterwards to
			// add any table that is still missing without touching existing ones.
			db.execSQL(CREATE_STATUS_TABLE);
			db.execSQL(DATABASE_CREATE_TABLE_USER_MASTER);
			db.execSQL(DATABASE_CREATE_TABLE_MESSAGE_MASTER);
			db.execSQL(DATABASE_CREATE_TABLE_GROUP_MASTER);
			db.execSQL(CREATE_GROUP_USER);
			db.execSQL(DATABASE_CREATE_TABLE);
			db.execSQL(CREATE_CHAT_LIST_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Starts from the first version after the stored one and applies each step in turn;
			// for example an upgrade from 6 to 9 runs cases 7, 8 and 9 in that order, and versions
			// below 5 have no case of their own.
			oldVersion += 1;
			while (oldVersion <= newVersion) {
				switch (oldVersion) {
				case 5:
					// Version 5 adds the group flag to users.
					db.execSQL("ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + KEY_IS_GROUP + " INTEGER ");
					break;
				case 6:
					db.execSQL("ALTER TABLE message ADD COLUMN " + DIRECTION + " INTEGER");
					db.execSQL("ALTER TABLE message ADD COLUMN " + GROUP_USER_FROM + " TEXT");
					// Backfills direction from the stored username: rows the current user sent get
					// 0, rows addressed to the current user get 1. This needs
					// UserPreferences.getUsername() to be available while the upgrade runs.
					db.execSQL("UPDATE message SET direction = 0 WHERE user_id = ?", new Object[] { UserPreferences.getUsername() });
					db.execSQL("UPDATE message SET direction = 1 WHERE friend_id = ?", new Object[] { UserPreferences.getUsername() });
					break;
				case 7:
					// If the chat list table did not exist, CREATE makes it already with is_group
					// and the ALTER then fails on the duplicate column, which the catch absorbs;
					// if the table did exist without it, CREATE does nothing and ALTER adds the
					// column. Either way the table ends with is_group.
					try {
						db.execSQL(CREATE_CHAT_LIST_TABLE);
						db.execSQL("ALTER TABLE " + TABLE_CHAT_LIST + " ADD COLUMN " + KEY_IS_GROUP + " INTEGER ");
					} catch (SQLiteException e) {

					}
					break;
				case 8:
					// Version 8 sets who to 0 on every message with no group sender.
					db.execSQL("UPDATE message SET who = 0 WHERE group_user_from IS NULL");
					break;
				case 9:
					// Version 9 adds muted and sets it to 0 on every existing user.
					db.execSQL("ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + MUTED + " INTEGER default 0");
					db.execSQL("UPDATE i_user SET muted = 0");
					break;

				}
				// Advances to the next version step; the loop ends once the step for newVersion
				// has run.
				oldVersion++;
			}
			// Creates any table added to onCreate() without an upgrade case, since every CREATE
			// statement checks for existence first.
			onCreate(db);
		}
	}

	/**
	 * Makes sure the database folder exists before the helper can open a file in it; only the
	 * first constructed instance supplies the helper's context.
	 */
	public DBAdapter(Context ctx) {
		File file = new File(Ring.path_db);
		if (!file.exists()) {
			file.mkdirs();
		}

		if (DBhelper == null) {
			DBhelper = new DatabaseHelper(ctx);
		}
		this.context = ctx;
	}

	/**
	 * Opens the shared connection lazily and reopens it after a close, so every query should go
	 * through this method and not read db.
	 */
	private static synchronized SQLiteDatabase getDb() {
		// Covers a call made before any DBAdapter was constructed, using the application context.
		if(DBhelper==null)
			DBhelper = new DatabaseHelper(Ring.getApplicationContext());
		
		// Obtains a new connection on first use or after the current one was closed; write-ahead
		// logging is enabled again each time because a new connection object is returned.
		if (db == null) {
			db = DBhelper.getWritableDatabase();
			db.enableWriteAheadLogging();
		} else if (!db.isOpen()) {
			db = DBhelper.getWritableDatabase();
			db.enableWriteAheadLogging();
		}
		return db;
	}

	/**
	 * Only the first call on an instance fetches a connection, and SQLiteOpenHelper returns its
	 * cached connection while that one is open. A failure is printed and swallowed, the instance
	 * is still returned, and getDb() tries to open again at the next query.
	 */
	public synchronized DBAdapter openDatabase() {
		try {
			mOpenCounter += 1;
			if (mOpenCounter == 1) {
				db = DBhelper.getWritableDatabase();
				db.enableWriteAheadLogging();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Reports on the shared connection, not on this instance's counter: false before anything
	 * opened it or after it was closed.
	 */
	public boolean isCreated() {

		if (db != null)
			return db.isOpen();
		else
			return false;
	}

	/**
	 * Returns false in every case, so setUserMessage() calls openDatabase() before each of its
	 * queries.
	 */
	public boolean isOpen() {
		return false;
	}

	// The shared connection stays open; getDb() reopens it when needed.
	public synchronized void close() {
	}
	
    /**
     * Returns null when the user has no chat list row; otherwise the model is built from the first
     * matching row.
     */
    public synchronized ChatListModel getChatListItem(String userId) {
		ChatListModel model = null;
		String selection = KEY_USER_ID + " = ? ";
		String[] selectionArgs = { userId };
		String[] columns = {
				KEY_USER_ID,
				KEY_NAME,
				KEY_IS_GROUP,
				KEY_IMAGE,
				KEY_PHONE_CODE,
				KEY_MESSAGE_ID,
				KEY_MESSAGE,
				KEY_TIME,
				KEY_MESSAGE_STATUS, 
				KEY_MESSAGE_TYPE};

		// Column indexes below follow the columns array, so index 2 is is_group and index 5 is
		// message_id.
		Cursor c = getDb().query(TABLE_CHAT_LIST, columns, selection, selectionArgs, null, null, null);		
		if (c != null) {
			if (c.moveToFirst()) {
				model = new ChatListModel();
				model.setUserId(c.getString(0));
				model.setContactName(c.getString(1));		
				model.setIsGroup(c.getInt(2));
				model.setContactImagePath(c.getString(3));
				model.setLastMessageId(c.getInt(5));
				model.setLastMessage(c.getString(6));
				model.setLastMessageTime(c.getString(7));
				model.setStatus(c.getInt(8));
				model.setType(c.getInt(9));				
			}			
			c.close();
		}
		return model;
	}

    /**
     * Writes a row with the user's name, image and group flag but empty message fields, as
     * insertOrUpdateUser() does for a newly inserted group. Returns the number of rows updated, or
     * when none matched the new row id from insert(), which is -1 on failure; for example a first
     * call may return row id 12 and a second call then returns 1.
     */
    public synchronized int insertOrUpdateChatListItem(UserDetail userDetail) {
		int currentLines = 0;
		ContentValues value = new ContentValues();
		value.put(KEY_USER_ID, userDetail.getUserId());
		value.put(KEY_NAME, userDetail.getName());
		// The boolean is bound as 1 or 0, which getChatList() compares against 1.
		value.put(KEY_IS_GROUP, userDetail.isGroup());
		// Null image and phone code become empty strings; an empty phone code does not equal
		// "noreply", so getChatList() treats the row as a regular contact.
		value.put(KEY_IMAGE, userDetail.getImage()==null?"":userDetail.getImage());
		value.put(KEY_PHONE_CODE, userDetail.getPhoneCode()==null?"":userDetail.getPhoneCode());
		value.put(KEY_MESSAGE_ID, "");
		value.put(KEY_MESSAGE, "");
		// An empty time sorts below every non-empty text, so under getChatList()'s descending
		// order such a row comes last.
		value.put(KEY_TIME, "");
		value.put(KEY_MESSAGE_STATUS, "");
		value.put(KEY_MESSAGE_TYPE, "");		
		currentLines = getDb().update(TABLE_CHAT_LIST, value,
				KEY_USER_ID + " = ? ", new String[] { "" + userDetail.getUserId() });
		if (currentLines == 0) {
			currentLines = (int) getDb().insert(TABLE_CHAT_LIST, null, value);
		}
		return currentLines;
	}
    
    /**
     * Refreshes the conversation a message belongs to, keyed by the other party: if the stored
     * username is "A" and the message has user "A" and friend "B", the row for "B" is written.
     * Returns -1 when that party is null or has no i_user row, so messages from unknown ids never
     * create a chat list entry.
     */
    public synchronized int insertOrUpdateChatListItem(MessageModel messageModel) {
		int currentLines = 0;
		if(Ring.DEBUGGING)Ring.debug(TAG, "my username: "+UserPreferences.getUsername()+", message model user id: "+ messageModel.getUserID()+", message model friend id: "+messageModel.getFriendId());		
		// UserPreferences.getUsername() must not be null here, since equals() is called on it.
		String userId = UserPreferences.getUsername().equals(messageModel.getUserID())?messageModel.getFriendId():messageModel.getUserID();		
		if(userId==null)return -1;		
		// getUserDetail() also runs setUserMessage(), which calls openDatabase() and close() on
		// this instance.
		UserDetail userDetail = getUserDetail(userId);
		if(userDetail==null)return -1;
		ContentValues value = new ContentValues();
		value.put(KEY_USER_ID, userDetail.getUserId());
		value.put(KEY_NAME, userDetail.getName());
		value.put(KEY_IS_GROUP, userDetail.isGroup());
		value.put(KEY_IMAGE, userDetail.getImage()==null?"":userDetail.getImage());
		value.put(KEY_PHONE_CODE, userDetail.getPhoneCode()==null?"":userDetail.getPhoneCode());
		value.put(KEY_MESSAGE_ID, messageModel.getMessageId());
		value.put(KEY_MESSAGE, messageModel.getMessage());
		value.put(KEY_TIME, messageModel.getTime());
		// Only messages the current user sent keep their status; received ones are stored as 0,
		// and setUpChatList() applies the same rule.
		value.put(KEY_MESSAGE_STATUS, 
				UserPreferences.getUsername().equalsIgnoreCase(messageModel.getUserID())?messageModel.getMessageStatus():0);
		value.put(KEY_MESSAGE_TYPE, messageModel.getMessageType());		
		currentLines = getDb().update(TABLE_CHAT_LIST, value,
				KEY_USER_ID + " = ? ", new String[] { "" + userDetail.getUserId() });
		if (currentLines == 0) {
			currentLines = (int) getDb().insert(TABLE_CHAT_LIST, null, value);
		}
		return currentLines;
	}
	/**
	 * Writes a fully built chat list model; returns -1 and writes nothing when the last message is
	 * null, as the message column is NOT NULL.
	 */
	public synchronized int insertOrUpdateChatListItem(ChatListModel chatListModel) {
		int currentLines = 0;
		if(chatListModel.getLastMessage()==null)return -1;
		ContentValues value = new ContentValues();
		value.put(KEY_USER_ID, chatListModel.getUserId());
		value.put(KEY_NAME, chatListModel.getContactName());
		value.put(KEY_IMAGE, chatListModel.getContactImagePath());
		// Stores the no-reply flag in phone_code as the text "noreply", which setUpChatList() and
		// getChatList() test to choose a branch.
		value.put(KEY_PHONE_CODE, chatListModel.isNoReply()?"noreply":"");
		value.put(KEY_MESSAGE_ID, chatListModel.getLastMessageId());
		value.put(KEY_MESSAGE, chatListModel.getLastMessage());
		value.put(KEY_TIME, chatListModel.getLastMessageTime());
		value.put(KEY_MESSAGE_STATUS, chatListModel.getStatus());
		value.put(KEY_MESSAGE_TYPE, chatListModel.getType());
		value.put(KEY_IS_GROUP, chatListModel.getIsGroup());	
		currentLines = getDb().update(TABLE_CHAT_LIST, value,
				KEY_USER_ID + " = ? ", new String[] { "" + chatListModel.getUserId() });
		if (currentLines == 0) {
			currentLines = (int) getDb().insert(TABLE_CHAT_LIST, null, value);
		}
		return currentLines;
	}

	/**
	 * Rebuilds chat list rows from every i_user row that has a last message id, newest id first.
	 * For each user it loads that message, counts unread messages, resolves a display name and
	 * writes the row through insertOrUpdateChatListItem(ChatListModel).
	 */
	public synchronized void setUpChatList() {
		Cursor cursor = getDb().query(TABLE_NAME_USER, new String[] { KEY_ID, KEY_LAST_MESSAGE, KEY_IMAGE,
				KEY_PHONE_CODE, KEY_IS_GROUP, KEY_NAME }, KEY_LAST_MESSAGE + "!=0", null, null, null,
				KEY_LAST_MESSAGE + " desc");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ChatListModel chatListModel = new ChatListModel();
				String userId = cursor.getString(0);
				int id = cursor.getInt(1);
				String profilePicturePath = cursor.getString(2);
				String phoneCode = cursor.getString(3);
				int isGroup = cursor.getInt(4);
				String groupName = cursor.getString(5);
				// getMessage() returns a model in every case, so a missing message row yields a
				// model with no data rather than null.
				MessageModel messageModel = getMessage("" + id);				
				int lastMessageStatus = UserPreferences.getUsername().equals(messageModel.getUserID())?messageModel.getMessageStatus():0;
				int unreadMsgs = getUnreadMessageCount(userId);
				// The id in international number form is both the fallback display name and the
				// phone book key.
				String normalizedContactName = RingUtils.getNumberInternational(userId);				
				String contactName = normalizedContactName;
				// Groups keep their stored name and image; contacts whose phone code is neither
				// null nor "noreply" take the phone book name when one exists; the rest are
				// flagged no-reply and keep the stored image with the number as name.
				if (isGroup == 1) {
					chatListModel.setNoReply(false);
					chatListModel.setContactImagePath(profilePicturePath);
					contactName = groupName;
				} else if (phoneCode != null && !phoneCode.equalsIgnoreCase("noreply")) {
					chatListModel.setNoReply(false);
					String contactNameFromPhoneBook = ContactsUtils.getContactName(Ring.getApplicationContext(), normalizedContactName);
					if(contactNameFromPhoneBook!=null)contactName = contactNameFromPhoneBook;
				} else {
					chatListModel.setNoReply(true);
					chatListModel.setContactImagePath(profilePicturePath);
				}
				chatListModel.setIsGroup(isGroup);
				chatListModel.setUserId(userId);
				chatListModel.setContactName(contactName);
				chatListModel.setLastMessage(messageModel.getMessage());
				chatListModel.setLastMessageTime(messageModel.getTime());
				// chat_list_table has no unread count column, so this value is not stored;
				// getChatList() computes the count again.
				chatListModel.setMissedMessageCount(unreadMsgs);
				chatListModel.setStatus(lastMessageStatus);
				chatListModel.setType(messageModel.getMessageType());
				insertOrUpdateChatListItem(chatListModel);
			} while (cursor.moveToNext());
			cursor.close();
		}
	}

	/**
	 * Reads every chat list row in descending order of the time text and returns the rows as
	 * models. Unread counts come from the message table and, for regular contacts, names and
	 * pictures come from the contacts database and phone book, so the result reflects current
	 * contacts rather than what was stored.
	 */
	public synchronized List<ChatListModel> getChatList() {
		if(Ring.DEBUGGING)Ring.debug(TAG, "getChatList", "triggered");
		List<ChatListModel> chatListModels = new ArrayList<ChatListModel>();
		String[] columns = {
				KEY_USER_ID,
				KEY_IMAGE,
				KEY_PHONE_CODE,
				KEY_MESSAGE,
				KEY_TIME,
				KEY_MESSAGE_STATUS, 
				KEY_MESSAGE_TYPE,
				KEY_IS_GROUP,
				KEY_NAME};
		Cursor cursor = getDb().query(TABLE_CHAT_LIST, columns, null, null, null, null, KEY_TIME + " desc");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ChatListModel chatListModel = new ChatListModel();
				String userId = cursor.getString(0);
				String profilePicturePath = cursor.getString(1);
				String phoneCode = cursor.getString(2);
				String lastMessage = cursor.getString(3);
				String lastMessageTime = cursor.getString(4);
				int lastMessageStatus = cursor.getInt(5);
				int type = cursor.getInt(6);
				int isGroup = cursor.getInt(7);
				String groupName = cursor.getString(8);				
				// Counts messages sent by this id that still have status 3.
				int unreadMsgs = getUnreadMessageCount(userId);
				String normalizedContactName = RingUtils.getNumberInternational(userId);				
				String contactName = normalizedContactName;
				if (isGroup == 1) {
					chatListModel.setNoReply(false);
					chatListModel.setContactImagePath(profilePicturePath);
					contactName = groupName;
				} else if (phoneCode != null && !phoneCode.equalsIgnoreCase("noreply")) {
					chatListModel.setNoReply(false);
					String contactNameFromPhoneBook = ContactsUtils.getContactName(Ring.getApplicationContext(), normalizedContactName);
					if(contactNameFromPhoneBook!=null)contactName = contactNameFromPhoneBook;
					// Picture lookup for a regular contact: the contacts database's stored profile
					// path is used first; if there is none or the file no longer exists, the phone
					// book's small photo URI replaces it when available, otherwise the stored path
					// is kept.
					ContactsDB contactsDB = ContactsUtils.contactsDB();				
					contactsDB.openForRead();
					String profilePath = null ;
					if(contactsDB.hasProfilePicture(RingUtils.getNumberInternational(userId))){
						profilePath = contactsDB.profilePicturePath(RingUtils.getNumberInternational(userId));
					}
					if(profilePath==null || (profilePath!=null && !new File(profilePath).exists())){
						String uri = ContactsUtils.getContactPictureUriSmall(context,RingUtils.getNumberInternational(userId));
						if(uri!=null)profilePath = uri;					
					}
					chatListModel.setContactImagePath(profilePath);
				} else {
					chatListModel.setNoReply(true);
					chatListModel.setContactImagePath(profilePicturePath);
				}			
				chatListModel.setIsGroup(isGroup);
				chatListModel.setUserId(userId);
				chatListModel.setContactName(contactName);
				chatListModel.setLastMessage(lastMessage);
				chatListModel.setLastMessageTime(lastMessageTime);
				chatListModel.setMissedMessageCount(unreadMsgs);
				chatListModel.setStatus(lastMessageStatus);
				chatListModel.setType(type);
				chatListModels.add(chatListModel);
			} while (cursor.moveToNext());
			cursor.close();
		}
		return chatListModels;
	}
	

	/**
	 * Removes only the conversation's list row; its messages and the user's last_message id are
	 * untouched.
	 */
	public synchronized void removeChatListItem(String userId) {
		getDb().delete(TABLE_CHAT_LIST, KEY_USER_ID + "= ?", new String[] { "" + userId });
	}

	/**
	 * Returns every user with a last message id, in table order, each with last message text, time
	 * and counterpart filled in by setUserMessage().
	 */
	public synchronized List<UserDetail> getPastChats() {
		List<UserDetail> list = new ArrayList<UserDetail>();
		Cursor cursor = getDb().query(
				TABLE_NAME_USER,
				new String[] { KEY_ID, KEY_NAME, KEY_IMAGE, KEY_PHONE_NO, KEY_PHONE_CODE, KEY_STATUS, KEY_LAST_MESSAGE, MUTED },
				KEY_LAST_MESSAGE + "!=0", null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			int rowCount = cursor.getCount();
			// Walks the rows by count with a break on the last moveToNext(), visiting each row
			// once just like a do-while loop.
			for (int i = 0; i < rowCount; i++) {
				UserDetail userDetail = new UserDetail();
				userDetail.setUserId(cursor.getString(0));
				userDetail.setName(cursor.getString(1));
				userDetail.setImage(cursor.getString(2));
				userDetail.setPhoneNo(cursor.getString(3));
				userDetail.setPhoneCode(cursor.getString(4));
				userDetail.setStatus(cursor.getString(5));
				userDetail.setMessageId(cursor.getInt(6));
				userDetail.setMuted(cursor.getInt(7));
				setUserMessage(userDetail);
				list.add(userDetail);

				if (!cursor.moveToNext())
					break;
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Finds the message whose _id is the user's message id and whose who matches the group flag (1
	 * for groups, 0 otherwise), then copies its text, time and counterpart into the user. If no
	 * such message exists the user is left unchanged.
	 */
	private void setUserMessage(UserDetail userDetail) {
		if (!isOpen()) {
			openDatabase();
		}
		Cursor cursor = getDb().query(
				TABLE_NAME_MESSAGE,
				new String[] { KEY_MESSAGE, KEY_TIME, KEY_USER_ID, KEY_MESSAGE_TYPE, KEY_FRIEND_ID },
				KEY_ID + "=" + userDetail.getMessageId() + " and " + KEY_WHO_ID + "=" + (userDetail.isGroup() ? 1 : 0),
				null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			int messageType = cursor.getInt(3);

			// text types (1 and 9) show the message itself, other types a short label
			switch (messageType) {
			case 2:
				userDetail.setLastMessage("image");
				break;
			case 3:
				userDetail.setLastMessage("video");
				break;
			case 4:
				userDetail.setLastMessage("Location");
				break;
			case 5:
				userDetail.setLastMessage("sticker");
				break;
			case 6:
				userDetail.setLastMessage("contact");
				break;
			case 1:
			case 9:
				// Types not listed here, such as 7 or 8, leave the last message field as it was.
				userDetail.setLastMessage(cursor.getString(0));
				break;
			}

			userDetail.setMessageTime(cursor.getString(1));
			// The current user's id comes from UserPrefrence; when the stored sender is the
			// current user the other party is friend_id, otherwise it is the sender, so userId
			// always names the conversation partner.
			UserDetail your = new UserPrefrence(Ring.getApplicationContext()).getDetail();
			String user_id = cursor.getString(2);
			if (your.getUserId().equals(user_id)) {
				userDetail.setUserId(cursor.getString(4));
			} else {
				userDetail.setUserId(user_id);
			}
			cursor.close();
			close();
		}
	}

	/**
	 * Returns every i_user row in table order without looking up last messages.
	 */
	public synchronized List<UserDetail> getAllUsers() {
		List<UserDetail> list = new ArrayList<UserDetail>();
		Cursor cursor = getDb().query(TABLE_NAME_USER, new String[] { KEY_ID, KEY_NAME, KEY_IMAGE, KEY_PHONE_NO, KEY_PHONE_CODE, KEY_STATUS, KEY_LAST_MESSAGE, MUTED }, null, null, null, null,
				null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				UserDetail userDetail = new UserDetail();
				userDetail.setUserId(cursor.getString(0));
				userDetail.setName(cursor.getString(1));
				userDetail.setImage(cursor.getString(2));
				userDetail.setPhoneNo(cursor.getString(3));
				userDetail.setPhoneCode(cursor.getString(4));
				userDetail.setStatus(cursor.getString(5));
				userDetail.setMessageId(cursor.getInt(6));
				userDetail.setMuted(cursor.getInt(7));
				list.add(userDetail);
			} while (cursor.moveToNext());

			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the display_name of the i_user row with this id, group or not, or null when there is
	 * none.
	 */
	public synchronized String getGroupName(String userId) {
		String name = null;
		String selection = KEY_ID + " = ? ";
		String[] selectionArgs = { userId };
		String[] columns = { KEY_NAME };

		Cursor c = getDb()
				.query(TABLE_NAME_USER, columns, selection, selectionArgs, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}

			c.close();
		}
		return name;
	}

	/**
	 * Returns null when no i_user row has this id. Otherwise the last message fields are filled in
	 * through setUserMessage().
	 */
	public synchronized UserDetail getUserDetail(String userId) {
		UserDetail userDetail = null;
		String selection = KEY_ID + " = ? ";
		String[] selectionArgs = { userId };
		String[] columns = { KEY_ID, KEY_NAME, KEY_IMAGE, KEY_PHONE_NO, KEY_PHONE_CODE, KEY_STATUS, KEY_LAST_MESSAGE,
				KEY_EMAIL, KEY_IS_GROUP, MUTED };

		Cursor c = getDb()
				.query(TABLE_NAME_USER, columns, selection, selectionArgs, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				userDetail = new UserDetail();
				userDetail.setUserId(c.getString(0));
				userDetail.setName(c.getString(1));
				userDetail.setImage(c.getString(2));
				userDetail.setPhoneNo(c.getString(3));
				userDetail.setPhoneCode(c.getString(4));
				userDetail.setStatus(c.getString(5));
				userDetail.setMessageId(c.getInt(6));
				userDetail.setEmail(c.getString(7));
				userDetail.setIsGroup(c.getInt(8) == 1 ? true : false);
				userDetail.setMuted(c.getInt(9));
				setUserMessage(userDetail);
			}

			c.close();
		}
		return userDetail;
	}

	/**
	 * id and messageId are both set from the local _id; with a non-zero id,
	 * insertOrUpdateMessage() updates this row instead of inserting a new one.
	 */
	public synchronized ArrayList<MessageModel> getPendingMessages() {
		ArrayList<MessageModel> list = new ArrayList<MessageModel>();
		// status 6: message still waiting to be sent
		String selection = KEY_MESSAGE_STATUS + " = ?";
		String[] selectionArgs = { "6" };
		String[] columnsToFetch = { KEY_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME };

		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columnsToFetch, selection, selectionArgs, null, null, null,
				null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					MessageModel msgModel = new MessageModel();
					msgModel.setId(c.getInt(0));
					msgModel.setMessageId(c.getInt(0));
					msgModel.setMessage(c.getString(1));
					msgModel.setMessageType(c.getInt(2));
					msgModel.setUserID(c.getString(3));
					msgModel.setFriendId(c.getString(4));
					msgModel.setWho(c.getInt(5));
					msgModel.setTime(c.getString(6));
					msgModel.setMessageStatus(c.getInt(7));
					msgModel.setDisplayName(c.getString(9));
					list.add(msgModel);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}

	/**
	 * Never returns null: when no row has this _id the freshly created model is returned unfilled.
	 * messageId is filled from the local _id, not from the message_id column, and id is left
	 * unset.
	 */
	public synchronized MessageModel getMessage(String id) {
		MessageModel messageModel = new MessageModel();
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = { id };
		String[] columnsToFetch = { KEY_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME, DIRECTION, GROUP_USER_FROM };

		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columnsToFetch, selection, selectionArgs, null, null, null,
				null);

		if (c != null) {
			if (c.moveToFirst()) {
					messageModel = new MessageModel();
					messageModel.setMessageId(c.getInt(0));
					messageModel.setMessage(c.getString(1));
					messageModel.setMessageType(c.getInt(2));
					messageModel.setUserID(c.getString(3));
					messageModel.setFriendId(c.getString(4));
					messageModel.setWho(c.getInt(5));
					messageModel.setTime(c.getString(6));
					messageModel.setMessageStatus(c.getInt(7));
					messageModel.setDisplayName(c.getString(9));
					messageModel.setDirection(c.getInt(10));
					messageModel.setGroupFriendId(c.getString(11));
			}
			c.close();
		}
		return messageModel;
	}

	/**
	 * Like getMessage(), but id comes from _id and messageId from the message_id column, so every
	 * later column index is one higher.
	 */
	public synchronized MessageModel getActualMessage(String id) {
		MessageModel messageModel = new MessageModel();
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = { id };
		String[] columnsToFetch = { KEY_ID, KEY_MESSAGE_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME, DIRECTION, GROUP_USER_FROM };

		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columnsToFetch, selection, selectionArgs, null, null, null,
				null);

		if (c != null) {
			if (c.moveToFirst()) {
					messageModel = new MessageModel();
					messageModel.setId(c.getInt(0));
					messageModel.setMessageId(c.getInt(1));
					messageModel.setMessage(c.getString(2));
					messageModel.setMessageType(c.getInt(3));
					messageModel.setUserID(c.getString(4));
					messageModel.setFriendId(c.getString(5));
					messageModel.setWho(c.getInt(6));
					messageModel.setTime(c.getString(7));
					messageModel.setMessageStatus(c.getInt(8));
					messageModel.setDisplayName(c.getString(10));
					messageModel.setDirection(c.getInt(11));
					messageModel.setGroupFriendId(c.getString(12));
			}
			c.close();
		}
		return messageModel;
	}

	/**
	 * Returns 0 when no message has this _id.
	 */
	public synchronized int getMessageStatus(String id) {
		int status = 0;
		String[] columns = { KEY_MESSAGE_STATUS };
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = { id };

		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, null,
				null);

		if (c != null) {
			if (c.moveToFirst()) {
				status = c.getInt(0);
			}

			c.close();
		}

		return status;
	}

	/**
	 * Returns null when no message has this _id.
	 */
	public synchronized String getMessageTime(String id) {
		String time = null;
		String[] columns = { KEY_TIME };
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = { id };

		Cursor cursor = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				time = cursor.getString(0);
			}
			cursor.close();
		}
		return time;
	}
	
	/**
	 * A message counts as outgoing when its message_id is 0; a missing row also gives true, since
	 * messageId stays 0. For example message_id 42 gives false.
	 */
	public synchronized boolean isMessageOutgoing(String id) {
		boolean isOutgoing = true;
		int messageId = 0;
		String[] columns = { KEY_MESSAGE_ID };
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = { id };

		Cursor cursor = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				messageId = cursor.getInt(0);
			}
			cursor.close();
		}
		if(messageId!=0)isOutgoing = false;
		return isOutgoing;
	}

	/**
	 * Counts rows sent by this id with status 3; the sort order has no effect on the count.
	 */
	public synchronized int getUnreadMessageCount(String id) {
		int count = 0;
		// status 3: received message not read yet
		String selection = KEY_USER_ID + " = ? AND " + KEY_MESSAGE_STATUS + " = ?";
		String[] selectionArgs = { id, "3" };
		String[] columns = { KEY_ID };
		String sort = KEY_ID + " desc";

		Cursor cursor = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, sort);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Counts status 3 messages across all conversations, leaving out those the current user sent.
	 */
	public synchronized int getAllUnreadMessageCount() {
		int count = 0;
		String selection = KEY_MESSAGE_STATUS + " = ? AND " + KEY_USER_ID + " != ?";
		// The username must not be null, because binding a null selection argument throws
		// IllegalArgumentException.
		String[] selectionArgs = { "3", UserPreferences.getUsername() };
		String[] columns = { KEY_ID };
		String sort = KEY_ID + " desc";

		Cursor cursor = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, sort);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Lists every status 3 message not sent by the current user, newest _id first; the current id
	 * is taken from UserPrefrence here, not from UserPreferences.
	 */
	public synchronized ArrayList<MessageModel> getUnreadMessages() {
		UserPrefrence userPrefrence = new UserPrefrence(Ring.getApplicationContext());
		UserDetail your = userPrefrence.getDetail();
		String userId = your.getUserId();
		ArrayList<MessageModel> list = new ArrayList<MessageModel>();
		String selection = KEY_USER_ID + " != ? AND " + KEY_MESSAGE_STATUS + " = ?";
		String[] selectionArgs = { userId, "3" };
		String[] columns = { KEY_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME , DIRECTION, GROUP_USER_FROM};
		String sort = KEY_ID + " desc";

		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, sort);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					MessageModel messageModel = new MessageModel();
					messageModel.setMessageId(c.getInt(0));
					messageModel.setMessage(c.getString(1));
					messageModel.setMessageType(c.getInt(2));
					messageModel.setUserID(c.getString(3));
					messageModel.setFriendId(c.getString(4));
					messageModel.setWho(c.getInt(5));
					messageModel.setTime(c.getString(6));
					messageModel.setMessageStatus(c.getInt(7));
					messageModel.setDisplayName(c.getString(9));
					messageModel.setDirection(c.getInt(10));
					messageModel.setGroupFriendId(c.getString(11));
					list.add(messageModel);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}

	/**
	 * Returns the newest pageLimit messages where the id is on either side, one-to-one and group
	 * alike since who is not filtered; a limit of 1 gives only the latest message, as
	 * updateMessageStatuses() uses.
	 */
	public synchronized ArrayList<MessageModel> getPastMessages(String userId, int pageLimit) {
		ArrayList<MessageModel> list = new ArrayList<MessageModel>();
		String[] columnsToFetch = { KEY_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME, DIRECTION, GROUP_USER_FROM };
		String sort = KEY_ID + " desc";
		String selection = KEY_FRIEND_ID + " = ? OR " + KEY_USER_ID + " = ? ";
		String[] selectionArgs = { userId , userId};
		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columnsToFetch, selection, selectionArgs, null, null,
				sort, "" + pageLimit);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					MessageModel messageModel = new MessageModel();
					messageModel.setMessageId(c.getInt(0));
					messageModel.setMessage(c.getString(1));
					messageModel.setMessageType(c.getInt(2));
					messageModel.setUserID(c.getString(3));
					messageModel.setFriendId(c.getString(4));
					messageModel.setWho(c.getInt(5));
					messageModel.setTime(c.getString(6));
					messageModel.setMessageStatus(c.getInt(7));
					messageModel.setDisplayName(c.getString(9));
					messageModel.setDirection(c.getInt(10));
					messageModel.setGroupFriendId(c.getString(11));
					list.add(messageModel);
				} while (c.moveToNext());
			}
			c.close();
		}
		return list;
	}

	/**
	 * Matches rows where friend_id or user_id equals friend_id and who equals who_id, in storage
	 * order; both branches build the same condition, the second only wrapped in an extra pair of
	 * parentheses.
	 */
	public synchronized ArrayList<MessageModel> getMessages(String your_id, String friend_id, int who_id, int page_limit) {
		ArrayList<MessageModel> arrayList = new ArrayList<MessageModel>();
		String messages_cols[] = { KEY_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME, DIRECTION, GROUP_USER_FROM };

		Cursor c = null;

		if (who_id == 1) {
			c = getDb().query(
					TABLE_NAME_MESSAGE,
					messages_cols,
					"((" + KEY_FRIEND_ID + "= ?) OR (" + KEY_USER_ID + "= ?)) AND " + KEY_WHO_ID + "=" + who_id,
					new String[] { "" + friend_id, "" + friend_id }, null, null, null);
		} else {
			c = getDb().query(
					TABLE_NAME_MESSAGE,
					messages_cols,
					"(((" + KEY_FRIEND_ID + "= ?) OR (" + KEY_USER_ID + "= ?)) AND " + KEY_WHO_ID + "=" + who_id + ")",
					new String[] { "" + friend_id, "" + friend_id }, null, null, null);
		}

		if (c != null) {

			if (c.moveToFirst()) {
				do {
					MessageModel messageModel = new MessageModel();
					messageModel.setMessageId(c.getInt(0));
					messageModel.setMessage(c.getString(1));
					messageModel.setMessageType(c.getInt(2));
					messageModel.setUserID(c.getString(3));
					messageModel.setFriendId(c.getString(4));
					messageModel.setWho(c.getInt(5));
					messageModel.setTime(c.getString(6));
					messageModel.setMessageStatus(c.getInt(7));
					messageModel.setDisplayName(c.getString(9));
					messageModel.setDirection(c.getInt(10));
					messageModel.setGroupFriendId(c.getString(11));
					arrayList.add(messageModel);
				} while (c.moveToNext());
			}

			c.close();
		}
		return arrayList;
	}
	
	/**
	 * Returns every message row in storage order.
	 */
	public synchronized ArrayList<MessageModel> getMessages() {
		ArrayList<MessageModel> arrayList = new ArrayList<MessageModel>();
		String messages_cols[] = { KEY_ID, KEY_MESSAGE, KEY_MESSAGE_TYPE, KEY_USER_ID, KEY_FRIEND_ID, KEY_WHO_ID, KEY_TIME,
				KEY_MESSAGE_STATUS, KEY_DELIVERY_TIME, KEY_DISPLAY_NAME, DIRECTION, GROUP_USER_FROM };
		Cursor c = getDb().query(TABLE_NAME_MESSAGE, messages_cols, null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					MessageModel messageModel = new MessageModel();
					messageModel.setMessageId(c.getInt(0));
					messageModel.setMessage(c.getString(1));
					messageModel.setMessageType(c.getInt(2));
					messageModel.setUserID(c.getString(3));
					messageModel.setFriendId(c.getString(4));
					messageModel.setWho(c.getInt(5));
					messageModel.setTime(c.getString(6));
					messageModel.setMessageStatus(c.getInt(7));
					messageModel.setDisplayName(c.getString(9));
					messageModel.setDirection(c.getInt(10));
					messageModel.setGroupFriendId(c.getString(11));
					arrayList.add(messageModel);
				} while (c.moveToNext());
			}
			c.close();
		}
		return arrayList;
	}

	/**
	 * An empty projection makes SQLiteQueryBuilder select every column. For groups (who 1) it
	 * matches any row naming the friend id on either side; otherwise it matches only rows between
	 * the two ids in either direction. The caller owns the cursor and must close it.
	 */
	public synchronized Cursor getMessages(int your_userid, int friend_user_id, int who_id) {
		Cursor c = null;
		if (who_id == 1) {
			c = getDb().query(
					TABLE_NAME_MESSAGE,
					new String[] {},
					"((" + KEY_FRIEND_ID + "=" + friend_user_id + ") OR (" + KEY_USER_ID + "=" + friend_user_id + ")) AND " + KEY_WHO_ID + "=" + who_id,
					null, null, null, null);
		} else {
			c = getDb().query(
					TABLE_NAME_MESSAGE,
					new String[] {},
					"((" + KEY_USER_ID + "=" + your_userid + " AND " + KEY_FRIEND_ID + "=" + friend_user_id + ") OR (" + KEY_USER_ID + "="
							+ friend_user_id + " AND " + KEY_FRIEND_ID + "=" + your_userid + ")) AND " + KEY_WHO_ID + "=" + who_id, null, null,
					null, null);

		}
		return c;
	}

	/**
	 * Sets the new status on every message from userId to friendId that is still at status 3, and
	 * returns how many rows changed. When any changed, the conversation's newest message is
	 * written again to the chat list; the conversation id is userId when friendId is the current
	 * user, else friendId.
	 */
	public synchronized int updateMessageStatuses(String friendId, String userId, int messageStatus) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_MESSAGE_STATUS, messageStatus);
		String selection = KEY_FRIEND_ID + " = ? AND " + KEY_USER_ID + " = ? AND " + KEY_MESSAGE_STATUS + " = ?";
		String[] selectionArgs = { friendId, userId, "3" };
		int result = 0;
		try{
			result = getDb().update(TABLE_NAME_MESSAGE, cv, selection, selectionArgs);
		}catch(Exception e){
			// A failed update is logged only when debugging, and result stays 0, so the chat list
			// refresh is skipped.
			if(Ring.DEBUGGING)Ring.debug(TAG, "updateMessageStatuses", "Exception: "+e.getLocalizedMessage());
		}
		if(result>0){
			ArrayList<MessageModel> pastMessages = getPastMessages(friendId.equalsIgnoreCase(UserPreferences.getUsername())?userId:friendId, 1);
			if(pastMessages.get(0)!=null){
				insertOrUpdateChatListItem(pastMessages.get(0));
			}
		}
		if(Ring.DEBUGGING)Ring.debug(TAG, "updateMessageStatuses", "updating statuses, friendId: "+friendId+", userId: "+userId);
		return result;
	}
	
	/**
	 * With id 0 the message is inserted and the new _id (or -1) is returned; otherwise the row
	 * with that _id is updated and the number of changed rows, 1 or 0, is returned. display_name
	 * is not written here, unlike insertMessage().
	 */
	public synchronized int insertOrUpdateMessage(MessageModel msgModel) {
		ContentValues values = new ContentValues();
		values.put(KEY_MESSAGE, msgModel.getMessage());
		values.put(KEY_MESSAGE_ID, msgModel.getMessageId());
		values.put(KEY_MESSAGE_TYPE, msgModel.getMessageType());
		values.put(KEY_USER_ID, msgModel.getUserID());
		values.put(KEY_FRIEND_ID, msgModel.getFriendId());
		values.put(KEY_TIME, msgModel.getTime());
		values.put(KEY_MESSAGE_STATUS, msgModel.getMessageStatus());
		// delivery_time is NOT NULL and receives the same value as time.
		values.put(KEY_DELIVERY_TIME, msgModel.getTime());
		values.put(KEY_WHO_ID, msgModel.getWho());
        values.put(DIRECTION, msgModel.getDirection());
        values.put(GROUP_USER_FROM, msgModel.getGroupFriendId());
		int id;
		if (msgModel.getId() == 0) {
			id = (int) getDb().insert(TABLE_NAME_MESSAGE, null, values);
		} else {
			id = getDb().update(TABLE_NAME_MESSAGE, values, KEY_ID + " = ?",
					new String[] { "" + msgModel.getId() });
		}	
		// The chat list is refreshed after the write, whatever the write returned.
		insertOrUpdateChatListItem(msgModel);
		return id;
	}

	/**
	 * Deletes one message by local _id; the chat list row and the user's last_message id are left
	 * as they were.
	 */
	public synchronized void deleteMessage(int id) {
	     getDb().delete(TABLE_NAME_MESSAGE, KEY_ID + "=" + id, null);
	}

	/**
	 * Clears the user's last_message id so setUpChatList() and getPastChats() skip it, removes its
	 * chat list row and deletes every message with the id on either side. Returns false in every
	 * case.
	 */
	public synchronized boolean deleteChat(String Id) 
	{
		 openDatabase();
		 updateLastMessageId(0, Id);
		
		String query = "DELETE FROM message where user_id = ? or friend_id = ?";
		
		removeChatListItem(Id);
		getDb().execSQL(query, new Object[] { Id, Id });
		return false;
	}

	/**
	 * Treats a message as stored when a row has the same friend, sender, text and message_id. All
	 * four values must be non-null, as binding a null string argument throws
	 * IllegalArgumentException.
	 */
	public synchronized boolean messageExists(MessageModel messageModel)
	{
		String[] columns = { KEY_ID};
		String[] selectionArgs = { messageModel.getFriendId(), messageModel.getUserID(), messageModel.getMessage(), "" + messageModel.getMessageId() };
		String selection = KEY_FRIEND_ID + " = ? AND " + KEY_USER_ID + " = ? AND " + KEY_MESSAGE + " = ? AND " + KEY_MESSAGE_ID + " = ? ";
		
		Cursor c = getDb().query(TABLE_NAME_MESSAGE, columns, selection, selectionArgs, null, null, null);
		boolean exists = false;
		if (c != null) {
			exists = c.moveToFirst();
			c.close();
		}	
		return exists;
	}
	
	/**
	 * Always inserts, returning the new _id or -1; the chat list is refreshed before the insert,
	 * so it is updated even if the insert then fails.
	 */
	public synchronized int insertMessage(MessageModel msgModel) {
		insertOrUpdateChatListItem(msgModel);
		ContentValues values = new ContentValues();
		values.put(KEY_MESSAGE, msgModel.getMessage());
		values.put(KEY_MESSAGE_ID, msgModel.getMessageId());
		values.put(KEY_MESSAGE_TYPE, msgModel.getMessageType());
		values.put(KEY_USER_ID, msgModel.getUserID());
		values.put(KEY_FRIEND_ID, msgModel.getFriendId());
		values.put(KEY_TIME, msgModel.getTime());
		values.put(KEY_MESSAGE_STATUS, msgModel.getMessageStatus());
		values.put(KEY_DELIVERY_TIME, msgModel.getTime());
		values.put(KEY_WHO_ID, msgModel.getWho());
		values.put(KEY_DISPLAY_NAME, msgModel.getDisplayName());
		values.put(DIRECTION, msgModel.getDirection());
		values.put(GROUP_USER_FROM, msgModel.getGroupFriendId());
		int id = (int) getDb().insert(TABLE_NAME_MESSAGE, null, values);      
		return id;
	}
	
	/**
	 * Points the user's row at a message _id; 0 hides the user from setUpChatList() and
	 * getPastChats(). Returns the number of rows updated, 0 when the user is unknown.
	 */
	public synchronized int updateLastMessageId(int last_message_id, String userId)
	{
		ContentValues value = new ContentValues();
		value.put(KEY_LAST_MESSAGE, last_message_id);
		String selection = KEY_ID + " = ?";
		String[] selectionArgs = { userId };
		int result = getDb().update(TABLE_NAME_USER, value, selection, selectionArgs);
		return result;
	}


	/**
	 * Updates the row with this id, inserting when none matched, and returns the update count or
	 * the new row id (-1 on failure). last_message is not among the values, so an update keeps it
	 * and an insert leaves it NULL; NULL != 0 is not true in SQL, so a new user stays out of
	 * setUpChatList() and getPastChats() until updateLastMessageId() sets it.
	 */
	public synchronized int insertOrUpdateUser(UserDetail userDetail) {
		ContentValues value = new ContentValues();
		value.put(KEY_ID, userDetail.getUserId());
		value.put(KEY_NAME, userDetail.getName());
		value.put(KEY_IMAGE, userDetail.getImage());
		value.put(KEY_PHONE_NO, userDetail.getPhoneNo());
		value.put(KEY_PHONE_CODE, userDetail.getPhoneCode());
		value.put(KEY_EMAIL, userDetail.getEmail());
		value.put(KEY_STATUS, userDetail.getStatus());
		value.put(KEY_IS_GROUP, userDetail.isGroup()?1:0);
		value.put(MUTED, userDetail.getMuted());
		String selection = KEY_ID + "= ? ";
		String[] selectionArgs = { userDetail.getUserId() };
		int updatedRows = getDb().update(TABLE_NAME_USER, value, selection, selectionArgs);
		if (Ring.DEBUGGING)
		Ring.debug(TAG, "insertOrUpdateUser", "updated rows: "+updatedRows);
		if (Ring.DEBUGGING)
		Ring.debug(TAG, "insertOrUpdateUser", "displayname: "+userDetail.getName());
		if (updatedRows == 0) {
			updatedRows = (int) getDb().insert(TABLE_NAME_USER, null, value);
			// A newly inserted group also gets an empty chat list row, so it is listed before any
			// message arrives.
			if(updatedRows>0 && userDetail.isGroup()){
				insertOrUpdateChatListItem(userDetail);
			}
		}
		return updatedRows;
	}

	 /**
	  * Upserts one member keyed by the (user, group) pair and returns the update count or the new
	  * row id.
	  */
	 public synchronized int insertUpdateGroupMember(UserDetail user)
     {
           ContentValues value = new ContentValues();

           value.put(KEY_GROUP_ID, user.getGroupID());
           value.put(KEY_USER_ID,  user.getUserId());
           value.put(KEY_NAME,     user.getName());
           value.put(KEY_PHONE_NO, user.getPhoneNo());
           value.put(KEY_PHONE_CODE, user.getPhoneCode());
           value.put(KEY_IMAGE,  user.getImage());
           value.put(KEY_STATUS, user.getStatus());

           String selection = KEY_USER_ID + "= ? and " + KEY_GROUP_ID + "= ?";
           String[] selectionArgs = { "" + user.getUserId(), "" + user.getGroupID() };
           int updatedUsers = getDb().update(TABLE_GROUP_USER_LIST, value, selection, selectionArgs);

         if (updatedUsers == 0)
                {
                     updatedUsers = (int) getDb().insert(TABLE_GROUP_USER_LIST, null, value);
                }

           return updatedUsers;
     }

      /**
       * Returns the group_master row as a UserDetail with the group flag set, or null when the
       * group is unknown; last_message is read as text into lastMessage, not into messageId.
       */
      public synchronized UserDetail getGroupDetail(String groupId)
      {

         UserDetail detail = null;
      // Opens through this instance only when the shared connection is missing or closed; getDb()
      // would reopen it anyway.
      if (db == null || (db!=null && !db.isOpen()))
      {
            openDatabase();
      }
      Cursor c = getDb().query(TABLE_GROUP_MASTER,
                                  new String[] {KEY_GROUP_ID, KEY_GROUP_NAME, KEY_GROUP_IMAGE,
                                  KEY_GROUP_ADMIN_ID, KEY_LAST_MESSAGE},
                                  KEY_GROUP_ID + "= ?",
                                  new String[] { "" + groupId }, null, null, null);

         if (c != null)
              {
                    if (c.moveToFirst())
                         {
                               detail = new UserDetail();
                               detail.setUserId(c.getString(0));
                               detail.setName(c.getString(1));
                               detail.setImage(c.getString(2));
                               detail.setAdminId(c.getString(3));
                               detail.setLastMessage(c.getString(4));
                               detail.setIsGroup(true);
                          }
                    c.close();
               }
		return detail;
      }

      /**
       * Inserts a group not yet in group_master, with the current time in milliseconds as
       * created_time, or otherwise updates name, image, admin and status. Returns the new row id
       * (-1 on failure) or the number of rows updated.
       */
      public synchronized int insertOrUpdateGroup(UserDetail user)
      {
            int id = -1;

            ContentValues values = new ContentValues();
            values.put(KEY_GROUP_NAME, user.getName());
            values.put(KEY_GROUP_IMAGE, user.getImage());
            values.put(KEY_GROUP_ADMIN_ID, user.getAdminID());
            values.put(KEY_STATUS, "tap to get group detail");
            if(getGroupDetail(user.getUserId())==null)
            {
                  values.put(KEY_GROUP_ID, user.getUserId());
                  values.put(CREATED_TIME, System.currentTimeMillis());
                  id = (int) getDb().insert(TABLE_GROUP_MASTER, null, values);
            }
            else
            {
                  id = getDb().update(TABLE_GROUP_MASTER, values,  KEY_GROUP_ID + "= ?", new String[] { "" + user.getUserId() });
            }
            return id;
      }

      /**
       * Appends every stored group to the caller's list, so existing entries are kept. Groups with
       * a non-zero last message id get last message fields and counterpart from setUserMessage(),
       * which searches messages with who 1 because the group flag is set first.
       */
      public synchronized void addAllGroups(List<UserDetail> list)
      {
         Cursor cursor = getDb().query(TABLE_GROUP_MASTER,
                                         new String[] {KEY_GROUP_ID, KEY_GROUP_NAME, KEY_GROUP_IMAGE, KEY_GROUP_ADMIN_ID,
                                         KEY_LAST_MESSAGE}, null, null, null, null, null);

         if (cursor != null)
              {
                    if (cursor.moveToFirst())
                       {
                            do
                             {
                                    UserDetail detail = new UserDetail();
                                    detail.setUserId(cursor.getString(0));
                                    detail.setName(cursor.getString(1));
                                    detail.setImage(cursor.getString(2));
                                    detail.setAdminId(cursor.getString(3));
                                    detail.setMessageId(cursor.getInt(4));
                                    detail.setIsGroup(true);

                                 if (detail.getMessageId() != 0)
                                  {
                                        setUserMessage(detail);
                                  }
                               list.add(detail);
                             }
                            while (cursor.moveToNext());
                         }
              }
      }


       /**
        * Returns the members of one group; the distinct query collapses rows whose selected
        * columns are all equal, and each member is marked as not a group.
        */
       public synchronized ArrayList<UserDetail> getGroupMembers(String groupid)
       {
            ArrayList<UserDetail> arrayList = new ArrayList<UserDetail>();
            String[] cols = { KEY_GROUP_ID, KEY_USER_ID, KEY_NAME, KEY_PHONE_NO, KEY_PHONE_CODE, KEY_IMAGE, KEY_STATUS };

        Cursor cursor =   getDb().query(true, TABLE_GROUP_USER_LIST, cols,
                                    KEY_GROUP_ID + "= ?", new String[] { "" + groupid }, null, null, null, null, null);

         if (cursor != null)
            {
                 if (cursor.moveToFirst())
                 {
                      do
                        {

                            UserDetail detail = new UserDetail();
                            detail.setIsGroup(false);
                            detail.setUserId(cursor.getString(1));
                            detail.setName(cursor.getString(2));
                            detail.setPhoneNo(cursor.getString(3));
                            detail.setPhoneCode(cursor.getString(4));
                            detail.setImage(cursor.getString(5));
                            detail.setStatus(cursor.getString(6));
                            arrayList.add(detail);
                        }
                       while (cursor.moveToNext());
                 }
        }
         return arrayList;
    }

      /**
       * Removes one member from one group; no other table is touched.
       */
      public synchronized void deleteUserFromGroup(String userId,  String groupid)
      {
            getDb().delete(TABLE_GROUP_USER_LIST, KEY_GROUP_ID + " = ? and "  + KEY_USER_ID + " = ?",
                      new String[] { "" + groupid, "" + userId });
      }

      /**
       * Removes every member row of the group.
       */
      public synchronized void deleteAllGroupUsers(String groupid)
      {
            if (db == null || !db.isOpen())
            openDatabase();

            getDb().delete(TABLE_GROUP_USER_LIST, KEY_GROUP_ID + "= ?", new String[] { "" + groupid });
      }

      /**
       * Removes the group's master row, its members and its group messages (who 1) naming the
       * group on either side; the group's i_user row and chat list row remain.
       */
      public synchronized void deleteGroupAndMembers(String groupid)
      {
            getDb().delete(TABLE_GROUP_MASTER, KEY_GROUP_ID + "= ?", new String[] { "" + groupid });
            deleteAllGroupUsers(groupid);
            getDb().delete(TABLE_NAME_MESSAGE, "((" + KEY_FRIEND_ID + "= ?) OR (" + KEY_USER_ID + "= ?"
                            + ")) AND " + KEY_WHO_ID + "=" + 1, new String[] { "" + groupid, "" + groupid });

      }

	/**
	 * Returns the new row id; insert() gives -1 when it fails, for example on a text already
	 * stored, and 0 remains only if an exception escapes insert().
	 */
	public synchronized int insertStatus(String status) {
		int status_id = 0;
		openDatabase();
		ContentValues cv = new ContentValues();
		cv.put(KEY_STATUS_TEXT, status);
		try {
			status_id = (int) getDb().insert(TABLE_STATUS, null, cv);
		} catch (Exception ex) {

		}
		close();
		return status_id;
	}

	/**
	 * Returns the number of rows deleted, 0 when none matched or an exception was swallowed.
	 */
	public synchronized int deleteStatus(String status) {
		int status_id = 0;
		openDatabase();
		try {
			status_id = getDb().delete(TABLE_STATUS, KEY_STATUS_TEXT + "=?", new String[] { "" + status });
		} catch (Exception ex) {
		}
		close();
		return status_id;
	}

	/**
	 * Returns saved status texts in _id order, oldest first; an exception is swallowed and
	 * whatever was collected so far is returned.
	 */
	public synchronized ArrayList<String> getStatusList() {
		ArrayList<String> status = new ArrayList<String>();
		openDatabase();
		try {
			Cursor c = getDb().query(TABLE_STATUS, new String[] { KEY_STATUS_TEXT }, null, null, null, null,
					KEY_ID);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						status.add(c.getString(0));
					} while (c.moveToNext());
				}
			}
			c.close();
		} catch (Exception ex) {

		}
		close();
		return status;
	}

	/**
	 * Returns every sticker, newest timestamp text first; the empty projection selects all
	 * columns, so indexes 0 to 4 follow the table's order _id, image, ext, category, timestamp.
	 */
	public synchronized List<StickerItem> getAllDetails() {
		List<StickerItem> infos = new ArrayList<StickerItem>();
		openDatabase();
		Cursor cursor = getDb().query(TABLE_NAME, new String[] {}, null, null, null, null, TIMESTAMP + " DESC ");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					StickerItem stickerItem = new StickerItem();
					stickerItem.setId(cursor.getString(0));
					stickerItem.setImage(cursor.getString(1));
					stickerItem.setExtension(cursor.getString(2));
					stickerItem.setCategory(cursor.getString(3));
					stickerItem.setTime(cursor.getString(4));
					infos.add(stickerItem);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null)
			cursor.close();
		close();
		return infos;
	}

	/**
	 * Adds one sticker row; since _id is not unique, a second call with the same id adds another
	 * row, and insert errors are swallowed.
	 */
	public synchronized void insertInTable(StickerItem stickerItem) {
		openDatabase();
		ContentValues value = new ContentValues();
		value.put(KEY_ID, stickerItem.getId());
		value.put(IMAGE, stickerItem.getImage());
		value.put(EXT, stickerItem.getExtension());
		value.put(CATEGORY, stickerItem.getCategory());
		value.put(TIMESTAMP, stickerItem.getTime());
		try {
			getDb().insert(TABLE_NAME, null, value);
		} catch (Exception e) {

		}
		// The shared connection stays open, as other instances' threads may be using it.
		close();
	}

	/**
	 * Looks a sticker up by file name without its extension and returns its id, image and
	 * extension, or null when no row matches.
	 */
	public synchronized StickerItem getStickerDetail(String item) {
		openDatabase();
		String[] cols = { KEY_ID, IMAGE, EXT, CATEGORY, TIMESTAMP };
		// Only the part before the first dot is compared: "smile.png" and "smile.2x.png" both
		// search for "smile", and a name without a dot is used whole.
		Cursor c = getDb().query(TABLE_NAME, cols, IMAGE + "= ?", new String[] { item.split("\\.")[0] }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				StickerItem detailModel = new StickerItem();
				detailModel.setId("" + c.getInt(0));
				detailModel.setImage(c.getString(1));
				detailModel.setExtension(c.getString(2));

				return detailModel;
			}
		}
		return null;
	}

	/**
	 * Reports whether any sticker row has an _id equal to the given value; the query is run twice
	 * and the second cursor's count decides the result.
	 */
	public synchronized boolean isImagePresent(String value) {
		String GET_ID = "SELECT " + KEY_ID + " FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = ?";
		String[] args = { "" + value };

		this.openDatabase();

		Cursor mCur = null;
		if (getDb().rawQuery(GET_ID, args) != null)
			mCur = getDb().rawQuery(GET_ID, args);

		if (mCur.getCount() > 0) {
			mCur.close();
			// The shared connection stays open on both paths, as in insertInTable().
			close();
			return true;
		} else {
			close();
			return false;
		}
	}
}
