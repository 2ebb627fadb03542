/*
 * Works out what the app's single round action button and the labels around it should show, based
 * on a RemoteController's current fields. `from` checks the controller's states in a fixed
 * priority order, and each of these states returns early: a running operation (cancel), then a
 * sent but unconfirmed request (resolve), then a missing model (reload). Otherwise it layers the
 * terminal operation result, controller error messages and bridge disconnects, picks connect,
 * status, install or uninstall from the bridge state and fresh fix presence, then applies busy and
 * missing-capability overrides. The static helpers read the operation JSON, the recent event
 * history and timezone offsets, and turn codes into short user texts.
 */
package ru.dorlenix.check;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable view model filled by `from`; the field initialisers are what shows when no branch
 * overrides them.
 */
final class GraphiteState {
    /**
     * NONE remains when no branch picks a handler, e.g. while the bridge is active but not yet
     * ready, and `enabled` then stays false.
     */
    enum Action { NONE, CONNECT, STATUS, INSTALL, UNINSTALL, CANCEL, RESOLVE, RELOAD }

    boolean enabled;
    boolean active;
    boolean waiting;
    boolean connected;
    boolean logout;
    boolean timezoneEnabled;
    boolean report;
    boolean error;
    Action action = Action.NONE;
    String title = "Подключить\nавтомобиль";
    String stage = "";
    String detail = "";
    String result = "";
    String connection = "Автомобиль не подключён";
    String model = "";
    String timezone = "Часовой пояс не проверен";
    String version = "";
    /**
     * Negative means no measured transfer; `progress` only ever stores values from 0 to 0.99.
     */
    float fraction = -1f;

