/*
 * Drives the real MainActivity under Robolectric against the shared StandInServer, whose
 * telematics part keeps one Car per VIN, and checks both the screen and the car's state. Each test
 * signs in with a VIN of its own, so cars changed by one test never meet another. open() registers
 * the account and car and calls start(), which builds the activity, signs in and waits until the
 * telematics tab has reported availability. Tests then tap controls, read view text, content
 * descriptions, toasts and dialogs through Host, and compare the car fields the server changed.
 */
package ru.dorlenix.check;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorlenix.check.host.Host;
import ru.dorlenix.check.host.Radio;
import ru.dorlenix.check.host.StandInServer;
import ru.dorlenix.check.host.TelematicsStandIn;

/** The telematics tab's jobs, each through MainActivity against the stand-in server and its cars. */
@RunWith(RobolectricTestRunner.class)
public class TelematicsTabTest {
  /**
   * Static and set once per class; tests share it and stay apart only by their distinct VINs.
   */
  private static StandInServer server;
  /**
   * Kept so a test can pause, stop and destroy the activity to end the process mid-command.
   */
  private ActivityController<MainActivity> started;
  private MainActivity screen;
  /**
   * Its controller, telematics and wake fields are read directly to check state the screen does
   * not show.
   */
  private CheckApplication app;

  @BeforeClass public static void server() throws Exception {
    server = StandInServer.shared();
    // Set once before any test, so every command in this class runs with the same value; the long
    // waits in command() leave room for it.
    server.telematics.blockMs = 3000;
  }

  /** Signs in with a VIN of the test's own (so a car of its own) and opens the telematics tab. */
  private TelematicsStandIn.Car open(String vin, boolean online) {
    server.account(vin, "secret");
    TelematicsStandIn.Car car = server.telematics.car(vin);
    // Set before start() so the first read after sign-in already sees the intended online state.
    car.online = online;
    start(vin);
    return car;
  }

  private void start(String vin) {
    started = Robolectric.buildActivity(MainActivity.class).setup();
    screen = started.get();
    app = (CheckApplication) screen.getApplication();
    AccountJobsTest.type(screen, vin, "secret");
    // A non-null session means sign-in finished; Host.until polls for up to 5000 ms.
    assertTrue(Host.until(() -> app.controller.session != null, 5000));
    screen.findViewById(R.id.tab_telematics).performClick();
    // A non-empty availability report means the tab has done its first read, so the checks that
    // follow see loaded values.
    assertTrue(Host.until(() -> app.telematics.reportedAvailability().length() > 0, 5000));
  }

  private boolean shown(String text) { return Host.find(screen, text) != null; }

