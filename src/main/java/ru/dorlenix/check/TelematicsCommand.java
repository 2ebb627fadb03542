/*
 * Models vehicle commands in three parts. Pending is a saved, validated in-flight request. Result
 * is a server command status turned into labels and a details text. Store is a per-origin, per-VIN
 * persistence contract with an in-memory implementation. The static helpers check action names,
 * give their titles and format diagnostic reasons for both classes.
 */
package ru.dorlenix.check;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict command, lifecycle and durable-request interpretation. */
final class TelematicsCommand {
    /**
     * A Pending can only be created with valid fields. The VIN must be 17 characters without I, O
     * or Q; the stage must be sending, uncertain or identified; and the command id must be empty
     * or 32 lowercase hex digits.
     */
    static final class Pending {
        final String origin, vin, requestId, action, stage, commandId;
        Pending(String origin, String vin, String requestId, String action, String stage, String commandId) {
            if (!vin.matches("[A-HJ-NPR-Z0-9]{17}") || !requestId.matches("[A-Za-z0-9_-]{1,128}")
                    || !action(action) || !(stage.equals("sending") || stage.equals("uncertain")
                    || stage.equals("identified")) || !commandId.matches("(?:[0-9a-f]{32})?"))
                throw new IllegalArgumentException("Invalid saved request");
            this.origin = origin; this.vin = vin; this.requestId = requestId; this.action = action;
            this.stage = stage; this.commandId = commandId;
        }
        /**
         * This returns a new Pending with the same identity fields, checked again in the
         * constructor, and leaves the receiver unchanged.
         */
        Pending update(String nextStage, String nextCommandId) {
            return new Pending(origin, vin, requestId, action, nextStage, nextCommandId);
        }
        /**
         * The object has exactly seven keys, which is the count parse() demands.
         */
        JSONObject json() {
            return WireJson.obj("version", 1, "origin", origin, "vin", vin,
                    "client_request_id", requestId, "action", action, "stage", stage,
                    "command_id", commandId);
        }
        static Pending parse(String raw, String origin, String vin) {
            JSONObject json = WireJson.parse(raw);
            // Records with extra or missing keys, another version, or another origin or VIN are
            // rejected. A field with the wrong type reads as an empty string, which the
            // constructor refuses for every field except command_id.
            if (json.length() != 7 || json.optInt("version") != 1
                    || !origin.equals(json.optString("origin"))
                    || !vin.equals(json.optString("vin"))) throw new IllegalArgumentException("Invalid request scope");
            return new Pending(origin, vin, json.optString("client_request_id"),
                    json.optString("action"), json.optString("stage"), json.optString("command_id"));
        }
    }

