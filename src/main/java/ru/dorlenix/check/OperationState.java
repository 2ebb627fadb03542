/*
 * Turns server operation records into Russian user-facing text: a short verdict, a multi-line
 * report, a byte-progress line and a copyable bundle. The verdict leads every report. It is chosen
 * by checking fixed states and structured result fields in order, with special branches for SIM
 * refusals, timezone changes and modifying actions. report, verdict and Events.text build their
 * output through the shared helpers pretty, changedText and stageName. Events puts each
 * operation's event stream into ID order through the cursor, pending map and recent deque it
 * keeps, and keeps only a bounded window of that stream.
 */
package ru.dorlenix.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rendering of operation records and merging of their event stream. */
final class OperationState {
    /**
     * Placed on its own line after SIM_UNAVAILABLE when verdict reports a SIM refusal.
     */
    static final String NO_REBOOT_OR_FILES = "Перезагрузка и запись файлов не выполнялись.";
    static final String SIM_UNAVAILABLE = "Не удалось прочитать SIM-карту и её MCC. Установка не началась. "
            + "Проверьте SIM-карту в T-Box.";

    /**
     * A null record, a missing state (optString gives "") and states such as cancel_requested or
     * waiting_for_device are all non-terminal.
     */
    static boolean terminal(JSONObject operation) {
        return operation != null && Arrays.asList("succeeded", "failed", "denied",
                "cancelled", "outcome_unknown", "connection_lost")
                .contains(operation.optString("state"));
    }

    /** Final success is deliberately separate from terminal state. */
    static String verdict(JSONObject operation) {
        // A null record is the no-selection case, so report never calls verdict with null because
        // it returns early.
        if (operation == null) return "Операция не выбрана";
        // Only cancel_requested gets its own text among the non-terminal states; every other
        // running state reads as in progress.
        if (!terminal(operation)) {
            return operation.optString("state").equals("cancel_requested")
                    ? "Запрошена остановка" : "Операция выполняется";
        }
        // This check comes before the generic branches, so a SIM refusal gets its own text instead
        // of a plain failure: SIM_UNAVAILABLE, a newline, and NO_REBOOT_OR_FILES.
        if (simRefusedBeforeReboot(operation)) {
            return SIM_UNAVAILABLE + "\n" + NO_REBOOT_OR_FILES;
        }
        JSONObject result = operation.optJSONObject("result");
        String state = operation.optString("state");
        // The timezone outcome is decided entirely by TimezoneState. Because Boolean.FALSE.equals
        // is used, only a literal false changed flag gives the already-set text; a missing changed
        // value on a verified record counts as applied.
        if ("timezone_set".equals(operation.optString("action"))) {
            if (TimezoneState.verified(operation)) {
                return Boolean.FALSE.equals(result.opt("changed"))
                        ? "Этот часовой пояс уже установлен"
                        : "Часовой пояс применён и проверен";
            }
            if (TimezoneState.uncertain(operation))
                return "Результат изменения пояса неизвестен — нужно повторное чтение";
            return "Часовой пояс не изменён: выполнение отклонено или завершилось ошибкой";
        }
        // A modifying operation counts as done only with a complete, verified
        // structured result; nothing is inferred from the exit code.
        if (RemoteController.modifying(operation.optString("action"))) {
            return modifyingVerdict(operation, result, state);
        }
        // For read-only actions, a missing result or a lost or unknown outcome is reported as
        // unknown before any success pattern is tried.
        if (result == null || state.equals("outcome_unknown") || state.equals("connection_lost"))
            return "Исход неизвестен";
        String outcome = result.optString("outcome");
        // All three must agree. For example, state succeeded with outcome complete but
        // complete=false matches neither this branch nor the partial one, so it falls through to
        // the unknown text.
        if (state.equals("succeeded") && outcome.equals("complete")
                && result.optBoolean("complete"))
            return operation.optString("action").equals("status")
                    ? "Полный статус" : "Проверка завершена";
        if (state.equals("succeeded") && outcome.equals("partial")
                && !result.optBoolean("complete")) return "Частичный отчёт";
        // Reached only when neither success shape matched, so each failure state maps straight to
        // its text.
        if (state.equals("denied")) return "Выполнение отклонено";
        if (state.equals("cancelled")) return "Операция остановлена";
        if (state.equals("failed")) return "Операция завершилась ошибкой";
        return "Исход неизвестен";
    }

