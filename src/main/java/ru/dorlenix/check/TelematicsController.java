/*
 * Runs a vehicle telematics screen. While the app is in the foreground with the telematics tab
 * selected, it polls a gateway for readings and capabilities, keeps a cached snapshot in a store,
 * and submits remote commands. A submitted command becomes a persisted pending attempt, which is
 * looked up until it can be archived into a history of at most ten rows. Unfinished history rows
 * are then re-checked one at a time. One scheduled tick picks whichever of read, command lookup or
 * history lookup is due first. The loading flag allows one request at a time, and the generation
 * counter discards replies that arrive after a cancel or a newer request. A session must be set
 * before the other calls do anything, and a command is sent only through a Confirmation obtained
 * from confirmation().
 */
package ru.dorlenix.check;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods read and write unsynchronized fields, so calls and gateway callbacks are expected on
 * one thread, the same one the scheduler runs tick and pulse on.
 */
final class TelematicsController {
    /**
     * Only TELEMATICS makes the controller visible and lets polling run; switching to UNLOCK stops
     * all requests.
     */
    enum Tab { UNLOCK, TELEMATICS }
    /**
     * telematicsChanged is called after every state change through changed(); telematicsNotice
     * receives the feedback() text when an attempt is archived, and does nothing unless
     * overridden.
     */
    interface Listener {
        void telematicsChanged();
        default void telematicsNotice(String message) {}
    }
    /**
     * Captures the session, control and action that passed canSubmit, so submit can refuse the
     * confirmation if any of them no longer matches current state; used makes each confirmation
     * single-use.
     */
    static final class Confirmation {
        final AuthSession session;
        final TelematicsState.Control control;
        final String action;
        private boolean used;
        Confirmation(AuthSession session, TelematicsState.Control control, String action) {
            this.session = session;
            this.control = control;
            this.action = action;
        }
    }

    /**
     * In milliseconds: full reads that also fetch capabilities recur every 15 s, snapshot-only
     * reads every 5 s, and the 15 s value also spaces slow command and history lookups.
     */
    private static final long FULL_INTERVAL = 15_000, SNAPSHOT_INTERVAL = 5_000;
    private final TelematicsGateway gateway;
    private final TelematicsGateway.Scheduler scheduler;
    private final TelematicsCommand.Store store;
    private final TelematicsProtocol protocol;
    private Listener listener;
    private final TelematicsTime serverClock = new TelematicsTime();
    private AuthSession session;
    /**
     * loading blocks a second request while one is in flight; terminal is set by a 401 and halts
     * scheduling until the session changes; needCapsAfterCommand forces the next read to be full.
     */
    private boolean foreground, loading, submitting, terminal, readGranted, needCapsAfterCommand, expiryRequested, expiryLookupDone, commandChecked;
    private boolean connectionCurrent;
    /**
     * Long.MAX_VALUE marks a lookup that is not scheduled, and nextFullAt of 0 makes the next poll
     * a full read; times are scheduler monotonic milliseconds.
     */
    private long generation, nextFullAt, nextReadAt, nextCommandAt = Long.MAX_VALUE, nextHistoryAt = Long.MAX_VALUE, blockDue = Long.MAX_VALUE;
    /**
     * Index where historyPoll resumes its search, so unfinished history rows are looked up in
     * rotation instead of the first one being looked up each time.
     */
    private int historyCursor;
    /**
     * Monotonic time the shown snapshot arrived; elapsed() measures observation ages from it.
     */
    private long receivedAt;
    /**
     * Last persisted or received snapshot; it becomes the shown snapshot only after a read
     * confirms access.
     */
    private TelematicsState.Snapshot cached = TelematicsState.Snapshot.unavailable();
    TelematicsState.Snapshot snapshot = TelematicsState.Snapshot.unavailable();
    TelematicsState.Capabilities capabilities;
    TelematicsGateway.Reading last;
    TelematicsCommand.Pending pending;
    TelematicsCommand.Result command;
    JSONArray history = new JSONArray();
    /**
     * An empty string means no error; a non-empty localControlProgress blocks actions in
     * actionReason and replaces the overlay text.
     */
    String commandError = "", storageError = "", cacheError = "", localControlProgress = "";
    Tab tab = Tab.UNLOCK;
    /**
     * Kept as fields because a method reference creates a new object on each evaluation, and
     * scheduler.remove needs the same Runnable instance that was passed to later.
     */
    final Runnable tick = this::poll, pulse = this::pulse;

    TelematicsController(TelematicsGateway gateway, TelematicsGateway.Scheduler scheduler,
                         TelematicsCommand.Store store, TelematicsProtocol protocol) {
        this.gateway = gateway;
        this.scheduler = scheduler;
        this.store = store;
        this.protocol = protocol;
    }

    /**
     * Notifies at once so a newly attached listener renders the current state; detach ignores a
     * listener that is not the current one.
     */
    void attach(Listener value) { listener = value; changed(); }
    void detach(Listener value) { if (listener == value) listener = null; }

