/*
 * Checks the rules behind the unlock tab's operations directly on RemoteController, MobileInstall,
 * SerialBridge and TimezoneState, with no screen. controller() builds a RemoteController whose Api
 * is a lambda that logs each call, whose Store is an in-memory map and whose executor runs work on
 * the calling thread, so each call's outcome can be read the moment it returns. The tests cover
 * what an install confirmation must still match before it is posted, catalog and APN validation,
 * finding an unanswered install in the server's history page by page, the reboot sequence of
 * detach, attach, permission and epoch, and which timezone readings count.
 */
package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the unlock tab's operation jobs rest on: confirmations, the mobile catalog, install recovery, reboots, timezone readings. */
@RunWith(RobolectricTestRunner.class)
public class UnlockOperationRulesTest {
  /**
   * OP is the operation under test and OTHER an unrelated one; both are 32 hex digits, the form
   * operation ids take here.
   */
  private static final String VIN = "XTA21000000000001", OP = "0123456789abcdef0123456789abcdef", OTHER = "fedcba9876543210fedcba9876543210";
  private final Contracts contracts = ((CheckApplication) RuntimeEnvironment.getApplication()).contracts;
  /**
   * Backs the controller's Store; a missing key reads as "".
   */
  private final Map<String, String> stored = new HashMap<>();
  /**
   * Every Api call as "METHOD path" in call order; the paging test clears it and compares the
   * whole sequence.
   */
  private final List<String> calls = new ArrayList<>();
  private final AuthController.Ui ui = UnlockRulesTest.ui;

  /**
   * Single quotes become double quotes, so JSON can be written inside Java strings without
   * escapes; no value written this way may contain an apostrophe.
   */
  private static JSONObject json(String text) { return WireJson.parse(text.replace('\'', '"')); }

  /**
   * parameters is spliced in as raw JSON text, not as a quoted string.
   */
  private static JSONObject operation(String id, String request, String action, String state, String parameters) {
    return json("{'operation_id':'" + id + "','vin':'" + VIN + "','client_request_id':'" + request + "','action':'" + action
        + "','state':'" + state + "','profile_revision':1,'parameters':" + parameters + "}");
  }

  /** A controller on session s1 with a ready bridge and a Dream profile; {@code api} answers its calls, each logged. */
  private RemoteController controller(RemoteController.Api api) {
    // Every call is logged before api answers it, so calls also lists the call that threw.
    RemoteController remote = new RemoteController(contracts, (s, method, path, body) -> {
      calls.add(method + " " + path);
      return api.call(s, method, path, body);
    }, new RemoteController.Store() {
      @Override public String get(String key) { return stored.getOrDefault(key, ""); }
      @Override public void put(String key, String value) { stored.put(key, value); }
    }, Runnable::run, ui);
    // Session s1 grants install; the bridge below is marked ready for the same session id.
    remote.session = new AuthSession(VIN, "s1", "t1", 2_000L, "https://127.0.0.1/v1", "wss://127.0.0.1/v1/serial", Arrays.asList("install"));
    remote.profile = json("{'vin':'" + VIN + "','model_id':'dream','revision':1}");
    remote.bridge("ready", true, true, "s1");
    return remote;
  }

  /**
   * The catalog revision, the 'h1' hash and the non-required initial reboot must match CATALOG for
   * MobileInstall to accept it; the artifact id follows the version.
   */
  private static JSONObject capabilities(String version, String revision) {
    return json("{'allowed_actions':['status','install','uninstall'],'modifications':{'enabled':true,'allowed_actions':['install','uninstall'],"
        + "'blocked_by':[]},'installer':{'version':'" + version + "','artifact_id':'fix-" + version + "'},"
        + "'mobile_install':{'catalog_revision':'" + revision + "','catalog_sha256':'h1','initial_reboot':{'required':false}}}");
  }

  /**
   * Revision r1 with two operator profiles, each with an id, a name and an APN.
   */
  private static final String CATALOG = "{'catalog_revision':'r1','catalog_sha256':'h1','initial_reboot':{'required':false},"
      + "'profiles':[{'id':'mts','name':'МТС','apn':'internet.mts.ru'},{'id':'tele2','name':'Tele2','apn':'internet.tele2.ru'}]}";

