/*
 * Builds the app's controllers once at startup and wires them together through callbacks. Login
 * results fan out to the SMS wake scope, the telematics controller and the remote controller,
 * while the remote controller reports invalid sessions back to the auth controller. UI callbacks
 * and timers are posted to the main-thread handler, and auth network calls run on a single-thread
 * executor. logout disconnects the bridge, logs out a differing bridge owner in the background,
 * and then clears the local sessions.
 */
package ru.dorlenix.check;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Creates and holds the app-wide controllers. */
public final class CheckApplication extends Application {
  /**
   * Serves both the auth Ui and the telematics Scheduler, so their callbacks run on the main
   * thread.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Shared by AuthController and logout's owner logout, so those calls run one at a time in
   * submission order.
   */
  final ExecutorService authWorker = Executors.newSingleThreadExecutor();
  RemoteController remote;
  RemoteService service;
  UsbAccess usbAccess;
  RemoteApi api;
  AuthController controller;
  BridgeJournal journal;
  TelematicsController telematics;
  Contracts contracts;
  String deviceId;

  SmsWakeController wake;

  @Override public void onCreate() {
    super.onCreate();
    wake = SmsWakeRuntime.create(this);
    // The journal is kept in the no-backup files directory under bridge-journal.
    journal = new BridgeJournal(new File(getNoBackupFilesDir(), "bridge-journal"), BuildConfig.VERSION_NAME);
    try {
      // A missing bundled schema stops startup with IllegalStateException.
      contracts = new Contracts(getAssets().open("contracts/serial-v3.schema.json"),
          getAssets().open("contracts/http-v3.schema.json"));
    } catch (IOException e) { throw new IllegalStateException("Bundled contracts missing", e); }
    SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
    deviceId = prefs.getString("device_id", "");
    // The first run generates a 32-hex id and commits it synchronously; later runs reuse the
    // stored value, and a failed commit stops startup.
    if (deviceId.isEmpty() && !prefs.edit()
        .putString("device_id", deviceId = UUID.randomUUID().toString().replace("-", "")).commit()) {
      throw new IllegalStateException("Cannot persist device ID");
    }
    AuthController.Ui ui = new AuthController.Ui() {
      @Override public void post(Runnable r) { main.post(r); }
      @Override public void later(Runnable r, long ms) { main.postDelayed(r, ms); }
      @Override public void remove(Runnable r) { main.removeCallbacks(r); }
      // Wall-clock time for auth, while telematics timing below uses elapsedRealtime, which keeps
      // counting through deep sleep.
      @Override public long now() { return System.currentTimeMillis(); }
    };

    final TelematicsProtocol telemProto;
    try {
      telemProto = new TelematicsProtocol(getAssets().open("contracts/telematics-v3.schema.json"));
    } catch (IOException e) { throw new IllegalStateException("Bundled telematics contract missing", e); }
    telematics = new TelematicsController(new HttpTelematicsGateway(telemProto, main::post),
        new TelematicsGateway.Scheduler() {
          @Override
          public void later(Runnable r, long ms) {
            main.postDelayed(r, ms);
          }

          @Override
          public void remove(Runnable r) {
            main.removeCallbacks(r);
          }

          @Override
          public long monotonicMs() {
            return SystemClock.elapsedRealtime();
          }
        },
        new SavedTelematicsCommands(getSharedPreferences("telematics_commands", MODE_PRIVATE)),
        telemProto);

    // HTTP records go to the journal as unimportant records with no session.
    api = new RemoteApi(journal::http);
    remote = new RemoteController(contracts, api, new RemoteController.Store() {
      @Override public String get(String k) { return prefs.getString(k, ""); }
      @Override public void put(String k, String v) {
        if (!prefs.edit().putString(k, v).commit()) throw new IllegalStateException("Cannot persist request");
      }
    }, Executors.newSingleThreadExecutor(), ui);
    // authUrl() uses the check.auth_url system property when it is set.
    controller = new AuthController(new AuthClient(BuildConfig.authUrl()), authWorker, ui,
        new SavedVin(getSharedPreferences("login", MODE_PRIVATE)));
    controller.observer = new AuthController.Observer() {
      // Telematics and wake scope are updated before the remote controller sees the new session.
      public void authenticated(AuthSession s) { syncTelematics(s); remote.login(s); }
      public void inactive(String message) { syncTelematics(null); remote.inactive(message); }
    };
    // Wired after both controllers exist, because each refers to the other.
    remote.invalidSession = controller::invalidate;
    usbAccess = new UsbAccess(this);
  }

  void syncTelematics(AuthSession s) { wake.scope(s); telematics.session(s); }

  /** Closes the bridge, logs out a bridge owner that differs from the current session, then logs out locally. */
  void logout() {
    // Does nothing while an auth call is in progress.
    if (controller.busy) return;
    usbAccess.cancel();
    // The bridge owner is read before disconnect.
    RemoteService activeService = service; AuthSession owner = activeService == null ? null : activeService.owner;
    AuthSession active = controller.session;
    if (activeService != null) activeService.disconnect("USER_LOGOUT");
    // The owner is logged out separately only when it differs from the current session by
    // sessionId; a failure posts a notice with the error code on the main thread.
    if (owner != null && (active == null || !owner.sessionId.equals(active.sessionId))) authWorker.execute(() -> {
      try { new AuthClient(BuildConfig.authUrl()).logout(owner); }
      catch (AuthException e) { main.post(() -> remote.notice(
          "Мост закрыт. Сервер не подтвердил выход владельца: " + e.code)); }
    });
    // Telematics is cleared first, then the auth session, then the remote controller's state.
    syncTelematics(null); controller.logout(); remote.loggedOut();
  }
}
