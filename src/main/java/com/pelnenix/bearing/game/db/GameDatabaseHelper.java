/*
 * Opens game.db through a wrapped SQLiteOpenHelper and hands callers a new SQLiteDatabaseHolder
 * over its writable database on each call. When the database is first created, each of the seven
 * table names gets the same columns: an autoincrement _id, a required unique oid, a name and
 * integer points.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database. It keeps an SQLiteOpenHelper rather than extending it, because its
 * getWritableDatabase hands out a holder.
 */
public class GameDatabaseHelper {
    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;
    private static final String[] TABLES = {
            "achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"
    };

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    // The UNIQUE oid makes a second row with the same oid fail, which insert
                    // reports as -1 and insertOrThrow as an exception.
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "oid TEXT NOT NULL UNIQUE, name TEXT, points INTEGER)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The first call creates the file and runs onCreate; later calls reuse the open database.
     */
    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
