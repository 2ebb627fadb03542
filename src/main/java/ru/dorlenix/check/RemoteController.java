/*
 * Drives a remote vehicle-operations screen. It reads and writes through Api, holds the server
 * capabilities, vehicle profile, selected operation, its events and a bounded history, and tells
 * one Listener after each change. Network work goes through perform or refresh. Both run on the
 * worker Executor, hand results back with ui.post, and drop them when epoch or session changed in
 * the meantime. The busy flag lets only one perform task run at a time. A request to start an
 * operation is saved under a per-account scope in Store before it is posted, so a reply that never
 * arrived can be looked up later instead of being resent.
 */
package ru.dorlenix.check;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * session, epoch and capabilitiesRead are volatile because the worker-side code in perform,
 * refresh and loadCapabilities reads them. The other fields are plain.
 */
final class RemoteController {
    interface Listener { void changed(); }
    /**
     * call returns the decoded JSON reply or throws AuthException, whose code the methods below
     * branch on. cancelReads does nothing unless an implementation overrides it.
     */
    interface Api { JSONObject call(AuthSession session, String method, String path, JSONObject body)
            throws AuthException; default void cancelReads(AuthSession s) { } }
    interface Store { String get(String key); void put(String key, String value); }
    interface Done<T> { void accept(T value); }
    interface InvalidSession { void invalid(String reason); }
    interface Work<T> { T run(AuthSession s) throws AuthException; }

    /**
     * Tracks one capabilities load for the session that started it. loadCapabilities fills result
     * or the error fields on the worker. finishCapabilities later turns LOADING into READY or
     * FAILED and publishes result.
     */
    private static final class CapabilitiesRead {
        final AuthSession owner;
        CapabilitiesState state = CapabilitiesState.LOADING;
        JSONObject result;
        String errorCode = "", errorText = "";
        CapabilitiesRead(AuthSession owner) { this.owner = owner; }
    }

    enum CapabilitiesState { NOT_LOADED, LOADING, READY, FAILED }

    final Contracts contracts;
    final Api api;
    final Store store;
    final Executor worker;
    final AuthController.Ui ui;
    /**
     * Every posted callback compares this reference and epoch with values captured when its task
     * started, and ignores stale results.
     */
    volatile AuthSession session;
    /**
     * Bumped by login and inactive, so a task started before either call drops its result even if
     * the same session object comes back.
     */
    private volatile int epoch;
    /**
     * True while a perform task is in flight. Another perform, refresh and canStart all refuse
     * while it is set, and the posted callback clears it.
     */
    boolean busy;
    /**
     * Set while refresh pages through events. It stops a second refresh from starting and makes
     * canStart false.
     */
    boolean refreshing;
    JSONObject profile;
    JSONObject capabilities;
    private volatile CapabilitiesRead capabilitiesRead;
    /**
     * Records that a capabilities load was asked for while busy. drainCapabilities runs it once
     * the current perform finishes.
     */
    private boolean capabilitiesRequested;
    /**
     * Id of an unfinished operation seen in this session, or of one this client created. select
     * treats a terminal operation with another id as coming from history.
     */
    private String currentOperationId;
    boolean operationFromHistory;
    MobileInstall mobileCatalog;
    /**
     * Operation whose ACTION_NOT_PERMITTED denial already started a capabilities reload, so each
     * denied operation causes one reload.
     */
    private String deniedOperation;
    /**
     * Store key prefix built by scope() for the current base URL and VIN.
     */
    private String scope;
    /**
     * Saved request whose POST reply has not yet been matched to a server operation. While it is
     * non-null, canStart is false.
     */
    JSONObject pending;
    JSONObject operation;
    OperationState.Events events;
    JSONArray history = new JSONArray();
    /**
     * Cursor for the next older history page, or null when the server reported no more.
     */
    String nextBefore;
    private Listener listener;
    InvalidSession invalidSession;
    TimezoneState timezone = new TimezoneState();
    /**
     * Id of the operation this client created over an unchanged, ready bridge. liveResult and
     * observeTimezone require it.
     */
    private String liveOperationId;

    String message = "", bridgeState = "Мост отключён", bridgeSession = "";
    boolean bridgeActive, bridgeReady;
    /**
     * Counts bridge changes that can break a live operation. postPending compares it before and
     * after the POST.
     */
    private long bridgeRevision;

    RemoteController(Contracts contracts, Api api, Store store, Executor worker, AuthController.Ui ui) {
        this.contracts = contracts; this.api = api; this.store = store; this.worker = worker; this.ui = ui;
    }

    /**
     * The new listener is notified at once. refreshCapabilities then does nothing unless a valid
     * session exists.
     */
    void attach(Listener listener) { this.listener = listener; changed(); refreshCapabilities(); }
    void notice(String text) { message = text; changed(); }
    /**
     * Only the listener currently attached can detach itself, so a late detach from an older
     * screen leaves a newer listener in place.
     */
    void detach(Listener listener) { if (this.listener == listener) this.listener = null; }

    void login(AuthSession authenticated) {
        // Reads of the old session are cancelled and epoch is bumped before the session is
        // replaced, so tasks still running for the old one discard their results.
        api.cancelReads(session); epoch++; session = authenticated; refreshing = false; busy = false;
        profile = null; capabilities = null; mobileCatalog = null; capabilitiesRead = null;
        currentOperationId = null; operationFromHistory = false;
        capabilitiesRequested = false; deniedOperation = null; timezone = new TimezoneState();
        liveOperationId = null;
        operation = null; events = null; history = new JSONArray(); nextBefore = null;
        // The scope must be set before the store reads below, because every key is prefixed with
        // it.
        scope = scope(authenticated);
        String saved = store.get(scope + "pending");
        // A saved request that fails to parse or fails the OperationRequest contract for this
        // session is dropped. The message then tells the user to check server history rather than
        // resend.
        try {
            pending = saved.isEmpty() ? null : WireJson.parse(saved);
            if (pending != null) validatePending(authenticated, pending);
        } catch (RuntimeException ignored) {
            pending = null;
            message = "Локальная запись запроса повреждена. Проверьте историю сервера перед новым выполнением.";
        }
        // bootstrap loads the server state, and schedule starts the two-second poll.
        bootstrap();
        schedule();
    }

