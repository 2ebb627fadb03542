/*
 * Stand-in for the vehicle server's end of the phone's USB-serial bridge: one tbox.serial.v3
 * WebSocket (RemoteStandIn upgrades GET /v1/serial to it). It answers bridge.hello with
 * bridge.ready and a generation, and gives the server's operations a blocking serial port through
 * the phone: request() sends a serial.request and waits for its serial.response, open()/close()
 * the port, write() sends one TB3T frame and waits for its serial.ack, readLine() reads what the
 * T-Box sent back in TB3R frames (each checked for generation, connection, seq and offset, then
 * acknowledged with serial.received and its bytes given back as serial.credit). await() hands
 * other phone messages (usb.detached, usb.attached, usb.permission, bridge.epoch_ack) to a caller
 * that waits for them, epoch() ends a T-Box reboot by moving the bridge to a new generation, and
 * event() sends a live operation.event.
 */
package ru.dorlenix.check.host;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SerialEnd extends WebSocketListener {
  /** A serial step that did not succeed; code is the operation's error_code. */
  public static final class Failure extends Exception {
    public final String code;
    public Failure(String code, String message) { super(message); this.code = code; }
  }

  static final int TX = 0x54423354, RX = 0x54423352, HEADER = 60, CREDIT = 65536;
  private WebSocket socket;
  private String generation, connection, closedBy;
  private long txSeq, txOffset, rxSeq, rxOffset;
  private final List<JSONObject> inbox = new ArrayList<>();
  private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

  /** True from bridge.ready until the socket ends. */
  public synchronized boolean ready() { return generation != null && closedBy == null; }
  public synchronized String generation() { return generation; }
  public synchronized String connection() { return connection; }

  @Override public synchronized void onOpen(WebSocket webSocket, Response response) { socket = webSocket; }

  @Override public void onMessage(WebSocket webSocket, String text) {
    try {
      JSONObject message = new JSONObject(text);
      synchronized (this) {
        if (message.optString("type").equals("bridge.hello") && generation == null) {
          generation = StandInServer.hex(16);
          send(new JSONObject().put("type", "bridge.ready").put("transport_id", message.getString("device_id"))
              .put("generation", generation));
        } else if (message.optString("type").equals("serial.error")) {
          end(message.optString("code", "TRANSPORT_LOST"));
        } else {
          inbox.add(message);
          notifyAll();
        }
      }
    } catch (JSONException e) {
      fail("PROTOCOL_ERROR");
    }
  }

  @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
    ByteBuffer frame = ByteBuffer.wrap(bytes.toByteArray());
    synchronized (this) {
      if (bytes.size() <= HEADER || frame.getInt() != RX) { fail("PROTOCOL_ERROR"); return; }
      byte[] id = new byte[16];
      frame.get(id);
      if (!ByteString.of(id).hex().equals(generation)) { fail("STALE_GENERATION"); return; }
      frame.get(id);
      if (!ByteString.of(id).hex().equals(connection)) { fail("STALE_CONNECTION"); return; }
      long seq = frame.getLong(), offset = frame.getLong();
      frame.getLong();
      if (seq != rxSeq + 1 || offset != rxOffset) { fail("SEQUENCE_GAP"); return; }
      int length = frame.remaining();
      rx.write(bytes.toByteArray(), HEADER, length);
      rxSeq = seq;
      rxOffset += length;
      try {
        send(new JSONObject().put("type", "serial.received").put("generation", generation)
            .put("connection_id", connection).put("seq", seq));
        send(new JSONObject().put("type", "serial.credit").put("generation", generation)
            .put("connection_id", connection).put("bytes", length));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      notifyAll();
    }
  }

  @Override public void onClosing(WebSocket webSocket, int code, String reason) {
    webSocket.close(1000, null);
    end(reason == null || reason.isEmpty() ? "TRANSPORT_LOST" : reason);
  }

  @Override public void onClosed(WebSocket webSocket, int code, String reason) { end("TRANSPORT_LOST"); }

  @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { end("TRANSPORT_LOST"); }

  private synchronized void end(String code) {
    if (closedBy == null) closedBy = code;
    notifyAll();
  }

  /** Ends the bridge from the server's side with serial.error, as the notes' protocol allows. */
  private synchronized void fail(String code) {
    try {
      if (generation != null) send(new JSONObject().put("type", "serial.error").put("generation", generation).put("code", code));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    if (socket != null) socket.close(1000, code);
    end(code);
  }

  public synchronized void send(JSONObject message) {
    if (socket != null && closedBy == null) socket.send(message.toString());
  }

  /** Sends an operation's event live; the phone passes it to the screen. */
  public void event(JSONObject event) throws JSONException {
    send(new JSONObject(event.toString()).put("type", "operation.event"));
  }

  /** Sends a serial.request and returns its serial.response; an error in it throws. */
  public JSONObject request(String method, JSONObject fields) throws Failure, JSONException {
    String id = StandInServer.hex(16);
    JSONObject message = new JSONObject(fields.toString()).put("type", "serial.request")
        .put("generation", generation()).put("request_id", id).put("method", method);
    send(message);
    JSONObject response = await(m -> m.optString("type").equals("serial.response") && id.equals(m.optString("request_id")), 15_000);
    if (!response.isNull("error")) throw new Failure(response.getString("error"), "Телефон отклонил " + method + ": " + response.getString("error"));
    return response;
  }

  /** Opens {@code portId} at 115200 baud with a fresh connection id and both streams restarted. */
  public void open(String portId) throws Failure, JSONException {
    synchronized (this) {
      connection = StandInServer.hex(16);
      txSeq = txOffset = rxSeq = rxOffset = 0;
      rx.reset();
    }
    request("open", new JSONObject().put("connection_id", connection()).put("port_id", portId).put("rx_credit", CREDIT)
        .put("settings", new JSONObject().put("baudrate", 115200).put("read_timeout_ms", 100)
            .put("write_timeout_ms", 2000).put("dtr", true).put("rts", true)));
  }

  /** Closes the open port; the phone answers once it has sent what it read. */
  public void close() throws Failure, JSONException {
    request("close", new JSONObject().put("connection_id", connection()));
  }

  /**
   * Ends a reboot that the phone reported (usb.attached, then usb.permission granted): sends
   * bridge.epoch naming the re-attached ports and waits for bridge.epoch_ack in the new generation,
   * which this end uses from then on; the old port's connection is gone.
   */
  public void epoch(String waitId, String operationId, String usbEpoch, JSONArray ports) throws Failure, JSONException {
    String next = StandInServer.hex(16);
    send(new JSONObject().put("type", "bridge.epoch").put("previous_generation", generation()).put("generation", next)
        .put("wait_id", waitId).put("operation_id", operationId).put("usb_epoch", usbEpoch).put("ports", ports));
    await(m -> m.optString("type").equals("bridge.epoch_ack") && next.equals(m.optString("generation"))
        && waitId.equals(m.optString("wait_id")), 15_000);
    synchronized (this) { generation = next; connection = null; }
  }

  /** Writes {@code data} (≤ 32768 bytes) as the next TB3T frame and waits for its serial.ack. */
  public void write(byte[] data) throws Failure {
    String ackId;
    synchronized (this) {
      long seq = ++txSeq;
      ackId = connection + ":" + seq;
      byte[] frame = ByteBuffer.allocate(HEADER + data.length).putInt(TX).put(ByteString.decodeHex(generation).toByteArray())
          .put(ByteString.decodeHex(connection).toByteArray()).putLong(seq).putLong(txOffset).putLong(System.nanoTime()).put(data).array();
      if (socket == null || closedBy != null || !socket.send(ByteString.of(frame))) throw lost();
    }
    JSONObject ack = await(m -> m.optString("type").equals("serial.ack") && ackId.equals(m.optString("request_id")), 15_000);
    if (!ack.isNull("error") || ack.optInt("written", -1) != data.length) {
      throw new Failure(ack.isNull("error") ? "PARTIAL_WRITE" : ack.optString("error"), "Запись в T-Box не подтверждена");
    }
    synchronized (this) { txOffset += data.length; }
  }

  /** The next line the T-Box sent on the open port, without its '\n'. */
  public synchronized String readLine(long ms) throws Failure {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      byte[] bytes = rx.toByteArray();
      for (int i = 0; i < bytes.length; i++) {
        if (bytes[i] != '\n') continue;
        rx.reset();
        rx.write(bytes, i + 1, bytes.length - i - 1);
        return new String(bytes, 0, i, StandardCharsets.US_ASCII).trim();
      }
      waitFor(end, "T-Box не ответил");
    }
  }

  /** Removes and returns the first phone message that {@code match} accepts, waiting up to {@code ms}. */
  public synchronized JSONObject await(Predicate<JSONObject> match, long ms) throws Failure {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      for (Iterator<JSONObject> it = inbox.iterator(); it.hasNext(); ) {
        JSONObject message = it.next();
        if (match.test(message)) { it.remove(); return message; }
      }
      waitFor(end, "Телефон не ответил");
    }
  }

  private void waitFor(long end, String what) throws Failure {
    if (closedBy != null) throw lost();
    long left = end - System.currentTimeMillis();
    if (left <= 0) throw new Failure("DEVICE_TIMEOUT", what);
    try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw lost(); }
  }

  private Failure lost() {
    return new Failure("TRANSPORT_LOST", "Мост с телефоном закрыт: " + (closedBy == null ? "TRANSPORT_LOST" : closedBy));
  }
}