    /**
     * The checks run in a fixed order: unknown conditions first, then the already-installed no-op,
     * then verified success shapes, then a refusal before any change. Everything else is unknown.
     */
    private static String modifyingVerdict(JSONObject op, JSONObject result,
            String state) {
        String unknown = "Операция прервана, результат изменений неизвестен";
        // isNull is true for a missing key as well as JSON null, so a result without a changed
        // field always gives the unknown text.
        if (result == null || state.equals("outcome_unknown")
                || state.equals("connection_lost")
                || result.optString("outcome").equals("outcome_unknown")
                || result.isNull("changed")) return unknown;
        // Any modifying action other than install is treated as a removal in the branches below.
        boolean install = op.optString("action").equals("install");
        // Already-installed is recognised by the typed error code or the
        // structured no-op reason, never by the message text.
        if (install && !result.optBoolean("changed")
                && (hasError(op, "FIX_ALREADY_INSTALLED")
                    || "already_installed".equals(result.optString("no_op_reason"))))
            return "Установка не выполнялась: фикс уже присутствует";
        // A success text needs state succeeded, outcome complete, complete=true and verified=true
        // together. An install with changed=false that is not the already-installed case skips all
        // three inner branches and ends at the refusal check.
        if (state.equals("succeeded") && "complete".equals(result.optString("outcome"))
                && result.optBoolean("complete") && result.optBoolean("verified")) {
            if (install && result.optBoolean("changed"))
                return "Установка выполнена и проверена";
            if (!install && !result.optBoolean("changed")
                    && "already_removed".equals(result.optString("no_op_reason")))
                return "Фикс уже отсутствует";
            if (!install && result.optBoolean("changed"))
                return "Удаление выполнено и проверено";
        }
        // A refusal is claimed only when changed is false. For example, state failed with
        // changed=true falls through to unknown, because changes may already have happened.
        if (!result.optBoolean("changed")
                && Arrays.asList("failed", "denied", "cancelled").contains(state))
            return "Отказ до изменений";
        return unknown;
    }

    // Recognise a server typed error by machine code only: top-level
    // error_code or result.errors[].code.
    private static boolean hasError(JSONObject op, String code) {
        // The top-level code is checked first, then each result.errors entry. Non-object entries
        // are skipped.
        if (code.equals(op.optString("error_code"))) return true;
        JSONObject result = op.optJSONObject("result");
        JSONArray errors = result == null ? null : result.optJSONArray("errors");
        if (errors == null) return false;
        for (int i = 0; i < errors.length(); i++) {
            JSONObject error = errors.optJSONObject(i);
            if (error != null && code.equals(error.optString("code"))) return true;
        }
        return false;
    }

    /**
     * True only when the server refused an install before any reboot or
     * payload transfer because the SIM and its MCC could not be read, judged
     * purely from the operation record and with no observed change.
     */
    static boolean simRefusedBeforeReboot(JSONObject op) {
        // Every condition must hold, and any mismatch returns false. The record must be a finished
        // (non-null finished_at) failed install.
        if (op == null || !"install".equals(op.optString("action"))) return false;
        if (!"failed".equals(op.optString("state"))
                || op.isNull("finished_at")) return false;
        JSONObject result = op.optJSONObject("result");
        // changed and verified must be literal false, so missing values fail the test. The exit
        // code defaults to -1 when absent, so a missing exit code also fails.
        if (result == null || !"failed".equals(result.optString("outcome"))
                || !Boolean.FALSE.equals(result.opt("changed"))
                || !Boolean.FALSE.equals(result.opt("verified"))
                || result.optInt("exit_code", -1) != 2) return false;
        JSONObject components = result.optJSONObject("components");
        JSONObject install = components == null ? null
                : components.optJSONObject("installation");
        // The installation component is optional. When it is present, it must show that no initial
        // reboot was requested and that no payload transfer started.
        if (install != null && (!"not_requested".equals(install.optString("initial_reboot"))
                || !Boolean.FALSE.equals(install.opt("payload_started")))) return false;
        JSONArray errors = result.optJSONArray("errors");
        if (errors == null) return false;
        for (int i = 0; i < errors.length(); i++) {
            JSONObject error = errors.optJSONObject(i);
            if (error == null) continue;
            // The code and the stage must match within the same error entry; a matching code under
            // another stage does not count.
            if ("SIM_MCC_UNAVAILABLE".equals(error.optString("code"))
                    && "sim.preflight".equals(error.optString("stage")))
                return true;
        }
        return false;
    }

