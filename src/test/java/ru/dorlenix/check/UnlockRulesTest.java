package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the unlock tab's jobs rest on: start gates, the event cursor, the bridge's frame checks, the contracts. */
@RunWith(RobolectricTestRunner.class)
public class UnlockRulesTest {
  private static final String VIN = "XTA21000000000001", OP = "0123456789abcdef0123456789abcdef";
  private final Contracts contracts = ((CheckApplication) RuntimeEnvironment.getApplication()).contracts;
  private final List<String> messages = new ArrayList<>();
  private final List<String> served = new ArrayList<>();
  /** Runs posted work at once and never fires timers, at a fixed time. */
  static final AuthController.Ui ui = new AuthController.Ui() {
    @Override public void post(Runnable r) { r.run(); }
    @Override public void later(Runnable r, long ms) { }
    @Override public void remove(Runnable r) { }
    @Override public long now() { return 1_000L; }
  };

  private static JSONObject json(String text) { return WireJson.parse(text.replace('\'', '"')); }

  private static void rejects(Runnable check, String code) {
    try { check.run(); fail("accepted, expected " + code); }
    catch (WireJson.Fault f) { assertEquals(code, f.code); }
  }

  private RemoteController controller(RemoteController.Api api) {
    RemoteController remote = new RemoteController(contracts, api, new RemoteController.Store() {
      @Override public String get(String key) { return ""; }
      @Override public void put(String key, String value) { }
    }, Runnable::run, ui);
    remote.session = new AuthSession(VIN, "s1", "t1", 2_000L, "https://127.0.0.1/v1", "wss://127.0.0.1/v1/serial", Arrays.asList("status"));
    return remote;
  }

  @Test public void actionsAreAllowedAndStartableOnlyWhenEveryGateHolds() {
    RemoteController remote = controller((s, m, p, b) -> null);
    assertFalse(remote.allowed("status"));
    remote.capabilities = json("{'allowed_actions':['status','check','install','uninstall','timezone_set','reboot'],"
        + "'modifications':{'enabled':true,'allowed_actions':['install'],'blocked_by':[]},"
        + "'timezone':{'authorized':true,'enabled':true,'blocked_by':['DEVICE_BUSY']}}");
    assertTrue(remote.allowed("status"));
    assertTrue(remote.allowed("check"));
    assertFalse(remote.allowed("reboot"));
    assertTrue(remote.allowed("install"));
    assertFalse("not in modifications.allowed_actions", remote.allowed("uninstall"));
    assertFalse("timezone blocked", remote.allowed("timezone_set"));
    remote.capabilities = json("{'allowed_actions':['install'],'modifications':{'enabled':true,'allowed_actions':['install']}}");
    assertFalse("blocked_by missing counts as blocked", remote.allowed("install"));
    assertTrue(remote.modificationNotice().startsWith("Установка/удаление недоступны"));
    remote.capabilities = json("{'allowed_actions':['check'],'modifications':{'enabled':false,'allowed_actions':[],'blocked_by':[]}}");
    assertFalse(remote.allowed("status"));

    remote.capabilities = json("{'allowed_actions':['status']}");
    remote.profile = json("{'vin':'" + VIN + "','model_id':'dream','revision':1}");
    assertFalse("no bridge", remote.canStart("status"));
    remote.bridge("ready", true, true, "s1");
    assertTrue(remote.canStart("status"));
    remote.bridgeSession = "other";
    assertFalse("bridge of another session", remote.canStart("status"));
    remote.bridgeSession = "s1";
    remote.pending = new JSONObject();
    assertFalse("pending request", remote.canStart("status"));
    remote.pending = null;
    remote.operation = json("{'operation_id':'" + OP + "','state':'running'}");
    assertFalse("operation running", remote.canStart("status"));
    remote.operation = null;
    remote.profile = json("{'vin':'" + VIN + "','model_id':null,'revision':1}");
    assertFalse("no model", remote.canStart("status"));
    remote.profile = json("{'vin':'" + VIN + "','model_id':'dream','revision':1}");
    remote.busy = true;
    assertFalse(remote.canStart("status"));
    remote.busy = false;
    remote.session = new AuthSession(VIN, "s1", "t1", 500L, "https://127.0.0.1/v1", "wss://127.0.0.1/v1/serial", Arrays.asList("status"));
    assertFalse("session expired", remote.canStart("status"));
  }

