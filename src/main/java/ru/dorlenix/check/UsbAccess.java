/*
 * Lists attached USB devices that AndroidUsb.isAcm accepts and starts a connection to one through
 * RemoteService. If permission is missing, it asks the system and remembers the device name and
 * session id. The permission broadcast is then matched against those fields, and the connection
 * starts only if the same session is still active and connectable.
 */
package ru.dorlenix.check;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class UsbAccess {
    private static final String ACTION = "ru.dorlenix.check.USB_PERMISSION";
    private final CheckApplication app;
    private final UsbManager manager;
    private String pendingDevice;
    private String pendingSession;

    UsbAccess(CheckApplication app) {
        this.app = app;
        manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (!ACTION.equals(intent.getAction()) || device == null
                        || !device.getDeviceName().equals(pendingDevice)) return;
                // The session is copied before cancel clears it, and clearing it makes a repeated
                // broadcast for the same request fall through above.
                String session = pendingSession;
                cancel();
                if (app.remote.session == null || !app.remote.session.sessionId.equals(session)
                        || !app.remote.canConnect()) return;
                if (!manager.hasPermission(device)) {
                    app.remote.notice("Доступ к USB не предоставлен. Разрешите его при следующем подключении.");
                    return;
                }
                connect(device);
            }
        };
        // From API 33 a runtime receiver must declare whether it is exported, and this one takes
        // broadcasts only from inside the app.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(
                receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(receiver, new IntentFilter(ACTION));
    }

    List<UsbDevice> devices() {
        ArrayList<UsbDevice> out = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values())
            if (AndroidUsb.isAcm(device)) out.add(device);
        // Sorting by device name gives a stable order across calls, since getDeviceList returns a
        // map.
        Collections.sort(out, (a, b) -> a.getDeviceName().compareTo(b.getDeviceName()));
        return out;
    }

    void request(UsbDevice device) {
        if (!app.remote.canConnect()) return;
        if (manager.hasPermission(device)) {
            connect(device);
            return;
        }
        // Only one request is pending at a time, and a new request overwrites the device and
        // session of the previous one.
        pendingDevice = device.getDeviceName();
        pendingSession = app.remote.session.sessionId;
        // setPackage makes the broadcast explicit to this app.
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        // FLAG_MUTABLE from API 31 lets the system add the device and the grant result as extras.
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        try {
            manager.requestPermission(device, PendingIntent.getBroadcast(app, 1, intent, flags));
        } catch (RuntimeException ex) {
            // Clears the pending request so a stray broadcast cannot trigger a connection.
            cancel();
            app.remote.notice("Не удалось запросить разрешение USB.");
        }
    }

    void cancel() {
        pendingSession = null;
        pendingDevice = null;
    }

    private void connect(UsbDevice device) {
        if (!app.remote.canConnect()) return;
        // The service receives only the device name, so it has to find the device again by that
        // name.
        Intent intent = new Intent(app, RemoteService.class)
                .setAction(RemoteService.CONNECT)
                .putExtra("device", device.getDeviceName());
        try {
            // From API 26 a service started from the background must be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent);
            else app.startService(intent);
        } catch (RuntimeException ex) {
            app.remote.notice("Не удалось запустить службу. Откройте приложение и повторите подключение.");
        }
    }
}
