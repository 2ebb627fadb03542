/*
 * Stand-in for the vehicle server's remote-operation part, a Route that StandInServer holds from
 * its creation: GET /v1/capabilities, GET and PUT /v1/vehicle/profile (PROFILE_CHANGED on a stale
 * expected_revision), /v1/operations/current, /v1/operations?limit&before, POST /v1/operations
 * (idempotent per client_request_id; PROFILE_CHANGED on a stale revision, VEHICLE_BUSY while one
 * runs, an install's SIM operator checked against the catalog), GET /v1/operations/{id} and
 * /v1/operations/{id}/events, POST /v1/operations/{id}/cancel, GET /v1/install/mobile-profiles
 * (the SIM operators with their APNs, revision and sha256 as capabilities.mobile_install names),
 * and the tbox.serial.v3 WebSocket at /v1/serial (SerialEnd).
 *
 * State per VIN (Vehicle): the profile (model, revision, timezone preference), the operations
 * with their events, and the phone bridges of that VIN's sessions. Each operation runs on its own
 * thread: its Job from `jobs` (status, install, uninstall, timezone_set) talks to the T-Box over
 * the newest ready bridge and builds the events (stored, and sent live over the bridge) and the
 * result from what the T-Box answers. Install and uninstall reboot the T-Box (reboot()). A cancel
 * stops an operation at its next step until the T-Box has been changed. Capabilities follow
 * `jobs`. dropReplies loses the next replies to POST /v1/operations after the server acted, as a
 * broken connection would.
 *
 * Settings (system properties): standin.model, the model of a new vehicle's profile (default
 * "dream"; empty: none assigned); standin.drop_replies, the starting dropReplies (default 0);
 * standin.history, how many past operations a new vehicle has (default 0).
 */
package ru.dorlenix.check.host;

