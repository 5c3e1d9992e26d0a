package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

/**
 * The event that the user has selected, if any.
 */
public class Event {
    @Nullable
    private static String selectedEventOid;

    @Nullable
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(@Nullable String eventOid) {
        selectedEventOid = eventOid;
    }
}