    /**
     * Setting the same session object again does nothing; any other value cancels requests and
     * resets all per-session state before restoring what the store holds for the new origin and
     * vin.
     */
    void session(AuthSession value) {
        if (this.session == value) return;
        // The persisted cache is wiped only on sign-out, going from a session to null; switching
        // between two sessions keeps the old one's cache on disk.
        if (this.session != null && value == null) clearCache();
        stop();
        localControlProgress = "";
        session = value;
        snapshot = TelematicsState.Snapshot.unavailable();
        cached = TelematicsState.Snapshot.unavailable();
        capabilities = null;
        last = null;
        terminal = readGranted = false;
        nextReadAt = 0L;
        nextCommandAt = Long.MAX_VALUE;
        nextHistoryAt = Long.MAX_VALUE;
        blockDue = Long.MAX_VALUE;
        expiryRequested = expiryLookupDone = commandChecked = needCapsAfterCommand = false;
        pending = null;
        command = null;
        history = new JSONArray();
        commandError = "";
        storageError = "";
        cacheError = "";
        tab = Tab.UNLOCK;
        serverClock.clear();
        // Restoration reads the pending request, its result and history. Each history row is
        // parsed and its result validated through protocol.command, so any malformed row throws.
        // The catch then drops history and sets storageError, which blocks every new action.
        if (value != null) {
            String origin = origin();
            try {
                pending = store.load(origin, value.vin);
                JSONArray saved = store.history(origin, value.vin);
                // Null or more than ten rows is treated as corrupt, matching the ten-row cap
                // archiveCurrent keeps.
                if (saved == null || saved.length() > 10) throw new IllegalArgumentException();
                // A deep copy, so in-place row edits in updateHistory never alias the array the
                // store returned.
                history = copyArray(saved);
                for (int i = 0; i < history.length(); i++) {
                    JSONObject row = history.getJSONObject(i);
                    TelematicsCommand.Pending old = TelematicsCommand.Pending.parse(row.getJSONObject("request").toString(), origin, value.vin);
                    if (row.optJSONObject("result") != null) protocol.command(row.optJSONObject("result"), old);
                }
                if (pending != null) {
                    JSONObject result = store.result(origin, value.vin);
                    if (result != null) command = protocol.command(result, pending);
                    // A restored pending attempt is looked up on the first poll, because its
                    // outcome may have changed while the app was closed.
                    nextCommandAt = 0L;
                }
                nextHistoryAt = 0L;
            } catch (Exception ex) {
                history = new JSONArray();
                storageError = "Не удалось прочитать историю запросов; новое действие заблокировано.";
            }
            // The cache is read in its own try, so a corrupt cache shows a message but does not
            // block commands the way a history failure does.
            try {
                JSONObject saved = store.cache(origin, value.vin);
                if (saved != null) cached = protocol.cachedSnapshot(saved, value.vin);
            } catch (RuntimeException ignored) {
                cacheError = "Локальный кэш не удалось прочитать.";
            }
        }
        changed();
    }
    /**
     * Requires a non-null session; every caller runs only while one is set.
     */
    private String origin() { return session.apiOrigin(); }

    /**
     * Leaving the foreground stops polling; returning notifies, reschedules and restarts the
     * one-second pulse.
     */
    void foreground(boolean value) {
        if (foreground == value) return;
        foreground = value;
        if (!value) stop();
        else { changed(); schedule(); pulse(); }
    }
    /**
     * Without a session the tab cannot change; schedule() returns early for UNLOCK because
     * visible() is false.
     */
    void select(Tab value) {
        if (session == null || tab == value) return;
        tab = value;
        if (value == Tab.UNLOCK) stop();
        changed(); schedule();
        if (value == Tab.TELEMATICS) pulse();
    }
    private boolean visible() { return foreground && session != null && tab == Tab.TELEMATICS; }
    /**
     * Resetting nextFullAt and connectionCurrent makes the next visible poll start with a full
     * read, and actions wait until that read confirms the connection.
     */
    private void stop() { cancelPolling(); nextFullAt = 0; nextReadAt = 0; connectionCurrent = false;
        // A pending attempt is looked up again immediately after restart, and its lookup and
        // expiry flags are cleared so archiving waits for a fresh answer.
        if (pending != null) { nextCommandAt = 0; commandChecked = expiryLookupDone = false; } }
    private void cancelPolling() {
        // Incrementing generation makes any reply to a request already in flight fail its owner
        // check, and clearing loading lets the next request start at once.
        scheduler.remove(tick); scheduler.remove(pulse); generation++; gateway.cancel();
        loading = submitting = false;
    }
    /**
     * Keeps at most one tick queued, timed to the earliest due task. Example: nextReadAt five
     * seconds ahead and nextCommandAt one second ahead gives a delay of 1000 ms; a time already
     * past is clamped to 0.
     */
    private void schedule() {
        scheduler.remove(tick);
        if (!visible() || loading || terminal) return;
        // History lookups are considered only with no pending attempt, and command lookups only
        // with one.
        long next = Math.min(nextReadAt, pending == null ? nextHistoryAt : nextCommandAt);
        scheduler.later(tick, Math.max(0, next - scheduler.monotonicMs()));
    }
    /**
     * Refreshes the UI every second while a blocked command counts down. Once blockDue passes, it
     * requests one expiry lookup and a full read, and expiryRequested then stops both the repeat
     * and further triggers.
     */
    private void pulse() {
        scheduler.remove(pulse);
        if (!visible()) return;
        if (pending != null && command != null && command.blocked && blockDue != Long.MAX_VALUE
                && scheduler.monotonicMs() >= blockDue && !expiryRequested) {
            expiryRequested = true; commandChecked = false; needCapsAfterCommand = true;
            nextCommandAt = 0; nextReadAt = 0; schedule();
        }
        changed();
        if (pending != null && command != null && command.blocked && !expiryRequested)
            scheduler.later(pulse, 1_000);
    }
    /**
     * Priority order: a full read after restart, then a due command lookup that is not later than
     * the next read (ties go to the command), then a history lookup strictly earlier than the
     * read, otherwise a read.
     */
    private void poll() {
        if (!visible() || loading || terminal) return;
        long now = scheduler.monotonicMs();
        if (nextFullAt == 0) { read(); return; }
        if (pending != null && nextCommandAt <= now && nextCommandAt <= nextReadAt) {
            commandRequest(false, pending, -1); return;
        }
        if (pending == null && nextHistoryAt <= now && nextHistoryAt < nextReadAt) { historyPoll(); return; }
        read();
    }

