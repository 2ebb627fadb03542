package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.dorlenix.check.host.Host;
import ru.dorlenix.check.host.RemoteStandIn;
import ru.dorlenix.check.host.StandInServer;
import ru.dorlenix.check.host.TBox;
import ru.dorlenix.check.host.TBoxConnection;
import ru.dorlenix.check.host.UsbPermissionDialog;

/** The unlock tab's jobs, run from MainActivity against the stand-in server and T-Box. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TBoxConnection.class, UsbPermissionDialog.class})
public class UnlockTabTest {
  private static StandInServer server;
  private MainActivity screen;
  private CheckApplication app;
  private RemoteStandIn.Vehicle vehicle;

  @BeforeClass public static void server() throws Exception { server = StandInServer.shared(); }

  @After public void answerYes() { UsbPermissionDialog.answer = true; }

  /** Signs in to a vehicle of its own on the server (a fresh VIN per test) and waits for the dashboard. */
  private void signIn(String vin, String model) {
    vehicle = RemoteStandIn.of(server).vehicle(vin);
    vehicle.model = model;
    screen = signIn(server, vin);
    app = (CheckApplication) screen.getApplication();
  }

  /** Starts the screen and signs in to {@code vin} on the stand-in; returns once the dashboard has loaded. */
  static MainActivity signIn(StandInServer server, String vin) {
    server.account(vin, "secret");
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    CheckApplication app = (CheckApplication) screen.getApplication();
    AccountJobsTest.type(screen, vin, "secret");
    assertTrue(Host.until(() -> app.remote.profile != null && !app.remote.busy, 15_000));
    return screen;
  }

  private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

  private String circle() { return String.valueOf(screen.findViewById(R.id.action_circle).getContentDescription()); }

  private void tapCircle() { screen.findViewById(R.id.action_circle).performClick(); }

  private void connect() {
    tapCircle();
    assertTrue(Host.until(() -> text(R.id.bridge_details).equals("Автомобиль подключён"), 15_000));
  }

  @Test public void dashboardAfterSignInShowsWhatTheServerHolds() {
    signIn("XTA21000000000101", "dream");
    for (String request : new String[] {"GET /v1/capabilities", "GET /v1/vehicle/profile",
        "GET /v1/operations/current", "GET /v1/operations?limit=50"}) {
      assertTrue(request, server.seen.contains(request));
    }
    assertEquals("Подключить автомобиль", circle());
    assertTrue(screen.findViewById(R.id.action_circle).isEnabled());
    assertEquals("Подключите T-Box к телефону через USB", text(R.id.result));
    assertEquals("Dream", text(R.id.model_details));
    assertEquals("Данные SIM ещё не получены", text(R.id.sim_details));
    assertEquals("Автомобиль не подключён", text(R.id.bridge_details));
    assertFalse(screen.findViewById(R.id.timezone_select).isEnabled());
    assertEquals(View.GONE, screen.findViewById(R.id.error_report).getVisibility());
    assertEquals("Выберите модель, подключите USB-мост и запустите проверку.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void connectFindsTheTBoxAsksForUsbAndStartsTheBridge() {
    signIn("XTA21000000000102", "dream");
    tapCircle();
    assertTrue(Host.until(() -> text(R.id.result).startsWith("ACM-устройство T-Box не найдено"), 2_000));
    TBox box = TBox.plug(false);
    UsbPermissionDialog.answer = false;
    tapCircle();
    assertTrue(Host.until(() -> text(R.id.result).startsWith("Доступ к USB не предоставлен"), 2_000));
    assertNull(app.service);
    UsbPermissionDialog.answer = true;
    connect();
    assertTrue(screen.getSystemService(UsbManager.class).hasPermission(box.device()));
    assertNotNull(app.service);
    assertNotNull(vehicle.bridge());
    assertEquals("Получить статус", circle());
  }

  @Test public void notificationSignOutAndAPulledCableCloseTheBridge() throws Exception {
    TBox box = TBox.plug(true);
    signIn("XTA21000000000103", "dream");
    connect();
    NotificationManager notifications = screen.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals("Отключить", shown.actions[0].title.toString());
    shown.actions[0].actionIntent.send();
    assertTrue(Host.until(() -> app.service == null, 5_000));
    assertEquals("Автомобиль не подключён", text(R.id.bridge_details));
    assertEquals("Подключите T-Box к телефону через USB", text(R.id.result));
    assertTrue(Host.until(() -> vehicle.bridge() == null, 2_000));

    connect();
    box.detach();
    assertTrue(Host.until(() -> text(R.id.result).equals("Связь с автомобилем прервана. Проверьте USB-подключение."), 5_000));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.error_report).getVisibility());

    TBox.plug(true);
    connect();
    screen.findViewById(R.id.account_menu).performClick();
    Host.find(screen, "Выйти").performClick();
    assertTrue(Host.until(() -> app.controller.session == null && app.service == null, 5_000));
    assertEquals(View.GONE, screen.findViewById(R.id.signed_in).getVisibility());
    assertTrue(Host.until(() -> vehicle.bridge() == null, 2_000));
  }

  @Test public void statusReadsTheTBoxOverTheBridge() {
    TBox box = TBox.plug(true);
    box.fix = "2.3.1";
    box.timezone = 420;
    box.mnc = "99";
    box.operator = "25099";
    box.imsi = "250991234567890";
    signIn("XTA21000000000104", "dream");
    connect();
    tapCircle();
    assertTrue(Host.until(() -> app.remote.operation != null && OperationState.terminal(app.remote.operation), 20_000));
    assertTrue(Host.until(() -> text(R.id.result).equals("Установлен фикс\n2.3.1"), 5_000));
    assertEquals("succeeded", app.remote.operation.optString("state"));
    assertTrue(text(R.id.sim_details), text(R.id.sim_details).startsWith("MCC 250 · MNC 99 · Код 25099\nIMSI 250991234567890\nСтатус от "));
    assertEquals("Часовой пояс\nUTC+7 · Красноярск ›", text(R.id.timezone_select));
    assertEquals(5, app.remote.events.cursor);
    assertFalse(app.remote.events.gap());
    assertTrue(server.seen.contains("GET /v1/operations/" + app.remote.operation.optString("operation_id")
        + "/events?after_event_id=0&limit=100"));
    assertEquals("Удалить фикс", circle());
  }

  @Test public void reloadRereadsTheProfileOnceTheServerAssignsAModel() {
    signIn("XTA21000000000105", null);
    assertEquals("Модель не назначена", text(R.id.model_details));
    assertEquals("Модель не назначена", circle());
    vehicle.model = "taishan";
    vehicle.revision = 2;
    tapCircle();
    assertTrue(Host.until(() -> text(R.id.model_details).equals("Taishan"), 10_000));
    assertEquals("Подключить автомобиль", circle());
    assertEquals(2, app.remote.profile.optLong("revision"));
  }

  @Test public void bridgeDetailsCopiesTheJournal() {
    TBox.plug(true);
    signIn("XTA21000000000106", "dream");
    connect();
    screen.findViewById(R.id.bridge_details).performClick();
    ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
    assertTrue(Host.until(clipboard::hasPrimaryClip, 5_000));
    String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(copied, copied.startsWith("Локальная диагностика HTTP и USB/WSS-моста."));
    assertTrue(copied, copied.contains("event=bridge_start"));
    assertEquals("Журнал моста скопирован.", ShadowToast.getTextOfLatestToast());
  }
}