    /**
     * `cancelledOperation` is the id the caller already asked to cancel, so the stop state shows
     * at once, before the server reports `cancel_requested`.
     */
    static GraphiteState from(RemoteController controller, String cancelledOperation) {
        GraphiteState state = new GraphiteState();
        state.model = controller.profile == null ? "Загрузка профиля…"
                : controller.profile.isNull("model_id") ? "Модель не назначена"
                : OperationState.modelName(controller.profile.optString("model_id"));
        state.connected = controller.bridgeReady;
        state.active = controller.activeOperation();
        // Logout is offered only when nothing is running, no request is unconfirmed and the
        // controller is idle.
        state.logout = !state.active && controller.pending == null && !controller.busy;
        // The timezone action needs both server permission and at least one whole-hour offset from
        // UTC+2 to UTC+12.
        state.timezoneEnabled = controller.canStart("timezone_set") && !offsets(controller).isEmpty();
        // The offset label is shown only for a current observation; otherwise the "not checked"
        // default stays.
        if (controller.timezone.current && controller.timezone.observation != null) {
            state.timezone = "Часовой пояс\n"
                + offsetLabel(TimezoneState.integer(controller.timezone.observation.opt("observed_offset_minutes"))) + " ›";
        }
        state.connection = controller.bridgeReady ? "Автомобиль подключён"
            : controller.bridgeActive ? "Подключение автомобиля…" : "Автомобиль не подключён";
        JSONObject operation = controller.operation;
        String log = "";
        // Operations loaded from history do not count as relevant, so an old result is shown only
        // through the SIM-refusal path below.
        boolean relevant = operation != null && !controller.operationFromHistory;
        // While an operation runs, the button only cancels, and none of the later branches apply.
        if (state.active) {
            state.action = Action.CANCEL;
            state.enabled = controller.authenticated() && !controller.busy;
            state.title = actionTitle(operation.optString("action"));
            state.stage = stage(operation.optString("stage"));
            state.waiting = true;
            state.detail = "Нажмите круг, чтобы прервать";
            state.result = "Не закрывайте приложение\nи не отключайте USB.";
            // Cancellation is recognised four ways: the locally cancelled id, a boolean flag, the
            // flag sent as integer 1, or the state string.
            boolean cancelled = operation.optString("operation_id").equals(cancelledOperation)
                || operation.optBoolean("cancel_requested") || operation.optInt("cancel_requested") == 1
                || "cancel_requested".equals(operation.optString("state"));
            if (cancelled) {
                state.stage = "Остановка запрошена";
                state.enabled = false;
                state.detail = "Ожидаем результат сервера";
            } else if ("waiting_for_device".equals(operation.optString("state")) || operation.optString("stage").startsWith("reboot.")) {
                // The "preparatory reboot" text needs the latest reboot event's reason to be
                // `initial_preparation` and the stage to be `reboot.prepare` or `reboot.write`;
                // other reboot stages show plain waiting.
                state.stage = initialPreparation(controller.events)
                    && (operation.optString("stage").equals("reboot.prepare") || operation.optString("stage").equals("reboot.write"))
                    ? "Подготовительная перезагрузка" : "Ожидание автомобиля";
                state.connection = "Ожидаем возвращения USB";
                // `deadline` prepends the time to the `detail` set above, so it must run after
                // that assignment.
                state.deadline(operation, controller.events);
            } else {
                state.progress(operation, controller.events);
            }
            // A controller error replaces the result text but keeps the cancel action.
            if (isError(controller.message)) {
                state.report = true;
                state.result = shortMessage(controller.message);
            }
            return state;
        }
        // A request was sent but its outcome is unknown, so the same request is re-queried instead
        // of a new action being offered.
        if (controller.pending != null) {
            state.title = "Уточнить\nсостояние";
            state.stage = controller.busy ? "Отправка запроса…" : "Ответ не подтверждён";
            state.action = Action.RESOLVE;
            // Resolving also needs server capabilities loaded, unlike cancel.
            state.enabled = controller.authenticated() && controller.capabilities != null && !controller.busy;
            state.waiting = controller.busy;
            state.report = !controller.busy;
            state.error = !controller.busy;
            state.result = "Не запускайте действие заново. Нажмите круг, чтобы уточнить тот же запрос.";
            return state;
        }
        boolean simRefused = OperationState.simRefusedBeforeReboot(operation);
        // A finished operation fills result, error and report flags; later steps may still
        // override them.
        if ((relevant || simRefused) && OperationState.terminal(operation)) {
            state.result = OperationState.verdict(operation);
            // Even a `succeeded` state counts as an error unless `complete` also holds.
            state.error = !"succeeded".equals(operation.optString("state")) || !complete(operation);
            state.report = state.error;
            // The report is forced whenever the server log is not fully kept, even on success.
            boolean retained = "complete".equals(operation.optString("log_state")) && operation.isNull("log_error");
            state.report = state.report || !retained;
            log = retained ? "" : "Серверный журнал неполон";
            JSONObject diagnosticResult = operation.optJSONObject("result");
            JSONArray warnings = diagnosticResult == null ? null : diagnosticResult.optJSONArray("warnings");
            if (warnings != null && warnings.length() > 0) {
                // With an already incomplete log the detail becomes "Серверный журнал неполон ·
                // есть замечания"; otherwise only the warnings text.
                log = log.isEmpty() ? "Есть замечания сервера" : log + " · есть замечания";
                state.report = true;
            }
            JSONObject execution = operation.optJSONObject("execution");
            // An already installed fix is not treated as an error, but `report` keeps whatever the
            // earlier checks set.
            if ("FIX_ALREADY_INSTALLED".equals(operation.optString("error_code"))) {
                String existing = execution == null ? "" : value(execution, "source_version");
                state.result = "Фикс" + (existing.isEmpty() ? "" : " " + existing)
                    + " уже присутствует. Для другой версии сначала удалите текущий.";
                state.error = false;
            } else if (RemoteController.modifying(operation.optString("action"))
                && verified(operation)) {
                // Only a verified install adds a target version line; a verified uninstall shows
                // just the verdict.
                state.version = "install".equals(operation.optString("action")) && execution != null
                    ? value(execution, "target_version") : "";
                if (!state.version.isEmpty()) state.result += "\n" + state.version;
            } else if (state.error && !operation.isNull("error_code") && !simRefused) {
                state.result += "\n" + errorText(operation);
            }
        }
        // A controller error message replaces any terminal result text set above.
        if (isError(controller.message)) {
            state.report = true;
            state.error = true;
            state.result = shortMessage(controller.message);
        }
        // Any uppercase bridge code other than a user logout or disconnect means the link broke.
        // An earlier result message is kept over the generic one. The code comes in the sentence
        // of RemoteService.finish, "Мост отключён: CODE. …".
        if (!controller.bridgeActive && controller.bridgeState.matches("Мост отключён: [A-Z][A-Z0-9_]+\\. .*")
            && !controller.bridgeState.matches("Мост отключён: USER_(LOGOUT|DISCONNECT)\\. .*")) {
            state.report = true;
            state.error = true;
            if (state.result.isEmpty()) {
                state.result = "Связь с автомобилем прервана. Проверьте USB-подключение.";
            }
        }
        // A missing model returns before the bridge and override steps, so `enabled` includes the
        // busy check here.
        if (controller.profile != null && controller.profile.isNull("model_id")) {
            state.title = "Модель\nне назначена";
            state.result = "Попросите администратора назначить модель автомобиля в профиле.";
            state.action = Action.RELOAD;
            state.enabled = controller.authenticated() && !controller.busy;
            state.detail = "Нажмите, чтобы перечитать профиль";
            return state;
        }
        // The connect branch keeps any result already set, such as the broken-link message.
        if (!controller.bridgeActive) {
            state.action = Action.CONNECT;
            state.enabled = controller.canConnect();
            if (state.result.isEmpty()) {
                state.result = "Подключите T-Box к телефону через USB";
            }
        } else if (!controller.bridgeReady) {
            // The action stays NONE here, so the circle only shows the waiting state.
            state.title = "Подключение";
            state.stage = "Ожидаем мост";
            state.waiting = true;
        } else {
            // Status is the default; install or uninstall is offered only when a fresh status
            // result says whether the fix is present.
            state.action = Action.STATUS;
            state.title = "Получить\nстатус";
            state.enabled = controller.canStart("status");
            String presence = freshPresence(controller);
            // After a SIM refusal before reboot, install is offered again if allowed, whatever the
            // presence value.
            if (simRefused && controller.allowed("install")) {
            state.title = "Установить\nфикс";
            state.action = Action.INSTALL;
            state.enabled = controller.canStart("install");
            } else if ("absent".equals(presence)) {
                state.title = "Установить\nфикс";
                state.action = Action.INSTALL;
                state.enabled = controller.canStart("install");
                if (!state.error) state.result = "Фикс не установлен";
            } else if ("present".equals(presence)) {
                state.title = "Удалить\nфикс";
                state.action = Action.UNINSTALL;
                state.enabled = controller.canStart("uninstall");
                // `freshPresence` returns `present` only after finding `fix` in this operation's
                // snapshot, and `value` turns a missing version into an empty string.
                state.version = value(TimezoneState.snapshot(operation).optJSONObject("fix"), "fix_version");
                if (!state.error) {
                    state.result = "Установлен фикс" + (state.version.isEmpty() ? " · версия не определена" : "\n" + state.version);
                }
            }
            // Explains a disabled button only when the cause is server permission, not loading or
            // missing capabilities.
            if (!state.enabled && !controller.busy && !controller.refreshing && controller.capabilities != null) {
                state.detail = "Действие недоступно по данным сервера";
            }
            if (state.result.isEmpty()) {
                state.result = "Проверьте состояние автомобиля";
            }
        }
        // Any ongoing request or refresh disables whatever action was chosen above.
        if (controller.busy || controller.refreshing) {
            state.enabled = false;
            if (state.detail.isEmpty()) {
                state.detail = "Обновление данных…";
            }
        }
        // Missing capabilities switch any bridge action to reload, and the button is enabled even
        // during a refresh.
        if (controller.capabilities == null && !controller.busy && controller.authenticated()) {
            state.title = "Обновить\nподключение";
            state.action = Action.RELOAD;
            state.enabled = true;
            if (state.result.isEmpty()) {
                state.result = "Не удалось получить возможности сервера";
            }
        }
        // The log note goes last, so it follows any detail set by the steps above.
        if (!log.isEmpty()) {
            state.detail = state.detail.isEmpty() ? log : state.detail + "\n" + log;
        }
        return state;
    }

