/*
 * Stand-in for the vehicle server's telematics part (/v3/telematics/*) and for the cars behind it,
 * registered as a Route on StandInServer. Each VIN has a small car of its own: lock, tailgate,
 * climate zones, remote cooling, battery, fuel, ranges, temperatures, online or asleep, and the
 * number of its SIM. Every read raises the car's sequence; an online car gives a new sample with
 * it, an asleep one keeps its last sample and reports a failed attempt. A command moves through
 * accepted, dispatched, executing and oem_acknowledged within its control block window and then
 * changes the car; the server reports the car busy until the window ends. An asleep car wakes up
 * when an SMS with the session's wake text (StandInServer.smsText) reaches its SIM number (see
 * Radio, which plays the phone's radio).
 *
 * Settings (system properties): standin.car_offline (true: cars start asleep), standin.car_sim
 * (the cars' SIM number, default +79000000001), standin.block_seconds (a command's control block
 * window, default 8).
 */
package ru.dorlenix.check.host;

import static ru.dorlenix.check.host.StandInServer.error;
import static ru.dorlenix.check.host.StandInServer.hex;
import static ru.dorlenix.check.host.StandInServer.json;
import static ru.dorlenix.check.host.StandInServer.time;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelematicsStandIn implements StandInServer.Route {
  private static final String API = "/v3/telematics";
  private static final String[][] GROUPS = {
      {"telematics.central_lock", "central_lock", "central_unlock"},
      {"telematics.tailgate", "tailgate_open", "tailgate_close"},
      {"telematics.vehicle_search", "vehicle_search"},
      {"telematics.cabin_climate", "cabin_heat_start", "cabin_cool_start", "cabin_climate_off"}};
  private static final String[] STEPS = {"accepted", "dispatched", "executing", "oem_acknowledged"};
  private static final String[] EVENTS = {"Команда принята сервером", "Команда передана агенту",
      "Агент выполняет команду", "Штатная система подтвердила команду"};

  /** One car and its agent. */
  public static final class Car {
    public final String vin, registration = "reg-" + hex(8);
    public volatile boolean online = !Boolean.getBoolean("standin.car_offline");
    public volatile String sim = System.getProperty("standin.car_sim", "+79000000001");
    public String lock = "locked", tailgate = "closed", front = "off", rear = "off", cooling = "off";
    public double battery = 76, electric = 92, fuel = 54, fuelRange = 410, cabin = 18.5, outside = 12;
    long seq = 1, sampleSeq = 1, sampleAt = System.currentTimeMillis();
    final Map<String, Command> commands = new HashMap<>();
    Command last;

    Car(String vin) { this.vin = vin; }
  }

  static final class Command {
    final String id = hex(16), requestId, action;
    final long accepted = System.currentTimeMillis();
    boolean applied;

    Command(String requestId, String action) { this.requestId = requestId; this.action = action; }
  }

  private final StandInServer server;
  private final Map<String, Car> cars = new HashMap<>();
  public volatile long blockMs = Long.getLong("standin.block_seconds", 8L) * 1000;
  /** Set by a test: the next command POST is recorded, but its reply is lost on the way. */
  public volatile boolean loseNextReply;

  public TelematicsStandIn(StandInServer server) { this.server = server; }

  public synchronized Car car(String vin) { return cars.computeIfAbsent(vin, Car::new); }

  /** An SMS reaches the number: an asleep car with that SIM wakes up on the session's wake text. */
  public synchronized void sms(String number, String text) {
    if (!server.smsText.equals(text)) return;
    for (Car car : cars.values()) if (car.sim.equals(number)) car.online = true;
  }

  @Override public MockResponse serve(RecordedRequest request, StandInServer.Session session)
      throws JSONException {
    String path = request.getPath(), method = request.getMethod();
    if (!path.startsWith(API + "/")) return null;
    synchronized (this) {
      Car car = car(session.vin);
      long now = System.currentTimeMillis();
      if (car.last != null) state(car, car.last, now);
      if (method.equals("GET") && path.equals(API + "/capabilities")) return json(200, capabilities(car, now));
      if (method.equals("GET") && path.equals(API + "/snapshot")) return json(200, snapshot(car, now));
      if (method.equals("POST") && path.equals(API + "/commands")) return submit(car, StandInServer.body(request), now);
      if (!method.equals("GET")) return null;
      Command found = null;
      if (path.startsWith(API + "/commands?client_request_id=")) {
        found = car.commands.get(path.substring((API + "/commands?client_request_id=").length()));
      } else if (path.startsWith(API + "/commands/")) {
        String id = path.substring((API + "/commands/").length());
        for (Command command : car.commands.values()) if (command.id.equals(id)) found = command;
      } else {
        return null;
      }
      return found == null ? error(404, "COMMAND_NOT_FOUND", "Команда не найдена.")
          : json(200, command(car, found, now));
    }
  }

  private boolean busy(Car car, long now) {
    return car.last != null && now < car.last.accepted + blockMs;
  }

  private JSONObject capabilities(Car car, long now) throws JSONException {
    JSONObject permissions = new JSONObject().put("telematics.read", true);
    JSONArray rows = new JSONArray();
    for (String[] group : GROUPS) {
      permissions.put(group[0], true);
      for (int i = 1; i < group.length; i++) {
        JSONArray blocked = new JSONArray();
        if (!car.online) blocked.put("AGENT_OFFLINE");
        if (busy(car, now)) blocked.put("VEHICLE_BUSY");
        rows.put(new JSONObject().put("action", group[i]).put("authorized", true)
            .put("available", blocked.length() == 0).put("blocked_by", blocked));
      }
    }
    return new JSONObject().put("permissions", permissions).put("read_available", true)
        .put("agent_registration", "registered").put("vehicle_commands", rows);
  }

  private JSONObject snapshot(Car car, long now) throws JSONException {
    car.seq++;
    if (car.online) { car.sampleSeq = car.seq; car.sampleAt = now; }
    JSONObject context = new JSONObject().put("registration_id", car.registration);
    JSONObject attempt = new JSONObject().put("status", car.online ? "success" : "failed")
        .put("attempt_seq", car.seq).put("current_registration", true).put("context", context)
        .put("read_at", time(now)).put("clock_quality", "synchronized")
        .put("reason", car.online ? JSONObject.NULL
            : new JSONObject().put("code", "AGENT_OFFLINE").put("stage", "read"));
    double age = (now - car.sampleAt) / 1000.0;
    Object[] values = {"battery_soc", "%", car.battery, "electric_range", "km", car.electric,
        "fuel_level", "%", car.fuel, "fuel_range", "km", car.fuelRange,
        "cabin_temperature", "°C", car.cabin, "outside_temperature", "°C", car.outside,
        "central_lock", "state", car.lock, "tailgate", "state", car.tailgate,
        "front_climate", "state", car.front, "rear_climate", "state", car.rear,
        "front_fan_level", "level", car.front.equals("on") ? 3 : 0,
        "rear_fan_level", "level", car.rear.equals("on") ? 3 : 0,
        "remote_cooling", "state", car.cooling};
    JSONObject fields = new JSONObject();
    for (int i = 0; i < values.length; i += 3) {
      boolean cache = values[i].equals("remote_cooling");
      JSONObject sample = new JSONObject().put("value", values[i + 2])
          .put("quality", cache ? "cached" : "observed").put("source", cache ? "vns_cache" : "agent")
          .put("provenance", "v3").put("current_registration", true).put("sample_seq", car.sampleSeq)
          .put("context", context).put("measured_at", time(car.sampleAt)).put("read_at", time(car.sampleAt))
          .put("received_at", time(car.sampleAt)).put("clock_quality", "synchronized")
          .put("freshness", "known").put("measurement_age_seconds", age).put("read_age_seconds", age)
          .put("receive_age_seconds", age);
      fields.put((String) values[i], new JSONObject().put("unit", values[i + 1])
          .put("last_valid", sample).put("last_attempt", attempt));
    }
    return new JSONObject().put("vin", car.vin).put("server_time", time(now))
        .put("data_state", car.online ? "live" : "last_known")
        .put("registration", new JSONObject().put("state", "registered").put("registration_id", car.registration))
        .put("availability", new JSONObject().put("state", car.online ? "online" : "offline")
            .put("last_message_at", time(car.sampleAt)))
        .put("fields", fields);
  }

  private MockResponse submit(Car car, JSONObject body, long now) throws JSONException {
    String requestId = body.getString("client_request_id"), action = body.getString("action");
    Command command = car.commands.get(requestId);
    if (command == null) {
      if (!car.online) return error(409, "AGENT_OFFLINE", "Автомобиль не на связи.");
      if (busy(car, now)) return error(409, "VEHICLE_BUSY", "Автомобиль занят другой командой.");
      boolean known = false;
      for (String[] group : GROUPS) for (int i = 1; i < group.length; i++) known |= group[i].equals(action);
      if (!known) return error(400, "INVALID_REQUEST", "Неизвестное действие.");
      command = new Command(requestId, action);
      car.commands.put(requestId, command);
      car.last = command;
    }
    if (loseNextReply) {
      loseNextReply = false;
      return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
    }
    return json(202, command(car, command, now));
  }

  /** The step a command has reached: a sixth of its window each, acknowledged at half of it. */
  private int state(Car car, Command command, long now) {
    int step = (int) Math.min(3, (now - command.accepted) * 6 / blockMs);
    if (step == 3 && !command.applied) {
      command.applied = true;
      switch (command.action) {
        case "central_lock": car.lock = "locked"; break;
        case "central_unlock": car.lock = "unlocked"; break;
        case "tailgate_open": car.tailgate = "open"; break;
        case "tailgate_close": car.tailgate = "closed"; break;
        case "cabin_heat_start": car.front = car.rear = "on"; break;
        case "cabin_cool_start": car.front = car.rear = car.cooling = "on"; break;
        case "cabin_climate_off": car.front = car.rear = car.cooling = "off"; break;
        default: break;
      }
    }
    return step;
  }

  private JSONObject command(Car car, Command command, long now) throws JSONException {
    int step = state(car, command, now);
    long finished = command.accepted + blockMs / 2, until = command.accepted + blockMs;
    JSONArray events = new JSONArray();
    for (int i = 0; i <= step; i++) {
      events.put(new JSONObject().put("created_at", time(command.accepted + i * blockMs / 6))
          .put("message", EVENTS[i]));
    }
    boolean done = step == 3;
    return new JSONObject().put("command_id", command.id).put("client_request_id", command.requestId)
        .put("vin", car.vin).put("action", command.action).put("state", STEPS[step])
        .put("accepted_at", time(command.accepted)).put("control_block_until", time(until))
        .put("result_deadline", time(command.accepted + blockMs * 3 / 4))
        .put("finished_at", done ? time(finished) : JSONObject.NULL)
        .put("execution_blocked", now < until)
        .put("result", done ? new JSONObject().put("outcome", STEPS[3]).put("reason", JSONObject.NULL)
            : JSONObject.NULL)
        .put("late_result", JSONObject.NULL).put("late_result_at", JSONObject.NULL)
        .put("diagnostic", JSONObject.NULL)
        .put("executor", new JSONObject().put("state", done ? "finished" : "running")
            .put("evidence", done ? "oem_ack" : JSONObject.NULL))
        .put("events", events);
  }
}
