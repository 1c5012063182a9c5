/*
 * Reads messages from an older local SQLite database and turns each row into a MessageModel for
 * the newer DBAdapter store. The oldMessageStruct class classifies each old row as text, image,
 * location or sticker by its text and content fields and rewrites the body to match. For every
 * message, syncNewChat ensures a user record exists for the thread, then inserts the message and
 * records it as the thread's last message. open and close share a counter, so the connection is
 * closed only when the last opener closes it.
 */
package rs.vallerel.orionring2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import rs.vallerel.orionring2.models.MessageModel;
import rs.vallerel.orionring2.models.UserDetail;
import rs.vallerel.orionring2.proprietary.Ring;
import rs.vallerel.orionring2.proprietary.RingUtils;
import rs.vallerel.orionring2.proprietary.UserPreferences;

/**
 * Old message store. syncNewChat reads it once, migrates every message into DBAdapter, and then
 * deletes the database and, once their media is copied, its media folders.
 */
public class MessagesDB  extends SQLiteOpenHelper  {

    private static final String TAG = "MessagesDB";
    /**
     * Kept so syncNewChat can delete the database by name.
     */
    Context context;

    public static final File DATABASE_FILE_PATH = Environment.getExternalStorageDirectory();
    public static final String DATABASE_NAME = "ringMessages";
    public final static int VERSION = 1;

    public final static String VERSION_UPDATE = "version";
    public static final String MESSAGE_TABLE = "Messages";
    public static final String ID_LINPHONE = "IdLinphone";

    final public static String ID_MSG = "Id";
    //column names for message table
    final public static String  TIMESTAMP_MSG = "Ts";
    final public static String  FROM = "FromNum";
    final public static String  TO ="ToNum";
    final public static String  CATEGORY ="Category";
    final public static String   TYPE = "Type";
    final public static String   THREAD = "Thread";
    final public static String  DIRECTION = "Direction";
    final public static String   STATUS ="Status";
    final public static String   DELIVERED = "Delivered";
    final public static String   READ ="Read";
    final public static String   TEXT ="TextMsg";
    final public static String   CONTENT ="Content";

    public static String ourUsername;

    private SQLiteDatabase sqlDB;
    /**
     * The single instance handed out by databaseInstance. The constructor is public as well, and
     * any other instance has its own connection and counter.
     */
    private static MessagesDB database;

    /**
     * Creates the shared instance on first call and keeps the first Context it was given; later
     * Context arguments are ignored.
     */
    public static MessagesDB databaseInstance(Context context) {
        if (database == null) {
            database = new MessagesDB(context);
        }
        return database;
    }

    public MessagesDB(Context context) {
        // Unlike ContactsDB, this path inserts File.separator, so the file lands inside
        // Ring.path_db.
        super(context, Ring.path_db + File.separator + DATABASE_NAME, null, VERSION );
        this.context = context;
        ourUsername = UserPreferences.getUsername();
    }

    /**
     * Makes sure the Ring.path_db folder exists, retrying mkdirs once, and then creates the table
     * whatever the second attempt returned.
     */
    public void onCreate(SQLiteDatabase db) {
        File dir = new File(Ring.path_db);

        if(!dir.exists()) {
            boolean flag = dir.mkdirs();

            if(!flag) {
                // mkdirs failed, try once more
                flag = dir.mkdirs();
            }
        }

        CreateDB(db);

        if (Ring.DEBUGGING) Ring.debug("Database", "OnCreate");
    }

    /**
     * VERSION is 1 and this method only logs, so no schema migration exists.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Ring.DEBUGGING)
            Ring.debug("RingDB", "newVersion " + newVersion );

    }

    /**
     * "if not exists" makes repeated calls harmless. Of these columns, getChatMessages reads only
     * Ts, Thread, Direction, TextMsg and Content.
     */
    public void CreateDB(SQLiteDatabase db) {
        // create new table
        String  viewMessages = "create table if not exists "+MESSAGE_TABLE+"("+ID_MSG+" integer primary key autoincrement not null, "+TIMESTAMP_MSG+" integer, "+FROM+" text, "+
                TO+" text, "+ CATEGORY+" text, "+TYPE+" integer, "+THREAD+" text, "+DIRECTION+" integer, "+ STATUS+" integer, "+DELIVERED+" integer, "+READ+" integer, "+TEXT+" text, "+CONTENT+
                " text, "+ID_LINPHONE+" integer);";
        db.execSQL(viewMessages);

    }

    /**
     * Raises the counter only when the connection is open. An SQLException is logged in debug
     * builds and rethrown, so every successful open must be balanced by exactly one close.
     */
    public boolean open() throws SQLException {
        try {
            sqlDB = this.getWritableDatabase();
            if (sqlDB.isOpen()){
                mOpenCounter++;
            }
            return sqlDB.isOpen();
        }
        catch (SQLException e) {
            if (Ring.DEBUGGING)
                Ring.debug("RingDb","open", e.getMessage()) ;
            throw e;
        }
    }
    /**
     * Number of successful open calls not yet matched by close.
     */
    private int mOpenCounter;

