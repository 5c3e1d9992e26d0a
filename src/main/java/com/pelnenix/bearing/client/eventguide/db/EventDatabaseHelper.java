package com.pelnenix.bearing.client.eventguide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the event based content providers.
 */
public class EventDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "event.db";
    private static final int DATABASE_VERSION = 1;

    public EventDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // oid holds the oid of the event that the request belongs to.
        db.execSQL("CREATE TABLE http_retry (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "oid TEXT NOT NULL, url TEXT NOT NULL, method TEXT, body TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
