/*
 * Keeps one process-wide User, created on the first getInstance call, whose admin flag and display
 * email stay false and null until sign-in sets them.
 */
package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Sign-in fills it in through the setters.
 */
public class User {
    private static User instance;

    /**
     * Defaults to false, so a user counts as no app-level admin until setAdminAtAppLevel says
     * otherwise.
     */
    private boolean adminAtAppLevel;
    private String displayEmail;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }

        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel) {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
