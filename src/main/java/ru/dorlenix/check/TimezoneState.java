/*
 * Tracks the latest timezone reading taken from server operation records and renders it as status
 * text. Callers feed each operation to observe, which drops records older than the newest one
 * kept, picks the newest timezone observation from the record's snapshot or its recent events, and
 * updates the shared flags fresh, current and needsRead. The static helpers verified and uncertain
 * classify a single operation. technicalBlocked and text read the stored state, so they reflect
 * only what observe last accepted.
 */
package ru.dorlenix.check;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class TimezoneState {
    String operationId = "";
    String bootId = "";
    String latestOperation = "";
    long latestCreated = -1;
    boolean fresh;
    boolean current;
    boolean needsRead;
    JSONObject observation;
    JSONObject eligibility;
    Integer selected;

    /**
     * Accepts Integer, or Long only inside the int range; every other type gives null. For example
     * 90L gives 90, 3000000000L gives null.
     */
    static Integer integer(Object value) {
        return value instanceof Integer ? (Integer) value
                : value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE ? (int) (long) (Long) value : null;
    }

    /**
     * Uses the absolute value widened to long, so Integer.MIN_VALUE cannot overflow. For example
     * -330 gives total 330 and "UTC-05:30", and 345 gives "UTC+05:45".
     */
    static String offset(Integer minutes) {
        if (minutes == null) return "Не проверен";
        long total = Math.abs((long) minutes);
        return String.format(Locale.ROOT, "UTC%s%02d:%02d", minutes < 0 ? "-" : "+", total / 60, total % 60);
    }

    static JSONObject snapshot(JSONObject operation) {
        JSONObject result = operation == null ? null : operation.optJSONObject("result");
        return result == null ? null : result.optJSONObject("snapshot");
    }

    /**
     * True only for a succeeded timezone_set whose result is complete, verified and error-free,
     * has a boolean changed, and whose snapshot shows a verified timezone. The requested
     * offset_minutes must also equal both the configured and the observed offset.
     */
    static boolean verified(JSONObject operation) {
        if (operation == null || !"timezone_set".equals(operation.optString("action"))
                || !"succeeded".equals(operation.optString("state"))) return false;
        JSONObject result = operation.optJSONObject("result");
        JSONObject snapshot = snapshot(operation);
        JSONObject observed = snapshot == null ? null : snapshot.optJSONObject("timezone");
        JSONObject parameters = operation.optJSONObject("parameters");
        Integer requested = parameters == null ? null : integer(parameters.opt("offset_minutes"));
        return result != null && "complete".equals(result.optString("outcome")) && result.optBoolean("complete")
                && result.optBoolean("verified") && result.opt("changed") instanceof Boolean
                && result.optJSONArray("errors") != null && result.optJSONArray("errors").length() == 0
                && observed != null && "verified".equals(observed.optString("status")) && requested != null
                && requested.equals(integer(observed.opt("configured_offset_minutes")))
                && requested.equals(integer(observed.opt("observed_offset_minutes")));
    }

    /**
     * A terminal timezone_set that did not pass verified is uncertain if it has no result, if
     * changed is anything but an explicit false, or if its state or outcome says the result is
     * unknown. For example, a terminal non-verified operation with changed false and no unknown
     * state or outcome is not uncertain.
     */
    static boolean uncertain(JSONObject operation) {
        if (!"timezone_set".equals(operation.optString("action")) || !OperationState.terminal(operation)
                || verified(operation)) return false;
        JSONObject result = operation.optJSONObject("result");
        return result == null
                || !Boolean.FALSE.equals(result.opt("changed"))
                || "outcome_unknown".equals(operation.optString("state"))
                || "connection_lost".equals(operation.optString("state"))
                || "outcome_unknown".equals(result.optString("outcome"));
    }

    void invalidate() { fresh = false; current = false; }

    void observe(JSONObject op, OperationState.Events events, boolean live) {
        // time gives -1 for an unparsable created_at, which never sorts below the initial
        // latestCreated of -1.
        long created = time(op.optString("created_at"));
        String operationId = op.optString("operation_id");
        // Keeps the order monotonic: an older record, or a different record with the same
        // timestamp once one is held, leaves the state unchanged.
        if (created < latestCreated || (created == latestCreated && !latestOperation.isEmpty()
                && !operationId.equals(latestOperation))) return;
        JSONObject snapshot = snapshot(op);
        JSONObject value = snapshot == null ? null : snapshot.optJSONObject("timezone");
        // Events are used only when they belong to this operation. Any observed metadata replaces
        // a missing snapshot value, and otherwise only a strictly later checked_at replaces it.
        if (events != null && operationId.equals(events.operationId))
            for (JSONObject e : events.recent)
                if ("timezone.observed".equals(e.optString("event"))) {
                    JSONObject candidate = e.optJSONObject("metadata");
                    if (candidate != null && (value == null || time(candidate.optString("checked_at"))
                            > time(value.optString("checked_at")))) value = candidate;
                }
        // A record that has no observation and does not modify anything is dropped without
        // advancing latestCreated, so a later record with the same timestamp can still be
        // accepted.
        if (value == null && !"timezone_set".equals(op.optString("action"))
                && !RemoteController.modifying(op.optString("action"))) return;
        latestCreated = created;
        latestOperation = operationId;
        if ("timezone_set".equals(op.optString("action"))
                || RemoteController.modifying(op.optString("action"))) {
            fresh = false;
            current = false;
        }
        if (value != null) {
            observation = value;
            this.operationId = operationId;
            JSONObject identity = snapshot == null ? null : snapshot.optJSONObject("identity");
            bootId = identity == null ? "" : identity.optString("boot_id", "");
            JSONObject checks = snapshot == null ? null
                    : snapshot.optJSONObject("eligibility");
            eligibility = checks == null ? null : checks.optJSONObject("timezone_set");
            // Fresh needs a live, terminal, certain operation with a non-null checked_at.
            fresh = live && OperationState.terminal(op) && !uncertain(op)
                    && !value.isNull("checked_at");
            // Current also needs a verified status and a readable observed offset. For
            // timezone_set the whole operation must be verified, and for any other action it must
            // be check or status.
            current = fresh && "verified".equals(value.optString("status"))
                    && integer(value.opt("observed_offset_minutes")) != null
                    && ("timezone_set".equals(op.optString("action"))
                    ? verified(op)
                    : Arrays.asList("check", "status").contains(op.optString("action")));
            // needsRead is cleared only by a confirmed reading, and the uncertain check below sets
            // it again afterwards.
            if (current) needsRead = false;
        }
        if (uncertain(op)) { current = false; needsRead = true; }
    }

    private static long time(String value) {
        try { return AuthProtocol.timestamp(value); } catch (AuthException e) { return -1; }
    }

    /**
     * Both conditions apply only while the reading is fresh: either the capability is explicitly
     * unsupported, or the timezone_set eligibility is blocked.
     */
    boolean technicalBlocked() {
        JSONObject capability = fresh && observation != null
                ? observation.optJSONObject("capability") : null;
        return capability != null && Boolean.FALSE.equals(capability.opt("supported"))
                || fresh && eligibility != null && "blocked".equals(eligibility.optString("status"));
    }

    String text(JSONObject profile) {
        StringBuilder out = new StringBuilder("Текущий подтверждённый пояс T-Box: ")
                .append(current ? offset(integer(observation.opt("observed_offset_minutes"))) : "Не проверен");
        Integer preference = profile == null ? null : integer(profile.opt("timezone_preference_minutes"));
        out.append("\nСохранённое предпочтение: ")
                .append(preference == null ? "не задано" : offset(preference))
                .append("\nПредпочтение не подтверждает текущую настройку устройства.");
        // Shows the last server reading even when it is stale, along with a prompt to read again.
        if (observation != null) {
            out.append("\nПоследнее серверное чтение: ")
                    .append(offset(integer(observation.opt("observed_offset_minutes"))))
                    .append(" · настроено: ")
                    .append(offset(integer(observation.opt("configured_offset_minutes"))))
                    .append("\nСостояние чтения: ").append(observation.optString("status"))
                    .append("\nПроверено: ").append(observation.optString("checked_at"))
                    .append("\noperation_id: ").append(operationId);
            if (!bootId.isEmpty()) out.append("\nboot_id: ").append(bootId);
            if (!current) out.append("\nЭто прежнее или неподтверждённое показание; выполните «Проверить» или «Получить статус».");
            if (!observation.optBoolean("fixed_offset_guaranteed"))
                out.append("\nПостоянство смещения не гарантировано: зона может иметь сезонные правила.");
        }
        if (needsRead) out.append("\nРезультат изменения неизвестен. Нужно повторное чтение через «Проверить» или «Получить статус». Повторной установки не было.");
        return out.toString();
    }
}
