// Stand-in for Play services' com.google.android.gms.iid.InstanceID (a small replacement written
// for this project, not Google's code): an id made once (a random UUID) and kept in the app's
// default SharedPreferences, so every call gives the same id.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        String id = prefs.getString("instance_id", null);
        if (id == null) {
            // A random UUID string, whereas Play services derives its id from a key pair.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("instance_id", id).apply();
        }
        return id;
    }
}