    @Override
    public void close() throws SQLException {
        mOpenCounter--;
        if(mOpenCounter == 0) {
            // Closing database
            sqlDB.close();
        }
    }

    /**
     * Returns true when a read-only open succeeds; a missing or unreadable file raises
     * SQLiteException, leaves db null and gives false. A connection that did open is closed at
     * once.
     */
    public boolean databaseExist() {
        SQLiteDatabase db = null;

        try{
            String myPath = Ring.path_db + File.separator + DATABASE_NAME;

            db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            if(db != null){
                db.close();
            }

        }catch(SQLiteException e){
        }

        return db != null ? true : false;
    }

    /**
     * Messages are loaded before the old folders or the database are touched; the database is
     * deleted only after every message has been written to DBAdapter.
     */
    public void syncNewChat() {
        ArrayList<oldMessageStruct> messageList = getChatMessages();

        File inbox = new File(Environment.getExternalStorageDirectory() + "/Ring+/Media/MMS/inbox/");
        File sent = new File(Environment.getExternalStorageDirectory() + "/Ring+/Media/MMS/sent/");
        File basic = new File(Environment.getExternalStorageDirectory() + "/Ring+/Media/");
        File thumb = new File(Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images/.thumb");
        File newfolder = new File(Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images");
        // Created up front so the target folder exists even when there is nothing to copy.
        newfolder.mkdirs();
        // Media has to be copied into "Ring+ Images" before Media is deleted, because image
        // messages are rewritten to point there. When a folder that exists fails to copy, Media
        // stays.
        boolean copied = true;
        try {
            copyDirectory(inbox, newfolder);
        } catch (IOException e) {
            // A missing inbox folder reaches the file branch of copyDirectory and throws
            // FileNotFoundException; that counts as success here because there was nothing to
            // copy.
            copied = !inbox.exists();
        }
        try {
            copyDirectory(sent, newfolder);
        } catch (IOException e) {
            // The && keeps an earlier inbox failure from being overwritten by a successful sent
            // copy.
            copied = copied && !sent.exists();
        }
        if (copied) {
            DeleteRecursive(basic);
        }
        // The thumbnail folder is removed whether or not the copy worked.
        DeleteRecursive(thumb);

        if (Ring.DEBUGGING) Ring.debug(TAG, "message count: " + messageList.size());

        for (oldMessageStruct message : messageList) {
            // A fresh adapter is opened and closed around each operation. When no user exists for
            // the thread, a placeholder is made whose id, phone number and name are the thread
            // value and whose status is the normalized number.
            DBAdapter ourDB = new DBAdapter(Ring.getApplicationContext());
            ourDB.openDatabase();
            UserDetail profileDetails = ourDB.getUserDetail(message.thread);
            ourDB.close();

            if (profileDetails == null) {
                profileDetails = new UserDetail();
                profileDetails.setUserId(message.thread);
                profileDetails.setImage("");
                profileDetails.setStatus(RingUtils.getNumberInternational(message.thread));
                profileDetails.setPhoneNo(message.thread);
                profileDetails.setPhoneCode("");
                profileDetails.setName(message.thread);
                ourDB.openDatabase();
                ourDB.insertOrUpdateUser(profileDetails);
                ourDB.close();
            }

            ourDB.openDatabase();
            // Rows arrive in Id order, so the last message migrated for each thread ends up as
            // that thread's last message id.
            ourDB.updateLastMessageId(ourDB.insertMessage(message.getNewMessage()), message.thread);
            ourDB.close();
        }

        if(Ring.DEBUGGING) Ring.debug(TAG, "delete db");
        // Closed directly rather than through close(), so the open counter is left untouched
        // before the file is deleted.
        if(sqlDB != null && sqlDB.isOpen()) {
            sqlDB.close();
        }
        // deleteDatabase removes the database named DATABASE_NAME from the app's database
        // directory; the folder with the same name under external storage at Ring.path_ring is
        // then deleted recursively.
        this.context.deleteDatabase(DATABASE_NAME);
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + Ring.path_ring + File.separator + DATABASE_NAME);
        DeleteRecursive(dir);
    }


    /**
     * Column indexes 0 to 4 follow the order of the columns array, so reordering that array means
     * changing the getLong, getString and getInt indexes too.
     */
    private ArrayList<oldMessageStruct> getChatMessages() {
        ArrayList<oldMessageStruct> messageList = new ArrayList<oldMessageStruct>();


        String[] columns = new String[] {
                TIMESTAMP_MSG,
                THREAD,
                DIRECTION,
                TEXT,
                CONTENT,
        };

        open();
        Cursor cur = sqlDB.query(MESSAGE_TABLE, columns, null, null, null, null, ID_MSG);
        if (cur != null) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {

                long timestamp = cur.getLong(0);
                String thread  = cur.getString(1);
                int direction = cur.getInt(2);
                String text = cur.getString(3);
                String content = cur.getString(4);

                oldMessageStruct newMessage = new oldMessageStruct(thread, direction, text, content, timestamp);
                messageList.add(newMessage);

                cur.moveToNext();
            }
            cur.close();
        }
        close();
        return messageList;
    }