  @Test public void confirmedInstallIsSentOnlyAsTheDialogConfirmedIt() throws Exception {
    // Held in an array so the Api lambda sees the capabilities the test swaps in later.
    JSONObject[] server = {capabilities("2.3.1", "r1")};
    List<JSONObject> posted = new ArrayList<>();
    RemoteController remote = controller((s, method, path, body) -> {
      if (path.equals("/capabilities")) return server[0];
      if (method.equals("POST")) posted.add(body);
      if (path.contains("/events")) return json("{'events':[],'next_after_event_id':0}");
      // Reached only after a POST; it echoes the first posted request id and parameters as a
      // running install.
      JSONObject sent = posted.get(0);
      return operation(OP, sent.optString("client_request_id"), "install", "running", sent.optJSONObject("parameters").toString());
    });
    // Capabilities and catalog are set as if already loaded, so confirmation() can name the target
    // server version.
    remote.capabilities = server[0];
    remote.mobileCatalog = new MobileInstall(contracts, json(CATALOG), server[0]);
    RemoteController.Confirmation confirmation = remote.confirmation("install");
    assertTrue(confirmation.text(), confirmation.text().contains("Целевая версия сервера: 2.3.1"));

    // No operator chosen yet, so nothing is posted.
    remote.startConfirmed(confirmation);
    assertTrue(remote.message, remote.message.startsWith("MOBILE_OPERATOR_REQUIRED:"));
    // A catalog operator must not come with its own APN.
    confirmation.parameters = json("{'mobile_operator':'mts','apn_catalog_revision':'r1','apn':'internet.mts.ru'}");
    remote.startConfirmed(confirmation);
    assertTrue("the contract refuses an APN beside a catalog choice", remote.message.startsWith("MOBILE_OPERATOR_REQUIRED:"));
    confirmation.parameters = json("{'mobile_operator':'beeline','apn_catalog_revision':'r1'}");
    remote.startConfirmed(confirmation);
    assertTrue("an operator the catalog lacks", remote.message.startsWith("MOBILE_APN_INVALID:"));
    // A custom APN tied to a catalog revision other than the loaded r1 is refused.
    confirmation.parameters = json("{'mobile_operator':'custom','apn_catalog_revision':'r0','apn':'m2m.tele2.ru'}");
    remote.startConfirmed(confirmation);
    assertTrue("another catalog's revision", remote.message.startsWith("MOBILE_APN_INVALID:"));

    // Built by the confirmation's own MobileInstall, so these parameters are valid; the next
    // refusals come from the server side.
    confirmation.parameters = confirmation.mobile.parameters("custom", "m2m.tele2.ru");
    // The installer version moved from 2.3.1 to 2.4.0 after the dialog, so the confirmed install
    // no longer matches.
    server[0] = capabilities("2.4.0", "r1");
    remote.startConfirmed(confirmation);
    assertTrue("installer changed since the dialog", remote.message.startsWith("Профиль, сеанс или выпуск сервера изменились."));
    remote.saveMobileDraft(confirmation, "custom", "m2m.tele2.ru");
    assertEquals("m2m.tele2.ru", remote.mobileDraft(confirmation).optString("apn"));
    // The catalog revision moved to r2: the loaded catalog is dropped together with its saved
    // draft, and the draft reads back empty.
    server[0] = capabilities("2.3.1", "r2");
    remote.startConfirmed(confirmation);
    assertTrue(remote.message.startsWith("APN_CATALOG_REVISION_MISMATCH:"));
    assertNull(remote.mobileCatalog);
    assertEquals("the draft of the old catalog is dropped", 0, remote.mobileDraft(confirmation).length());
    // None of the refusals above reached the server.
    assertTrue(posted.isEmpty());

    // With capabilities matching the dialog again, exactly one POST goes out, carrying exactly the
    // custom parameters.
    server[0] = capabilities("2.3.1", "r1");
    remote.startConfirmed(confirmation);
    assertEquals(1, posted.size());
    assertTrue(Contracts.same(json("{'mobile_operator':'custom','apn_catalog_revision':'r1','apn':'m2m.tele2.ru'}"),
        posted.get(0).getJSONObject("parameters")));
    assertNull("answered, so nothing is pending", remote.pending);
    assertEquals(OP, remote.operation.optString("operation_id"));
  }

  /**
   * The constructor must throw an AuthException with the expected code; the catalog text is the
   * assertion message.
   */
  private static void unsupported(Contracts contracts, String catalog, JSONObject capabilities, String code) {
    try { new MobileInstall(contracts, json(catalog), capabilities); fail("accepted " + catalog); }
    catch (AuthException e) { assertEquals(catalog, code, e.code); }
  }

