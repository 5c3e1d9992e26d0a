/*
 * Exercises the game provider through the content resolver under Robolectric: table URIs from
 * getUri, per-row item URIs, bulk inserts, update URIs with their own MIME types, and change
 * notification. Each test expects empty tables at its start; for example the first player insert
 * gets id 1. The tests also pin down the refusals: a duplicate oid on a single insert returns
 * Uri.EMPTY, a bulk insert with a duplicate throws and keeps none of its rows, and an unknown
 * table throws IllegalArgumentException.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    /**
     * Expected prefix of the provider's URIs; a table name and then a row id are appended to it.
     */
    private static final String BASE = "content://com.pelnenix.apppcPbt5wqNJ.game.provider/game/";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = ApplicationDelegate.getContext().getContentResolver();
    }

    /**
     * Builds one row in the columns every game table shares: oid, name and points.
     */
    private static ContentValues row(String oid, String name, int points) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        values.put("points", points);
        return values;
    }

    /**
     * Counts a table's rows with a full query; the cursor is closed before the count is returned.
     */
    private int count(String table) {
        try (Cursor cursor = resolver.query(GameContentProvider.getUri(table), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void storesReadsUpdatesAndDeletesGameData() {
        Uri players = GameContentProvider.getUri("player");
        AtomicBoolean told = new AtomicBoolean();
        // The observer hangs on a cursor for the players URI, so told turns true only if inserts
        // notify that URI.
        Cursor watching = resolver.query(players, null, null, null, null);
        watching.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told.set(true);
            }
        });

        // Ids 1 and 2 show the table started empty, and each returned URI is the table URI plus
        // the new row id.
        assertEquals(Uri.parse(BASE + "player/1"), resolver.insert(players, row("p1", "Ann", 10)));
        assertEquals(Uri.parse(BASE + "player/2"), resolver.insert(players, row("p2", "Bob", 20)));
        assertTrue(told.get());
        watching.close();

        // A caller's selection passes through unchanged: oid = ? with p2 finds Bob alone.
        try (Cursor cursor = resolver.query(players, new String[]{"name", "points"}, "oid = ?", new String[]{"p2"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Bob", cursor.getString(0));
            assertEquals(20, cursor.getInt(1));
            assertEquals(1, cursor.getCount());
        }

        ContentValues[] achievements = {row("a1", "First", 1), row("a2", "Second", 2), row("a3", "Third", 3)};
        // bulkInsert returns the number of rows written, here all three.
        assertEquals(3, resolver.bulkInsert(GameContentProvider.getUri("achievements"), achievements));
        assertEquals(3, count("achievements"));

        Uri playerUpdate = GameContentProvider.getUpdateUri("player");
        // Each table's update URI has its own MIME type, and player_progress gets a different one
        // from player.
        assertEquals("playerUpdateType", resolver.getType(playerUpdate));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        ContentValues points = new ContentValues();
        points.put("points", 99);
        // Updating through the update URI changes the player table, as the query on the plain
        // player URI then shows.
        assertEquals(1, resolver.update(playerUpdate, points, "oid = ?", new String[]{"p1"}));
        try (Cursor cursor = resolver.query(players, new String[]{"points"}, "oid = ?", new String[]{"p1"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(99, cursor.getInt(0));
        }

        // A null selection deletes every row of the table, here both players.
        assertEquals(2, resolver.delete(players, null, null));
        assertEquals(0, count("player"));
    }

    @Test
    public void itemUriReadsUpdatesAndDeletesOnlyItsRow() {
        Uri players = GameContentProvider.getUri("player");
        Uri ann = resolver.insert(players, row("p1", "Ann", 10));
        resolver.insert(players, row("p2", "Bob", 20));

        ContentValues points = new ContentValues();
        points.put("points", 5);
        // An item URI limits update, query and delete to its own row even with no selection, so
        // Bob's row remains and the count ends at 1.
        assertEquals(1, resolver.update(ann, points, null, null));
        try (Cursor cursor = resolver.query(ann, new String[]{"name", "points"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("Ann", cursor.getString(0));
            assertEquals(5, cursor.getInt(1));
        }
        assertEquals(1, resolver.delete(ann, null, null));
        assertEquals(1, count("player"));
    }

    @Test
    public void refusesDuplicatesWholeBatchesAndUnknownTables() {
        Uri categories = GameContentProvider.getUri("categories");
        resolver.insert(categories, row("c1", "One", 1));
        // A single insert of a duplicate oid returns Uri.EMPTY, not null, and adds nothing.
        assertEquals(Uri.EMPTY, resolver.insert(categories, row("c1", "Again", 2)));
        assertEquals(1, count("categories"));

        ContentValues[] batch = {row("c2", "Two", 2), row("c1", "Duplicate", 3)};
        // The batch's first row c2 is valid, yet the count stays at 1, so the failing bulk insert
        // keeps none of its rows.
        assertThrows(SQLiteConstraintException.class, () -> resolver.bulkInsert(categories, batch));
        assertEquals(1, count("categories"));

        // An unknown table name is refused with IllegalArgumentException rather than answered with
        // an empty cursor.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));
    }
}
