/*
 * Runs a reader loop on its own thread: it reserves one block of space in an RxBuffer, reads one
 * USB block into a reused buffer, and commits the bytes with their arrival time. Other threads
 * call stop and closeRequested, which share the lifecycle timestamps with the loop under this
 * object's monitor; stop also wakes the queue so a wait for space can end. A read exception, an
 * out-of-range count, an interrupted wait or a rejected commit ends the loop through fail. fail
 * takes a Failure snapshot, logs it and hands it to the Listener.
 */
package ru.dorlenix.check;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

final class UsbReader implements Runnable {

    /**
     * Reasons attached to a Failure; an RX_OVERFLOW failure carries a null reason instead.
     */
    enum Reason {
        USB_GET_STATUS_FAILED, CONNECTION_CLOSED, OTHER_IO_EXCEPTION, OTHER_EXCEPTION,
        INVALID_READ_COUNT, WAIT_INTERRUPTED
    }

    /**
     * present and isOpen may report null for unknown, isOpen does so unless overridden, and the
     * reader also turns a RuntimeException from either into null.
     */
    interface Input {
        int read(byte[] buffer) throws Exception;

        Boolean present();

        default Boolean isOpen() { return null; }
    }

    interface Clock { long nanos(); }

    interface Listener {
        void failed(Failure failure);

        default void diagnostic(String message) { }
    }

    /**
     * Immutable snapshot of the reader at the moment of failure; fields() renders it as one
     * key=value line, printing null for values that were not recorded.
     */
    static final class Failure {
        final UsbReader reader;
        final String code;
        final String accounting;
        final Reason reason;
        final Integer lost;
        final long nanos;
        final Long stopRequestedNs;
        final Long closeRequestedNs;
        final SerialBridge.CloseReason closeReason;
        final String usb;
        final String port;
        final Integer readTimeoutMs;
        final int requested;
        final Integer returned;
        final Long readStartedNs;
        final Long readEndedNs;
        final Long readDurationNs;
        final Long lastDataNs;
        final String exceptionClass;
        final String queueStats;
        final Boolean isOpen;
        final Boolean present;

        Failure(UsbReader reader, String code, Exception exception, String accounting, Reason reason) {
            this.reader = reader;
            this.code = code;
            this.accounting = accounting;
            this.reason = reason;
            // Read once; null means the number of lost bytes is unknown.
            lost = reader.lost;
            // stop and closeRequested write these three fields from other threads under the same
            // monitor, so reading them together here gives one consistent view.
            synchronized (reader) {
                nanos = reader.clock.nanos();
                stopRequestedNs = reader.stopRequestedNs;
                closeRequestedNs = reader.closeRequestedNs;
                closeReason = reader.closeReason;
            }
            usb = reader.usb;
            port = reader.port;
            readTimeoutMs = reader.readTimeoutMs;
            // requested is always the fixed block size, matching the buffer length that run reads
            // into.
            requested = SerialFrame.BLOCK;
            returned = reader.lastCount;
            readStartedNs = reader.readStartedNs;
            readEndedNs = reader.readEndedNs;
            // Null when either timestamp is missing, for example after an interrupted wait clears
            // both; a negative difference is clamped to 0.
            readDurationNs = readStartedNs == null || readEndedNs == null ? null
                    : Math.max(0L, readEndedNs - readStartedNs);
            lastDataNs = reader.lastDataNs;
            exceptionClass = exception == null ? "none" : exception.getClass().getName();
            queueStats = reader.queue.stats();
            isOpen = reader.openState();
            present = reader.presence();
        }

        String fields() {
            return "reader=" + reader.id
                    + " reader_usb=" + usb
                    + " port=" + port
                    + " reason=" + reason
                    + " exception=" + exceptionClass
                    + " observed_ns=" + nanos
                    + " accounting=" + accounting
                    + " lost=" + lost
                    + " requested=" + requested + " returned=" + returned
                    + " read_timeout_ms=" + readTimeoutMs
                    + " read_started_ns=" + readStartedNs
                    + " read_ended_ns=" + readEndedNs
                    + " read_duration_ns=" + readDurationNs
                    + " last_data_ns=" + lastDataNs
                    + " stop_requested=" + (stopRequestedNs != null)
                    + " stop_requested_ns=" + stopRequestedNs
                    + " close_requested=" + (closeRequestedNs != null)
                    + " close_requested_ns=" + closeRequestedNs
                    + " close_reason=" + closeReason
                    + " is_open=" + isOpen + " present=" + present;
        }
    }

