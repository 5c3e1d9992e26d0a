/*
 * Writes the last uncaught error to crash_report.txt in the app's internal files directory and
 * later shares that file in an email chooser. saveCrashReportToFile deletes any previous report,
 * then writes labeled header lines and the stack trace. crashReportExists tells callers whether
 * there is something to send. sendCrashReportViaEmail attaches the file through a FileProvider URI
 * when it exists. Access goes through a lazily created singleton.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implement crash reporting for app crashes
 */
public class CrashReporter {
    private static CrashReporter instance;

    /**
     * Creates the instance on the first call. Every later call returns the same object.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    public void saveCrashReportToFile(Throwable t) {
        // The time is formatted in UTC and carries a zone label, so the crash time reads the same
        // on any device.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        simpleDateFormat.setTimeZone(utc);

        final String date = "CC App Crash Date: " + simpleDateFormat.format(Calendar.getInstance(utc).getTime());
        final String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        final String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        final String buildShaLabeled = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        final String ccVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        final String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File outputFile = getCrashFile();
        // Only one report is kept: each saved crash replaces the previous file.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        File parentFile = outputFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        try {
            outputFile.createNewFile();
            PrintWriter printWriter = new PrintWriter(outputFile);
            printWriter.println(date);
            printWriter.println(appOid);
            printWriter.println(environment);
            printWriter.println(buildShaLabeled);
            printWriter.println(ccVersion);
            // The event line is written only when a selected event oid exists and is not empty,
            // even though its label text was built above in every case.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                printWriter.println(eventOid);
            }
            // The blank lines separate the header block from the stack trace.
            printWriter.println("\n\n");
            t.printStackTrace(printWriter);
            printWriter.close();
        } catch (IOException ignore) {}
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent sendEmail = new Intent(Intent.ACTION_SEND);
        sendEmail.setType("text/plain");
        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        sendEmail.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // NEW_TASK is needed because the application context, not an activity, starts the chooser;
        // the chooser below carries it too.
        sendEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the chosen mail app open the attached FileProvider URI.
        sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = getCrashFile();
        if (file.exists()) {
            // The file is attached only if it exists. Otherwise the email is sent with just the
            // body text.
            sendEmail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.pelnenix.apppcPbt5wqNJ.file.provider", file));
        }

        try {
            context.startActivity(Intent.createChooser(sendEmail, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_app_toast , Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // App-level admins get the report addressed to their own display email. Everyone else
        // sends it to the fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        }

        return "support@helpdesk.example";
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The subject string resource takes the app display name as its format argument, and the
        // body below does the same.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
