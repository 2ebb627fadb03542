/*
 * Stand-in for the vehicle server, which commands other machines and is not rebuilt here. It
 * serves HTTPS on 127.0.0.1 (okhttp's MockWebServer, one thread per connection) with a certificate
 * that the JVM running the app trusts through javax.net.ssl.trustStore. Every answer is computed
 * from what the app sends and from this small state: accounts (VIN and password), sessions, and
 * the parts added beside it for the remote operations, the serial bridge and telematics.
 *
 * Settings (system properties): standin.accounts "VIN:password,..." (default
 * XTA21000000000001:secret), standin.session_seconds (default 3600), standin.sms_text (the SMS
 * wake text, default "WAKE"), standin.port (default 0, any free port).
 */
package ru.dorlenix.check.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class StandInServer extends Dispatcher {
  /** A part of the server beside the accounts; returns null for a request it does not serve. */
  public interface Route {
    MockResponse serve(RecordedRequest request, Session session) throws JSONException;
  }

  /** One login: what the app's bearer token stands for. */
  public static final class Session {
    public final String vin, id, token;
    public volatile long expiresAt;
    volatile boolean revoked;

    Session(String vin, String id, String token, long expiresAt) {
      this.vin = vin; this.id = id; this.token = token; this.expiresAt = expiresAt;
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private final MockWebServer server = new MockWebServer();
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  /** Requests seen, as "METHOD path", for a reader of the run. */
  public final List<String> seen = new ArrayList<>();
  public final List<Route> routes = new ArrayList<>();
  /** The telematics part and its cars (settings in TelematicsStandIn). */
  public final TelematicsStandIn telematics = new TelematicsStandIn(this);
  public volatile long sessionSeconds = Long.getLong("standin.session_seconds", 3600L);
  public volatile String smsText = System.getProperty("standin.sms_text", "WAKE");

  private static StandInServer shared;

  /**
   * The one server of this class loader (a Robolectric sandbox), started on first use. Call it
   * before the app is created (e.g. in @BeforeClass) so that CheckApplication signs in against it
   * through the phone's HttpsURLConnection (PlatformHttps).
   */
  public static synchronized StandInServer shared() throws IOException {
    PlatformHttps.install();
    if (shared == null) shared = new StandInServer().start();
    System.setProperty("check.auth_url", shared.origin() + "/v1/auth/login");
    return shared;
  }

  public StandInServer() {
    for (String account : System.getProperty("standin.accounts", "XTA21000000000001:secret").split(",")) {
      int colon = account.indexOf(':');
      if (colon > 0) passwords.put(account.substring(0, colon).trim(), account.substring(colon + 1));
    }
    routes.add(telematics);
    routes.add(new RemoteStandIn());
  }

  /**
   * Starts serving and points this JVM at it: trust for its certificate, and check.auth_url for
   * the app's sign-in.
   */
  public StandInServer start() throws IOException {
    HeldCertificate certificate = certificate();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
        .sslSocketFactory(), false);
    // HTTP/1.1 only: MockWebServer's HTTP/2 streams at times end in RST_STREAM CANCEL mid-body.
    server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    server.setDispatcher(this);
    server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("standin.port", 0));
    System.setProperty("check.auth_url", origin() + "/v1/auth/login");
    return this;
  }

  public void stop() throws IOException { server.shutdown(); }

  public String origin() { return "https://127.0.0.1:" + server.getPort(); }

  public void account(String vin, String password) {
    synchronized (this) { passwords.put(vin, password); }
  }

  public String password(String vin) { synchronized (this) { return passwords.get(vin); } }

  /**
   * One certificate for 127.0.0.1 and localhost per JVM run, kept in target/standin so that a
   * second server in the same JVM (another Robolectric sandbox) is trusted by the same default
   * SSL context; the trust store holding it is set as javax.net.ssl.trustStore.
   */
  private static synchronized HeldCertificate certificate() throws IOException {
    File dir = new File(System.getProperty("standin.dir", "target/standin"));
    File pem = new File(dir, "server.pem");
    String current = System.getProperty("standin.certificate");
    if (current != null && pem.isFile()) {
      return HeldCertificate.decode(new String(Files.readAllBytes(pem.toPath()), StandardCharsets.UTF_8));
    }
    HeldCertificate certificate = new HeldCertificate.Builder().commonName("127.0.0.1")
        .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
    dir.mkdirs();
    Files.write(pem.toPath(), (certificate.certificatePem() + certificate.privateKeyPkcs8Pem())
        .getBytes(StandardCharsets.UTF_8));
    File trust = new File(dir, "truststore.p12");
    try (FileOutputStream out = new FileOutputStream(trust)) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setCertificateEntry("standin", certificate.certificate());
      store.store(out, "standin".toCharArray());
    } catch (Exception e) {
      throw new IOException("Cannot write the trust store", e);
    }
    System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    System.setProperty("standin.certificate", pem.getAbsolutePath());
    return certificate;
  }

  /**
   * Surefire listener (pom.xml) that makes the certificate and its trust store before any test runs:
   * a client built earlier, such as AuthClient's static OkHttp one, keeps the trust it found then.
   */
  public static final class Trust extends RunListener {
    @Override public void testRunStarted(Description description) throws IOException { certificate(); }
  }

  @Override public MockResponse dispatch(RecordedRequest request) {
    String path = request.getPath();
    synchronized (seen) { seen.add(request.getMethod() + " " + path); }
    try {
      if (path.equals("/v1/auth/login") && request.getMethod().equals("POST")) return login(request);
      Session session = bearer(request);
      if (session == null || session.revoked) return error(401, "SESSION_REVOKED", "Сеанс завершён. Войдите снова.");
      if (session.expiresAt <= System.currentTimeMillis()) {
        return error(401, "SESSION_EXPIRED", "Срок сеанса истёк. Войдите снова.");
      }
      if (path.equals("/v1/auth/logout") && request.getMethod().equals("POST")) {
        session.revoked = true;
        return json(200, new JSONObject().put("logged_out", true));
      }
      if (path.equals("/v1/auth/change-password") && request.getMethod().equals("POST")) {
        return changePassword(request, session);
      }
      for (Route route : routes) {
        MockResponse response = route.serve(request, session);
        if (response != null) return response;
      }
      return error(404, "NOT_FOUND", "Нет такого ресурса: " + request.getMethod() + " " + path);
    } catch (JSONException | IllegalArgumentException e) {
      return error(400, "INVALID_REQUEST", "Запрос не разобран: " + e.getMessage());
    }
  }

  private MockResponse login(RecordedRequest request) throws JSONException {
    JSONObject body = body(request);
    String vin = body.getString("vin"), password = body.getString("password");
    if (!password.equals(password(vin))) {
      return error(401, "INVALID_CREDENTIALS", "Неверный VIN или пароль.");
    }
    Session session = new Session(vin, hex(16), hex(24), System.currentTimeMillis() + sessionSeconds * 1000);
    synchronized (sessions) { sessions.put(session.token, session); }
    String host = "127.0.0.1:" + server.getPort();
    JSONObject reply = new JSONObject().put("protocol_version", 1).put("vin", vin)
        .put("session_id", session.id).put("access_token", session.token)
        .put("expires_at", time(session.expiresAt))
        .put("api_base_url", "https://" + host + "/v1")
        .put("serial_ws_url", "wss://" + host + "/v1/serial")
        .put("allowed_actions", new JSONArray().put("check").put("status").put("install")
            .put("uninstall").put("timezone_set"))
        .put("sms_wake", new JSONObject().put("state", "ready").put("text", smsText));
    return json(200, reply);
  }

  private MockResponse changePassword(RecordedRequest request, Session session) throws JSONException {
    JSONObject body = body(request);
    String current = body.getString("current_password"), next = body.getString("new_password");
    synchronized (this) {
      if (!current.equals(passwords.get(session.vin))) {
        return error(403, "CURRENT_PASSWORD_INCORRECT", "Неверный текущий пароль.");
      }
      if (next.isEmpty()) return error(400, "INVALID_REQUEST", "Новый пароль пуст.");
      passwords.put(session.vin, next);
    }
    return json(200, new JSONObject().put("password_changed", true));
  }

  /** The session of the request's bearer token, or null. */
  public Session bearer(RecordedRequest request) {
    String header = request.getHeader("Authorization");
    if (header == null || !header.startsWith("Bearer ")) return null;
    synchronized (sessions) { return sessions.get(header.substring(7)); }
  }

  /** The session of a live token, for a test or a reader that ends one by hand. */
  public Session session(String token) { synchronized (sessions) { return sessions.get(token); } }

  public static JSONObject body(RecordedRequest request) throws JSONException {
    return new JSONObject(request.getBody().readUtf8());
  }

  public static MockResponse json(int status, Object body) {
    return new MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setHeader("Date", httpDate(System.currentTimeMillis()))
        .setHeader("Cache-Control", "no-store")
        .setBody(body.toString());
  }

  public static MockResponse error(int status, String code, String message) {
    try {
      return json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String hex(int bytes) {
    byte[] raw = new byte[bytes];
    RANDOM.nextBytes(raw);
    return ByteString.of(raw).hex();
  }

  /** ISO time in UTC with milliseconds, as the app's contracts read it. */
  public static String time(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  static String httpDate(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(millis));
  }

  /** Starts the stand-in on its own and prints how to use it. */
  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer().start();
    System.out.println("Stand-in server: " + server.origin());
    System.out.println("Sign-in URL (check.auth_url): " + System.getProperty("check.auth_url"));
    System.out.println("Trust store (javax.net.ssl.trustStore, PKCS12, password standin): "
        + System.getProperty("javax.net.ssl.trustStore"));
    synchronized (server) {
      for (Map.Entry<String, String> account : server.passwords.entrySet()) {
        System.out.println("Log in with VIN " + account.getKey() + " and password " + account.getValue());
      }
    }
    Thread.currentThread().join();
  }
}