    /**
     * Process-wide counter giving each reader a distinct id, starting at 1.
     */
    private static final AtomicLong ids = new AtomicLong();
    final long id = ids.incrementAndGet();
    final RxBuffer queue;
    private final Input input;
    private final Clock clock;
    private final Listener listener;
    private final String usb;
    private final String port;
    private final Integer readTimeoutMs;
    /**
     * Cleared by stop and by fail, and read by the loop and by the awaitSpace predicate, possibly
     * from different threads.
     */
    private volatile boolean running = true;
    /**
     * Starts at 0; null means unknown, and a rejected commit sets it to the byte count that was
     * read.
     */
    private volatile Integer lost = 0;
    private volatile Failure failure;
    /**
     * Updated and read only by run and the diagnostics it emits.
     */
    private long receivedBytes;
    private long waits;
    private long waitNanos;
    /**
     * A value of 0 means no wait has been logged yet.
     */
    private long lastWaitLog;
    private Integer lastCount;
    private Long readStartedNs;
    private Long readEndedNs;
    private Long lastDataNs;
    private Long stopRequestedNs;
    private Long closeRequestedNs;
    private SerialBridge.CloseReason closeReason;

    UsbReader(RxBuffer queue, Input input, Clock clock, Listener listener,
            String usb, String port, Integer readTimeoutMs) {
        this.queue = queue;
        this.input = input;
        this.clock = clock;
        this.listener = listener;
        this.usb = usb;
        this.port = port;
        this.readTimeoutMs = readTimeoutMs;
    }

    UsbReader(RxBuffer queue, Input input, Clock clock, Listener listener) {
        this(queue, input, clock, listener, "none", "none", null);
    }

    /**
     * Only the first call records its time; the queue is woken after leaving the monitor so a wait
     * whose predicate reads running can end.
     */
    void stop() {
        synchronized (this) {
            if (stopRequestedNs == null) stopRequestedNs = clock.nanos();
            running = false;
        }
        queue.wake();
    }

    /**
     * The first request wins, and later calls keep the original time and reason.
     */
    synchronized void closeRequested(SerialBridge.CloseReason reason, long now) {
        if (closeRequestedNs == null) {
            closeRequestedNs = now;
            closeReason = reason;
        }
    }

    Integer lost() { return lost; }
    Failure failure() { return failure; }

