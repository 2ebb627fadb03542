/*
 * Drives one USB-permission request through its phases using Host callbacks for time, scheduling,
 * device state and results. begin either finishes at once when access is already granted or
 * schedules a timer that opens the system dialog. attached and dialogResult feed later events back
 * in, and each step re-checks the epoch, the deadline and device presence, cancelling on failure.
 */
package ru.dorlenix.check;

/**
 * Epoch-bound USB-permission request for the reboot action.
 * Four phases prevent a second system dialog, effects of stale callbacks,
 * and a late grant past the deadline.
 */
final class RebootUsbPermission {
    static final long GRACE_MS = 1_000L;

    interface Host {
        long nowNs();
        void later(Runnable value, long delayMs);
        void remove(Runnable value);
        boolean current(String epoch);
        boolean present();
        boolean granted();
        void requestDialog(String epoch);
        void cancelDialog();
        void detached();
        void result(String epoch, boolean accepted);
        void log(String value);
    }

    private enum Phase { IDLE, WAITING, DIALOG, DONE }

    private final Host host;
    private Phase phase = Phase.IDLE;
    private String epoch;
    private long deadlineNs;
    private Runnable timer;

    RebootUsbPermission(Host host) {
        this.host = host;
    }

    void begin(String usbEpoch, long deadline) {
        // Only an idle instance starts, so a repeat begin while waiting, in the dialog or after
        // DONE does nothing until cancel resets it.
        if (phase != Phase.IDLE || !host.current(usbEpoch)) return;
        epoch = usbEpoch;
        deadlineNs = deadline;
        phase = Phase.WAITING;
        if (!needsAccess("immediate")) return;
        timer = () -> {
            if (phase != Phase.WAITING || !usbEpoch.equals(epoch)) return;
            timer = null;
            if (!needsAccess("after_attach")) return;
            phase = Phase.DIALOG;
            log("requested", "system_dialog");
            try {
                host.requestDialog(usbEpoch);
            } catch (RuntimeException failure) {
                dialogResult(usbEpoch);
            }
        };
        // Round the remaining time up to whole milliseconds, capped at the grace period.
        long remaining = deadlineNs - host.nowNs();
        // For example, 2_500_000 ns left gives 3 ms, 5 s left gives 1000 ms, and a passed deadline
        // gives 0.
        long relative = Math.min(GRACE_MS, Math.max(0L, (remaining + 999_999L) / 1_000_000L));
        host.later(timer, relative);
    }

    void attached(String usbEpoch) {
        if (usbEpoch == null || !usbEpoch.equals(epoch)) return;
        if (phase == Phase.WAITING || phase == Phase.DIALOG) {
            // An attach can finish the request early if the grant is already in place, and the
            // reason records which phase saw it.
            needsAccess(phase == Phase.DIALOG ? "system_dialog" : "after_attach");
        }
    }

    void dialogResult(String usbEpoch) {
        // Results outside DIALOG or for another epoch are ignored, which covers stale callbacks.
        if (phase != Phase.DIALOG || !epoch.equals(usbEpoch) || !deviceCurrent()) return;
        finish(host.granted(), "system_dialog");
    }

    private boolean needsAccess(String reason) {
        if (!deviceCurrent()) return false;
        if (!host.granted()) return true;
        finish(true, reason);
        return false;
    }

    private boolean deviceCurrent() {
        // A stale epoch or a passed deadline cancels silently, while a missing device also tells
        // the host it was detached.
        if (!host.current(epoch) || host.nowNs() >= deadlineNs) {
            cancel();
            return false;
        }
        if (!host.present()) {
            cancel();
            host.detached();
            return false;
        }
        return true;
    }

    /**
     * DONE blocks further begin calls, and the timer and dialog are cleared before the host
     * receives the result.
     */
    private void finish(boolean accepted, String reason) {
        phase = Phase.DONE;
        clearCallbacks();
        log(accepted ? "granted" : "denied", reason);
        host.result(epoch, accepted);
    }

    void cancel() {
        phase = Phase.IDLE;
        epoch = null;
        clearCallbacks();
    }

    private void clearCallbacks() {
        if (timer != null) {
            host.remove(timer);
            timer = null;
        }
        host.cancelDialog();
    }

    private void log(String status, String reason) {
        host.log("event=reboot_usb_permission usb_epoch=" + epoch
                + " status=" + status
                + " reason=" + reason);
    }
}