    // User-facing labels only. Stable API/storage identifiers and exact wire
    // evidence stay untouched in the report.
    static String modelName(String modelId) {
        // Unknown model identifiers are shown unchanged.
        return modelId.equals("free_plus") ? "Free+"
                : modelId.equals("dream") ? "Dream"
                : modelId.equals("taishan") ? "Taishan" : modelId;
    }

    static String actionName(String action) {
        // Unknown actions fall back to their raw identifier, as in modelName.
        return action.equals("timezone_set") ? "Применить часовой пояс"
                : action.equals("install") ? "Установить фикс"
                : action.equals("uninstall") ? "Удалить фикс"
                : action.equals("check") ? "Проверить"
                : action.equals("status") ? "Получить статус" : action;
    }

    /** Display-only Russian names for exact technical identifiers. */
    static String stageName(String stage) {
        // Order matters: exact names first, then prefix and substring rules. For example,
        // "reboot.verify" is caught by the reboot branch before the verify rule, "backup.verify"
        // is labelled as backup, and "install.postcheck" is labelled as verification before the
        // install prefix is tried.
        if (stage.equals("sim.preflight")) return "Проверка SIM-карты";
        if (stage.equals("initial_preparation")) return "Подготовительная перезагрузка";
        if (stage.equals("mobile.select")) return "Настройка SIM/APN";
        if (stage.equals("apn_apply") || stage.startsWith("mobile.apply"))
            return "Применение APN";
        if (stage.equals("timezone.read")) return "Чтение часового пояса";
        if (stage.equals("timezone.apply")) return "Применение";
        if (stage.equals("timezone.verify")) return "Проверка результата";
        // Any reboot suffix other than the five listed ones is labelled as reconnection and
        // identification; the raw stage is kept after the label.
        if (stage.startsWith("reboot.")) {
            String suffix = stage.substring("reboot.".length());
            if (Arrays.asList("prepare", "write", "detach", "wait").contains(suffix))
                return "Ожидание USB-перезагрузки · " + stage;
            if (suffix.equals("permission")) return "Разрешение USB после перезагрузки · " + stage;
            return "Повторное подключение и идентификация · " + stage;
        }
        if (stage.startsWith("backup")) return "Резервная копия · " + stage;
        if (stage.contains("postcheck") || stage.contains("verify"))
            return "Проверка результата · " + stage;
        if (stage.contains("identify") || stage.contains("identity")
                || stage.contains("select")) return "Идентификация · " + stage;
        if (stage.contains("check") || stage.contains("preflight")
                || stage.contains("compatibility")) return "Проверки · " + stage;
        if (stage.contains("upload") || stage.contains("transfer"))
            return "Передача файлов · " + stage;
        if (stage.startsWith("install") || stage.startsWith("uninstall")
                || stage.contains("cleanup")) return "Изменение · " + stage;
        if (stage.startsWith("transport") || stage.startsWith("console")
                || stage.contains("connect")) return "Подключение · " + stage;
        return stage;
    }

    static String report(JSONObject op) {
        return report(op, false);
    }