    private Boolean presence() {
        try {
            return input.present();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Boolean openState() {
        try {
            return input.isOpen();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Only the exact IOException class with one of two exact messages maps to a disconnect reason;
     * a subclass carrying "Connection closed" still yields OTHER_IO_EXCEPTION.
     */
    private static Reason reason(Exception exception) {
        if (exception.getClass() == IOException.class) {
            if ("USB get_status request failed".equals(exception.getMessage())) {
                return Reason.USB_GET_STATUS_FAILED;
            }
            if ("Connection closed".equals(exception.getMessage())) {
                return Reason.CONNECTION_CLOSED;
            }
        }
        return exception instanceof IOException
                ? Reason.OTHER_IO_EXCEPTION
                : Reason.OTHER_EXCEPTION;
    }

    /**
     * running is cleared first and failure is stored before the listener runs, so a listener
     * calling failure() or lost() sees this snapshot.
     */
    private void fail(String code, Exception exception, String accounting, Reason reason) {
        running = false;
        failure = new Failure(this, code, exception, accounting, reason);
        listener.diagnostic("event=reader_failed " + failure.fields() + " " + failure.queueStats);
        listener.failed(failure);
    }

    /**
     * The lifecycle text is built under the monitor for a consistent view; the listener is called
     * outside it.
     */
    private void diagnostic(String event, String fields) {
        String lifecycle;
        synchronized (this) {
            lifecycle = " stop_requested=" + (stopRequestedNs != null)
                    + " stop_requested_ns=" + stopRequestedNs
                    + " close_requested=" + (closeRequestedNs != null)
                    + " close_requested_ns=" + closeRequestedNs
                    + " close_reason=" + closeReason;
        }
        listener.diagnostic("event=" + event
                + " reader=" + id
                + " reader_usb=" + usb
                + " port=" + port
                + " observed_ns=" + clock.nanos()
                + " " + queue.stats()
                + " usb_received=" + receivedBytes
                + " waits=" + waits
                + " wait_ns=" + waitNanos
                + " lost=" + lost
                + " last_data_ns=" + lastDataNs
                + lifecycle
                + " " + fields);
    }

    @Override
    public void run() {
        // One buffer is reused for every read; its length is both the reservation size and the
        // upper bound for a valid count.
        byte[] buffer = new byte[SerialFrame.BLOCK];
        try {
            while (running) {
                RxBuffer.Reservation reservation = queue.reserve(buffer.length);
                if (reservation == null) {
                    long waitStart = clock.nanos();
                    waits++;
                    // At most one wait start/end pair is logged per second, and the first wait
                    // always logs because lastWaitLog is 0. Example: after a logged wait at 10.0
                    // s, a wait at 10.4 s is not logged and one at 11.0 s is.
                    boolean emitWaitDiagnostic = lastWaitLog == 0 || waitStart - lastWaitLog >= 1_000_000_000L;
                    if (emitWaitDiagnostic) {
                        lastWaitLog = waitStart;
                        diagnostic("rx_wait_start", "");
                    }
                    try {
                        reservation = queue.awaitSpace(buffer.length, () -> running);
                    } catch (InterruptedException cancelled) {
                        // An interrupt after stop counts as cancellation, not failure; otherwise
                        // the read fields are cleared because no read took place, and lost becomes
                        // unknown.
                        if (running) {
                            lost = null;
                            readStartedNs = null;
                            readEndedNs = null;
                            lastCount = null;
                            fail("USB_READ_FAILED", cancelled, "wait_interrupted", Reason.WAIT_INTERRUPTED);
                        }
                        // The interrupt flag is restored in both cases.
                        Thread.currentThread().interrupt();
                        return;
                    } finally {
                        // Runs on every exit from the wait, interruption included, so waitNanos
                        // covers this wait; cancelled is true only when the loop stopped without a
                        // failure.
                        long elapsed = Math.max(0L, clock.nanos() - waitStart);
                        waitNanos += elapsed;
                        if (emitWaitDiagnostic) {
                            diagnostic("rx_wait_end", "cancelled=" + (!running && failure == null));
                        }
                    }
                }
                // A null from awaitSpace ends the loop without recording a failure.
                if (reservation == null) return;
                try {
                    // Re-checked after getting space so a stop during the wait does not start
                    // another read; the finally still releases the reservation.
                    if (!running) return;
                    // Values from the previous read are cleared so a failure snapshot never mixes
                    // old and new values.
                    lastCount = null;
                    readEndedNs = null;
                    readStartedNs = clock.nanos();
                    int count;
                    try {
                        count = input.read(buffer);
                    } catch (Exception exception) {
                        readEndedNs = clock.nanos();
                        Reason reason = reason(exception);
                        // For a disconnect candidate, lost keeps its current value and the
                        // accounting is tagged no_count_disconnect_candidate.
                        boolean disconnectedCandidate = reason == Reason.USB_GET_STATUS_FAILED
                                || reason == Reason.CONNECTION_CLOSED;
                        // Unless the failure looks like a disconnect, the lost count becomes unknown.
                        if (!disconnectedCandidate) lost = null;
                        fail("USB_READ_FAILED", exception,
                                disconnectedCandidate ? "no_count_disconnect_candidate" : "unknown", reason);
                        return;
                    }
                    long returnedNs = clock.nanos();
                    readEndedNs = returnedNs;
                    lastCount = count;
                    // A count of -1, or of buffer.length + 1, fails as INVALID_READ_COUNT; 0 is
                    // valid but leaves lastDataNs unchanged.
                    if (count < 0 || count > buffer.length) {
                        lost = null;
                        fail("USB_READ_FAILED", null, "invalid_count", Reason.INVALID_READ_COUNT);
                        return;
                    }
                    if (count > 0) lastDataNs = returnedNs;
                    receivedBytes += count;
                    // A rejected commit means the bytes just read were dropped, so lost becomes
                    // that count; the accounting tells a closed queue apart from any other
                    // rejection.
                    if (!queue.commit(reservation, buffer, count, returnedNs)) {
                        lost = count;
                        fail("RX_OVERFLOW", null,
                                queue.closed() ? "queue_discarded" : "reservation_violation",
                                null);
                        return;
                    }
                } finally {
                    // Once a reservation is obtained it is released on every path, returns and
                    // failures included.
                    queue.release(reservation);
                }
            }
        } finally {
            // Emitted once each time run exits, whether it stopped, failed or threw.
            diagnostic("reader_end", "requested=" + buffer.length + " returned=" + lastCount);
        }
    }
}