    /**
     * Hashes base URL, a newline and VIN with SHA-256 so each server and vehicle pair gets its own
     * keys. The 32 digest bytes become 64 hex digits, giving keys such as remote.<64 hex>.pending.
     */
    static String scope(AuthSession authenticated) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (authenticated.apiBaseUrl + "\n" + authenticated.vin).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("remote.");
            // Masking with 0xff turns a negative byte such as -1 into 255, which prints as ff
            // instead of a sign-extended value.
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.append('.').toString();
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Drops the session and everything that needs server rights, but keeps profile, operation,
     * events and history on screen. Removing poll stops the refresh loop. The bridge note is
     * appended only while a bridge is active.
     */
    void inactive(String reason) {
        api.cancelReads(session);
        epoch++; session = null; refreshing = false; busy = false; ui.remove(poll); capabilities = null; mobileCatalog = null;
        capabilitiesRead = null; capabilitiesRequested = false; deniedOperation = null; timezone.invalidate();
        liveOperationId = null;
        message = reason + (bridgeActive ? " Для HTTP нужен новый вход. Принятая операция на существующем мосте может продолжаться." : "");
        changed();
    }

    /**
     * Runs inactive first, then also clears the shown data and the message that inactive just set.
     */
    void loggedOut() {
        inactive("Вы вышли из аккаунта."); profile = null; capabilities = null; operation = null; events = null;
        history = new JSONArray(); message = ""; changed();
    }

    /**
     * A session counts only while ui.now() is strictly before expiresAt.
     */
    boolean authenticated() { return session != null && session.expiresAt > ui.now(); }

    boolean canConnect() {
        return authenticated() && capabilities != null && !bridgeActive && !busy && !activeOperation();
    }

    boolean activeOperation() {
        return operation != null && !OperationState.terminal(operation);
    }

    /**
     * The action must first appear in allowed_actions. timezone_set then needs
     * timezone.authorized, timezone.enabled and an empty blocked_by array. Other actions that do
     * not modify pass only if they are check or status. install and uninstall also need
     * modifications.enabled, the action in modifications.allowed_actions and an empty blocked_by
     * there. A missing blocked_by array counts as blocked.
     */
    boolean allowed(String action) {
        if (capabilities == null) return false;
        JSONArray allowed = capabilities.optJSONArray("allowed_actions");
        if (!contains(allowed, action)) return false;
        if (action.equals("timezone_set")) {
            JSONObject timezone = capabilities.optJSONObject("timezone");
            return timezone != null && timezone.optBoolean("authorized")
                    && timezone.optBoolean("enabled")
                    && timezone.optJSONArray("blocked_by") != null
                    && timezone.optJSONArray("blocked_by").length() == 0;
        }
        if (!modifying(action)) return action.equals("check") || action.equals("status");
        JSONObject modifications = capabilities.optJSONObject("modifications");
        return modifications != null && modifications.optBoolean("enabled")
                && contains(modifications.optJSONArray("allowed_actions"), action)
                && modifications.optJSONArray("blocked_by") != null
                && modifications.optJSONArray("blocked_by").length() == 0;
    }

    static boolean modifying(String action) {
        return action.equals("install") || action.equals("uninstall");
    }

