/*
 * Tracks traffic statistics for one StreamBuffer. onProduced counts incoming bytes and runs a
 * probe, and onConsumed counts consumed bytes and raises low or critical buffer callbacks. The
 * probe is a small state machine: startProbe arms it, the next produced item starts it, and it
 * ends once a requested span of timestamps has arrived. The caller reads the results, then calls
 * onGetProbeResults.
 */
package com.dorsara.libsldp;

class Metrics {
    private static final String TAG = "Metrics";
    private static final long TEST_DURATION = 10;
    private static final long PROBE_BIAS_MS = 100;
    private static final long NSEC_IN_SEC = 1000000000L;
    private static final int LOW_BUFFER_MS = 500;
    private static final int CRITICAL_BUFFER_MS = 200;

    private StreamBuffer buffer;
    long bytesRate;
    long bytesBandwidth;
    long bytesProbe;
    long probeStartDtsMs;
    long probeDurationMs;
    long probeStartRealTimeNs;
    long probeEndRealTimeNs;
    long bufferLvlMs;
    long testStartTimeNs = -1;

    /**
     * Milliseconds already held by the decoder, added to the buffered span in onConsumed.
     */
    private long mDecoderBufferLvlMs;

    enum PROBE_STATE {
        NONE,
        SHOULD_START,
        IN_PROGRESS,
        DONE
    }

    PROBE_STATE probe = PROBE_STATE.NONE;

    Metrics(StreamBuffer buffer) {
        this.buffer = buffer;
    }

    void setDecoderBufferLvl(long lvl) {
        this.mDecoderBufferLvlMs = lvl;
    }

    /**
     * Example: after startProbe(2000), an item at dts 5000 starts the probe, and one at 6900 ends
     * it because 6900 + 100 reaches 7000; probeDurationMs then becomes the actual 1900.
     */
    void onProduced(BufferItem item) {
        bytesBandwidth += item.getData().length;

        if (probe == PROBE_STATE.SHOULD_START) {
            probeStartDtsMs = item.ts().dtsMs();
            probeStartRealTimeNs = System.nanoTime();
            probe = PROBE_STATE.IN_PROGRESS;
        }

        if (probe == PROBE_STATE.IN_PROGRESS) {
            bytesProbe += item.getData().length;
            if ((item.ts().dtsMs() + PROBE_BIAS_MS) >= (probeStartDtsMs + probeDurationMs)) {
                probeDurationMs = item.ts().dtsMs() - probeStartDtsMs;
                probeEndRealTimeNs = System.nanoTime();
                probe = PROBE_STATE.DONE;
            }
        }
    }

    /**
     * Buffer level is the decoder level plus the span from this item to the buffer's end. Example:
     * decoder 100, end 10300 and item 10000 give 400, which is below 500 but not below 200, so
     * onLowBuffer fires.
     */
    void onConsumed(BufferItem item) {
        bytesRate += item.getData().length;

        bufferLvlMs = mDecoderBufferLvlMs + (buffer.endTs().dtsMs() - item.ts().dtsMs());

        if (bufferLvlMs < CRITICAL_BUFFER_MS) {
            StreamListener l = ConnectionManager.INSTANCE.getStreamListener(buffer.getConnectionId());
            if (l != null) {
                l.onCriticalBuffer(buffer, bufferLvlMs);
            }
        } else if (bufferLvlMs < LOW_BUFFER_MS) {
            StreamListener l = ConnectionManager.INSTANCE.getStreamListener(buffer.getConnectionId());
            if (l != null) {
                l.onLowBuffer(buffer, bufferLvlMs);
            }
        }
    }

    /**
     * Callers sample bytesRate or bytesBandwidth and then reset it, so each counter covers one
     * interval.
     */
    void resetRate() {
        bytesRate = 0;
    }

    void resetBandwidth() {
        bytesBandwidth = 0;
    }

    void startProbe(long duration) {
        bytesProbe = 0;
        probeStartDtsMs = 0;
        probeDurationMs = duration;
        probeStartRealTimeNs = 0;
        probeEndRealTimeNs = 0;
        probe = PROBE_STATE.SHOULD_START;
    }

    /**
     * A new probe may start only when none is armed or running.
     */
    boolean canStartProbe() {
        return probe == PROBE_STATE.NONE || probe == PROBE_STATE.DONE;
    }

    boolean isProbeDone() {
        return probe == PROBE_STATE.DONE;
    }

    void onGetProbeResults() {
        probe = PROBE_STATE.NONE;
    }

    /**
     * Wall-clock length of the finished probe in milliseconds.
     */
    long getProbeRealTimeMs() {
        return (probeEndRealTimeNs - probeStartRealTimeNs) / 1000000L;
    }
}
