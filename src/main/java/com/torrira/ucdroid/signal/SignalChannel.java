/*
 * Holds one channel's latest reading as a current and a pending part, plus a ten-slot ring of
 * converted history values, using offset and slope to map between levels and values.
 */
package com.torrira.ucdroid.signal;

public class SignalChannel {
    private int channelId;
    private double pending;
    private double current;
    private double history[] = new double[10];
    private int cursor;
    private double offset;
    private double slope;

    public SignalChannel(int channelId, double offset, double slope) {
        this.channelId = channelId;
        this.offset = offset;
        this.slope = slope;
        this.current = 0;
        this.cursor = 0;
        for (int i = 0; i < history.length; i++)
            history[i] = 0.0f;
    }

    public void reset() {
        current = 0;
        pending = 0;
    }

    public double toLevel(double pl) {
        return Math.log10(pl) * slope + offset;
    }

    public double getTotal() {
        return current + pending;
    }

    public double getHistoryAt(int index) {
        return history[index];
    }

    public double getCurrent() {
        return current;
    }

    public double getSlope() {
        return slope;
    }

    public double getOffset() {
        return offset;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean hasValue() {
        return (current > 0);
    }

    public void setValues(double current, double pending) {
        this.current = current;
        this.pending = pending;
    }

    public void pushHistory() {
        double pl;
        if (hasValue()) {
            // Inverse of toLevel: with offset 60, slope 20 and total 80 this gives 10^1 = 10, and
            // toLevel(10) returns 80; the reading is then cleared.
            pl = Math.pow(10, (current + pending - offset) / slope);
            reset();
        } else {
            pl = 0;
        }
        // A channel without a value writes 0, which readers treat as an empty slot.
        history[cursor] = pl;
        cursor = (cursor + 1) % history.length;
    }
}