  private static JSONObject event(long id) {
    return json("{'operation_id':'" + OP + "','event_id':" + id + ",'event':'step','stage':'status.identify','message':'m" + id + "'}");
  }

  @Test public void eventsMoveTheCursorOnlyThroughAnUnbrokenRun() {
    OperationState.Events events = new OperationState.Events(OP);
    events.accept(event(1));
    events.accept(event(2));
    events.accept(event(4));
    assertEquals(2, events.cursor);
    assertTrue(events.gap());
    events.accept(event(2));
    events.accept(event(3));
    assertEquals(4, events.cursor);
    assertFalse(events.gap());
    assertEquals(4, events.recent.size());
    rejects(() -> events.accept(json("{'operation_id':'ffffffffffffffffffffffffffffffff','event_id':5,'event':'x'}")), "EVENT_OPERATION_MISMATCH");

    // The server holds events 1..3; a page must end at next_after_event_id, else the refresh fails.
    RemoteController remote = controller((session, method, path, body) -> {
      served.add(path);
      if (!path.contains("/events")) {
        return json("{'operation_id':'" + OP + "','vin':'" + VIN + "','client_request_id':'c','action':'status','state':'running','parameters':{}}");
      }
      long after = Long.parseLong(path.replaceAll(".*after_event_id=(\\d+).*", "$1"));
      JSONArray page = new JSONArray();
      for (long id = after + 1; id <= 3; id++) page.put(event(id));
      return WireJson.obj("events", page, "next_after_event_id", 3);
    });
    remote.select(json("{'operation_id':'" + OP + "','vin':'" + VIN + "','client_request_id':'c','action':'status','state':'running','parameters':{}}"));
    remote.refresh();
    assertEquals(3, remote.events.cursor);
    assertTrue(served.contains("/operations/" + OP));
    remote.liveEvent(event(5));
    assertTrue("event 4 missing", remote.events.gap());
    assertEquals(3, remote.events.cursor);

    RemoteController gapped = controller((session, method, path, body) -> {
      JSONArray page = new JSONArray().put(event(1)).put(event(3));
      return WireJson.obj("events", page, "next_after_event_id", 3);
    });
    gapped.select(json("{'operation_id':'" + OP + "','vin':'" + VIN + "','client_request_id':'c','action':'status','state':'running','parameters':{}}"));
    gapped.refresh();
    assertEquals(0, gapped.events.cursor);
    assertTrue(gapped.message, gapped.message.startsWith("INVALID_RESPONSE:"));
    assertFalse(gapped.refreshing);
  }

  /** A SerialBridge with a port "p0", and what it sent and how it ended. */
  private static final class Bridge implements SerialBridge.Sink, SerialBridge.Usb {
    final List<JSONObject> texts = new ArrayList<>();
    final List<byte[]> frames = new ArrayList<>();
    final SerialBridge bridge;
    String closed;
    RxBuffer rx;
    long now = 1_000_000_000L;

    Bridge(Contracts contracts) {
      bridge = new SerialBridge(contracts, "00000000000000000000000000000001", this, this);
      bridge.hello();
      bridge.control("{\"type\":\"bridge.ready\",\"transport_id\":\"00000000000000000000000000000001\",\"generation\":\"" + G + "\"}");
      request("open", ",\"connection_id\":\"" + C + "\",\"port_id\":\"p0\",\"rx_credit\":6,"
          + "\"settings\":{\"baudrate\":115200,\"read_timeout_ms\":100,\"write_timeout_ms\":100}");
    }

    void request(String method, String fields) {
      bridge.control("{\"type\":\"serial.request\",\"generation\":\"" + G + "\",\"request_id\":\""
          + SerialFrame.hex(ByteBuffer.allocate(16).putLong(8, texts.size()).array()) + "\",\"method\":\"" + method + "\"" + fields + "}");
    }

