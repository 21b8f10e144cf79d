package com.tallevik.sports.firebase;

/**
 * The user's profile, kept at users/<uid> in the database and in the app's preferences. Public
 * fields only, so the database and AppSharedPreferences can read and write it field by field.
 */
public class User {
    public static final int GENDER_MAIL = 0;
    public static final int GENDER_FEMAIL = 1;

    public String uid;
    public String email;
    public String name;
    public String photo;
    public long birthday;       // ms since 1970
    public int currentMinHR;
    public int gender = GENDER_MAIL;
    public int weight;
    public int height;
    public boolean newsletter;

    public User() {
    }
}
