/*
 * Performs one synchronous USB transfer per write call, turns the returned count into a
 * WriteResult, and keeps statistics over successful writes that it logs as usb_write_stats
 * records. It logs a per-write record only for an error result or once a close has been requested.
 * The statistics are flushed by a failed write, by a window reaching five seconds, by any
 * successful write after end(), and by end() itself. close is volatile and read without the lock,
 * while the counters are touched only under this object's monitor.
 */
package ru.dorlenix.check;

import java.util.concurrent.atomic.AtomicLong;

final class UsbWriter {

    interface Input {
        Boolean connected();

        Boolean present();

        Boolean isOpen();

        boolean available();

        Integer endpointAddress();

        int transfer(byte[] data, int timeoutMs);
    }

    interface State {
        Boolean get();
    }

    interface Log {
        void record(String record);
    }

    /**
     * Length of a statistics window in clock nanoseconds, measured from the start of its first
     * write to the end of the latest one.
     */
    static final long STATS_INTERVAL_NS = 5_000_000_000L;

    /**
     * Process-wide counter behind localId, so ids run local:1, local:2, and so on.
     */
    private static final AtomicLong localIds = new AtomicLong();

    private static final class Close {
        final SerialBridge.CloseReason reason;
        final long nanos;

        Close(SerialBridge.CloseReason reason, long nanos) {
            this.reason = reason;
            this.nanos = nanos;
        }
    }

    private final String usb;
    private final String port;
    private final Long reader;
    private final int timeout;
    private final UsbReader.Clock clock;
    private final Log log;
    /**
     * Volatile so write can sample it without the lock; set once, by the first closeRequested.
     */
    private volatile Close close;
    /**
     * After end, every later successful write flushes the statistics at once with reason close.
     */
    private boolean ended;
    private long count;
    private long bytes;
    private long duration;
    private long maxDuration;
    /**
     * summary does not reset firstNs or lastNs; firstNs is set again only when a write starts a
     * new window with count 0.
     */
    private long firstNs;
    private long lastNs;
    private String firstId;
    private String lastId;
    private Integer lastEndpoint;

    UsbWriter(
            String usb,
            String port,
            Long reader,
            int timeout,
            UsbReader.Clock clock,
            Log log) {
        this.usb = usb;
        this.port = port;
        this.reader = reader;
        this.timeout = timeout;
        this.clock = clock;
        this.log = log;
    }

    static String localId() {
        return "local:" + localIds.incrementAndGet();
    }

    synchronized void closeRequested(SerialBridge.CloseReason reason, long nanos) {
        if (close == null) close = new Close(reason, nanos);
    }

    synchronized void end() {
        ended = true;
        summary("close");
    }

