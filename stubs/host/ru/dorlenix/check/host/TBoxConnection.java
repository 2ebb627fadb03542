/*
 * Stand-in for the phone's USB host stack under Robolectric: a shadow of UsbDeviceConnection that
 * carries the bytes of the plugged TBox. Robolectric's own shadow cannot feed bulk IN reads, so
 * here bulk IN serves the device's replies (-1 on timeout or once the device left the bus), bulk
 * OUT feeds the device, and control transfers fail (-1) once it left, as an unplugged device's do.
 * Enable it with @Config(shadows = {TBoxConnection.class, UsbPermissionDialog.class}).
 */
package ru.dorlenix.check.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class TBoxConnection extends ShadowUsbDeviceConnection {
  @RealObject private UsbDeviceConnection real;

  private UsbDevice device() { return ReflectionHelpers.getField(real, "mDevice"); }

  /** The T-Box while this connection's device node is its current one, else null. */
  private TBox box() {
    TBox box = TBox.plugged();
    return box != null && box.current(device()) ? box : null;
  }

  @Implementation @Override
  protected boolean claimInterface(UsbInterface intf, boolean force) {
    return box() != null && super.claimInterface(intf, force);
  }

  @Implementation @Override
  protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
    return box() == null ? -1 : length;
  }

  @Implementation @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    TBox box = box();
    if (box == null) return -1;
    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
      return box.read(device(), buffer, length, timeout <= 0 ? Integer.MAX_VALUE : timeout);
    }
    box.receive(buffer, length);
    return length;
  }
}