    static String report(JSONObject op, boolean fromHistory) {
        if (op == null) return "";
        // Reports reopened from history carry a header line before the verdict.
        StringBuilder out = new StringBuilder(fromHistory ? "Результат из истории\n" : "");
        // The verdict always comes first. Missing string fields render as empty text through
        // optString.
        out.append(verdict(op))
                .append("\nДата и время операции: ")
                .append(operationTime(op.optString("created_at")))
                .append("\nVIN: ").append(op.optString("vin"))
                .append("\nДействие: ").append(op.optString("action"))
                .append(" · ").append(actionName(op.optString("action")))
                .append("\nМодель: ").append(modelName(op.optString("model_id")))
                .append("\noperation_id: ").append(op.optString("operation_id"))
                .append("\nСостояние: ").append(op.optString("state"))
                .append("\nЭтап: ").append(stageName(op.optString("stage")))
                .append("\nСрок операции: ").append(op.optString("deadline"));
        if ("install".equals(op.optString("action"))) {
            out.append("\nНастройки SIM/APN запроса: ")
                    .append(pretty(op.opt("parameters")));
        }
        if ("timezone_set".equals(op.optString("action"))) {
            JSONObject parameters = op.optJSONObject("parameters");
            // Missing parameters pass null to TimezoneState.offset instead of reading the offset.
            out.append("\nЗапрошенный пояс: ").append(TimezoneState.offset(parameters == null
                    ? null : TimezoneState.integer(parameters.opt("offset_minutes"))));
            if (TimezoneState.uncertain(op))
                out.append("\nВыполните отдельное чтение через «Проверить» или «Получить статус». Повторной установки не было.");
        }
        if ("waiting_for_device".equals(op.optString("state")))
            out.append("\nОжидание устройства; процента завершения нет.");
        // Printed only when error_code is present and not JSON null.
        if (!op.isNull("error_code"))
            out.append("\nОшибка: ").append(op.optString("error_code"));

        // A missing schema version shows as 0 because optInt defaults to zero.
        out.append("\n\nЖурнал: ").append(op.optString("log_state"))
                .append(" · ").append(op.optString("log_format"))
                .append("/").append(op.optInt("log_schema_version"));
        if (!op.isNull("log_error"))
            out.append("\nОшибка журнала: ").append(op.optString("log_error"));

        JSONObject result = op.optJSONObject("result");
        JSONObject execution = op.optJSONObject("execution");
        if (execution != null) {
            if (!execution.isNull("target_version"))
                out.append("\nЦелевая версия сервера: ")
                        .append(execution.optString("target_version"));
            if (!execution.isNull("source_version"))
                out.append("\nВерсия, определённая этой операцией: ")
                        .append(execution.optString("source_version"));
            // A selection on execution takes precedence. The result's selection is appended
            // further down only when execution has none, so at most one selection block is
            // printed.
            appendSelection(out, execution.optJSONObject("uninstall_selection"));
            if (execution.optJSONObject("mobile") != null)
                out.append("\nНастройки SIM/APN сервера: ")
                        .append(pretty(execution.optJSONObject("mobile")));
            out.append("\nРезервные копии (метаданные): ")
                    .append(pretty(execution.opt("backups")));
        }
        // An install refused because a fix is already present.
        if (op.optString("action").equals("install")
                && hasError(op, "FIX_ALREADY_INSTALLED")) {
            // A missing execution block and a missing or null source_version both lead to the
            // no-version wording.
            String source = execution == null || execution.isNull("source_version")
                    ? null : execution.optString("source_version");
            out.append(source == null
                    ? "\nФикс уже установлен. Структурированная версия сервером не предоставлена."
                    : "\nУстановлен фикс " + source + ".")
                    .append(" Для установки другой версии сначала удалите текущий. Перезапись и ремонт не выполняются.");
        }
        if (result != null) {
            out.append("\n\n").append(result.optString("summary"));
            out.append("\nРезультат: ").append(result.optString("outcome"))
                    .append(" · полный: ").append(result.optBoolean("complete"));
            // changed keeps three values (yes, no, unknown) through changedText, while verified
            // uses optBoolean and shows false when absent.
            out.append("\nИзменения: ").append(changedText(result.opt("changed")))
                    .append(" · проверено: ").append(result.optBoolean("verified"));
            out.append("\nКод завершения: ").append(pretty(result.opt("exit_code")));
            out.append("\nАртефакты: ").append(pretty(result.opt("artifacts")));
            out.append("\nПредупреждения: ").append(pretty(result.opt("warnings")));
            out.append("\nОшибки: ").append(pretty(result.opt("errors")));
            if (result.optJSONObject("components") != null)
                out.append("\nЭтапы сервера: ").append(pretty(result.opt("components")));
            if (execution == null || execution.isNull("uninstall_selection"))
                appendSelection(out, result.optJSONObject("uninstall_selection"));
            if (!result.isNull("removed_fix_version"))
                out.append("\nУдалённая версия: ")
                        .append(result.optString("removed_fix_version"));
            if (result.optString("outcome").equals("partial"))
                out.append("\nОтчёт неполный. Отсутствующие данные не считаются исправными.");
            // The whole snapshot is printed first; the timezone part is then summarised
            // separately.
            out.append("\n\nДанные сервера:\n").append(pretty(result.opt("snapshot")));
            JSONObject snapshot = result.optJSONObject("snapshot");
            JSONObject timezone = snapshot == null ? null
                    : snapshot.optJSONObject("timezone");
            if (timezone != null) {
                out.append("\nЧасовой пояс при серверном чтении: ")
                        .append(TimezoneState.offset(TimezoneState.integer(
                                timezone.opt("observed_offset_minutes"))))
                        .append(" · ").append(timezone.optString("status"))
                        .append(" · ").append(timezone.optString("checked_at"));
                // optBoolean defaults to false, so the seasonal-rules warning appears unless the
                // server explicitly guarantees a fixed offset.
                if (!timezone.optBoolean("fixed_offset_guaranteed"))
                    out.append("\nПостоянство смещения не гарантировано: зона может иметь сезонные правила.");
            }
            if (result.optJSONObject("profile") != null)
                out.append("\nСохранённый сервером профиль:\n")
                        .append(pretty(result.opt("profile")));
        } else if (terminal(op)) {
            out.append("\nОкончательный результат отсутствует. Успех не подтверждён.");
        }
        return out.toString();
    }