    private void read() {
        long start = scheduler.monotonicMs();
        // A read is full when the periodic time has come, after a command, without confirmed
        // access, or when capabilities are missing or unavailable, because only full reads refresh
        // capabilities.
        boolean periodicFull = start >= nextFullAt;
        boolean full = periodicFull || needCapsAfterCommand || !readGranted
                || capabilities == null || !capabilities.available;
        if (periodicFull) nextFullAt = start + FULL_INTERVAL;
        // owner and owningSession are captured so the callback can tell whether it still belongs
        // to the current request and session.
        loading = true; long owner = ++generation; AuthSession owningSession = session; changed();
        gateway.read(owningSession, full, value -> {
            if (owner != generation || session != owningSession || !visible()) return;
            loading = false; last = value;
            serverClock.sample(value.serverNow, scheduler.monotonicMs());
            // Access is denied by a 403, an ACTION_NOT_PERMITTED code, or capabilities that report
            // the user as unauthorized.
            boolean denied = value.httpStatus == 403 || value.code.equals("ACTION_NOT_PERMITTED")
                    || value.capabilities != null && !value.capabilities.authorized;
            terminal = value.httpStatus == 401;
            if (value.capabilities != null) {
                capabilities = value.capabilities;
                readGranted = capabilities.authorized && !denied && !terminal;
                // The cached snapshot is shown only once the server confirms authorization, and
                // only if no live data is shown yet.
                if (readGranted && !snapshot.hasData() && cached.hasData()) {
                    snapshot = cached;
                    receivedAt = scheduler.monotonicMs();
                }
            }
            // Denial or an invalid session removes both the shown and the stored snapshot, so no
            // readings remain visible without access.
            if (denied || terminal) { readGranted = false; clearCache(); }
            if (value.snapshot != null && readGranted) {
                serverClock.sample(TelematicsTime.parse(value.snapshot.serverTime), scheduler.monotonicMs());
                // Merges with the previous snapshot using the seconds since its receipt, measured
                // before receivedAt is reset on the next line.
                snapshot = value.snapshot.merge(snapshot, elapsed());
                receivedAt = scheduler.monotonicMs();
                cached = snapshot;
                try { store.cache(origin(), owningSession.vin, snapshot.json); cacheError = ""; }
                catch (RuntimeException ignored) { cacheError = "Не удалось сохранить показания на телефоне."; }
            }
            connectionCurrent = !value.error() && readGranted;
            // Only a successful full read carries capabilities. The pending attempt is archived
            // when a lookup or expiry lookup has completed, the server reports the vehicle free,
            // and the command is either not blocked or past its block deadline.
            if (value.capabilities != null && !value.error()) {
                boolean closed = pending != null && (commandChecked || expiryLookupDone)
                        && capabilities.free() && (command == null || !command.blocked
                        || blockDue != Long.MAX_VALUE && scheduler.monotonicMs() >= blockDue);
                needCapsAfterCommand = false;
                if (closed) archiveCurrent();
            }
            long now = scheduler.monotonicMs();
            // Moves nextFullAt forward by whole intervals past now. Example: nextFullAt 15000 and
            // now 31000 gives 16000/15000 + 1 = 2 intervals, so the new value is 45000.
            if (full && now >= nextFullAt) nextFullAt += ((now - nextFullAt) / FULL_INTERVAL + 1) * FULL_INTERVAL;
            // Aligns the next read to the request start in 5 s steps beyond now. Example: start
            // 1000 and now 1300 give 6000; now 7200 gives 11000.
            nextReadAt = start + ((now - start) / SNAPSHOT_INTERVAL + 1) * SNAPSHOT_INTERVAL;
            // Without access or service availability, only full reads are made, so the next read
            // waits for nextFullAt.
            if (!readGranted || !capabilities.available) nextReadAt = nextFullAt;
            // A snapshot read is never scheduled after a full read that is still ahead.
            if (nextFullAt > now) nextReadAt = Math.min(nextReadAt, nextFullAt);
            updateDeadline(); changed(); schedule(); pulse();
        });
    }
    /**
     * Passing null to store.cache deletes the persisted copy; if that fails the message says
     * access to it is closed.
     */
    private void clearCache() {
        snapshot = TelematicsState.Snapshot.unavailable();
        cached = TelematicsState.Snapshot.unavailable();
        if (session != null) try { store.cache(origin(), session.vin, null); }
            catch (RuntimeException ignored) { cacheError = "Не удалось удалить кэш; доступ к нему закрыт."; }
    }

    /**
     * Converts the command's server-side block end into a monotonic deadline. remaining is capped
     * at 60 000 ms, and blockDue only ever decreases. Example: until minus serverNow of 90 000
     * gives now + 60 000. A negative serverNow means the server clock is not yet known, and
     * nothing is set.
     */
    private void updateDeadline() {
        if (pending == null || command == null || !command.blocked) return;
        long now = scheduler.monotonicMs(), serverNow = serverClock.now(now);
        if (serverNow < 0) return;
        long remaining = Math.max(0, Math.min(60_000, command.until - serverNow));
        blockDue = Math.min(blockDue, now + remaining);
    }
    /**
     * Returns -1 while no deadline is known and rounds up otherwise. Example: 1001 ms left gives 2
     * s, and a passed deadline gives 0.
     */
    long blockSeconds() {
        return blockDue == Long.MAX_VALUE ? -1 : Math.max(0,
                (blockDue - scheduler.monotonicMs() + 999) / 1_000);
    }

