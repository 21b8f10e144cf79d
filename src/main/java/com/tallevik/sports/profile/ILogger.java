package com.tallevik.sports.profile;

import android.support.annotation.StringRes;

/**
 * Logging target that takes a level with either a plain message or a string resource id plus
 * format arguments.
 */
public interface ILogger {
    /**
     * Simple log instead of using Android logcat module
     *
     * @param level   logging level
     * @param message string to be logged
     */
    void log(int level, String message);

    /**
     * Simple log instead of use Android logcat module
     *
     * @param level     logging level
     * @param messageId string resource for the message
     * @param args      optional arguments to format the message
     */
    void log(int level, @StringRes int messageId, Object... args);
}