  @Test public void mobileCatalogMustMatchCapabilitiesAndHoldValidApns() throws Exception {
    JSONObject capabilities = capabilities("2.3.1", "r1");
    MobileInstall mobile = new MobileInstall(contracts, json(CATALOG), capabilities);
    // For a catalog operator the APN argument is ignored, and only the operator and revision are
    // sent.
    assertEquals("{\"mobile_operator\":\"mts\",\"apn_catalog_revision\":\"r1\"}", mobile.parameters("mts", "ignored").toString());
    assertEquals("m2m.tele2.ru", mobile.parameters("custom", "m2m.tele2.ru").getString("apn"));
    assertFalse(mobile.valid("beeline", ""));
    // An invalid custom APN throws WireJson.Fault rather than returning parameters.
    try { mobile.parameters("custom", "a..b"); fail(); } catch (WireJson.Fault f) { assertEquals("MOBILE_APN_INVALID", f.code); }

    unsupported(contracts, CATALOG.replace("'r1'", "'r0'"), capabilities, "APN_CATALOG_REVISION_MISMATCH");
    // An initial_reboot requirement that differs from the capabilities counts as a revision
    // mismatch too.
    unsupported(contracts, CATALOG.replace("'required':false}", "'required':true}"), capabilities, "APN_CATALOG_REVISION_MISMATCH");
    // Duplicate profile ids, a profile using the reserved id "custom", or a catalog APN that fails
    // validApn make the configuration unsupported.
    unsupported(contracts, CATALOG.replace("'tele2'", "'mts'"), capabilities, "MOBILE_CONFIGURATION_UNSUPPORTED");
    unsupported(contracts, CATALOG.replace("'tele2'", "'custom'"), capabilities, "MOBILE_CONFIGURATION_UNSUPPORTED");
    unsupported(contracts, CATALOG.replace("internet.tele2.ru", "-tele2"), capabilities, "MOBILE_CONFIGURATION_UNSUPPORTED");
    StringBuilder many = new StringBuilder();
    // Builds 65 distinct profiles, which must be refused as too many.
    for (int i = 0; i < 65; i++) many.append(i == 0 ? "" : ",").append("{'id':'o").append(i).append("','name':'n','apn':'a'}");
    unsupported(contracts, CATALOG.replaceAll("'profiles':\\[.*]", "'profiles':[" + many + "]"), capabilities, "MOBILE_CONFIGURATION_UNSUPPORTED");

    // A single 63-character label, accepted; one more character makes it 64 and is refused.
    String label = "a234567890123456789012345678901234567890123456789012345678901x3";
    for (String good : new String[] {"internet", "a-1.b", "A.b2", label}) assertTrue(good, MobileInstall.validApn(good));
    // Refused: empty, a label starting or ending with a hyphen, an empty label, a space, non-ASCII
    // letters, the 64-character label, and a 129-character name built from two valid labels.
    for (String bad : new String[] {"", "-a", "a-", "a..b", ".a", "a b", "интернет", label + "4", "a." + label + "." + label}) {
      assertFalse(bad, MobileInstall.validApn(bad));
    }
  }

