/*
 * Converts between degrees and meters at a given latitude by looking up a 90-row table, one row
 * per whole degree from 0 to 89, and interpolating linearly between neighbouring rows. Both
 * methods fold the southern hemisphere onto the northern one by taking the absolute latitude,
 * clamp anything at or past 89 degrees to the last row, and differ only in which column they read:
 * column 0 for a degree of latitude, column 1 for a degree of longitude.
 */
package com.torrira.ucdroid.geo;

/**
 * The length of arc of one degree of latitude and longitude on certain latitude.
 */
public class DegreeLengths {
    /**
     * The array of latitude/longitude length in meters. Indexed by integral part
     * of latitude. The latitude is linearly interpolated.
     */
    private static final double[][] gTable = {
            {110574.273438, 111319.492188},
            {110574.617188, 111302.648438},
            {110575.625000, 111252.132812},
            {110577.320312, 111167.953125},
            {110579.679688, 111050.132812},
            {110582.710938, 110898.703125},
            {110586.406250, 110713.718750},
            {110590.765625, 110495.226562},
            {110595.789062, 110243.281250},
            {110601.453125, 109957.968750},
            {110607.765625, 109639.367188},
            {110614.710938, 109287.554688},
            {110622.289062, 108902.648438},
            {110630.484375, 108484.757812},
            {110639.289062, 108033.992188},
            {110648.695312, 107550.492188},
            {110658.687500, 107034.382812},
            {110669.257812, 106485.828125},
            {110680.390625, 105904.984375},
            {110692.070312, 105292.007812},
            {110704.289062, 104647.085938},
            {110717.031250, 103970.398438},
            {110730.273438, 103262.148438},
            {110744.007812, 102522.539062},
            {110758.218750, 101751.773438},
            {110772.882812, 100950.093750},
            {110787.992188, 100117.710938},
            {110803.523438,  99254.890625},
            {110819.453125,  98361.867188},
            {110835.765625,  97438.906250},
            {110852.445312,  96486.281250},
            {110869.460938,  95504.265625},
            {110886.812500,  94493.140625},
            {110904.460938,  93453.210938},
            {110922.382812,  92384.789062},
            {110940.578125,  91288.171875},
            {110959.000000,  90163.687500},
            {110977.640625,  89011.671875},
            {110996.476562,  87832.460938},
            {111015.484375,  86626.406250},
            {111034.632812,  85393.859375},
            {111053.906250,  84135.187500},
            {111073.281250,  82850.757812},
            {111092.734375,  81540.968750},
            {111112.242188,  80206.195312},
            {111131.781250,  78846.835938},
            {111151.320312,  77463.296875},
            {111170.843750,  76056.000000},
            {111190.320312,  74625.351562},
            {111209.734375,  73171.796875},
            {111229.062500,  71695.750000},
            {111248.273438,  70197.679688},
            {111267.351562,  68678.015625},
            {111286.273438,  67137.226562},
            {111305.000000,  65575.773438},
            {111323.531250,  63994.128906},
            {111341.828125,  62392.773438},
            {111359.875000,  60772.183594},
            {111377.648438,  59132.863281},
            {111395.125000,  57475.300781},
            {111412.289062,  55800.000000},
            {111429.109375,  54107.476562},
            {111445.570312,  52398.246094},
            {111461.656250,  50672.824219},
            {111477.343750,  48931.742188},
            {111492.609375,  47175.531250},
            {111507.437500,  45404.730469},
            {111521.812500,  43619.878906},
            {111535.710938,  41821.531250},
            {111549.125000,  40010.230469},
            {111562.023438,  38186.542969},
            {111574.406250,  36351.019531},
            {111586.242188,  34504.238281},
            {111597.531250,  32646.755859},
            {111608.250000,  30779.154297},
            {111618.382812,  28902.005859},
            {111627.929688,  27015.892578},
            {111636.867188,  25121.394531},
            {111645.187500,  23219.101562},
            {111652.882812,  21309.601562},
            {111659.937500,  19393.486328},
            {111666.351562,  17471.347656},
            {111672.109375,  15543.783203},
            {111677.210938,  13611.390625},
            {111681.640625,  11674.770508},
            {111685.406250,   9734.522461},
            {111688.484375,   7791.250488},
            {111690.890625,   5845.557129},
            {111692.601562,   3898.047607},
            {111693.632812,   1949.326782}
    };

    /**
     * Find the length of arc from <code>(longitude, latitude)</code>
     * to <code>(longitude + 1, latitude)</code>. The unit is in meters.
     *
     * @param latitude The latitude on which the arc moves horizontally.
     * @return The length of the arc.
     */
    public static double longitudeLength(double latitude) {
        // The table is symmetric about the equator, so a southern latitude such as -45.5 reads the
        // same rows as 45.5.
        if (latitude < 0)
            latitude = -latitude;
        // Row 89 has no successor to interpolate toward, so latitudes of 89 and above, including
        // 90 at the pole, all return the row-89 value instead of reading past the end of the
        // array.
        if (latitude >= 89)
            return gTable[89][1];
        // Casting truncates, so with a non-negative latitude this is the whole-degree row at or
        // below it, in 0..88 here.
        int index = (int) latitude;
        // Fraction of the way toward the next row, in [0, 1).
        double delta = latitude - index;
        // Linear interpolation: at 45.5, row 45 gives 78846.84 and row 46 gives 77463.30, so the
        // result is 78846.84 - 1383.54 * 0.5, about 78155.07 meters per degree of longitude.
        return gTable[index][1] + (gTable[index + 1][1] - gTable[index][1]) * delta;
    }

    /**
     * Find the length of arc from <code>(longitude, latitude)</code>
     * to <code>(longitude, latitude + 1)</code>. The unit is in meters.
     *
     * @param latitude The latitude on which the arc moves vertically.
     * @return The length of the arc.
     */
    public static double latitudeLength(double latitude) {
        // Same mirroring as longitudeLength; the two methods differ only in reading column 0.
        if (latitude < 0)
            latitude = -latitude;
        // Clamped to row 89 for the same reason as in longitudeLength.
        if (latitude >= 89)
            return gTable[89][0];
        // Row and fraction are found as in longitudeLength.
        int index = (int) latitude;
        double delta = latitude - index;
        // At 45.5 this gives 111131.78 + (111151.32 - 111131.78) * 0.5, about 111141.55 meters per
        // degree of latitude.
        return gTable[index][0] + (gTable[index + 1][0] - gTable[index][0]) * delta;
    }

}
