/*
 * Runs the user-facing wake flow: number entry, confirmation, the permission request, SIM choice
 * and finally SmsWakeController.send. The flow state is consent, which holds the confirmed number
 * until dispatch; permissionCode, which is non-zero while a permission request is outstanding;
 * dialog, the one tracked dialog; and owner, the session the flow belongs to. Every step rechecks
 * eligible() and the captured session, so a session change, a tab change or other telematics or
 * remote activity abandons it. bind, called with the screen's visibility, resumes an interrupted
 * flow and shows stored notices.
 */
package ru.dorlenix.check;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

final class SmsWakeDialogs {
    /**
     * Shared counter handing out request codes from 1000 to 65000, wrapping back to 1000, so a
     * result for an earlier request cannot match the current code.
     */
    private static int nextPermissionCode = 1000;
    private final MainActivity screen;
    private final CheckApplication app;
    private final SmsWakeController wake;
    PermissionPrompt permissions;
    private String consent;
    private int permissionCode;
    private AuthSession owner;
    private AlertDialog dialog;
    /**
     * Set while advance runs, to block nested advance calls.
     */
    private boolean advancing;

    interface PermissionPrompt { void request(String[] permissions, int code); }

    SmsWakeDialogs(MainActivity screen, CheckApplication app) {
        this.screen = screen;
        this.app = app;
        wake = app.wake;
        permissions = screen::requestPermissions;
    }

    /**
     * While a confirmed number waits for dispatch, reports the preparation text instead of the
     * controller's progress.
     */
    String progress() {
        return consent == null ? wake.progress()
            : "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 SMS\u2026";
    }
    /**
     * The flow is allowed only for the current session, on the telematics tab, with reported
     * availability "offline", with no pending telematics or remote operation and no busy wake
     * attempt.
     */
    boolean eligible() {
        return owner != null && owner == app.controller.session
            && app.telematics.tab == TelematicsController.Tab.TELEMATICS
            && "offline".equals(app.telematics.reportedAvailability())
            && app.telematics.pending == null && !app.remote.activeOperation()
            && app.remote.pending == null && !wake.busy();
    }

    /**
     * A session change or a hidden screen drops the flow. When the screen is visible and resumed,
     * an ineligible state also drops it unless a connection refresh is running. A pending consent
     * with no permission request or dialog resumes at advance, and then any stored notice is
     * shown.
     */
    void bind(AuthSession session, boolean visible, boolean resumed) {
        if (owner != session || !visible) clear();
        owner = session;
        if (!visible || !resumed) return;
        if (!eligible() && !app.telematics.refreshingConnection()) clear();
        if (consent != null && permissionCode == 0 && dialog == null
            && eligible() && !advancing) advance();
        String result = wake.takeNotice();
        if (!result.isEmpty()) screen.telematicsNotice(result);
    }

    /**
     * Resets the flow state but keeps owner.
     */
    void clear() {
        consent = null; permissionCode = 0;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }
    private void refresh() { screen.telematicsChanged(); }
    private void stop(String error) {
        clear();
        if (!error.isEmpty()) screen.telematicsNotice(error);
        refresh();
    }

    /**
     * With onlyNumber, only edits the number. Otherwise the wake text is required, and the flow
     * starts with number entry when no number is saved and goes straight to confirmation when one
     * is.
     */
    void open(boolean onlyNumber) {
        if (!eligible() || dialog != null || consent != null || !onlyNumber && owner.smsWakeText == null) return;
        String current = wake.number(owner.vin);
        if (onlyNumber || current.isEmpty()) editNumber(!onlyNumber, current);
        else confirm(current);
    }

