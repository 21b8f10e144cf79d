/*
 * One result returned by SleepAlgorithm's native push methods. Its public fields hold the numbers
 * and a decoded slpst string.
 */
package com.pelnetra.sleep;

import java.io.UnsupportedEncodingException;

public class TimedBeat {
    public double   timeBeat;
    public double   timeSlpst;
    public String   slpst;
    public double   hr;
    public double   Lp;
    public double   Lt;
    public double   isAF;

    /**
     * The -1 initializer is always overwritten by the constructor's calm argument.
     */
    public double calm = -1;

    public TimedBeat(double timeBeat, double timeSlpst, byte[] bSlpst, double hr, double lp, double lt, double isAF, double calm) {
        this.timeBeat = timeBeat;
        this.timeSlpst = timeSlpst;
        try {
            // Decodes as UTF-8. The catch falls back to the platform default charset, and a null
            // array throws.
            this.slpst = new String(bSlpst, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.slpst = new String(bSlpst);
        }
        this.hr = hr;
        this.Lp = lp;
        this.Lt = lt;
        this.isAF = isAF;
        this.calm = calm;
    }
}
