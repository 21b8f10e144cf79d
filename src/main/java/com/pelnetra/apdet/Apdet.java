/*
 * Holds the result of the native RR-interval computation: an array of interval values, an int sum
 * and a double total.
 */
package com.pelnetra.apdet;

public class Apdet {
	public double[] intervals;
	public int sum;
	public double total;
	/**
	 * This constructor never returns normally; it always throws an ApdetException carrying
	 * errorCode.
	 */
	public Apdet(int errorCode) {
		throw new ApdetException(errorCode);
	}

	public Apdet(double[] intervals, int sum, double total) {
		this.intervals = intervals;
		this.sum = sum;
		this.total = total;
	}
}
