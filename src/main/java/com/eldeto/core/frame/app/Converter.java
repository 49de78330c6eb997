package com.eldeto.core.frame.app;

public class Converter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * A size in the largest unit (1024 steps) it reaches, rounded to 1/round of that unit: round 100
     * gives two decimals, e.g. 1536 bytes is "1.5 KB".
     */
    public static String convertFileSize(long size, int round) {
        if (size < 1024) {
            return size + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return (double) Math.round(value * round) / round + " " + UNITS[unit];
    }
}