    /**
     * Seconds since the shown snapshot arrived; receivedAt starts at 0, so before any snapshot
     * this is the time since the monotonic origin.
     */
    double elapsed() { return Math.max(0, scheduler.monotonicMs() - receivedAt) / 1_000.0; }
    AuthSession scope() { return session; }
    /**
     * True after any read that failed or did not grant access; false before the first reply.
     */
    boolean error() { return last != null && (last.error() || !readGranted); }
    // A reported value counts only when it is the same fresh sample of the current registration as the shown one.
    private boolean currentSample(TelematicsState.Observation shown, TelematicsState.Observation reported) {
        if (!reported.controlReason(elapsed()).isEmpty() || snapshot.registrationId == null
                || shown.local || !shown.displayable()) return false;
        return snapshot.registrationId.equals(reported.sample.optJSONObject("context").optString("registration_id"))
                && snapshot.registrationId.equals(reported.attempt.optJSONObject("context").optString("registration_id"))
                && shown.age(elapsed()) != TelematicsState.Age.STALE
                && reported.age(elapsed()) != TelematicsState.Age.STALE && shown.value.equals(reported.value)
                && shown.sample.optLong("sample_seq") == reported.sample.optLong("sample_seq");
    }
    /**
     * Accepts a server cache value as usable only when its receive age plus the seconds since the
     * poll stays under STALE_SECONDS, and the shown value's receive age does too when it is known.
     */
    private boolean freshVnsCache(TelematicsState.Observation shown, TelematicsState.Observation reported) {
        double sincePoll = elapsed();
        return "cached".equals(reported.quality) && "vns_cache".equals(reported.source) && reported.receiveAge != null
                && reported.receiveAge + sincePoll < TelematicsState.STALE_SECONDS
                && (shown.receiveAge == null || shown.receiveAge + sincePoll < TelematicsState.STALE_SECONDS);
    }
    /**
     * Returns the shown value as text only when the reported one has observed quality (or fresh
     * cache quality) and is the same current sample; an empty result matches none of the states
     * callers compare against.
     */
    private String usable(TelematicsState.Observation shown, TelematicsState.Observation reported) {
        boolean usableQuality = "observed".equals(reported.quality) || freshVnsCache(shown, reported);
        return usableQuality && currentSample(shown, reported) ? String.valueOf(shown.value) : "";
    }
    /**
     * Cooling counts only when the reported mode is on, comes from a fresh server cache with a
     * read time that is not stale, and is the same sample as the shown cooling value.
     */
    private boolean coolingObserved(TelematicsState.Observation reported) {
        return "on".equals(reported.value) && freshVnsCache(snapshot.remoteCooling, reported) && reported.readAt != null
                && (reported.readAge == null || reported.readAge + elapsed() < TelematicsState.STALE_SECONDS)
                && currentSample(snapshot.remoteCooling, reported);
    }
    private boolean trunkMoving() {
        return last != null && last.snapshot != null
                && usable(snapshot.tailgate, last.snapshot.tailgate).equals("moving");
    }
    /**
     * Both zones off gives OFF. Observed remote cooling takes precedence over either zone being
     * on, which gives RUNNING. Any other mix, such as one zone off and one unknown, gives UNKNOWN.
     */
    private ClimateState climateState() {
        if (last == null || last.snapshot == null) return ClimateState.UNKNOWN;
        TelematicsState.Snapshot reading = last.snapshot;
        String front = usable(snapshot.frontClimate, reading.frontClimate), rear = usable(snapshot.rearClimate, reading.rearClimate);
        if (front.equals("off") && rear.equals("off")) return ClimateState.OFF;
        if (coolingObserved(reading.remoteCooling)) return ClimateState.COOLING;
        if (front.equals("on") || rear.equals("on")) return ClimateState.RUNNING;
        return ClimateState.UNKNOWN;
    }
    private boolean coolingUnsupported() {
        TelematicsState.ActionCapability value = capabilities == null ? null : capabilities.actions.get("cabin_cool_start");
        return value != null && value.blocked.contains("AGENT_ACTION_UNSUPPORTED");
    }
    /**
     * Before the first reply, controls are not treated as offline; after it, an offline snapshot
     * or any action blocked for AGENT_OFFLINE marks all of them offline.
     */
    private boolean controlsOffline() {
        if (last == null) return false;
        if (last.snapshot != null && "offline".equals(last.snapshot.availability)) return true;
        if (capabilities != null)
            for (TelematicsState.ActionCapability row : capabilities.actions.values())
                if (row.blocked.contains("AGENT_OFFLINE")) return true;
        return false;
    }
    /**
     * Picks the action a control should offer from the current reading, or null when none fits.
     * Locks and trunk toggle from a usable state, and a moving trunk gives null. Climate offers a
     * start only when both zones are off, and offers off only on the button matching the active
     * mode, COOL while cooling and otherwise HEAT.
     */
    String direction(TelematicsState.Control control) {
        if (controlsOffline()) return null;
        if (control == TelematicsState.Control.FIND) return "vehicle_search";
        if (last == null || last.snapshot == null) return null;
        TelematicsState.Snapshot reading = last.snapshot;
        switch (control) {
            case LOCKS:
                String lock = usable(snapshot.lock, reading.lock);
                return lock.equals("locked") ? "central_unlock"
                        : lock.equals("unlocked") ? "central_lock" : null;
            case TRUNK:
                String trunk = usable(snapshot.tailgate, reading.tailgate);
                return trunk.equals("closed") ? "tailgate_open"
                        : trunk.equals("open") ? "tailgate_close" : null;
            case COOL:
            case HEAT:
                if (control == TelematicsState.Control.COOL && coolingUnsupported()) return null;
                ClimateState climate = climateState();
                if (climate == ClimateState.OFF) return control == TelematicsState.Control.COOL
                        ? "cabin_cool_start" : "cabin_heat_start";
                if (climate == ClimateState.UNKNOWN) return null;
                TelematicsState.Control offered = climate == ClimateState.COOLING
                        && !coolingUnsupported() ? TelematicsState.Control.COOL : TelematicsState.Control.HEAT;
                return control == offered ? "cabin_climate_off" : null;
            default:
                throw new IllegalStateException("Unknown control");
        }
    }
    /**
     * Finds the control in the action's group whose current direction equals the action; a null
     * result means the current readings do not offer that action.
     */
    private TelematicsState.Control offering(String action) {
        TelematicsState.Action group = TelematicsState.Action.group(action);
        for (TelematicsState.Control control : TelematicsState.Control.values())
            if (control.group == group && action.equals(direction(control))) return control;
        return null;
    }
    /**
     * Precondition: direction comes from direction(control), which is non-null for LOCKS only when
     * last.snapshot exists. The lock case is active when the button would lock, meaning the car
     * reads unlocked, and the lock reading is not stale.
     */
    boolean observedActive(TelematicsState.Control control, String direction) {
        if (direction == null) return false;
        if (control.group == TelematicsState.Action.CLIMATE)
            return control == TelematicsState.Control.COOL && !coolingUnsupported()
                    && climateState() == ClimateState.COOLING;
        if (control == TelematicsState.Control.LOCKS) {
            TelematicsState.Observation lock = last.snapshot.lock;
            return "central_lock".equals(direction)
                    && (lock.receiveAge == null || lock.receiveAge.doubleValue() + elapsed() < TelematicsState.STALE_SECONDS);
        }
        return "tailgate_close".equals(direction);
    }
    String buttonNote(TelematicsState.Control control, String direction, boolean canRun) {
        if (controlsOffline()) return "—";
        TelematicsState.Action group = control.group;
        // The explanation replaces the observation only when the control cannot run, and either
        // nothing is pending or the control is climate; the checks go from access and connection
        // down to per-action rights, so the first failing cause is shown.
        if (!canRun && (pending == null || group == TelematicsState.Action.CLIMATE)) {
            if (!readGranted && capabilities != null) return "Нет доступа";
            if (last != null && last.error()) return "Нет связи с API";
            // Rights are checked per group first: at least one command of the group must be
            // authorized before the specific direction is examined.
            if (capabilities != null && connectionCurrent) {
                boolean authorized = false;
                for (String name : group.commands) {
                    TelematicsState.ActionCapability capability = capabilities.actions.get(name);
                    if (capability != null && capability.authorized) authorized = true;
                }
                if (!authorized) return "Нет права";
                if (control == TelematicsState.Control.COOL && coolingUnsupported())
                    return "Агент не поддерживает охлаждение";
                if (direction != null) {
                    TelematicsState.ActionCapability capability = capabilities.actions.get(direction);
                    if (capability == null || !capability.authorized) return "Нет права";
                    if (capability.blocked.contains("AGENT_ACTION_UNSUPPORTED")) return "Нет поддержки";
                    // A free vehicle with nothing pending means the action is just unavailable;
                    // otherwise the server is busy with a command.
                    if (capabilities.free() && pending == null) return "Недоступно";
                    return "Автомобиль занят";
                }
                if (group == TelematicsState.Action.TRUNK && trunkMoving())
                    return "Багажник движется";
                if (group != TelematicsState.Action.CLIMATE) return "Нет положения";
                ClimateState climate = climateState();
                if (climate == ClimateState.COOLING) return "Сначала выключите климат";
                return climate == ClimateState.RUNNING ? "Режим неизвестен" : "Нет данных зон";
            }
            return "Связь не проверена";
        }
        return observationLabel(control);
    }
    /**
     * Returns an empty string when the action may be sent, otherwise the first blocking reason.
     * The order puts local storage and session problems before connection, pending attempts,
     * server capabilities and finally the match with current readings.
     */
    String actionReason(String action) {
        if (!TelematicsCommand.action(action)) return "Действие не поддерживается";
        if (!storageError.isEmpty()) return storageError;
        if (!visible() || terminal) return "Требуется активный сеанс";
        if (!localControlProgress.isEmpty()) return localControlProgress;
        if (submitting) return "Запрос отправляется";
        if (last != null && last.error()) return last.message;
        if (!connectionCurrent || needCapsAfterCommand) return "Уточняются связь и занятость сервера";
        if (!commandError.isEmpty() && pending != null) return commandError;
        if (capabilities == null || !readGranted) return "Нет доступа к телематике";
        if (controlsOffline()) return "Автомобиль не на связи";
        // Any pending attempt blocks every new action; while blocked, the reason shows the seconds
        // left until control is released.
        if (pending != null) {
            if (command == null) return "Результат отправки уточняется через сервер";
            long seconds = blockSeconds();
            return command.blocked && seconds > 0 ? "Ожидание освобождения управления: " + seconds + " с"
                    : "Уточняется результат и занятость сервера";
        }
        TelematicsState.ActionCapability value = capabilities.actions.get(action);
        if (value == null || !value.allowed()) return value == null ? "Действие не объявлено сервером" : value.reason(TelematicsState.Action.group(action));
        if (!capabilities.free()) return "Сервер сообщает занятость автомобиля";
        TelematicsState.Action requested = TelematicsState.Action.group(action);
        // Trunk actions also require the snapshot to report the vehicle online.
        if (requested == TelematicsState.Action.TRUNK && !snapshot.availability.equals("online"))
            return "Автомобиль не на связи";
        return offering(action) != null ? "" : (requested == TelematicsState.Action.TRUNK && trunkMoving()
                ? "Дождитесь завершения движения" : "Нет подходящего показания для этого действия");
    }
    boolean canSubmit(String action) { return actionReason(action).isEmpty(); }
    Confirmation confirmation(String action) {
        // offering(action) is non-null here, because canSubmit returns true only after the same
        // check passed.
        return canSubmit(action) ? new Confirmation(session, offering(action), action) : null;
    }
    /**
     * Re-validates everything, because readings, session or pending state may change between
     * confirmation and tap.
     */
    boolean submit(Confirmation value) {
        if (value == null || value.used || value.session != session
                || !value.action.equals(direction(value.control)) || !canSubmit(value.action)) return false;
        value.used = true;
        // The request gets a fresh UUID and is saved in the sending state before the network call,
        // so after a restart it can be looked up by request ID rather than posted again; if saving
        // fails, nothing is sent.
        TelematicsCommand.Pending sending = new TelematicsCommand.Pending(origin(), session.vin,
                UUID.randomUUID().toString(), value.action, "sending", "");
        try { store.save(sending); }
        catch (RuntimeException ignored) {
            storageError = "Команда не отправлена: не удалось сохранить запрос на телефоне.";
            changed(); return false;
        }
        // In-flight reads are abandoned so that loading is clear and the submit can start
        // immediately.
        cancelPolling(); pending = sending; command = null; commandError = "";
        nextCommandAt = 0; blockDue = Long.MAX_VALUE;
        // needCapsAfterCommand makes the next read full, so busy state and capabilities are
        // refreshed after the command.
        expiryRequested = expiryLookupDone = commandChecked = false; needCapsAfterCommand = true;
        commandRequest(true, sending, -1); return true;
    }
    /**
     * submit true posts the command and false looks it up. A historyIndex of 0 or more means the
     * lookup is for a history row rather than the pending attempt, and -1 means the pending
     * attempt.
     */
    private void commandRequest(boolean submit, TelematicsCommand.Pending target, int historyIndex) {
        if (!visible() || loading || terminal) return;
        loading = true; submitting = submit; long owner = ++generation; AuthSession owningSession = session; changed();
        TelematicsGateway.CommandDone done = value -> {
            if (owner != generation || session != owningSession || !visible()) return;
            loading = false; submitting = false;
            serverClock.sample(value.serverNow, scheduler.monotonicMs());
            if (historyIndex >= 0) {
                // A history reply only updates its row and sets the next history lookup 15 s
                // later; it never touches the pending attempt.
                updateHistory(target, value); nextHistoryAt = scheduler.monotonicMs() + FULL_INTERVAL; changed(); schedule(); return;
            }
            // Replies for an attempt that has since been archived or replaced are ignored.
            if (pending == null || !pending.requestId.equals(target.requestId)) return;
            if (!submit && expiryRequested) expiryLookupDone = true;
            TelematicsCommand.Result result = value.result;
            // A submit, a first check, or a change in blocked flag, state or late result time
            // counts as a change and triggers an immediate full read below.
            boolean changedCommand = submit || !commandChecked
                    || result != null && command != null && (result.blocked != command.blocked
                    || !result.state.equals(command.state)
                    || !result.json.optString("late_result_at").equals(command.json.optString("late_result_at")));
            // A reply that changes the stored block end or the accepted flag, or changes the state
            // of a command that is no longer active, is rejected: the earlier command is kept and
            // an error is shown.
            if (result != null && command != null && (result.until != command.until
                    || result.accepted != command.accepted || !command.active() && !result.state.equals(command.state))) {
                result = null; commandError = "Несовместимое изменение сохранённого результата/срока команды.";
            } else if (result == null) commandError = value.status == 404 ? "Запрос пока не найден. Исполнение не исключено; POST не повторяется."
                    : value.message;
            else { command = result; commandError = ""; }
            // A submit reply without a result leaves commandChecked false, so archiving waits for
            // a successful lookup; a PROTOCOL_ERROR lookup also does not count as checked.
            commandChecked = !submit && !value.code.equals("PROTOCOL_ERROR") || result != null;
            // With a result the request becomes identified with the command's id; without one it
            // becomes uncertain and keeps the previous command id.
            TelematicsCommand.Pending current = target.update(command == null ? "uncertain" : "identified",
                    command == null ? target.commandId : command.id);
            try {
                if (command != null) store.result(current, command.json);
                else store.save(current);
            }
            catch (RuntimeException ignored) { storageError = "Не удалось сохранить ответ. Прежний request ID остаётся для GET-восстановления."; }
            pending = current;
            terminal = value.status == 401;
            if (terminal) { readGranted = false; clearCache(); }
            updateDeadline();
            long now = scheduler.monotonicMs();
            // While the command is active or blocked, it is looked up every second, unless expiry
            // has already been requested; otherwise every 15 s.
            nextCommandAt = now + (result != null && (command.active() || command.blocked) && !expiryRequested ? 1_000 : FULL_INTERVAL);
            if (changedCommand || value.code.equals("ACTION_NOT_PERMITTED")) {
                nextReadAt = now; needCapsAfterCommand = true; }
            changed(); schedule(); pulse();
        };
        if (submit) gateway.submit(owningSession, target, done); else gateway.lookup(owningSession, target, done);
    }