  @Test public void anUnansweredInstallIsLookedUpPageByPageAndNeverPostedAgain() {
    String parameters = "{'mobile_operator':'mts','apn_catalog_revision':'r1'}";
    String request = "0b0c8a8e-8a3a-4d6c-9a57-0d3c1f6a2b11";
    // The page fetched with cursor OTHER; the test replaces it between retries.
    JSONObject[] second = {WireJson.obj("operations", new JSONArray().put(operation(OP, request, "install", "running", parameters)), "next_before", null)};
    RemoteController remote = controller((s, method, path, body) -> {
      // Any POST fails the test, so recovery may only read.
      if (method.equals("POST")) throw new AssertionError("an install was posted again");
      // No current operation, so the controller has to search the history.
      if (path.equals("/operations/current")) return json("{'operation':null}");
      // The first page holds only the unrelated operation and points on with cursor OTHER.
      if (path.equals("/operations?limit=50")) {
        return WireJson.obj("operations", new JSONArray().put(operation(OTHER, "another", "status", "succeeded", "{}")), "next_before", OTHER);
      }
      if (path.equals("/operations?limit=50&before=" + OTHER)) return second[0];
      if (path.contains("/events")) return json("{'events':[],'next_after_event_id':0}");
      return operation(OP, request, "install", "running", parameters);
    });
    remote.capabilities = capabilities("2.3.1", "r1");
    // The request as stored before its POST went unanswered.
    JSONObject pending = json("{'session_id':'s1','client_request_id':'" + request + "','action':'install','profile_revision':1,'parameters':" + parameters + "}");

    // The second page is empty with no cursor: not found, and the request stays pending for a
    // later retry.
    second[0] = WireJson.obj("operations", new JSONArray(), "next_before", null);
    remote.pending = pending;
    remote.retry();
    assertTrue(remote.message, remote.message.startsWith("REQUEST_NOT_FOUND:"));
    assertEquals("still unconfirmed", pending, remote.pending);

    // The second page hands back OTHER again; repeating the cursor must stop with an error rather
    // than fetch the same page forever.
    second[0] = WireJson.obj("operations", new JSONArray(), "next_before", OTHER);
    remote.retry();
    assertTrue("a repeated cursor is a fault, not a loop", remote.message.startsWith("INVALID_RESPONSE:"));

    // Now the install is on the second page, so the search finds it.
    second[0] = WireJson.obj("operations", new JSONArray().put(operation(OP, request, "install", "running", parameters)), "next_before", null);
    calls.clear();
    remote.retry();
    // Current operation, two history pages, then the found operation's events from event 0 and the
    // operation itself.
    assertEquals(Arrays.asList("GET /operations/current", "GET /operations?limit=50", "GET /operations?limit=50&before=" + OTHER,
        "GET /operations/" + OP + "/events?after_event_id=0&limit=100", "GET /operations/" + OP), calls);
    assertEquals("Операция найдена в истории сервера.", remote.message);
    assertEquals(OP, remote.operation.optString("operation_id"));
    // Found, so the pending request is cleared.
    assertNull(remote.pending);
  }

  private static final String G = "0000000000000000000000000000000a", G2 = "0000000000000000000000000000000b",
      C = "0000000000000000000000000000000c", W = "0000000000000000000000000000000d", E = "0000000000000000000000000000000e";

  /**
   * Lists one port under the given id and reports every write as fully written; the other calls do
   * nothing.
   */
  private static SerialBridge.Usb adapter(String port) {
    return new SerialBridge.Usb() {
      @Override public JSONArray ports() { return new JSONArray().put(WireJson.obj("port_id", port)); }
      @Override public void open(String id, JSONObject settings, RxBuffer rx) { }
      @Override public void configure(JSONObject settings) { }
      @Override public SerialBridge.WriteResult write(byte[] data) { return SerialBridge.WriteResult.known(data.length, data.length); }
      @Override public void stopReading() { }
      @Override public void close() { }
    };
  }

  /** A bridge whose port p0 is open on connection C and whose server prepared a reboot (wait W, deadline 100 s on). */
  private static final class Rebooting implements SerialBridge.Sink {
    /**
     * Every text message the bridge sends, in order; last() reads the newest.
     */
    final List<JSONObject> sent = new ArrayList<>();
    final SerialBridge.Usb usb = adapter("p0");
    final SerialBridge bridge;
    /**
     * The code from closed(), null while the bridge stays open.
     */
    String closed;
    /**
     * The bridge's clock in nanoseconds: rebootWritten adds 1 ms, and the late case adds 100 s
     * more.
     */
    long now = 1_000_000_000L;
    /**
     * Numbers each serial.request, so request 1 gets an id of 31 zeros followed by 1.
     */
    int requests;

    Rebooting(Contracts contracts) {
      bridge = new SerialBridge(contracts, "00000000000000000000000000000001", usb, this);
      // The hello and bridge.ready with generation G come first, so the open and expect_reboot
      // requests are accepted.
      bridge.hello();
      bridge.control("{\"type\":\"bridge.ready\",\"transport_id\":\"00000000000000000000000000000001\",\"generation\":\"" + G + "\"}");
      request(G, "open", ",\"connection_id\":\"" + C + "\",\"port_id\":\"p0\",\"rx_credit\":64,"
          + "\"settings\":{\"baudrate\":115200,\"read_timeout_ms\":100,\"write_timeout_ms\":100}");
      request(G, "expect_reboot", ",\"connection_id\":\"" + C + "\",\"wait_id\":\"" + W + "\",\"operation_id\":\"" + OP
          + "\",\"deadline\":\"2023-11-14T22:15:00Z\"");
    }

    void request(String generation, String method, String fields) {
      // fields must start with a comma, since it is appended right after the method.
      bridge.control("{\"type\":\"serial.request\",\"generation\":\"" + generation + "\",\"request_id\":\""
          + String.format("%032x", ++requests) + "\",\"method\":\"" + method + "\"" + fields + "}");
    }