    /**
     * Returns an empty string for a null object, a missing field or a JSON null, instead of the
     * text `null`.
     */
    static String value(JSONObject object, String field) {
        return object == null || object.isNull(field) ? "" : object.optString(field);
    }

    /**
     * All three must hold: `succeeded` state, result outcome `complete` and the `complete` flag
     * true.
     */
    static boolean complete(JSONObject operation) {
        JSONObject result = operation.optJSONObject("result");
        return "succeeded".equals(operation.optString("state")) && result != null
            && "complete".equals(result.optString("outcome")) && result.optBoolean("complete");
    }

    /**
     * `complete` guarantees `result` is non-null; an `errors` array that is absent fails, just as
     * a non-empty one does.
     */
    static boolean verified(JSONObject operation) {
        JSONObject result = operation.optJSONObject("result");
        return complete(operation) && result.optBoolean("verified") && result.optJSONArray("errors") != null
            && result.optJSONArray("errors").length() == 0;
    }

    /**
     * Trusts only a live, complete status operation. An identification conflict or any presence
     * other than `absent` or `present` gives `unknown`.
     */
    static String freshPresence(RemoteController controller) {
        JSONObject operation = controller.operation;
        if (!controller.liveResult() || !"status".equals(operation.optString("action")) || !complete(operation)) {
            return "unknown";
        }
        JSONObject snapshot = TimezoneState.snapshot(operation);
        JSONObject fix = snapshot == null ? null : snapshot.optJSONObject("fix");
        if (fix == null || fix.optBoolean("identification_conflict")) {
            return "unknown";
        }
        String presence = fix.optString("presence");
        return presence.equals("absent") || presence.equals("present") ? presence : "unknown";
    }

