/*
 * Holds one night's sleep-stage epoch counts, a duration and five sub-scores, and turns them into
 * 1–5 ratings and chart values. The stage counts feed get_tst and get_dse, and calcTST and calcDSE
 * band those results into scores. calcSO, calcBreathing and calcHRVR band their own inputs. The
 * TST, HRVR, BREATHING, SO and DSE fields are read back by index through getValue, and toString
 * writes them in that same order.
 */
package com.tallevik.sports.sleepscore;

public class SleepScore {
    public static int AWAKE = 1;
    public static int REM = 2;
    public static int SHALLOW = 2;
    public static int DEEP = 3;

    public int TST = 0;
    public int DSE = 0;
    public int BREATHING = 0;
    public int SO = 0;
    public int HRVR = 0;

    public int so_wake = 0;
    public int awake = 0;
    public int rem = 0;
    public int shallow = 0;
    public int deep = 0;

    public long duration = 0;

    /**
     * 0 TST
     * 1 HRVR
     * 2 breathing
     * 3 so
     * 4 dse
     */
    public int getValue(int index) {
        switch (index) {
            case 0:
                return TST;
            case 1:
                return HRVR;
            case 2:
                return BREATHING;
            case 3:
                return SO;
            case 4:
                return DSE;

            default:
                return TST;
        }
    }

    public String toString() {
        return TST + "," + HRVR + "," + BREATHING + "," + SO + "," + DSE ;
    }

    /**
     * get the tst value
     */
    public long get_tst() {
        // Scales duration by the fraction of epochs spent asleep. For example, rem 2, shallow 3,
        // deep 1, awake 4 and duration 36,000,000 give 6*36,000,000/10 = 21,600,000. The result is
        // clamped to at least 1.
        long ret = ((rem + shallow + deep) * duration) / getSize();
        if (ret == 0) {
            ret = 1;
        }
        return ret;
    }

    /**
     * get the dse
     * @return dse
     */
    public float get_dse() {
        float d = rem + shallow + deep;
        if (d == 0f) {
            return 0f;
        } else {
            // With those counts, 1/6 ≈ 0.167, which calcDSE scores as 3.
            return deep / d;
        }
    }

    public float[] getArray() {
        return new float[]{awake, rem, shallow, deep};
    }

    public int getSize() {
        int d = awake + rem + shallow + deep;
        // Returning 1 when there are no epochs keeps get_tst and getPloatData from dividing by
        // zero.
        if (d == 0) {
            return 1;
        }
        return d;
    }

    public float getPloatMax(int recordCount) {
        float[] ss = getArray();


        // The arithmetic here is float, so a recordCount of 0 gives Infinity instead of throwing.
        float maxV = (ss[0] * duration / recordCount) / 1000;
        float a, rem1, deep1;
        float[] new_ss = new float[3];
        if (ss.length >= 4) {

            a = ss[0];
            // REM and shallow are merged into one bar before the maximum is taken.
            rem1 = ss[1] + ss[2];
            deep1 = ss[3];
            new_ss[0] = a;
            new_ss[1] = rem1;
            new_ss[2] = deep1;
        }
        for (int i = 0; i < new_ss.length; i++) {
            new_ss[i] = new_ss[i] * duration / recordCount / 1000f;
            if (maxV < new_ss[i]) {
                maxV = new_ss[i];
            }
        }
        return maxV;
    }

    public float[] getPloatData() {
        int size = getSize();

        float[] ss = getArray();

        float maxV = (ss[0] * duration / size) / 1000;
        for (int i = 0; i < ss.length; i++) {
            // Each stage becomes its share of duration divided by 1000.
            ss[i] = ss[i] * duration / size / 1000;
            if (maxV < ss[i]) {
                maxV = ss[i];
            }
        }
        return ss;
    }


    /**
     * calculate the score of TST
     */
    public int calcTST() {

        // get_tst()/1000 is long division, done before the float division. 21,600,000 gives 6.0
        // hours, which falls in the 6–7 band and scores 4.
        float h = (get_tst() / 1000 / 3600f);
        if (h > 12 || h < 4) {
            return 1;
        } else if ((12 >= h && h > 10) || (5 > h && h >= 4)) {
            return 2;

        } else if ((10 >= h && h > 9) || (6 > h && h >= 5)) {
            return 3;

        } else if ((9 >= h && h > 8) || (7 > h && h >= 6)) {
            return 4;
        } else if (8 >= h && h >= 7) {
            return 5;
        }
        return 0;
    }


    /**
     * calculate the score of DSE
     * (deep sleep / total sleep)
     */
    public int calcDSE() {

        double dse = get_dse();
        if (dse > 0.35) {
            return 5;
        } else if (dse > 0.25) {
            return 4;
        } else if (dse > 0.15) {
            return 3;
        } else if (dse > 0.05) {
            return 2;
        }
        return 1;
    }


    /**
     * calculate the score of SO
     */
    public int calcSO() {

        // Halves so_wake before banding, so so_wake 100 gives 50, which scores 3.
        float f = so_wake * 0.5f;
        if (f > 80) {
            return 1;
        } else if (f > 60) {
            return 2;
        } else if (f > 40) {
            return 3;
        } else if (f > 20) {
            return 4;
        } else {
            return 5;
        }
    }


    /**
     * calculate the score breath rate
     */
    public static int calcBreathing(double breath) {

        // Higher values score lower. Exactly 0.2 fails the first test and scores 2.
        if (breath > 0.2) {
            return 1;
        } else if (breath > 0.15) {
            return 2;
        } else if (breath > 0.1) {
            return 3;
        } else if (breath > 0.05) {
            return 4;
        } else {
            return 5;
        }
    }


    /**
     * calculate the score of HR variability rate 心率变异
     */
    public static int calcHRVR(int hrvr) {
        // Higher values score higher. For example, 60 passes only the final bound check and scores
        // 4.
        if (hrvr < 30) {
            return 1;
        } else if (hrvr < 40) {
            return 2;

        } else if (hrvr < 60) {
            return 3;

        } else if (hrvr < 70) {
            return 4;
        } else {
            return 5;
        }
    }
}