    JSONObject last() { return sent.get(sent.size() - 1); }

    /** Writes REBOOT (acknowledged), then the T-Box leaves the bus. */
    void rebootWritten() {
      bridge.binary(new SerialFrame(true, G, C, 1, 0, 0, "REBOOT\n".getBytes()).encode());
      // The detach comes 1 ms after the write, well inside the reboot window.
      now += 1_000_000L;
      bridge.usbDetached(usb, now, "broadcast");
    }

    @Override public boolean text(JSONObject message) { sent.add(message); return true; }
    @Override public boolean binary(byte[] data) { return true; }
    @Override public void event(JSONObject event) { }
    @Override public void ready() { }
    @Override public void closed(String code) { closed = code; }
    @Override public long nanos() { return now; }
    @Override public long utcMillis() { return 1_700_000_000_000L; }
  }

  @Test public void rebootGoesThroughDetachAttachPermissionAndEpochInOrder() {
    Rebooting box = new Rebooting(contracts);
    // The last reply, to expect_reboot, carries a null error.
    assertTrue(box.last().isNull("error"));
    box.rebootWritten();
    assertEquals("usb.detached", box.last().optString("type"));
    // No data was received, so the detach reports zero lost bytes.
    assertEquals(0, box.last().optInt("lost_rx_bytes", -1));
    SerialBridge.Usb back = adapter("p1");
    // The device comes back as a new adapter with port p1 under USB epoch E.
    box.bridge.usbAttached(back, E);
    assertEquals("usb.attached", box.last().optString("type"));
    assertEquals("p1", box.last().optJSONArray("ports").optJSONObject(0).optString("port_id"));
    box.bridge.usbPermission(E, true);
    assertEquals("granted", box.last().optString("status"));
    // The epoch message links the old generation G to G2 through the wait W, the operation and the
    // epoch E, and names port p1.
    box.bridge.control("{\"type\":\"bridge.epoch\",\"previous_generation\":\"" + G + "\",\"generation\":\"" + G2 + "\",\"wait_id\":\"" + W
        + "\",\"operation_id\":\"" + OP + "\",\"usb_epoch\":\"" + E + "\",\"ports\":[{\"port_id\":\"p1\"}]}");
    assertEquals("bridge.epoch_ack", box.last().optString("type"));
    assertEquals(G2, box.last().optString("generation"));
    // Requests under the new generation G2 are served and see port p1; the bridge never closed.
    box.request(G2, "list_ports", "");
    assertEquals("p1", box.last().optJSONArray("ports").optJSONObject(0).optString("port_id"));
    assertNull(box.closed);

    Rebooting early = new Rebooting(contracts);
    // A detach before REBOOT was written is an ordinary USB change and closes the bridge.
    early.bridge.usbDetached(early.usb, early.now, "broadcast");
    assertEquals("detach before the reboot write", "USB_CHANGED", early.closed);
    Rebooting busy = new Rebooting(contracts);
    // Any other request while a reboot is expected closes with REBOOT_NOT_READY.
    busy.request(G, "list_ports", "");
    assertEquals("REBOOT_NOT_READY", busy.closed);
    Rebooting denied = new Rebooting(contracts);
    denied.rebootWritten();
    denied.bridge.usbAttached(adapter("p1"), E);
    // A refused USB permission is reported as denied and then closes the bridge.
    denied.bridge.usbPermission(E, false);
    assertEquals("denied", denied.last().optString("status"));
    assertEquals("USB_PERMISSION_DENIED", denied.closed);
    Rebooting otherPort = new Rebooting(contracts);
    otherPort.rebootWritten();
    otherPort.bridge.usbAttached(adapter("p1"), E);
    otherPort.bridge.usbPermission(E, true);
    // This epoch names port p0, while the device came back as p1, so it is treated as stale.
    otherPort.bridge.control("{\"type\":\"bridge.epoch\",\"previous_generation\":\"" + G + "\",\"generation\":\"" + G2 + "\",\"wait_id\":\"" + W
        + "\",\"operation_id\":\"" + OP + "\",\"usb_epoch\":\"" + E + "\",\"ports\":[{\"port_id\":\"p0\"}]}");
    assertEquals("STALE_GENERATION", otherPort.closed);
    Rebooting late = new Rebooting(contracts);
    late.rebootWritten();
    // 100 s on top of the 1 ms already spent, which passes the 100 s deadline before the device
    // comes back.
    late.now += 100_000_000_000L;
    late.bridge.usbAttached(adapter("p1"), E);
    assertEquals("REBOOT_TIMEOUT", late.closed);
  }

