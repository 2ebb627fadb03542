/*
 * Plain JUnit tests of the rules behind telematics reads and commands, run against the real v3
 * schema from the app's assets. Snapshot tests build server replies from the sample, attempt and
 * snapshot helpers and check how merge and Observation treat sequence numbers, registrations,
 * cached values and freshness. Command and capability tests start from one valid reply, apply a
 * single mutation at a time, and require refused to see a WireJson.Fault or
 * IllegalArgumentException. The SMS wake test drives SmsWakeController with a fake phone, a map
 * store and a hand-advanced clock through number checks, SIM choice and the handling of sent
 * results.
 */
package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the telematics jobs rest on: samples and freshness, command checks, SMS wake. */
public class TelematicsRulesTest {
  private static final String VIN = "XTA21000000000001", ORIGIN = "https://127.0.0.1:8443";
  private static final String ID = "0123456789abcdef0123456789abcdef";

  /**
   * Builds a last_valid sample of the current registration; its measurement, read and receive ages
   * are all set to the same age value.
   */
  private static JSONObject sample(Object value, long seq, String registration, double age) {
    return WireJson.obj("value", value, "quality", "observed", "source", "agent", "provenance", "v3",
        "current_registration", true, "sample_seq", seq, "context", WireJson.obj("registration_id", registration),
        "measured_at", "2026-01-01T10:00:00Z", "read_at", "2026-01-01T10:00:00Z", "received_at", "2026-01-01T10:00:00Z",
        "clock_quality", "synchronized", "freshness", "known", "measurement_age_seconds", age,
        "read_age_seconds", age, "receive_age_seconds", age);
  }

  private static JSONObject attempt(String status, long seq, String registration) {
    return WireJson.obj("status", status, "attempt_seq", seq, "current_registration", true,
        "context", WireJson.obj("registration_id", registration), "read_at", "2026-01-01T10:00:00Z");
  }

  /** A snapshot of registration {@code registration} with fields given as name, last_valid, ... */
  private static JSONObject snapshot(String registration, Object... fields) {
    JSONObject values = new JSONObject();
    for (int i = 0; i < fields.length; i += 2) {
      JSONObject last = (JSONObject) fields[i + 1];
      TelematicsState.put(values, (String) fields[i], WireJson.obj("unit", "%", "last_valid", last,
          "last_attempt", attempt("success", last.optLong("sample_seq"), registration)));
    }
    return WireJson.obj("vin", VIN, "server_time", "2026-01-01T10:00:00Z", "data_state", "live",
        "registration", WireJson.obj("state", "registered", "registration_id", registration),
        "availability", WireJson.obj("state", "online"), "fields", values);
  }

  private static TelematicsProtocol protocol() throws java.io.IOException {
    // The schema is opened by a path relative to the working directory, so these tests must run
    // from the module root.
    return new TelematicsProtocol(new FileInputStream("src/main/assets/contracts/telematics-v3.schema.json"));
  }

  private static JSONObject field(TelematicsState.Snapshot snapshot, String name) {
    // Goes straight to fields.name.last_valid and throws NullPointerException if the field is
    // missing.
    return snapshot.json.optJSONObject("fields").optJSONObject(name).optJSONObject("last_valid");
  }