    static final class Result {
        final JSONObject json;
        final String id, requestId, action, state, deadline;
        final long accepted, until;
        final boolean blocked;
        Result(JSONObject value) {
            json = WireJson.parse(value.toString());
            id = value.optString("command_id"); requestId = value.optString("client_request_id");
            action = value.optString("action"); state = value.optString("state");
            deadline = value.optString("control_block_until");
            accepted = TelematicsTime.parse(value.optString("accepted_at"));
            until = TelematicsTime.parse(deadline); blocked = value.optBoolean("execution_blocked");
        }
        /**
         * Only these three states mean the command is still in flight. Every other state,
         * including unknown ones, counts as finished.
         */
        boolean active() {
            return state.equals("accepted") || state.equals("dispatched") || state.equals("executing");
        }
        /**
         * The rejected branch reads the diagnostic code and uses an empty string when there is no
         * diagnostic. Any state not listed falls through to the "result unknown" wording after the
         * switch.
         */
        String label() {
            switch (state) {
                case "accepted": return "Принято · подготовка";
                case "dispatched": return "Передано агенту";
                case "executing": return "Выполняется";
                case "oem_acknowledged":
                    if (action.equals("cabin_cool_start")) return "Команда охлаждения подтверждена";
                    return action.equals("vehicle_search") ? "Сигнал поиска запущен"
                            : "Штатная система подтвердила команду";
                case "failed":
                    return "Подтверждённая ошибка · " + reason(json.optJSONObject("diagnostic"));
                case "rejected":
                    String code = json.optJSONObject("diagnostic") == null ? ""
                            : json.optJSONObject("diagnostic").optString("code");
                    if (code.equals("ALREADY_LOCKED")) return "Команда отклонена: уже заперт";
                    if (code.equals("ALREADY_UNLOCKED")) return "Команда отклонена: уже отперт";
                    return "Отклонено до исполнения · " + code;
            }
            // Trunk actions get wording specific to opening or closing, and all other groups share
            // one generic message.
            if (TelematicsState.Action.group(action) != TelematicsState.Action.TRUNK) return "Результат команды неизвестен";
            return action.equals("tailgate_open") ? "Результат открытия неизвестен"
                    : "Результат закрытия неизвестен";
        }
        /**
         * The text starts with the title and label, then the identifiers and the block deadline,
         * then the executor state, results, raw progress objects and event lines. It expects
         * "executor" and "events" to be present, because both are dereferenced without a null
         * check.
         */
        String details() {
            StringBuilder out = new StringBuilder(title(action)).append("\n").append(label())
                    .append("\ncommand_id: ").append(id).append("\nclient_request_id: ").append(requestId)
                    .append("\nПредел блокировки сервера (UTC): ").append(deadline)
                    .append("\nПоследний execution_blocked: ").append(blocked ? "да" : "нет")
                    .append("\nПричина: ").append(reason(json.optJSONObject("diagnostic")));
            JSONObject local = json.optJSONObject("executor");
            out.append("\nЛокальный исполнитель: ").append(local.optString("state"))
                    .append(" · ").append(local.opt("evidence"));
            // Final and late results are shown with their outcome and reason. The progress-type
            // entries below are added as raw JSON.
            for (String key : new String[] {"result", "late_result"}) {
                JSONObject item = json.optJSONObject(key);
                if (item != null) out.append(key.equals("result") ? "\nРезультат: "
                        : "\nПозднее свидетельство (исходный итог не изменён): ")
                        .append(item.optString("outcome")).append(" · ")
                        .append(reason(item.optJSONObject("reason")));
            }
            for (String key : new String[] {"progress", "late_progress", "late_execution"}) {
                JSONObject item = json.optJSONObject(key);
                if (item != null) out.append("\n").append(key).append(": ").append(item.toString());
            }
            JSONArray events = json.optJSONArray("events");
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                out.append("\n").append(event.optString("created_at"))
                        .append(" · ").append(event.optString("message"));
            }
            return out.toString();
        }
    }

    /**
     * Every entry is keyed by origin and VIN, so each pair holds at most one pending request,
     * result, history and cached snapshot.
     */
    interface Store {
        Pending load(String origin, String vin);
        void save(Pending value);
        JSONObject result(String origin, String vin);
        void clear(String origin, String vin);
        void result(Pending pending, JSONObject value);
        JSONArray history(String origin, String vin);
        void history(String origin, String vin, JSONArray value);
        JSONObject cache(String origin, String vin);
        void cache(String origin, String vin, JSONObject value);
    }

    /**
     * Keeps everything in process maps, so nothing survives the process.
     */
    static class MemoryStore implements Store {
        private final Map<String, Pending> rows = new HashMap<>();
        private final Map<String, JSONObject> results = new HashMap<>();
        private final Map<String, JSONObject> snapshots = new HashMap<>();
        private final Map<String, JSONArray> histories = new HashMap<>();
        /**
         * "app" with VIN "X" gives the key "app|X".
         */
        String key(String origin, String vin) { return origin + "|" + vin; }
        public Pending load(String origin, String vin) { return rows.get(key(origin, vin)); }
        /**
         * Saving a new pending row discards any stored result for the pair, so a result always
         * belongs to the request stored beside it.
         */
        public void save(Pending value) { rows.put(key(value.origin, value.vin), value); results.remove(key(value.origin, value.vin)); }
        public JSONObject result(String origin, String vin) {
            return results.get(key(origin, vin));
        }
        public void clear(String origin, String vin) {
            rows.remove(key(origin, vin));
            results.remove(key(origin, vin));
        }
        /**
         * The pending row and its result are written together, replacing both for the pair.
         */
        public void result(Pending pending, JSONObject value) {
            rows.put(key(pending.origin, pending.vin), pending);
            results.put(key(pending.origin, pending.vin), value);
        }
        public JSONArray history(String origin, String vin) {
            JSONArray value = histories.get(key(origin, vin));
            // A missing history gives a fresh empty array that is not stored, so changes to it are
            // lost unless passed back through history(origin, vin, value).
            return value == null ? new JSONArray() : value;
        }
        public void history(String origin, String vin, JSONArray value) {
            histories.put(key(origin, vin), value);
        }
        public JSONObject cache(String origin, String vin) {
            return snapshots.get(key(origin, vin));
        }
        public void cache(String origin, String vin, JSONObject value) {
            // Passing null deletes the cached snapshot rather than storing null.
            if (value == null) snapshots.remove(key(origin, vin));
            else snapshots.put(key(origin, vin), value);
        }
    }

    /**
     * A name counts as an action exactly when TelematicsState.Action assigns it a group.
     */
    static boolean action(String action) {
        return TelematicsState.Action.group(action) != null;
    }

    /**
     * Throws for any unknown action, so callers must pass only validated names.
     */
    static String title(String action) {
        switch (action) {
            case "central_lock": return "Запереть";
            case "central_unlock": return "Отпереть";
            case "tailgate_open": return "Открыть багажник";
            case "tailgate_close": return "Закрыть багажник";
            case "vehicle_search": return "Найти автомобиль";
            case "cabin_heat_start": return "Включить прогрев";
            case "cabin_cool_start": return "Включить охлаждение";
            case "cabin_climate_off": return "Выключить климат";
            default: throw new IllegalArgumentException("Unknown vehicle action");
        }
    }

    /**
     * {"code":"X","stage":"send","oem_result_code":null} gives "X · этап: send". isNull is true
     * both for a missing key and for JSON null, so the OEM part is added only when a real value is
     * present.
     */
    static String reason(JSONObject value) {
        if (value == null) return "";
        return value.optString("code") + " · этап: " + value.optString("stage")
                + (value.isNull("oem_result_code") ? "" : " · OEM: " + value.opt("oem_result_code"));
    }
}
