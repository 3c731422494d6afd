/*
 * Turns per-channel signal readings into a smoothed baseline and a level from 0 to 5. recordSample
 * stores readings by channel id; each update screens every channel's value through one outlier
 * detector, pushes all channel histories, averages the positive history entries, screens that
 * average through a second detector, blends it into the baseline, and maps the baseline onto five
 * thresholds. The data bytes go into every log call.
 */
package com.torrira.ucdroid.signal;

import com.torrira.ucdroid.api.HexUtils;
import com.torrira.ucdroid.ble.FilterLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NoiseLevelMonitor {
    private byte[] data;
    private double latitude;
    private double longitude;
    private double floor;
    private double[] thresholds = new double[5];
    private List<SignalChannel> channels = new ArrayList<SignalChannel>();
    private double averageSample = 0;
    private AnomalyDetector levelFilter;
    private AnomalyDetector baselineFilter;
    private double baseline = 50.0;
    private int level = 0;
    private boolean warmedUp = false;
    private double referenceValue = 0;
    private double errorSum = 0;
    private int errorCount = 0;

    public NoiseLevelMonitor(byte[] data) {
        // NaN coordinates make hasPosition() return false.
        this(data, Double.NaN, Double.NaN, Double.NaN);
    }

    public NoiseLevelMonitor(byte[] data, double latitude, double longitude, double floor) {
        this.data = data;
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        levelFilter = new AnomalyDetector(10);
        baselineFilter = new AnomalyDetector(10);
    }

    public NoiseLevelMonitor(byte[] data, double latitude, double longitude, double floor, double[] thresholds) {
        this(data, latitude, longitude, floor);
        setThresholds(thresholds);
    }

    public NoiseLevelMonitor(byte[] data, double[] thresholds) {
        this(data, Double.NaN, Double.NaN, Double.NaN);
        setThresholds(thresholds);
    }

    /**
     * With a valid average the baseline moves 20% toward it, e.g. baseline 50 and average 60 give
     * 52; with none, because there were no samples or the average was rejected, it grows 3%, so 50
     * becomes 51.5.
     */
    private void adjustBaseline() {
        if (averageSample > 0) {
            double new_baseline = baseline * 0.8 + averageSample * 0.2;
            FilterLogger.getInstance().logFilterBlend(data, new_baseline, averageSample, baseline, 0.2);
            baseline = new_baseline;
        } else {
            double new_baseline = baseline * 1.03;
            FilterLogger.getInstance().logFilter(data, new_baseline, baseline, 1.03);
            baseline = new_baseline;
        }
    }

    /**
     * Averages only positive entries over every channel's ten history slots, since zero marks an
     * empty slot; returns 0 when there are none.
     */
    private double averageLevel() {
        double actualSum = 0;
        int actualCount = 0;
        double value;
        for (SignalChannel channel : channels) {
            for (int i = 0; i < 10; i++) {
                value = channel.getHistoryAt(i);
                if (value > 0) {
                    actualSum += value;
                    actualCount += 1;
                }
            }
        }
        if (actualCount == 0)
            return 0;
        else
            return actualSum / actualCount;
    }

    public void addChannel(SignalChannel channel) {
        channels.add(channel);
    }

    public double[] getThresholds() {
        return thresholds;
    }

    public double getBaseline() {
        return baseline;
    }

    public double getFloor() {
        return floor;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getLevel() {
        return level;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<SignalChannel> getChannels() {
        return channels;
    }

    public byte[] getData() {
        return data;
    }

    public String getDataText() {
        return HexUtils.toHex(data);
    }

    /**
     * True when either coordinate is set.
     */
    public boolean hasPosition() {
        return (!Double.isNaN(latitude) || !Double.isNaN(longitude));
    }

    /**
     * Reads exactly five values: a shorter array throws ArrayIndexOutOfBoundsException and extra
     * values are ignored.
     */
    public void setThresholds(double thresholds[]) {
        // copy thresholds from another array.
        for (int i = 0; i < 5; i++)
            this.thresholds[i] = thresholds[i];
    }

    public void recordSample(int txPower, int rssi, double smoothing) {
        for (SignalChannel channel : channels) {
            // There is at most one channel per txPower. A repeat id overwrites that channel's
            // values instead of adding another.
            if (channel.getChannelId() == txPower) {
                // Stores txPower - rssi, e.g. -59 and -80 give 21, with smoothing as the pending
                // part.
                channel.setValues(txPower - rssi, smoothing);
                return;
            }
        }

        // New channels get offset 60 and slope 20 for their level conversion.
        SignalChannel channel = new SignalChannel(
                txPower,
                60.0,
                20.0);
        channel.setValues(txPower - rssi, smoothing);
        channels.add(channel);
    }

    public void update() {
        boolean hasSamples = false;
        double value;

        // A rejected channel is reset before pushHistory below, so its history slot records 0 and
        // averageLevel skips it.
        for (SignalChannel channel : channels) {
            if (channel.hasValue()) {
                hasSamples = true;
                // Filter out the outliers.
                if (levelFilter.isOutlier(channel.getTotal(),
                        7.0,
                        15.0,
                        1.03)) {
                    FilterLogger.getInstance().logOutlierPloss(data, true, channel.getTotal(), levelFilter.getSigma());
                    channel.reset();
                } else {
                    FilterLogger.getInstance().logOutlierPloss(data, false, channel.getTotal(), levelFilter.getSigma());
                    if (warmedUp) {
                        errorSum += channel.toLevel(referenceValue) - channel.getCurrent();
                        ++errorCount;
                    }
                }
            }
            // Runs for every channel, valued or not, so all histories advance in step.
            channel.pushHistory();
        }

        // With no samples a 0 is fed in, which always counts as an outlier and multiplies the
        // level filter's sigma by 1.03, capped at 15.
        if (!hasSamples) {
            boolean filterResult = levelFilter.isOutlier(
                    0,
                    7.0,
                    15.0,
                    1.03);
            FilterLogger.getInstance().logOutlierPloss(data, filterResult, 0, levelFilter.getSigma());
        }

        // Adjust baseline.
        averageSample = averageLevel();
        // Calm 3 and cap 4 make this filter tighter; a rejected average is zeroed so
        // adjustBaseline only grows the baseline by 3%.
        boolean isOutlier = baselineFilter.isOutlier(averageSample,
                3.0,
                4.0,
                1.03);
        FilterLogger.getInstance().logOutlierDistance(data, isOutlier, averageSample, baselineFilter.getSigma());
        if (isOutlier)
            averageSample = 0; // be conservative if it is outlier
        adjustBaseline();

        // Update level
        int new_level = 0;
        // The loop does not stop early, so the highest i whose threshold exceeds the baseline
        // wins: thresholds 90, 70, 50, 30, 10 and baseline 40 give level 3; a baseline at or above
        // all thresholds gives 0.
        for (int i = 1; i <= 5; i++)
            if (baseline < thresholds[i - 1])
                new_level = i;
        if (level != new_level) {
            level = new_level;
        }
    }
}
