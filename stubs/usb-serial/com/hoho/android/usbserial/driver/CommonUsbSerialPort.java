// Stand-in for the usb-serial-for-android driver library (com.hoho.android.usbserial.driver),
// written for this project. It has only the members ru.dorlenix.check.AndroidUsb uses.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Connection, endpoints, bulk reads and open/close state shared by port types. Subclasses claim
 * and release their interfaces and pick the endpoints.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {
  /** Logs control requests and failed reads. Static, so it applies to every port. */
  public static boolean DEBUG = false;

  private static final String TAG = "UsbSerial";
  private static final int MAX_READ_TIMEOUT_MS = 1000;
  // Before API 28 a single bulkTransfer moves at most 16384 bytes.
  private static final int LEGACY_MAX_TRANSFER = 16384;

  protected volatile UsbDeviceConnection connection;
  protected volatile UsbEndpoint readEndpoint;
  protected volatile UsbEndpoint writeEndpoint;

  /** Claims the interfaces and sets readEndpoint and writeEndpoint, or throws. */
  protected abstract void openInterfaces(UsbDeviceConnection connection) throws IOException;

  /** Releases whatever openInterfaces claimed; must not throw. */
  protected abstract void releaseInterfaces(UsbDeviceConnection connection);

  @Override
  public synchronized void open(UsbDeviceConnection connection) throws IOException {
    if (this.connection != null) throw new IOException("Already open");
    if (connection == null) throw new IllegalArgumentException("Connection is null");
    try {
      openInterfaces(connection);
      if (readEndpoint == null || writeEndpoint == null) {
        throw new IOException("No bulk IN and OUT endpoints");
      }
    } catch (IOException | RuntimeException err) {
      readEndpoint = null;
      writeEndpoint = null;
      releaseInterfaces(connection);
      connection.close();
      throw err;
    }
    this.connection = connection;
  }

  @Override
  public boolean isOpen() {
    return connection != null;
  }

  @Override
  public UsbEndpoint getWriteEndpoint() {
    return writeEndpoint;
  }

  @Override
  public int read(byte[] dest, int timeoutMs) throws IOException {
    if (dest.length == 0) throw new IllegalArgumentException("Read buffer is empty");
    UsbDeviceConnection active = connection;
    UsbEndpoint endpoint = readEndpoint;
    if (active == null || endpoint == null) throw new IOException("Connection closed");
    int timeout = Math.max(1, Math.min(timeoutMs, MAX_READ_TIMEOUT_MS));
    int length = Build.VERSION.SDK_INT < 28
        ? Math.min(dest.length, LEGACY_MAX_TRANSFER) : dest.length;
    long started = SystemClock.elapsedRealtimeNanos();
    int count = active.bulkTransfer(endpoint, dest, length, timeout);
    if (count >= 0) return count;
    if (connection != active) throw new IOException("Connection closed");
    // -1 is both a timeout and an error. Returning before the timeout suggests an error, and a
    // failing GET_STATUS on the device confirms the device is gone.
    if (SystemClock.elapsedRealtimeNanos() - started < timeout * 1_000_000L) {
      int status = active.controlTransfer(0x80, 0, 0, 0, new byte[2], 2, 200);
      if (DEBUG) Log.d(TAG, "read returned -1 early, get_status=" + status);
      if (status < 0) throw new IOException("USB get_status request failed");
    }
    return 0;
  }

  /** Sends a control request on the open connection; a negative result throws. */
  protected void control(int requestType, int request, int value, int index, byte[] data,
      String what) throws IOException {
    UsbDeviceConnection active = connection;
    if (active == null) throw new IOException("Connection closed");
    int length = data == null ? 0 : data.length;
    int result = active.controlTransfer(requestType, request, value, index, data, length, 5000);
    if (DEBUG) Log.d(TAG, what + " value=" + value + " index=" + index + " result=" + result);
    if (result < 0) throw new IOException(what + " failed: " + result);
  }

  @Override
  public synchronized void close() throws IOException {
    UsbDeviceConnection active = connection;
    if (active == null) throw new IOException("Already closed");
    connection = null;
    readEndpoint = null;
    writeEndpoint = null;
    try {
      releaseInterfaces(active);
      active.close();
    } catch (RuntimeException err) {
      throw new IOException("Close failed", err);
    }
  }
}
