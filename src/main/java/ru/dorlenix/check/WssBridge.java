/*
 * Connects a SerialBridge to a server WebSocket that speaks the tbox.serial.v3 subprotocol, acting
 * both as the socket's listener and as the bridge's output sink. Incoming frames, USB events and a
 * 10 ms pump tick are all queued on one single-threaded executor, so these pieces of bridge work
 * run one at a time in arrival order. A separate timer thread enforces the handshake deadlines and
 * the delayed final cancel. Outgoing text and binary go straight to the socket under a queue-size
 * limit. Every fault, timeout, transport loss or bridge-requested close ends in finish, which
 * tears down once and reports the first recorded code.
 */
package ru.dorlenix.check;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

final class WssBridge extends WebSocketListener implements SerialBridge.Sink {
    interface Listener {
        void ready();
        void event(JSONObject value);
        void closed(String code);
        default void state(String message, boolean active) {}
        default void permission(String epoch, SerialBridge.Usb usb, long deadline) {}
        default void detached(SerialBridge.Usb usb) {}
        default void diagnostic(String line) {}
    }
    private final OkHttpClient client; private final Listener listener; private final SerialBridge bridge;
    /**
     * First failure code seen; later codes never replace it, and it is the code reported on close.
     */
    private final AtomicReference<String> primary = new AtomicReference<>();
    /**
     * One worker with a 128-slot queue; when the queue is full, execute throws
     * RejectedExecutionException, which enqueue turns into INCOMING_OVERFLOW.
     */
    private final ThreadPoolExecutor input = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * ended makes teardown happen once and makes queued tasks skip. txPending marks a binary frame
     * not yet acknowledged. pumpPending keeps at most one pump task waiting.
     */
    private final AtomicBoolean ended = new AtomicBoolean(), txPending = new AtomicBoolean(), pumpPending = new AtomicBoolean();
    private final AtomicInteger queuedInputBytes = new AtomicInteger();
    private final BridgeJournal.Session journal;
    private volatile WebSocket socket; private volatile boolean handshake;
    private ScheduledFuture<?> pump, helloTimeout; private final Clock clock;

    interface Clock { long nanos(); }

    WssBridge(OkHttpClient client, Contracts contracts, String device, SerialBridge.Usb usb, Listener listener, Clock clock) { this(client, contracts, device, usb, listener, clock, null); }
    WssBridge(OkHttpClient client, Contracts contracts, String device, SerialBridge.Usb usb, Listener listener, Clock clock, BridgeJournal.Session journal) {
        this.client = client; this.listener = listener; this.clock = clock; this.journal = journal;
        bridge = new SerialBridge(contracts, device, usb, this);
    }
    void connect(AuthSession session) {
        Request request = new Request.Builder().url(session.serialWsUrl)
            .header("Authorization", "Bearer " + session.accessToken).header("Sec-WebSocket-Protocol", "tbox.serial.v3").build();
        socket = client.newWebSocket(request, this);
        // The first deadline, 20 seconds from connect, covers the upgrade plus the hello exchange;
        // onOpen adds a tighter 5-second one.
        helloTimeout = timer.schedule(() -> { if (!handshake) abort("HANDSHAKE_TIMEOUT"); }, 20, TimeUnit.SECONDS);
    }
    private void enqueue(Runnable task) { enqueue(task, 0); }
    private void enqueue(Runnable task, int bytes) {
        if (ended.get()) return;
        // Bytes are counted before submission and released in the finally once the task has run.
        // For example, two queued 140000-byte texts exceed 262144 at the second and abort.
        if (queuedInputBytes.addAndGet(bytes) > 262144) { abort("INCOMING_OVERFLOW"); return; }
        try { input.execute(() -> { try { if (!ended.get()) task.run(); }
            catch (Exception error) { abort(error instanceof WireJson.Fault ? ((WireJson.Fault) error).code : "PROTOCOL_ERROR"); }
            finally { queuedInputBytes.addAndGet(-bytes); } }); }
        catch (RejectedExecutionException ignored) { abort("INCOMING_OVERFLOW"); }
    }
    @Override public void onOpen(WebSocket ws, Response response) {
        socket = ws;
        // A socket that opens after finish has already run is dropped at once.
        if (ended.get()) { ws.cancel(); return; }
        // The server must echo the requested subprotocol and negotiate no extensions; otherwise
        // the session ends before hello is queued.
        if (!"tbox.serial.v3".equals(response.header("Sec-WebSocket-Protocol")) || response.header("Sec-WebSocket-Extensions") != null) { abort("PROTOCOL_VERSION_UNSUPPORTED"); return; }
        enqueue(bridge::hello);
        timer.schedule(() -> { if (!handshake) abort("HANDSHAKE_TIMEOUT"); }, 5, TimeUnit.SECONDS);
        // The flag is set before queueing and cleared in finally, so a slow pump never lets ticks
        // pile up in the 128-slot queue.
        pump = timer.scheduleWithFixedDelay(() -> { if (!ended.get() && pumpPending.compareAndSet(false, true))
            enqueue(() -> { try { bridge.pump(); } finally { pumpPending.set(false); } }); }, 10, 10,
            TimeUnit.MILLISECONDS);
    }
    /**
     * Characters are checked against 131072 first; the byte budget then uses the UTF-8 length,
     * which is larger for non-ASCII text.
     */
    @Override public void onMessage(WebSocket ws, String text) { if (text.length() > 131072) { abort("MESSAGE_TOO_LARGE"); return; } enqueue(() -> bridge.control(text), text.getBytes(StandardCharsets.UTF_8).length); }
    @Override public void onMessage(WebSocket ws, ByteString bytes) {
        // Only one binary frame may be unacknowledged: a second one, or one larger than a header
        // plus a block, aborts with TX_OVERLAP. The flag is cleared in text when the bridge sends
        // serial.ack.
        if (bytes.size() > SerialFrame.HEADER + SerialFrame.BLOCK || !txPending.compareAndSet(false, true)) { abort("TX_OVERLAP"); return; }
        enqueue(() -> bridge.binary(bytes.toByteArray()), bytes.size());
    }
    /**
     * 401 maps to SESSION_REVOKED, 400 or 426 to PROTOCOL_VERSION_UNSUPPORTED, and anything else,
     * including no response at all, to TRANSPORT_LOST.
     */
    @Override public void onFailure(WebSocket ws, Throwable t, Response response) { abort(response != null && response.code() == 401 ? "SESSION_REVOKED" : response != null && (response.code() == 400 || response.code() == 426) ? "PROTOCOL_VERSION_UNSUPPORTED" : "TRANSPORT_LOST"); }
    @Override public void onClosing(WebSocket ws, int code, String reason) { abort("TRANSPORT_LOST"); }
    @Override public void onClosed(WebSocket ws, int code, String reason) { abort("TRANSPORT_LOST"); }

