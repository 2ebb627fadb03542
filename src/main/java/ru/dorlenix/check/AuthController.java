/*
 * Holds the login state a UI shows and runs network calls on a worker executor, applying each
 * result in a callback passed to Ui.post and then notifying the single Listener. login, logout and
 * changePassword each refuse to overlap with running work. refresh schedules expiryTask to recheck
 * the session at most once a minute, and invalidate ends it; the Observer hears of each new
 * session and each loss of one.
 */
package ru.dorlenix.check;

import java.util.concurrent.Executor;

final class AuthController {
    interface Api {
        AuthSession login(String vin, String password) throws AuthException;
        void logout(AuthSession session) throws AuthException;
        void changePassword(AuthSession session, String current, String replacement)
                throws AuthException;
    }
    interface Ui {
        long now();
        void post(Runnable action);
        void later(Runnable action, long delayMillis);
        void remove(Runnable action);
    }
    interface Listener { void onChanged(); }
    interface Observer { void authenticated(AuthSession session); void inactive(String message); }
    interface VinStore {
        String load();
        void save(String vin) throws AuthException;
    }

    private final Api api;
    private final Executor worker;
    private final Ui ui;
    private final VinStore vinStore;
    /**
     * The same Runnable every time, so ui.remove can cancel a check scheduled with ui.later.
     */
    private final Runnable expiryTask = this::refresh;
    private Listener listener;
    /**
     * Survives clearSession, so logout can still notify the server about a session ended locally.
     */
    private AuthSession logoutSession;
    Observer observer;
    AuthSession session;
    boolean busy;
    String message = "";
    boolean error;
    String vin = "";
    boolean changingPassword;
    boolean passwordChanged;
    AuthException passwordError;
    private long passwordRetryAt;

    AuthController(Api api, Executor worker, Ui ui, VinStore vinStore) {
        this.api = api; this.worker = worker; this.ui = ui; this.vinStore = vinStore;
        // A stored VIN that fails normalization is dropped instead of failing construction.
        try {
            vin = AuthProtocol.normalizeVin(vinStore.load());
        } catch (AuthException ignored) {
            vin = "";
        }
    }

    /** Uses a VIN store that remembers nothing. */
    AuthController(Api api, Executor worker, Ui ui) {
        this(api, worker, ui, new VinStore() {
            @Override public String load() { return ""; }
            @Override public void save(String vin) {}
        });
    }

    /**
     * Runs refresh at once, so the new listener is notified and an expired session is caught
     * immediately.
     */
    void attach(Listener next) { listener = next; refresh(); }
    void detach(Listener previous) { if (listener == previous) listener = null; }

    void login(String rawVin, String password) {
        // The old session is cleared before validation, so a failed login never leaves it active;
        // the VIN is saved even if the password then fails.
        if (busy) return; clearSession();
        if (observer != null) observer.inactive("");
        message = ""; error = false; final String normalizedVin;
        try {
            normalizedVin = AuthProtocol.normalizeVin(rawVin); vin = normalizedVin;
            vinStore.save(normalizedVin); AuthProtocol.validatePassword(password);
        } catch (AuthException failure) { fail(failure.getMessage()); return; }
        busy = true; changed();
        worker.execute(() -> {
            try {
                AuthSession result = api.login(normalizedVin, password);
                ui.post(() -> {
                    busy = false; session = result; logoutSession = result;
                    if (observer != null) observer.authenticated(result); refresh();
                });
            } catch (AuthException failure) {
                ui.post(() -> { busy = false; clearSession(); fail(failure.getMessage()); });
            }
        });
    }

    void changePassword(AuthSession active, String current, String replacement) {
        // Only the current session object is accepted, and only one change may run at a time.
        if (active == null || active != session || changingPassword) return;
        // After RATE_LIMITED, calls fail locally for 60 seconds: a rejection at now=1000 blocks
        // until 61000.
        if (ui.now() < passwordRetryAt) {
            passwordError = new AuthException("RATE_LIMITED",
                    "Слишком много попыток. Повторите через минуту.");
            changed();
            return;
        }
        changingPassword = true; passwordChanged = false; passwordError = null; changed();
        worker.execute(() -> {
            AuthException failure = null;
            try {
                api.changePassword(active, current, replacement);
            } catch (AuthException thrown) {
                failure = thrown;
            }
            final AuthException result = failure;
            ui.post(() -> {
                // The result is dropped if the session changed meanwhile; clearSession already
                // reset changingPassword.
                if (active != session) return; changingPassword = false;
                if (result != null && (result.code.equals("SESSION_REVOKED")
                        || result.code.equals("SESSION_EXPIRED"))) {
                    invalidate(result.getMessage());
                    return;
                }
                if (result != null && result.code.equals("RATE_LIMITED"))
                    passwordRetryAt = ui.now() + 60_000L;
                passwordChanged = result == null; passwordError = result; changed();
            });
        });
    }

    void logout() {
        // Local state is cleared before the request, so the phone forgets the session even if the
        // server call fails.
        if (busy || (session == null && logoutSession == null)) return;
        AuthSession active = session != null ? session : logoutSession;
        logoutSession = null; clearSession();
        busy = true; error = false; message = "Выход…"; changed();
        worker.execute(() -> {
            try {
                api.logout(active);
                ui.post(() -> finishLogout("Вы вышли из аккаунта.", false));
            } catch (AuthException failure) {
                // An expired or revoked session is already dead on the server, so it is reported
                // as a normal end.
                boolean serverRejected = failure.code.equals("SESSION_EXPIRED")
                        || failure.code.equals("SESSION_REVOKED");
                ui.post(() -> finishLogout(serverRejected
                        ? "Сеанс завершён. Войдите снова."
                        : "Данные входа удалены с телефона. Сервер не подтвердил выход; сеанс может "
                                + "действовать до истечения срока.", !serverRejected));
            }
        });
    }

    private void finishLogout(String text, boolean failed) {
        busy = false; message = text; error = failed; changed();
    }

    void refresh() {
        ui.remove(expiryTask);
        if (session != null) {
            // With 150000 ms left the next check runs in 60000 ms; with 20000 ms left it runs
            // exactly at expiry.
            long remaining = session.expiresAt - ui.now();
            if (remaining <= 0) {
                invalidate("Срок сеанса истёк. Войдите снова.");
                return;
            }
            ui.later(expiryTask, Math.min(remaining, 60_000L));
        }
        changed();
    }

    void invalidate(String text) {
        clearSession(); if (observer != null) observer.inactive(text); fail(text);
    }

    private void clearSession() {
        // logoutSession may still point at this same object, so the wake text is cleared on it.
        if (session != null) session.smsWakeText = null;
        changingPassword = false; passwordChanged = false; passwordError = null;
        passwordRetryAt = 0L;
        session = null; ui.remove(expiryTask);
    }
    private void fail(String text) { message = text; error = true; changed(); }
    private void changed() { if (listener != null) listener.onChanged(); }
}