    private static class oldMessageStruct {

        /**
         * Returned by getType when both text and content are null; convertMessageBody then returns
         * null.
         */
        public static int ERROR = -1;

        public String thread;
        public String text;
        public String content;
        public int direction;
        public long timestamp;

        public oldMessageStruct(String _thread, int _direction, String _text, String _content, long _timestamp) {
            this.thread = _thread;
            this.direction = _direction;
            this.text = _text;
            this.content = _content;
            this.timestamp = _timestamp;
        }

        // 1 = text, 2 = image, 4 = location, 5 = sticker
        public int getType() {
            // Text takes priority: a row holding both text and content is classified by its text
            // alone.
            if (this.text != null) {
                if (text.startsWith("Location:")) {
                    return 4;
                } else {
                    return 1;
                }
            } else if (this.content != null) {
                if (this.content.startsWith("http://")) {
                    return 5;
                } else {
                    return 2;
                }
            } else {
                return ERROR;
            }
        }

        /**
         * The timestamp is treated as epoch milliseconds and formatted in the device's default
         * time zone; 0 gives "1970-01-01 00:00:00" on a UTC device.
         */
        public String getTimeInFormat() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.timestamp);
            return dateFormat.format(cal.getTime());
        }

        public String convertMessageBody() {
            File dir;
            switch (getType()) {
                case 1:
                    return this.text;
                case 2:
                    // The substring keeps the slash: content "a/b/pic.jpg" gives "/pic.jpg", so
                    // the result has two slashes between the folder and the file name.
                    String fileName = this.content.substring(this.content.lastIndexOf("/")); // content ends with /filename
                    return Environment.getExternalStorageDirectory() + "/Ring+/Ring+ Images/" + fileName;
                case 5:
                    File stickersDir = new File(Ring.path_assets_stickers);
                    String[] dirsList = stickersDir.list(); // sticker directories

                    for (String directory : dirsList) { // look for the sticker in each sticker directory
                        dir = new File(Ring.path_assets_stickers + directory);
                        if (dir.exists()) {
                            String[] fileList = dir.list(); // files inside the sticker directory
                            for (String file : fileList) {
                                if (file.equals(this.content.split("=")[1])) {
                                    // path of the sticker inside the sticker assets
                                    return Ring.path_assets_stickers + directory + "/" + this.content.split("=")[1];
                                }
                            }
                        }
                    }

                    return this.content.split("=")[1];
                case 4: // for a location, take the coordinates
                    // "Location:44.8,20.4" yields "44.8,20.4"; only the part between the first and
                    // second colon is kept.
                    return this.text.split(":")[1];
                default:
                    return null;
            }

        }

        /**
         * Direction 0 makes our username the friend id and the thread the user id; any other
         * direction swaps them. Every migrated message gets the same who value, 0, and the same
         * status, 8.
         */
        public MessageModel getNewMessage() {
            MessageModel newMessageModel = new MessageModel();
            newMessageModel.setMessageType(this.getType());
            newMessageModel.setMessage(this.convertMessageBody());

            if (this.direction == 0) {
                newMessageModel.setFriendId(UserPreferences.getUsername());
                newMessageModel.setUserID(this.thread);
            } else {
                newMessageModel.setFriendId(this.thread);
                newMessageModel.setUserID(UserPreferences.getUsername());
            }
            newMessageModel.setTime(this.getTimeInFormat());

            newMessageModel.setWho(0);
            newMessageModel.setMessageStatus(8);
            return newMessageModel;
        }

    }

    /**
     * Children are removed first because File.delete removes only empty directories; a path that
     * does not exist falls through to delete, which returns false without an error.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Mirrors the source tree into dstPath, overwriting files that are already there. A source
     * that does not exist is treated as a file and throws FileNotFoundException, and the first
     * IOException stops the rest of the copy.
     */
    public void copyDirectory(File srcPath, File dstPath) throws IOException {
        if (srcPath.isDirectory()) {
            if (!dstPath.exists() && !dstPath.mkdirs()) {
                throw new IOException("Cannot create dir " + dstPath.getAbsolutePath());
            }
            String[] files = srcPath.list();
            for (int i = 0; i < files.length; i++) {
                copyDirectory(new File(srcPath, files[i]), new File(dstPath, files[i]));
            }

        } else {
            File parentFile = dstPath.getParentFile();
            if(parentFile != null && !parentFile.exists()) {
                boolean mkdirs = parentFile.mkdirs();
                if(!mkdirs) {
                    throw new IOException("Cannot create dir " + parentFile.getAbsolutePath());
                }
            }

            InputStream in;
            OutputStream out;
            byte[] buf;
            int len;

            in = new FileInputStream(srcPath);
            out = new FileOutputStream(dstPath);
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            buf = new byte[1024];
            len = 0;

            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

        }
    }

}