    /**
     * The session is captured so that a click arriving after the session has changed is ignored.
     */
    private void editNumber(boolean confirmAfter, String seed) {
        AuthSession session = owner;
        EditText field = new EditText(screen); field.setId(R.id.vehicle_sim_number);
        field.setSingleLine(true); field.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        field.setHint("+7 999 123-45-67"); field.setText(seed); field.setSelection(seed.length());
        // Keeps the typed number out of saved view state and, on Android O and later, out of
        // autofill.
        field.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        FrameLayout box = new FrameLayout(screen);
        // 20 dp converted to pixels; at density 2.75 this gives 55 px.
        int pad = Math.round(screen.getResources().getDisplayMetrics().density * 20);
        box.setPadding(pad, 0, pad, 0); box.addView(field);
        AlertDialog input = new AlertDialog.Builder(screen)
            .setTitle("\u041d\u043e\u043c\u0435\u0440 SIM \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044f")
            .setView(box).setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null)
            .setPositiveButton("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", null).create();
        track(input); field.requestFocus();
        // The handler is set on the button itself after track has shown the dialog, because
        // getButton returns null before show. This keeps the dialog open when an error is set,
        // unlike a builder listener.
        input.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (dialog != input || session != owner || !eligible()) return;
            String offered = SmsWakeController.normalize(field.getText().toString());
            if (offered.isEmpty()) {
                field.setError("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u0432 \u043c\u0435\u0436\u0434\u0443\u043d\u0430\u0440\u043e\u0434\u043d\u043e\u043c "
                    + "\u0444\u043e\u0440\u043c\u0430\u0442\u0435, \u043d\u0430\u0447\u0438\u043d\u0430\u044f \u0441 +."); return; }
            if (!wake.saveNumber(session.vin, offered)) {
                field.setError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u043e\u043c\u0435\u0440."); return; }
            // After a successful save, closes the dialog and, for the send flow, moves on to
            // confirmation with the normalized number.
            input.dismiss(); dialog = null; if (confirmAfter) confirm(offered);
        });
    }

    private void track(AlertDialog next) {
        dialog = next;
        // Clears dialog only if it still points to this dialog, so a late dismiss of a replaced
        // dialog cannot clear a newer one.
        next.setOnDismissListener(d -> { if (dialog == next) dialog = null; });
        next.show();
    }

    private void confirm(String number) {
        AuthSession session = owner;
        AlertDialog confirmation = new AlertDialog.Builder(screen)
            .setTitle("\u0420\u0430\u0437\u0431\u0443\u0434\u0438\u0442\u044c \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c")
            .setMessage("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS \u0434\u043b\u044f \u043f\u0440\u043e\u0431\u0443\u0436\u0434\u0435\u043d\u0438\u044f "
                + "\u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044f \u043d\u0430 " + number
                + " \u0441 \u044d\u0442\u043e\u0433\u043e \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430?")
            .setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null)
            .setPositiveButton("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c SMS", (d, which) -> {
                // Accepted only while the saved number still equals the one shown and no consent
                // is pending.
                if (dialog != d || session != owner || !eligible()
                    || consent != null || !number.equals(wake.number(session.vin))) return;
                dialog = null; consent = number; advance(); refresh();
            }).create();
        track(confirmation);
    }

    /**
     * Stops when SMS is unsupported or the probe reports an error. Missing permissions are
     * requested, and the flow returns and continues in permissionResult. At least one SIM is
     * required. A selected SIM is used directly; otherwise the user picks from a list, and that
     * choice is remembered. Any runtime failure ends the flow with a message.
     */
    private void advance() {
        if (advancing || consent == null || !eligible()) return;
        advancing = true;
        try {
            SmsWakeController.Probe probe = wake.gateway.probe();
            if (!probe.supported || !probe.error.isEmpty()) {
                stop("\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 "
                    + "\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 SMS."); return; }
            ArrayList<String> required = new ArrayList<>();
            if (!probe.smsPermission) required.add(Manifest.permission.SEND_SMS);
            if (!probe.phonePermission) required.add(Manifest.permission.READ_PHONE_STATE);
            if (!required.isEmpty()) {
                permissionCode = nextPermissionCode++;
                // Example: after code 65000 is handed out the counter reads 65001, which wraps it
                // back to 1000.
                if (nextPermissionCode > 65000) nextPermissionCode = 1000;
                permissions.request(required.toArray(new String[0]), permissionCode);
                return;
            }
            if (probe.sims.isEmpty()) { stop("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0439 "
                + "\u0438\u0441\u0445\u043e\u0434\u044f\u0449\u0435\u0439 SIM."); return; }
            SmsWakeController.Sim selected = wake.selected(probe);
            if (selected != null) { dispatch(selected); return; }
            String[] labels = new String[probe.sims.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = probe.sims.get(i).label();
            AlertDialog choice = new AlertDialog.Builder(screen)
                .setTitle("SIM \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 SMS")
                .setItems(labels, (d, which) -> {
                    if (dialog != d || consent == null || !eligible()) return;
                    SmsWakeController.Sim sim = probe.sims.get(which);
                    wake.remember(sim); dispatch(sim); refresh();
                }).setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", (d, which) -> stop(""))
                .create();
            // Back or tapping outside ends the flow, just like the negative button.
            choice.setOnCancelListener(d -> stop(""));
            track(choice);
        } catch (RuntimeException exception) {
            stop("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c "
                + "\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0443 SMS.");
        } finally { advancing = false; }
    }

    private void dispatch(SmsWakeController.Sim sim) {
        // consent is cleared before send, so progress switches to the controller's state. Errors
        // returned before any attempt starts are shown here; later failures arrive through
        // takeNotice.
        String number = consent; consent = null; dialog = null;
        String error = wake.send(owner, number, sim);
        if (!error.isEmpty()) screen.telematicsNotice(error);
    }

    /**
     * Ignored unless it answers the outstanding code while consent is pending. An empty result
     * array stops the flow, and so does any denial. With both permissions confirmed by a fresh
     * probe and the screen not in the foreground, consent is kept, so bind resumes the flow later.
     */
    void permissionResult(int requestCode, int[] results, boolean foreground) {
        if (permissionCode == 0 || requestCode != permissionCode || consent == null) return;
        permissionCode = 0;
        if (results.length == 0) { stop("\u0417\u0430\u043f\u0440\u043e\u0441 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0439 \u043e\u0442\u043c\u0435\u043d\u0451\u043d."); return; }
        for (int result : results)
            if (result != PackageManager.PERMISSION_GRANTED) {
                stop("\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u043d\u0430 "
                    + "\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0443 SMS \u0438\u043b\u0438 \u0434\u043e\u0441\u0442\u0443\u043f \u043a "
                    + "\u0438\u0441\u0445\u043e\u0434\u044f\u0449\u0435\u0439 SIM."); return; }
        SmsWakeController.Probe probe;
        try { probe = wake.gateway.probe(); }
        catch (RuntimeException exception) {
            stop("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c "
                + "\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430.");
            return;
        }
        if (probe.smsPermission && probe.phonePermission) {
            // refresh runs whether or not advance is called.
            if (foreground && eligible()) advance(); refresh();
        } else stop("\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u0440\u0435\u0434\u043e\u0441\u0442\u0430\u0432\u0438\u043b "
            + "\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u0434\u043b\u044f SMS.");
    }
}
