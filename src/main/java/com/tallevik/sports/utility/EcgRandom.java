/*
 * Synthesizes an endless ECG-like test signal. Each getECG call sums six components, P, Q, QRS, S,
 * T and U, each a 99-term cosine series in x that repeats every 2 * RRdur. It then advances x by a
 * small varying step and adds random noise and a slow sine drift. The fields x and sin_x carry the
 * phase between calls, so successive calls trace consecutive points of the waveform.
 */
package com.tallevik.sports.utility;

public class EcgRandom {

    /**
     * Grows without reset; the series are periodic, so only x modulo 2 * RRdur matters.
     */
    double x = 0.0;
    double sin_x = 0.0;

    public EcgRandom() {
    }

    /**
     * Sums harmonics n = 1..99 of cos(pi*n*x/RR) with sine-ratio weights, adds the constant 1/RR
     * and scales by Amp0. Adding Duration moves the pulse to x = -Duration; for P that is -0.16,
     * the same as 0.674 within the 0.833 period. phi must not be an even integer from 2 to 198, or
     * a term becomes 0/0.
     */
    double p_wav(double x, double Amp0, double Width, double Duration, double RR) {
        /****************** 波形計算 *****************/

        //ここでサイン波のみを計算
        double sine = 0.0;
        x += Duration;
        double phi = RR * 2.0 / Width;

        double An = 0.0;
        double sine1 = 1.0 / RR;
        int n;
        for (n = 1; n < 100; n++) {
            An = 0.6366197723675814;            //    2/円周率(2/π)
            double sine3 = Math.sin(Math.PI / (phi * 2.0) * (phi - 2.0 * n)) / (phi - 2.0 * n);
            double sine4 = Math.sin(Math.PI / (phi * 2.0) * (phi + 2.0 * n)) / (phi + 2.0 * n);
            sine += (sine3 + sine4) * An * Math.cos(Math.PI * n * x / RR);
        }
        sine = sine1 + sine;
        return Amp0 * sine;
    }

    /**
     * The constant is Amp0/(2*phi)*(2-phi) and the harmonics are weighted by
     * (1-cos(pi*n/phi))/(n^2*pi^2), so they fade as 1/n^2; qrs_wav and s_wav use the same series.
     * Q is negated and placed at x = -Duration.
     */
    double q_wav(double x, double Amp0, double Width, double Duration, double RR) {
        //ここでサイン波のみを計算
        long n;
        double sine_add = 0.0;
        x += Duration;                    //シフト時間の設定
        double phi = RR * 2.0 / Width;
        double phi0 = phi * 2.0;

        double sine1 = Amp0 / phi0 * (2.0 - phi);

        for (n = 1; n < 100; n++)        //サイン波の総和
        {
            double numerator = (1.0 - Math.cos(Math.PI * (double) n / phi));
            double denominator = (double) n * (double) n * Math.PI * Math.PI;
            double sine_add2 = phi0 * Amp0 / denominator * numerator;
            double sine_add3 = Math.cos(Math.PI * (double) n * x / RR);

            sine_add += sine_add2 * sine_add3;
        }
        return -(sine1 + sine_add);
    }

    /**
     * Unshifted and positive, so the QRS peak sits at x = 0 and at each multiple of 2 * RR.
     */
    double qrs_wav(double x, double Amp0, double Width, double RR) {
        //ここでサイン波のみを計算
        long n;
        double sine_add = 0.0;
        double phi = RR * 2.0 / Width;
        double phi0 = phi * 2.0;

        double sine1 = Amp0 / phi0 * (2.0 - phi);

        for (n = 1; n < 100; n++)        //サイン波の総和
        {
            double numerator = (1.0 - Math.cos(Math.PI * (double) n / phi));
            double denominator = (double) n * (double) n * Math.PI * Math.PI;
            double sine_add2 = phi0 * Amp0 / denominator * numerator;
            double sine_add3 = Math.cos(Math.PI * (double) n * x / RR);

            sine_add += sine_add2 * sine_add3;
        }
        return (sine1 + sine_add);
    }


