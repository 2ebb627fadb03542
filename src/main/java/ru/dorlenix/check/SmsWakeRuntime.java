/*
 * Builds the SmsWakeController for the app. It supplies three pieces: a string store kept in the
 * private "vehicle_sim" preferences, a scheduler that runs on the app's main handler with a clock
 * that keeps counting through sleep, and a label for the current boot.
 */
package ru.dorlenix.check;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.UUID;

final class SmsWakeRuntime {
    static SmsWakeController create(CheckApplication app) {
        SharedPreferences prefs = app.getSharedPreferences("vehicle_sim", Context.MODE_PRIVATE);
        SmsWakeController.Store store = new SmsWakeController.Store() {
            // A missing key reads as the empty string, never null.
            @Override public String get(String key) { return prefs.getString(key, ""); }
            @Override public boolean put(String key, String value) {
                // commit() writes synchronously and returns whether the write reached storage, and
                // that result is passed on to the controller.
                return prefs.edit().putString(key, value).commit();
            }
        };
        TelematicsGateway.Scheduler scheduler = new TelematicsGateway.Scheduler() {
            // elapsedRealtime keeps counting during deep sleep, so delays measured with it still
            // hold after the device wakes.
            @Override public long monotonicMs() { return SystemClock.elapsedRealtime(); }
            @Override public void later(Runnable work, long delay) { app.main.postDelayed(work, delay); }
            @Override public void remove(Runnable work) { app.main.removeCallbacks(work); }
        };
        // Settings.Global.BOOT_COUNT exists only from API 24, so older devices take -1.
        int bootCount = Build.VERSION.SDK_INT >= 24
                ? Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, -1)
                : -1;
        // Without a boot count, each call gets a new random UUID, so two calls in the same boot
        // get different labels.
        String boot = bootCount >= 0 ? "boot-" + bootCount : UUID.randomUUID().toString();
        return new SmsWakeController(store, new AndroidSmsWake(app), scheduler, boot);
    }
}
