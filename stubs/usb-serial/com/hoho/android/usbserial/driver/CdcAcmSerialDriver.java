// Stand-in for the usb-serial-for-android driver library (com.hoho.android.usbserial.driver),
// written for this project. It has only the members ru.dorlenix.check.AndroidUsb uses.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CDC ACM driver. The i-th communication interface (class 2, subclass 2) pairs with the i-th
 * data interface (class 10); with no pair the device gets one port on interface 0.
 */
public class CdcAcmSerialDriver {
  private final List<UsbSerialPort> ports;

  public CdcAcmSerialDriver(UsbDevice device) {
    List<UsbInterface> control = new ArrayList<>();
    List<UsbInterface> data = new ArrayList<>();
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface current = device.getInterface(i);
      if (current.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
          && current.getInterfaceSubclass() == 2) {
        control.add(current);
      } else if (current.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
        data.add(current);
      }
    }
    List<UsbSerialPort> found = new ArrayList<>();
    int count = Math.min(control.size(), data.size());
    for (int i = 0; i < count; i++) found.add(new CdcAcmSerialPort(control.get(i), data.get(i)));
    if (count == 0) {
      UsbInterface first = device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
      found.add(new CdcAcmSerialPort(first, first));
    }
    ports = Collections.unmodifiableList(found);
  }

  public List<UsbSerialPort> getPorts() {
    return ports;
  }

  static final class CdcAcmSerialPort extends CommonUsbSerialPort {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    // control == data for the single-interface fallback port.
    private final UsbInterface control;
    private final UsbInterface data;
    private final int controlIndex;
    private boolean dtr;
    private boolean rts;

    CdcAcmSerialPort(UsbInterface control, UsbInterface data) {
      this.control = control;
      this.data = data;
      controlIndex = control == null ? 0 : control.getId();
    }

    @Override
    protected void openInterfaces(UsbDeviceConnection connection) throws IOException {
      if (control == null) throw new IOException("Device has no interface");
      dtr = false;
      rts = false;
      if (!connection.claimInterface(control, true)) {
        throw new IOException("Could not claim control interface " + control.getId());
      }
      if (data != control && !connection.claimInterface(data, true)) {
        throw new IOException("Could not claim data interface " + data.getId());
      }
      for (int i = 0; i < data.getEndpointCount(); i++) {
        UsbEndpoint endpoint = data.getEndpoint(i);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
          if (readEndpoint == null) readEndpoint = endpoint;
        } else if (writeEndpoint == null) {
          writeEndpoint = endpoint;
        }
      }
    }

    @Override
    protected void releaseInterfaces(UsbDeviceConnection connection) {
      if (control == null) return;
      try {
        if (data != control) connection.releaseInterface(data);
        connection.releaseInterface(control);
      } catch (RuntimeException ignored) {
        // Nothing left to undo; the connection is closed next.
      }
    }

    @Override
    public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity)
        throws IOException {
      if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
      if (dataBits < 5 || dataBits > 8) {
        throw new IllegalArgumentException("Invalid data bits: " + dataBits);
      }
      // Stop bits other than 1 and any parity other than none throw IllegalArgumentException in
      // this stub. The usb-serial-for-android CDC ACM driver also accepts 1.5 and 2 stop bits and
      // odd, even, mark and space parity, and writes them into bCharFormat and bParityType of the
      // line coding.
      if (stopBits != STOPBITS_1) {
        throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
      }
      if (parity != PARITY_NONE) {
        throw new IllegalArgumentException("Unsupported parity: " + parity);
      }
      // Line coding: dwDTERate (little endian), bCharFormat 0 = 1 stop bit, bParityType 0 = none,
      // bDataBits.
      byte[] coding = {
          (byte) baudRate, (byte) (baudRate >>> 8), (byte) (baudRate >>> 16),
          (byte) (baudRate >>> 24), 0, 0, (byte) dataBits
      };
      control(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex, coding, "SET_LINE_CODING");
    }

    @Override
    public void setFlowControl(FlowControl flowControl) {
      if (flowControl != FlowControl.NONE) {
        throw new UnsupportedOperationException("Flow control " + flowControl + " not supported");
      }
    }

    @Override
    public synchronized void setDTR(boolean value) throws IOException {
      sendLines(value, rts);
      dtr = value;
    }

    @Override
    public synchronized void setRTS(boolean value) throws IOException {
      sendLines(dtr, value);
      rts = value;
    }

    private void sendLines(boolean dtr, boolean rts) throws IOException {
      int value = (rts ? 2 : 0) | (dtr ? 1 : 0);
      control(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, value, controlIndex, null,
          "SET_CONTROL_LINE_STATE");
    }
  }
}
