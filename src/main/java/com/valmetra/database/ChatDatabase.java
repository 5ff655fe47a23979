/*
 * Keeps a local SQLite store of chat messages, peer user profiles, friends and blocked users,
 * built on SQLiteOpenHelper. Incoming and outgoing messages are written through saveMessage or
 * insertMessage, keyed by the peer's user id. The conversation lists join tb_users with
 * tb_messages so that there is one row per user. Each of those rows is then filled in with a
 * second query for that user's newest message. Every public method opens its own database handle
 * and closes it before returning, so no connection or cursor is kept between calls.
 */
package com.valmetra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valmetra.model.ChatMessage;
import com.valmetra.model.MessageEnvelope;
import com.valmetra.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatDatabase extends SQLiteOpenHelper
{
    Context context;

    /**
     * The file name and schema version are fixed here; raising the version number runs onUpgrade,
     * which drops and recreates every table.
     */
    public ChatDatabase(Context context)
    {
        super(context, "livetalk.db", null, 3);

        this.context = context;
    }

    /**
     * Counts messages across all peers whose status column holds 1, the value that
     * markMessagesRead and markAllMessagesRead reset to 0.
     */
    public int getUnreadCount() {
        int count = 0;

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM tb_messages WHERE fd_status = 1;", null);
        if (c.moveToNext()) {
            count = c.getInt(0);
        }
        db.close();

        if (c != null) {
            c.close();
        }
        return count;
    }

    /**
     * The status is stored as the enum's ordinal, and readers map it back through values()[n], so
     * reordering MessageStatus constants changes the meaning of rows already saved.
     */
    public int saveMessage(ChatMessage msg) {
        int msgId = insertMessage(msg.user, msg.type, msg.sent, msg.content, msg.status.ordinal());
        return msgId;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert narrowed to int; Android returns -1 there
     * when the insert fails, so callers get -1 in that case.
     */
    public int insertMessage(User user, int is_image, boolean is_sent, String msg, int status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_peer_user_id", user.uid);
        values.put("fd_is_sent", is_sent ? 1 : 0);
        values.put("fd_message", msg);
        values.put("fd_is_image", is_image);
        // The timestamp is the insertion moment in the device's default time zone, written as text
        // in the pattern shown; the locale only affects formatting symbols, not the zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        Date date = new Date();
        values.put("fd_time", format.format(date));
        values.put("fd_status", status);
        // New rows start as untranslated; updateTranslatedMessage is the only method here that
        // sets this flag to 1.
        values.put("fd_translate", 0);
        int msgId = (int)db.insert("tb_messages", null, values);
        db.close();
        return msgId;
    }

    /**
     * Pages through the conversations, with one envelope for each user who has a row in
     * tb_friends. Each envelope carries that user's profile and newest message. from is the number
     * of rows to skip and max is the page size: from = 20 and max = 10 returns the 21st to 30th
     * friends.
     */
    public ArrayList<MessageEnvelope> loadConversations(int from, int max)
    {
        ArrayList<MessageEnvelope> result = new ArrayList<MessageEnvelope>();

        SQLiteDatabase db = getWritableDatabase();

        // The inner JOIN on tb_friends keeps only users with a friend row, and the LEFT JOIN keeps
        // friends who have no messages. MAX(tb_messages.fd_id) then picks the newest message id
        // per user, because ids only grow.
        String sql = "SELECT MAX(tb_messages.fd_id) AS message_id, tb_users.fd_id AS user_id, tb_users.fd_nickname AS user_nickname, tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, tb_users.fd_longitude AS user_longitude, tb_users.flag AS user_longitude, tb_users.country AS user_longitude " +
                "FROM tb_users " +
                "Left JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id " +
                "JOIN tb_friends ON tb_users.fd_id = tb_friends.fd_user_id ";
        // Ordering by the friend row id descending lists the most recently added friends first;
        // the page bounds are appended straight into the SQL text.
        sql = sql + "GROUP BY tb_users.fd_id ORDER BY tb_friends.fd_id desc LIMIT  " + max + " OFFSET " + from + "; ";

        Cursor c = db.rawQuery(sql, null);
        while(c.moveToNext())
        {
            MessageEnvelope envelope = new MessageEnvelope();
            ChatMessage msg = new ChatMessage();

            int msgId = c.getInt(0);

            User user = new User();
            user.uid = c.getInt(1);
            user.nickname = c.getString(2);
            user.sex = c.getInt(3);
            user.birth = c.getInt(4);
            user.profileImage = c.getString(5);
            user.latitude = c.getFloat(6);
            user.longitude = c.getFloat(7);
            user.flag = c.getString(8);
            user.country = c.getString(9);

            msg.user = user;
            msg.id = msgId;

            // The second query fetches the full message by the id found above; when no row
            // matches, the message keeps only its user and id, with the other fields left at their
            // defaults.
            if (msgId >= 0)
            {
                String sql2 = "SELECT fd_is_sent, fd_message, fd_is_image, fd_time, fd_status FROM tb_messages WHERE fd_id = " + msgId;
                Cursor c2 = db.rawQuery(sql2, null);
                if (c2.moveToNext())
                {
                    msg.sent = c2.getInt(0) == 1;
                    msg.content = c2.getString(1);
                    msg.type = c2.getInt(2);
                    msg.time = c2.getString(3);
                    // A stored status outside the enum's range would throw
                    // ArrayIndexOutOfBoundsException here.
                    msg.status = ChatMessage.MessageStatus.values()[c2.getInt(4)];
                }
                c2.close();
            }

            envelope.message = msg;

            result.add(envelope);
        }

        db.close();

        if (c != null)
            c.close();

        return result;
    }

    /**
     * Builds the list for the recent-chats screen, with one envelope per user in tb_users. Each
     * envelope holds that user's newest message and the count of that user's status-1 messages.
     * The flag only chooses whether tb_friends is also left-joined; both branches return every
     * user row.
     */
    public ArrayList<MessageEnvelope> loadRecentChats(boolean for_friends)
    {
        ArrayList<MessageEnvelope> result = new ArrayList<MessageEnvelope>();

        SQLiteDatabase db = getWritableDatabase();

        String sql = "";
        if (for_friends) {
            sql = "SELECT MAX(tb_messages.fd_id) AS message_id, tb_users.fd_id AS user_id, tb_users.fd_nickname AS user_nickname, tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, tb_users.fd_longitude AS user_longitude, tb_users.flag AS user_longitude, tb_users.country AS user_longitude, (SELECT COUNT(*) AS unread_number FROM tb_messages WHERE tb_messages.fd_peer_user_id = tb_users.fd_id AND tb_messages.fd_status = 1) " +
                  "FROM tb_users " +
                  "Left JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id " +
            "Left JOIN tb_friends ON tb_users.fd_id = tb_friends.fd_user_id ";
        } else {
            sql = "SELECT MAX(tb_messages.fd_id) AS message_id, tb_users.fd_id AS user_id, tb_users.fd_nickname AS user_nickname, tb_users.fd_sex AS user_sex, tb_users.fd_birth AS user_age, tb_users.fd_profile_image AS profile_image, tb_users.fd_latitude AS user_latitude, tb_users.fd_longitude AS user_longitude, tb_users.flag AS user_longitude, tb_users.country AS user_longitude, (SELECT COUNT(*) AS unread_number FROM tb_messages WHERE tb_messages.fd_peer_user_id = tb_users.fd_id AND tb_messages.fd_status = 1) " +
                  "FROM tb_users " +
                  "Left JOIN tb_messages ON tb_messages.fd_peer_user_id = tb_users.fd_id ";
        }
        // The expression fd_id <> 0 is 0 for user id 0 and 1 for everyone else, so user 0 sorts
        // first. SQLite takes the bare tb_messages.fd_id from the row that holds the MAX, so the
        // rest are ordered newest conversation first.
        sql = sql + "GROUP BY tb_users.fd_id ORDER BY tb_users.fd_id <> 0, tb_messages.fd_id desc;";

        Cursor c = db.rawQuery(sql, null);
        while(c.moveToNext())
        {
            MessageEnvelope envelope = new MessageEnvelope();
            ChatMessage msg = new ChatMessage();

            int msgId = c.getInt(0);

            User user = new User();
            user.uid = c.getInt(1);
            user.nickname = c.getString(2);
            user.sex = c.getInt(3);
            user.birth = c.getInt(4);
            user.profileImage = c.getString(5);
            user.latitude = c.getFloat(6);
            user.longitude = c.getFloat(7);
            user.flag = c.getString(8);
            user.country = c.getString(9);

            msg.user = user;
            msg.id = msgId;

            // Column 10 is the unread-message count from the subquery.
            envelope.unreadCount = c.getInt(10);

            if (msgId >= 0)
            {
                String sql2 = "SELECT fd_is_sent, fd_message, fd_is_image, fd_time, fd_status FROM tb_messages WHERE fd_id = " + msgId;
                Cursor c2 = db.rawQuery(sql2, null);
                if (c2.moveToNext())
                {
                    msg.sent = c2.getInt(0) == 1;
                    msg.content = c2.getString(1);
                    msg.type = c2.getInt(2);
                    msg.time = c2.getString(3);
                    msg.status = ChatMessage.MessageStatus.values()[c2.getInt(4)];
                }
                c2.close();
            }

            envelope.message = msg;

            result.add(envelope);
        }

        db.close();

        if (c != null)
            c.close();

        return result;
    }

    /**
     * Overwrites the original text with the translation. fd_translate = 1 is what
     * getMessagesByUser reads back as translated.
     */
    public void updateTranslatedMessage(int msgId, String result)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_message", result);
        values.put("fd_translate", 1);
        // Matches on the primary key, so at most one row changes; an unknown id updates nothing
        // and raises no error.
        db.update("tb_messages", values, "fd_id=?", new String[]{String.valueOf(msgId)});
        db.close();
    }

    /**
     * Inserts the user or updates them. A first query on a readable handle checks whether the id
     * exists; the write then goes through a separate writable handle. The two steps do not share a
     * transaction. It returns true in every path, even when the insert or update does not take
     * effect.
     */
    public boolean saveUser(User user)
    {
        SQLiteDatabase db_r;
        db_r = getReadableDatabase();
        String sql_r = "SELECT * FROM tb_users WHERE fd_id = " + user.uid;
        Cursor c = db_r.rawQuery(sql_r, null);
        boolean saved = false;
        if (c.moveToNext())
            saved = true;
        db_r.close();
        if (c != null)
            c.close();

        SQLiteDatabase db = getWritableDatabase();
        if (saved)
        {
            ContentValues values = new ContentValues();
            values.put("fd_nickname", user.nickname);
            values.put("fd_sex", user.sex);
            values.put("fd_birth", user.birth);
            values.put("fd_profile_image", user.profileImage);
            values.put("fd_latitude", user.latitude);
            values.put("fd_longitude", user.longitude);
            values.put("flag", user.flag);
            values.put("country", user.country);
            db.update("tb_users", values, "fd_id=?", new String[]{String.valueOf(user.uid)});
        }
        else
        {
            ContentValues values = new ContentValues();
            // tb_users.fd_id is an INTEGER PRIMARY KEY without AUTOINCREMENT, so the row takes the
            // caller's uid as its key instead of a generated one.
            values.put("fd_id", user.uid);
            values.put("fd_nickname", user.nickname);
            values.put("fd_sex", user.sex);
            values.put("fd_birth", user.birth);
            values.put("fd_profile_image", user.profileImage);
            values.put("fd_latitude", user.latitude);
            values.put("fd_longitude", user.longitude);
            values.put("flag", user.flag);
            values.put("country", user.country);
            db.insert("tb_users", null, values);
        }
        db.close();
        return true;
    }

    /**
     * Returns every stored message exchanged with one peer, each pointing at the User object
     * passed in. The query has no ORDER BY, so callers get the rows in whatever order SQLite
     * yields them.
     */
    public ArrayList<ChatMessage> getMessagesByUser(User user)
    {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();

        SQLiteDatabase db = getReadableDatabase();
        // The uid is bound as a string parameter, which also matches fd_peer_user_id being
        // declared TEXT in onCreate.
        String sql = "SELECT fd_id, fd_peer_user_id, fd_is_sent, fd_message, fd_is_image, fd_time, fd_status, fd_translate FROM tb_messages WHERE fd_peer_user_id = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(user.uid)});
        while(c.moveToNext())
        {
            ChatMessage msg = new ChatMessage();
            msg.user = user;
            msg.id = c.getInt(0);
            msg.sent = c.getInt(2) == 1;
            msg.content = c.getString(3);
            msg.type = c.getInt(4);
            msg.time = c.getString(5);
            msg.status = ChatMessage.MessageStatus.values()[c.getInt(6)];
            // Reads back the flag that updateTranslatedMessage sets, so content already holds the
            // translated text when this is true.
            msg.translated = c.getInt(7) == 1;
            result.add(msg);
        }
        db.close();

        if (c != null)
            c.close();

        return result;
    }

    /**
     * Removes the messages and then the profiles of every user without a row in tb_friends; friend
     * rows and blocked-user rows are left as they are.
     */
    public void deleteNonFriendData() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tb_messages", "fd_peer_user_id NOT IN (SELECT fd_user_id FROM tb_friends)", null);
        db.delete("tb_users", "fd_id NOT IN (SELECT fd_user_id FROM tb_friends)", null);
        db.close();
    }

    public void deleteAllFriends() {
        SQLiteDatabase db = getWritableDatabase();
        // AUTOINCREMENT ids start at 1, so this condition matches every friend row.
        db.delete("tb_friends", "fd_id > 0", null);
        db.close();
    }

    public void deleteAllMessages() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tb_messages", null, null);
        db.close();
    }

    /**
     * Forgets the user: the profile row, the chat history and the friend entry.
     */
    public void removeUser(User user) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = new String[]{String.valueOf(user.uid)};
        db.delete("tb_messages", "fd_peer_user_id = ?", args);
        db.delete("tb_friends", "fd_user_id = ?", args);
        db.delete("tb_users", "fd_id = ?", args);
        db.close();
    }

    public void deleteMessagesByUser(User user) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tb_messages", "fd_peer_user_id = ?", new String[]{String.valueOf(user.uid)});
        db.close();
    }

    /**
     * Flips only status-1 rows to 0; rows with any other status value keep it.
     */
    public void markAllMessagesRead() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_status", 0);
        db.update("tb_messages", values, "fd_status=?", new String[]{"1"});
        db.close();
    }

    public void markMessagesRead(User user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_status", 0);
        db.update("tb_messages", values, "fd_status=? AND fd_peer_user_id = ?", new String[]{"1", String.valueOf(user.uid)});
        db.close();
    }

    /**
     * tb_friends has no unique constraint on fd_user_id, so adding the same user twice stores two
     * rows. removeFriend deletes all matching rows, and isFriend is true while any one of them
     * remains.
     */
    public void addFriend(User user)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_user_id", user.uid);
        db.insert("tb_friends", null, values);
        db.close();
    }

    public void removeFriend(User user)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tb_friends", "fd_user_id=?", new String[]{String.valueOf(user.uid)});
        db.close();
    }

    public boolean isFriend(User user)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("tb_friends",
                new String[]{"fd_id"},
                "fd_user_id=?", // WHERE
                new String[]{String.valueOf(user.uid)}, // WHERE value
                "",
                "",
                "");
        // Friendship is decided by whether at least one row exists; the selected fd_id value
        // itself is never read.
        boolean res = c.moveToNext();
        db.close();

        if (c != null)
            c.close();

        return res;
    }

    /**
     * Like addFriend, this inserts a row on every call without checking for an existing entry for
     * the user.
     */
    public void addBlockedUser(User user)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fd_user_id", user.uid);
        db.insert("tb_block_users", null, values);
        db.close();
    }

    public void removeBlockedUser(User user)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tb_block_users", "fd_user_id=?", new String[]{String.valueOf(user.uid)});
        db.close();
    }

    public boolean isBlocked(User user)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("tb_block_users",
                new String[]{"fd_id"},
                "fd_user_id=?", // WHERE
                new String[]{String.valueOf(user.uid)}, // WHERE value
                "",
                "",
                "");
        boolean res = c.moveToNext();
        db.close();

        if (c != null)
            c.close();

        return res;
    }

    /**
     * Runs only when the database file is first created. Apart from tb_users, the tables that hold
     * user ids declare them as TEXT, while tb_users.fd_id is an INTEGER primary key.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE tb_areas (fd_id INTEGER, fd_name TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE tb_mottos (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_name TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE tb_users (fd_id INTEGER PRIMARY KEY, fd_nickname TEXT, fd_sex INTEGER, fd_birth INTEGER, fd_profile_image TEXT, fd_latitude FLOAT, fd_longitude FLOAT, flag TEXT, country TEXT);";
        db.execSQL(sql);

        // fd_status stores a MessageStatus ordinal and fd_translate stores 0 or 1; fd_is_sent is
        // written as 1 for sent and 0 for received.
        sql = "CREATE TABLE tb_messages (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_peer_user_id TEXT, fd_is_sent INTEGER, fd_message TEXT, fd_is_image INTEGER, fd_time TEXT, fd_status INTEGER, fd_translate INTEGER);";
        db.execSQL(sql);

        sql = "CREATE TABLE tb_friends (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE tb_block_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE tb_chat_request_history (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_peer_user_id TEXT, fd_type INTEGER, fd_time TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE tb_contact_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id TEXT);";
        db.execSQL(sql);
    }

    /**
     * Any version change, up or down, drops every table and rebuilds the schema, so all local
     * messages, profiles, friends and blocked users are lost; no data is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS tb_areas;";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_mottos;";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_users;";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_messages;";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_friends";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_block_users;";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_chat_request_history";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS tb_contact_users";
        db.execSQL(sql);

        // Reuses onCreate on the same handle so the recreated tables match a fresh install
        // exactly.
        onCreate(db);
    }
}
