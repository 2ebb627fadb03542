package ru.dorlenix.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one screen: the sign-in form while there is no session, then the unlock and telematics tabs.
 * It is the single listener of the auth, remote and telematics controllers while it is started.
 */
public final class MainActivity extends Activity implements AuthController.Listener,
        RemoteController.Listener, TelematicsController.Listener {
    private static final int SAVE_REPORT = 1;
    private CheckApplication app;
    private AccountMenu menu;
    private SmsWakeDialogs dialogs;
    private boolean resumed;
    /** The operation the user asked to cancel, kept for GraphiteState. */
    private String cancelledOperation;
    private String shownMessage = "";
    /** The report whose copy the document picker was asked for. */
    private String savedReport;
    /** The history's next page was asked for; the list opens again once it has arrived. */
    private boolean historyPage;
    private GraphiteState state;
    private View loginForm, signedIn, dashboard;
    private EditText vin, password;
    private Button login, tabUnlock, tabTelematics, timezone, errorReport;
    private TextView message, hint, result, model, sim, bridge;
    private CircleActionView circle;
    private TelematicsView telematics;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (CheckApplication) getApplication();
        setContentView(R.layout.activity_main);
        loginForm = (View) findViewById(R.id.login_form).getParent();
        signedIn = findViewById(R.id.signed_in);
        dashboard = (View) findViewById(R.id.dashboard).getParent();
        vin = findViewById(R.id.vin); password = findViewById(R.id.password);
        login = findViewById(R.id.login); message = findViewById(R.id.message);
        tabUnlock = findViewById(R.id.tab_unlock); tabTelematics = findViewById(R.id.tab_telematics);
        circle = findViewById(R.id.action_circle); hint = findViewById(R.id.action_hint);
        result = findViewById(R.id.result); errorReport = findViewById(R.id.error_report);
        model = findViewById(R.id.model_details); sim = findViewById(R.id.sim_details);
        bridge = findViewById(R.id.bridge_details); timezone = findViewById(R.id.timezone_select);
        telematics = findViewById(R.id.telematics);
        ((TextView) findViewById(R.id.version)).setText("Версия " + BuildConfig.VERSION_NAME);
        vin.setText(app.controller.vin);
        menu = new AccountMenu(this, app.controller);
        dialogs = new SmsWakeDialogs(this, app);
        login.setOnClickListener(v -> app.controller.login(vin.getText().toString(), password.getText().toString()));
        findViewById(R.id.account_menu).setOnClickListener(v -> menu.open());
        tabUnlock.setOnClickListener(v -> app.telematics.select(TelematicsController.Tab.UNLOCK));
        tabTelematics.setOnClickListener(v -> app.telematics.select(TelematicsController.Tab.TELEMATICS));
        circle.setOnClickListener(v -> act());
        result.setOnClickListener(v -> operationReport());
        model.setOnClickListener(v -> chooseModel());
        timezone.setOnClickListener(v -> chooseTimezone());
        bridge.setOnClickListener(v -> app.journal.copy(text -> runOnUiThread(() -> {
            if (text == null) { telematicsNotice("Журнал моста не удалось скопировать."); return; }
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Журнал моста", text));
            telematicsNotice("Журнал моста скопирован.");
        })));
        findViewById(R.id.wake_vehicle).setOnClickListener(v -> dialogs.open(false));
        findViewById(R.id.vehicle_sim_settings).setOnClickListener(v -> dialogs.open(true));
        errorReport.setOnClickListener(v -> report());
        findViewById(R.id.login_report).setOnClickListener(v -> report());
        usbAttached(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        usbAttached(intent);
    }

    /** A T-Box that re-enumerates during a reboot reaches the bridge service through this activity. */
    private void usbAttached(Intent intent) {
        if (intent == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) return;
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null && app.service != null) app.service.activityAttached(device);
    }

    @Override protected void onStart() {
        super.onStart();
        app.controller.attach(this);
        app.remote.attach(this);
        app.telematics.attach(this);
        app.wake.listener = this::telematicsChanged;
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        app.telematics.foreground(true);
        render();
    }

    @Override protected void onPause() {
        resumed = false;
        app.telematics.foreground(false);
        super.onPause();
    }

    @Override protected void onStop() {
        app.controller.detach(this);
        app.remote.detach(this);
        app.telematics.detach(this);
        app.wake.listener = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        menu.close();
        dialogs.clear();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        dialogs.permissionResult(code, results, resumed);
    }

    @Override public void onChanged() { menu.render(); render(); }
    @Override public void changed() { menu.render(); render(); }
    @Override public void telematicsChanged() { render(); }

    @Override public void telematicsNotice(String text) {
        if (text == null || text.isEmpty()) return;
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    void logout() { app.logout(); render(); }

    boolean canLogout() {
        return !app.controller.busy && GraphiteState.from(app.remote, cancelledOperation).logout;
    }

    private void render() {
        if (app == null || menu == null) return;
        AuthController auth = app.controller;
        AuthSession session = auth.session;
        loginForm.setVisibility(session == null ? View.VISIBLE : View.GONE);
        signedIn.setVisibility(session == null ? View.GONE : View.VISIBLE);
        boolean telematicsShown = session != null && app.telematics.tab == TelematicsController.Tab.TELEMATICS;
        dialogs.bind(session, telematicsShown, resumed);
        if (session == null) {
            vin.setEnabled(!auth.busy); password.setEnabled(!auth.busy); login.setEnabled(!auth.busy);
            login.setText(auth.busy ? "Вход…" : getString(R.string.login));
            message.setText(auth.message);
            message.setTextColor(getColor(auth.error ? R.color.error : R.color.secondary));
            return;
        }
        password.setText("");
        tabUnlock.setSelected(!telematicsShown); tabTelematics.setSelected(telematicsShown);
        tabUnlock.setAlpha(telematicsShown ? 0.6f : 1f); tabTelematics.setAlpha(telematicsShown ? 1f : 0.6f);
        dashboard.setVisibility(telematicsShown ? View.GONE : View.VISIBLE);
        telematics.setVisibility(telematicsShown ? View.VISIBLE : View.GONE);
        app.telematics.localControlProgress = dialogs.progress();
        boolean freePlus = app.remote.profile != null
                && "free_plus".equals(app.remote.profile.optString("model_id"));
        telematics.show(app.telematics, freePlus, dialogs.eligible());
        RemoteController remote = app.remote;
        state = GraphiteState.from(remote, cancelledOperation);
        circle.show(state);
        hint.setText(state.detail);
        result.setText(state.result);
        model.setText(state.model);
        sim.setText(SimState.text(remote));
        bridge.setText(state.connection);
        timezone.setText(state.timezone);
        timezone.setEnabled(state.timezoneEnabled);
        errorReport.setVisibility(state.report ? View.VISIBLE : View.GONE);
        if (!remote.message.equals(shownMessage)) {
            shownMessage = remote.message;
            if (!GraphiteState.isError(shownMessage)) telematicsNotice(shownMessage);
        }
        if (historyPage && !remote.busy) { historyPage = false; history(); }
    }

    /** Acts on the circle by the action the dashboard offers. */
    private void act() {
        if (state == null || !state.enabled) return;
        RemoteController remote = app.remote;
        switch (state.action) {
            case CONNECT: connect(); break;
            case STATUS: remote.start("status"); break;
            case INSTALL: remote.prepareConfirmation("install", this::confirm); break;
            case UNINSTALL: remote.prepareConfirmation("uninstall", this::confirm); break;
            case CANCEL:
                if (remote.operation != null) cancelledOperation = remote.operation.optString("operation_id");
                remote.cancel(); break;
            case RESOLVE: resolve(); break;
            case RELOAD:
                if (remote.profile == null || remote.profile.isNull("model_id")) remote.reloadProfile();
                else remote.reload();
                break;
            default: break;
        }
    }

    /**
     * Confirms an install or uninstall as the controller describes it. An install also asks for the
     * operator of the car's SIM from the server's catalog, or «Другое» with an APN; the choice is
     * kept as the draft of the next confirmation.
     */
    private void confirm(RemoteController.Confirmation confirmation) {
        RemoteController remote = app.remote;
        boolean install = confirmation.action.equals("install");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 0);
        RadioGroup operators = new RadioGroup(this);
        EditText apn = new EditText(this);
        TextView problem = new TextView(this);
        if (install) {
            JSONObject draft = remote.mobileDraft(confirmation);
            JSONArray profiles = confirmation.mobile.catalog.optJSONArray("profiles");
            for (int i = 0; i <= profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                RadioButton choice = new RadioButton(this);
                choice.setId(View.generateViewId());
                choice.setTag(profile == null ? "custom" : profile.optString("id"));
                choice.setText(profile == null ? "Другое" : profile.optString("name") + " · " + profile.optString("apn"));
                operators.addView(choice);
                if (choice.getTag().equals(draft.optString("mobile_operator"))) operators.check(choice.getId());
            }
            apn.setContentDescription("APN");
            apn.setHint("APN для «Другое»");
            apn.setSingleLine(true);
            apn.setText(draft.optString("apn"));
            problem.setTextColor(getColor(R.color.error));
            form.addView(operators);
            form.addView(apn);
            form.addView(problem);
        }
        ScrollView choices = new ScrollView(this);
        choices.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(OperationState.actionName(confirmation.action))
                .setMessage((install ? getString(R.string.install_context) + "\n\n" + confirmation.text() + "\n\n"
                        + getString(R.string.install_warning) + "\n" + getString(R.string.install_existing_fix) : confirmation.text())
                        + "\n\n" + remote.modificationNotice())
                .setView(install ? choices : null)
                .setPositiveButton("Подтвердить", null).setNegativeButton("Отмена", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (install) {
                View chosen = operators.findViewById(operators.getCheckedRadioButtonId());
                String operator = chosen == null ? "" : (String) chosen.getTag();
                String custom = operator.equals("custom") ? apn.getText().toString().trim() : "";
                if (operator.isEmpty()) { problem.setText("Выберите оператора SIM-карты."); return; }
                if (operator.equals("custom") && !MobileInstall.validApn(custom)) {
                    problem.setText("APN некорректен: латинские буквы, цифры и дефисы, части через точку.");
                    return;
                }
                remote.saveMobileDraft(confirmation, operator, custom);
                confirmation.parameters = confirmation.mobile.parameters(operator, custom);
            }
            dialog.dismiss();
            remote.startConfirmed(confirmation);
        });
    }

    /** A request without a confirmed answer: ask the server about that same request, or forget it here. */
    private void resolve() {
        RemoteController remote = app.remote;
        new AlertDialog.Builder(this).setTitle("Ответ не подтверждён")
                .setMessage(state.result + "\n\n«Забыть запрос» удаляет только запись на телефоне; "
                        + "принятая сервером операция продолжится.")
                .setPositiveButton("Уточнить", (d, w) -> remote.retry())
                .setNeutralButton("Забыть запрос", (d, w) -> remote.forgetPending())
                .setNegativeButton("Отмена", null).show();
    }

    /** The models the app knows; a profile changed meanwhile is reread by the controller. */
    private void chooseModel() {
        RemoteController remote = app.remote;
        if (remote.profile == null) return;
        String[] ids = {"free_plus", "dream", "taishan"}, names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) names[i] = OperationState.modelName(ids[i]);
        new AlertDialog.Builder(this).setTitle("Модель автомобиля")
                .setSingleChoiceItems(names, Arrays.asList(ids).indexOf(remote.profile.optString("model_id")), (d, which) -> {
                    d.dismiss();
                    remote.saveModel(ids[which]);
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** The timezone wheel; only «Применить часовой пояс» starts a timezone_set operation. */
    private void chooseTimezone() {
        RemoteController remote = app.remote;
        JSONObject observed = remote.timezone.observation;
        Integer initial = remote.timezone.selected != null ? remote.timezone.selected
                : observed == null ? null : TimezoneState.integer(observed.opt("observed_offset_minutes"));
        TimezoneWheel wheel = new TimezoneWheel(this, GraphiteState.offsets(remote), initial);
        new AlertDialog.Builder(this).setTitle("Часовой пояс")
                .setMessage(getString(R.string.timezone_context) + "\n\n" + remote.timezoneNotice() + "\n\n"
                        + remote.timezone.text(remote.profile))
                .setView(wheel)
                .setPositiveButton("Применить часовой пояс", (d, w) -> {
                    remote.chooseTimezone(wheel.selected());
                    remote.applyTimezone();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /** The selected operation's full report with its events, a copy for the clipboard, and the way to the history. */
    private void operationReport() {
        RemoteController remote = app.remote;
        String report = remote.operationReport();
        String events = remote.events == null ? "" : remote.events.text();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Отчёт операции")
                .setMessage(report.isEmpty() ? "Операция не выбрана." : report + (events.isEmpty() ? "" : "\n\nСобытия:\n" + events))
                .setNegativeButton("История", (d, w) -> history());
        if (!report.isEmpty()) dialog.setPositiveButton("Копировать", (d, w) -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Отчёт операции",
                    OperationState.copyText(BuildConfig.VERSION_NAME, report, events)));
            telematicsNotice("Отчёт скопирован.");
        });
        dialog.show();
    }

    /** The operations the server listed, newest first; a tap opens one's report, «Ещё» loads the next page. */
    private void history() {
        RemoteController remote = app.remote;
        String[] items = new String[remote.history.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject operation = remote.history.optJSONObject(i);
            items[i] = OperationState.actionName(operation.optString("action")) + " · "
                    + OperationState.verdict(operation) + " · " + operation.optString("created_at");
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("История операций")
                .setNegativeButton("Закрыть", null);
        if (items.length == 0) dialog.setMessage("Операций пока нет.");
        else dialog.setItems(items, (d, which) -> {
            remote.select(remote.history.optJSONObject(which));
            operationReport();
        });
        if (remote.nextBefore != null) dialog.setNeutralButton("Ещё", (d, w) -> {
            remote.moreHistory();
            historyPage = remote.busy;
        });
        dialog.show();
    }

    /** Writes a redacted report of the remote state, then offers to share or save it. */
    private void report() {
        ReportFiles.create(app, new ErrorReport(app.remote), file -> {
            if (isDestroyed()) return;
            if (file == null) { telematicsNotice("Отчёт не удалось создать."); return; }
            new AlertDialog.Builder(this).setTitle(R.string.report).setMessage(file.getName())
                    .setPositiveButton("Поделиться", (d, w) -> startActivity(
                            Intent.createChooser(ReportFiles.share(this, file), "Отправить отчёт")))
                    .setNegativeButton("Сохранить", (d, w) -> {
                        savedReport = file.getName();
                        startActivityForResult(ReportFiles.save(file), SAVE_REPORT);
                    }).show();
        });
    }

    /** The document the user chose for a saved report; the copy is written off the main thread. */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != SAVE_REPORT || result != RESULT_OK || data == null || data.getData() == null) return;
        File source = ReportFiles.find(this, savedReport);
        ReportFiles.saveTo(this, source, data.getData(), success -> runOnUiThread(() ->
                telematicsNotice(success ? "Отчёт сохранён." : "Отчёт не удалось сохранить.")));
    }

    private void connect() {
        List<UsbDevice> devices = app.usbAccess.devices();
        if (devices.isEmpty()) {
            app.remote.notice("ACM-устройство T-Box не найдено. Подключите T-Box кабелем USB и повторите.");
        } else if (devices.size() == 1) {
            app.usbAccess.request(devices.get(0));
        } else {
            String[] names = new String[devices.size()];
            for (int i = 0; i < names.length; i++) {
                UsbDevice d = devices.get(i);
                names[i] = d.getDeviceName() + String.format(" (%04x:%04x)", d.getVendorId(), d.getProductId());
            }
            new AlertDialog.Builder(this).setTitle("Выберите USB-устройство")
                    .setItems(names, (d, which) -> app.usbAccess.request(devices.get(which)))
                    .setNegativeButton("Отмена", null).show();
        }
    }
}
