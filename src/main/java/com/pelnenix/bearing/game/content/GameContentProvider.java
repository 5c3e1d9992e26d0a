/*
 * Exposes the game tables through content URIs under one authority and runs each query, insert,
 * update, delete and bulk insert against the writable database of a shared GameDatabaseHelper.
 * Every call first resolves its URI to a table name with getTableName. For item URIs, getSelection
 * and getSelectionArgs add an _id filter taken from the last path segment. Row reads and writes go
 * through SQLiteInstrumentation when the holder is an SQLiteDatabase, and straight to the holder
 * otherwise. Successful writes notify observers of the request URI, and query cursors watch that
 * same URI, so readers see later changes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * Provides game data.
 */
@Instrumented
public class GameContentProvider extends ContentProvider {
    /**
     * Used only to tag the errors that delete logs.
     */
    private static final String TAG = GameContentProvider.class.getSimpleName();
    /**
     * Shared by all instances and filled once by the static block below. With NO_MATCH as the root
     * code, an unregistered URI matches -1, which getTableName rejects and isItem and getType
     * treat as the default case.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static and assigned in onCreate, which the platform calls before any query or write. Every
     * CRUD method takes its writable database from it.
     */
    private static GameDatabaseHelper database;

    // Used for the UriMatcher.
    private static final int ACHIEVEMENTS_CONTENT = 100;
    private static final int CATEGORIES_CONTENT = 101;
    private static final int GAME_INFO_CONTENT = 102;
    private static final int RULES_CONTENT = 103;
    private static final int PLAYER_PROGRESS_CONTENT = 104;
    private static final int PLAYER_CONTENT = 105;
    private static final int PLAYER_ACTIONS_CONTENT = 106;

    /**
     * Each item code is its collection code plus 100, so 104 and 204 both mean player_progress.
     * getTableName maps each pair to one table, and isItem accepts only these 2xx codes.
     */
    private static final int ACHIEVEMENT_CONTENT = 200;
    private static final int CATEGORY_CONTENT = 201;
    private static final int GAME_INFO_CONTENT_ITEM = 202;
    private static final int RULE_CONTENT = 203;
    private static final int PLAYER_PROGRESS_CONTENT_ITEM = 204;
    private static final int PLAYER_CONTENT_ITEM = 205;
    private static final int PLAYER_ACTIONS_CONTENT_ITEM = 206;

    /**
     * Update codes add 200 to the collection code and exist only for player_progress and player.
     * They resolve to the same table as the collection but never get an _id filter, and getType
     * returns a non-null type only for them.
     */
    private static final int PLAYER_PROGRESS_CONTENT_UPDATE = 304;
    private static final int PLAYER_CONTENT_UPDATE = 305;

