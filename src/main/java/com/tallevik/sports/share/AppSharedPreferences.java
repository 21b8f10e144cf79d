/*
 * Stores the profile as one JSON string under a single key and the sensor address as a plain
 * string, both in one private preferences file. Each call fetches the file again, so the class
 * keeps no state of its own.
 */
package com.tallevik.sports.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallevik.sports.Logger;
import com.tallevik.sports.firebase.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile (as JSON) and the paired sensor's address, in the app's
 * preferences.
 */
public class AppSharedPreferences {
    private static final String TAG = "app_prefs";
    private static final String PREFS = "app_prefs";
    private static final String KEY_PROFILE = "user_profile";
    private static final String KEY_DEVICE = "device_mac_address";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Null when no profile is stored, i.e. nobody is signed in. */
    public static User loadUserProfile(Context ctx) {
        String json = prefs(ctx).getString(KEY_PROFILE, null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            User user = new User();
            // An absent key comes back as null, not as an empty string. Android's JSONObject.put
            // removes a key whose value is null, so a profile saved with a null photo loads with a
            // null photo.
            user.uid = o.optString("uid", null);
            user.email = o.optString("email", null);
            user.name = o.optString("name", null);
            user.photo = o.optString("photo", null);
            // Missing numbers read as 0 and a missing newsletter as false, so a missing gender
            // gives GENDER_MAIL.
            user.birthday = o.optLong("birthday");
            user.currentMinHR = o.optInt("currentMinHR");
            user.gender = o.optInt("gender");
            user.weight = o.optInt("weight");
            user.height = o.optInt("height");
            user.newsletter = o.optBoolean("newsletter");
            return user;
        } catch (JSONException e) {
            Logger.e(TAG, "loadUserProfile: " + e.toString());
            return null;
        }
    }

    /** A null user clears the stored profile. */
    public static void saveUserProfile(Context ctx, User user) {
        if (user == null) {
            prefs(ctx).edit().remove(KEY_PROFILE).apply();
            return;
        }
        try {
            JSONObject o = new JSONObject()
                    .put("uid", user.uid).put("email", user.email).put("name", user.name).put("photo", user.photo)
                    .put("birthday", user.birthday).put("currentMinHR", user.currentMinHR).put("gender", user.gender)
                    .put("weight", user.weight).put("height", user.height).put("newsletter", user.newsletter);
            // apply writes to disk in the background, but the next loadUserProfile already sees
            // the new value.
            prefs(ctx).edit().putString(KEY_PROFILE, o.toString()).apply();
        } catch (JSONException e) {
            Logger.e(TAG, "saveUserProfile: " + e.toString());
        }
    }

    /** The literal string "null" when no sensor has been paired. */
    public static String getDeviceMacAddress(Context ctx) {
        return prefs(ctx).getString(KEY_DEVICE, "null");
    }

    public static void setDeviceMacAddress(Context ctx, String address) {
        prefs(ctx).edit().putString(KEY_DEVICE, address).apply();
    }
}
