/*
 * Tests the crash reporter under Robolectric. An uncaught exception on a thread writes a report
 * file into the app's files folder, with fixed header lines followed by the stack trace. Sending
 * the report starts a chooser that wraps an email intent, with the report attached as a content
 * URI. The recipient becomes the user's own address when they are an app-level admin. Static event
 * and user state outlives each test, so tearDown resets it.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private Application application;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Robolectric gives each test a new files folder, so cached FileProvider roots from
        // earlier tests must be dropped before any URI is built.
        FileProviderPaths.forget();
        application = (Application) ApplicationDelegate.getContext();
    }

    @After
    public void tearDown() {
        // Without this reset, a later report would still carry the event line and the admin
        // recipient.
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
    }

    private String report() throws IOException {
        // Throws IOException if no report was written, which fails the calling test.
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }

    private Intent sentEmail() {
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        // The chooser must be titled "Send with"; the real email intent travels inside it as
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void uncaughtCrashIsSavedToReport() throws Exception {
        Event.setSelectedEventOid("event-7");
        // The thread has no handler of its own, so the test relies on the default
        // uncaught-exception handler to write the report.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost the bearing");
        });
        thread.start();
        // Joining waits for the handler to finish before the file is checked.
        thread.join();

        assertTrue(CrashReporter.getInstance().crashReportExists());
        String report = report();
        assertTrue(report.startsWith("CC App Crash Date: "));
        // The event line appears only because an event was selected above.
        assertTrue(report.contains("\nCC App Oid: pcPbt5wqNJ\nCC Build Environment: development\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0.0\nCC Event Oid: event-7\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: lost the bearing"));
    }

    @Test
    public void reportWithoutEventHasNoEventLine() throws IOException {
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException("no event"));
        assertFalse(report().contains("CC Event Oid"));
        assertTrue(report().contains("java.lang.RuntimeException: no event"));
    }

    @Test
    public void reportIsEmailedToSupport() {
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException());
        // The report is saved first so the attachment refers to an existing file.
        CrashReporter.getInstance().sendCrashReportViaEmail();

        Intent email = sentEmail();
        assertArrayEquals(new String[]{"support@helpdesk.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bearing "));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attachment.getScheme());
        assertEquals("com.pelnenix.apppcPbt5wqNJ.file.provider", attachment.getAuthority());
    }

    @Test
    public void adminGetsReportAtOwnEmail() {
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.com");
        CrashReporter.getInstance().sendCrashReportViaEmail();

        assertArrayEquals(new String[]{"admin@example.com"}, sentEmail().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void withoutEmailAppToastShows() {
        // With activity checking on, an intent that no activity resolves cannot start, and the
        // reporter is expected to answer with a toast.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();

        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
