/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have. Tests and the start register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY). It keeps
 * phone rows (display name and number) in an in-memory SQLite database and serves the calls that Ume
 * makes: a query of ContactsContract.CommonDataKinds.Phone.CONTENT_URI, and of one row's URI, as a
 * contact pick returns it. Rows are added by insert into Phone.CONTENT_URI.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

public class ContactsProvider extends ContentProvider {
    /** One phone: a new provider closes the database of the one before it. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String row = uri.getLastPathSegment();
        if (TextUtils.isDigitsOnly(row)) {
            return db.query("phones", projection, "_id = ?", new String[]{row}, null, null, sortOrder);
        }
        if (!uri.equals(Phone.CONTENT_URI)) throw new IllegalArgumentException("Unknown URI " + uri);
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(Phone.CONTENT_URI)) throw new IllegalArgumentException("Unknown URI " + uri);
        return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phones", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Ume does not delete contacts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Ume does not update contacts");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
