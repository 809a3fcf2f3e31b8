/*
 * Stand-in for the phone's SMS provider (content://sms), which Robolectric does not have. Tests and
 * the start register it with Robolectric.setupContentProvider(SmsProvider.class, "sms"). It keeps
 * the messages in an in-memory SQLite database and serves only the calls that Ume makes:
 * queries of content://sms/, inserts into the inbox and sent folders, and deletes of a whole
 * conversation. Observers are told of every change.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import java.util.List;

public class SmsProvider extends ContentProvider {
    /** One phone: a new provider closes the database of the one before it. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
        // Each address gets its own thread id, as on the phone.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * content://sms/inbox stores type 1 (unread unless told), content://sms/sent type 2 (read). A
     * message without a thread id joins its address's thread.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String folder = uri.getLastPathSegment();
        if (!"inbox".equals(folder) && !"sent".equals(folder)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        boolean sent = "sent".equals(folder);
        row.put("type", sent ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
        if (!row.containsKey("read")) row.put("read", sent ? 1 : 0);
        if (!row.containsKey("thread_id")) {
            String address = row.getAsString("address");
            db.execSQL("INSERT OR IGNORE INTO threads (address) VALUES (?)", new Object[]{address});
            row.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT _id FROM threads WHERE address = ?", new String[]{address}));
        }
        long id = db.insert("sms", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Deletes every message of content://sms/conversations/<thread id>. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"conversations".equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.delete("sms", "thread_id = ?", new String[]{segments.get(1)});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Ume does not update messages");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