    /**
     * Scans all recent events, so the reason of the last matching reboot event wins; events
     * without a reason do not reset it.
     */
    static boolean initialPreparation(OperationState.Events events) {
        if (events == null) {
            return false;
        }
        String reason = "";
        for (JSONObject event : events.recent) {
            JSONObject metadata = event.optJSONObject("metadata");
            if ((event.optString("stage").startsWith("reboot.") || "reboot.requested".equals(event.optString("event")))
                && metadata != null && metadata.has("reason")) {
                reason = metadata.optString("reason");
            }
        }
        return reason.equals("initial_preparation");
    }

    /**
     * Unknown or empty actions fall back to the generic car-check title.
     */
    static String actionTitle(String action) {
        switch (action) {
            case "install": return "Установка фикса";
            case "uninstall": return "Удаление фикса";
            case "status": return "Получение статуса";
            case "timezone_set": return "Часовой пояс";
            default: return "Проверка автомобиля";
        }
    }

    /**
     * Keeps only the part of the catalogue name before " · ", so "A · B" becomes "A". If
     * `stageName` returns the code unchanged, the stage is unknown and a generic preparation label
     * is shown.
     */
    static String stage(String stage) {
        if (stage.startsWith("reboot.")) {
            return "Ожидание автомобиля";
        }
        String catalogue = OperationState.stageName(stage);
        int separator = catalogue.indexOf(" · ");
        return separator >= 0 ? catalogue.substring(0, separator)
            : catalogue.equals(stage) ? "Подготовка" : catalogue;
    }

    /**
     * Shows byte progress only from the newest event, and only when it belongs to this operation
     * and stage and no events were missed; the SIM preflight stage never shows a bar.
     */
    void progress(JSONObject operation, OperationState.Events events) {
        if ("sim.preflight".equals(operation.optString("stage"))) {
            return;
        }
        if (events == null || events.gap() || !events.operationId.equals(operation.optString("operation_id"))
            || events.recent.isEmpty()) {
            return;
        }
        JSONObject last = events.recent.peekLast();
        JSONObject progress = last.optJSONObject("progress");
        if (!operation.optString("stage").equals(last.optString("stage"))
            || progress == null || !"bytes".equals(progress.optString("kind"))) {
            return;
        }
        double current = progress.optDouble("current", -1);
        double total = progress.optDouble("total", -1);
        // Example: current 512 of total 1024 gives fraction 0.5 and "50%". At 1024 of 1024 the
        // fraction is capped at 0.99 and the completion text is shown, so the bar never looks
        // finished before the check.
        if (total > 0 && current >= 0 && current <= total) {
            fraction = (float) Math.min(0.99, current / total);
            waiting = false;
            stage = current == total ? "Передача завершена · ждём проверку"
                : "Передача файла · " + (int) Math.floor(100 * current / total) + "%";
        }
    }

