/*
 * Turns millisecond values into text: either a clock time in 12-hour hh:mm AM/PM form in the
 * default time zone, or an elapsed duration as HH:MM:SS.
 */
package com.tallevik.sports.utility;

import java.util.Calendar;

public class TimeUtility {

	public static String milliToHHMMAA(long millis) {

		Calendar calendar = Calendar.getInstance();
		String am_pm = "";
		calendar.setTimeInMillis(millis);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 12) {
			am_pm = "AM";
		} else {
			am_pm = "PM";
		}
		// Maps 0 and 12 to 12 and every other hour to hour mod 12, so 0 gives 12 AM and 15 gives
		// 03 PM.
		hour = hour % 12 == 0 ? 12 : hour % 12;
		String strHour = (hour / 10 >= 1) ? "" + hour : "0" + hour;
		int minute = calendar.get(Calendar.MINUTE);
		String strMin = (minute / 10 >= 1) ? minute + "" : "0" + minute;

		String HHmm = strHour + ":" + strMin + " " + am_pm;
		return HHmm;
	}

	public static String durationFormatHHMMSS(long millis) {

		// Whole seconds with the remainder dropped; for example, 3,725,400 ms gives 3725 s, which
		// is 62 minutes and 5 seconds and is shown as 01:02:05.
		int nBias = (int) millis / 1000;
		int nBias_sec = nBias % 60;
		String ssBias = "";
		if (nBias_sec < 10)
			ssBias = "0" + nBias_sec;
		else
			ssBias = "" + nBias_sec;

		int nBias_min = nBias / 60;
		int nBias_min_m = nBias_min % 60;
		String mmBias = "";
		if (nBias_min_m < 10)
			mmBias = "0" + nBias_min_m;
		else
			mmBias = "" + nBias_min_m;

		// Hours do not wrap at 24, so 100 hours is shown as 100.
		int nBias_hour = nBias_min / 60;
		String hhBias = "";
		if (nBias_hour < 10)
			hhBias = "0" + nBias_hour;
		else
			hhBias = "" + nBias_hour;

		return hhBias + ":" + mmBias + ":" + ssBias;
	}

}
