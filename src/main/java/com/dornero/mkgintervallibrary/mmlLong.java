package com.dornero.mkgintervallibrary;

class mmlLong {

    /**
     * Start inverted so the first update sets both min and max.
     */
    long min = Long.MAX_VALUE;
    long max = Long.MIN_VALUE;
    long last = Long.MIN_VALUE;

    mmlLong() {
    }

    mmlLong(mmlLong old) {
        min = old.min;
        max = old.max;
        last = old.last;
    }

    // starts a new interval whose range is seeded with the previous last value
    void initInterval () {
        // Range collapses to the previous last value; if no update happened, it starts inverted
        // again, so the next update sets both min and max.
        if (last == Long.MIN_VALUE) {
            min = Long.MAX_VALUE;
            max = Long.MIN_VALUE;
        } else {
            min = max = last;
        }
        last = Long.MIN_VALUE;
    }

    void update(long val)
    {
        if (val > max) max = val;
        if (val < min) min = val;
        last = val;
    }

    long getMin() {
        return min;
    }
    long getMax() {
        return max;
    }
    long getLast() {
        return last;
    }

    /**
     * Merges only the range; last keeps this object's value.
     */
    void sumMml(mmlLong other)
    {
        if (other.max > max) max = other.max;
        if (other.min < min) min = other.min;
    }
}
