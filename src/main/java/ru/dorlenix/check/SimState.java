/*
 * Builds the SIM summary text from the remote controller's current operation. A placeholder is
 * shown unless the operation belongs to the session's VIN and is not a running status read. Its
 * snapshot must also hold sim data whose sim_context matches that VIN, the operation id and the
 * operation_snapshot scope. The text has three lines: MCC, MNC and operator code; IMSI; then a
 * live-status or history label with the observation time.
 */
package ru.dorlenix.check;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class SimState {
    static String text(RemoteController remote) {
        JSONObject operation = remote.operation;
        if (remote.session == null || operation == null
                || !remote.session.vin.equals(operation.optString("vin"))) {
            return "Данные SIM ещё не получены";
        }
        if (remote.activeOperation() && "status".equals(operation.optString("action"))) {
            return "Считывание…";
        }
        JSONObject snapshot = TimezoneState.snapshot(operation);
        JSONObject sim = snapshot == null ? null : snapshot.optJSONObject("sim");
        JSONObject context = snapshot == null ? null : snapshot.optJSONObject("sim_context");
        if (sim == null || context == null
                || !remote.session.vin.equals(context.optString("vin"))
                || !operation.optString("operation_id").equals(context.optString("operation_id"))
                || !"operation_snapshot".equals(context.optString("scope"))) {
            return "Данные SIM ещё не получены";
        }
        if ("not_checked".equals(sim.optString("status"))) return "Данные SIM ещё не получены";
        // Counts as live only for a live result whose context carries both connection_id and
        // generation.
        boolean live = remote.liveResult()
                && !context.isNull("connection_id") && !context.isNull("generation");
        // This fallback stays when AuthProtocol.timestamp cannot parse observed_at and throws
        // AuthException.
        String observed = "время неизвестно";
        try {
            observed = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
                    .format(new Date(AuthProtocol.timestamp(sim.optString("observed_at"))));
        } catch (AuthException unavailable) {}
        // A pin_locked reason adds a suffix to the last line.
        String state = "pin_locked".equals(sim.optString("reason"))
                ? " · требуется PIN" : "";
        return "MCC " + field(sim, "mcc") + " · MNC " + field(sim, "mnc")
                + " · Код " + field(sim, "operator_code")
                + "\nIMSI " + field(sim, "imsi") + "\n"
                + (live ? "Статус от " : "История · ") + observed + state;
    }

    /**
     * Missing, non-string or empty values show the fallback text instead.
     */
    private static String field(JSONObject sim, String name) {
        Object value = sim.opt(name);
        return value instanceof String && !((String) value).isEmpty()
                ? (String) value : "Недоступно";
    }
}
