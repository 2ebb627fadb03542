/*
 * Turns a vehicle telematics status in JSON into Russian display text and control decisions.
 * Snapshot reads one status object into an Observation per known field. merge carries each field's
 * newest validated sample forward from the previous snapshot, either advancing its ages by the
 * elapsed seconds or blanking them when the sample came from a local cache. Observation classifies
 * age against STALE_SECONDS and builds value, detail and control-trust texts. Action, Control,
 * Capabilities and ActionCapability map command names to permission groups and turn the server's
 * blocking codes into allow decisions and messages.
 */
package ru.dorlenix.check;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class TelematicsState {
    /**
     * age() reports STALE once measurement age plus elapsed seconds reaches this value, and KNOWN
     * below it.
     */
    static final double STALE_SECONDS = 300;
    /**
     * fuel() uses this to turn a percentage into litres, e.g. 50% gives round(56 * 50 / 100) = 28,
     * shown as "28/56 л".
     */
    static final int FREE_PLUS_TANK_LITRES = 56;

    /**
     * Serializes to text and parses it back through WireJson.parse. merge edits the result and
     * copies of old samples, so the result must not share structure with the input.
     */
    static JSONObject copy(JSONObject value) {
        return WireJson.parse(value.toString());
    }

    /**
     * Rethrows JSONException unchecked so callers need no try blocks; org.json throws it for a
     * null key or a non-finite double.
     */
    static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null, so callers can tell
     * "no value" apart from an empty string. Other value types come back as text.
     */
    static String text(JSONObject source, String key) {
        if (source == null || source.isNull(key)) return null;
        return source.optString(key);
    }

    /**
     * Returns null when the value is absent or null; a non-numeric value gives NaN from optDouble.
     */
    static Double number(JSONObject source, String key) {
        if (source == null || source.isNull(key)) return null;
        return source.optDouble(key);
    }

    static String orUnknown(String value) {
        return value == null || value.isEmpty() ? "неизвестно" : value;
    }

    /**
     * ABSENT means there is no value. UNKNOWN means a value exists but its timing cannot be
     * trusted. STALE and KNOWN split trusted values at STALE_SECONDS.
     */
    enum Age { KNOWN, STALE, UNKNOWN, ABSENT }

    /**
     * Each group pairs a permission name with the wire command names it covers.
     */
    enum Action {
        LOCKS("telematics.central_lock", "central_lock", "central_unlock"),
        TRUNK("telematics.tailgate", "tailgate_open", "tailgate_close"),
        FIND_VEHICLE("telematics.vehicle_search", "vehicle_search"),
        CLIMATE("telematics.cabin_climate", "cabin_heat_start", "cabin_cool_start", "cabin_climate_off");

        final String permission;
        final List<String> commands;
        Action(String permission, String... commands) {
            this.permission = permission;
            this.commands = Collections.unmodifiableList(Arrays.asList(commands));
        }

        /**
         * Scans the groups in declaration order and returns null for an unrecognised command. No
         * command appears in two groups, so the first match is the only one.
         */
        static Action group(String command) {
            for (Action action : values()) if (action.commands.contains(command)) return action;
            return null;
        }
    }

    /**
     * HEAT and COOL share the CLIMATE group, so both use one permission, but title() gives them
     * separate labels.
     */
    enum Control {
        LOCKS(Action.LOCKS),
        TRUNK(Action.TRUNK),
        FIND(Action.FIND_VEHICLE),
        HEAT(Action.CLIMATE),
        COOL(Action.CLIMATE);

        final Action group;
        Control(Action group) { this.group = group; }

        String title() {
            if (this == HEAT) return "Прогрев";
            if (this == COOL) return "Охлаждение";
            return TelematicsState.title(group);
        }
    }

    /**
     * CLIMATE falls to the default branch. A null action throws NullPointerException at the
     * switch.
     */
    static String title(Action action) {
        switch (action) {
            case LOCKS: return "Замки";
            case TRUNK: return "Багажник";
            case FIND_VEHICLE: return "Найти автомобиль";
            default: return "Климат";
        }
    }

    /**
     * An immutable view of one status object. local marks the whole snapshot as restored from
     * cache; localFields marks single fields as cached.
     */
    static final class Snapshot {
        final JSONObject json;
        final boolean local;
        final Set<String> localFields;
        final String vin;
        final String registration;
        final String registrationId;
        final String availability;
        final String dataState;
        final String serverTime;
        final String lastMessageAt;
        final Observation batteryPercent;
        final Observation electricKm;
        final Observation fuelPercent;
        final Observation fuelKm;
        final Observation cabinC;
        final Observation outsideC;
        final Observation tailgate;
        final Observation tboxPower;
        final Observation canActivity;
        final Observation lock;
        final Observation frontClimate;
        final Observation rearClimate;
        final Observation frontFan;
        final Observation rearFan;
        final Observation remoteCooling;

        Snapshot(JSONObject json, boolean local) { this(json, local, new HashSet<>()); }

        /**
         * A null json stands for "no status" and yields empty strings and "no_data". When json is
         * present, its registration, availability and fields objects are expected to exist.
         */
        Snapshot(JSONObject json, boolean local, Set<String> localFields) {
            this.json = json;
            this.local = local;
            this.localFields = localFields;
            vin = json == null ? "" : json.optString("vin");
            JSONObject registration = json == null ? new JSONObject() : json.optJSONObject("registration");
            JSONObject availability = json == null ? new JSONObject() : json.optJSONObject("availability");
            this.registration = registration.optString("state");
            this.registrationId = text(registration, "registration_id");
            this.availability = availability.optString("state");
            this.dataState = json == null ? "no_data" : json.optString("data_state");
            this.serverTime = text(json, "server_time");
            this.lastMessageAt = text(availability, "last_message_at");
            JSONObject fields = json == null ? new JSONObject() : json.optJSONObject("fields");
            // A field counts as local if the whole snapshot is local or its key is listed in
            // localFields. The helper used from lock onward applies the same rule.
            batteryPercent = new Observation(fields.optJSONObject("battery_soc"), local || localFields.contains("battery_soc"));
            electricKm = new Observation(fields.optJSONObject("electric_range"), local || localFields.contains("electric_range"));
            fuelPercent = new Observation(fields.optJSONObject("fuel_level"), local || localFields.contains("fuel_level"));
            fuelKm = new Observation(fields.optJSONObject("fuel_range"), local || localFields.contains("fuel_range"));
            cabinC = new Observation(fields.optJSONObject("cabin_temperature"), local || localFields.contains("cabin_temperature"));
            outsideC = new Observation(fields.optJSONObject("outside_temperature"), local || localFields.contains("outside_temperature"));
            tailgate = new Observation(fields.optJSONObject("tailgate"), local || localFields.contains("tailgate"));
            tboxPower = new Observation(fields.optJSONObject("tbox_power"), local || localFields.contains("tbox_power"));
            canActivity = new Observation(fields.optJSONObject("can_activity"), local || localFields.contains("can_activity"));
            this.lock = observation(fields, "central_lock");
            this.frontClimate = observation(fields, "front_climate");
            this.rearClimate = observation(fields, "rear_climate");
            this.frontFan = observation(fields, "front_fan_level");
            this.rearFan = observation(fields, "rear_fan_level");
            this.remoteCooling = observation(fields, "remote_cooling");
        }

        private Observation observation(JSONObject fields, String key) {
            return new Observation(fields.optJSONObject(key), local || localFields.contains(key));
        }

        /**
         * With null json and local true, every Observation has no value, so hasData() is false.
         */
        static Snapshot unavailable() { return new Snapshot(null, true); }

        /**
         * True as soon as any of the fifteen observations has a non-null value.
         */
        boolean hasData() {
            Observation[] values = {batteryPercent, electricKm, fuelPercent, fuelKm, cabinC, outsideC, tailgate, tboxPower, canActivity, lock, frontClimate, rearClimate, frontFan, rearFan, remoteCooling};
            for (Observation value : values) if (value.displayable()) return true;
            return false;
        }

        String powerLabel() {
            // Never claims that power or sleep state is confirmed. It only says whether a
            // tbox_power or can_activity value exists at all.
            return tboxPower.displayable() || canActivity.displayable() ? "Питание/сон: не подтверждено" : "Питание/сон: нет данных";
        }

        /**
         * Called on the newer snapshot. It returns this unchanged when the previous one has no
         * JSON or a different VIN. It walks only the previous fields; fields present only in the
         * new status pass through unchanged. The result is never local as a whole; only the keys
         * in retainedLocal stay cached.
         */
        Snapshot merge(Snapshot previous, double elapsed) {
            if (previous.json == null || !vin.equals(previous.vin)) return this;
            Set<String> retainedLocal = new HashSet<>();
            JSONObject result = copy(json);
            JSONObject fields = result.optJSONObject("fields");
            JSONObject oldFields = previous.json.optJSONObject("fields");
            Iterator<String> keys = oldFields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject field = fields.optJSONObject(key);
                JSONObject oldField = oldFields.optJSONObject(key);
                // A field missing from the new status gets a placeholder with the old unit and
                // null samples, so the old sample can be carried into it.
                if (field == null) {
                    field = WireJson.obj("unit", oldField.optString("unit"), "last_valid", JSONObject.NULL, "last_attempt", JSONObject.NULL);
                    put(fields, key, field);
                }
                JSONObject sample = field.optJSONObject("last_valid");
                JSONObject oldSample = oldField.optJSONObject("last_valid");
                // The old sample wins when the new one is missing, or when both share a
                // registration and the new sequence is not higher. For example, old seq 7 against
                // new seq 5 keeps the old one, while new seq 8 keeps the new one. A new sample
                // from another registration is always kept.
                boolean keepOldSample = sample == null || (oldSample != null && sameRegistration(sample, oldSample) && sample.optLong("sample_seq") <= oldSample.optLong("sample_seq"));
                if (keepOldSample && oldSample != null) {
                    // Each field keeps its newest validated sample independently of the rest of the status.
                    boolean localSample = previous.local || previous.localFields.contains(key);
                    // An equal sequence under the same registration means the server has sent back
                    // the very reading that was cached.
                    boolean confirmedSample = sample != null && sameRegistration(sample, oldSample) && sample.optLong("sample_seq") == oldSample.optLong("sample_seq");
                    // A cached key stays local in the result only until the server confirms that
                    // same sample.
                    if (!confirmedSample && localSample) retainedLocal.add(key);
                    JSONObject copy = copy(oldSample);
                    // For server-derived samples, each non-null age grows by elapsed, e.g. 40 s
                    // plus 15 s elapsed gives 55. For cached samples the ages become null, because
                    // the time since the cache was written is unknown.
                    for (String axis : new String[] {"measurement_age_seconds", "read_age_seconds", "receive_age_seconds"}) {
                        if (!copy.isNull(axis)) put(copy, axis, localSample ? JSONObject.NULL : copy.optDouble(axis) + elapsed);
                    }
                    if (localSample) {
                        put(copy, "freshness", "unknown");
                        // A cached sample has no known read age.
                        put(copy, "read_age_seconds", JSONObject.NULL);
                    }
                    // Once the server confirms a cached sample, the server's ages and freshness
                    // replace the blanked values.
                    if (confirmedSample && localSample) {
                        for (String axis : new String[] {"measurement_age_seconds", "read_age_seconds", "receive_age_seconds", "freshness"}) put(copy, axis, sample.opt(axis));
                    }
                    // Re-evaluated against this snapshot's registration. It is false when this
                    // snapshot has no registration id, and the sample must carry a context object.
                    put(copy, "current_registration", registrationId != null && registrationId.equals(copy.optJSONObject("context").optString("registration_id")));
                    put(field, "last_valid", copy);
                }
                // The previous attempt is carried forward only when the new status has none, and
                // it is re-marked for the current registration in the same way.
                if (field.isNull("last_attempt") && oldField.optJSONObject("last_attempt") != null) {
                    JSONObject attempt = copy(oldField.optJSONObject("last_attempt"));
                    put(attempt, "current_registration", registrationId != null && registrationId.equals(attempt.optJSONObject("context").optString("registration_id")));
                    put(field, "last_attempt", attempt);
                }
            }
            return new Snapshot(result, false, retainedLocal);
        }

        /**
         * Compares the registration ids in each context. A missing id reads as an empty string, so
         * two samples without ids count as equal.
         */
        private static boolean sameRegistration(JSONObject left, JSONObject right) {
            return left.optJSONObject("context").optString("registration_id").equals(right.optJSONObject("context").optString("registration_id"));
        }

        /**
         * Picks the latest received_at across all fields' last_valid samples. TelematicsTime.parse
         * gives the comparable value that is also passed to Date.
         */
        String updated() {
            String newest = null;
            if (json != null) {
                Iterator<String> keys = json.optJSONObject("fields").keys();
                while (keys.hasNext()) {
                    String candidate = text(json.optJSONObject("fields").optJSONObject(keys.next()).optJSONObject("last_valid"), "received_at");
                    if (candidate != null && (newest == null || TelematicsTime.parse(candidate) > TelematicsTime.parse(newest))) newest = candidate;
                }
            }
            if (newest == null) return "Обновление: нет данных";
            // Created on every call because SimpleDateFormat is not thread-safe. It always prints
            // in UTC.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm 'UTC'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "Сервер: " + format.format(new Date(TelematicsTime.parse(newest)));
        }
    }

    /**
     * A flattened view of one field: its last_valid sample and its last_attempt, with the sample's
     * timing fields read out.
     */
    static final class Observation {
        final boolean local;
        final JSONObject sample;
        final JSONObject attempt;
        final Object value;
        final String unit;
        final String source;
        final String quality;
        final String measuredAt;
        final String readAt;
        final String receivedAt;
        final String clockQuality;
        final String freshness;
        final Double measurementAge;
        final Double readAge;
        final Double receiveAge;

        Observation(JSONObject field, boolean local) {
            this.local = local;
            sample = field == null ? null : field.optJSONObject("last_valid");
            attempt = field == null ? null : field.optJSONObject("last_attempt");
            // An explicit JSON null in the sample yields JSONObject.NULL rather than null;
            // displayable() rejects both.
            value = sample == null ? null : sample.opt("value");
            unit = field == null ? "" : field.optString("unit");
            source = text(sample, "source");
            quality = text(sample, "quality");
            measuredAt = text(sample, "measured_at");
            readAt = text(sample, "read_at");
            receivedAt = text(sample, "received_at");
            clockQuality = text(sample, "clock_quality");
            freshness = text(sample, "freshness");
            measurementAge = TelematicsState.number(sample, "measurement_age_seconds");
            readAge = TelematicsState.number(sample, "read_age_seconds");
            receiveAge = TelematicsState.number(sample, "receive_age_seconds");
        }

        boolean displayable() { return value != null && value != JSONObject.NULL; }

        Age age(double elapsed) {
            if (!displayable()) return Age.ABSENT;
            // A value is UNKNOWN if it is cached, lacks a measurement time or age, or its clock is
            // not "synchronized" or its freshness is not "known".
            if (local || measuredAt == null || measurementAge == null || !"synchronized".equals(clockQuality) || !"known".equals(freshness)) return Age.UNKNOWN;
            // For example, measurementAge 280 with elapsed 25 gives 305, which is STALE. A
            // negative elapsed is clamped to 0.
            return measurementAge + Math.max(0, elapsed) >= STALE_SECONDS ? Age.STALE : Age.KNOWN;
        }

        /**
         * Prints at most one decimal with Russian symbols, e.g. 12.34 becomes "12,3" and 12.0
         * becomes "12". Values that are not numbers give the no-data text.
         */
        String number(String suffix) {
            if (!(value instanceof Number)) return "Нет данных";
            DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(new Locale("ru")));
            format.setGroupingUsed(false);
            return format.format(value) + suffix;
        }

        String fuel(boolean freePlus) {
            if (!(value instanceof Number)) return "Нет данных";
            double percent = ((Number) value).doubleValue();
            // The range test is written as a negated conjunction so that NaN fails it too.
            if (!(percent >= 0 && percent <= 100)) return "Нет данных";
            return freePlus ? Math.round(FREE_PLUS_TANK_LITRES * percent / 100) + "/" + FREE_PLUS_TANK_LITRES + " л" : number("%");
        }

        /**
         * Checks run in a fixed order and return the first failure; an empty string means the
         * position can be trusted. The sample must be current-registration v3, the attempt must be
         * a successful current-registration read, and both must carry the same sequence.
         */
        String controlReason(double elapsed) {
            if (!displayable()) return "Положение ещё не получено";
            if (local) return "Положение из локального кэша; нужно свежее чтение";
            if (!sample.optBoolean("current_registration") || !sample.optString("provenance").equals("v3")) return "Историческое положение другой регистрации";
            if (attempt == null || !attempt.optString("status").equals("success") || !attempt.optBoolean("current_registration")) return "Последнее чтение положения не подтверждено";
            // The different defaults, -1 and -2, ensure that a missing sequence number never
            // counts as a match.
            if (sample.optLong("sample_seq", -1) != attempt.optLong("attempt_seq", -2)) return "Последнее чтение повторяет старое положение";
            return "";
        }

        String details(double elapsed) {
            StringBuilder out = new StringBuilder();
            out.append("Последнее корректное значение: ").append(displayable() ? value : "нет данных").append(" ").append(unit).append("\n");
            out.append("Качество: ").append(orUnknown(quality)).append(" · источник: ").append(orUnknown(source)).append("\n");
            // The age is printed only for KNOWN or STALE, which guarantees that measurementAge is
            // non-null here.
            out.append("Возраст измерения: ").append(age(elapsed) == Age.KNOWN || age(elapsed) == Age.STALE ? Math.round(measurementAge + Math.max(0, elapsed)) + " с" : "неизвестен").append("\n");
            out.append("Измерено: ").append(orUnknown(measuredAt)).append("\n");
            out.append("Прочитано агентом: ").append(orUnknown(readAt)).append("\n");
            out.append("Принято сервером: ").append(orUnknown(receivedAt)).append("\n");
            out.append("Время приёма не является временем измерения.");
            if (local) out.append("\nВосстановлено из локального кэша; актуальность не проверена.");
            if (sample != null) out.append("\nТекущая регистрация: ").append(sample.optBoolean("current_registration") ? "да" : "нет").append(" · происхождение: ").append(sample.optString("provenance"));
            // The attempt line shows the status, a reason rendered by TelematicsCommand.reason,
            // and when the attempt was read.
            if (attempt != null) out.append("\nПоследняя попытка: ").append(attempt.optString("status")).append(" · ").append(TelematicsCommand.reason(attempt.optJSONObject("reason"))).append("\nПопытка прочитана: ").append(orUnknown(text(attempt, "read_at")));
            return out.toString();
        }
    }

    static final class Capabilities {
        final boolean authorized;
        final boolean available;
        final String registration;
        final Map<String, ActionCapability> actions;

        Capabilities(boolean authorized, boolean available, String registration, Map<String, ActionCapability> actions) {
            this.authorized = authorized;
            this.available = available;
            this.registration = registration;
            // The action map is copied into an unmodifiable map, so later changes to the caller's
            // map do not show up here.
            this.actions = Collections.unmodifiableMap(new HashMap<>(actions));
        }

        /**
         * Returns false if any action is blocked with VEHICLE_BUSY; an empty action map counts as
         * free.
         */
        boolean free() {
            for (ActionCapability capability : actions.values()) if (capability.blocked.contains("VEHICLE_BUSY")) return false;
            return true;
        }
    }

    static final class ActionCapability {
        final boolean authorized;
        final boolean available;
        final List<String> blocked;

        ActionCapability(boolean authorized, boolean available, List<String> blocked) {
            this.authorized = authorized;
            this.available = available;
            this.blocked = Collections.unmodifiableList(new ArrayList<>(blocked));
        }

        /**
         * All three conditions must hold; any blocking code denies the action even when it is
         * authorized and available.
         */
        boolean allowed() { return authorized && available && blocked.isEmpty(); }

        /**
         * Checks permission first, then availability when nothing is blocked, then joins the
         * blocking codes with "; ". For example, ["AGENT_OFFLINE", "X"] gives the offline text
         * followed by "; X". Unknown codes are shown as they are.
         */
        String reason(Action action) {
            String noPermission = action == Action.TRUNK ? "Нет права управления багажником" : "Нет права на это действие";
            if (!authorized) return noPermission;
            if (blocked.isEmpty()) return available ? "" : "Действие временно недоступно";
            StringBuilder value = new StringBuilder();
            for (String code : blocked) {
                if (value.length() > 0) value.append("; ");
                switch (code) {
                    case "ACTION_NOT_PERMITTED": value.append(noPermission); break;
                    case "AGENT_OFFLINE": value.append("Автомобиль не на связи"); break;
                    case "AGENT_NOT_REGISTERED": value.append("Агент не зарегистрирован"); break;
                    case "AGENT_PROTOCOL_UNSUPPORTED":
                    case "UNSUPPORTED_CONTROL_POLICY": value.append("Нужен совместимый агент v3 bounded-60s-v1"); break;
                    case "AGENT_ACTION_UNSUPPORTED": value.append("Агент не поддерживает это действие"); break;
                    case "VEHICLE_BUSY": value.append("Сервер сообщает занятость автомобиля"); break;
                    default: value.append(code);
                }
            }
            return value.toString();
        }
    }
}