    // Use "#" as the wildcard item definition.
    static {
        // Each table gets a collection pattern and a numeric item pattern, and player_progress and
        // player also get an update pattern. The authority literal is repeated on every line here
        // and in getUri and getUpdateUri, so all of them must change together.
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("achievements"), ACHIEVEMENTS_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("achievements"), ACHIEVEMENT_CONTENT);

        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("categories"), CATEGORIES_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("categories"), CATEGORY_CONTENT);

        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("game_info"), GAME_INFO_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("game_info"), GAME_INFO_CONTENT_ITEM);

        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("rule_actions"), RULES_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("rule_actions"), RULE_CONTENT);

        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("player_progress"), PLAYER_PROGRESS_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("player_progress"), PLAYER_PROGRESS_CONTENT_ITEM);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getUpdateBasePath("player_progress"), PLAYER_PROGRESS_CONTENT_UPDATE);

        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("player"), PLAYER_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("player"), PLAYER_CONTENT_ITEM);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getUpdateBasePath("player"), PLAYER_CONTENT_UPDATE);

        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getBasePath("player_actions"), PLAYER_ACTIONS_CONTENT);
        uriMatcher.addURI("com.pelnenix.apppcPbt5wqNJ.game.provider", getItemBasePath("player_actions"), PLAYER_ACTIONS_CONTENT_ITEM);
    }

    /**
     * Builds the path without the authority, as UriMatcher expects. For example,
     * getBasePath("player") gives "game/player/".
     */
    private static String getBasePath(String table) {
        return "game/" + table + "/";
    }

    /**
     * For example, "game/player/#" matches game/player/7 but not game/player/abc, because "#"
     * accepts digits only.
     */
    private static String getItemBasePath(String table) {
        return getBasePath(table) + "#";
    }

    /**
     * For example, getUpdateBasePath("player") gives "game/update/player/". Only player_progress
     * and player register this pattern, so an update URI for any other table throws in
     * getTableName.
     */
    private static String getUpdateBasePath(String table) {
        return "game/update/" + table + "/";
    }

    public static Uri getUri(String table) {
        return Uri.parse("content://com.pelnenix.apppcPbt5wqNJ.game.provider/" + getBasePath(table));
    }

    /**
     * Resolves to the same table as getUri but to a separate match code, which lets getType tell
     * the two apart.
     */
    public static Uri getUpdateUri(String table) {
        return Uri.parse("content://com.pelnenix.apppcPbt5wqNJ.game.provider/" + getUpdateBasePath(table));
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here. Each operation asks it for the writable database when
        // that operation runs.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Item and collection URIs resolve to the same table. An item URI's numeric segment is added
        // to selection and selectionArgs as the row's _id.
        String table = getTableName(uri);
        // For .../game/player/7 with selection "level > ?" and args ["3"], the results are "(level
        // > ?) AND (_id = ?)" and ["3", "7"]. Collection and update URIs pass both values through
        // unchanged.
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        selection = getSelection(uri, selection);
        // Reads also use the writable database, so query and the write methods share one
        // connection source.
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        Cursor returnCursor = (Object) sqLiteDatabaseHolder instanceof SQLiteDatabase
                ? SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table , projection, selection, selectionArgs, null, null, sortOrder)
                : sqLiteDatabaseHolder.query(table, projection, selection, selectionArgs, null, null, sortOrder);

        // Binding the cursor to the request URI lets notifyChange from later writes to this URI,
        // or to URIs below it, mark the cursor as changed.
        if (returnCursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                returnCursor.setNotificationUri(contentResolver, uri);
            }
        }
        return returnCursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update patterns have a type. Collection, item and unknown URIs all return
        // null, and this method never throws.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_CONTENT_UPDATE:
                return "playerProgressUpdateType";
            case PLAYER_CONTENT_UPDATE:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // An unknown URI throws IllegalArgumentException here, before the database is touched.
        String table = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        // A negative id from either insert path means the row was not written.
        long insertId = -1L;
        if ((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase) {
            insertId = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, null, values);
        } else {
            insertId = sqLiteDatabaseHolder.insert(table, null, values);
        }

        Uri returnUri = Uri.EMPTY;
        if (insertId >= 0) {
            returnUri = ContentUris.withAppendedId(getUri(table), insertId);
            // Notifies the URI the caller passed in, not the returned row URI.
            notifyChange(uri);
        }
        return returnUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        selection = getSelection(uri, selection);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int deleted = 0;
        // Any database exception is logged and passed on to the caller. An unknown URI throws from
        // getTableName above, outside this catch.
        try {
            deleted = (Object) sqLiteDatabaseHolder instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, selection,selectionArgs)
                    : sqLiteDatabaseHolder.delete(table, selection, selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
            throw e;
        }

        // Only a delete that removed rows notifies observers. Deleting nothing returns 0 with no
        // notification.
        if (deleted > 0) {
            notifyChange(uri);
        }
        return deleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTableName(uri);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        selection = getSelection(uri, selection);
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();

        // As in delete, exceptions here reach the caller.
        int updated = (Object) sqLiteDatabaseHolder instanceof SQLiteDatabase
                ? SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, values, selection, selectionArgs)
                : sqLiteDatabaseHolder.update(table, values, selection, selectionArgs);

        // An update that matched no rows returns 0 and notifies nobody.
        if (updated > 0) {
            notifyChange(uri);
        }
        return updated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String table = getTableName(uri);
        int inserted = 0;
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        // All rows are inserted inside one transaction. endTransaction in the finally block
        // commits only if setTransactionSuccessful was reached, so an exception from insertOrThrow
        // rolls back every row of this call and propagates to the caller.
        sqLiteDatabaseHolder.beginTransaction();
        try {
            for (ContentValues contentValues : values) {
                long id = -1L;
                if ((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase) {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqLiteDatabaseHolder, table, null, contentValues);
                } else {
                    id = sqLiteDatabaseHolder.insertOrThrow(table, null, contentValues);
                }

                // The counter advances once per row written. The loop stops at the first negative
                // id.
                if (id >= 0) {
                    inserted++;
                } else {
                    break;
                }
            }
            // The transaction is marked successful and observers are told once for the whole
            // batch, after the loop, rather than once per row.
            if (inserted >= 0) {
                sqLiteDatabaseHolder.setTransactionSuccessful();
                notifyChange(uri);
            }
            // The return runs inside try, so endTransaction in the finally block still runs before
            // the caller receives the count.
            return inserted;
        } finally {
            sqLiteDatabaseHolder.endTransaction();
        }
    }

    /**
     * Collection, item and update codes of one table all map to the same name. Any URI not
     * registered in the static block, including one with a different authority, throws
     * IllegalArgumentException straight to the caller of query, insert, update, delete or
     * bulkInsert.
     */
    private String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS_CONTENT:
            case ACHIEVEMENT_CONTENT:
                return "achievements";
            case CATEGORIES_CONTENT:
            case CATEGORY_CONTENT:
                return "categories";
            case GAME_INFO_CONTENT:
            case GAME_INFO_CONTENT_ITEM:
                return "game_info";
            case RULES_CONTENT:
            case RULE_CONTENT:
                return "rule_actions";
            case PLAYER_PROGRESS_CONTENT_UPDATE:
            case PLAYER_PROGRESS_CONTENT:
            case PLAYER_PROGRESS_CONTENT_ITEM:
                return "player_progress";
            case PLAYER_CONTENT_UPDATE:
            case PLAYER_CONTENT:
            case PLAYER_CONTENT_ITEM:
                return "player";
            case PLAYER_ACTIONS_CONTENT:
            case PLAYER_ACTIONS_CONTENT_ITEM:
                return "player_actions";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * An item URI, such as ".../game/player/7", selects its row by _id on top of the caller's
     * selection.
     */
    private static String getSelection(Uri uri, String selection) {
        // concatenateWhere wraps both parts in parentheses joined by AND. When selection is empty,
        // the result is just "_id = ?".
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        // appendSelectionArgs places the id after the caller's args, which matches getSelection
        // putting "_id = ?" last. Null or empty args give an array holding only the id.
        return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    private static boolean isItem(Uri uri) {
        // Returns true only for the seven 2xx item codes. Collection, update and unknown URIs all
        // give false.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENT_CONTENT:
            case CATEGORY_CONTENT:
            case GAME_INFO_CONTENT_ITEM:
            case RULE_CONTENT:
            case PLAYER_PROGRESS_CONTENT_ITEM:
            case PLAYER_CONTENT_ITEM:
            case PLAYER_ACTIONS_CONTENT_ITEM:
                return true;
            default:
                return false;
        }
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext is null when the provider has no context. Both callers then skip notification
        // instead of failing.
        if (getContext() == null) {
            return null;
        }

        return getContext().getContentResolver();
    }

    /**
     * Passes null as the originating observer, so no registered observer is skipped. Catching the
     * exception lets the write before it still return its normal result.
     */
    private void notifyChange(@NonNull Uri uri) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException cme) {
                // If the notify change is missed, the data is still persisted, but the UI won't reload with the changes.
            }
        }
    }
}