import static ru.dorlenix.check.host.StandInServer.error;
import static ru.dorlenix.check.host.StandInServer.json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteStandIn implements StandInServer.Route {
  /** What the server does for one action; returns the operation's result or throws its failure. */
  public interface Job {
    JSONObject run(Operation operation, SerialEnd bridge) throws SerialEnd.Failure, JSONException;
  }

  private static final Pattern OPERATION = Pattern.compile("^/v1/operations/([a-f0-9]{32})(/events|/cancel)?$");
  /** The mobile catalog's operators: id, name, APN. */
  private static final String[][] OPERATORS = {{"mts", "МТС", "internet.mts.ru"}, {"megafon", "МегаФон", "internet"},
      {"beeline", "Билайн", "internet.beeline.ru"}, {"tele2", "Tele2", "internet.tele2.ru"}};
  public final Map<String, Job> jobs = new LinkedHashMap<>();
  public volatile String installerVersion = "2.3.1", catalogRevision = "2024.1";
  public volatile int dropReplies = Integer.getInteger("standin.drop_replies", 0);
  private final Map<String, Vehicle> vehicles = new HashMap<>();

  public RemoteStandIn() {
    jobs.put("status", RemoteStandIn::status);
    jobs.put("install", this::install);
    jobs.put("uninstall", RemoteStandIn::uninstall);
    jobs.put("timezone_set", RemoteStandIn::timezone);
  }

  /** The remote part of {@code server}. */
  public static RemoteStandIn of(StandInServer server) {
    for (StandInServer.Route route : server.routes) if (route instanceof RemoteStandIn) return (RemoteStandIn) route;
    throw new IllegalStateException("The server has no remote part");
  }

  public synchronized Vehicle vehicle(String vin) { return vehicles.computeIfAbsent(vin, Vehicle::new); }

  /** Timezone offsets the server knows, in minutes: whole hours from UTC+2 to UTC+12. */
  public static JSONArray offsets() {
    JSONArray out = new JSONArray();
    for (int hours = 2; hours <= 12; hours++) out.put(hours * 60);
    return out;
  }

  public static final class Vehicle {
    public final String vin;
    public volatile String model = System.getProperty("standin.model", "dream");
    public volatile long revision = 1;
    public volatile Integer timezone;
    final List<Operation> operations = new ArrayList<>();
    final List<SerialEnd> bridges = new ArrayList<>();

    Vehicle(String vin) {
      this.vin = vin;
      if (model.isEmpty()) model = null;
      for (int i = Integer.getInteger("standin.history", 0); i > 0; i--) past("status");
    }

    JSONObject profile() throws JSONException {
      JSONObject profile = new JSONObject().put("vin", vin).put("model_id", model == null ? JSONObject.NULL : model)
          .put("revision", revision);
      return timezone == null ? profile : profile.put("timezone_preference_minutes", timezone);
    }

    /** The newest bridge of this VIN that is ready, or null. */
    public synchronized SerialEnd bridge() {
      for (int i = bridges.size() - 1; i >= 0; i--) if (bridges.get(i).ready()) return bridges.get(i);
      return null;
    }

    /** Records an operation that another phone asked for and that ended without a bridge: older history. */
    public synchronized void past(String action) {
      Operation operation = new Operation(this, UUID.randomUUID().toString(), action, new JSONObject());
      operation.finish("failed", "BRIDGE_NOT_CONNECTED", null);
      operations.add(operation);
    }

    synchronized Operation running() {
      for (Operation operation : operations) if (!operation.terminal()) return operation;
      return null;
    }

    synchronized Operation find(String id, String clientRequestId) {
      for (Operation operation : operations) {
        if (operation.id.equals(id) || operation.clientRequestId.equals(clientRequestId)) return operation;
      }
      return null;
    }
  }

  public static final class Operation {
    public final Vehicle vehicle;
    public final String id = StandInServer.hex(16), clientRequestId, action, model;
    public final JSONObject parameters;
    final long revision, created = System.currentTimeMillis();
    private String state = "queued", stage = "queued", errorCode;
    private long finished;
    private JSONObject result, execution;
    private boolean cancelRequested, changedDevice;
    private final List<JSONObject> events = new ArrayList<>();

    Operation(Vehicle vehicle, String clientRequestId, String action, JSONObject parameters) {
      this.vehicle = vehicle; this.clientRequestId = clientRequestId; this.action = action;
      this.parameters = parameters; revision = vehicle.revision; model = vehicle.model;
    }

    synchronized boolean terminal() {
      return Arrays.asList("succeeded", "failed", "denied", "cancelled", "outcome_unknown", "connection_lost").contains(state);
    }

    public synchronized String stage() { return stage; }

    /** What the server chose to run (target and source versions, the SIM/APN settings). */
    public synchronized void execution(JSONObject value) { execution = value; }

    /** Throws once a cancel was asked for, unless the T-Box has been changed already. */
    public synchronized void proceed() throws SerialEnd.Failure {
      if (cancelRequested && !changedDevice) throw new SerialEnd.Failure("OPERATION_CANCELLED", "Остановлено по запросу до изменений T-Box.");
    }

    /** Records the next event (ids run 1, 2, …), moves the stage and sends the event live. */
    public void event(String name, String stage, String message, JSONObject metadata) throws JSONException {
      JSONObject event;
      synchronized (this) {
        this.stage = stage;
        event = new JSONObject().put("operation_id", id).put("event_id", events.size() + 1).put("event", name)
            .put("stage", stage).put("message", message).put("progress", JSONObject.NULL)
            .put("error", metadata != null && metadata.has("code") ? metadata.get("code") : JSONObject.NULL)
            .put("metadata", metadata == null ? JSONObject.NULL : metadata);
        events.add(event);
      }
      SerialEnd bridge = vehicle.bridge();
      if (bridge != null) bridge.event(event);
    }

    synchronized void finish(String state, String errorCode, JSONObject result) {
      this.state = state; this.errorCode = errorCode; this.result = result; finished = System.currentTimeMillis();
    }

    synchronized JSONObject events(long after, int limit) throws JSONException {
      JSONArray page = new JSONArray();
      long next = after;
      for (JSONObject event : events) {
        if (event.getLong("event_id") <= after || page.length() >= limit) continue;
        page.put(event);
        next = event.getLong("event_id");
      }
      return new JSONObject().put("events", page).put("next_after_event_id", next);
    }

    synchronized JSONObject json() throws JSONException {
      boolean done = terminal();
      return new JSONObject().put("operation_id", id).put("vin", vehicle.vin).put("client_request_id", clientRequestId)
          .put("action", action).put("state", state).put("stage", stage).put("parameters", parameters)
          .put("profile_revision", revision).put("model_id", model == null ? JSONObject.NULL : model)
          .put("created_at", StandInServer.time(created))
          .put("finished_at", done ? StandInServer.time(finished) : JSONObject.NULL)
          .put("deadline", StandInServer.time(created + 600_000L))
          .put("error_code", errorCode == null ? JSONObject.NULL : errorCode)
          .put("log_state", done ? "complete" : "collecting").put("log_format", "diagnostic_text")
          .put("log_schema_version", 1).put("log_error", JSONObject.NULL).put("cancel_requested", cancelRequested)
          .put("execution", execution == null ? JSONObject.NULL : execution)
          .put("result", result == null ? JSONObject.NULL : result);
    }
  }

  @Override public MockResponse serve(RecordedRequest request, StandInServer.Session session) throws JSONException {
    HttpUrl url = request.getRequestUrl();
    String path = url.encodedPath(), method = request.getMethod();
    Vehicle vehicle = vehicle(session.vin);
    if (method.equals("GET") && path.equals("/v1/serial")) return upgrade(request, vehicle);
    if (method.equals("GET") && path.equals("/v1/capabilities")) return json(200, capabilities(vehicle));
    if (method.equals("GET") && path.equals("/v1/vehicle/profile")) return json(200, vehicle.profile());
    if (method.equals("PUT") && path.equals("/v1/vehicle/profile")) return saveProfile(vehicle, StandInServer.body(request));
    if (method.equals("GET") && path.equals("/v1/install/mobile-profiles") && jobs.containsKey("install")) {
      return json(200, catalog());
    }
    if (method.equals("GET") && path.equals("/v1/operations/current")) {
      Operation running = vehicle.running();
      return json(200, new JSONObject().put("operation", running == null ? JSONObject.NULL : running.json()));
    }
    if (method.equals("GET") && path.equals("/v1/operations")) return history(vehicle, url);
    if (method.equals("POST") && path.equals("/v1/operations")) return create(vehicle, session, StandInServer.body(request));
    Matcher matcher = OPERATION.matcher(path);
    if (!matcher.matches() || !method.equals("/cancel".equals(matcher.group(2)) ? "POST" : "GET")) return null;
    Operation operation = vehicle.find(matcher.group(1), null);
    if (operation == null) return error(404, "NOT_FOUND", "Нет такой операции.");
    if ("/cancel".equals(matcher.group(2))) {
      synchronized (operation) {
        if (operation.terminal()) return error(409, "OPERATION_FINISHED", "Операция уже завершена.");
        operation.cancelRequested = true;
      }
      return json(200, operation.json());
    }
    if (matcher.group(2) == null) return json(200, operation.json());
    return json(200, operation.events(number(url, "after_event_id", 0), (int) Math.min(100, number(url, "limit", 100))));
  }

  private static long number(HttpUrl url, String name, long fallback) {
    String value = url.queryParameter(name);
    return value == null ? fallback : Long.parseLong(value);
  }

  /**
   * MockWebServer negotiates permessage-deflate only when the 101 names it; this one names the
   * subprotocol and no extension, as the app requires.
   */
  private static MockResponse upgrade(RecordedRequest request, Vehicle vehicle) {
    String offered = request.getHeader("Sec-WebSocket-Protocol");
    if (offered == null || !Arrays.asList(offered.split("\\s*,\\s*")).contains("tbox.serial.v3")) {
      return error(400, "PROTOCOL_VERSION_UNSUPPORTED", "Нужен подпротокол tbox.serial.v3.");
    }
    SerialEnd end = new SerialEnd();
    synchronized (vehicle) { vehicle.bridges.add(end); }
    return new MockResponse().withWebSocketUpgrade(end).setHeader("Sec-WebSocket-Protocol", "tbox.serial.v3");
  }

  /** PUT /vehicle/profile: the model on the revision the phone read last; a save moves the revision on. */
  private static MockResponse saveProfile(Vehicle vehicle, JSONObject update) throws JSONException {
    synchronized (vehicle) {
      if (update.getLong("expected_revision") != vehicle.revision) return error(409, "PROFILE_CHANGED", "Профиль изменился.");
      vehicle.model = update.getString("model_id");
      vehicle.revision++;
      return json(200, vehicle.profile());
    }
  }

  /** The mobile catalog: its revision, the sha256 of its operator list, and the operators. */
  private JSONObject catalog() throws JSONException {
    JSONArray profiles = new JSONArray();
    for (String[] operator : OPERATORS) profiles.put(new JSONObject().put("id", operator[0]).put("name", operator[1]).put("apn", operator[2]));
    return new JSONObject().put("catalog_revision", catalogRevision)
        .put("catalog_sha256", ByteString.encodeUtf8(profiles.toString()).sha256().hex())
        .put("initial_reboot", new JSONObject().put("required", false)).put("profiles", profiles);
  }

  /** The APN the catalog gives {@code operator} ("custom": the one the phone sent), or null. */
  private static String apn(String operator, JSONObject parameters) {
    if (operator.equals("custom")) return parameters.optString("apn").matches("[A-Za-z0-9.-]{1,100}") ? parameters.optString("apn") : null;
    for (String[] known : OPERATORS) if (known[0].equals(operator)) return known[2];
    return null;
  }

  private JSONObject capabilities(Vehicle vehicle) throws JSONException {
    JSONArray modifications = new JSONArray();
    for (String action : jobs.keySet()) if (action.equals("install") || action.equals("uninstall")) modifications.put(action);
    JSONObject capabilities = new JSONObject().put("allowed_actions", new JSONArray(jobs.keySet()))
        .put("modifications", new JSONObject().put("enabled", modifications.length() > 0)
            .put("allowed_actions", modifications)
            .put("blocked_by", vehicle.model == null ? new JSONArray().put("MODEL_NOT_SET") : new JSONArray()))
        .put("installer", new JSONObject().put("version", installerVersion).put("artifact_id", "tbox-fix-" + installerVersion));
    if (jobs.containsKey("install")) {
      JSONObject catalog = catalog();
      catalog.remove("profiles");
      capabilities.put("mobile_install", catalog);
    }
    if (jobs.containsKey("timezone_set")) {
      capabilities.put("timezone", new JSONObject().put("authorized", true).put("enabled", true)
          .put("blocked_by", new JSONArray()).put("supported_offsets_minutes", offsets()));
    }
    return capabilities;
  }

  /** Newest first; {@code before} is exclusive and next_before names the page's last id while more remain. */
  private static MockResponse history(Vehicle vehicle, HttpUrl url) throws JSONException {
    int limit = (int) Math.max(1, Math.min(100, number(url, "limit", 50)));
    String before = url.queryParameter("before");
    List<Operation> newest;
    synchronized (vehicle) { newest = new ArrayList<>(vehicle.operations); }
    Collections.reverse(newest);
    int start = 0;
    if (before != null) {
      start = newest.size();
      for (int i = 0; i < newest.size(); i++) if (newest.get(i).id.equals(before)) start = i + 1;
    }
    JSONArray page = new JSONArray();
    int end = Math.min(newest.size(), start + limit);
    for (int i = start; i < end; i++) page.put(newest.get(i).json());
    return json(200, new JSONObject().put("operations", page)
        .put("next_before", end < newest.size() ? newest.get(end - 1).id : JSONObject.NULL));
  }

  private MockResponse create(Vehicle vehicle, StandInServer.Session session, JSONObject body) throws JSONException {
    String action = body.getString("action");
    Operation operation;
    synchronized (vehicle) {
      Operation same = vehicle.find(null, body.getString("client_request_id"));
      if (same != null) return json(200, same.json());
      if (!session.id.equals(body.getString("session_id"))) return error(400, "INVALID_REQUEST", "Запрос другой сессии.");
      if (!jobs.containsKey(action)) return error(403, "ACTION_NOT_PERMITTED", "Действие не разрешено: " + action + ".");
      if (body.getLong("profile_revision") != vehicle.revision) return error(409, "PROFILE_CHANGED", "Профиль изменился.");
      if (vehicle.running() != null) return error(409, "VEHICLE_BUSY", "Автомобиль занят другой операцией.");
      JSONObject parameters = body.getJSONObject("parameters");
      if (action.equals("install")) {
        String operator = parameters.optString("mobile_operator");
        String refused = operator.isEmpty() ? "MOBILE_OPERATOR_REQUIRED"
            : !catalogRevision.equals(parameters.optString("apn_catalog_revision")) ? "APN_CATALOG_REVISION_MISMATCH"
            : apn(operator, parameters) == null ? (operator.equals("custom") ? "MOBILE_APN_INVALID" : "MOBILE_PROFILE_INVALID") : null;
        if (refused != null) return error(400, refused, "Настройки SIM/APN отклонены: " + refused + ".");
      }
      operation = new Operation(vehicle, body.getString("client_request_id"), action, parameters);
      vehicle.operations.add(operation);
    }
    new Thread(() -> run(operation), "standin-operation").start();
    MockResponse accepted = json(202, operation.json());
    synchronized (this) {
      if (dropReplies > 0) { dropReplies--; accepted.setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST); }
    }
    return accepted;
  }

  private void run(Operation operation) {
    SerialEnd bridge = operation.vehicle.bridge();
    try {
      synchronized (operation) { operation.state = "running"; }
      operation.event("operation.started", "transport.connect", "Сервер начал операцию " + operation.action + ".", null);
      if (bridge == null) throw new SerialEnd.Failure("BRIDGE_NOT_CONNECTED", "Телефон с T-Box не подключён к серверу.");
      operation.finish("succeeded", null, jobs.get(operation.action).run(operation, bridge));
    } catch (SerialEnd.Failure failure) {
      try {
        operation.event("operation.failed", operation.stage(), failure.getMessage(), new JSONObject().put("code", failure.code));
        boolean changed;
        synchronized (operation) { changed = operation.changedDevice; }
        operation.finish(failure.code.equals("OPERATION_CANCELLED") ? "cancelled"
            : bridge != null && !bridge.ready() ? "connection_lost" : "failed", failure.code,
            new JSONObject().put("outcome", "failed").put("complete", false).put("verified", false)
                .put("changed", changed ? JSONObject.NULL : false)
                .put("errors", new JSONArray().put(new JSONObject().put("code", failure.code)
                    .put("message", failure.getMessage()).put("stage", operation.stage())))
                .put("warnings", new JSONArray()).put("summary", failure.getMessage())
                .put("exit_code", failure.code.equals("SIM_MCC_UNAVAILABLE") ? 2 : 1));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    } catch (JSONException | RuntimeException e) {
      operation.finish("failed", "SERVER_ERROR", null);
    }
  }

  /**
   * Sends one request line to the T-Box on the bridge's first port (open, write, read one line,
   * close) and returns the answer's fields: "OK a=1 b=2" gives {a=1, b=2}; "ERR CODE" throws CODE.
   */
  public static Map<String, String> ask(Operation operation, SerialEnd bridge, String line) throws SerialEnd.Failure, JSONException {
    return ask(operation, bridge, line, null);
  }

  /** As ask(), but an "OK" answer is followed by a reboot for {@code rebootReason} in place of the close. */
  static Map<String, String> ask(Operation operation, SerialEnd bridge, String line, String rebootReason)
      throws SerialEnd.Failure, JSONException {
    operation.proceed();
    JSONArray ports = bridge.request("list_ports", new JSONObject()).optJSONArray("ports");
    if (ports == null || ports.length() == 0) throw new SerialEnd.Failure("PORT_NOT_AVAILABLE", "Телефон не видит порт T-Box.");
    String port = ports.getJSONObject(0).getString("port_id");
    bridge.open(port);
    String answer;
    boolean rebooted = false;
    try {
      operation.event("transport.opened", "transport.connect", "Порт T-Box открыт.",
          new JSONObject().put("port_id", port).put("connection_id", bridge.connection()));
      bridge.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
      answer = bridge.readLine(10_000);
      rebooted = rebootReason != null && answer.startsWith("OK");
      if (rebooted) reboot(operation, bridge, rebootReason, answer);
    } finally {
      if (!rebooted && bridge.ready()) bridge.close();
    }
    String[] words = answer.split(" ");
    if (!words[0].equals("OK")) {
      throw new SerialEnd.Failure(words.length > 1 ? words[1] : "DEVICE_ERROR", "T-Box ответил: " + answer);
    }
    operation.proceed();
    Map<String, String> fields = new LinkedHashMap<>();
    for (int i = 1; i < words.length; i++) {
      int eq = words[i].indexOf('=');
      if (eq > 0) fields.put(words[i].substring(0, eq), words[i].substring(eq + 1));
    }
    return fields;
  }

  /**
   * Reboots the T-Box on the open port as the bridge expects: expect_reboot, the REBOOT write, then
   * the phone's usb.detached, usb.attached and usb.permission (granted), and bridge.epoch to a new
   * generation for the re-attached port, whose port id the next ask() lists.
   */
  static void reboot(Operation operation, SerialEnd bridge, String reason, String answer) throws SerialEnd.Failure, JSONException {
    String wait = StandInServer.hex(16), deadline = StandInServer.time(System.currentTimeMillis() + 120_000L);
    JSONObject due = new JSONObject().put("reason", reason).put("deadline", deadline);
    operation.event("reboot.requested", "reboot.prepare", "T-Box ответил «" + answer + "» и перезагружается.", due);
    bridge.request("expect_reboot", new JSONObject().put("connection_id", bridge.connection()).put("wait_id", wait)
        .put("operation_id", operation.id).put("deadline", deadline));
    synchronized (operation) { operation.changedDevice = true; }
    bridge.write("REBOOT\n".getBytes(StandardCharsets.US_ASCII));
    bridge.await(m -> m.optString("type").equals("usb.detached") && wait.equals(m.optString("wait_id")), 60_000);
    operation.event("usb.detached", "reboot.wait", "T-Box отключился от USB.", due);
    JSONObject attached = bridge.await(m -> m.optString("type").equals("usb.attached") && wait.equals(m.optString("wait_id")), 60_000);
    operation.event("usb.attached", "reboot.permission", "T-Box вернулся, ждём разрешения USB.", due);
    JSONObject permission = bridge.await(m -> m.optString("type").equals("usb.permission") && wait.equals(m.optString("wait_id")), 60_000);
    if (!permission.optString("status").equals("granted")) {
      throw new SerialEnd.Failure("USB_PERMISSION_DENIED", "Телефон не получил доступ к T-Box после перезагрузки.");
    }
    bridge.epoch(wait, operation.id, attached.getString("usb_epoch"), attached.getJSONArray("ports"));
    operation.event("bridge.epoch", "reboot.identify", "T-Box снова на связи.", null);
  }

  /** The operation's snapshot of what the T-Box answered to STATUS: timezone, identity, SIM and fix. */
  static JSONObject snapshot(Operation operation, SerialEnd bridge, Map<String, String> device) throws JSONException {
    String now = StandInServer.time(System.currentTimeMillis());
    String fix = "none".equals(device.get("fix")) ? null : device.get("fix");
    int offset = Integer.parseInt(device.get("tz"));
    return new JSONObject().put("timezone", new JSONObject().put("status", "verified").put("observed_offset_minutes", offset)
            .put("configured_offset_minutes", offset).put("checked_at", now).put("supported_offsets_minutes", offsets()))
        .put("identity", new JSONObject().put("boot_id", device.get("boot")))
        .put("sim", new JSONObject().put("status", "ok").put("mcc", device.get("mcc")).put("mnc", device.get("mnc"))
            .put("operator_code", device.get("operator")).put("imsi", device.get("imsi")).put("observed_at", now))
        .put("sim_context", new JSONObject().put("vin", operation.vehicle.vin).put("operation_id", operation.id)
            .put("scope", "operation_snapshot").put("connection_id", bridge.connection()).put("generation", bridge.generation()))
        .put("fix", new JSONObject().put("presence", fix == null ? "absent" : "present")
            .put("fix_version", fix == null ? JSONObject.NULL : fix));
  }

  /** A complete, verified result without errors. */
  static JSONObject complete(String summary, boolean changed, JSONObject snapshot) throws JSONException {
    return new JSONObject().put("outcome", "complete").put("complete", true).put("verified", true).put("changed", changed)
        .put("errors", new JSONArray()).put("warnings", new JSONArray()).put("summary", summary)
        .put("exit_code", 0).put("snapshot", snapshot);
  }

  /** status: reads the T-Box's fix, timezone and SIM and reports them as the snapshot. */
  static JSONObject status(Operation operation, SerialEnd bridge) throws SerialEnd.Failure, JSONException {
    Map<String, String> device = ask(operation, bridge, "STATUS");
    JSONObject snapshot = snapshot(operation, bridge, device);
    Object fix = snapshot.getJSONObject("fix").get("fix_version");
    operation.event("device.identified", "status.identify", fix == JSONObject.NULL ? "Фикс не установлен." : "Установлен фикс " + fix + ".",
        new JSONObject().put("boot_id", device.get("boot")).put("fix_version", fix));
    operation.event("timezone.observed", "timezone.read", "Часовой пояс T-Box прочитан.", snapshot.getJSONObject("timezone"));
    operation.event("operation.finished", "done", "Статус T-Box получен.", null);
    return complete("Статус T-Box получен.", false, snapshot);
  }

  /**
   * install: a SIM preflight (no MCC refuses before any change), then the T-Box installs the
   * server's fix version with the APN of the chosen operator and reboots; the fix it reports after
   * the reboot is the result.
   */
  JSONObject install(Operation operation, SerialEnd bridge) throws SerialEnd.Failure, JSONException {
    Map<String, String> before = ask(operation, bridge, "STATUS");
    operation.event("sim.checked", "sim.preflight", "SIM-карта T-Box: MCC " + before.get("mcc") + ".", null);
    if (before.get("mcc").isEmpty()) throw new SerialEnd.Failure("SIM_MCC_UNAVAILABLE", "T-Box не сообщил MCC SIM-карты.");
    String operator = operation.parameters.getString("mobile_operator"), apn = apn(operator, operation.parameters);
    String version = installerVersion;
    operation.execution(new JSONObject().put("target_version", version).put("source_version", JSONObject.NULL)
        .put("mobile", new JSONObject().put("mobile_operator", operator).put("apn", apn)));
    ask(operation, bridge, "INSTALL " + version + " " + apn, "install");
    Map<String, String> after = ask(operation, bridge, "STATUS");
    if (!version.equals(after.get("fix"))) throw new SerialEnd.Failure("POSTCHECK_FAILED", "После перезагрузки T-Box сообщает фикс " + after.get("fix") + ".");
    operation.event("postcheck.passed", "install.postcheck", "Фикс " + version + " установлен и проверен.", null);
    return complete("Фикс " + version + " установлен.", true, snapshot(operation, bridge, after));
  }

  /** uninstall: removes the fix the T-Box reports and reboots it, then checks that none is left; no fix is a no-op. */
  static JSONObject uninstall(Operation operation, SerialEnd bridge) throws SerialEnd.Failure, JSONException {
    Map<String, String> before = ask(operation, bridge, "STATUS");
    String fix = "none".equals(before.get("fix")) ? null : before.get("fix");
    operation.execution(new JSONObject().put("target_version", JSONObject.NULL).put("source_version", fix == null ? JSONObject.NULL : fix));
    if (fix == null) {
      operation.event("operation.finished", "done", "Фикс уже отсутствует.", null);
      return complete("Фикс уже отсутствует.", false, snapshot(operation, bridge, before)).put("no_op_reason", "already_removed");
    }
    ask(operation, bridge, "UNINSTALL", "uninstall");
    Map<String, String> after = ask(operation, bridge, "STATUS");
    if (!"none".equals(after.get("fix"))) throw new SerialEnd.Failure("POSTCHECK_FAILED", "После удаления T-Box сообщает фикс " + after.get("fix") + ".");
    operation.event("postcheck.passed", "uninstall.postcheck", "Фикс " + fix + " удалён.", null);
    return complete("Фикс " + fix + " удалён.", true, snapshot(operation, bridge, after)).put("removed_fix_version", fix);
  }

  /** timezone_set: the T-Box takes the offset, reads it back, and the profile keeps it as the preference. */
  static JSONObject timezone(Operation operation, SerialEnd bridge) throws SerialEnd.Failure, JSONException {
    int offset = operation.parameters.getInt("offset_minutes");
    boolean supported = false;
    for (int i = 0; i < offsets().length(); i++) supported |= offsets().getInt(i) == offset;
    if (!supported) {
      throw new SerialEnd.Failure("TIMEZONE_UNSUPPORTED", "Смещение " + offset + " не поддерживается.");
    }
    Map<String, String> set = ask(operation, bridge, "TZ " + offset);
    operation.event("timezone.applied", "timezone.apply", "T-Box принял смещение " + set.get("tz") + ".", null);
    Map<String, String> device = ask(operation, bridge, "STATUS");
    JSONObject snapshot = snapshot(operation, bridge, device);
    if (offset != Integer.parseInt(device.get("tz"))) {
      throw new SerialEnd.Failure("TIMEZONE_NOT_APPLIED", "T-Box сообщает смещение " + device.get("tz") + ".");
    }
    operation.event("timezone.observed", "timezone.verify", "Часовой пояс T-Box проверен.", snapshot.getJSONObject("timezone"));
    Vehicle vehicle = operation.vehicle;
    JSONObject profile;
    synchronized (vehicle) {
      vehicle.timezone = offset;
      vehicle.revision++;
      profile = vehicle.profile();
    }
    operation.event("operation.finished", "done", "Часовой пояс применён.", null);
    return complete("Часовой пояс применён.", !set.get("was").equals(set.get("tz")), snapshot).put("profile", profile);
  }
}