    /**
     * Logging errors are swallowed so a failing log never changes a write's result.
     */
    private void record(String record) {
        try {
            log.record(record);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A RuntimeException from a state query is reported as null, the same as unknown.
     */
    private static Boolean state(State state) {
        try {
            return state.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String identity() {
        return " usb=" + usb + " port=" + port + " reader=" + reader;
    }

    private String closing(Close before, Close now) {
        return " close_before=" + (before != null)
                + " close_requested=" + (now != null)
                + " close_requested_ns=" + (now == null ? null : now.nanos)
                + " close_reason=" + (now == null ? null : now.reason);
    }

    SerialBridge.WriteResult write(String writeId, byte[] data, Input input) {
        // close is sampled before and after the transfer, so a record shows whether the close
        // arrived during the write.
        Close before = close;
        Boolean connectedBefore = state(input::connected);
        Integer endpoint = null;
        Integer eventReturned = null;
        Long eventStarted = null;
        Long eventEnded = null;
        RuntimeException exception = null;
        // These defaults stand when input.available() is false, in which case no transfer is
        // attempted.
        String reason = "NOT_CONNECTED";
        SerialBridge.WriteResult result =
                new SerialBridge.WriteResult(0, "USB_NOT_CONNECTED");
        try {
            if (input.available()) {
                endpoint = input.endpointAddress();
                eventStarted = clock.nanos();
                try {
                    eventReturned = input.transfer(data, timeout);
                } finally {
                    eventEnded = clock.nanos();
                }
                int returned = eventReturned;
                // Example with 64 bytes requested: -1 gives NEGATIVE_RESULT, 65 gives
                // INVALID_WRITE_COUNT, 40 gives PARTIAL_WRITE and 64 gives FULL_WRITE; only the
                // last two produce a known count.
                if (returned < 0) {
                    reason = "NEGATIVE_RESULT";
                    result = SerialBridge.WriteResult.unknown();
                } else if (returned > data.length) {
                    reason = "INVALID_WRITE_COUNT";
                    result = SerialBridge.WriteResult.unknown();
                } else {
                    reason = returned == data.length ? "FULL_WRITE" : "PARTIAL_WRITE";
                    result = SerialBridge.WriteResult.known(returned, data.length);
                }
            }
        } catch (RuntimeException e) {
            exception = e;
            reason = "EXCEPTION";
            result = SerialBridge.WriteResult.unknown();
        }
        Close now = close;
        Long durationNs = eventStarted != null && eventEnded != null
                ? Math.max(0L, eventEnded - eventStarted) : null;
        // Before any close, writes without an error are not logged one by one and only feed the
        // statistics.
        if (result.error != null || now != null) {
            record("event=usb_write_result" + identity()
                    + " write_id=" + writeId
                    + " endpoint_out=" + endpoint
                    + " requested=" + data.length
                    + " write_timeout_ms=" + timeout
                    + " returned=" + eventReturned
                    + " native_called=" + (eventStarted != null)
                    + " write_started_ns=" + eventStarted
                    + " write_ended_ns=" + eventEnded
                    + " write_duration_ns=" + durationNs
                    + " reason=" + reason
                    + " code=" + (result.error == null ? "OK" : result.error)
                    + " exception=" + (exception == null ? "none" : exception.getClass().getName())
                    + " connected_before=" + connectedBefore
                    + " connected=" + state(input::connected)
                    + " is_open=" + state(input::isOpen)
                    + " present=" + state(input::present)
                    + closing(before, now));
        }
        synchronized (this) {
            // A failed write flushes the current window with reason failure and is not counted in
            // it.
            if (result.error != null) {
                summary("failure");
                return result;
            }
            // The first write of a window fixes the window's start time and first id.
            if (count == 0) {
                firstNs = eventStarted;
                firstId = writeId;
            }
            count++;
            bytes += data.length;
            duration += durationNs;
            maxDuration = Math.max(maxDuration, durationNs);
            lastNs = eventEnded;
            lastId = writeId;
            lastEndpoint = endpoint;
            // Example: a window starting at 1_000_000_000 ns is flushed by the first write that
            // ends at or after 6_000_000_000 ns.
            if (ended || eventEnded - firstNs >= STATS_INTERVAL_NS) {
                summary(ended ? "close" : "interval");
            }
            return result;
        }
    }

    /**
     * All callers hold the monitor; an empty window logs nothing, and the counters are reset so
     * the next write opens a new window.
     */
    private void summary(String trigger) {
        if (count == 0) return;
        record("event=usb_write_stats" + identity()
                + " reason=" + trigger
                + " endpoint_out=" + lastEndpoint
                + " write_timeout_ms=" + timeout
                + " write_count=" + count
                + " write_bytes=" + bytes
                + " write_duration_ns=" + duration
                + " write_max_duration_ns=" + maxDuration
                + " write_first_ns=" + firstNs
                + " write_last_ns=" + lastNs
                + " first_write_id=" + firstId
                + " last_write_id=" + lastId);
        count = 0;
        bytes = 0;
        duration = 0;
        maxDuration = 0;
        firstId = null;
        lastId = null;
    }
}
