package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dorlenix.check.host.StandInServer;

/** The checks the account jobs rest on: login reply, HTTP status mapping, password cooldown. */
@RunWith(RobolectricTestRunner.class)
public class AuthErrorsTest {
  private static final String VIN = "XTA21000000000001";
  private static HeldCertificate trusted;
  private MockWebServer server;

  interface Call { void run() throws Exception; }

  /** The stand-in's certificate, which this JVM trusts, serves the replies below. */
  @BeforeClass public static void certificate() throws Exception {
    StandInServer.shared();
    trusted = HeldCertificate.decode(new String(Files.readAllBytes(
        Paths.get(System.getProperty("standin.certificate"))), StandardCharsets.UTF_8));
  }

  @Before public void start() throws IOException { server = serve(trusted); }

  @After public void stop() throws IOException { server.shutdown(); }

  @Test public void loginReplyChecks() throws Exception {
    long now = AuthProtocol.timestamp("2030-01-01T00:00:00Z");
    assertEquals(now + 500, AuthProtocol.timestamp("2030-01-01T03:00:00.5+03:00"));
    AuthSession session = AuthProtocol.session(reply().toString(), VIN, now);
    assertEquals("https://127.0.0.1:1/v1", session.apiBaseUrl);
    assertEquals("WAKE", session.smsWakeText);
    assertNull(AuthProtocol.session(reply().put("sms_wake", new JSONObject("{\"state\":\"ready\",\"text\":\"A\\tB\"}"))
        .toString(), VIN, now).smsWakeText);
    assertEquals("SESSION_EXPIRED", code(() -> AuthProtocol.session(
        reply().put("expires_at", "2030-01-01T00:00:00Z").toString(), VIN, now)));
    String[] broken = {"{\"protocol_version\":2}", "{\"protocol_version\":\"1\"}", "{\"error\":{}}",
        "{\"vin\":\"XTA21000000000002\"}", "{\"session_id\":\"\"}", "{\"access_token\":\"a b\"}",
        "{\"access_token\":\"" + new String(new char[257]).replace('\0', 'a') + "\"}",
        "{\"expires_at\":\"2030-01-02 00:00:00Z\"}", "{\"expires_at\":\"2030-01-02T00:00:00+24:00\"}",
        "{\"api_base_url\":\"http://127.0.0.1:1/v1\"}", "{\"api_base_url\":\"https://u@127.0.0.1:1/v1\"}",
        "{\"api_base_url\":\"https://127.0.0.1:1/v1?a=1\"}", "{\"serial_ws_url\":\"https://127.0.0.1:1/s\"}",
        "{\"allowed_actions\":\"check\"}", "{\"allowed_actions\":[\"Check\"]}"};
    for (String change : broken) {
      JSONObject body = reply(), fields = new JSONObject(change);
      for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
        String key = keys.next();
        body.put(key, fields.get(key));
      }
      assertEquals(change, "INVALID_RESPONSE", code(() -> AuthProtocol.session(body.toString(), VIN, now)));
    }
    assertEquals("INVALID_RESPONSE", code(() -> AuthProtocol.session(reply() + " {}", VIN, now)));
  }

  @Test public void statusMapping() throws Exception {
    AuthClient client = new AuthClient(origin() + "/v1/auth/login");
    String longMessage = new String(new char[501]).replace('\0', 'x');
    MockResponse[] replies = {error(403, "INVALID_CREDENTIALS", "Нет"), error(401, "INVALID_CREDENTIALS", longMessage),
        new MockResponse().setResponseCode(429).setBody("slow down"), new MockResponse().setResponseCode(502),
        new MockResponse().setResponseCode(302).setHeader("Location", origin() + "/v1/auth/login"),
        new MockResponse().setHeader("Content-Type", "text/html").setBody(reply().toString()),
        json(200, new String(new char[65537 - reply().toString().length()]).replace('\0', ' ') + reply())};
    String[] codes = {"INVALID_RESPONSE", "INVALID_RESPONSE", "RATE_LIMITED", "SERVICE_UNAVAILABLE",
        "INVALID_RESPONSE", "INVALID_RESPONSE", "INVALID_RESPONSE"};
    for (int i = 0; i < replies.length; i++) {
      server.enqueue(replies[i]);
      assertEquals(String.valueOf(i), codes[i], code(() -> client.login(VIN, "secret")));
    }
    assertEquals(replies.length, server.getRequestCount());
    server.enqueue(json(200, "{\"logged_out\":\"true\"}"));
    assertEquals("INVALID_RESPONSE", code(() -> client.logout(session())));
    assertEquals("INVALID_PASSWORD", code(() -> client.login(VIN, "")));
    replies = new MockResponse[] {json(200, "{\"password_changed\":\"true\"}"),
        error(403, "CURRENT_PASSWORD_INCORRECT", "Нет").setHeader("Content-Type", "text/plain"),
        error(403, "INVALID_REQUEST", "Нет"), json(400, "{}"), json(401, "{}"), json(500, "{}")};
    codes = new String[] {"OUTCOME_UNKNOWN", "OUTCOME_UNKNOWN", "OUTCOME_UNKNOWN", "INVALID_REQUEST",
        "SESSION_REVOKED", "OUTCOME_UNKNOWN"};
    for (int i = 0; i < replies.length; i++) {
      server.enqueue(replies[i]);
      assertEquals(String.valueOf(i), codes[i], code(() -> client.changePassword(session(), "old", "new")));
    }
    MockWebServer stranger = serve(new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build());
    stranger.enqueue(json(200, "{}"));
    assertEquals("TLS_ERROR", code(() -> new AuthClient("https://127.0.0.1:" + stranger.getPort()).login(VIN, "secret")));
    stranger.shutdown();
    int closed;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { closed = socket.getLocalPort(); }
    assertEquals("NETWORK_ERROR", code(() -> new AuthClient("https://127.0.0.1:" + closed).login(VIN, "secret")));
  }

  @Test public void passwordCooldown() {
    long[] now = {0};
    AuthController auth = new AuthController(new AuthClient(origin() + "/v1/auth/login"), Runnable::run,
        new AuthController.Ui() {
          @Override public long now() { return now[0]; }
          @Override public void post(Runnable action) { action.run(); }
          @Override public void later(Runnable action, long delayMillis) { }
          @Override public void remove(Runnable action) { }
        });
    auth.session = session();
    server.enqueue(error(429, "RATE_LIMITED", "Подождите."));
    server.enqueue(error(429, "RATE_LIMITED", "Подождите."));
    server.enqueue(json(200, "{\"password_changed\":true}"));
    auth.changePassword(auth.session, "old", "new");
    assertEquals("RATE_LIMITED", auth.passwordError.code);
    now[0] = 59_999;
    auth.passwordError = null;
    auth.changePassword(auth.session, "old", "new");
    assertEquals("RATE_LIMITED", auth.passwordError.code);
    assertEquals(1, server.getRequestCount());
    now[0] = 60_000;
    auth.changePassword(auth.session, "old", "new");
    assertEquals(2, server.getRequestCount());
    // A new session may change its password at once.
    auth.invalidate("");
    auth.session = session();
    auth.changePassword(auth.session, "old", "new");
    assertTrue(auth.passwordChanged);
  }

  private static MockWebServer serve(HeldCertificate certificate) throws IOException {
    MockWebServer server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    return server;
  }

  private String origin() { return "https://127.0.0.1:" + server.getPort(); }

  private AuthSession session() {
    return new AuthSession(VIN, "s1", "t1", Long.MAX_VALUE, origin() + "/v1", "wss://127.0.0.1:1/v1/serial",
        Collections.emptyList());
  }

  private static JSONObject reply() throws Exception {
    return new JSONObject().put("protocol_version", 1).put("vin", VIN).put("session_id", "s1")
        .put("access_token", "t1+/=").put("expires_at", "2030-01-01T00:00:01Z")
        .put("api_base_url", "https://127.0.0.1:1/v1/").put("serial_ws_url", "wss://127.0.0.1:1/v1/serial")
        .put("allowed_actions", new JSONArray().put("check"))
        .put("sms_wake", new JSONObject().put("state", "ready").put("text", "WAKE"));
  }

  private static MockResponse json(int status, String body) {
    return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
  }

  private static MockResponse error(int status, String code, String message) {
    return StandInServer.error(status, code, message);
  }

  private static String code(Call call) {
    try {
      call.run();
    } catch (AuthException e) {
      return e.code;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    fail("no AuthException");
    return null;
  }
}
