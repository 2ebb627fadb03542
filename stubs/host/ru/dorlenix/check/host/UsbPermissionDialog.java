/*
 * Stand-in for Android's USB permission dialog: a shadow of UsbManager (Robolectric does not
 * shadow requestPermission) that answers as a person tapping the dialog would, on the main looper
 * after the call: it grants the device when {@code answer} is true and sends the app's pending
 * intent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED filled in, as the system does.
 */
package ru.dorlenix.check.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
  /** What the person answers: true taps «OK», false «Cancel». */
  public static volatile boolean answer = true;

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent intent) {
    boolean granted = answer;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (granted) grantPermission(device);
      try {
        intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
      } catch (PendingIntent.CanceledException ignored) {
        // The app cancelled its request while the dialog was open: nothing to answer.
      }
    });
  }
}
