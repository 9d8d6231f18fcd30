package com.elbenia.skein.core;

/**
 * Conservative cell-range bounds. The reach is padded by one ulp and the cell coordinate is nudged
 * one ulp further outward, so floating-point rounding can never shrink the range.
 */
final class SpatialBounds {

    private SpatialBounds() {}

    /**
     * The int cast saturates, so values beyond the int range clamp to its minimum or maximum.
     */
    static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Example: coordinate 5, reach 2 and bucket 4 give just under 0.75, which is cell 0.
     */
    static int lower(double coordinate, double reach, double bucket) {
        double padded = Math.nextUp(reach);
        return floor(Math.nextDown(Math.nextDown(coordinate - padded) / bucket));
    }

    /**
     * The same example gives just over 1.75, so the range is cells 0 to 1 inclusive. A point
     * exactly on an edge, such as 8 with reach 0, covers both cells 1 and 2.
     */
    static int upper(double coordinate, double reach, double bucket) {
        double padded = Math.nextUp(reach);
        return floor(Math.nextUp(Math.nextUp(coordinate + padded) / bucket));
    }
}