    double s_wav(double x, double Amp0, double Width, double Duration, double RR) {
        //ここでサイン波のみを計算
        long n;
        double sine_add = 0.0;
        // Subtracting Duration places the negated S pulse after the QRS at x = +0.09, while Q lies
        // before it.
        x -= Duration;                    //シフト時間の設定
        double phi = RR * 2.0 / Width;
        double phi0 = phi * 2.0;

        double sine1 = Amp0 / phi0 * (2.0 - phi);

        for (n = 1; n < 100; n++)        //サイン波の総和
        {
            double numerator = (1.0 - Math.cos(Math.PI * (double) n / phi));
            double denominator = (double) n * (double) n * Math.PI * Math.PI;
            double sine_add2 = phi0 * Amp0 / denominator * numerator;
            double sine_add3 = Math.cos(Math.PI * (double) n * x / RR);

            sine_add += sine_add2 * sine_add3;
        }
        return -(sine1 + sine_add);
    }


    double t_wav(double x, double Amp0, double Width, double Duration, double RR) {
        /****************** 波形計算 *****************/

        //ここでサイン波のみを計算
        double sine = 0.0;
        // Same series as p_wav; the extra 0.045 places T at x = 0.2 + 0.045 = 0.245.
        x = x - Duration - 0.045;
        double phi = RR * 2.0 / Width;

        double An = 0.0;
        double sine1 = 1.0 / RR;
        int n;
        for (n = 1; n < 100; n++) {
            An = 0.6366197723675814;            //    2/円周率(2/π)
            double sine3 = Math.sin(Math.PI / (phi * 2.0) * (phi - 2.0 * n)) / (phi - 2.0 * n);
            double sine4 = Math.sin(Math.PI / (phi * 2.0) * (phi + 2.0 * n)) / (phi + 2.0 * n);
            sine += (sine3 + sine4) * An * Math.cos(Math.PI * n * x / RR);
        }
        sine = sine1 + sine;
        return Amp0 * sine;
    }

    double u_wav(double x, double Amp0, double Width, double Duration, double RR) {
        /****************** 波形計算 *****************/

        //ここでサイン波のみを計算
        double sine = 0.0;
        // Same series as p_wav, placed at x = Duration, which is 0.433 for U.
        x = x - Duration;
        double phi = RR * 2.0 / Width;

        double An = 0.0;
        double sine1 = 1.0 / RR;
        int n;
        for (n = 1; n < 100; n++) {
            An = 0.6366197723675814;            //    2/円周率(2/π)
            double sine3 = Math.sin(Math.PI / (phi * 2.0) * (phi - 2.0 * n)) / (phi - 2.0 * n);
            double sine4 = Math.sin(Math.PI / (phi * 2.0) * (phi + 2.0 * n)) / (phi + 2.0 * n);
            sine += (sine3 + sine4) * An * Math.cos(Math.PI * n * x / RR);
        }
        sine = sine1 + sine;
        return Amp0 * sine;
    }

    public double getECG() {
        double RRdur = 0.4166666567325592;

        double pWave = p_wav(x, 0.25, 0.09, 0.16, RRdur);           //P波
        double qWave = q_wav(x, 0.025, 0.066, 0.166, RRdur);        //Q波
        double qrsWave = qrs_wav(x, 1.6, 0.11, RRdur);              //QRS波
        double sWave = s_wav(x, 0.25, 0.066, 0.09, RRdur);          //S波

        // sum of all waves, T and U waves included
        double sine = pWave + qrsWave + t_wav(x, 0.35, 0.142, 0.2, RRdur) + sWave + qWave
                + u_wav(x, 0.035, 0.0476, 0.433, RRdur);

        // The step ranges from 0.002 to 0.004 as sin_x turns; near 0.003, one 0.833 period takes
        // about 278 calls.
        x += (Math.sin(sin_x) * 0.001) + 0.003;
        // Advancing 0.01 per call makes the step and the drift cycle about every 628 calls.
        sin_x += 0.01;

        // Scales the sum by 1000, adds uniform noise from 0 up to 100 and a drift of up to ±300,
        // then shifts everything down by 150.
        return ((sine * 1000.0) + (Math.random() * 100.0) + (Math.sin(sin_x) * 300.0) - 150.0);

    }
}