    @Override public boolean text(JSONObject value) {
        WebSocket current = socket;
        // The flag is cleared before the send, whether or not the send succeeds. The limit is
        // 262144 + 8192 = 270336 queued bytes, and false tells the bridge the message was not
        // taken.
        if ("serial.ack".equals(value.optString("type"))) txPending.set(false);
        return !ended.get() && current != null && current.queueSize() < 262144 + 8192 && current.send(value.toString());
    }
    @Override public boolean binary(byte[] value) {
        WebSocket current = socket;
        // Unlike text, this counts the frame's own length, so a frame that would push the queue
        // past 270336 bytes is refused.
        return !ended.get() && current != null && current.queueSize() + value.length <= 262144 + 8192 && current.send(ByteString.of(value));
    }
    @Override public void ready() { handshake = true; listener.ready(); }
    @Override public void event(JSONObject value) { listener.event(value); }
    @Override public void state(String message, boolean active) { listener.state(message, active); }
    @Override public void permission(String epoch, SerialBridge.Usb usb, long deadline) { listener.permission(epoch, usb, deadline); }
    @Override public void detached(SerialBridge.Usb usb) { listener.detached(usb); }
    @Override public void diagnostic(String line) { if (journal != null) journal.record(line); listener.diagnostic(line); }
    @Override public void operation(String operationId) { if (journal != null) journal.operation(operationId); }
    @Override public synchronized void failure(String code) {
        // The journal is stopped for the first code and again for any code that differs from it;
        // repeats of the first code are not recorded.
        boolean report = primary.compareAndSet(null, code) || !code.equals(primary.get());
        if (report && journal != null) journal.stop(code);
    }
    String reason() { return primary.get(); }
    @Override public long nanos() { return clock.nanos(); }
    /**
     * A close requested by the bridge finishes as a normal close with status 1000.
     */
    @Override public void closed(String code) { finish(code, true); }

    /**
     * These requests are queued like socket input, so they keep their order relative to frames and
     * are dropped once ended.
     */
    void usbError(String code) { enqueue(() -> bridge.stop(code, true)); }
    void usbDetached() { enqueue(bridge::usbDetached); }
    void usbDetached(SerialBridge.Usb usb, long observedNs, String evidence) { enqueue(() -> bridge.usbDetached(usb, observedNs, evidence)); }
    void usbReadFailed(SerialBridge.Usb usb, UsbReader.Failure failure) { enqueue(() -> bridge.usbReadFailed(usb, failure)); }
    void usbAttached(SerialBridge.Usb usb, String epoch) { enqueue(() -> bridge.usbAttached(usb, epoch)); }
    void usbPermission(String epoch, boolean granted) { enqueue(() -> bridge.usbPermission(epoch, granted)); }
    void disconnect(String code) { enqueue(() -> bridge.stop(code, true)); }
    void abort(String code) { finish(code, false); }
    private void finish(String code, boolean normal) {
        // failure runs before the once-only check, so every code reaches the journal while only
        // the first caller tears down; finalCode can therefore differ from code.
        failure(code);
        if (!ended.compareAndSet(false, true)) return;
        // Only SERVICE_DESTROYED selects its own close reason; every other code closes USB as
        // BRIDGE_STOP.
        SerialBridge.CloseReason reason = "SERVICE_DESTROYED".equals(code)
            ? SerialBridge.CloseReason.SERVICE_DESTROYED : SerialBridge.CloseReason.BRIDGE_STOP;
        String finalCode = primary.get();
        bridge.telemetry("bridge_end");
        bridge.closeUsb(reason);
        bridge.rx.discard();
        input.shutdownNow(); if (pump != null) pump.cancel(false); if (helloTimeout != null) helloTimeout.cancel(false);
        WebSocket current = socket;
        // A normal end sends close status 1000 with the final code as the reason; an abort cancels
        // the socket immediately.
        if (current != null) { if (normal) current.close(1000, finalCode); else current.cancel(); }
        // One second later the socket is cancelled anyway, in case a graceful close stalled, and
        // the timer thread is stopped.
        timer.schedule(() -> {
            if (current != null) current.cancel();
            timer.shutdownNow();
        }, 1, TimeUnit.SECONDS);
        listener.closed(finalCode);
    }
}
