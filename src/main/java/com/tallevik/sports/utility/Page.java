/*
 * Integer identifiers for the app's five main pages, numbered 0 to 4.
 */
package com.tallevik.sports.utility;

public class Page
{
    public static final int MONITOR_PAGE = 0;
    public static final int SLEEP_PAGE = 1;
    public static final int DATA_PAGE = 2;
    public static final int PROFILE_PAGE = 3;
    public static final int SETTING_PAGE = 4;
}
