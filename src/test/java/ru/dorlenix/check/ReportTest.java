/*
 * Robolectric tests of the error report flow: a report button on MainActivity writes a named text
 * file, a dialog then offers share or save, and the tests read the file back through the reports
 * content provider URI that the share intent carries, or from the document that the save picker
 * returns. The helpers run in a fixed order: start builds the activity, report presses a button
 * and takes the file name from the dialog, and share or the save steps must follow while that
 * dialog is on screen. Other tests pin the provider's read-only, name-only access and the static
 * redaction and file-naming rules of ErrorReport.
 */
package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import ru.dorlenix.check.host.Host;
import ru.dorlenix.check.host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
  /**
   * A 32-character lowercase hex operation id. Report names take its first eight characters, so
   * the expected suffix is "-01234567.txt"; the last test shows that its uppercase form, a
   * 33-character form and "7" all fall back to "-local".
   */
  private static final String ID = "0123456789abcdef0123456789abcdef";

  /**
   * Calls StandInServer.shared() once before any test in the class runs.
   */
  @BeforeClass public static void server() throws Exception { StandInServer.shared(); }

  /**
   * setup() drives the activity through create, start and resume, so its views exist; each test
   * gets a new activity.
   */
  private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  /** Presses a report button and waits for the share-or-save dialog, which names the file. */
  private static String report(MainActivity screen, int button) {
    screen.findViewById(button).performClick();
    // The dialog is recognised by its share button; Host.until gives false if it does not appear
    // within 5000, and the assertion then fails.
    assertTrue(Host.until(() -> Host.find(screen, "Поделиться") != null, 5000));
    // Splits the screen dump at the dialog marker and takes the second line after it (index 1) as
    // the file name, so the dialog's first line comes before the name; if the marker is missing,
    // the [1] index throws.
    return Host.screen(screen).split("--- dialog ---\n")[1].split("\n")[1];
  }

  /** Chooses share and reads the report back through the provider URI the share intent carries. */
  private static String share(MainActivity screen) throws Exception {
    Host.find(screen, "Поделиться").performClick();
    // Lets work posted by the click run before the started activity is inspected.
    Host.run(50);
    // getNextStartedActivity hands back started intents one at a time, so the first one after the
    // click must be the chooser.
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the real send intent in EXTRA_INTENT, and that intent holds the stream
    // URI.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The URI must use the reports provider authority rather than a raw file path, and the
    // read-permission flag must be set so a receiving app can open it.
    assertEquals("ru.dorlenix.check.reports", uri.getAuthority());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    return read(screen.getContentResolver(), uri);
  }

  /**
   * Copies the whole stream in 8192-byte chunks and decodes UTF-8 only once at the end, so a
   * Cyrillic character split across two chunks is still decoded whole.
   */
  private static String read(ContentResolver resolver, Uri uri) throws Exception {
    try (InputStream in = resolver.openInputStream(uri)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n;
      while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Builds an operation record as the server would send it; only the "failed" state gets the error
   * code TBOX_TIMEOUT, every other state gets JSON null, and the vin matches the one used to sign
   * in.
   */
  private static JSONObject operation(String state) throws Exception {
    return new JSONObject().put("operation_id", ID).put("vin", "XTA21000000000001").put("client_request_id", "r1")
        .put("action", "status").put("state", state).put("stage", "status.read").put("parameters", new JSONObject())
        .put("error_code", "failed".equals(state) ? "TBOX_TIMEOUT" : JSONObject.NULL);
  }

  @Test public void sharesTheReportOfAStatusOperationWithoutSecrets() throws Exception {
    MainActivity screen = start();
    CheckApplication app = (CheckApplication) screen.getApplication();
    ((android.widget.TextView) screen.findViewById(R.id.vin)).setText("XTA21000000000001");
    ((android.widget.TextView) screen.findViewById(R.id.password)).setText("secret");
    // Signs in with a VIN and password; the password "secret" and the access token must both stay
    // out of the report.
    screen.findViewById(R.id.login).performClick();
    assertTrue(Host.until(() -> app.controller.session != null, 5000));
    // The token is captured here so the test can plant it in an event and then check that it never
    // reaches the report text.
    String token = app.controller.session.accessToken;
    // The status operation as the server would report it (its route comes with the unlock tab).
    app.remote.select(operation("running"));
    // Event #1 carries the token twice, as a Bearer value inside the message and as
    // metadata.access_token, and also a harmless payload_size of 64 that must survive.
    app.remote.events.accept(new JSONObject().put("operation_id", ID).put("event_id", 1).put("event", "status.read")
        .put("stage", "status.read").put("message", "Чтение статуса, Bearer " + token)
        .put("metadata", new JSONObject().put("access_token", token).put("payload_size", 64)));
    // Switching the operation to "failed" is what makes the error report button visible.
    app.remote.select(operation("failed"));
    assertTrue(Host.until(() -> screen.findViewById(R.id.error_report).getVisibility() == View.VISIBLE, 5000));
    String name = report(screen, R.id.error_report);
    assertTrue(name, name.endsWith("-01234567.txt"));
    String text = share(screen);
    // The report must hold the APK version, the operation id, the error code, event #1 with its
    // Bearer value redacted, the payload_size kept as pretty-printed JSON, and the local HTTP
    // diagnostics section.
    assertTrue(text, text.contains("Версия APK: " + BuildConfig.VERSION_NAME) && text.contains("operation_id: " + ID)
        && text.contains("TBOX_TIMEOUT") && text.contains("#1 ") && text.contains("Чтение статуса, Bearer [исключено]")
        && text.contains("\"payload_size\": 64") && text.contains("Локальная диагностика HTTP"));
    assertFalse(text, text.contains(token) || text.contains("secret"));
  }

  @Test public void savesTheReportToTheChosenDocumentAndTellsFailures() throws Exception {
    MainActivity screen = start();
    String name = report(screen, R.id.login_report);
    // The save path opens a CREATE_DOCUMENT picker whose suggested title is the report's file
    // name.
    Host.find(screen, "Сохранить").performClick();
    Host.run(50);
    ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = new File(screen.getCacheDir(), "chosen.txt");
    // The picker result is delivered straight to the activity with a file URI in the cache
    // directory, and the saved copy must match the stored report byte for byte.
    screen.onActivityResult(picker.requestCode, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    assertTrue(Host.until(() -> "Отчёт сохранён.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    assertEquals(new String(Files.readAllBytes(ReportFiles.find(screen, name).toPath()), StandardCharsets.UTF_8),
        new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
    // A document that cannot be written is a failed save, told by a notice.
    screen.onActivityResult(picker.requestCode, MainActivity.RESULT_OK,
        new Intent().setData(Uri.fromFile(new File(chosen, "not-a-directory/x.txt"))));
    assertTrue(Host.until(() -> "Отчёт не удалось сохранить.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    // A report that cannot be written (its directory is a file) is a failed create, told the same way.
    File reports = ReportFiles.directory(screen);
    // Empties and deletes the reports directory and puts a plain file in its place, so the next
    // report cannot be written.
    for (File file : reports.listFiles()) assertTrue(file.delete());
    assertTrue(reports.delete() && reports.createNewFile());
    screen.findViewById(R.id.login_report).performClick();
    assertTrue(Host.until(() -> "Отчёт не удалось создать.".equals(ShadowToast.getTextOfLatestToast()), 5000));
  }

  @Test public void reportsFromTheSignInFormBeforeAnySession() throws Exception {
    MainActivity screen = start();
    String name = report(screen, R.id.login_report);
    // With no session and no operation, the name ends in "-local", and the report says that
    // operation details and events are not available.
    assertTrue(name, name.endsWith("-local.txt"));
    String text = share(screen);
    assertTrue(text, text.contains("Сведения об операции недоступны.") && text.contains("События недоступны."));
    Uri uri = Uri.parse("content://ru.dorlenix.check.reports/" + name);
    // Asks for three columns including "_data"; only two come back, so the provider never exposes
    // the file path column.
    try (Cursor row = screen.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"}, null, null, null)) {
      assertEquals(2, row.getColumnCount());
      assertTrue(row.moveToFirst());
      assertEquals(name, row.getString(0));
      // SIZE is the UTF-8 byte length of the report, not its character count, since each Cyrillic
      // letter takes two bytes.
      assertEquals(text.getBytes(StandardCharsets.UTF_8).length, row.getLong(1));
    }
  }

  @Test public void providerServesOnlyReportsByNameAndReadOnly() throws Exception {
    MainActivity screen = start();
    String name = report(screen, R.id.login_report);
    ContentResolver resolver = screen.getContentResolver();
    Uri report = Uri.parse("content://ru.dorlenix.check.reports/" + name);
    assertEquals("text/plain", resolver.getType(report));
    // Opening the report for writing must throw SecurityException.
    try { resolver.openOutputStream(report, "w"); fail("written"); } catch (SecurityException expected) { }
    // Creates other.txt under reports in the files directory; although it exists, it is refused
    // like the other names below.
    new File(screen.getFilesDir(), "reports/other.txt").createNewFile();
    // The names tried are a non-report name, an encoded parent-directory step, a sub-path, and a
    // well-formed report name that was never created; each one must give a null cursor and
    // FileNotFoundException on open.
    for (String other : new String[] {"other.txt", "..%2F" + name, "x/" + name, "tbox-report-20250101-000000-000-local.txt"}) {
      Uri uri = Uri.parse("content://ru.dorlenix.check.reports/" + other);
      assertNull(other, resolver.query(uri, null, null, null, null));
      try { resolver.openInputStream(uri).close(); fail(other); } catch (FileNotFoundException expected) { }
    }
  }

  @Test public void reportRedactsSecretsAndNamesItsFile() throws Exception {
    // The separator is normalised to "=": "token: abc" and "password = p1" lose their values,
    // while for Authorization the scheme word is replaced and a following Bearer keeps its keyword
    // but loses its value.
    assertEquals("token=[исключено] x, Authorization=[исключено] Bearer [исключено]; password=[исключено]",
        ErrorReport.redact("token: abc x, Authorization=Basic Bearer abc.def; password = p1"));
    // Redaction stops at the comma, so both words after Authorization are replaced and ", x" is
    // kept.
    assertEquals("Authorization=[исключено] [исключено], x", ErrorReport.redact("Authorization: Basic dXNlcjpw, x"));
    // Values under payload, description, stdout and sms_wake are replaced even when the value is
    // an object; payload_size and Refresh_Token_Count are kept; text inside nested arrays is
    // redacted too.
    JSONObject filtered = (JSONObject) ErrorReport.filtered(new JSONObject().put("payload", "AA").put("payload_size", 2)
        .put("description", "d").put("sms_wake", new JSONObject()).put("Refresh_Token_Count", 1)
        .put("items", new JSONArray().put(new JSONObject().put("stdout", "o").put("note", "Bearer xyz"))));
    // The expected text lists keys in sorted order, uppercase first, which differs from the order
    // they were put in.
    assertEquals("{\"Refresh_Token_Count\":1,\"description\":\"[исключено]\",\"items\":[{\"note\":\"Bearer [исключено]\","
        + "\"stdout\":\"[исключено]\"}],\"payload\":\"[исключено]\",\"payload_size\":2,\"sms_wake\":\"[исключено]\"}",
        filtered.toString());
    CheckApplication app = (CheckApplication) start().getApplication();
    Date at = new Date(0);
    // The time is formatted with the same default zone that filename(at) uses, so the expected
    // name holds in any zone.
    String time = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss-SSS", java.util.Locale.ROOT).format(at);
    app.remote.operation = operation("failed");
    assertEquals("tbox-report-" + time + "-01234567.txt", new ErrorReport(app.remote).filename(at));
    for (String id : new String[] {ID.toUpperCase(), ID + "0", "7"}) {
      app.remote.operation.put("operation_id", id);
      assertEquals(id, "tbox-report-" + time + "-local.txt", new ErrorReport(app.remote).filename(at));
    }
    app.remote.message = "Ошибка: token=abc";
    // The interface status line goes through the same redaction, so "token=abc" is written as
    // "token=" followed by the marker.
    assertTrue(new ErrorReport(app.remote).text("v", "p", "a", at, null).contains(
        "Состояние интерфейса: Ошибка: token=[исключено]\n"));
  }
}