    /**
     * The finished attempt is placed first, any older row with the same request ID is dropped, and
     * ten rows are kept. Rows are then trimmed from the end until the JSON text is at most 120 000
     * characters, always keeping one.
     */
    private void archiveCurrent() {
        JSONObject row = WireJson.obj("request", pending.json(),
                "result", command == null ? JSONObject.NULL : command.json,
                "message", commandError);
        JSONArray replacement = new JSONArray().put(row);
        for (int i = 0; i < history.length() && replacement.length() < 10; i++) {
            if (!history.optJSONObject(i).optJSONObject("request").optString("client_request_id").equals(pending.requestId))
                replacement.put(history.opt(i));
        }
        while (replacement.length() > 1 && replacement.toString().length() > 120_000)
            replacement.remove(replacement.length() - 1);
        // History is written before the pending request is cleared. If either step fails, the
        // attempt stays pending and storageError blocks new actions, so it is not lost.
        try { store.history(origin(), session.vin, replacement); store.clear(origin(), session.vin); }
        catch (RuntimeException ignored) { storageError = "Не удалось сохранить завершённую попытку; новое действие не отправляется."; return; }
        history = replacement; pending = null; command = null; commandError = "";
        nextCommandAt = Long.MAX_VALUE; blockDue = Long.MAX_VALUE;
        expiryLookupDone = false; nextHistoryAt = scheduler.monotonicMs() + FULL_INTERVAL;
        expiryRequested = false;
        // pending is already null here, so feedback() describes history row 0, the attempt just
        // archived.
        if (listener != null) listener.telematicsNotice(feedback());
    }

