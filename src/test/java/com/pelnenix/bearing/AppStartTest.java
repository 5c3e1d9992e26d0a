/*
 * Builds a ManagedPermissionActivity under Robolectric, which starts the application class named
 * in the manifest, and checks that it is ApplicationDelegate and that the activity has a
 * permission manager. It then queries the player table and event e1's retry queue through the
 * resolver and expects both to be empty.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its manifest and asks both content providers a query.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndProvidersAnswer() {
        ManagedPermissionActivity activity = Robolectric.buildActivity(ManagedPermissionActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ApplicationDelegate);
        assertNotNull(activity.getPermissionManager());

        // getContext is filled in by ApplicationDelegate.onCreate, which has run once the
        // application exists.
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // Both cursors are closed by the try-with-resources even when an assertion fails.
        try (Cursor players = resolver.query(GameContentProvider.getUri("player"), null, null, null, null);
             Cursor requests = resolver.query(HttpRetryContentProvider.getUri("e1").build(), null, null, null, null)) {
            assertEquals(0, players.getCount());
            assertEquals(0, requests.getCount());
        }
    }
}
