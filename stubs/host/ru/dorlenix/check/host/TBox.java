/*
 * Stand-in for the vehicle's T-Box, a device on the phone's USB cable (not rebuilt here). It shows
 * up in Robolectric's UsbManager as a CDC-ACM device (vid 0x0e8d, pid 0x202f: a communication
 * interface with a data interface holding bulk IN and OUT), and TBoxConnection carries its bytes:
 * what the phone writes to bulk OUT reaches receive(), and bulk IN reads take the replies.
 *
 * Its state is tiny: the installed fix version (null: none) and the APN it was installed with, the
 * timezone offset, the SIM fields and a boot id that changes on every start. It answers a line
 * protocol of this stand-in's own, ASCII lines ending in '\n':
 *   STATUS  -> "OK fix=<version|none> tz=<minutes> mcc=<> mnc=<> imsi=<> operator=<> boot=<id>"
 *   INSTALL <version> <apn> -> "OK fix=<version> apn=<apn>", or "ERR FIX_ALREADY_INSTALLED"
 *   UNINSTALL -> "OK removed=<version>", or "ERR FIX_NOT_INSTALLED"
 *   TZ <minutes> -> "OK tz=<minutes> was=<previous minutes>"
 *   REBOOT  -> no answer: the device leaves the bus (USB_DEVICE_DETACHED) 200 ms later and comes
 *              back as a new device node (USB_DEVICE_ATTACHED) 1.5 s after that, with a new boot
 *              id and no USB permission, as Android treats a re-enumerated device
 *   other   -> "ERR UNKNOWN_COMMAND" (a bad argument: "ERR BAD_ARGUMENT")
 * A busy box (answerDelayMs > 0) answers that much later. Delays run on the main looper, so they
 * pass as Host.run moves the clock. Settings (system properties) for a new box: tbox.fix
 * (installed fix version, default none), tbox.timezone (offset in minutes, default 180),
 * tbox.answer_delay_ms (default 0).
 */
package ru.dorlenix.check.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class TBox {
  public static final int VID = 0x0e8d, PID = 0x202f;
  private static volatile TBox plugged;

  public volatile String fix = System.getProperty("tbox.fix"), apn;
  public volatile int timezone = Integer.getInteger("tbox.timezone", 180);
  public volatile String mcc = "250", mnc = "01", imsi = "250010123456789", operator = "25001";
  public volatile String bootId = StandInServer.hex(8);
  public volatile long answerDelayMs = Long.getLong("tbox.answer_delay_ms", 0L);

  private volatile UsbDevice device;
  private int node = 1;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();
  private byte[] replies = new byte[0];

  /** Plugs a T-Box into the phone; the app holds USB permission for it if {@code granted}. */
  public static TBox plug(boolean granted) {
    TBox box = new TBox();
    plugged = box;
    box.attach(granted);
    return box;
  }

  /** The T-Box plugged last, or null. */
  static TBox plugged() { return plugged; }

  /** The device node while it is on the bus, else null. */
  public UsbDevice device() { return device; }

  /** True while {@code value} is this box's current device node. */
  boolean current(UsbDevice value) { return value != null && value.equals(device); }

  void attach(boolean granted) {
    UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
    control.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
    UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
    data.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
    UsbConfiguration configuration = new UsbConfiguration(1, "T-Box", 0x80, 250);
    configuration.setInterfaces(new UsbInterface[] {control, data});
    UsbDevice value = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++node), VID, PID,
        0xef, 2, 1, "Dorlenix", "T-Box", "1.00", new UsbConfiguration[] {configuration}, "TBX0001",
        false, false, false, false, false).build(new IUsbSerialReader.Default());
    synchronized (this) { replies = new byte[0]; line.reset(); }
    device = value;
    shadowOf(manager()).addOrUpdateUsbDevice(value, granted);
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, value);
  }

  /** Pulls the cable (or the device leaves the bus): reads fail from now on. */
  public void detach() {
    UsbDevice value = device;
    if (value == null) return;
    device = null;
    synchronized (this) { notifyAll(); }
    shadowOf(manager()).removeUsbDevice(value);
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, value);
  }

  private void reboot() {
    Handler main = new Handler(Looper.getMainLooper());
    main.postDelayed(() -> {
      detach();
      bootId = StandInServer.hex(8);
      main.postDelayed(() -> attach(false), 1500);
    }, 200);
  }

  private static UsbManager manager() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  private static void broadcast(String action, UsbDevice value) {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, value));
  }

  /** Bytes the phone wrote to bulk OUT. */
  void receive(byte[] bytes, int length) {
    for (int i = 0; i < length; i++) {
      if (bytes[i] != '\n') { synchronized (this) { line.write(bytes[i]); } continue; }
      String request;
      synchronized (this) { request = line.toString(StandardCharsets.US_ASCII).trim(); line.reset(); }
      String reply = answer(request);
      if (reply == null) continue;
      if (answerDelayMs > 0) new Handler(Looper.getMainLooper()).postDelayed(() -> reply(reply), answerDelayMs);
      else reply(reply);
    }
  }

  private synchronized void reply(String reply) {
    byte[] out = (reply + "\n").getBytes(StandardCharsets.US_ASCII);
    byte[] joined = Arrays.copyOf(replies, replies.length + out.length);
    System.arraycopy(out, 0, joined, replies.length, out.length);
    replies = joined;
    notifyAll();
  }

  private String answer(String request) {
    String[] words = request.split(" ");
    switch (words[0]) {
      case "STATUS":
        return "OK fix=" + (fix == null ? "none" : fix) + " tz=" + timezone + " mcc=" + mcc + " mnc=" + mnc
            + " imsi=" + imsi + " operator=" + operator + " boot=" + bootId;
      case "INSTALL":
        if (words.length != 3) return "ERR BAD_ARGUMENT";
        if (fix != null) return "ERR FIX_ALREADY_INSTALLED";
        fix = words[1];
        apn = words[2];
        return "OK fix=" + fix + " apn=" + apn;
      case "UNINSTALL":
        if (fix == null) return "ERR FIX_NOT_INSTALLED";
        String removed = fix;
        fix = null;
        apn = null;
        return "OK removed=" + removed;
      case "TZ":
        if (words.length != 2 || !words[1].matches("-?\\d{1,4}")) return "ERR BAD_ARGUMENT";
        int was = timezone;
        timezone = Integer.parseInt(words[1]);
        return "OK tz=" + timezone + " was=" + was;
      case "REBOOT": reboot(); return null;
      default: return "ERR UNKNOWN_COMMAND";
    }
  }

  /**
   * A bulk IN read of the device node {@code from}: waits up to {@code timeoutMs} for replies and
   * returns the count copied, or -1 on timeout or once that node has left the bus.
   */
  synchronized int read(UsbDevice from, byte[] buffer, int length, int timeoutMs) {
    long end = System.nanoTime() + timeoutMs * 1_000_000L;
    while (current(from) && replies.length == 0) {
      long left = (end - System.nanoTime()) / 1_000_000L;
      if (left <= 0) return -1;
      try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return -1; }
    }
    if (!current(from)) return -1;
    int count = Math.min(length, replies.length);
    System.arraycopy(replies, 0, buffer, 0, count);
    replies = Arrays.copyOfRange(replies, count, replies.length);
    return count;
  }
}
