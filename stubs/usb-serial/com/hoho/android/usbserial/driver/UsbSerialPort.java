// Stand-in for the usb-serial-for-android driver library (com.hoho.android.usbserial.driver),
// written for this project. It has only the members ru.dorlenix.check.AndroidUsb uses.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.Closeable;
import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort extends Closeable {
  int STOPBITS_1 = 1;
  int PARITY_NONE = 0;

  enum FlowControl { NONE, RTS_CTS, DTR_DSR, XON_XOFF, XON_XOFF_INLINE }

  /** Claims the port's interfaces on connection; the port then owns and closes the connection. */
  void open(UsbDeviceConnection connection) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setFlowControl(FlowControl flowControl) throws IOException;

  void setDTR(boolean value) throws IOException;

  void setRTS(boolean value) throws IOException;

  /** Returns the byte count read, 0 on timeout. */
  int read(byte[] dest, int timeoutMs) throws IOException;

  boolean isOpen();

  /** Bulk OUT endpoint, or null when not open. */
  UsbEndpoint getWriteEndpoint();

  /** Releases the interfaces and closes the connection. */
  @Override
  void close() throws IOException;
}
