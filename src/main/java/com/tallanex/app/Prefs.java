/*
 * Wraps one private SharedPreferences file with typed getters and setters for the server choice
 * and the split-tunneling exclusions. Other code, such as Api reading the panel address, uses the
 * same file through of directly. Writes use apply, so they are visible in memory at once and reach
 * disk later.
 */
package com.tallanex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, all kept in one preferences file.
 */
final class Prefs {
    private Prefs() {}

    static SharedPreferences of(Context c) {
        return c.getSharedPreferences("tallanex", Context.MODE_PRIVATE);
    }

    /** True until the user picks a server, so a new install connects with Auto. */
    static boolean autoServer(Context c) {
        return of(c).getBoolean("auto_server", true);
    }

    static void setAutoServer(Context c, boolean on) {
        of(c).edit().putBoolean("auto_server", on).apply();
    }

    /** The chosen server's id, 0 when none. */
    static int serverId(Context c) {
        return of(c).getInt("server_id", 0);
    }

    /**
     * Stores id, name and country in one edit. City, host and port come separately from
     * setServerDetails. Neither setter touches auto_server, which only setAutoServer changes.
     */
    static void setServer(Context c, int id, String name, String countryCode) {
        of(c).edit().putInt("server_id", id).putString("server_name", name)
                .putString("server_country", countryCode).apply();
    }

    static void setServerDetails(Context c, String city, String host, int port) {
        of(c).edit().putString("server_city", city).putString("server_host", host)
                .putInt("server_port", port).apply();
    }

    /** A new mutable copy: the set SharedPreferences hands out must not be changed in place. */
    static Set<String> excludedApps(Context c) {
        return new HashSet<>(of(c).getStringSet("excluded_apps", new HashSet<>()));
    }

    static void setExcludedApps(Context c, Set<String> packages) {
        of(c).edit().putStringSet("excluded_apps", packages).apply();
    }
}
