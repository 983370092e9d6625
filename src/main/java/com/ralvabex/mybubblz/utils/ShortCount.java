package com.ralvabex.mybubblz.utils;

// Short counts for small labels: 999, 1.2k, 15k, 3.4M, 1B
public class ShortCount {

    private static final long[] UNITS = {1_000_000_000L, 1_000_000L, 1_000L};
    private static final String[] SUFFIXES = {"B", "M", "k"};

    public String format(long count) {
        if (count < 0) {
            return "-" + format(-count);
        }
        for (int i = 0; i < UNITS.length; i++) {
            if (count >= UNITS[i]) {
                // One decimal at most, cut rather than rounded so 999999 doesn't become "1000k"
                long tenths = count / (UNITS[i] / 10);
                long whole = tenths / 10;
                long decimal = tenths % 10;
                if (whole >= 100 || decimal == 0) {
                    return whole + SUFFIXES[i];
                }
                return whole + "." + decimal + SUFFIXES[i];
            }
        }
        return String.valueOf(count);
    }
}