    /**
     * The ISO string is turned into epoch milliseconds by AuthProtocol.timestamp. It is formatted
     * in the default locale and JVM time zone with a new formatter on each call. On AuthException
     * the raw input is shown.
     */
    private static String operationTime(String iso) {
        try {
            return new SimpleDateFormat(
                    "dd.MM.yyyy HH:mm:ss z", Locale.getDefault())
                    .format(new Date(AuthProtocol.timestamp(iso)));
        } catch (AuthException malformed) {
            return iso;
        }
    }

    private static void appendSelection(StringBuilder out, JSONObject selection) {
        // Nothing is appended when no selection exists.
        if (selection == null) return;
        out.append("\nСвежая серверная идентификация: ")
                .append(selection.optString("observed_fix_version"))
                .append("\nUninstaller ветки ").append(selection.optString("uninstall_family"))
                .append(": ").append(selection.optString("uninstaller_version"))
                .append(" / r").append(selection.opt("uninstaller_revision"))
                .append("\nАртефакт: ")
                .append(selection.optString("uninstaller_artifact_id"));
    }

    /** Exactly representable wire byte counters only; never invent a percent. */
    static String progress(JSONObject progress) {
        // A null progress object renders as empty text, which lets callers append it without a
        // check.
        if (progress == null) return "";
        String current = String.valueOf(progress.opt("current"));
        // Wire byte counters never carry a total, so no percent is shown for them.
        if ("wire_bytes".equals(progress.optString("kind")))
            return "Передано по транспорту: " + current
                    + " байт; полный размер неизвестен";
        String text = "Передано: " + current + " байт";
        // When total is present, current must be numeric text, because the BigDecimal constructor
        // throws NumberFormatException otherwise.
        if (!progress.isNull("total")) {
            BigDecimal done = new BigDecimal(current);
            BigDecimal total = new BigDecimal(progress.opt("total").toString());
            text += " / " + total.toPlainString();
            // A percent is shown only for 0 ≤ done ≤ total and total > 0. For example, 1 of 3
            // gives 33.333…, which is truncated to one decimal place as 33.3. 512 of 2048 gives
            // 25.0, and stripTrailingZeros shows it as "25%". 100.0 becomes 1E+2, and
            // toPlainString prints it as "100".
            if (total.signum() > 0 && done.signum() >= 0
                    && done.compareTo(total) <= 0) {
                BigDecimal percent = done.multiply(BigDecimal.valueOf(100))
                        .divide(total, 1, RoundingMode.DOWN).stripTrailingZeros();
                text += " (" + percent.toPlainString() + "%)";
            }
        }
        return text;
    }

    /**
     * Only real Boolean values map to yes or no; a missing value, JSON null or anything else reads
     * as unknown.
     */
    static String changedText(Object value) {
        if (Boolean.TRUE.equals(value)) return "да";
        if (Boolean.FALSE.equals(value)) return "нет";
        return "неизвестно";
    }

    static String copyText(String apkVersion, String report, String events) {
        // An empty report means there is nothing to copy, so no header is produced either.
        if (report.isEmpty()) return "";
        return "T-Box · экранный отчёт\n"
                + "Версия APK: " + apkVersion + "\n"
                + "Полный stdout/stderr установщика доступен на сервере.\n\n"
                + report + "\n\nСобытия на экране:\n"
                + (events.isEmpty() ? "На экране нет событий." : events);
    }