  @Test public void mergeKeepsEachFieldsNewestSampleOfTheRegistration() throws Exception {
    TelematicsState.Snapshot old = new TelematicsState.Snapshot(snapshot("A",
        "battery_soc", sample(70, 5, "A", 10), "central_lock", sample("locked", 5, "A", 10),
        "fuel_level", sample(40, 5, "A", 10)), false);
    TelematicsState.Snapshot merged = new TelematicsState.Snapshot(snapshot("A",
        "battery_soc", sample(71, 6, "A", 0), "central_lock", sample("unlocked", 4, "A", 0)), false).merge(old, 15);
    assertEquals(71, field(merged, "battery_soc").optInt("value"));
    assertEquals("locked", field(merged, "central_lock").opt("value"));
    assertEquals(25.0, field(merged, "central_lock").optDouble("measurement_age_seconds"), 0);
    assertEquals(40, field(merged, "fuel_level").optInt("value"));
    // Another registration's sample always replaces; old samples lose current_registration.
    TelematicsState.Snapshot other = new TelematicsState.Snapshot(snapshot("B",
        "central_lock", sample("unlocked", 1, "B", 0)), false).merge(merged, 5);
    assertEquals("unlocked", field(other, "central_lock").opt("value"));
    assertFalse(field(other, "fuel_level").optBoolean("current_registration"));
    // A cached sample stays local with unknown freshness until the server re-sends the same seq.
    TelematicsState.Snapshot cached = new TelematicsState.Snapshot(old.json, true);
    TelematicsState.Snapshot next = new TelematicsState.Snapshot(snapshot("A",
        "battery_soc", sample(70, 5, "A", 3), "central_lock", sample("unlocked", 4, "A", 0)), false).merge(cached, 15);
    assertFalse(next.batteryPercent.local);
    assertEquals(3.0, next.batteryPercent.measurementAge, 0);
    assertTrue(next.lock.local);
    assertEquals("unknown", next.lock.freshness);
    assertNull(next.lock.measurementAge);
    // A reply for another VIN is not merged: the receiver comes back unchanged as the same object.
    assertSame(next, next.merge(new TelematicsState.Snapshot(snapshot("A").put("vin", "XTA21000000000002"), false), 1));
  }

  @Test public void freshnessAndControlRulesOfAnObservation() throws Exception {
    JSONObject good = WireJson.obj("unit", "state", "last_valid", sample("locked", 7, "A", 250),
        "last_attempt", attempt("success", 7, "A"));
    TelematicsState.Observation value = new TelematicsState.Observation(good, false);
    // With a recorded age of 250 s, an argument of 10 gives KNOWN and 60 gives STALE; a cached
    // observation is UNKNOWN and a missing one ABSENT.
    assertEquals(TelematicsState.Age.KNOWN, value.age(10));
    assertEquals(TelematicsState.Age.STALE, value.age(60));
    assertEquals(TelematicsState.Age.UNKNOWN, new TelematicsState.Observation(good, true).age(0));
    assertEquals(TelematicsState.Age.ABSENT, new TelematicsState.Observation(null, false).age(0));
    // An empty reason means control is allowed.
    assertEquals("", value.controlReason(0));
    assertEquals("Положение из локального кэша; нужно свежее чтение", new TelematicsState.Observation(good, true).controlReason(0));
    // Each row holds the section, the key, its new value and the expected reason; an
    // unsynchronised clock gives no reason but makes the age UNKNOWN.
    String[][] broken = {{"last_valid", "provenance", "v2", "Историческое положение другой регистрации"},
        {"last_valid", "clock_quality", "unsynchronized", ""},
        {"last_attempt", "status", "failed", "Последнее чтение положения не подтверждено"},
        {"last_attempt", "attempt_seq", "8", "Последнее чтение повторяет старое положение"}};
    for (String[] change : broken) {
      // The copy is mutated so good stays valid for the next row; "8" is put as a number, so
      // attempt_seq 8 is newer than sample seq 7.
      JSONObject copy = TelematicsState.copy(good);
      copy.optJSONObject(change[0]).put(change[1], change[2].equals("8") ? (Object) 8 : change[2]);
      TelematicsState.Observation changed = new TelematicsState.Observation(copy, false);
      assertEquals(change[1], change[3], changed.controlReason(0));
      if (change[1].equals("clock_quality")) assertEquals(TelematicsState.Age.UNKNOWN, changed.age(0));
    }
  }

  private static JSONObject command() {
    // A valid final reply: the state matches result.outcome, control is blocked until 30.5 s after
    // acceptance, the deadline, written with a +03:00 offset, falls 20 s after acceptance, and
    // execution finishes at 10 s.
    return WireJson.obj("command_id", ID, "client_request_id", "req-1", "vin", VIN, "action", "central_lock",
        "state", "oem_acknowledged", "accepted_at", "2026-01-01T10:00:00Z",
        "control_block_until", "2026-01-01T10:00:30.5Z", "result_deadline", "2026-01-01T13:00:20+03:00",
        "finished_at", "2026-01-01T10:00:10Z", "execution_blocked", false,
        "result", WireJson.obj("outcome", "oem_acknowledged", "reason", null), "late_result", null,
        "diagnostic", null, "executor", WireJson.obj("state", "finished"), "events", new JSONArray());
  }