    /**
     * Searches in rotation from historyCursor for the first row that is not archived and has no
     * result or a non-final state. The cursor then moves past that row. When no such row exists,
     * history polling stops until archiveCurrent schedules it again.
     */
    private void historyPoll() {
        if (history.length() == 0) { nextHistoryAt = Long.MAX_VALUE; schedule(); return; }
        for (int offset = 0; offset < history.length(); offset++) {
            int index = (historyCursor + offset) % history.length();
            JSONObject row = history.optJSONObject(index);
            JSONObject old = row.optJSONObject("result");
            if (!row.optBoolean("archived") && (old == null
                    || old.optString("state").equals("outcome_unknown")
                    || old.optString("state").equals("accepted")
                    || old.optString("state").equals("executing")
                    || old.optString("state").equals("dispatched"))) {
                historyCursor = (index + 1) % history.length();
                TelematicsCommand.Pending request = TelematicsCommand.Pending.parse(
                        row.optJSONObject("request").toString(), origin(), session.vin);
                commandRequest(false, request, index); return;
            }
        }
        nextHistoryAt = Long.MAX_VALUE; schedule();
    }

    /**
     * Replies without a result are ignored unless the status is 410, which marks the row archived
     * so it is never looked up again.
     */
    private void updateHistory(TelematicsCommand.Pending target, TelematicsGateway.CommandReply value) {
        if (value.result == null && value.status != 410) return;
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.optJSONObject(i);
            if (!row.optJSONObject("request").optString("client_request_id").equals(target.requestId)) continue;
            if (value.status == 410) {
                TelematicsState.put(row, "archived", true);
                try { store.history(origin(), session.vin, history); }
                catch (RuntimeException ignored) { cacheError = "Историю не удалось сохранить."; }
                return;
            }
            JSONObject old = row.optJSONObject("result");
            // A row already in a final state accepts no different state; only accepted, dispatched
            // or executing may change.
            if (old != null && !old.optString("state").equals(value.result.state)
                    && !old.optString("state").matches("accepted|dispatched|executing")) return;
            // A final result that is new, or that changes state or late result time, schedules an
            // immediate read so the readings catch up.
            if (!value.result.active() && (old == null || !old.optString("state").equals(value.result.state)
                    || !old.optString("late_result_at").equals(value.result.json.optString("late_result_at"))))
                nextReadAt = scheduler.monotonicMs();
            TelematicsState.put(row, "result", value.result.json);
            TelematicsState.put(row, "request", target.update("identified", value.result.id).json());
            // Rows are edited in place, so the same 120 000 character trim as in archiveCurrent is
            // reapplied before saving.
            while (history.length() > 1 && history.toString().length() > 120_000)
                history.remove(history.length() - 1);
            try { store.history(origin(), session.vin, history); }
            catch (RuntimeException ignored) { cacheError = "Историю не удалось сохранить."; }
            return;
        }
    }
    /**
     * Makes a deep copy by writing the array to JSON text and parsing it back.
     */
    private static JSONArray copyArray(JSONArray value) {
        return WireJson.parse(WireJson.obj("entries", value).toString()).optJSONArray("entries");
    }
    /**
     * Priority: sending, then the current result, then an unknown-outcome pending attempt, then
     * the newest history row, otherwise empty.
     */
    String commandLabel() {
        return submitting ? "Отправка запроса…" : command != null ? command.label()
                : pending != null ? "Результат отправки неизвестен"
                : history.length() > 0 ? historyLabel(history.optJSONObject(0)) : "";
    }
    private String historyLabel(JSONObject value) {
        JSONObject result = value.optJSONObject("result");
        return result == null ? "Результат отправки неизвестен"
                : new TelematicsCommand.Result(result).label();
    }
    String tailgateLabel() {
        Object value = snapshot.tailgate.value;
        return "open".equals(value) ? "Открыт" : "closed".equals(value) ? "Закрыт"
                : "moving".equals(value) ? "Движется" : "Нет данных";
    }

    private String observed(TelematicsState.Observation value) {
        if (!value.displayable()) return "нет данных";
        switch (String.valueOf(value.value)) {
            case "locked": return "Заперт";
            case "unlocked": return "Отперт";
            case "on": return "вкл.";
            case "off": return "выкл.";
            default: return String.valueOf(value.value);
        }
    }
    /**
     * The age is measurementAge plus the seconds since receipt, rounded. Example: 12.4 + 3.3 gives
     * 16 seconds ago, with a stale marker when the age is STALE.
     */
    private String age(TelematicsState.Observation value) {
        if (!value.displayable()) return "";
        TelematicsState.Age result = value.age(elapsed());
        if (result == TelematicsState.Age.UNKNOWN)
            return " · возраст неизвестен";
        return " · " + Math.round(value.measurementAge.doubleValue() + elapsed())
                + " с назад"
                + (result == TelematicsState.Age.STALE ? " (устарело)" : "");
    }
    /**
     * Active cooling overrides the COOL label. Climate labels compare both zones and say when only
     * one zone has data, and any other group, such as find, gets a fixed light-and-sound label.
     */
    private String observationLabel(TelematicsState.Control control) {
        if (control == TelematicsState.Control.COOL && climateState() == ClimateState.COOLING)
            return "Охлаждение включено";
        switch (control.group) {
            case LOCKS: return observed(snapshot.lock);
            case TRUNK: return tailgateLabel();
            case CLIMATE:
                TelematicsState.Observation front = snapshot.frontClimate;
                TelematicsState.Observation rear = snapshot.rearClimate;
                if (front.displayable() && rear.displayable()) {
                    if (!front.value.equals(rear.value)) return "Зоны различаются";
                    return "on".equals(front.value) ? "Обе зоны включены" : "Обе зоны выключены";
                }
                return !front.displayable() && !rear.displayable() ? "Нет данных" : "Данные одной зоны";
            default: return "Свет и звук";
        }
    }

    /**
     * The overlay stays empty without a pending attempt. An error or failed read adds a second
     * line, and otherwise the second line shows the countdown to release when one remains.
     */
    String overlayText() {
        if (!localControlProgress.isEmpty()) return localControlProgress;
        if (pending == null) return "";
        if (submitting) return "Отправляем команду „" + TelematicsCommand.title(pending.action) + "“…";
        String outcome = command != null && command.active() && commandError.isEmpty()
                ? "Выполняется…" : "Уточняем результат…";
        if (!commandError.isEmpty()) return outcome + "\n" + commandError;
        if (last != null && last.error()) return outcome + "\n" + last.message;
        long seconds = blockSeconds();
        return seconds > 0 ? outcome + "\nДо освобождения управления: " + seconds + " с" : outcome;
    }
    /**
     * Storage errors come first. Nothing is shown while an attempt is in flight or unresolved, and
     * a vehicle search shows only its result label.
     */
    String feedback() {
        if (!storageError.isEmpty()) return storageError;
        if (pending != null && !commandError.isEmpty()) return commandError;
        if (pending == null && history.length() == 0 || pending != null && (command == null || command.active())) return "";
        JSONObject row = pending == null ? history.optJSONObject(0) : null;
        String action = pending == null ? row.optJSONObject("request").optString("action") : pending.action;
        // The archived row's message is used only for history; for a pending attempt its errors
        // were already returned above.
        String message = row == null ? "" : row.optString("message");
        if (!message.isEmpty()) return TelematicsCommand.title(action) + " · " + message;
        return action.equals("vehicle_search") ? commandLabel() : TelematicsCommand.title(action) + " · " + commandLabel();
    }
    private enum ClimateState { OFF, COOLING, RUNNING, UNKNOWN }
    private String zone(String title, TelematicsState.Observation state, TelematicsState.Observation fan) {
        return title + ": " + observed(state) + age(state) + "\nВентилятор: " + observed(fan) + age(fan);
    }
    // A reading counts as newer than the command only if it is a synchronized sample read after the command finished.
    private boolean observedSince(TelematicsState.Observation field, TelematicsCommand.Result result) {
        // A negative parse result means the finish time is missing or unreadable, and then no
        // reading counts as newer.
        long finished = TelematicsTime.parse(TelematicsState.text(result.json, "finished_at"));
        return finished >= 0L && field.displayable() && !field.local && field.sample.optBoolean("current_registration")
                && "synchronized".equals(field.clockQuality) && TelematicsTime.parse(field.readAt) > finished;
    }
    /**
     * Builds the reading text for the group, then the group's pending attempt or else its newest
     * history row, then the block countdown (whichever group owns it), and finally the last API
     * error.
     */
    String summary(TelematicsState.Action action) {
        String value = "";
        switch (action) {
            case LOCKS:
                value = "Последнее показание: " + observed(snapshot.lock) + age(snapshot.lock);
                break;
            case TRUNK:
                value = "Последнее положение: " + tailgateLabel() + age(snapshot.tailgate);
                break;
            case CLIMATE:
                value = zone("Передняя зона", snapshot.frontClimate, snapshot.frontFan) + "\n"
                        + zone("Задняя зона", snapshot.rearClimate, snapshot.rearFan);
                if (snapshot.frontClimate.displayable() && snapshot.rearClimate.displayable()
                        && !snapshot.frontClimate.value.equals(snapshot.rearClimate.value)) value += "\nЗоны различаются";
                break;
        }
        boolean own = ownsPending(action);
        JSONObject row = own ? null : latest(action);
        if (own || row != null) {
            String requested = own ? pending.action : row.optJSONObject("request").optString("action");
            TelematicsCommand.Result result = own ? command
                    : row.isNull("result") ? null : new TelematicsCommand.Result(row.optJSONObject("result"));
            String outcome = own && submitting ? "Отправляется" : result != null
                    ? result.label() : own ? "Результат отправки уточняется" : "Результат отправки неизвестен";
            value += (value.isEmpty() ? "" : "\n\n") + TelematicsCommand.title(requested) + " · " + outcome;
            // After the OEM acknowledges a command, a note says readings have not yet confirmed
            // it. Locks need a newer lock reading, and climate needs both zones; trunk results
            // never add the note.
            if (result != null && result.state.equals("oem_acknowledged")) {
                boolean waiting = action == TelematicsState.Action.LOCKS && !observedSince(snapshot.lock, result)
                        || action == TelematicsState.Action.CLIMATE && (!observedSince(snapshot.frontClimate, result)
                        || !observedSince(snapshot.rearClimate, result));
                // Starting cooling instead needs active cooling and a synchronized remote cooling
                // read strictly after the command finished.
                if (requested.equals("cabin_cool_start")) {
                    TelematicsState.Observation mode = snapshot.remoteCooling;
                    long finished = TelematicsTime.parse(TelematicsState.text(result.json, "finished_at"));
                    waiting = climateState() != ClimateState.COOLING || finished < 0L
                            || !"synchronized".equals(TelematicsState.text(mode.attempt, "clock_quality"))
                            || TelematicsTime.parse(TelematicsState.text(mode.attempt, "read_at")) <= finished;
                }
                if (waiting) value += "\nКоманда подтверждена. Новое показание пока не подтверждено.";
            }
            String message = own ? commandError : row.optString("message");
            if (!message.isEmpty()) value += "\n" + message;
        }
        if (pending != null && command != null && command.blocked) {
            long seconds = blockSeconds();
            // -1 means the server clock is not known yet, and 0 means the deadline has passed and
            // a lookup is pending.
            value += seconds < 0 ? "\nСрок блокировки уточняется по времени сервера"
                    : seconds > 0 ? "\nДо предела блокировки: " + seconds + " с"
                    : "\nСрок истёк; уточняются результат и доступность";
        }
        if (last != null && last.error()) value += "\n" + last.message;
        return value;
    }
    boolean ownsPending(TelematicsState.Action action) {
        return pending != null && TelematicsState.Action.group(pending.action) == action;
    }
    /**
     * History is kept newest first, so the first row of the group is its latest attempt.
     */
    private JSONObject latest(TelematicsState.Action action) {
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.optJSONObject(i);
            if (action == TelematicsState.Action.group(row.optJSONObject("request").optString("action"))) return row;
        }
        return null;
    }
    String tailgateSummary() { return summary(TelematicsState.Action.TRUNK); }
    String tailgateDetails() { return details(TelematicsState.Action.TRUNK); }
    /**
     * Extends summary with full details of each relevant observation, the active attempt (its
     * request ID until a result exists), and every history row of the group, each under its own
     * heading.
     */
    String details(TelematicsState.Action action) {
        StringBuilder value = new StringBuilder(summary(action));
        switch (action) {
            case LOCKS:
                value.append("\n\n").append(snapshot.lock.details(elapsed()));
                break;
            case TRUNK:
                value.append("\n\n").append(snapshot.tailgate.details(elapsed()));
                break;
            case CLIMATE:
                value.append("\n\nУдалённое охлаждение\n").append(snapshot.remoteCooling.details(elapsed()));
                TelematicsState.Observation[] fields = {snapshot.frontClimate, snapshot.frontFan,
                        snapshot.rearClimate, snapshot.rearFan};
                String[] names = {"Передняя зона", "Передний вентилятор", "Задняя зона", "Задний вентилятор"};
                for (int i = 0; i < fields.length; i++) {
                    value.append("\n\n").append(names[i]).append("\n")
                            .append(fields[i].details(elapsed()));
                }
                break;
        }
        if (ownsPending(action)) value.append("\n\nАктивная попытка:\n")
                .append(command == null ? pending.requestId : command.details());
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.optJSONObject(i);
            JSONObject request = row.optJSONObject("request");
            JSONObject result = row.optJSONObject("result");
            if (action == TelematicsState.Action.group(request.optString("action"))) {
                value.append("\n\nИстория попыток:\n").append(result == null
                        ? TelematicsCommand.title(request.optString("action")) + " · "
                        + request.optString("client_request_id") + "\n"
                        + "Результат неизвестен\n" + row.optString("message")
                        : new TelematicsCommand.Result(result).details());
            }
        }
        // storageError is always appended, so the text ends with an empty line when there is no
        // error.
        return value.append("\n").append(storageError).toString();
    }
    /**
     * Gives the vehicle availability only when the last read succeeded with access and the agent
     * is registered in both capabilities and snapshot; otherwise it gives an empty string.
     */
    String reportedAvailability() {
        return connectionCurrent && readGranted && !terminal && last != null
                && !last.error() && last.snapshot != null && capabilities != null
                && capabilities.available && "registered".equals(capabilities.registration)
                && "registered".equals(last.snapshot.registration)
                ? last.snapshot.availability
                : "";
    }
    /**
     * True while the connection is unconfirmed but no error has been seen yet, such as before the
     * first reply or after a restart.
     */
    boolean refreshingConnection() {
        return !connectionCurrent && !terminal && (last == null || !last.error());
    }
    /**
     * Status checks run in fixed order: invalid session, closed access, API error, unchecked
     * connection, registration, service availability, and finally the vehicle's own online state.
     */
    String connection() {
        if (terminal) return "Сеанс недействителен";
        if (!readGranted && (capabilities != null || last != null && last.httpStatus == 403))
            return "Доступ к показаниям закрыт";
        if (last != null && last.error()) return snapshot.hasData()
                ? "Нет связи с API · последние данные"
                : "Нет связи с API телематики";
        if (!connectionCurrent)
            return snapshot.hasData() ? "Связь не проверена · последние данные"
                    : "Связь ещё не проверена";
        if (capabilities != null && !capabilities.registration.equals("registered"))
            return capabilities.registration.equals("revoked")
                    ? "Регистрация агента отозвана" : "Агент не зарегистрирован";
        if (capabilities != null && !capabilities.available)
            return "Сервис недоступен · последние данные";
        if (!snapshot.availability.equals("online")) return "Автомобиль не на связи";
        return "Автомобиль на связи";
    }
    /**
     * Joins connection status, update time, last message and cache error with fixed text about
     * timestamps and sleep, then the power and CAN activity details.
     */
    String details() {
        return connection() + "\n" + snapshot.updated() + "\n" + (last == null ? "" : last.message)
                + "\n" + cacheError
                + "\nПоказаны последние корректные значения. Дата приёма сервером "
                + "не является временем измерения. Подробности доступны нажатием "
                + "показания.\nПитание/сон: не подтверждено. Отсутствие связи "
                + "не означает сон автомобиля.\n" + snapshot.tboxPower.details(elapsed())
                + "\n" + snapshot.canActivity.details(elapsed());
    }
    void request(TelematicsState.Action action) {
    }
    /**
     * The only path to telematicsChanged; nothing happens while no listener is attached.
     */
    private void changed() { if (listener != null) listener.telematicsChanged(); }
}
