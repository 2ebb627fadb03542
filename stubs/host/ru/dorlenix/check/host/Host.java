/*
 * Stand-in for the Android device that hosts the app: helpers that play the host's part under
 * Robolectric (run the main looper in step with the clock, start the services the app asked for,
 * read and click what the screen shows, answer a permission request, save a PNG of it). Not part
 * of the app.
 */
package ru.dorlenix.check.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {
  private static long stepped;

  private Host() { }

  /** Runs the main looper for {@code ms} of real time, moving the device clock with it. */
  public static void run(long ms) {
    long end = System.nanoTime() + ms * 1_000_000L;
    stepped = System.nanoTime();
    while (System.nanoTime() < end) step();
  }

  /** Runs the main looper until the condition holds, at most {@code ms} of real time. */
  public static boolean until(BooleanSupplier condition, long ms) {
    long end = System.nanoTime() + ms * 1_000_000L;
    stepped = System.nanoTime();
    while (System.nanoTime() < end) {
      if (condition.getAsBoolean()) return true;
      step();
    }
    return condition.getAsBoolean();
  }

  /** Taps a shown view as a finger would; a row of a list (a dialog's items) is picked through its list. */
  private static boolean click(View view) {
    if (!(view.getParent() instanceof AdapterView)) return view.performClick();
    AdapterView<?> list = (AdapterView<?>) view.getParent();
    int position = list.getPositionForView(view);
    return list.performItemClick(view, position, list.getItemIdAtPosition(position));
  }

  /**
   * The device clock moves by the real time since the last step (not a fixed 10 ms), so it keeps
   * pace with the servers' clocks however long the looper's work takes.
   */
  private static void step() {
    try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    long now = System.nanoTime(), ms = Math.max(1, (now - stepped) / 1_000_000L);
    stepped += ms * 1_000_000L;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    services();
    dialogWindow();
  }

  private static Bitmap dialogFrame;

  /**
   * Plays the window manager and the display for a shown dialog: Robolectric sizes and draws only
   * activity windows, so a dialog's views would stay unmeasured and their scroll animations
   * (a wheel snapping to a tapped row) would never move. The dialog gets its window size, then a
   * frame is drawn whenever it has changed.
   */
  private static void dialogWindow() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog == null || !dialog.isShowing()) return;
    View decor = dialog.getWindow().getDecorView();
    if (decor.getWidth() == 0) {
      if (decor.getViewRootImpl() != null) ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callDispatchResized();
      return;
    }
    if (!decor.isDirty()) return;
    if (dialogFrame == null || dialogFrame.getWidth() != decor.getWidth() || dialogFrame.getHeight() != decor.getHeight()) {
      dialogFrame = Bitmap.createBitmap(decor.getWidth(), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
    }
    decor.draw(new android.graphics.Canvas(dialogFrame));
  }

  private static Application servicesOwner;
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId;

  /**
   * Plays the system's part that Robolectric only records: delivers each service intent the app
   * started (startService, startForegroundService, a notification action) to the running instance
   * of that service, creating it first, and destroys an instance that stopped itself.
   */
  private static void services() {
    Application app = RuntimeEnvironment.getApplication();
    if (app != servicesOwner) { services.clear(); servicesOwner = app; }
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      try {
        if (service == null) {
          service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
          services.put(name, service);
        }
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("No service " + name, e);
      }
      service.withIntent(intent).startCommand(0, ++startId);
    }
    services.values().removeIf(service -> {
      if (!shadowOf(service.get()).isStoppedBySelf()) return false;
      service.destroy();
      return true;
    });
  }

  /**
   * The texts of the shown views under {@code root}, one a line, in layout order; a field's error
   * follows it as "(! field) ...".
   */
  public static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    collect(root, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString().trim();
      if (!text.isEmpty()) out.add((view.isEnabled() ? "" : "(off) ") + text.replace('\n', ' '));
      CharSequence error = ((TextView) view).getError();
      if (error != null) out.add("(! " + (text.isEmpty() ? ((TextView) view).getHint() : text) + ") " + error);
    } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
      out.add("[" + view.getContentDescription() + "]");
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  /** What a person sees: the activity, then the dialog on top and the last notice. */
  public static String screen(Activity activity) {
    StringBuilder out = new StringBuilder();
    for (String line : texts(activity.getWindow().getDecorView())) out.append(line).append('\n');
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      out.append("--- dialog ---\n");
      for (String line : texts(dialog.getWindow().getDecorView())) out.append(line).append('\n');
    }
    Toast toast = ShadowToast.getLatestToast();
    if (toast != null) out.append("--- notice: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    return out.toString();
  }

  /** The shown view whose text (or hint, or content description) equals {@code text}, searching dialogs first. */
  public static View find(Activity activity, String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
    return found != null ? found : find(activity.getWindow().getDecorView(), text);
  }

  private static View find(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getHint()))) return view;
    if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString())) return view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Answers the activity's last permission request as the system's dialog would: grants all of
   * them or denies all, then reports the result to the activity, whose screen runs for a frame or
   * so. False when nothing was asked.
   */
  public static boolean permissions(Activity activity, boolean grant) {
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (asked == null) return false;
    int[] results = new int[asked.requestedPermissions.length];
    if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    // The system's way back, which also closes the framework's open request.
    Intent answer = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
        Activity.RESULT_OK, answer);
    run(50);
    return true;
  }

  /**
   * Taps a view as a person does on what the screen shows: Robolectric draws no frames, so the
   * window is drawn first (views that act only on what was drawn need it), then the view clicked
   * (a row of a list as its list's item), then the screen runs for a frame or so.
   */
  public static boolean tap(Activity activity, View view) {
    draw(activity);
    boolean clicked = click(view);
    run(50);
    return clicked;
  }

  private static Bitmap draw(Activity activity) {
    View root = activity.getWindow().getDecorView();
    int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    return bitmap;
  }

  /** Draws the activity's window into a PNG (needs Robolectric's native graphics mode). */
  public static void png(Activity activity, File file) throws IOException {
    Bitmap bitmap = draw(activity);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
