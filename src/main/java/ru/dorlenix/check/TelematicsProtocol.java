/*
 * Checks telemetry server responses and turns them into state objects, throwing a fault instead of
 * returning bad data. Construction loads a JSON schema from the stream and rewrites anyOf to oneOf
 * throughout it. capabilities, snapshot and command each call validate first, which applies one
 * named definition and requires timestamp-like strings to parse. Only after that do they apply the
 * cross-field rules, which throw PROTOCOL_ERROR, except for a differing VIN in snapshots, which
 * throws VIN_MISMATCH.
 */
package ru.dorlenix.check;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Проверка ответов телеметрии по JSON-схеме, инвариантам времени и форме capabilities.
 * Любое нарушение даёт PROTOCOL_ERROR, а не доменное состояние.
 */
final class TelematicsProtocol {
    private final JSONObject schema;

    TelematicsProtocol(InputStream assets) throws IOException {
        schema = Contracts.load(assets);
        normalize(schema);
    }

    /** Заменяет anyOf на oneOf во всей схеме. */
    private static void normalize(Object value) {
        // Recurses into every object value and array element, and a oneOf key added here is
        // reached by the same key walk. In standard JSON Schema meaning, oneOf requires exactly
        // one matching alternative, whereas anyOf accepts one or more.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("anyOf")) TelematicsState.put(object, "oneOf", object.remove("anyOf"));
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) normalize(object.opt(keys.next()));
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                normalize(((JSONArray) value).opt(i));
            }
        }
    }

    void validate(String definition, JSONObject value) {
        // The definition is looked up under $defs, and the whole schema is passed as well.
        // Timestamp parsing runs only after this call returns.
        Contracts.validate(schema.optJSONObject("$defs").optJSONObject(definition), value, schema);
        dates(value);
    }

    /**
     * Walks nested objects and objects inside arrays, and parses each string under a key ending in
     * _at, _deadline or _until, or named server_time. The parse only rejects malformed times: its
     * value is discarded, and non-string values are skipped.
     */
    private static void dates(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) dates((JSONObject) value);
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    if (((JSONArray) value).opt(i) instanceof JSONObject) {
                        dates(((JSONArray) value).optJSONObject(i));
                    }
                }
            }
            if ((key.endsWith("_at") || key.endsWith("_deadline") || key.endsWith("_until")
                    || key.equals("server_time")) && value instanceof String) {
                TelematicsTime.parse((String) value);
            }
        }
    }

    TelematicsState.Capabilities capabilities(JSONObject value) {
        validate("capabilities", value);
        JSONObject permissions = value.optJSONObject("permissions");
        boolean readAuthorized = permissions.optBoolean("telematics.read");
        boolean readAvailable = value.optBoolean("read_available");
        // Reads cannot be available without the telematics.read permission.
        if (readAvailable && !readAuthorized) throw WireJson.fault("PROTOCOL_ERROR");
        Map<String, TelematicsState.ActionCapability> commands = new HashMap<>();
        JSONArray rows = value.optJSONArray("vehicle_commands");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            List<String> blocked = new ArrayList<>();
            JSONArray reasons = row.optJSONArray("blocked_by");
            for (int j = 0; j < reasons.length(); j++) blocked.add(reasons.optString(j));
            TelematicsState.ActionCapability capability =
                    new TelematicsState.ActionCapability(row.optBoolean("authorized"),
                            row.optBoolean("available"), blocked);
            String action = row.optString("action");
            TelematicsState.Action group = TelematicsState.Action.group(action);
            // The row rules, in order: the action must belong to a known group; authorized must
            // equal that group's permission; an authorized action needs read permission; the
            // action must not repeat, since put returns the earlier entry; available needs
            // authorized with an empty blocked_by. So authorized true, available true and one
            // blocking reason fails the last test.
            if (group == null || capability.authorized != permissions.optBoolean(group.permission)
                    // `authorized` задаётся правом группы и требует также telematics.read;
                    // `available` дополнительно зависит от блокировок.
                    || capability.authorized && !readAuthorized
                    || commands.put(action, capability) != null
                    || capability.available && (!capability.authorized || !blocked.isEmpty())) {
                throw WireJson.fault("PROTOCOL_ERROR");
            }
        }
        // Each group's listed commands must all appear, since actions outside any group were
        // already rejected above.
        for (TelematicsState.Action group : TelematicsState.Action.values()) {
            if (!commands.keySet().containsAll(group.commands)) {
                throw WireJson.fault("PROTOCOL_ERROR");
            }
        }
        return new TelematicsState.Capabilities(readAuthorized, readAvailable,
                value.optString("agent_registration"), commands);
    }

    TelematicsState.Snapshot snapshot(JSONObject value, String vin) {
        validate("snapshot", value);
        if (!vin.equals(value.optString("vin"))) throw WireJson.fault("VIN_MISMATCH");
        return new TelematicsState.Snapshot(TelematicsState.copy(value), false);
    }

    /** Дополняет кэшированный снимок недостающими полями управления и проверяет его как обычный. */
    TelematicsState.Snapshot cachedSnapshot(JSONObject value, String vin) {
        // Adds each missing control field, with unit level for names ending in _level and state
        // otherwise, and with null last_valid and last_attempt. It then runs the normal snapshot
        // checks, VIN included, and passes true where snapshot passes false.
        JSONObject cached = TelematicsState.copy(value);
        JSONObject fields = cached.optJSONObject("fields");
        if (fields != null) {
            String[] names = {"central_lock", "front_climate", "rear_climate",
                    "front_fan_level", "rear_fan_level"};
            for (String name : names) {
                if (!fields.has(name)) {
                    String unit = name.endsWith("_level") ? "level" : "state";
                    TelematicsState.put(fields, name, WireJson.obj("unit", unit,
                            "last_valid", JSONObject.NULL, "last_attempt", JSONObject.NULL));
                }
            }
        }
        return new TelematicsState.Snapshot(snapshot(cached, vin).json, true);
    }

    TelematicsCommand.Result command(JSONObject value, TelematicsCommand.Pending pending) {
        validate("command", value);
        // Because && binds tighter than ||, command_id is compared only when pending already holds
        // one, so an empty commandId accepts any id.
        if (!pending.vin.equals(value.optString("vin"))
                || !pending.requestId.equals(value.optString("client_request_id"))
                || !pending.action.equals(value.optString("action"))
                || !pending.commandId.isEmpty()
                && !pending.commandId.equals(value.optString("command_id"))) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        long accepted = TelematicsTime.parse(value.optString("accepted_at"));
        long control = TelematicsTime.parse(value.optString("control_block_until"));
        long deadline = TelematicsTime.parse(value.optString("result_deadline"));
        // The control block must end strictly after acceptance and at most 60 seconds later, with
        // the deadline between the two. With accepted at t, control at t+30000 and deadline at
        // t+20000 the reply passes, while control at t+90000 fails.
        if (control <= accepted || control - accepted > 60_000L
                || deadline > control || deadline < accepted) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        String state = value.optString("state");
        JSONObject result = value.optJSONObject("result");
        JSONObject late = value.optJSONObject("late_result");
        boolean pendingState = state.equals("accepted") || state.equals("dispatched")
                || state.equals("executing");
        // Accepted, dispatched and executing must come without a result; every other state needs
        // one whose outcome equals the state. late_result is allowed only with outcome_unknown.
        if (pendingState && result != null || !pendingState && result == null) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        if (result != null && !state.equals(result.optString("outcome"))
                || late != null && !state.equals("outcome_unknown")) {
            throw WireJson.fault("PROTOCOL_ERROR");
        }
        return new TelematicsCommand.Result(value);
    }
}
