/*
 * Exercises the HTTP retry provider through the resolver, with URIs for events e1 and e2. Requests
 * queue per event in insert order, and bulk inserts add to the same queue. Update and delete reach
 * only the URI's event, even when a selection names another event's row. A request without a URL
 * is refused with a null URI.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private ContentResolver resolver;
    private Uri e1;
    private Uri e2;

    @Before
    public void setUp() {
        resolver = ApplicationDelegate.getContext().getContentResolver();
        // build() is needed because getUri returns a Uri.Builder.
        e1 = HttpRetryContentProvider.getUri("e1").build();
        e2 = HttpRetryContentProvider.getUri("e2").build();
    }

    /**
     * The values carry no event oid; the provider is expected to take it from the URI.
     */
    private static ContentValues request(String url, String method, String body) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("method", method);
        values.put("body", body);
        return values;
    }

    private List<String> urls(Uri uri) {
        List<String> urls = new ArrayList<>();
        // Sorted by _id so the list follows insert order.
        try (Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        }
        return urls;
    }

    @Test
    public void queuesRequestsPerEvent() {
        // The returned URI is e1's URI with row id 1 appended, so the URI from getUri already ends
        // in the httpRetry path.
        assertEquals(Uri.parse("content://com.pelnenix.apppcPbt5wqNJ.httpretry.provider/e1/httpRetry/1"),
                resolver.insert(e1, request("http://localhost/a", "POST", "{\"a\":1}")));
        resolver.insert(e1, request("http://localhost/b", "PUT", "b"));

        try (Cursor cursor = resolver.query(e1, new String[]{"url", "method", "body"}, null, null, "_id")) {
            assertEquals(2, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("http://localhost/a", cursor.getString(0));
            assertEquals("POST", cursor.getString(1));
            assertEquals("{\"a\":1}", cursor.getString(2));
        }

        // Null bodies are accepted, since of these columns only url must be set.
        ContentValues[] more = {request("http://localhost/c", "GET", null), request("http://localhost/d", "GET", null)};
        assertEquals(2, resolver.bulkInsert(e1, more));
        assertEquals(4, urls(e1).size());
    }

    @Test
    public void eachEventSeesAndChangesOnlyItsOwnRequests() {
        resolver.insert(e1, request("http://localhost/a", "GET", null));
        resolver.insert(e1, request("http://localhost/b", "GET", null));
        resolver.insert(e2, request("http://localhost/x", "GET", null));

        ContentValues method = new ContentValues();
        method.put("method", "DELETE");
        // With no selection the update still reaches only e2's single row, not e1's two.
        assertEquals(1, resolver.update(e2, method, null, null));
        // A selection naming an e1 URL matches nothing under e2, because the event's oid test is
        // ANDed on.
        assertEquals(0, resolver.update(e2, method, "url = ?", new String[]{"http://localhost/a"}));
        assertEquals(1, resolver.delete(e2, "method = ?", new String[]{"DELETE"}));

        assertEquals(List.of(), urls(e2));
        // e1's requests survive unchanged and in insert order.
        assertEquals(List.of("http://localhost/a", "http://localhost/b"), urls(e1));
    }

    @Test
    public void refusesRequestWithoutUrl() {
        // url is NOT NULL, so the insert fails and the resolver returns null rather than throwing.
        assertNull(resolver.insert(e1, request(null, "GET", null)));
        assertEquals(List.of(), urls(e1));
    }
}
