package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.dorlenix.check.host.Host;
import ru.dorlenix.check.host.StandInServer;

/** The account jobs, played on MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
  private static final String VIN = "XTA21000000000001";
  private static StandInServer server;

  @BeforeClass public static void server() throws Exception { server = StandInServer.shared(); }

  @After public void reset() { server.sessionSeconds = 3600; server.account(VIN, "secret"); }

  @Test public void signIn() {
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    int logins = seen("POST /v1/auth/login");
    type(screen, "XTA2100000000000I", "secret");
    assertEquals("Введите VIN из 17 латинских букв и цифр, без I, O и Q.", text(screen, R.id.message));
    assertEquals(logins, seen("POST /v1/auth/login"));
    type(screen, VIN, "wrong");
    assertFalse(screen.findViewById(R.id.login).isEnabled());
    assertEquals("Вход…", text(screen, R.id.login));
    assertTrue(Host.until(() -> !text(screen, R.id.message).isEmpty(), 10_000));
    assertEquals("Неверный VIN или пароль.", text(screen, R.id.message));
    assertEquals(screen.getColor(R.color.error), ((TextView) screen.findViewById(R.id.message)).getCurrentTextColor());
    type(screen, "xta21000000000001", "secret");
    assertTrue(Host.until(() -> shown(screen, R.id.signed_in), 10_000));
    assertTrue(shown(screen, R.id.navigation));
    assertFalse(shown(screen, R.id.login_form));
    // The next start reads the VIN the controller was built with.
    assertEquals(VIN, new AuthController(null, null, null,
        new SavedVin(screen.getSharedPreferences("login", Context.MODE_PRIVATE))).vin);
  }

  @Test public void sessionExpiry() {
    server.sessionSeconds = 2;
    MainActivity screen = signedIn();
    assertTrue(Host.until(() -> shown(screen, R.id.login_form), 10_000));
    assertEquals("Срок сеанса истёк. Войдите снова.", text(screen, R.id.message));
  }

  @Test public void signOut() {
    MainActivity screen = signedIn();
    CheckApplication app = (CheckApplication) screen.getApplication();
    AuthSession session = app.controller.session;
    int logouts = seen("POST /v1/auth/logout");
    menu(screen, "Выйти");
    assertTrue(Host.until(() -> text(screen, R.id.message).equals("Вы вышли из аккаунта."), 10_000));
    assertTrue(shown(screen, R.id.login_form));
    assertEquals(logouts + 1, seen("POST /v1/auth/logout"));
    try {
      new AuthClient(BuildConfig.authUrl()).logout(session);
      fail();
    } catch (AuthException e) {
      assertEquals("SESSION_REVOKED", e.code);
    }
  }

  @Test public void changePassword() {
    MainActivity screen = signedIn();
    menu(screen, "Сменить пароль");
    TextView current = (TextView) Host.find(screen, "Текущий пароль");
    TextView next = (TextView) Host.find(screen, "Новый пароль");
    TextView repeat = (TextView) Host.find(screen, "Повторите новый пароль");
    View save = Host.find(screen, "Сохранить");
    int changes = seen("POST /v1/auth/change-password");
    current.setText("secret"); next.setText("fresh"); repeat.setText("fresh!");
    save.performClick();
    assertEquals("Новые пароли не совпадают", String.valueOf(repeat.getError()));
    assertEquals(changes, seen("POST /v1/auth/change-password"));
    current.setText("wrong"); repeat.setText("fresh");
    save.performClick();
    assertTrue(Host.until(() -> current.getError() != null, 10_000));
    assertEquals("Неверный текущий пароль.", current.getError().toString());
    current.setText("secret");
    save.performClick();
    assertTrue(Host.until(() -> "Пароль изменён".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    assertNull(Host.find(screen, "Сохранить"));
    menu(screen, "Выйти");
    assertTrue(Host.until(() -> shown(screen, R.id.login_form) && screen.findViewById(R.id.login).isEnabled(), 10_000));
    type(screen, VIN, "fresh");
    assertTrue(Host.until(() -> shown(screen, R.id.signed_in), 10_000));
  }

  private static MainActivity signedIn() {
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    type(screen, VIN, "secret");
    assertTrue(Host.until(() -> shown(screen, R.id.signed_in), 10_000));
    return screen;
  }

  /** Types the VIN and password on the sign-in form and taps «Войти». */
  static void type(MainActivity screen, String vin, String password) {
    ((TextView) screen.findViewById(R.id.vin)).setText(vin);
    ((TextView) screen.findViewById(R.id.password)).setText(password);
    screen.findViewById(R.id.login).performClick();
  }

  private static String text(MainActivity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static boolean shown(MainActivity screen, int id) { return screen.findViewById(id).isShown(); }

  /** Opens the account menu and presses one of its buttons once it is enabled. */
  private static void menu(MainActivity screen, String button) {
    screen.findViewById(R.id.account_menu).performClick();
    View view = Host.find(screen, button);
    assertTrue(Host.until(view::isEnabled, 10_000));
    view.performClick();
    Host.run(100);
  }

  private static int seen(String request) {
    synchronized (server.seen) { return Collections.frequency(server.seen, request); }
  }
}
