package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * Content provider which allows multiple web requests to be pushed into the database.
 */
public final class HttpRetryContentProvider extends EventBasedContentProvider {
    /**
     * Returns a builder rather than a Uri, so callers can add further parts for the given event
     * before building.
     */
    public static Uri.Builder getUri(@NonNull String eventOid) {
        return getUri("com.pelnenix.apppcPbt5wqNJ.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }
}
