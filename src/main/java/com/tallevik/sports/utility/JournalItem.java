/*
 * Plain data record for one journal entry; the static strings are values for its type field, while
 * value and Other hold untyped payloads.
 */
package com.tallevik.sports.utility;

public class JournalItem
{
    public String journalId;
    public String type;
    public Object value;
    public long timeImported;
    public int source;
    public Object Other;

    // values for the "type" field
    public static String MinHR = "MinHR";
    public static String MaxHR = "MaxHR";
    public static String MaxCALM = "MaxCALM";
    public static String SleepScore = "SleepScore";
}