    /**
     * The last reboot event that has a deadline replaces the operation deadline and switches to
     * the reboot wording. If parsing throws `AuthException`, `detail` is left as it was.
     */
    void deadline(JSONObject operation, OperationState.Events events) {
        String value = operation.optString("deadline");
        boolean reboot = false;
        if (events != null) {
            for (JSONObject event : events.recent) {
                JSONObject metadata = event.optJSONObject("metadata");
                if (event.optString("stage").startsWith("reboot.") && metadata != null && !metadata.isNull("deadline")) {
                    value = metadata.optString("deadline");
                    reboot = true;
                }
            }
        }
        try {
            // `Date(long)` takes milliseconds, formatted as hours and minutes in the device's
            // default locale and time zone.
            detail = (reboot ? "Ожидание до " : "Срок операции — до ")
                + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(AuthProtocol.timestamp(value)))
                + "\n" + detail;
        } catch (AuthException ignored) {
        }
    }

    /**
     * Matches an uppercase code of at least two characters followed by a colon, such as
     * `NETWORK_ERROR:`, or one of the known message openings; `(?s)` lets the rest span line
     * breaks.
     */
    static boolean isError(String value) {
        return value.matches("(?s)^[A-Z][A-Z0-9_]+:.*")
            || value.startsWith("Не удалось") || value.startsWith("Действие больше")
            || value.startsWith("ACM-") || value.startsWith("Доступ к USB")
            || value.startsWith("Профиль,") || value.startsWith("Автомобиль занят");
    }

    /**
     * Two network codes and the unknown-write code map to fixed texts. Other uppercase code
     * prefixes are stripped, so "TIMEOUT: no reply" gives "no reply". Texts over 240 characters
     * are cut to 237 plus an ellipsis.
     */
    static String shortMessage(String message) {
        if (message.startsWith("WRITE_UNKNOWN:")) {
            return "Итог USB-записи неизвестен. Нужна проверка.";
        }
        if (message.startsWith("NETWORK_ERROR:") || message.startsWith("HTTP_IO_ERROR:")) {
            return "Нет ответа сервера. Проверьте интернет-соединение.";
        }
        int colon = message.indexOf(':');
        // `colon > 0` leaves a message that starts with a colon unchanged.
        if (colon > 0 && message.substring(0, colon).matches("[A-Z0-9_]+")) {
            message = message.substring(colon + 1).trim();
        }
        return message.length() > 240 ? message.substring(0, 237) + "…" : message;
    }

    /**
     * The first server error's message is preferred; without one, three error codes get fixed
     * texts and every other code gets the report hint.
     */
    static String errorText(JSONObject operation) {
        JSONObject result = operation.optJSONObject("result");
        JSONArray errors = result == null ? null : result.optJSONArray("errors");
        if (errors != null && errors.length() > 0) {
            return shortMessage(errors.optJSONObject(0).optString("message"));
        }
        switch (operation.optString("error_code")) {
            case "USB_READ_FAILED":
                return "Ошибка чтения USB. Проверьте подключение.";
            case "TRANSPORT_LOST":
                return "Связь с автомобилем потеряна.";
            case "WRITE_UNKNOWN":
                return "Результат USB-записи неизвестен. Нужна повторная проверка.";
            default:
                return "Подробности сохранены в отчёте.";
        }
    }

    /**
     * Returns offsets in minutes, in ascending order, keeping only whole hours from 2 to 12 that
     * the controller lists.
     */
    static List<Integer> offsets(RemoteController controller) {
        List<Integer> values = new ArrayList<>();
        for (int hours = 2; hours <= 12; hours++) {
            if (controller.timezoneOffsets().contains(hours * 60)) {
                values.add(hours * 60);
            }
        }
        return values;
    }

    // Indexed by whole-hour UTC offset, starting at UTC+2
    private static final String[] CITIES = {
        "Калининград", "Москва", "Самара", "Екатеринбург", "Омск", "Красноярск",
        "Китай", "Чита", "Владивосток", "Магадан", "Петропавловск-Камчатский"
    };

    /**
     * Example: 180 minutes gives index 180 / 60 − 2 = 1, "Москва". Fractional hours or offsets
     * outside UTC+2 to UTC+12 give an empty string.
     */
    static String city(int offset) {
        return offset % 60 == 0 && offset >= 2 * 60 && offset <= 12 * 60
            ? CITIES[offset / 60 - 2] : "";
    }

    /**
     * Known offsets read like "UTC+3 · Москва"; other offsets use `TimezoneState.offset`
     * formatting.
     */
    static String offsetLabel(Integer offset) {
        if (offset == null) {
            return "Не проверен";
        }
        String city = city(offset);
        return city.isEmpty() ? TimezoneState.offset(offset) : "UTC+" + offset / 60 + " · " + city;
    }
}