  /**
   * fail throws AssertionError, which the catch does not take, so a reply that is accepted still
   * fails the test.
   */
  private static void refused(Runnable check, String what) {
    try {
      check.run();
      fail(what);
    } catch (WireJson.Fault | IllegalArgumentException expected) {
      // refused as it should be
    }
  }

  @Test public void commandRepliesMustEchoTheRequestKeepTheRulesOfTimeAndState() throws Exception {
    TelematicsProtocol protocol = protocol();
    TelematicsCommand.Pending sending = new TelematicsCommand.Pending(ORIGIN, VIN, "req-1", "central_lock", "sending", "");
    // The pending command is still at the "sending" stage with no command id, so any well-formed
    // id in the reply is taken.
    TelematicsCommand.Result result = protocol.command(command(), sending);
    assertFalse(result.active());
    assertEquals("Штатная система подтвердила команду", result.label());
    // The block end is the same whether or not the command id was already known.
    assertEquals(protocol.command(command(), sending.update("identified", ID)).until, result.until);
    Map<String, Consumer<JSONObject>> wrong = new HashMap<>();
    wrong.put("vin", c -> TelematicsState.put(c, "vin", "XTA21000000000002"));
    wrong.put("request id", c -> TelematicsState.put(c, "client_request_id", "req-2"));
    wrong.put("action", c -> TelematicsState.put(c, "action", "central_unlock"));
    // Each mutation is applied alone to a fresh valid reply; ids must match exactly, so the
    // uppercase id is refused.
    wrong.put("command id", c -> TelematicsState.put(c, "command_id", ID.toUpperCase()));
    wrong.put("block before accepted", c -> TelematicsState.put(c, "control_block_until", "2026-01-01T10:00:00Z"));
    // A block ending exactly at acceptance or 60.001 s after it is refused, while 30.5 s passes; a
    // deadline at 31 s is past that 30.5 s block and is refused.
    wrong.put("block over 60 s", c -> TelematicsState.put(c, "control_block_until", "2026-01-01T10:01:00.001Z"));
    wrong.put("deadline after block", c -> TelematicsState.put(c, "result_deadline", "2026-01-01T10:00:31Z"));
    wrong.put("deadline before accepted", c -> TelematicsState.put(c, "result_deadline", "2026-01-01T09:59:59Z"));
    wrong.put("time format", c -> TelematicsState.put(c, "finished_at", "2026-01-01 10:00:10"));
    wrong.put("final without result", c -> TelematicsState.put(c, "result", JSONObject.NULL));
    // A pending state must not carry a result, and a final state must match its outcome.
    wrong.put("pending with result", c -> TelematicsState.put(c, "state", "executing"));
    wrong.put("outcome not the state", c -> TelematicsState.put(c, "state", "failed"));
    wrong.put("late result", c -> TelematicsState.put(c, "late_result", WireJson.obj("outcome", "failed")));
    wrong.put("no executor", c -> c.remove("executor"));
    for (Map.Entry<String, Consumer<JSONObject>> change : wrong.entrySet()) {
      JSONObject reply = command();
      change.getValue().accept(reply);
      refused(() -> protocol.command(reply, sending), change.getKey());
    }
    // Once the pending command knows its id, a reply with any other id is refused.
    refused(() -> protocol.command(command(), sending.update("identified", "f" + ID.substring(1))), "other known id");
    JSONObject running = command();
    TelematicsState.put(running, "state", "executing");
    TelematicsState.put(running, "result", JSONObject.NULL);
    // An executing reply with a null result is valid and still active.
    assertTrue(protocol.command(running, sending).active());
    refused(() -> sending.update("done", ""), "stage");
    refused(() -> sending.update("identified", "xyz"), "saved command id");
    // A saved pending command is restored only for the same origin and VIN.
    refused(() -> TelematicsCommand.Pending.parse(sending.json().toString(), "https://other", VIN), "origin");
    assertEquals("req-1", TelematicsCommand.Pending.parse(sending.json().toString(), ORIGIN, VIN).requestId);
  }

