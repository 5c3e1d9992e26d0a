/*
 * Backs a ContentProvider with one table of the event database, where the URI's first path segment
 * is an event oid. insert writes that oid into the subclass's oid column. query, update and delete
 * AND the caller's selection with a test on that column, and append the oid as the last selection
 * argument so the caller's own ? placeholders keep their order. onCreate must run before any
 * operation because it creates the helper that every call opens the database from. Observers of
 * the request URI are notified only after an insert that gets an id, or an update or delete that
 * touches at least one row.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.db.EventDatabaseHelper;

/**
 * A content provider over one table whose rows belong to events. Every URI starts with the
 * event's oid, and each operation is limited to the rows of that event.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Created in onCreate; each operation asks it for a readable or writable database, so it is
     * null until then.
     */
    private EventDatabaseHelper database;

    /**
     * Gives content://authority/eventOid/path.
     */
    protected static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(eventOid)
                .appendPath(path);
    }

    /**
     * The column that holds the event's oid.
     */
    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate() {
        database = new EventDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection and its arguments are widened together, so the added oid test gets the
        // last placeholder and the oid the last argument.
        Cursor cursor = database.getReadableDatabase().query(getTableName(), projection,
                getEventSelection(selection), getEventSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor's observers hear later notifyChange calls on this same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // The caller's values are copied first, so they stay unchanged, and the oid from the URI
        // replaces any oid the caller put in.
        ContentValues row = new ContentValues(values);
        row.put(getOidColumn(), getEventOid(uri));
        long id = database.getWritableDatabase().insert(getTableName(), null, row);
        // SQLiteDatabase.insert returns -1 when the row fails, for example when a NOT NULL column
        // is left empty; nothing is notified then.
        if (id < 0) {
            return null;
        }

        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int deleted = database.getWritableDatabase().delete(getTableName(),
                getEventSelection(selection), getEventSelectionArgs(uri, selectionArgs));
        // Observers hear of a change only when at least one row was removed.
        if (deleted > 0) {
            notifyChange(uri);
        }
        return deleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = database.getWritableDatabase().update(getTableName(), values,
                getEventSelection(selection), getEventSelectionArgs(uri, selectionArgs));
        if (updated > 0) {
            notifyChange(uri);
        }
        return updated;
    }

    private static String getEventOid(Uri uri) {
        // Segment 0 is the oid; a URI without path segments makes get throw
        // IndexOutOfBoundsException.
        return uri.getPathSegments().get(0);
    }

    /**
     * The caller's selection AND the event's oid, which getEventSelectionArgs adds last.
     */
    private String getEventSelection(String selection) {
        // concatenateWhere wraps each part in parentheses, so name = ? becomes (name = ?) AND
        // (oidColumn = ?); a null or empty caller selection leaves just the oid test.
        return DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
    }

    private static String[] getEventSelectionArgs(Uri uri, String[] selectionArgs) {
        // The caller's arguments come first, in their placeholders' order; null or empty caller
        // arguments give just the oid.
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{getEventOid(uri)});
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
