/*
 * Unchecked exception that carries a numeric error code and uses the matching constant's name as
 * its message. The constructor builds its message through getMessageFromErrorCode, so getMessage
 * and getErrorCode always describe the same code.
 */
package com.pelnetra.apdet;

public class ApdetException extends RuntimeException {

	public static final int SMOOTH_FACTOR_IS_BIGGER_THAN_INTERVALS_COUNT = 2;
	public static final int HT_INSUFFICIENT_DATA = 3;
	public static final int HTNEDFILT_INSUFFICIENT_DATA = 4;
	public static final int HTAVSD_INSUFFICIENT_DATA = 5;
	public static final int NO_TIME_DATA_FOR_DETRUNS = 6;

	private int errorCode;

	public ApdetException(int errorCode) {
		super(getMessageFromErrorCode(errorCode));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public static String getMessageFromErrorCode(int errorCode) {

		// This default is kept for any code outside 2 through 6; for example, 0, 1 or 7 all give
		// this message.
		String message = "Undefined errorCode";

		switch (errorCode) {
		case SMOOTH_FACTOR_IS_BIGGER_THAN_INTERVALS_COUNT:
			message = "SMOOTH_FACTOR_IS_BIGGER_THAN_INTERVALS_COUNT";
			break;
		case HT_INSUFFICIENT_DATA:
			message = "HT_INSUFFICIENT_DATA";
			break;
		case HTNEDFILT_INSUFFICIENT_DATA:
			message = "HTNEDFILT_INSUFFICIENT_DATA";
			break;
		case HTAVSD_INSUFFICIENT_DATA:
			message = "HTAVSD_INSUFFICIENT_DATA";
			break;
		case NO_TIME_DATA_FOR_DETRUNS:
			message = "NO_TIME_DATA_FOR_DETRUNS";
			break;
		}

		return message;
	}
}