    /** Shared JSON rendering for every operation-derived display. */
    static String pretty(Object value) {
        // Objects and arrays are pretty-printed with two-space indentation. A JSONException falls
        // back to plain toString.
        try {
            if (value instanceof JSONObject) return ((JSONObject) value).toString(2);
            if (value instanceof JSONArray) return ((JSONArray) value).toString(2);
        } catch (JSONException ignored) { /* fall back to plain rendering */ }
        // Both Java null and JSONObject.NULL render as "нет", so absent and explicitly null fields
        // look the same.
        return value == null || value == JSONObject.NULL ? "нет" : value.toString();
    }


    /** Bounded UI cache; complete history remains on the server. */
    static final class Events {
        /**
         * Events delivered in ID order. Once more than 128 are held, the oldest is dropped.
         */
        final ArrayDeque<JSONObject> recent = new ArrayDeque<>();
        /**
         * Events that arrived ahead of a missing lower ID, keyed by ID, waiting for the gap to
         * close.
         */
        final TreeMap<Long, JSONObject> pending = new TreeMap<>();
        final String operationId;
        /**
         * Highest event ID delivered without a gap. It starts at 0, so the first expected event is
         * ID 1.
         */
        long cursor;

        Events(String operationId) {
            this.operationId = operationId;
        }

        /**
         * Copies the deque and the map into new containers; the event objects themselves are
         * shared with the source.
         */
        Events(Events copy) {
            operationId = copy.operationId;
            cursor = copy.cursor;
            recent.addAll(copy.recent);
            pending.putAll(copy.pending);
        }

        void accept(JSONObject event) {
            // Events from another operation are rejected by throwing instead of being silently
            // mixed in.
            if (!operationId.equals(event.optString("operation_id")))
                throw WireJson.fault("EVENT_OPERATION_MISMATCH");
            // A missing event_id reads as 0, which is never above the cursor, so such an event is
            // ignored, just like a replay of an already-delivered ID.
            long id = event.optLong("event_id");
            if (id <= cursor) return;
            // Bound an unbroken lower-ID gap too, not only after tail overflow.
            if (pending.size() >= 128 && !pending.containsKey(id))
                pending.clear();
            pending.put(id, event);
            // Drains every contiguous successor. For example, with cursor 5 and IDs 7 and 8
            // pending, accepting 6 delivers 6, 7 and 8 and leaves the cursor at 8.
            while (pending.containsKey(cursor + 1)) {
                recent.add(pending.remove(++cursor));
                if (recent.size() > 128) recent.remove();
            }
        }

        /**
         * Any held-back event means a lower ID is still missing.
         */
        boolean gap() {
            return !pending.isEmpty();
        }

        String text() {
            StringBuilder out = new StringBuilder();
            // The cursor counts every delivered ID from 1. Once it exceeds the window size, older
            // events were dropped; for example, cursor 200 with 128 held events shows the
            // truncation notice.
            if (cursor > recent.size())
                out.append("Показаны последние 128 событий. Полная история ")
                        .append("хранится на сервере.\n");
            for (JSONObject e : recent) {
                out.append('#').append(e.optLong("event_id")).append(' ')
                        .append(stageName(e.optString("stage")))
                        .append(" · ").append(e.optString("message")).append('\n');
                // Progress lines are suppressed for SIM preflight events, even when a progress
                // field is present.
                if (!"sim.preflight".equals(e.optString("stage"))
                        && !e.isNull("progress"))
                    out.append("Прогресс сервера: ")
                            .append(progress(e.optJSONObject("progress")))
                            .append('\n');
                if (!e.isNull("error"))
                    out.append("Ошибка: ").append(e.opt("error")).append('\n');
                if (!e.isNull("metadata"))
                    out.append("Данные события: ").append(pretty(e.opt("metadata")))
                            .append('\n');
                // Installer report events are marked as provisional, because the final state comes
                // from the operation record.
                if ("installer.reported".equals(e.optString("event"))
                        || "installation.report".equals(e.optString("event")))
                    out.append("Предварительный результат; ожидается окончательное ")
                            .append("состояние сервера и postcheck.\n");
            }
            // The recovery notice is shown while any event is held back in pending.
            if (gap()) out.append("Восстановление пропущенных событий…\n");
            return out.toString();
        }
    }
}
