/*
 * Runs a foreground Android service that links one USB serial device to a remote WSS bridge for
 * the current remote session. A CONNECT start resolves and checks the device, then enters the
 * foreground, registers USB broadcasts, takes a wake lock, wraps the device in an AndroidUsb
 * adapter and connects a WssBridge whose listener callbacks are reposted onto app.main. Attach and
 * detach evidence arrives from broadcasts, the activity, RebootUsbPermission and the bridge
 * itself. All of it goes through observedAttach and detached, which keep device, usb and
 * physicalEpoch in step. ReaderEvents forwards only events from the current, not yet detached
 * adapter to the bridge, and finish runs once, guarded by ended, before the service stops itself.
 */
package ru.dorlenix.check;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public final class RemoteService extends Service {
    static final String CHANNEL = "tbox-bridge";
    static final String CONNECT = "ru.dorlenix.check.CONNECT";
    static final String STOP = "ru.dorlenix.check.STOP";
    private static final String USB_PERMISSION = "ru.dorlenix.check.REBOOT_USB_PERMISSION";
    private CheckApplication app;
    private PowerManager.WakeLock wakeLock;
    /**
     * Session taken from app.remote.session at connect time; its sessionId tags every bridge
     * status update, and it is the argument to bridge.connect.
     */
    AuthSession owner;
    private BridgeJournal.Session journal;
    private UsbManager manager;
    private WssBridge bridge;
    private UsbDevice device;
    private AndroidUsb usb;
    private ReaderEvents readerEvents;
    /**
     * Set only by finish and never reset, so each service instance connects at most once; every
     * callback checks it so nothing reaches the bridge or the UI after teardown.
     */
    private boolean ended;
    /**
     * Lets onDestroy unregister only a receiver that registerUsbEvents actually registered;
     * unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private PendingIntent permissionIntent;

    /**
     * Ignores everything before the bridge exists or after finish. A detach matches the held
     * device by name only, while a permission result goes through sameDevice, which also compares
     * vendor and product IDs.
     */
    private final BroadcastReceiver usbEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (ended || bridge == null) return;
            UsbDevice changed = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (changed == null) return;
            String action = intent.getAction();
            if (USB_PERMISSION.equals(action)) {
                // The epoch extra echoes the value placed in the request intent by requestDialog,
                // so RebootUsbPermission can tell which dialog the answer belongs to.
                if (sameDevice(device, changed)) rebootPermission.dialogResult(intent.getStringExtra("epoch"));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null && device.getDeviceName().equals(changed.getDeviceName())) {
                    detached(usb, SystemClock.elapsedRealtimeNanos(), "broadcast");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) observedAttach(changed, false);
        }
    };
    /**
     * RebootUsbPermission reaches the service only through this Host: it reads time as
     * elapsedRealtimeNanos, schedules checks on app.main, shows the dialog through UsbManager, and
     * reports outcomes to the bridge and journal.
     */
    private final RebootUsbPermission rebootPermission =
            new RebootUsbPermission(new RebootUsbPermission.Host() {
        @Override public long nowNs() { return SystemClock.elapsedRealtimeNanos(); }
        // An epoch counts only while the service runs, the bridge has no close reason, a device is
        // held, and it equals physicalEpoch; detached sets physicalEpoch to null, which makes
        // every earlier epoch fail here.
        @Override public boolean current(String epoch) {
            return !ended && bridge != null && bridge.reason() == null
                    && device != null && epoch.equals(physicalEpoch);
        }
        // Present means the live device list still has an entry under the held name with the same
        // vendor and product IDs.
        @Override public boolean present() {
            return sameDevice(device, manager.getDeviceList().get(device.getDeviceName()));
        }
        @Override public boolean granted() { return manager.hasPermission(device); }
        @Override public void later(Runnable check, long delayMs) {
            app.main.postDelayed(check, delayMs);
        }
        @Override public void remove(Runnable check) { app.main.removeCallbacks(check); }
        @Override public void requestDialog(String epoch) {
            Intent intent = new Intent(USB_PERMISSION).setPackage(getPackageName())
                    .putExtra("epoch", epoch);
            // CANCEL_CURRENT replaces any earlier request intent, and ONE_SHOT lets it fire once;
            // from Android 12 it must be mutable because the system adds the device and grant
            // extras when it sends the result.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            permissionIntent = PendingIntent.getBroadcast(RemoteService.this, 2, intent, flags);
            manager.requestPermission(device, permissionIntent);
        }
        @Override public void cancelDialog() {
            if (permissionIntent != null) {
                permissionIntent.cancel();
                permissionIntent = null;
            }
        }
        // A device that vanished from the list during the permission flow takes the common detach
        // path, tagged with its own evidence.
        @Override public void detached() {
            RemoteService.this.detached(usb, nowNs(), "device_list_permission");
        }
        @Override public void result(String epoch, boolean granted) {
            bridge.usbPermission(epoch, granted);
        }
        @Override public void log(String line) {
            journal.record(line);
            Log.i("TBoxUsb", line);
        }
    });
    private String physicalEpoch;

    /**
     * Both sides must be non-null and agree on name, vendor ID and product ID; a null on either
     * side gives false.
     */
    private static boolean sameDevice(UsbDevice left, UsbDevice right) {
        return left != null && right != null && left.getDeviceName().equals(right.getDeviceName())
                && left.getVendorId() == right.getVendorId()
                && left.getProductId() == right.getProductId();
    }

    /**
     * Only one vendor/product pair is passed on from the activity, and fromActivity true keeps a
     * refused attach from raising USB_CHANGED.
     */
    void activityAttached(UsbDevice hint) {
        if (hint.getVendorId() == 0x0e8d && hint.getProductId() == 0x202f) observedAttach(hint, true);
    }

    /**
     * Re-reads the device list, so the hint must still be present, unchanged and an ACM device. A
     * re-attach of the held device only tells rebootPermission.
     */
    private void observedAttach(UsbDevice hint, boolean fromActivity) {
        if (ended || bridge == null || bridge.reason() != null) return;
        UsbDevice current = manager.getDeviceList().get(hint.getDeviceName());
        if (!sameDevice(current, hint) || !AndroidUsb.isAcm(current)) return;
        if (sameDevice(device, current)) {
            rebootPermission.attached(physicalEpoch);
            return;
        }
        // Example: A is held, B appears, and A is gone from the list; A is detached here, device
        // becomes null, and B is adopted below in the same call.
        if (device != null && !usb.present()) {
            detached(usb, SystemClock.elapsedRealtimeNanos(), "device_list_at_attach");
        }
        // A different device appeared while the held one is still present: the held one is kept,
        // and only a broadcast-originated attach is reported as USB_CHANGED.
        if (device != null) {
            if (!fromActivity) bridge.usbError("USB_CHANGED");
            return;
        }
        device = current;
        usb = adapter(current);
        // ReaderEvents is pointed at the new adapter before the bridge starts using it, so reader
        // callbacks from that adapter are accepted.
        readerEvents.attached(usb, SystemClock.elapsedRealtimeNanos());
        bridge.usbAttached(usb, physicalEpoch);
    }

    /**
     * Every adapter gets a fresh 32-hex-character epoch (a UUID without dashes), which also
     * becomes physicalEpoch and is embedded in the string "usb" + epoch + "_". Reader failures are
     * reposted to app.main and dropped while readerEvents is still null.
     */
    private AndroidUsb adapter(UsbDevice value) {
        String epoch = UUID.randomUUID().toString().replace("-", "");
        physicalEpoch = epoch;
        return new AndroidUsb(manager, value,
                (source, failure) -> app.main.post(() -> {
                    if (readerEvents != null) readerEvents.read(source, failure);
                }), "usb" + epoch + "_",
                line -> {
                    if (journal != null) journal.record(line);
                    Log.i("TBoxUsb", line);
                });
    }

    /**
     * Acts only for the adapter in use: a stale source, a repeat after device was cleared, or a
     * call after finish does nothing, so the first of the broadcast, device-list, permission-flow
     * and bridge reports wins. Clearing physicalEpoch voids outstanding permission epochs before
     * readerEvents forwards the detach to the bridge.
     */
    private void detached(SerialBridge.Usb source, long observedNs, String evidence) {
        if (ended || source != usb || device == null) return;
        rebootPermission.cancel();
        device = null;
        physicalEpoch = null;
        readerEvents.detach(source, observedNs, evidence);
    }

    /**
     * Publishing itself in app.service is what lets other code call activityAttached and
     * disconnect; onDestroy clears it only if it still points here.
     */
    @Override public void onCreate() {
        super.onCreate();
        app = (CheckApplication) getApplication();
        app.service = this;
    }

    private void registerUsbEvents() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(USB_PERMISSION);
        // From API 33 the export state must be declared; not exported still admits system USB
        // broadcasts and the package-targeted permission intent.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbEvents, filter, Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(usbEvents, filter);
        receiverRegistered = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, is treated like STOP.
        if (intent == null || STOP.equals(intent.getAction())) {
            disconnect("USER_DISCONNECT");
            return START_NOT_STICKY;
        }
        // CONNECT while a bridge already exists, or after finish, is ignored.
        if (!CONNECT.equals(intent.getAction()) || bridge != null || ended) return START_NOT_STICKY;

        // Journal and owner are taken before the checks so that a refused connect still goes
        // through finish, which stops the journal when no bridge exists.
        journal = app.journal.session();
        owner = app.remote.session;
        manager = (UsbManager) getSystemService(USB_SERVICE);
        // The "device" extra must name a device in the current list that already has permission;
        // otherwise the service ends with USB_PERMISSION_DENIED without going foreground.
        device = manager.getDeviceList().get(intent.getStringExtra("device"));
        if (!app.remote.canConnect() || owner == null || device == null
                || !manager.hasPermission(device)) {
            finish("USB_PERMISSION_DENIED");
            return START_NOT_STICKY;
        }

        // Order: foreground, receiver, wake lock, adapter, bridge, readerEvents, then connect. Any
        // RuntimeException ends through disconnect, which aborts the bridge if it was already
        // built.
        try {
            Notification notification = notification();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else startForeground(7, notification);
            registerUsbEvents();
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TBox:serial");
            // Timeout of 2 h = 7,200,000 ms; onDestroy releases it earlier if it is still held.
            wakeLock.acquire(2 * 60 * 60 * 1000L);
            usb = adapter(device);
            // Every listener callback except diagnostic reposts its work to app.main, where the
            // service fields are read and written.
            bridge = new WssBridge(app.api.client, app.contracts, app.deviceId, usb, new WssBridge.Listener() {
                @Override public void ready() {
                    app.main.post(() -> {
                        if (ended) return;
                        app.remote.bridge("USB-мост готов. Порт откроет сервер при запуске операции.",
                                true, true, owner.sessionId);
                        Log.i("TBoxRemote", "bridge ready");
                    });
                }
                @Override public void event(JSONObject event) {
                    app.main.post(() -> { if (!ended) app.remote.liveEvent(event); });
                }
                // finish prefers bridge.reason() over this argument whenever the bridge has
                // recorded one.
                @Override public void closed(String reason) { app.main.post(() -> finish(reason)); }
                // A reboot's phases (active false until bridge.epoch) change the text only: the bridge
                // stays ready and the operation that rebooted the T-Box stays live on it.
                @Override public void state(String text, boolean active) {
                    app.main.post(() -> {
                        if (!ended) app.remote.bridge(text, true, true, owner.sessionId);
                    });
                }
                // A permission request naming an adapter other than the current one is dropped.
                @Override public void permission(
                        String usbEpoch, SerialBridge.Usb source, long expiresNanos) {
                    app.main.post(() -> {
                        if (source == usb) rebootPermission.begin(usbEpoch, expiresNanos);
                    });
                }
                @Override public void detached(SerialBridge.Usb source) {
                    app.main.post(() -> RemoteService.this.detached(source, SystemClock.elapsedRealtimeNanos(),
                            "bridge_confirmed"));
                }
                @Override public void diagnostic(String line) { Log.i("TBoxUsb", line); }
            }, SystemClock::elapsedRealtimeNanos, journal);
            // Accepted reader failures go to bridge.usbReadFailed and accepted detaches to
            // bridge.usbDetached.
            readerEvents = new ReaderEvents(bridge::usbReadFailed, bridge::usbDetached, line -> {
                journal.record(line);
                Log.i("TBoxUsb", line);
            });
            // The first adapter is built here rather than by observedAttach, so it is registered
            // as current explicitly.
            readerEvents.attached(usb, SystemClock.elapsedRealtimeNanos());
            journal.record("event=connecting vid=" + device.getVendorId()
                    + " pid=" + device.getProductId());
            Log.i("TBoxRemote", "bridge connecting; VID=" + device.getVendorId()
                    + " PID=" + device.getProductId());
            app.remote.bridge("Подключение USB-моста…", true, false, owner.sessionId);
            bridge.connect(owner);
        } catch (RuntimeException e) {
            disconnect("BRIDGE_START_FAILED");
        }
        return START_NOT_STICKY;
    }

    private Notification notification() {
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "USB-мост T-Box", NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, RemoteService.class)
                        .setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_tbox)
                .setContentTitle("T-Box · USB-мост")
                .setContentText("Оставьте приложение открытым и телефон подключённым к T-Box.")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(0, "Отключить", stop)
                .build();
    }

    /**
     * Aborts the bridge first and then uses the reason the bridge holds, which may differ from the
     * one passed in.
     */
    void disconnect(String reason) {
        if (bridge != null) {
            bridge.abort(reason);
            reason = bridge.reason();
        }
        finish(reason);
    }

    /**
     * Runs once. The reason comes from the bridge if it has one; without a bridge, journal.stop
     * supplies it. Closing readerEvents drops any late reader or detach callbacks, and stopSelf
     * leads to onDestroy.
     */
    private void finish(String reason) {
        if (ended) return;
        ended = true;
        rebootPermission.cancel();
        if (bridge != null && bridge.reason() != null) reason = bridge.reason();
        if (bridge == null && journal != null) reason = journal.stop(reason);
        if (readerEvents != null) readerEvents.close();
        Log.i("TBoxRemote", "bridge closed: " + reason);
        // Only PROTOCOL_VERSION_UNSUPPORTED has its own message; any other reason is shown as its
        // code, noting that reconnecting is manual.
        String message = "PROTOCOL_VERSION_UNSUPPORTED".equals(reason)
                ? "Сервер не поддерживает согласованный WSS tbox.serial.v3. Требуется совместное обновление infra и APK."
                : "Мост отключён: " + reason + ". Повторное подключение — вручную.";
        app.remote.bridge(message, false, false, "");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Covers destruction without a prior finish. The receiver and wake lock are released only
     * here, not in finish.
     */
    @Override public void onDestroy() {
        if (bridge != null) bridge.abort("SERVICE_DESTROYED");
        if (!ended) finish("SERVICE_DESTROYED");
        if (receiverRegistered) unregisterReceiver(usbEvents);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (app.service == this) app.service = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Tracks one current adapter and whether it is gone. Reader failures pass only for that
     * adapter while it is present and owns the reader, and a detach passes once per attach; close
     * is permanent.
     */
    static final class ReaderEvents {
        interface Logger { void write(String line); }
        interface Failed { void accept(SerialBridge.Usb usb, UsbReader.Failure failure); }
        interface Detached { void accept(SerialBridge.Usb usb, long observedNs, String evidence); }

        private final Failed failed;
        private final Detached detached;
        private final Logger log;
        private SerialBridge.Usb current;
        private boolean gone;
        private boolean closed;

        ReaderEvents(Failed failed, Detached detached, Logger log) {
            this.failed = failed;
            this.detached = detached;
            this.log = log;
        }

        void attached(SerialBridge.Usb source, long observedNs) {
            if (closed) return;
            current = source;
            gone = false;
            log.write("event=service_attach usb=" + source.identity()
                    + " observed_ns=" + observedNs);
        }

        void read(SerialBridge.Usb source, UsbReader.Failure failure) {
            // Every callback is logged, including rejected ones; the current= field records
            // whether it was accepted.
            boolean accepted = !closed && source == current && !gone && source.ownsReader(failure.reader);
            log.write("event=reader_callback usb=" + source.identity() + " " + failure.fields()
                    + " " + failure.queueStats + " owns_reader=" + source.ownsReader(failure.reader) + " current=" + accepted);
            if (accepted) failed.accept(source, failure);
        }

        /**
         * Returns true only for the first detach of the current adapter; attached resets gone for
         * the next one.
         */
        boolean detach(SerialBridge.Usb source, long observedNs, String evidence) {
            if (closed || source != current || gone) return false;
            gone = true;
            log.write("event=service_detach usb=" + source.identity()
                    + " observed_ns=" + observedNs + " evidence=" + evidence);
            detached.accept(source, observedNs, evidence);
            return true;
        }

        void close() { closed = true; current = null; }
    }
}
