/*
 * Flags samples that stray from a sliding window of recent values, using a tolerance that resets
 * to a calm sigma after each accepted sample and grows, up to a cap, after each rejection.
 */
package com.torrira.ucdroid.signal;

import com.torrira.ucdroid.ble.LocationNoise;

public class AnomalyDetector {
    private double sigma;
    private double mean;
    private double window[] = null;
    private int index;

    public AnomalyDetector(int n) {
        window = new double[n];
        for (int i = 0; i < n; i++)
            window[i] = 0;
        index = 0;
    }

    public boolean isOutlier(double x, double sigma_calm, double sigma_max, double sigma_incr) {
        boolean outlier = false;
        // A zero sample is always an outlier. Otherwise error is the mean absolute difference from
        // the window, but any zero slot forces it to 0, so until every slot is filled only zero
        // samples are rejected.
        if (x != 0) {
            double error = 0;
            for (int i = 0; i < window.length; i++)
                if (window[i] != 0)
                    error += Math.abs(window[i] - x);
                else {
                    error = 0;
                    break;
                }
            error /= window.length;
            // With sigma 7, a mean difference above 13.72 is an outlier.
            double tolerance = sigma * 1.96;
            if (error > 0 && error > tolerance)
                outlier = true;
        } else
            outlier = true;

        if (outlier) {
            sigma *= sigma_incr;
            if (sigma > sigma_max)
                sigma = sigma_max;
            window[index] = LocationNoise.nextNoise(mean, sigma);
            index = (index + 1) % window.length;
        } else {
            // update the sliding-window model (mean, deviation)
            sigma = sigma_calm;
            mean = x;
            window[index] = x;
            index = (index + 1) % window.length;
        }
        return outlier;
    }

    public double getSigma() {
        return sigma;
    }
}