  /**
   * A succeeded timezone_set; result must end with a comma because the snapshot follows it
   * directly.
   */
  private static JSONObject timezoneSet(String created, int requested, int configured, int observed, String result) {
    return json("{'operation_id':'" + OP + "','action':'timezone_set','state':'succeeded','created_at':'" + created + "',"
        + "'parameters':{'offset_minutes':" + requested + "},'result':{'outcome':'complete','complete':true,'verified':true," + result
        + "'snapshot':{'timezone':{'status':'verified','configured_offset_minutes':" + configured + ",'observed_offset_minutes':" + observed
        + ",'checked_at':'" + created + "'}}}}");
  }

  @Test public void timezoneReadingsCountOnlyWhenVerifiedLiveAndNewest() {
    // Verified only when the requested, configured and observed offsets agree, changed is true and
    // an errors array is present.
    assertTrue(TimezoneState.verified(timezoneSet("2024-01-01T10:00:00Z", 420, 420, 420, "'changed':true,'errors':[],")));
    assertFalse("observed differs", TimezoneState.verified(timezoneSet("2024-01-01T10:00:00Z", 420, 420, 480, "'changed':true,'errors':[],")));
    assertFalse("errors missing", TimezoneState.verified(timezoneSet("2024-01-01T10:00:00Z", 420, 420, 420, "'changed':true,")));
    // A changed of null with a differing observed offset leaves the outcome uncertain.
    assertTrue("unverified and maybe changed", TimezoneState.uncertain(timezoneSet("2024-01-01T10:00:00Z", 420, 420, 480, "'changed':null,'errors':[],")));
    // A refusal with errors and changed false is known, not uncertain.
    assertFalse("refused unchanged", TimezoneState.uncertain(timezoneSet("2024-01-01T10:00:00Z", 420, 180, 180, "'changed':false,'errors':[{'code':'X'}],")));

    TimezoneState state = new TimezoneState();
    // The third argument marks the reading as live; this one is not, so it is not current.
    state.observe(timezoneSet("2024-01-01T10:00:00Z", 420, 420, 420, "'changed':true,'errors':[],"), null, false);
    assertFalse("not live", state.current);
    state.observe(timezoneSet("2024-01-01T11:00:00Z", 420, 420, 420, "'changed':true,'errors':[],"), null, true);
    assertTrue(state.current);
    // 420 minutes is shown as UTC+07:00 (420 / 60 = 7), and with no profile the saved preference
    // reads as unset.
    assertTrue(state.text(null), state.text(null).startsWith("Текущий подтверждённый пояс T-Box: UTC+07:00\nСохранённое предпочтение: не задано"));
    // Created an hour before the accepted reading, so it is ignored and 420 stays.
    state.observe(timezoneSet("2024-01-01T09:00:00Z", 180, 180, 180, "'changed':true,'errors':[],"), null, true);
    assertEquals("an older operation is ignored", 420, (int) TimezoneState.integer(state.observation.opt("observed_offset_minutes")));
    // Newer but unverified and possibly changed: the state stops being current and asks for a
    // fresh read.
    state.observe(timezoneSet("2024-01-01T12:00:00Z", 480, 480, 300, "'changed':null,'errors':[],"), null, true);
    assertFalse(state.current);
    assertTrue(state.needsRead);
    // A profile preference of 480 minutes is shown as UTC+08:00.
    assertTrue(state.text(json("{'timezone_preference_minutes':480}")).contains("Сохранённое предпочтение: UTC+08:00"));
    assertTrue(state.text(null).contains("Результат изменения неизвестен"));

    // An Api that returns null to everything; these checks make no server call.
    RemoteController remote = controller((s, method, path, body) -> null);
    remote.capabilities = json("{'allowed_actions':['timezone_set'],'timezone':{'authorized':true,'enabled':true,'blocked_by':[],'supported_offsets_minutes':[180,420,330]}}");
    // Of the three supported offsets only 180 and 420 are offered; 330 is left out.
    assertEquals(Arrays.asList(180, 420), GraphiteState.offsets(remote));
    // 600 is not among the offered offsets, so the choice is ignored and selected stays null.
    remote.chooseTimezone(600);
    assertNull("not offered", remote.timezone.selected);
    remote.chooseTimezone(420);
    assertEquals(420, (int) remote.timezone.selected);
  }
}