    void control(String type, String fields) {
      bridge.control("{\"type\":\"" + type + "\",\"generation\":\"" + G + "\",\"connection_id\":\"" + C + "\"" + fields + "}");
    }

    JSONObject last() { return texts.get(texts.size() - 1); }

    @Override public boolean text(JSONObject message) { texts.add(message); return true; }
    @Override public boolean binary(byte[] data) { frames.add(data); return true; }
    @Override public void event(JSONObject event) { }
    @Override public void ready() { }
    @Override public void closed(String code) { closed = code; }
    @Override public long nanos() { return now; }
    @Override public JSONArray ports() { return new JSONArray().put(WireJson.obj("port_id", "p0")); }
    @Override public void open(String port, JSONObject settings, RxBuffer buffer) { rx = buffer; }
    @Override public void configure(JSONObject settings) { }
    @Override public SerialBridge.WriteResult write(byte[] data) { return SerialBridge.WriteResult.known(data.length, data.length); }
    @Override public void stopReading() { }
    @Override public void close() { }
  }

  private static final String G = "0000000000000000000000000000000a", C = "0000000000000000000000000000000c";

  private static byte[] tx(String generation, long seq, long offset, String payload) {
    return new SerialFrame(true, generation, C, seq, offset, 0, payload.getBytes()).encode();
  }

  @Test public void txFramesMustFollowInSequenceOnTheOpenConnection() {
    Bridge ok = new Bridge(contracts);
    assertTrue(ok.last().isNull("error"));
    ok.bridge.binary(tx(G, 1, 0, "STATUS"));
    ok.bridge.binary(tx(G, 2, 6, "\n"));
    assertEquals("serial.ack", ok.last().optString("type"));
    assertEquals(C + ":2", ok.last().optString("request_id"));
    assertEquals(1, ok.last().optInt("written"));
    assertNull(ok.closed);

    String[][] cases = {{"1", "0", G, "DUPLICATE_TX"}, {"3", "6", G, "SEQUENCE_GAP"}, {"2", "5", G, "SEQUENCE_GAP"},
        {"2", "6", "0000000000000000000000000000000b", "STALE_GENERATION"}};
    for (String[] c : cases) {
      Bridge bridge = new Bridge(contracts);
      bridge.bridge.binary(tx(G, 1, 0, "STATUS"));
      bridge.bridge.binary(tx(c[2], Long.parseLong(c[0]), Long.parseLong(c[1]), "x"));
      assertEquals(Arrays.toString(c), c[3], bridge.closed);
      assertEquals(c[3], bridge.last().optString("code"));
    }
    Bridge rxMagic = new Bridge(contracts);
    rxMagic.bridge.binary(new SerialFrame(false, G, C, 1, 0, 0, new byte[] {1}).encode());
    assertEquals("PROTOCOL_ERROR", rxMagic.closed);
    Bridge empty = new Bridge(contracts);
    empty.bridge.binary(Arrays.copyOf(tx(G, 1, 0, "x"), SerialFrame.HEADER));
    assertEquals("PROTOCOL_ERROR", empty.closed);
    Bridge closedPort = new Bridge(contracts);
    closedPort.request("close", ",\"connection_id\":\"" + C + "\"");
    closedPort.bridge.binary(tx(G, 1, 0, "x"));
    assertEquals("STALE_CONNECTION", closedPort.closed);
  }

