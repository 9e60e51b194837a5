package com.dorsara.libsldp;

final class C {
    /**
     * MediaCodec dequeue timeout
     */
    static final int DEQUEUE_TIMEOUT = 100000; // 100ms

    /**
     * Time to wait when nothing happens
     */
    static final int SLEEP_TIME = 30; // ms

    static final int START_CACHE_LVL_CHECK_TIME = 100; // 100ms

    static final int WATCH_STARVATION_INTERVAL = 100; // 100ms

    static final int DRIFT_TOLERANCE = 300; // ms

    /**
     * no value
     */
    static final int NO_VALUE = -1;

    private C() {
    }
}
