/*
 * Content provider over a SQLite database with a messages table and a profile table, addressed by
 * content URIs built from MyApplication.packageName plus ".provider". A UriMatcher maps each URI
 * to code 1 (messages), 2 (one message by id), 3 (profile) or 4 (one profile by id). query, update
 * and delete branch on that code, while insert accepts only the table codes 1 and 3. An insert
 * into profile becomes an update keyed by email when the insert fails. Writes notify observers of
 * the URI, and query cursors watch it. onCreate must store the package name before initUris runs,
 * because initUris throws without it.
 */
package cyralix.servo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class DataProvider extends ContentProvider {

    /**
     * Static: built on the first initUris call and shared by every instance.
     */
    private static UriMatcher uriMatcher;
    /**
     * Both static URIs are rebuilt on each initUris call from the current package name.
     */
    private static Uri messagesUri;
    private static Uri profileUri;

    private DatabaseHelper dbHelper;

    /**
     * Callers elsewhere use this to address the messages table. It throws IllegalArgumentException
     * while MyApplication.packageName is still null or empty.
     */
    public static Uri getMessagesUri() {
        initUris();
        return messagesUri;
    }

    public static Uri getProfileUri() {
        initUris();
        return profileUri;
    }

    private static void initUris() {
        if (MyApplication.packageName == null || MyApplication.packageName.isEmpty()) {
            throw new IllegalArgumentException("PACKAGE_NAME=" + MyApplication.packageName);
        }
        messagesUri = Uri.parse("content://" + MyApplication.packageName + ".provider/messages");
        profileUri = Uri.parse("content://" + MyApplication.packageName + ".provider/profile");

        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // "#" matches only a numeric path segment, so codes 2 and 4 always carry a numeric id.
            // The numbers 1 to 4 are the cases used by each switch below.
            uriMatcher.addURI(MyApplication.packageName + ".provider", "messages", 1);
            uriMatcher.addURI(MyApplication.packageName + ".provider", "messages/#", 2);
            uriMatcher.addURI(MyApplication.packageName + ".provider", "profile", 3);
            uriMatcher.addURI(MyApplication.packageName + ".provider", "profile/#", 4);
        }
    }

    @Override
    public boolean onCreate() {
        // The helper does not open the database here; it opens on the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        // The package name is stored before initUris, which throws if it is unset.
        MyApplication.packageName = getContext().getPackageName();
        initUris();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRows;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // For the table codes, the caller's selection is passed through, so a null selection
        // deletes every row. The id codes ignore the caller's selection and match only the id in
        // the URI.
        switch (uriMatcher.match(uri)) {
            case 1:  // Messages table
                deletedRows = db.delete("messages", selection, selectionArgs);
                break;
            case 2:
                //  A specific item specified by ID in the URI
                deletedRows = db.delete("messages", "_id = ?", new String[] { uri.getLastPathSegment() });
                break;
            case 3:  // Profile table
                deletedRows = db.delete("profile", selection, selectionArgs);
                break;
            case 4:
                //  A specific item specified by ID in the URI
                deletedRows = db.delete("profile", "_id = ?", new String[] { uri.getLastPathSegment() });
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notify listeners that data has changed
        getContext().getContentResolver().notifyChange(uri, null);

        return deletedRows;
    }

    @Override
    public String getType(Uri uri) {
        // MIME types are not provided
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        // Id URIs (codes 2 and 4) fall to the default branch and are rejected.
        switch (uriMatcher.match(uri)) {
            case 1:  // Messages table
                Log.i("Rou insert message uri:", uri.toString());
                Log.i("Rou insert message:", values.toString());
                // insertOrThrow throws SQLException on a constraint failure, and for messages that
                // exception reaches the caller.
                id = db.insertOrThrow("messages", null, values);
                break;
            case 3:  // Profile table
                // -1 stays as the result when the profile insert fails, which marks the update
                // path for the code after the switch.
                id = -1;
                try {
                    // The email column is unique, so a second insert for the same email throws and
                    // is handled as an update. Any other SQLException also takes that path.
                    id = db.insertOrThrow("profile", null, values);
                    Log.i("Rou insert profile uri:", uri.toString());
                    Log.i("Rou insert profile:", values.toString());
                } catch(SQLException ex) {
                    // The profile already exists: update it instead
                    Log.i("Rou update profile uri:", uri.toString());
                    Log.i("Rou update profile:", values.toString());
                    // Only the first matching branch runs. A positive read receipt timestamp
                    // updates just that column; otherwise a positive received timestamp updates
                    // just that one; otherwise the whole profile row is rewritten for that email.
                    if (values.getAsLong("read_receipt_timestamp") != null && values.getAsLong("read_receipt_timestamp") > 0) {
                        db.execSQL("update profile set read_receipt_timestamp = ? where email = ?",
                                new Object[]{values.get("read_receipt_timestamp"), values.get("email")});
                    } else if (values.getAsLong("received_receipt_timestamp") != null && values.getAsLong("received_receipt_timestamp") > 0) {
                        db.execSQL("update profile set received_receipt_timestamp = ? where email = ?",
                                new Object[]{values.get("received_receipt_timestamp"), values.get("email")});
                    } else if (values.getAsString("is_unread").equals("0")) {
                        db.execSQL("update profile set name = ?, reg_id = ?, offer_id = ?, last_timestamp = ?, my_email = ?, is_unread = ? where email = ?",
                                new Object[]{values.get("name"), values.get("reg_id"), values.get("offer_id"), values.get("last_timestamp"),
                                    values.get("my_email"), values.get("is_unread"), values.get("email")});
                    } else {
                        // Here the unread counter is incremented by one rather than set to the
                        // given is_unread value.
                        db.execSQL("update profile set name = ?, reg_id = ?, offer_id = ?, last_timestamp = ?, my_email = ?, is_unread = is_unread + 1 where email = ?",
                                new Object[]{values.get("name"), values.get("reg_id"), values.get("offer_id"), values.get("last_timestamp"),
                                    values.get("my_email"), values.get("email")});
                    }

                    // Increase total message count
                    if (values.get("read_receipt_timestamp") == null && values.get("received_receipt_timestamp") == null) {
                        db.execSQL("update profile set count = count+1 where email = ?",
                                new Object[]{values.get("email")});
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // An update of an existing profile keeps id at -1: observers of the table are notified and
        // the table's URI is returned.
        if (id == -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        // withAppendedId(uri, id) appends the row ID to the end of the URI
        Uri insertionUri = ContentUris.withAppendedId(uri, id);

        // Notify listeners that data has changed
        getContext().getContentResolver().notifyChange(insertionUri, null);
        return insertionUri;
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Uses SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // For the id codes, the numeric segment is appended to the WHERE clause, and
        // SQLiteQueryBuilder combines it with any caller selection using AND.
        switch (uriMatcher.match(uri)) {
            case 1:  // Messages table
                queryBuilder.setTables("messages");
                break;
            case 2:
                // Adds the ID to the original query
                queryBuilder.setTables("messages");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case 3:  // Profile table
                queryBuilder.setTables("profile");
                break;
            case 4:
                // Adds the ID to the original query
                queryBuilder.setTables("profile");
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }


        // No GROUP BY or HAVING clause; the sort order is passed through from the caller.
        Cursor cursor = queryBuilder.query(db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // Watch the URI for content changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {

        // Specify a "where" clause to update data by a certain ID; otherwise,
        // the operation will update all rows

        int updateCount;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Routing matches delete: the table codes use the caller's selection, and the id codes
        // match only the id from the URI.
        switch (uriMatcher.match(uri)) {
            case 1:  // Messages table
                updateCount = db.update("messages", values, selection, selectionArgs);
                break;
            case 2:
                //  A specific item specified by ID in the URI
                updateCount = db.update("messages", values, "_id = ?", new String[] { uri.getLastPathSegment() });
                break;
            case 3:  // Profile table
                updateCount = db.update("profile", values, selection, selectionArgs);
                break;
            case 4:
                //  A specific item specified by ID in the URI
                updateCount = db.update("profile", values, "_id = ?", new String[] { uri.getLastPathSegment() });
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Notify listeners that data has changed
        getContext().getContentResolver().notifyChange(uri, null);

        return updateCount;
    }

    /**
     * Opens "offeria.db" at schema version 11. onCreate runs for a new file, and onUpgrade runs
     * when an existing file has a lower version.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "offeria.db", null, 11);
        }

        /**
         * A fresh database gets every column at once, including those onUpgrade adds, so onUpgrade
         * is not needed for it. The "at" column defaults to SQLite's local time text with
         * fractional seconds. The profile email column is unique, which insert relies on.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates new database
            db.execSQL("create table messages (" +
                    "_id integer primary key autoincrement, " +
                    "msg text, " +
                    "img text, " +
                    "email text, " +
                    "email2 text, " +
                    "pickup_uri text, " +
                    "at datetime default (STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW', 'localtime'))" +
                    ");");

            // Stores the profiles of message partners
            db.execSQL("create table profile (" +
                    "_id integer primary key autoincrement, " +
                    "name text, " +
                    "email text unique, " +
                    "my_email text, " +
                    "reg_id text, " +
                    "offer_id integer, " +
                    "count integer default 1, " +
                    "last_timestamp integer, " +
                    "is_unread integer default 0, " +
                    "read_receipt_timestamp integer, " +
                    "received_receipt_timestamp integer" +
                    ");");
        }

        /**
         * Both version numbers are ignored: every ALTER is tried on each upgrade, and each column
         * already present only logs an error. A database at any older version therefore ends up
         * with the full column set, and no rows are dropped.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Each column is added separately; failures (e.g. column already exists) are only logged
            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN offer_id INTEGER");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }
            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN reg_id TEXT");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }

            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN last_timestamp INTEGER");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }

            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN is_unread INTEGER DEFAULT 0");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }

            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN read_receipt_timestamp INTEGER");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }

            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN received_receipt_timestamp INTEGER");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }

            try {
                sqLiteDatabase.execSQL("ALTER TABLE profile ADD COLUMN my_email TEXT");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }


            // Columns for the messages table are added the same way as the profile columns above.
            try {
                sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN pickup_uri TEXT");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }

            try {
                sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN img TEXT");
            } catch (Exception ex) {
                Log.e("Rou", "Exception thrown: " + ex.toString());
            }
        }
    }
}