  @Test public void rxFramesSpendCreditAndAcksStayWithinWhatWasSent() {
    Bridge bridge = new Bridge(contracts);
    bridge.rx.offer("OK fix=none\n".getBytes(), bridge.now);
    bridge.now += SerialBridge.RX_COALESCE_NS;
    bridge.bridge.pump();
    assertEquals("credit 6 allows one frame of 6 bytes", 1, bridge.frames.size());
    SerialFrame first = SerialFrame.decode(bridge.frames.get(0));
    assertFalse(first.tx);
    assertEquals(1, first.seq);
    assertEquals("OK fix", new String(first.bytes));
    bridge.control("serial.credit", ",\"bytes\":100");
    SerialFrame second = SerialFrame.decode(bridge.frames.get(1));
    assertEquals(2, second.seq);
    assertEquals(6, second.offset);
    assertEquals("=none\n", new String(second.bytes));
    bridge.control("serial.received", ",\"seq\":2");
    assertNull(bridge.closed);
    bridge.control("serial.received", ",\"seq\":3");
    assertEquals("UNEXPECTED_ACK", bridge.closed);

    Bridge flooded = new Bridge(contracts);
    flooded.control("serial.credit", ",\"bytes\":262138");
    assertNull(flooded.closed);
    flooded.control("serial.credit", ",\"bytes\":1");
    assertEquals("CREDIT_OVERFLOW", flooded.closed);
    Bridge stale = new Bridge(contracts);
    stale.bridge.control("{\"type\":\"serial.credit\",\"generation\":\"0000000000000000000000000000000b\",\"connection_id\":\"" + C + "\",\"bytes\":1}");
    assertEquals("STALE_GENERATION", stale.closed);
  }

  @Test public void validatorAppliesTheSchemaKeywordsTheContractsUse() {
    JSONObject root = json("{'$defs':{'id':{'type':'string','pattern':'^[a-f]{2}$'}},"
        + "'type':'object','required':['id'],'additionalProperties':false,"
        + "'properties':{'id':{'$ref':'#/$defs/id'},'n':{'type':['integer','null'],'minimum':1,'maximum':3},"
        + "'s':{'type':'string','minLength':2,'maxLength':2},'a':{'type':'array','items':{'enum':['x','y']},'maxItems':2,'uniqueItems':true},"
        + "'o':{'oneOf':[{'type':'string'},{'type':'integer'}]},'k':{'not':{'const':'custom'}}},"
        + "'if':{'properties':{'k':{'const':'c'}}},'then':{'required':['n']}}");
    Contracts.validate(root, json("{'id':'ab','n':2.0,'s':'\uD83D\uDE00\uD83D\uDE00','a':['x','y'],'o':1,'k':'d'}"), root);
    Contracts.validate(root, json("{'id':'ab','n':null,'k':'c'}"), root);
    for (String bad : new String[] {"{}", "{'id':'abc'}", "{'id':'ab','extra':1}", "{'id':'ab','n':4}", "{'id':'ab','n':1.5}",
        "{'id':'ab','s':'abc'}", "{'id':'ab','a':['x','x']}", "{'id':'ab','a':['z']}", "{'id':'ab','o':true}",
        "{'id':'ab','k':'custom'}", "{'id':'ab','k':'c'}"}) {
      rejects(() -> Contracts.validate(root, json(bad), root), "PROTOCOL_ERROR");
    }
    String request = "{'session_id':'s1','client_request_id':'123e4567-e89b-12d3-a456-426614174000','profile_revision':1,";
    contracts.http("OperationRequest", json(request + "'action':'status','parameters':{}}"));
    contracts.http("OperationRequest", json(request + "'action':'timezone_set','parameters':{'offset_minutes':180}}"));
    rejects(() -> contracts.http("OperationRequest", json(request + "'action':'install','parameters':{}}")), "PROTOCOL_ERROR");
    rejects(() -> contracts.http("OperationRequest", json(request + "'action':'timezone_set','parameters':{'offset_minutes':180.0}}")), "PROTOCOL_ERROR");
    rejects(() -> contracts.http("Nothing", new JSONObject()), "PROTOCOL_ERROR");
    contracts.serial(json("{'type':'serial.ack','generation':'" + G + "','request_id':'" + C + ":1','written':6,'error':null,'usb_monotonic_ns':5}"));
    rejects(() -> contracts.serial(json("{'type':'serial.ack','generation':'" + G + "','request_id':'" + C + ":1','written':32769,'error':null,'usb_monotonic_ns':5}")), "PROTOCOL_ERROR");
    rejects(() -> contracts.serial(json("{'type':'bridge.hello','protocol_version':2,'device_id':'" + G + "','ports':[]}")), "PROTOCOL_ERROR");
  }
}
