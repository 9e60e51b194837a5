/*
 * Represents a media timestamp as a decode time plus a presentation offset, both counted in ticks
 * of a timescale, and converts it to milliseconds or microseconds. The default timescale is 1000,
 * so millisecond values pass through unchanged.
 */
package com.dorsara.libsldp;

import java.util.concurrent.TimeUnit;

class Timestamp {
    private static final String TAG = "Timestamp";
    private static final int TIMESCALE_MS = 1000;

    private long dts;
    private int offset;
    private int timescale;

    Timestamp() {
        dts = 0;
        offset = 0;
        timescale = TIMESCALE_MS;
    }

    Timestamp(long pts) {
        dts = pts;
        offset = 0;
        timescale = TIMESCALE_MS;
    }

    Timestamp(long dts, int offset, int timescale) {
        this.dts = dts;
        this.offset = offset;
        this.timescale = timescale;
    }

    /**
     * Other scales are converted through a double and truncated by the long cast, so dts 90000 at
     * timescale 90000 gives 1000 ms.
     */
    long dtsMs() {
        return timescale == TIMESCALE_MS
                ? dts
                : (long) (dts/(double)timescale * TIMESCALE_MS);
    }

    long ptsMs() {
        return timescale == TIMESCALE_MS
                ? dts + offset
                : (long) ((dts + offset)/(double)timescale * TIMESCALE_MS);
    }

    long ptsUs() {
        return TimeUnit.MILLISECONDS.toMicros(ptsMs());
    }

    long pts() {
        return dts + offset;
    }

    /**
     * Compares the raw fields, so 1000 ticks at scale 1000 and 90000 ticks at scale 90000 are
     * unequal even though both are 1000 ms.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timestamp ts = (Timestamp) o;

        return timescale == ts.timescale && dts == ts.dts && offset == ts.offset;
    }
}
