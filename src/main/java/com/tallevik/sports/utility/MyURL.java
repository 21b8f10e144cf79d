/*
 * Static link strings plus getProfileAdd, which joins GlobalVar.baseurl, "/accounts/update/" and
 * the given uid, reading baseurl at call time so later changes to it take effect.
 */
package com.tallevik.sports.utility;

public class MyURL {

    public static String fileStoragePrefix = "https://console.firebase.google.com/u/0/project/YOUR_PROJECT_ID/storage/YOUR_PROJECT_ID.appspot.com/files/";
    public static String datasetPrefix = "https://console.firebase.google.com/u/0/project/YOUR_PROJECT_ID/database/YOUR_PROJECT_ID/data/datasets/";

    public static String PRIVACY_URL = "https://www.wellness-app.example/research-data/";

    public static String APP_PUBLIC_LINK = "https://play.google.com/store/apps/details?id=com.tallevik.sports";
    public static String GOOGLE_FIT_PUBLIC_LINK = "https://play.google.com/store/apps/details?id=com.google.android.apps.fitness&hl=en";

    public static String getProfileAdd(String uid) {
        return GlobalVar.baseurl + "/accounts/update/" + uid;
    }
}
