package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.dorlenix.check.host.Host;
import ru.dorlenix.check.host.RemoteStandIn;
import ru.dorlenix.check.host.StandInServer;
import ru.dorlenix.check.host.TBox;
import ru.dorlenix.check.host.TBoxConnection;
import ru.dorlenix.check.host.UsbPermissionDialog;

/** The unlock tab's operation jobs, run from MainActivity against the stand-in server and T-Box. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TBoxConnection.class, UsbPermissionDialog.class})
public class UnlockOperationsTest {
  private static StandInServer server;
  private MainActivity screen;
  private CheckApplication app;
  private RemoteStandIn.Vehicle vehicle;

  @BeforeClass public static void server() throws Exception { server = StandInServer.shared(); }

  @After public void noLostReplies() { RemoteStandIn.of(server).dropReplies = 0; }

  private void signIn(String vin) {
    vehicle = RemoteStandIn.of(server).vehicle(vin);
    screen = UnlockTabTest.signIn(server, vin);
    app = (CheckApplication) screen.getApplication();
  }

  private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

  private String circle() { return String.valueOf(screen.findViewById(R.id.action_circle).getContentDescription()); }

  private void tap(int id) {
    screen.findViewById(id).performClick();
    Host.run(100);
  }

  /** Taps what the screen (a dialog first) shows as {@code shown}. */
  private void tap(String shown) {
    assertTrue(shown, Host.until(() -> Host.find(screen, shown) != null, 10_000));
    Host.tap(screen, Host.find(screen, shown));
  }

  private String dialog() {
    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? Host.screen(screen) : "";
  }

  private boolean finished() { return Host.until(() -> !app.remote.activeOperation() && !app.remote.busy && !app.remote.refreshing, 30_000); }

  /** Connects the bridge and reads the T-Box's status. */
  private void connectAndReadStatus() {
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> circle().equals("Получить статус") && screen.findViewById(R.id.action_circle).isEnabled(), 15_000));
    tap(R.id.action_circle);
    assertTrue(Host.until(app.remote::activeOperation, 10_000));
    assertTrue(finished());
  }

  @Test public void installAsksForTheSimOperatorThenRebootsTheTBox() {
    TBox box = TBox.plug(true);
    String boot = box.bootId;
    signIn("XTA21000000000201");
    connectAndReadStatus();
    assertEquals("Установить фикс", circle());
    tap(R.id.action_circle);
    tap("Другое");
    assertTrue(dialog(), dialog().contains("Допуск к записи проверяет сервер заново"));
    ((TextView) Host.find(screen, "APN")).setText("m2m..tele2");
    tap("Подтвердить");
    assertTrue(dialog(), dialog().contains("APN некорректен"));
    assertEquals("nothing sent", 1, app.remote.history.length());
    ((TextView) Host.find(screen, "APN")).setText("m2m.tele2.ru");
    tap("Подтвердить");
    assertTrue(Host.until(app.remote::activeOperation, 10_000));
    assertTrue(finished());
    assertEquals("Установка выполнена и проверена\n2.3.1", text(R.id.result));
    assertEquals("2.3.1", box.fix);
    assertEquals("m2m.tele2.ru", box.apn);
    assertNotEquals("the T-Box rebooted", boot, box.bootId);
    assertTrue("the install stays a live result across the reboot", text(R.id.sim_details).contains("Статус от "));
    assertEquals("custom", app.remote.operation.optJSONObject("parameters").optString("mobile_operator"));
  }

  @Test public void uninstallRemovesTheFixTheStatusFound() {
    TBox box = TBox.plug(true);
    box.fix = "2.2.0";
    signIn("XTA21000000000202");
    connectAndReadStatus();
    assertEquals("Удалить фикс", circle());
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> dialog().contains("uninstaller её ветки"), 10_000));
    assertFalse(dialog().contains("Другое"));
    assertTrue(dialog(), dialog().contains("Допуск к записи проверяет сервер заново"));
    tap("Подтвердить");
    assertTrue(Host.until(app.remote::activeOperation, 10_000));
    assertTrue(finished());
    assertEquals("Удаление выполнено и проверено", text(R.id.result));
    assertNull(box.fix);
    assertEquals("2.2.0", app.remote.operation.optJSONObject("result").optString("removed_fix_version"));
  }

  @Test public void cancelStopsTheOperationWhileTheTBoxIsBusy() {
    TBox box = TBox.plug(true);
    signIn("XTA21000000000203");
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> circle().equals("Получить статус") && screen.findViewById(R.id.action_circle).isEnabled(), 15_000));
    box.answerDelayMs = 3_000;
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> app.remote.events != null && app.remote.events.cursor >= 2 && screen.findViewById(R.id.action_circle).isEnabled(), 10_000));
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> text(R.id.action_hint).equals("Ожидаем результат сервера"), 5_000));
    assertTrue(finished());
    assertEquals("cancelled", app.remote.operation.optString("state"));
    assertTrue(text(R.id.result), text(R.id.result).startsWith("Операция остановлена\n"));
  }

  @Test public void resolveFindsTheSameRequestOrForgetsIt() {
    TBox.plug(true);
    signIn("XTA21000000000204");
    RemoteStandIn.of(server).dropReplies = 1;
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> circle().equals("Получить статус") && screen.findViewById(R.id.action_circle).isEnabled(), 15_000));
    tap(R.id.action_circle);
    Host.until(() -> circle().startsWith("Уточнить состояние") && screen.findViewById(R.id.action_circle).isEnabled(), 15_000);
    assertTrue(Host.screen(screen) + server.seen, circle().startsWith("Уточнить состояние") && screen.findViewById(R.id.action_circle).isEnabled());
    tap(R.id.action_circle);
    tap("Забыть запрос");
    assertNull(app.remote.pending);
    assertEquals("Получить статус", circle());

    RemoteStandIn.of(server).dropReplies = 1;
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> circle().startsWith("Уточнить состояние") && screen.findViewById(R.id.action_circle).isEnabled(), 15_000));
    String request = app.remote.pending.optString("client_request_id");
    tap(R.id.action_circle);
    tap("Уточнить");
    assertTrue(Host.until(() -> app.remote.pending == null && app.remote.operation != null, 10_000));
    assertEquals(request, app.remote.operation.optString("client_request_id"));
    assertTrue(finished());
    assertEquals("succeeded", app.remote.operation.optString("state"));
  }

  @Test public void modelChoiceSavesTheProfileAndRereadsAStaleOne() {
    signIn("XTA21000000000205");
    vehicle.revision = 7;
    tap(R.id.model_details);
    tap("Taishan");
    assertTrue(Host.until(() -> app.remote.profile.optLong("revision") == 7 && !app.remote.busy, 10_000));
    assertEquals("the stale save changed nothing", "dream", vehicle.model);
    assertEquals("Dream", text(R.id.model_details));
    tap(R.id.model_details);
    tap("Taishan");
    assertTrue(Host.until(() -> text(R.id.model_details).equals("Taishan"), 10_000));
    assertEquals(8, vehicle.revision);
  }

  @Test public void timezoneWheelAppliesTheChosenOffset() {
    TBox box = TBox.plug(true);
    signIn("XTA21000000000206");
    tap(R.id.action_circle);
    assertTrue(Host.until(() -> screen.findViewById(R.id.timezone_select).isEnabled(), 15_000));
    tap(R.id.timezone_select);
    assertTrue(dialog(), dialog().contains(screen.getString(R.string.timezone_context)));
    assertTrue(dialog(), dialog().contains("Изменение пояса доступно по данным сервера."));
    tap("UTC+7 · Красноярск");
    Host.run(1_000);
    tap("Применить часовой пояс");
    assertTrue(Host.until(app.remote::activeOperation, 10_000));
    assertTrue(finished());
    assertEquals("Часовой пояс\nUTC+7 · Красноярск ›", text(R.id.timezone_select));
    assertEquals(420, box.timezone);
    assertEquals(420, app.remote.profile.optInt("timezone_preference_minutes"));
  }

  @Test public void reportCopiesTheOperationAndHistoryLoadsMorePages() {
    String vin = "XTA21000000000207";
    for (int i = 0; i < 51; i++) RemoteStandIn.of(server).vehicle(vin).past("status");
    signIn(vin);
    assertEquals(50, app.remote.history.length());
    tap(R.id.result);
    assertTrue(dialog(), dialog().contains("Результат из истории"));
    tap("Копировать");
    ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
    String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(copied, copied.startsWith("T-Box · экранный отчёт\nВерсия APK: " + BuildConfig.VERSION_NAME));
    assertTrue(copied, copied.contains(app.remote.operation.optString("operation_id")));

    tap(R.id.result);
    tap("История");
    tap("Ещё");
    assertTrue(Host.until(() -> dialog().contains("История операций") && app.remote.nextBefore == null, 10_000));
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(51, list.getCount());
    list.performItemClick(null, 50, 50);
    Host.run(100);
    assertEquals(app.remote.history.optJSONObject(50), app.remote.operation);
    assertTrue(dialog(), dialog().contains("operation_id: " + app.remote.operation.optString("operation_id")));
  }
}