  @Test public void aReadCancelledWhileItsResultWaitsForTheUiThreadIsNotDelivered() throws Exception {
    List<Runnable> posted = Collections.synchronizedList(new ArrayList<>());
    // Results are posted to this list instead of running, so the test decides when the UI-thread
    // step runs; the list is synchronised because the read thread adds to it.
    HttpTelematicsGateway gateway = new HttpTelematicsGateway(protocol(), posted::add);
    List<TelematicsGateway.Reading> delivered = new ArrayList<>();
    gateway.read(new AuthSession(VIN, "s1", "t1", Long.MAX_VALUE, "https://127.0.0.1:1/v1", "wss://127.0.0.1:1/v1/serial",
        Collections.emptyList()), false, delivered::add);
    // Waits up to 10 s for the read to post its result.
    for (long end = System.currentTimeMillis() + 10_000; posted.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(10);
    // The cancel lands after the result has been posted but before it runs, so the posted task
    // must check for it and deliver nothing.
    gateway.cancel();
    posted.get(0).run();
    assertTrue(delivered.isEmpty());
  }

  /**
   * Builds one row for every command of every Action group, all authorised; only the busy action
   * is unavailable, with VEHICLE_BUSY as its blocker.
   */
  private static JSONObject capabilities(String busy) {
    JSONArray rows = new JSONArray();
    for (TelematicsState.Action group : TelematicsState.Action.values()) {
      for (String action : group.commands) {
        boolean blocked = action.equals(busy);
        rows.put(WireJson.obj("action", action, "authorized", true, "available", !blocked,
            "blocked_by", blocked ? new JSONArray().put("VEHICLE_BUSY") : new JSONArray()));
      }
    }
    return WireJson.obj("permissions", WireJson.obj("telematics.read", true, "telematics.central_lock", true,
        "telematics.tailgate", true, "telematics.vehicle_search", true, "telematics.cabin_climate", true),
        "read_available", true, "agent_registration", "registered", "vehicle_commands", rows);
  }

  @Test public void capabilitiesListEveryCommandConsistentlyWithTheirPermissions() throws Exception {
    TelematicsProtocol protocol = protocol();
    assertTrue(protocol.capabilities(capabilities("")).free());
    TelematicsState.Capabilities busy = protocol.capabilities(capabilities("tailgate_open"));
    assertFalse(busy.free());
    assertEquals("Сервер сообщает занятость автомобиля", busy.actions.get("tailgate_open").reason(TelematicsState.Action.TRUNK));
    // Each mutation breaks consistency: a command row removed (index 7), the first row duplicated,
    // a permission turned off while its rows stay authorised, the read permission off while reads
    // are available, and a blocker on a row that is still available.
    List<Consumer<JSONObject>> wrong = Arrays.asList(
        c -> c.optJSONArray("vehicle_commands").remove(7),
        c -> c.optJSONArray("vehicle_commands").put(c.optJSONArray("vehicle_commands").opt(0)),
        c -> TelematicsState.put(c.optJSONObject("permissions"), "telematics.tailgate", false),
        c -> TelematicsState.put(c.optJSONObject("permissions"), "telematics.read", false),
        c -> TelematicsState.put(c.optJSONArray("vehicle_commands").optJSONObject(0), "blocked_by", new JSONArray().put("AGENT_OFFLINE")));
    for (int i = 0; i < wrong.size(); i++) {
      JSONObject reply = capabilities("");
      wrong.get(i).accept(reply);
      refused(() -> protocol.capabilities(reply), "capabilities change " + i);
    }
  }

  /** A phone whose SIMs, default SIM and sends the test sets and reads. */
  private static final class Phone implements SmsWakeController.Gateway {
    List<SmsWakeController.Sim> sims = new ArrayList<>();
    int defaultId = -1;
    final List<String> sent = new ArrayList<>();

    @Override public SmsWakeController.Probe probe() {
      return new SmsWakeController.Probe(true, true, true, defaultId, sims, "");
    }

    @Override public boolean singlePart(int id, String text) { return text.length() <= 160; }

    @Override public void send(int id, String number, String text, String vin, String operation) {
      sent.add(id + " " + number + " " + text + " " + operation);
    }
  }

  @Test public void smsWakeNumberSimChoiceAndSentResults() {
    // Spaces and hyphens are removed after a leading "+"; a leading 8, parentheses, a country code
    // starting with 0, six digits and sixteen digits are all refused as "".
    assertEquals("+79991234567", SmsWakeController.normalize("+7 999 123-45-67"));
    assertEquals("+1234567", SmsWakeController.normalize("+1234567"));
    for (String bad : new String[] {"8 999 123-45-67", "+7 (999) 1234567", "+0123456789", "+123456", "+1234567890123456"}) {
      assertEquals(bad, "", SmsWakeController.normalize(bad));
    }
    Map<String, String> saved = new HashMap<>();
    // The array is a mutable clock that the test advances; later and remove do nothing, so
    // timeouts take effect only when expire() is called.
    long[] now = {1_000};
    TelematicsGateway.Scheduler clock = new TelematicsGateway.Scheduler() {
      @Override public void later(Runnable task, long delay) { }
      @Override public void remove(Runnable task) { }
      @Override public long monotonicMs() { return now[0]; }
    };
    Phone phone = new Phone();
    SmsWakeController wake = new SmsWakeController(new SmsWakeController.Store() {
      @Override public String get(String key) { return saved.getOrDefault(key, ""); }
      @Override public boolean put(String key, String value) { saved.put(key, value); return true; }
    }, phone, clock, "boot-1");
    // Saving a number before scope(session) is refused.
    assertFalse(wake.saveNumber(VIN, "+79000000001"));
    AuthSession session = new AuthSession(VIN, "s", "t", Long.MAX_VALUE, ORIGIN + "/v1", "wss://127.0.0.1/v1/serial",
        Collections.emptyList());
    session.smsWakeText = "WAKE";
    wake.scope(session);
    assertFalse(wake.saveNumber(VIN, "89000000001"));
    assertTrue(wake.saveNumber(VIN, "+7 900 000-00-01"));
    // SIM choice: the phone's default SMS SIM, then the remembered one, then the only one.
    SmsWakeController.Sim first = new SmsWakeController.Sim(3, 0), second = new SmsWakeController.Sim(5, 1);
    phone.sims = Arrays.asList(first, second);
    // Two SIMs with no default and none remembered give null, so the user has to choose.
    assertNull(wake.selected(phone.probe()));
    wake.remember(second);
    assertSame(second, wake.selected(phone.probe()));
    phone.defaultId = 3;
    assertSame(first, wake.selected(phone.probe()));
    phone.defaultId = -1;
    phone.sims = Collections.singletonList(first);
    assertSame(first, wake.selected(phone.probe()));
    // Sent results: OK wakes for 10 s, another code is a notice, a stale or late one is unknown.
    assertEquals("", wake.send(session, "+79000000001", first));
    assertEquals("Отправляем SMS…", wake.progress());
    String id = phone.sent.get(0).substring(phone.sent.get(0).lastIndexOf(' ') + 1);
    // A sent result with an unknown operation id is ignored.
    wake.sent(VIN, "other-id", android.app.Activity.RESULT_OK);
    assertEquals("Отправляем SMS…", wake.progress());
    wake.sent(VIN, id, android.app.Activity.RESULT_OK);
    assertEquals("Будим автомобиль…", wake.progress());
    // While the car is waking, the saved number cannot be changed.
    assertFalse(wake.saveNumber(VIN, "+79000000002"));
    now[0] += 10_000;
    // After 10 s, expire() ends the waking state.
    wake.expire();
    assertEquals("", wake.progress());
    assertEquals("", wake.send(session, "+79000000001", first));
    // A code other than RESULT_OK gives a notice once; takeNotice then returns "".
    wake.sent(VIN, phone.sent.get(1).substring(phone.sent.get(1).lastIndexOf(' ') + 1), 2);
    assertEquals("Не удалось отправить SMS. Код Android: 2", wake.takeNotice());
    assertEquals("", wake.takeNotice());
    assertEquals("", wake.send(session, "+79000000001", first));
    now[0] += 120_000;
    // An OK that arrives 120 s after sending counts as an unknown result, and so does a send that
    // gets no result before expire() after 120 s.
    wake.sent(VIN, phone.sent.get(2).substring(phone.sent.get(2).lastIndexOf(' ') + 1), android.app.Activity.RESULT_OK);
    assertEquals("Результат отправки SMS неизвестен.", wake.takeNotice());
    assertEquals("", wake.send(session, "+79000000001", first));
    now[0] += 120_000;
    wake.expire();
    assertEquals("Результат отправки SMS неизвестен.", wake.takeNotice());
    // A number that differs from the saved one is refused before sending, so only the four earlier
    // sends are recorded.
    assertEquals("Настройки отправки изменились.", wake.send(session, "+79000000009", first));
    assertEquals(4, phone.sent.size());
  }
}