    private static boolean contains(JSONArray values, String expected) {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++) if (expected.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Returns an empty string before capabilities load and the blocked reasons when modifications
     * are blocked. Otherwise, including when no modifications object exists, it returns the
     * reminder that the server rechecks rights.
     */
    String modificationNotice() {
        if (capabilities == null) return "";
        JSONObject modifications = capabilities.optJSONObject("modifications");
        // As in allowed(), a missing blocked_by array counts as blocked.
        if (modifications != null && (modifications.optJSONArray("blocked_by") == null
                || modifications.optJSONArray("blocked_by").length() > 0)) {
            return "Установка/удаление недоступны: "
                    + OperationState.pretty(modifications.opt("blocked_by"));
        }
        return "Допуск к записи проверяет сервер заново; прежний check/status не является разрешением.";
    }

    /**
     * Start requires all of these: a valid session, nothing busy or refreshing, no unresolved
     * pending request, server permission, a profile with a model, no technical block for
     * timezone_set, a ready bridge owned by this session, and no unfinished operation.
     */
    boolean canStart(String action) {
        return authenticated() && !busy && !refreshing && pending == null && allowed(action) && profile != null
                && !profile.isNull("model_id")
                && (!action.equals("timezone_set") || !timezone.technicalBlocked())
                && bridgeReady && session.sessionId.equals(bridgeSession)
                && !activeOperation();
    }

    /**
     * Returns the server's offsets, narrowed by a fresh device observation when one exists. Device
     * values are compared as strings. For example, server [180, 240] and device [180] give [180],
     * and with no fresh observation the result is [180, 240].
     */
    List<Integer> timezoneOffsets() {
        ArrayList<Integer> result = new ArrayList<>();
        JSONObject timezone = capabilities == null ? null
                : capabilities.optJSONObject("timezone");
        JSONArray server = timezone == null ? null : timezone.optJSONArray("supported_offsets_minutes");
        JSONArray device = this.timezone.fresh && this.timezone.observation != null
                ? this.timezone.observation.optJSONArray("supported_offsets_minutes")
                : null;
        if (server != null) for (int i = 0; i < server.length(); i++) {
            Integer offset = TimezoneState.integer(server.opt(i));
            if (offset != null && (device == null || contains(device, String.valueOf(offset))))
                result.add(offset);
        }
        return result;
    }

    /**
     * null clears the choice. A value not currently offered is ignored without notifying.
     */
    void chooseTimezone(Integer value) {
        if (value == null || timezoneOffsets().contains(value)) {
            timezone.selected = value;
            changed();
        }
    }

    boolean canApplyTimezone() {
        return canStart("timezone_set") && timezoneOffsets().contains(timezone.selected);
    }

    /**
     * Reasons are checked in order: capabilities not loaded, loading or failed; no timezone
     * section; no right for this VIN; blocked; blocked by the device check. Only then is the
     * action available.
     */
    String timezoneNotice() {
        if (capabilities == null) {
            CapabilitiesRead read = capabilitiesRead;
            if (read == null || read.state == CapabilitiesState.NOT_LOADED)
                return "Возможности сервера ещё не загружены. Нажмите «Обновить с сервера».";
            if (read.state == CapabilitiesState.LOADING)
                return "Загружаются возможности сервера…";
            return "Не удалось загрузить возможности сервера: " + read.errorCode + ". "
                    + read.errorText + " Нажмите «Обновить с сервера».";
        }
        JSONObject timezone = capabilities == null ? null
                : capabilities.optJSONObject("timezone");
        if (timezone == null) {
            return "Сервер не объявляет поддержку часового пояса. Требуется поддержка timezone_set (infra 0.4.7).";
        }
        if (!timezone.optBoolean("authorized")
                || contains(timezone.optJSONArray("blocked_by"), "ACTION_NOT_PERMITTED")) {
            return "Нет права timezone_set для этого VIN. Обновите данные после предоставления права.";
        }
        if (!allowed("timezone_set"))
            return "Изменение пояса технически недоступно: "
                    + OperationState.pretty(timezone.opt("blocked_by"));
        if (this.timezone.technicalBlocked())
            return "Серверная проверка устройства не разрешает изменение пояса.";
        return "Изменение пояса доступно по данным сервера. Совместимость прошивки проверяет сервер. Выбор значения ничего не меняет; подключите мост и нажмите «Применить часовой пояс».";
    }

    /**
     * Offset, model and revision are captured before capabilities and profile are reread. The
     * change is created only if the action is still allowed, model and revision match the captured
     * ones, canStart holds and the offset is still offered.
     */
    void applyTimezone() {
        if (!canApplyTimezone()) return;
        int offset = timezone.selected;
        String model = profile.optString("model_id");
        long revision = profile.optLong("revision");
        beginCapabilities(); perform(session -> {
            JSONObject freshCapabilities = loadCapabilities(session);
            JSONObject live = api.call(session, "GET", "/vehicle/profile", null);
            validateProfile(live, session); return new JSONObject[]{freshCapabilities, live};
        }, result -> {
            capabilities = result[0]; applyProfile(result[1]);
            if (!allowed("timezone_set")) {
                notice("Действие больше не разрешено сервером: Применить часовой пояс.");
                return;
            }
            if (!model.equals(profile.optString("model_id"))
                    || revision != profile.optLong("revision")) {
                notice("Профиль изменился и перечитан. Проверьте выбор и нажмите "
                        + "«Применить часовой пояс» заново.");
                return;
            }
            if (canStart("timezone_set") && timezoneOffsets().contains(offset)) {
                create("timezone_set", WireJson.obj("offset_minutes", offset));
            } else {
                notice("Применение пояса сейчас недоступно. Проверьте подключение и доступные значения."); } }, true, false);
    }

    /**
     * One perform task reads capabilities, profile, current operation and the first 50 history
     * entries in that order. Any failure reports the whole load as failed.
     */
    private void bootstrap() {
        if (!authenticated() || busy) return; beginCapabilities(); perform(session -> {
            JSONObject loadedCapabilities = loadCapabilities(session);
            JSONObject loadedProfile = api.call(session, "GET", "/vehicle/profile", null);
            validateProfile(loadedProfile, session);
            JSONObject current = api.call(session, "GET", "/operations/current", null);
            JSONObject loadedHistory = api.call(session, "GET", "/operations?limit=50", null);
            return new JSONObject[]{loadedCapabilities, loadedProfile, current, loadedHistory};
        }, result -> {
            capabilities = result[0];
            applyProfile(result[1]);
            setHistory(result[3], false);
            Object current = result[2].opt("operation");
            // The operation field must be an object or JSON null. Anything else throws a fault,
            // which perform reports as INVALID_RESPONSE.
            if (current != JSONObject.NULL && !(current instanceof JSONObject)) throw WireJson.fault("PROTOCOL_ERROR");
            // Selection priority: the server's current operation, then the history entry matching
            // the saved pending request, then the id saved by select, then the first history
            // entry.
            JSONObject found = findPending(history);
            if (current instanceof JSONObject) select((JSONObject) current);
            else if (found != null) select(found);
            else {
                String selected = store.get(scope + "selected");
                JSONObject exact = null;
                for (int i = 0; i < history.length(); i++)
                    if (selected.equals(history.optJSONObject(i).optString("operation_id")))
                        exact = history.optJSONObject(i);
                if (exact != null) select(exact);
                else if (history.length() > 0) select(history.optJSONObject(0));
            }
            // The pending notice takes precedence over the bridge-ownership notice, which takes
            // precedence over the default hint.
            if (pending != null) {
                message = "Есть запрос без подтверждённого ответа. Уточните состояние по истории сервера; установка не отправляется повторно.";
            } else if (bridgeActive && !session.sessionId.equals(bridgeSession)) {
                message = "Мост принадлежит предыдущей сессии. Дождитесь исхода её операции, затем отключите и подключите мост вручную.";
            } else message = "Выберите модель, подключите USB-мост и запустите проверку.";
            // If the selected operation was denied, this replaces the message chosen above.
            showOperationDenial(true);
            refresh();
        });
    }

    /**
     * Built for a missing capabilities endpoint or capabilities that fail the contract, so both
     * show as SERVER_UPDATE_REQUIRED.
     */
    private static AuthException incompatible() {
        return new AuthException("SERVER_UPDATE_REQUIRED",
                "Этот APK требует infra 0.8.0: operations/4, WSS tbox.serial.v3 и "
                        + "diagnostic_text/1. Обновление APK и сервера выполняется "
                        + "совместно; операции недоступны до переключения сервера.");
    }

    /**
     * Runs on the worker. The read to record into is captured first. A result or error is written
     * only if that read belongs to the session doing the load, so a read replaced for a newer
     * session stays untouched.
     */
    private JSONObject loadCapabilities(AuthSession session) throws AuthException {
        CapabilitiesRead request = capabilitiesRead;
        try {
            JSONObject loaded;
            try {
                loaded = api.call(session, "GET", "/capabilities", null);
            } catch (AuthException rejected) {
                // A 404 from capabilities is turned into the incompatible-server error. Other
                // codes pass through unchanged.
                if (rejected.code.equals("NOT_FOUND") || rejected.code.equals("HTTP_404"))
                    throw incompatible();
                throw rejected;
            }
            try {
                contracts.http("Capabilities", loaded);
            } catch (WireJson.Fault invalidData) {
                throw incompatible();
            }
            if (request != null && request.owner == session) request.result = loaded;
            return loaded;
        } catch (AuthException failure) {
            if (request != null && request.owner == session) {
                request.errorCode = failure.code;
                request.errorText = failure.getMessage();
            }
            throw failure;
        }
    }

    /**
     * Clearing capabilities makes allowed and canStart false until the new read finishes. The new
     * read starts in LOADING for the current session.
     */
    private void beginCapabilities() {
        capabilities = null;
        capabilitiesRead = new CapabilitiesRead(session);
    }

    /**
     * Ignores a read that was superseded or made for another session. When loadCapabilities
     * already stored a result, it is published as READY even if a later step of the same task
     * failed. The fallback code is used only when no error was recorded. For example, a failing
     * PUT in saveModel marks the read FAILED with the PUT's code.
     */
    private void finishCapabilities(CapabilitiesRead request, String code, String message) {
        if (request == null || request != capabilitiesRead || request.owner != session) return;
        capabilities = request.result;
        if (request.result != null) request.state = CapabilitiesState.READY;
        else {
            request.state = CapabilitiesState.FAILED;
            if (request.errorCode.isEmpty()) { request.errorCode = code; request.errorText = message; }
        }
    }

    /**
     * If a perform is running with a read already loading, that read will deliver the result, so
     * no second request is queued.
     */
    void refreshCapabilities() {
        if (!authenticated()) return;
        if (busy && capabilitiesRead != null
                && capabilitiesRead.state == CapabilitiesState.LOADING) return;
        capabilitiesRequested = true; drainCapabilities();
    }

    /**
     * The flag is cleared before loading, so a request arriving during this load queues one more
     * load.
     */
    private void drainCapabilities() {
        if (!capabilitiesRequested || busy || !authenticated()) return;
        capabilitiesRequested = false; freshCapabilities(this::refresh);
    }

    /**
     * The task keeps the current message, and a denial here does not start another capabilities
     * load.
     */
    private void freshCapabilities(Runnable ready) {
        if (!authenticated() || busy) return;
        beginCapabilities(); perform(this::loadCapabilities, freshCapabilities -> { capabilities = freshCapabilities; ready.run(); }, false, false);
    }

    /**
     * expected_revision lets the server reject a stale update. A PROFILE_CHANGED reply makes error
     * reload the profile. A request failing the ProfileUpdate contract throws before anything is
     * sent.
     */
    void saveModel(String modelId) {
        if (!authenticated() || busy || activeOperation() || profile == null) return;
        JSONObject request = WireJson.obj("model_id", modelId, "expected_revision", profile.optLong("revision"));
        contracts.http("ProfileUpdate", request);
        beginCapabilities(); perform(session -> {
            JSONObject updated = api.call(session, "PUT", "/vehicle/profile", request);
            validateProfile(updated, session); return new JSONObject[]{updated, loadCapabilities(session)};
        }, result -> { applyProfile(result[0]); capabilities = result[1];
            message = "Модель сохранена. Совместимость определяет серверная проверка."; });
    }

    /**
     * Both the contract and the VIN must match. Any mismatch throws a fault that perform reports
     * as an invalid response.
     */
    private void validateProfile(JSONObject value, AuthSession authenticated) {
        contracts.http("Profile", value);
        if (!authenticated.vin.equals(value.optString("vin"))) throw WireJson.fault("VIN_MISMATCH");
    }

    /**
     * Only a profile with the same or a higher revision replaces the held one. For example, with
     * revision 7 held, a reply carrying 6 is ignored. A model change invalidates the timezone
     * observation and the live operation.
     */
    private void applyProfile(JSONObject value) {
        validateProfile(value, session);
        if (profile == null || value.optLong("revision") >= profile.optLong("revision")) {
            if (profile != null && !Objects.equals(profile.opt("model_id"),
                    value.opt("model_id"))) {
                timezone.invalidate(); liveOperationId = null;
            }
            profile = value;
        }
    }

    void reloadProfile() {
        if (!authenticated() || busy) return; beginCapabilities(); perform(authenticated -> {
            JSONObject updated = api.call(authenticated, "GET", "/vehicle/profile", null);
            validateProfile(updated, authenticated); return new JSONObject[]{updated, loadCapabilities(authenticated)};
        }, result -> { applyProfile(result[0]); capabilities = result[1];
            message = "Профиль перечитан. Проверьте модель и предпочтение; новое действие запускается только явно."; });
    }

    /**
     * Snapshot of what the user confirms. submitConfirmed compares it field by field with a fresh
     * snapshot before sending. parameters starts null and is read only for install.
     */
    static final class Confirmation {
        final String action; final String vin, sessionId, model; final long revision; final String targetVersion, artifact;
        JSONObject parameters; MobileInstall mobile;
        Confirmation(String action, AuthSession session, JSONObject profile, JSONObject capabilities) {
            this.action = action; vin = session.vin; sessionId = session.sessionId; model = profile.optString("model_id"); revision = profile.optLong("revision");
            // capabilities must contain an installer object, or the constructor throws
            // NullPointerException.
            targetVersion = capabilities.optJSONObject("installer").optString("version");
            artifact = capabilities.optJSONObject("installer").optString("artifact_id");
        }
        String text() {
            return "VIN: " + vin + "\nМодель: " + OperationState.modelName(model) + (action.equals("install")
                    ? "\nЦелевая версия сервера: " + targetVersion
                    + "\n\nЕсли любой фикс уже присутствует, установка будет остановлена. Для обновления сначала отдельно выполните удаление."
                    : "\n\nСервер заново определит установленную версию и выберет uninstaller её ветки. Данные старого status не используются как подтверждение.")
                    + "\n\nОкончательные проверки выполняет сервер. Оставьте приложение открытым и телефон подключённым к T-Box.";
        }
    }

    /**
     * Capabilities, and for install the mobile catalog, are reloaded first. The confirmation is
     * handed over only if the same listener is still attached, so a closed screen gets no dialog.
     */
    void prepareConfirmation(String action, Done<Confirmation> ready) {
        if (!modifying(action) || !canStart(action)) return; Listener owner = listener;
        beginCapabilities(); perform(session -> {
            JSONObject freshCapabilities = loadCapabilities(session);
            MobileInstall mobile = action.equals("install")
                    ? loadMobileCatalog(session, freshCapabilities) : null;
            return new Object[]{freshCapabilities, mobile}; }, result -> {
            capabilities = (JSONObject) result[0]; mobileCatalog = (MobileInstall) result[1];
            if (!allowed(action)) { notice("Действие больше не разрешено сервером: "
                    + OperationState.actionName(action) + "."); return; }
            Confirmation value = confirmation(action);
            if (value != null && listener == owner) ready.accept(value); });
    }

    /**
     * Returns null for actions that do not modify, or when canStart fails. Otherwise it snapshots
     * the current session, profile, capabilities and last loaded catalog.
     */
    Confirmation confirmation(String action) {
        if (!modifying(action) || !canStart(action)) return null;
        Confirmation result = new Confirmation(action, session, profile, capabilities);
        result.mobile = mobileCatalog;
        return result;
    }

    /**
     * Returns the saved SIM/APN draft only for the same session and a catalog with equal revision
     * and hash. Unreadable drafts and all other cases give an empty object.
     */
    JSONObject mobileDraft(Confirmation confirmation) {
        if (confirmation == null || confirmation.mobile == null || session == null
                || !session.sessionId.equals(confirmation.sessionId)) return new JSONObject();
        try {
            JSONObject draft = WireJson.parse(store.get(scope + "mobile_draft"));
            if (confirmation.mobile.catalog.optString("catalog_revision").equals(draft.optString("catalog_revision"))
                    && confirmation.mobile.catalog.optString("catalog_sha256").equals(draft.optString("catalog_sha256")))
                return draft;
        } catch (RuntimeException ignored) { }
        return new JSONObject();
    }

    /**
     * The draft stores the catalog revision and hash, so mobileDraft drops it once the catalog
     * changes. Store failures are ignored.
     */
    void saveMobileDraft(Confirmation confirmation, String operatorId, String apn) {
        if (confirmation == null || confirmation.mobile == null || session == null
                || !session.sessionId.equals(confirmation.sessionId)) return;
        try { store.put(scope + "mobile_draft", WireJson.obj("mobile_operator", operatorId,
                "apn", apn, "catalog_revision", confirmation.mobile.catalog.optString("catalog_revision"),
                "catalog_sha256", confirmation.mobile.catalog.optString("catalog_sha256")).toString());
        } catch (RuntimeException ignored) { }
    }

    /**
     * 404, NOT_FOUND and 501 from the catalog endpoint become MOBILE_CONFIGURATION_UNSUPPORTED.
     * Other failures pass through.
     */
    private MobileInstall loadMobileCatalog(AuthSession session, JSONObject capabilities)
            throws AuthException {
        try {
            return new MobileInstall(contracts, api.call(session, "GET",
                    "@origin/v1/install/mobile-profiles", null), capabilities);
        } catch (AuthException failure) {
            if (failure.code.equals("HTTP_404") || failure.code.equals("NOT_FOUND")
                    || failure.code.equals("HTTP_501")) {
                throw new AuthException("MOBILE_CONFIGURATION_UNSUPPORTED",
                        "Сервер не поддерживает настройку SIM/APN при установке. "
                                + "Требуется согласованный выпуск infra 0.8.0.");
            }
            throw failure;
        }
    }

    /**
     * Capabilities are reloaded before submitting, so the server's current rights decide, not the
     * ones shown at confirmation.
     */
    void startConfirmed(Confirmation confirmation) {
        if (confirmation == null || !canStart(confirmation.action)) return;
        freshCapabilities(() -> submitConfirmed(confirmation));
    }

    private void submitConfirmed(Confirmation confirmation) {
        if (!allowed(confirmation.action)) {
            notice("Действие больше не разрешено сервером: "
                    + OperationState.actionName(confirmation.action) + "."); return;
        }
        if (!canStart(confirmation.action)) return;
        // The result is non-null because the action modifies and canStart passed just above.
        Confirmation current = confirmation(confirmation.action);
        if (!confirmation.vin.equals(current.vin) || !confirmation.model.equals(current.model)
                || confirmation.revision != current.revision || !confirmation.sessionId.equals(current.sessionId)
                || !confirmation.artifact.equals(current.artifact) || !confirmation.targetVersion.equals(current.targetVersion)) {
            notice("Профиль, сеанс или выпуск сервера изменились. Подтвердите действие заново.");
            return;
        }
        // Install also needs the confirmed catalog to still match capabilities, parameters that
        // pass the InstallParameters contract, and an operator and APN the catalog accepts. The
        // parameters must equal those the catalog would build.
        if (confirmation.action.equals("install")) {
            if (confirmation.mobile == null || !MobileInstall.matches(
                    confirmation.mobile.catalog, capabilities)) {
                // A mismatching catalog and its draft are dropped, so reopening install loads both
                // again.
                mobileCatalog = null; store.put(scope + "mobile_draft", "");
                notice("APN_CATALOG_REVISION_MISMATCH: Каталог операторов изменился. "
                        + "Откройте установку заново и подтвердите новый выбор.");
                return;
            }
            JSONObject parameters = confirmation.parameters;
            try { contracts.http("InstallParameters", parameters); }
            catch (WireJson.Fault invalid) {
                notice("MOBILE_OPERATOR_REQUIRED: Выберите оператора и укажите корректный APN для «Другое».");
                return;
            }
            String operator = parameters.optString("mobile_operator");
            String apn = parameters.optString("apn");
            boolean valid = confirmation.mobile.valid(operator, apn)
                    && Contracts.same(parameters, confirmation.mobile.parameters(operator, apn));
            if (!valid) {
                notice("MOBILE_APN_INVALID: Настройки SIM/APN не соответствуют выбранному каталогу.");
                return;
            }
            // Sends a separate copy of the confirmed parameters.
            create(confirmation.action, WireJson.parse(parameters.toString()));
        } else create(confirmation.action);
    }

    /**
     * Only actions other than install, uninstall and timezone_set come here. Given allowed, that
     * leaves check and status.
     */
    void start(String action) {
        if (modifying(action) || action.equals("timezone_set") || !canStart(action)) return;
        freshCapabilities(() -> {
            if (!allowed(action)) { notice("Действие больше не разрешено сервером: "
                    + OperationState.actionName(action) + "."); return; }
            if (canStart(action)) create(action); });
    }

    private void create(String action) { create(action, new JSONObject()); }

    /**
     * The request gets a new client_request_id and is saved before posting, so a lost reply can be
     * matched later. If saving fails, nothing is sent. The timezone observation and live id are
     * reset for the new operation.
     */
    private void create(String action, JSONObject parameters) {
        pending = WireJson.obj("session_id", session.sessionId, "client_request_id", UUID.randomUUID().toString(),
                "action", action, "profile_revision", profile.optLong("revision"), "parameters", parameters);
        try { store.put(scope + "pending", pending.toString()); }
        catch (RuntimeException ignored) { pending = null; notice("Не удалось сохранить ID запроса. Операция не отправлена."); return; }
        timezone.invalidate(); liveOperationId = null;
        postPending(true);
    }

    /**
     * An install is never posted again; recoverInstall looks for it on the server instead. Other
     * actions are reposted with the same client_request_id.
     */
    void retry() {
        if (pending == null || !authenticated() || capabilities == null || busy) return;
        if ("install".equals(pending.optString("action"))) recoverInstall();
        else postPending(false);
    }

    /**
     * Rebuilds the request with the given session's id and checks it against the OperationRequest
     * contract. An install with an empty parameters object is checked as a status request, on a
     * copy, so the saved value is left unchanged.
     */
    private static void validatePending(AuthSession session, JSONObject value, Contracts contracts) {
        JSONObject body = body(session, value);
        if ("install".equals(body.optString("action"))
                && body.optJSONObject("parameters") != null
                && body.optJSONObject("parameters").length() == 0) {
            body = WireJson.parse(body.toString());
            try { body.put("action", "status"); } catch (JSONException exception) { throw new IllegalStateException(exception); }
        }
        contracts.http("OperationRequest", body);
    }

    private void validatePending(AuthSession authenticated, JSONObject value) {
        validatePending(authenticated, value, contracts);
    }

    /**
     * Checks the current operation first, then pages back through history. At most 100 pages of
     * 50, about 5000 entries, are read before HISTORY_LIMIT. Every entry must pass the Operation
     * contract and carry the session's VIN.
     */
    private void recoverInstall() {
        String requestId = pending.optString("client_request_id");
        perform(authenticated -> {
            JSONObject current = api.call(authenticated, "GET", "/operations/current", null).optJSONObject("operation");
            if (current != null && requestId.equals(current.optString("client_request_id"))) return current;
            String before = ""; Set<String> cursors = new HashSet<>();
            for (int pages = 0; pages < 100; pages++) {
                JSONObject page = api.call(authenticated, "GET", "/operations?limit=50" + before, null);
                JSONArray values = page.optJSONArray("operations");
                if (values == null) throw WireJson.fault("PROTOCOL_ERROR");
                for (int i = 0; i < values.length(); i++) {
                    JSONObject candidate = values.optJSONObject(i);
                    contracts.http("Operation", candidate);
                    if (!authenticated.vin.equals(candidate.optString("vin"))) throw WireJson.fault("VIN_MISMATCH");
                    if (requestId.equals(candidate.optString("client_request_id"))) return candidate;
                }
                if (page.isNull("next_before")) return null;
                String cursor = WireJson.id(page, "next_before");
                // A repeated cursor would loop forever, so it is reported as a protocol error.
                if (!cursors.add(cursor)) throw WireJson.fault("PROTOCOL_ERROR");
                before = "&before=" + cursor;
            }
            throw new AuthException("HISTORY_LIMIT", "Запрос не найден в доступной части истории. Установка не отправляется повторно.");
        }, found -> {
            if (found != null) { select(found); message = "Операция найдена в истории сервера."; refresh(); }
            else notice("REQUEST_NOT_FOUND: Сервер пока не подтвердил запрос. Установка повторно не отправлена. "
                    + "Можно уточнить состояние ещё раз.");
        });
    }

    /**
     * session_id always comes from the given session, not from the saved value. The other fields
     * are copied from the saved value.
     */
    private static JSONObject body(AuthSession authenticated, JSONObject value) {
        return WireJson.obj("session_id", authenticated.sessionId, "client_request_id", value.optString("client_request_id"),
                "action", value.optString("action"), "profile_revision", value.optLong("profile_revision"),
                "parameters", value.optJSONObject("parameters"));
    }

    /**
     * The body is checked before sending, and a contract failure throws to the caller. Bridge
     * revision, session and request id are captured to detect changes while the POST is in flight.
     */
    private void postPending(boolean created) {
        JSONObject body = body(session, pending); contracts.http("OperationRequest", body);
        long startedBridgeRevision = bridgeRevision;
        AuthSession sentSession = session;
        String sentRequestId = pending.optString("client_request_id");
        perform(authenticated -> {
            try {
                return api.call(authenticated, "POST", "/operations", body);
            } catch (AuthException rejected) {
                // These install rejections mean the request can never succeed as saved, so pending
                // is cleared. The clear happens in a posted callback and only if the session and
                // saved request id are unchanged. The error is still rethrown so perform reports
                // it.
                if ("install".equals(body.optString("action"))
                        && Arrays.asList(
                                "MOBILE_OPERATOR_REQUIRED", "MOBILE_PROFILE_INVALID",
                                "MOBILE_APN_INVALID", "APN_CATALOG_REVISION_REQUIRED",
                                "INVALID_PARAMETERS", "APN_CATALOG_REVISION_MISMATCH",
                                "MOBILE_CATALOG_UNAVAILABLE", "ACTION_NOT_PERMITTED")
                                .contains(rejected.code)) {
                    ui.post(() -> {
                        if (session != sentSession || pending == null
                                || !sentRequestId.equals(pending.optString("client_request_id")))
                            return;
                        store.put(scope + "pending", ""); pending = null;
                        if (rejected.code.equals("APN_CATALOG_REVISION_MISMATCH")) {
                            mobileCatalog = null; store.put(scope + "mobile_draft", "");
                        }
                    });
                }
                throw rejected;
            }
        }, result -> {
        validateOperation(result);
        // A retried request whose operation is already finished does not become the current
        // operation.
        if (created || !OperationState.terminal(result))
            currentOperationId = result.optString("operation_id");
        // Only an operation first sent over the unchanged, ready bridge counts as live.
        if (created && startedBridgeRevision == bridgeRevision && bridgeReady)
            liveOperationId = result.optString("operation_id");
        message = "Операция принята сервером.";
        select(result); resolvePending(result); refresh();
        });
    }

    /**
     * Clears only the local record. Nothing is sent to the server.
     */
    void forgetPending() {
        if (busy || pending == null) return;
        pending = null; store.put(scope + "pending", "");
        message = "Повтор запроса отменён локально. Состояние ранее принятой операции смотрите в истории.";
        changed();
    }

    /**
     * Only an unfinished operation can be cancelled, and the reply replaces the selection.
     */
    void cancel() {
        if (!authenticated() || busy || operation == null || OperationState.terminal(operation)) return;
        String id = WireJson.id(operation, "operation_id");
        perform(authenticated -> api.call(authenticated, "POST", "/operations/" + id + "/cancel", new JSONObject()), result -> {
            message = "Остановка запрошена. Уже записанные байты не откатываются.";
            select(result); refresh();
        });
    }

    /**
     * Switching away from an unfinished operation is refused. Events are reset only when the id
     * changes, so reselecting the same operation keeps what was collected.
     */
    void select(JSONObject value) {
        validateOperation(value);
        String id = value.optString("operation_id");
        if (activeOperation() && !id.equals(operation.optString("operation_id"))) {
            notice("Дождитесь завершения текущей операции перед выбором истории."); return;
        }
        if (events == null || !id.equals(events.operationId)) events = new OperationState.Events(id);
        if (!OperationState.terminal(value)) currentOperationId = id;
        // For example, a terminal operation whose id equals currentOperationId is not marked as
        // from history, while an older terminal one is.
        operationFromHistory = OperationState.terminal(value)
                && !id.equals(currentOperationId);
        // remember updates the history copy, and the saved selected id lets bootstrap reselect it
        // later.
        operation = value; observeTimezone(); remember(value);
        store.put(scope + "selected", id);
        resolvePending(value); showOperationDenial(true); changed();
    }

    String operationReport() { return OperationState.report(operation, operationFromHistory); }

    /**
     * A result counts as live only for the operation this client created over a ready bridge owned
     * by the current session, with no pending request, and with the profile model equal to the
     * operation's model.
     */
    boolean liveResult() {
        return operation != null && !operationFromHistory && pending == null && bridgeReady
                && session != null && session.sessionId.equals(bridgeSession)
                && operation.optString("operation_id").equals(liveOperationId)
                && profile != null
                && profile.optString("model_id").equals(operation.optString("model_id"));
    }

    /**
     * The live flag uses the same bridge and operation checks as liveResult. A verified result
     * carrying a profile is applied through applyProfile's revision rule.
     */
    private void observeTimezone() {
        if (operation == null) return;
        timezone.observe(operation, events, bridgeReady && session != null
                && session.sessionId.equals(bridgeSession)
                && operation.optString("operation_id").equals(liveOperationId));
        JSONObject result = operation.optJSONObject("result");
        if (TimezoneState.verified(operation) && result.optJSONObject("profile") != null)
            applyProfile(result.optJSONObject("profile"));
    }

    /**
     * Looks for an ACTION_NOT_PERMITTED entry in result.errors, then falls back to error_code with
     * result.summary. manual true always sets the message; false sets it only the first time for
     * this operation. Capabilities reload once per denied operation id.
     */
    private void showOperationDenial(boolean manual) {
        if (operation == null
                || operationFromHistory) return;
        JSONObject result = operation.optJSONObject("result");
        JSONArray errors = result == null ? null : result.optJSONArray("errors");
        String text = null;
        if (errors != null) for (int i = 0; i < errors.length(); i++) {
            JSONObject item = errors.optJSONObject(i);
            if (item != null && "ACTION_NOT_PERMITTED".equals(item.optString("code"))) {
                text = item.optString("message"); break;
            }
        }
        if (text == null && "ACTION_NOT_PERMITTED".equals(operation.optString("error_code")))
            text = result == null ? "Действие не разрешено сервером."
                    : result.optString("summary");
        if (text == null) return;
        String id = operation.optString("operation_id");
        if (manual || !id.equals(deniedOperation))
            message = "ACTION_NOT_PERMITTED: " + text;
        if (!id.equals(deniedOperation)) {
            deniedOperation = id; refreshCapabilities();
        }
    }

    /**
     * Matches on client_request_id and returns the first matching entry, or null.
     */
    private JSONObject findPending(JSONArray values) {
        if (pending == null) return null;
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && pending.optString("client_request_id").equals(value.optString("client_request_id"))) return value;
        }
        return null;
    }

    /**
     * For install, an operation with the same request id but a different action, revision or
     * parameters throws REQUEST_CONFLICT and keeps pending. Other matches clear pending in memory
     * and in the store.
     */
    private void resolvePending(JSONObject value) {
        if (pending != null && pending.optString("client_request_id").equals(value.optString("client_request_id"))) {
            if ("install".equals(pending.optString("action"))
                    && (!pending.optString("action").equals(value.optString("action"))
                    || pending.optLong("profile_revision") != value
                    .optLong("profile_revision")
                    || !Contracts.same(pending.optJSONObject("parameters"),
                    value.optJSONObject("parameters"))))
                throw WireJson.fault("REQUEST_CONFLICT");
            pending = null; store.put(scope + "pending", "");
        }
    }

    /**
     * Also rejects every operation when no session exists, since there is no VIN to compare.
     */
    private void validateOperation(JSONObject value) {
        contracts.http("Operation", value);
        if (session == null || !session.vin.equals(value.optString("vin"))) throw WireJson.fault("VIN_MISMATCH");
    }

    /**
     * next_before must be present but may be null, and null ends paging. Every entry is validated
     * before the list is replaced. Only the last 200 entries are kept: for example, 180 held plus
     * 50 appended gives 230, and indices 30 to 229 remain.
     */
    private void setHistory(JSONObject value, boolean append) {
        JSONArray values = value.optJSONArray("operations");
        if (values == null || !value.has("next_before")) throw WireJson.fault("PROTOCOL_ERROR");
        JSONArray merged = append ? history : new JSONArray();
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i); validateOperation(item); merged.put(item);
        }
        history = merged; nextBefore = value.isNull("next_before") ? null : WireJson.id(value, "next_before");
        if (history.length() > 200) {
            JSONArray bounded = new JSONArray();
            for (int i = history.length() - 200; i < history.length(); i++) bounded.put(history.opt(i));
            history = bounded;
        }
    }

    void reload() { bootstrap(); }

    /**
     * An existing entry with the same id is replaced in place. A new one goes first, followed by
     * at most 199 others, so 200 held plus one new leaves 200.
     */
    private void remember(JSONObject value) {
        JSONArray updated = new JSONArray(); boolean replaced = false;
        for (int i = 0; i < history.length(); i++) {
            JSONObject old = history.optJSONObject(i);
            if (old.optString("operation_id").equals(value.optString("operation_id"))) { updated.put(value); replaced = true; }
            else updated.put(old);
        }
        if (!replaced) {
            JSONArray bounded = new JSONArray().put(value);
            for (int i = 0; i < Math.min(updated.length(), 199); i++) bounded.put(updated.opt(i));
            updated = bounded;
        }
        history = updated;
    }

    /**
     * After appending, the saved pending request's operation is selected if the new page contains
     * it.
     */
    void moreHistory() {
        if (nextBefore == null || busy) return; String before = nextBefore;
        perform(authenticated -> api.call(authenticated, "GET", "/operations?limit=50&before=" + before, null), result -> {
            setHistory(result, true); JSONObject found = findPending(history); if (found != null) select(found);
        });
    }

    /**
     * Reads start from a copy of the current events with its pending buffer cleared. The live
     * events object is only replaced in the posted callback.
     */
    void refresh() {
        if (!authenticated() || busy || refreshing || operation == null) return;
        refreshing = true; int capturedEpoch = epoch; AuthSession capturedSession = session;
        final String operationId = WireJson.id(operation, "operation_id");
        final OperationState.Events collected = new OperationState.Events(events);
        collected.pending.clear();
        worker.execute(() -> {
            if (capturedEpoch != epoch || session != capturedSession) return;
            try {
                // Up to 101 pages of at most 100 events are read before EVENT_LIMIT_REACHED.
                for (int pages = 0; pages <= 100; pages++) {
                    JSONObject page = api.call(capturedSession, "GET", "/operations/" + operationId
                            + "/events?after_event_id=" + collected.cursor + "&limit=100", null);
                    JSONArray values = page.optJSONArray("events");
                    if (values == null || values.length() > 100) throw WireJson.fault("PROTOCOL_ERROR");
                    long previous = collected.cursor;
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject event = values.optJSONObject(i); contracts.http("Event", event);
                        collected.accept(event);
                    }
                    // After a page is accepted, next_after_event_id must equal the cursor. For
                    // example, after events through 250 the server must report 250.
                    if (page.optLong("next_after_event_id", -1) != collected.cursor) throw WireJson.fault("EVENT_GAP");
                    // An empty page means the events are caught up, so the operation itself is
                    // read to finish the refresh.
                    if (values.length() == 0) {
                        JSONObject state = api.call(capturedSession, "GET", "/operations/" + operationId, null);
                        contracts.http("Operation", state);
                        if (!operationId.equals(state.optString("operation_id")))
                            throw WireJson.fault("OPERATION_MISMATCH");
                        ui.post(() -> {
                            if (capturedEpoch != epoch || session != capturedSession) return; refreshing = false;
                            if (operation == null || !operationId.equals(operation.optString("operation_id"))) return;
                            try {
                                validateOperation(state);
                                if (events != null) {
                                    // Events that arrived through liveEvent while the pages were
                                    // read are fed into the new copy, so they are not lost when it
                                    // replaces events.
                                    for (JSONObject recent : events.recent) collected.accept(recent);
                                    for (JSONObject overflow : events.pending.values()) collected.accept(overflow);
                                }
                                events = collected; operation = state; observeTimezone();
                                remember(state);
                                resolvePending(state); showOperationDenial(false); changed();
                            }
                            catch (WireJson.Fault invalid) { error(invalid.code,
                                    "Некорректный ответ операции."); }
                        });
                        return;
                    }
                    // A non-empty page that does not advance the cursor, or leaves a gap, is
                    // treated as missing events.
                    if (collected.cursor <= previous || collected.gap()) throw WireJson.fault("EVENT_GAP");
                }
                throw new AuthException("EVENT_LIMIT_REACHED",
                        "История событий превышает лимит клиента.");
            } catch (AuthException error) {
                ui.post(() -> { if (capturedEpoch != epoch || session != capturedSession) return; refreshing = false; error(error.code, error.getMessage()); });
            } catch (RuntimeException invalid) {
                ui.post(() -> { if (capturedEpoch != epoch || session != capturedSession) return; refreshing = false;
                    error("INVALID_RESPONSE",
                            "Не удалось восстановить события. Успех не подтверждён."); });
            }
        });
    }

    /**
     * Events for other operations are ignored. An accepted event is still confirmed over HTTP, and
     * an invalid one triggers the same HTTP recovery.
     */
    void liveEvent(JSONObject value) {
        if (events != null && events.operationId.equals(value.optString("operation_id"))) {
            try {
                contracts.http("Event", value); events.accept(value); observeTimezone();
                changed();
                refresh(); // confirm the live event over HTTP
            } catch (WireJson.Fault invalid) { message = "Неверное событие; состояние восстанавливается через HTTP."; refresh(); changed(); }
        }
    }

    /**
     * The revision moves when activity changes, when ready goes from true to false, or when the
     * owning session changes. Loss of readiness or an ownership change also drops the live
     * operation. An inactive bridge triggers a refresh.
     */
    void bridge(String state, boolean active, boolean ready, String sessionId) {
        if (bridgeActive != active || bridgeReady && !ready || !sessionId.equals(bridgeSession))
            bridgeRevision++;
        if (!ready || !sessionId.equals(bridgeSession)) {
            timezone.invalidate(); liveOperationId = null;
        }
        bridgeState = state; bridgeActive = active; bridgeReady = ready;
        bridgeSession = sessionId;
        if (!active) refresh(); changed();
    }

    /**
     * Refreshes while an operation is unfinished or events have a gap, then reschedules itself.
     */
    private final Runnable poll = () -> { if (activeOperation()
            || events != null && events.gap()) refresh(); schedule(); };
    /**
     * Removing before adding keeps at most one poll queued. With no session the loop stops.
     */
    private void schedule() { ui.remove(poll); if (session != null) ui.later(poll, 2_000); }

    private <T> void perform(Work<T> work, Done<T> done) {
        perform(work, done, true, true);
    }

    /**
     * clearMessage keeps the current message when false. refreshCapabilitiesOnDenial false stops
     * an ACTION_NOT_PERMITTED reply from starting another capabilities load.
     */
    private <T> void perform(Work<T> work, Done<T> done, boolean clearMessage,
                             boolean refreshCapabilitiesOnDenial) {
        if (!authenticated() || busy) return; busy = true; if (clearMessage) message = ""; changed();
        int capturedEpoch = epoch; AuthSession capturedSession = session;
        // Only the read that was loading when this task started is finished with the task's
        // outcome.
        CapabilitiesRead overlappingCapabilities = capabilitiesRead != null
                && capabilitiesRead.state == CapabilitiesState.LOADING ? capabilitiesRead : null;
        worker.execute(() -> {
            if (capturedEpoch != epoch || session != capturedSession) return;
            try {
                T result = work.run(capturedSession);
                ui.post(() -> {
                    if (capturedEpoch != epoch || session != capturedSession) return; busy = false;
                    // If the session expired while the task ran, the result is dropped and only
                    // listeners are told.
                    if (!authenticated()) { changed(); return; }
                    finishCapabilities(overlappingCapabilities, "INVALID_RESPONSE",
                            "Сервер вернул несовместимые данные.");
                    try { done.accept(result); changed(); }
                    catch (RuntimeException invalid) { error("INVALID_RESPONSE",
                            "Сервер вернул несовместимые данные.",
                            refreshCapabilitiesOnDenial); }
                    drainCapabilities();
                });
            } catch (AuthException error) {
                ui.post(() -> { if (capturedEpoch != epoch || session != capturedSession) return; busy = false;
                    finishCapabilities(overlappingCapabilities, error.code, error.getMessage());
                    // When the overlapping read already recorded its own error, no further
                    // capabilities load is started for a denial.
                    error(error.code, error.getMessage(),
                            refreshCapabilitiesOnDenial && (overlappingCapabilities == null
                                    || overlappingCapabilities.errorCode.isEmpty()));
                    drainCapabilities(); });
            } catch (RuntimeException invalid) {
                ui.post(() -> {
                    if (capturedEpoch != epoch || session != capturedSession) return; busy = false;
                    finishCapabilities(overlappingCapabilities, "INVALID_RESPONSE",
                            "Сервер вернул несовместимые данные.");
                    error("INVALID_RESPONSE",
                            "Сервер вернул несовместимые данные.",
                            refreshCapabilitiesOnDenial);
                    drainCapabilities();
                });
            }
        });
    }

    private void error(String code, String text) {
        error(code, text, true);
    }

    /**
     * If refresh on denial is off and a denial is already shown, the new error is appended. For
     * example, "ACTION_NOT_PERMITTED: x" followed by HTTP_500 "y" keeps x, then adds a line ending
     * "HTTP_500: y".
     */
    private void error(String code, String text, boolean refreshCapabilitiesOnDenial) {
        message = (!refreshCapabilitiesOnDenial
                && message.startsWith("ACTION_NOT_PERMITTED:")
                ? message + "\nНе удалось обновить права: " : "") + code + ": " + text;
        if (code.equals("SESSION_EXPIRED") || code.equals("SESSION_REVOKED")) {
            // An expired or revoked session goes to invalidSession when set, and otherwise
            // deactivates this controller directly.
            if (invalidSession != null) invalidSession.invalid(message); else inactive(message);
            return;
        }
        // The profile is reread; that perform notifies listeners itself.
        if (code.equals("PROFILE_CHANGED")) { reloadProfile(); return; }
        if (code.equals("VEHICLE_BUSY")) message = "Автомобиль занят. Дождитесь завершения текущей операции; запрос не повторяется автоматически.";
        changed();
        if (refreshCapabilitiesOnDenial && code.equals("ACTION_NOT_PERMITTED"))
            refreshCapabilities();
    }

    private void changed() { if (listener != null) listener.changed(); }
}