  /**
   * Newlines become spaces so a label laid out over two lines still compares as one string.
   */
  private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString().replace('\n', ' '); }

  /**
   * Content descriptions read as "Title. State", for example "Отпереть. Заперт"; command() tests
   * the prefix before the tap and the suffix after it.
   */
  private String button(int id) { return String.valueOf(screen.findViewById(id).getContentDescription()); }

  /**
   * Only the latest toast counts, so an earlier notice with the same text cannot satisfy a later
   * wait.
   */
  private boolean notice(String text) { return text.equals(ShadowToast.getTextOfLatestToast()); }

  /** Taps a control offering {@code title}, sees the overlay and countdown, waits for the notice. */
  private void command(int id, String title, String notice, String after) {
    // The first argument, the current description, becomes the failure message, which shows what
    // the control offered instead.
    assertTrue(button(id), Host.until(() -> screen.findViewById(id).isEnabled() && button(id).startsWith(title + "."), 6000));
    assertTrue(Host.tap(screen, screen.findViewById(id)));
    // The overlay must appear right after the tap, before any server answer.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.telematics_overlay).getVisibility());
    assertTrue(Host.until(() -> text(R.id.telematics_stage).contains("До освобождения управления:"), 3000));
    // The app's clock reads the server's Date header up to a second late, so its expiry check may
    // find the server still busy; the next full read (every 15 s) then closes the command.
    assertTrue(Host.until(() -> notice(notice), 20000));
    // The notice can come before the control refreshes, so the new state gets its own wait.
    assertTrue(button(id), Host.until(() -> button(id).endsWith(". " + after), 6000));
    assertEquals(View.GONE, screen.findViewById(R.id.telematics_overlay).getVisibility());
  }

  @Test public void readingsShowTheCarsValuesAndTheirDetails() {
    TelematicsStandIn.Car car = server.telematics.car("XTA21000000000011");
    // Values are set before open(), so the first read after sign-in already carries them.
    car.battery = 64; car.electric = 71.5; car.fuel = 37; car.fuelRange = 288; car.cabin = 21; car.outside = -3.5;
    open("XTA21000000000011", true);
    assertTrue(shown("Автомобиль на связи"));
    assertEquals("64%", text(R.id.telematics_battery));
    // The tile shows a decimal comma and "км", while the detail dialog below shows the raw "71.5
    // km".
    assertEquals("71,5 км", text(R.id.telematics_electric_range));
    assertEquals("37%", text(R.id.telematics_fuel));
    assertEquals("288 км", text(R.id.telematics_fuel_range));
    assertEquals("21 °C", text(R.id.telematics_cabin));
    assertEquals("-3,5 °C", text(R.id.telematics_outside));
    int[] values = {R.id.telematics_battery, R.id.telematics_electric_range, R.id.telematics_fuel,
        R.id.telematics_fuel_range, R.id.telematics_cabin, R.id.telematics_outside};
    // Pairs of title and raw value: the value tile at index i matches entries 2*i and 2*i+1.
    String[] details = {"Заряд батареи", "64 %", "Электрический запас хода", "71.5 km", "Уровень топлива", "37 %",
        "Бензиновый запас хода", "288 km", "Температура в салоне", "21 °C", "Температура снаружи", "-3.5 °C"};
    for (int i = 0; i < values.length; i++) {
      Host.tap(screen, screen.findViewById(values[i]));
      String dialog = Host.screen(screen);
      assertTrue(dialog, dialog.contains("--- dialog ---\n" + details[2 * i] + "\nПоследнее корректное значение: "
          + details[2 * i + 1] + " Качество: observed"));
    }
    // The connection banner opens its own dialog, titled with the service name and the server's
    // status line.
    Host.tap(screen, screen.findViewById(R.id.connection_banner));
    assertTrue(Host.screen(screen).contains("--- dialog ---\nТелематика\nАвтомобиль на связи Сервер: "));
  }

  @Test public void locksUnlockAndLockAndAPendingCommandSurvivesARestart() {
    TelematicsStandIn.Car car = open("XTA21000000000012", true);
    command(R.id.telematics_locks, "Отпереть", "Отпереть · Штатная система подтвердила команду", "Отперт");
    assertEquals("unlocked", car.lock);
    assertTrue(Host.until(() -> button(R.id.telematics_locks).startsWith("Запереть."), 6000));
    // Tapped directly rather than through command(), because the process is ended while this
    // command still runs.
    Host.tap(screen, screen.findViewById(R.id.telematics_locks));
    assertTrue(Host.until(() -> app.telematics.command != null, 3000));
    // The process ends while the command runs; the started app signs in again and finds it.
    started.pause().stop().destroy();
    // Calling onCreate again rebuilds the application's state as a fresh process would before the
    // next activity starts.
    app.onCreate();
    start("XTA21000000000012");
    // The restarted app must have found the pending lock command and show its overlay without any
    // new tap.
    assertEquals("central_lock", app.telematics.pending.action);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.telematics_overlay).getVisibility());
    // Concatenated so one comparison proves that both the cache error and the storage error are
    // empty.
    assertEquals("", app.telematics.cacheError + app.telematics.storageError);
    assertTrue(Host.until(() -> notice("Запереть · Штатная система подтвердила команду"), 20000));
    assertEquals("locked", car.lock);
    assertTrue(Host.until(() -> button(R.id.telematics_locks).equals("Отпереть. Заперт"), 6000));
  }

  @Test public void tailgateOpensAndClosesAndALostReplyIsFoundByItsRequestId() {
    TelematicsStandIn.Car car = open("XTA21000000000013", true);
    command(R.id.telematics_trunk, "Открыть багажник", "Открыть багажник · Штатная система подтвердила команду", "Открыт");
    assertEquals("open", car.tailgate);
    // The server drops its reply to the next command, so the app cannot know whether the close ran
    // and must look the command up.
    server.telematics.loseNextReply = true;
    assertTrue(Host.until(() -> button(R.id.telematics_trunk).startsWith("Закрыть багажник."), 6000));
    Host.tap(screen, screen.findViewById(R.id.telematics_trunk));
    assertTrue(Host.until(() -> text(R.id.telematics_stage).contains("Исполнение не исключено"), 3000));
    // The longer wait covers the lookup that follows the lost reply.
    assertTrue(Host.until(() -> notice("Закрыть багажник · Штатная система подтвердила команду"), 35000));
    // Locked while read, since the server records requests as it handles them.
    synchronized (server.seen) {
      // The lookup must use the client_request_id of the newest history entry, the close that lost
      // its reply.
      assertTrue(server.seen.contains("GET /v3/telematics/commands?client_request_id=" + app.telematics.history
          .optJSONObject(0).optJSONObject("request").optString("client_request_id")));
    }
    assertEquals("closed", car.tailgate);
  }

  @Test public void findTheCarSignals() {
    open("XTA21000000000014", true);
    command(R.id.telematics_find, "Найти автомобиль", "Сигнал поиска запущен", "Свет и звук");
  }

  @Test public void climateHeatsCoolsAndTurnsOff() {
    TelematicsStandIn.Car car = open("XTA21000000000015", true);
    command(R.id.telematics_preheat, "Включить прогрев", "Включить прогрев · Штатная система подтвердила команду",
        "Обе зоны включены");
    assertEquals("on", car.front);
    // The same control now offers to switch the climate off, because both zones are on.
    command(R.id.telematics_preheat, "Выключить климат", "Выключить климат · Штатная система подтвердила команду",
        "Обе зоны выключены");
    command(R.id.telematics_cool, "Включить охлаждение", "Включить охлаждение · Команда охлаждения подтверждена",
        "Охлаждение включено");
    assertEquals("on", car.cooling);
    // With cooling on, the cooling control also offers to switch the climate off.
    assertTrue(button(R.id.telematics_cool).startsWith("Выключить климат."));
  }

  @Test public void smsWakeAsksNumberPermissionsAndSimThenTheCarWakes() throws Exception {
    // Two SIMs, so sending asks which one to use and the choice "SIM 2" can be tapped.
    Radio.sims(2);
    // An offline car is what makes the wake control appear; its number is set right after the car
    // is made.
    TelematicsStandIn.Car car = open("XTA21000000000016", false);
    car.sim = "+79000000016";
    assertTrue(shown("Разбудить автомобиль"));
    Host.tap(screen, Host.find(screen, "Разбудить автомобиль"));
    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.vehicle_sim_number)).setText("+7 900 000-00-16");
    Host.tap(screen, Host.find(screen, "Сохранить"));
    Host.tap(screen, Host.find(screen, "Отправить SMS"));
    // Both permissions are asked for in one request, in this order.
    assertArrayEquals(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE},
        shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    // Refusing them ends the attempt with a notice and sends nothing.
    Host.permissions(screen, false);
    assertTrue(notice("Нет разрешения на отправку SMS или доступ к исходящей SIM."));
    // Again: the number is saved now, so the confirmation comes first.
    Host.run(300);
    Host.tap(screen, Host.find(screen, "Разбудить автомобиль"));
    assertTrue(Host.screen(screen).contains("на +79000000016 с этого телефона?"));
    Host.tap(screen, Host.find(screen, "Отправить SMS"));
    Host.permissions(screen, true);
    Host.tap(screen, Host.find(screen, "SIM 2"));
    assertTrue(Host.until(() -> text(R.id.telematics_stage).equals("Отправляем SMS…"), 2000));
    // Delivery is reported as successful for the single message sent; the app then moves from
    // sending to waking.
    assertEquals(1, Radio.deliver(server.telematics, Activity.RESULT_OK));
    assertTrue(Host.until(() -> text(R.id.telematics_stage).equals("Будим автомобиль…"), 2000));
    assertTrue(Host.until(() -> shown("Автомобиль на связи"), 8000));
    assertTrue(car.online);
    // The chosen SIM's subscription is remembered under "vehicle_sim" for later sends.
    assertEquals("2", app.getSharedPreferences("vehicle_sim", Context.MODE_PRIVATE).getString("subscription", ""));
  }

  @Test public void gearSavesTheCarsSimNumberOnlyInInternationalForm() {
    open("XTA21000000000017", false);
    Host.tap(screen, screen.findViewById(R.id.vehicle_sim_settings));
    TextView number = ShadowDialog.getLatestDialog().findViewById(R.id.vehicle_sim_number);
    // A national form with a leading 8 is refused: the dialog stays open and the field shows the
    // error.
    number.setText("8 900 000-00-17");
    Host.tap(screen, Host.find(screen, "Сохранить"));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("Введите номер в международном формате, начиная с +.", String.valueOf(number.getError()));
    number.setText("+7 900 000-00-17");
    Host.tap(screen, Host.find(screen, "Сохранить"));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    // The saved number drops spaces and dashes and keeps only the leading + and the digits.
    assertEquals("+79000000017", app.wake.number("XTA21000000000017"));
    // Reopening the dialog fills it with the saved number.
    Host.tap(screen, screen.findViewById(R.id.vehicle_sim_settings));
    assertEquals("+79000000017", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.vehicle_sim_number))
        .getText().toString());
  }
}
