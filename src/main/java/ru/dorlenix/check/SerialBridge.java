/*
 * Bridges one USB serial adapter to a remote server over a message channel that carries JSON text
 * for control and binary frames for serial data in both directions. control() runs the
 * bridge.ready handshake, checks the generation and serves serial.request methods and credit;
 * binary() writes server TX frames to the adapter and acknowledges them; pump() turns buffered RX
 * bytes into frames as credit allows. An expect_reboot request starts a reboot that moves through
 * PREPARED, ACKED, DRAINING, DETACHED, PERMISSION and GRANTED, driven by adapter callbacks, and is
 * cleared by bridge.epoch. Each entry point except hello() catches WireJson faults and calls
 * stop(), which runs once, closes the adapters and leaves the bridge inert. Only usb, rx, credit,
 * reboot and the two byte counters are volatile; all other state is plain fields.
 */
package ru.dorlenix.check;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SerialBridge {
    /**
     * Window after a post-ACK read failure in which a detach must be confirmed; usbReadFailed also
     * caps it at the reboot expiry.
     */
    static final long READ_DETACH_GRACE_NS = 2_000_000_000L;
    /**
     * Minimum gap between present() polls while a read failure awaits detach confirmation.
     */
    static final long PRESENCE_POLL_NS = 100_000_000L;
    /**
     * Coalescing time passed to RxBuffer.take in normal operation; pump passes 0 instead while a
     * close or a reboot drain is under way.
     */
    static final long RX_COALESCE_NS = 20_000_000L;
    /**
     * Caps the frames sent per pump() call, so one call never empties a large buffer in a single
     * pass.
     */
    static final int RX_FRAMES_PER_PUMP = 2;

    interface Usb {
        JSONArray ports();
        void open(String port, JSONObject settings, RxBuffer rx) throws Exception;
        void configure(JSONObject settings) throws Exception;
        WriteResult write(byte[] data);
        default WriteResult write(byte[] data, String writeId) { return write(data); }
        void stopReading() throws Exception;
        void close();
        /**
         * Always closes the adapter; returns 0 when stopReading succeeded and null when it threw.
         * usbDetached stores the result as lostRx, and a null there makes pump stop with
         * RX_DATA_LOST.
         */
        default Integer detach() {
            try {
                stopReading();
                return 0;
            } catch (Exception ignored) {
                return null;
            } finally {
                close();
            }
        }
        default void closeRequested(CloseReason reason) {}
        /**
         * Null means presence is unknown; pollReadFailure acts only on an explicit FALSE.
         */
        default Boolean present() { return null; }
        default UsbReader.Failure readFailure() { return null; }
        /**
         * With the default false, usbReadFailed ignores every read failure from this adapter.
         */
        default boolean ownsReader(UsbReader reader) { return false; }
        default String identity() { return "adapter"; }
    }

    enum CloseReason { SERIAL_CLOSE, DETACH, BRIDGE_STOP, SERVICE_DESTROYED, OPEN_FAILED }

    /**
     * Outbound channel and clock. text() and binary() return false when the message cannot be
     * queued, which the bridge turns into NETWORK_BACKPRESSURE.
     */
    interface Sink {
        boolean text(JSONObject message);
        boolean binary(byte[] data);
        void event(JSONObject event);
        default void operation(String id) {}
        void ready();
        void closed(String rejectCode);
        /**
         * Monotonic clock that every deadline here is compared against; utcMillis is used only to
         * turn the reboot deadline into a timeout.
         */
        long nanos();
        default long utcMillis() { return System.currentTimeMillis(); }
        default void state(String message, boolean active) {}
        default void permission(String epoch, Usb usb, long deadline) {}
        default void detached(Usb usb) {}
        default void diagnostic(String message) {}
        default void failure(String message) {}
    }

    private final Contracts contracts;
    private final String deviceId;
    /**
     * Replaced by announceAttach with the adapter found after a reboot.
     */
    private volatile Usb usb;
    private final Sink sink;

    /**
     * Null until bridge.ready arrives; replaced only by a valid bridge.epoch.
     */
    private String generation;
    private String connection;
    /**
     * Per-connection stream positions, reset on open and on a new epoch.
     */
    private long rxOffset, rxSeq, txOffset, txSeq;
    /**
     * Bytes the server currently allows to be sent as RX; serial.credit keeps it at or below
     * SerialFrame.WINDOW.
     */
    private volatile int credit;
    volatile RxBuffer rx = new RxBuffer();
    private long nextStats;
    /**
     * Request id of a pending close, whose response is held back until the RX buffer is empty.
     */
    private String closing;
    private long closeDeadline;
    /**
     * These id sets only grow; each is capped at 4096 entries, after which new ids are rejected.
     */
    private final Set<String> connections = new HashSet<>();
    private final Set<String> requests = new HashSet<>();
    /**
     * Last RX seq sent per connection id, in insertion order, trimmed to the 128 newest;
     * serial.received acks are checked against it.
     */
    private final LinkedHashMap<String, Long> sent = new LinkedHashMap<>();
    private final Set<String> waitIds = new HashSet<>();
    private final Set<String> generations = new HashSet<>();
    private final Set<String> portIds = new HashSet<>();
    private final Set<String> epochs = new HashSet<>();
    /**
     * Together with rebootCount, allows at most four expect_reboot requests per operation id.
     */
    private String rebootOperation;
    private int rebootCount;
    private volatile Reboot reboot;
    private boolean stopped;
    /**
     * Running totals reported only in diagnostics.
     */
    private volatile long rxSent, txWritten;
    private long nextPresencePoll;
    /**
     * Adapter whose detach was already accepted, so repeated reports for it are ignored.
     */
    private Usb detachedUsb;
    /**
     * First read failure seen after the reboot ACK, pending detach confirmation until
     * readFailureDeadline.
     */
    private UsbReader.Failure readFailure;
    private long readFailureDeadline;

    SerialBridge(Contracts contracts, String deviceId, Usb usb, Sink sink) {
        SerialFrame.hex(deviceId);
        this.contracts = contracts;
        this.deviceId = deviceId;
        this.usb = usb;
        this.sink = sink;
    }

    /**
     * Port ids from this list are recorded so that ports announced after a reboot must differ; a
     * fault here is not caught and reaches the caller.
     */
    void hello() {
        JSONArray ports = usb.ports();
        rememberPorts(ports, false);
        send(WireJson.obj("type", "bridge.hello", "protocol_version", 3,
                "device_id", deviceId, "ports", ports));
    }

    /**
     * Every text message passes through here; only operation.event, bridge.ready and bridge.epoch
     * skip the generation match.
     */
    void control(String data) {
        if (stopped) return;
        try {
            checkDeadline();
            // Limit is 128 KiB of UTF-8 bytes, checked before parsing.
            if (data.getBytes(StandardCharsets.UTF_8).length > 128 * 1024) throw WireJson.fault("MESSAGE_TOO_LARGE");
            JSONObject message = WireJson.parse(data);
            String type = message.optString("type");
            // Operation events are accepted only after the handshake and are checked against the
            // HTTP contract rather than the serial one.
            if (type.equals("operation.event")) {
                if (generation == null) throw WireJson.fault("PROTOCOL_ERROR");
                contracts.http("Event", message);
                sink.operation(message.optString("operation_id"));
                sink.event(message);
                return;
            }
            contracts.serial(message);
            // The handshake is accepted once, and only for this device's transport id.
            if (type.equals("bridge.ready")) {
                if (generation != null || !deviceId.equals(message.optString("transport_id"))) {
                    throw WireJson.fault("PROTOCOL_ERROR");
                }
                generation = WireJson.id(message, "generation");
                generations.add(generation);
                sink.ready();
                return;
            }
            // Epoch messages carry the old generation as previous_generation, so epoch() checks it
            // itself.
            if (type.equals("bridge.epoch")) { epoch(message); return; }
            if (generation == null || !generation.equals(message.optString("generation"))) {
                throw WireJson.fault("STALE_GENERATION");
            }
            switch (type) {
                case "serial.request" -> request(message);
                case "serial.credit" -> {
                    requireConnection(message);
                    int bytes = message.optInt("bytes");
                    // The WINDOW cap is written as a subtraction so that credit + bytes cannot
                    // overflow int.
                    if (bytes > SerialFrame.WINDOW - credit) throw WireJson.fault("CREDIT_OVERFLOW");
                    credit += bytes;
                    pump();
                }
                // Only validated, nothing is stored: seq must lie between 1 and the last seq sent
                // on that connection. After five RX frames, an ack with seq 6 fails as
                // UNEXPECTED_ACK.
                case "serial.received" -> {
                    Long have = sent.get(message.optString("connection_id"));
                    long seq = message.optLong("seq");
                    if (have == null || seq < 1 || seq > have) throw WireJson.fault("UNEXPECTED_ACK");
                }
                // A server-reported error stops the bridge without echoing a serial.error back.
                case "serial.error" -> stop(message.optString("code"), false);
                default -> throw WireJson.fault("PROTOCOL_ERROR");
            }
        } catch (WireJson.Fault f) {
            // Faults carry their own code; any other exception is reported as USB_CONTROL_FAILED.
            stop(f.code, true);
        } catch (Exception e) {
            stop("USB_CONTROL_FAILED", true);
        }
    }

    /**
     * Methods that leave the switch normally fall through to one success response and a pump;
     * close and list_ports return early with their own response.
     */
    private void request(JSONObject message) throws Exception {
        String requestId = WireJson.id(message, "request_id");
        String method = message.optString("method");
        // The id is recorded before the closing and reboot checks, so a request rejected by them
        // still uses up its id.
        if (requests.size() >= 4096 || !requests.add(requestId)) {
            throw WireJson.fault("DUPLICATE_REQUEST");
        }
        if (closing != null) throw WireJson.fault("PORT_CLOSING");
        if (reboot != null) throw WireJson.fault("REBOOT_NOT_READY");
        switch (method) {
            case "list_ports" -> {
                send(WireJson.obj("type", "serial.response",
                        "generation", generation, "request_id", requestId,
                        "error", null, "ports", usb.ports()));
                return;
            }
            // One connection at a time, and each connection id can be opened only once.
            case "open" -> {
                if (connection != null) throw WireJson.fault("PORT_BUSY");
                String connectionId = WireJson.id(message, "connection_id");
                if (connections.size() >= 4096 || !connections.add(connectionId)) {
                    throw WireJson.fault("STALE_CONNECTION");
                }
                connection = connectionId;
                rxOffset = rxSeq = txOffset = txSeq = 0;
                credit = message.optInt("rx_credit");
                // A fresh buffer is handed to the adapter, so no bytes from an earlier connection
                // are framed on this one.
                rx = new RxBuffer();
                // Evicts the oldest entry, whose key is first in insertion order.
                sent.put(connectionId, 0L);
                if (sent.size() > 128) {
                    sent.remove(sent.keySet().iterator().next());
                }
                try {
                    // connection is already set, so the stop below also clears it; the error
                    // response goes out before the stop.
                    usb.open(message.optString("port_id"), message.optJSONObject("settings"), rx);
                } catch (Exception e) {
                    response(requestId, e instanceof WireJson.Fault f ? f.code : "USB_OPEN_FAILED");
                    stop("USB_OPEN_FAILED", false);
                    return;
                }
            }
            case "configure" -> {
                requireConnection(message);
                try {
                    usb.configure(message.optJSONObject("settings"));
                } catch (Exception e) {
                    response(requestId, e instanceof WireJson.Fault f ? f.code : "USB_CONFIGURE_FAILED");
                    stop("USB_CONFIGURE_FAILED", false);
                    return;
                }
            }
            // Only confirms the connection; the response itself is the flush acknowledgement.
            case "flush" -> requireConnection(message);
            case "expect_reboot" -> {
                requireConnection(message);
                String wait = WireJson.id(message, "wait_id");
                String operation = WireJson.id(message, "operation_id");
                // The operation is reported before the duplicate check, so even a rejected wait id
                // is forwarded.
                sink.operation(operation);
                if (waitIds.size() >= 4096 || !waitIds.add(wait)) {
                    throw WireJson.fault("DUPLICATE_REQUEST");
                }
                // The counter restarts whenever the operation id changes; the fifth request for
                // the same operation fails.
                if (!operation.equals(rebootOperation)) { rebootOperation = operation; rebootCount = 0; }
                if (++rebootCount > 4) throw WireJson.fault("REBOOT_NOT_READY");
                Reboot next = new Reboot();
                next.id = wait;
                next.operation = operation;
                next.deadline = message.optString("deadline");
                // The UTC deadline becomes a remaining time in ms, capped at 10 minutes and moved
                // onto the monotonic clock. A deadline 30 s ahead gives expires = now + 30_000 *
                // 1_000_000 ns.
                long timeout = AuthProtocol.timestamp(next.deadline) - sink.utcMillis();
                if (timeout <= 0) throw WireJson.fault("REBOOT_TIMEOUT");
                next.expires = sink.nanos() + Math.min(timeout, 600_000L) * 1_000_000L;
                // From here new requests fail with REBOOT_NOT_READY, and binary() lets through
                // exactly one write while the phase is PREPARED.
                reboot = next;
                diagnostic("reboot_prepare", usb, sink.nanos(), "wait_id=" + wait);
                sink.state("Сервер подготовил USB-перезагрузку. Срок: " + next.deadline, false);
            }
            // The adapter stops reading and is closed first; pump sends the response once the
            // buffer drains, or fails with RX_DRAIN_TIMEOUT after 5 s.
            case "close" -> {
                requireConnection(message);
                diagnostic("port_closing", usb, sink.nanos(), "");
                usb.closeRequested(CloseReason.SERIAL_CLOSE);
                usb.stopReading();
                usb.close();
                closing = requestId;
                closeDeadline = sink.nanos() + 5_000_000_000L;
                pump();
                return;
            }
            default -> throw WireJson.fault("PROTOCOL_ERROR");
        }
        diagnostic("port_" + method, usb, sink.nanos(), "");
        response(requestId, null);
        pump();
    }

    /**
     * Accepts only TX frames for the current generation and connection, and nothing while a close
     * is pending.
     */
    void binary(byte[] raw) {
        if (stopped) return;
        try {
            checkDeadline();
            SerialFrame frame = SerialFrame.decode(raw);
            if (!frame.tx) throw WireJson.fault("PROTOCOL_ERROR");
            if (!frame.generation.equals(generation)) throw WireJson.fault("STALE_GENERATION");
            if (connection == null || !connection.equals(frame.connection) || closing != null) {
                throw WireJson.fault("STALE_CONNECTION");
            }
            if (reboot != null && reboot.phase != Phase.PREPARED) {
                throw WireJson.fault("REBOOT_WRITE_ALREADY_SENT");
            }
            // With txSeq 3 and txOffset 100, only seq 4 at offset 100 is accepted; seq 3 gives
            // DUPLICATE_TX and seq 5 gives SEQUENCE_GAP.
            if (frame.seq != txSeq + 1 || frame.offset != txOffset) {
                throw WireJson.fault(frame.seq <= txSeq ? "DUPLICATE_TX" : "SEQUENCE_GAP");
            }
            // The seq advances before the write, so even a failed write consumes it.
            txSeq = frame.seq;
            // The seq is written as an unsigned decimal after the connection id, so seq 7 on
            // connection c gives "c:7".
            String writeId = connection + ":" + new BigInteger(1, ByteBuffer.allocate(8)
                    .putLong(frame.seq).array());
            WriteResult result;
            try { result = usb.write(frame.bytes, writeId); }
            catch (Exception e) { result = WriteResult.unknown(); }
            // A null result or a count outside 0..length is treated as unknown.
            if (result == null || (result.written != null
                    && (result.written < 0 || result.written > frame.bytes.length))) {
                result = WriteResult.unknown();
            }
            if (result.written != null) txWritten += result.written;
            // No count gives WRITE_UNKNOWN, otherwise the adapter's error is used; a short count
            // with no error becomes PARTIAL_WRITE, so 6 of 10 bytes with no error yields
            // PARTIAL_WRITE.
            String code = result.written == null ? "WRITE_UNKNOWN" : result.error;
            if (result.written != null && result.written != frame.bytes.length && code == null) {
                code = "PARTIAL_WRITE";
            }
            String writeDiagnostic = "write_id=" + writeId + " seq=" + frame.seq
                    + " offset=" + frame.offset + " requested=" + frame.bytes.length
                    + " returned=" + result.written + " code=" + (code == null ? "OK" : code);
            if (code != null) {
                diagnostic("write_error", usb, sink.nanos(), writeDiagnostic);
                sink.failure(code);
                diagnostic("write_ack_attempt", usb, sink.nanos(), writeDiagnostic);
            }
            // The ack goes out even for a failed write, carrying the error code, before the bridge
            // stops.
            JSONObject ack = WireJson.obj("type", "serial.ack", "generation", generation,
                    "request_id", writeId, "written", result.written,
                    "error", code, "usb_monotonic_ns", sink.nanos());
            contracts.serial(ack);
            boolean acknowledged = sink.text(ack);
            if (code != null || !acknowledged) {
                diagnostic("write_ack_queued", usb, sink.nanos(), writeDiagnostic
                        + " ack_queued=" + acknowledged);
            }
            if (!acknowledged) throw WireJson.fault("NETWORK_BACKPRESSURE");
            if (code != null) {
                stop(code, false);
                return;
            }
            // txOffset advances only after a complete, acknowledged write.
            txOffset += frame.bytes.length;
            // Only the single reboot write reaches this point; ackedAt becomes the earliest time
            // at which a detach or read failure is accepted.
            if (reboot != null) {
                reboot.ackedAt = sink.nanos();
                reboot.phase = Phase.ACKED;
                diagnostic("reboot_acked", usb, sink.nanos(), "requested=" + frame.bytes.length
                        + " returned=" + result.written);
                sink.state("USB-запись подтверждена. Ожидание отключения и возврата T-Box до " + reboot.deadline, false);
            }
        } catch (WireJson.Fault f) {
            stop(f.code, true);
        }
    }

    /**
     * Moves buffered RX to the server, then finishes a pending close or reboot drain once the
     * buffer allows.
     */
    void pump() {
        if (stopped) return;
        try {
            checkDeadline();
            // A pending read failure may have been turned into detach handling, which pumps on its
            // own.
            if (pollReadFailure() || stopped) return;
            if (connection == null) return;
            for (int i = 0; i < RX_FRAMES_PER_PUMP; i++) {
                RxBuffer.Block block = rx.take(Math.min(credit, SerialFrame.BLOCK),
                        sink.nanos(), closing == null
                        && (reboot == null || reboot.phase != Phase.DRAINING)
                        ? RX_COALESCE_NS : 0);
                if (block == null) break;
                // rxSeq is pre-incremented, so the first frame of a connection has seq 1 and
                // carries the offset of bytes already sent.
                byte[] frame = new SerialFrame(false, generation, connection,
                        ++rxSeq, rxOffset, block.nanos, block.bytes).encode();
                if (!sink.binary(frame)) throw WireJson.fault("NETWORK_BACKPRESSURE");
                credit -= block.bytes.length;
                rxSent += block.bytes.length;
                rxOffset += block.bytes.length;
                // Records the newest seq so that later serial.received acks can be checked.
                sent.put(connection, rxSeq);
            }
            // nextStats starts at 0, so the first pump emits stats, and after that one line every
            // 5 s.
            if (sink.nanos() >= nextStats) {
                nextStats = sink.nanos() + 5_000_000_000L;
                telemetry("rx_stats");
            }
            // The close finishes only on an empty buffer: the response is sent and the connection
            // cleared.
            if (closing != null) {
                if (rx.size() == 0) {
                    response(closing, null);
                    closing = null;
                    connection = null;
                } else if (sink.nanos() >= closeDeadline) {
                    throw WireJson.fault("RX_DRAIN_TIMEOUT");
                }
            }
            // The drain ends when the buffer is empty or its 5 s deadline passes.
            if (reboot != null && reboot.phase == Phase.DRAINING
                    && (rx.size() == 0 || sink.nanos() >= reboot.drainDeadline)) {
                // Lost bytes are those detach reported plus those still buffered; lostRx 0 with 12
                // bytes left gives 12 and a stop with RX_DATA_LOST.
                Integer lost = reboot.lostRx == null ? null : reboot.lostRx + rx.size();
                diagnostic("detach_sent", usb, sink.nanos(), "lost=" + lost);
                send(WireJson.obj("type", "usb.detached", "generation", generation,
                        "wait_id", reboot.id, "lost_rx_bytes", lost));
                // Only an exact zero loss lets the reboot go on; credit is zeroed along with the
                // connection.
                if (lost != null && lost == 0) {
                    connection = null;
                    credit = 0;
                    reboot.phase = Phase.DETACHED;
                    sink.state("Ожидание USB T-Box до " + reboot.deadline, false);
                    // An adapter that attached while draining is announced only
                    // after the detach has been reported.
                    if (reboot.candidate != null) announceAttach();
                } else {
                    stop("RX_DATA_LOST", false);
                }
            }
        } catch (WireJson.Fault f) {
            stop(f.code, true);
        }
    }

    void usbDetached() { usbDetached(usb, sink.nanos(), "broadcast"); }

    /**
     * owner is checked against the current adapter, so the later usb.detach() call acts on that
     * same adapter.
     */
    void usbDetached(Usb owner, long observedNanos, String evidence) {
        if (stopped) return;
        // Ignores reports for an adapter that was replaced or is already detached.
        if (owner != usb || owner == detachedUsb) {
            diagnostic("detach_ignored", owner, observedNanos,
                    "stale_or_duplicate=true");
            return;
        }
        // The adapter is told about the close before validation, so it is notified even when the
        // detach is then rejected.
        owner.closeRequested(CloseReason.DETACH);
        try {
            checkDeadline();
            diagnostic("detach_confirmed", owner, observedNanos, "evidence=" + evidence);
            // A detach is valid only after the reboot write was acknowledged, and not when it was
            // observed before that ack.
            if (reboot == null || reboot.phase != Phase.ACKED || observedNanos < reboot.ackedAt) {
                throw WireJson.fault("USB_CHANGED");
            }
            UsbReader.Failure failed = owner.readFailure();
            // A read failure the adapter saw before the ack means the device failed before the
            // reboot write.
            if (failed != null && failed.nanos < reboot.ackedAt) throw WireJson.fault("USB_READ_FAILED");
            // A pending read failure whose grace window has expired can no longer be excused by
            // this detach.
            if (readFailure != null && sink.nanos() >= readFailureDeadline) throw WireJson.fault("USB_READ_FAILED");
            detachedUsb = owner;
            readFailure = null;
            sink.detached(owner);
            reboot.lostRx = usb.detach();
            reboot.phase = Phase.DRAINING;
            // Draining gets 5 s, and the pump that follows uses no coalescing because the phase is
            // DRAINING.
            reboot.drainDeadline = sink.nanos() + 5_000_000_000L;
            pump();
        } catch (WireJson.Fault f) {
            stop(f.code, true);
        }
    }

    /**
     * Ownership is checked before anything else so the diagnostic can report it, even for ignored
     * failures.
     */
    void usbReadFailed(Usb owner, UsbReader.Failure failure) {
        boolean owned = owner.ownsReader(failure.reader);
        String fields = failure.fields() + " owns_reader=" + owned;
        if (stopped || owner != usb || owner == detachedUsb || !owned) {
            diagnostic("read_ignored", owner, failure.nanos,
                    fields + " current=false stale_or_detached=true");
            return;
        }
        diagnostic("read_failed", owner, failure.nanos, fields + " current=true");
        try {
            checkDeadline();
            // Other failure codes stop the bridge with that code at once.
            if (!"USB_READ_FAILED".equals(failure.code)) {
                throw WireJson.fault(failure.code);
            }
            // A read error is tolerated only after the reboot ACK, as a sign that a detach is
            // coming.
            if (reboot == null || reboot.phase != Phase.ACKED
                    || failure.nanos < reboot.ackedAt) {
                throw WireJson.fault("USB_READ_FAILED");
            }
            // Only the first failure sets the window: failure at 10 s with expiry at 11 s gives a
            // deadline of 11 s. Resetting nextPresencePoll makes the next poll run at once.
            if (readFailure == null) {
                readFailure = failure;
                readFailureDeadline = Math.min(failure.nanos + READ_DETACH_GRACE_NS,
                        reboot.expires);
                nextPresencePoll = 0;
                sink.state("Ошибка USB-чтения после reboot ACK. До 2 секунд ожидается "
                        + "подтверждение отключения; срок reboot не продлевается.", false);
            }
            if (sink.nanos() >= readFailureDeadline) {
                throw WireJson.fault("USB_READ_FAILED");
            }
            // Absence already seen at failure time counts as a detach; otherwise presence is
            // polled.
            if (Boolean.FALSE.equals(failure.present)) {
                usbDetached(owner, failure.nanos, "device_list_at_read_error");
            } else {
                pollReadFailure();
            }
        } catch (WireJson.Fault f) {
            stop(f.code, true);
        }
    }

    /**
     * Returns true when polling turned into detach handling; at the deadline it throws, and each
     * caller catches the fault.
     */
    private boolean pollReadFailure() {
        if (readFailure == null) return false;
        long now = sink.nanos();
        if (now >= readFailureDeadline) {
            diagnostic("detach_confirmation_timeout", usb, now,
                    "lost=" + readFailure.lost);
            throw WireJson.fault("USB_READ_FAILED");
        }
        if (now >= nextPresencePoll) {
            nextPresencePoll = now + PRESENCE_POLL_NS;
            Boolean present;
            // A failing presence query counts as unknown, not absent.
            try { present = usb.present(); }
            catch (RuntimeException ignored) { present = null; }
            // Unknown presence is not forged into a physical detach.
            if (Boolean.FALSE.equals(present)) {
                usbDetached(usb, now, "device_list_poll");
                return true;
            }
        }
        return false;
    }

    /**
     * Emits one key=value line that snapshots the bridge state; full_ack is true once the reboot
     * has left PREPARED.
     */
    private void diagnostic(String event, Usb owner, long observedNanos, String extra) {
        String phase = reboot == null ? "NONE" : reboot.phase.name();
        sink.diagnostic("event=" + event + " usb=" + owner.identity()
                + " observed_ns=" + observedNanos + " processed_ns=" + sink.nanos()
                + " generation=" + generation + " connection=" + connection
                + " phase=" + phase + " full_ack="
                + (reboot != null && reboot.phase != Phase.PREPARED)
                + " " + rx.stats() + " rx_sent=" + rxSent
                + " tx_written=" + txWritten + " credit=" + credit
                + " " + extra);
    }

    void telemetry(String event) {
        diagnostic(event, usb, sink.nanos(), "");
    }

    /**
     * Once the bridge has stopped, a discovered adapter is closed straight away.
     */
    void usbAttached(Usb discovered, String epoch) {
        if (stopped) { closeUsb(discovered, CloseReason.BRIDGE_STOP); return; }
        try {
            checkDeadline();
            SerialFrame.hex(epoch);
            diagnostic("attach", discovered, sink.nanos(), "usb_epoch=" + epoch);
            // Accepted only while draining or detached, and only one candidate per reboot.
            if (reboot == null || (reboot.phase != Phase.DRAINING && reboot.phase != Phase.DETACHED)
                    || reboot.candidate != null) throw WireJson.fault("UNEXPECTED_REBOOT_EVENT");
            if (epochs.size() >= 4096 || !epochs.add(epoch)) throw WireJson.fault("STALE_GENERATION");
            reboot.candidate = discovered;
            reboot.usbEpoch = epoch;
            // While still draining, the announcement waits until pump has reported the detach.
            if (reboot.phase == Phase.DETACHED) announceAttach();
        } catch (WireJson.Fault f) {
            // On any failure the candidate is closed before the bridge stops, since it is not yet
            // the current adapter.
            closeUsb(discovered, CloseReason.BRIDGE_STOP);
            stop(f.code, true);
        } catch (Exception e) {
            closeUsb(discovered, CloseReason.BRIDGE_STOP);
            stop("USB_ATTACH_FAILED", true);
        }
    }

    /**
     * Ports must be non-empty and none may have been seen in hello or in an earlier attach.
     */
    private void announceAttach() {
        JSONArray ports = reboot.candidate.ports();
        if (ports.length() == 0) throw WireJson.fault("USB_NOT_CONNECTED");
        rememberPorts(ports, true);
        reboot.ports = ports;
        // From here every adapter operation targets the new device.
        usb = reboot.candidate;
        send(WireJson.obj("type", "usb.attached", "generation", generation,
                "wait_id", reboot.id, "usb_epoch", reboot.usbEpoch, "ports", ports));
        reboot.phase = Phase.PERMISSION;
        sink.state("USB найден. Ожидание разрешения до " + reboot.deadline, false);
        sink.permission(reboot.usbEpoch, usb, reboot.expires);
    }

    /**
     * The answer must be for the epoch being waited on.
     */
    void usbPermission(String epoch, boolean granted) {
        if (stopped) return;
        try {
            checkDeadline();
            if (reboot == null || reboot.phase != Phase.PERMISSION
                    || !reboot.usbEpoch.equals(epoch)) throw WireJson.fault("STALE_GENERATION");
            send(WireJson.obj("type", "usb.permission", "generation", generation,
                    "wait_id", reboot.id, "usb_epoch", epoch,
                    "status", granted ? "granted" : "denied"));
            // A denial is reported to the server before the bridge stops.
            if (!granted) { stop("USB_PERMISSION_DENIED", false); return; }
            reboot.phase = Phase.GRANTED;
            diagnostic("permission", usb, sink.nanos(), "granted=true");
            sink.state("USB разрешён. Ожидание нового поколения сервера до " + reboot.deadline, false);
        } catch (WireJson.Fault f) {
            stop(f.code, true);
        }
    }

    /**
     * Every reboot field and the port list must match what the bridge announced, with no open
     * connection and an empty RX buffer.
     */
    private void epoch(JSONObject message) {
        if (reboot == null || reboot.phase != Phase.GRANTED || connection != null || rx.size() != 0
                || !generation.equals(message.optString("previous_generation"))
                || !reboot.id.equals(message.optString("wait_id"))
                || !reboot.operation.equals(message.optString("operation_id"))
                || !reboot.usbEpoch.equals(message.optString("usb_epoch"))
                || !Contracts.same(reboot.ports, message.optJSONArray("ports"))) {
            throw WireJson.fault("STALE_GENERATION");
        }
        // New generations are unique across the bridge's lifetime.
        String next = WireJson.id(message, "generation");
        if (generations.size() >= 4096 || !generations.add(next)) throw WireJson.fault("STALE_GENERATION");
        generation = next;
        // Ack history and counters restart under the new generation.
        sent.clear();
        rxOffset = rxSeq = txOffset = txSeq = 0;
        send(WireJson.obj("type", "bridge.epoch_ack", "generation", generation,
                "wait_id", reboot.id, "usb_epoch", reboot.usbEpoch));
        diagnostic("epoch", usb, sink.nanos(), "generation=" + generation);
        // Clearing the reboot lets requests through again and stops deadline checks.
        reboot = null;
        sink.state("USB вернулся. Ожидается серверная идентификация и postcheck.", true);
    }

    /**
     * Ids must be distinct within the list and, with requireFresh, unseen before; the size check
     * runs after the loop, so nothing is added on failure.
     */
    private void rememberPorts(JSONArray ports, boolean requireFresh) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < ports.length(); i++) {
            String id = ports.optJSONObject(i).optString("port_id");
            if (!seen.add(id) || (requireFresh && portIds.contains(id))) {
                throw WireJson.fault("STALE_PORT");
            }
        }
        if (portIds.size() + seen.size() > 4096) throw WireJson.fault("TOO_MANY_PORTS");
        portIds.addAll(seen);
    }

    /**
     * Called first in each entry point that handles a fault, so an expired reboot fails whatever
     * its phase.
     */
    private void checkDeadline() {
        if (reboot != null && sink.nanos() >= reboot.expires) throw WireJson.fault("REBOOT_TIMEOUT");
    }

    private static void closeUsb(Usb owner, CloseReason reason) {
        owner.closeRequested(reason);
        owner.close();
    }

    /**
     * Also closes an attached candidate that is not yet the current adapter.
     */
    void closeUsb(CloseReason reason) {
        closeUsb(usb, reason);
        Reboot current = reboot;
        if (current != null && current.candidate != null) closeUsb(current.candidate, reason);
    }

    private void requireConnection(JSONObject message) {
        if (connection == null || !connection.equals(message.optString("connection_id"))) {
            throw WireJson.fault("STALE_CONNECTION");
        }
    }

    private void response(String id, String error) {
        send(WireJson.obj("type", "serial.response", "generation", generation,
                "request_id", id, "error", error));
    }

    /**
     * Messages are checked against the serial contract before sending; one that cannot be queued
     * raises NETWORK_BACKPRESSURE.
     */
    private void send(JSONObject message) {
        contracts.serial(message);
        if (!sink.text(message)) throw WireJson.fault("NETWORK_BACKPRESSURE");
    }

    /**
     * Later calls do nothing; all connection and reboot state is cleared, and the sink hears
     * closed last.
     */
    void stop(String code, boolean notify) {
        if (stopped) return;
        stopped = true;
        sink.failure(code);
        // Sent only when asked and after a handshake; the queue result is ignored because the
        // bridge is stopping anyway.
        if (notify && generation != null) {
            sink.text(WireJson.obj("type", "serial.error", "generation", generation, "code", code));
        }
        // Logged before the state is cleared, so it records where the bridge stopped.
        diagnostic("stop", usb, sink.nanos(), "code=" + code);
        closeUsb(CloseReason.BRIDGE_STOP);
        rx.discard();
        connection = null;
        closing = null;
        reboot = null;
        readFailure = null;
        credit = 0;
        sink.closed(code);
    }

    boolean ready() { return generation != null && !stopped; }
    int credit() { return credit; }

    /**
     * Order of a reboot: write pending, write acked, RX draining, detach reported, awaiting
     * permission, awaiting the new epoch.
     */
    private enum Phase { PREPARED, ACKED, DRAINING, DETACHED, PERMISSION, GRANTED }
    private static final class Reboot {
        String id, operation, deadline;
        long expires, drainDeadline, ackedAt;
        Phase phase = Phase.PREPARED;
        Integer lostRx;
        /**
         * Volatile because closeUsb may read it on another thread.
         */
        volatile Usb candidate;
        String usbEpoch;
        JSONArray ports;
    }

    /**
     * A null written means the byte count is unknown.
     */
    static final class WriteResult {
        final Integer written;
        final String error;
        WriteResult(Integer written, String error) {
            this.written = written;
            this.error = error;
        }
        /**
         * Writing 8 of 8 gives no error, and 5 of 8 gives PARTIAL_WRITE.
         */
        static WriteResult known(int written, int requested) {
            return new WriteResult(written, written == requested ? null : "PARTIAL_WRITE");
        }
        static WriteResult unknown() { return new WriteResult(null, "WRITE_UNKNOWN"); }
    }
}
