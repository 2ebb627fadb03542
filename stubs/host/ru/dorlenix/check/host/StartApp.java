/*
 * Stand-in for the phone that starts the app: launches CheckApplication and the launcher activity
 * from the manifest under Robolectric, runs the main looper in step with the clock, plays an
 * optional script of user steps, prints what the screen shows and saves PNGs under target/. A T-Box
 * (TBox) is on the phone's USB cable unless -Dcheck.tbox=none; -Dcheck.tbox=granted plugs it with
 * USB permission already given.
 * Run it with: mvn -B -q test -Dtest=StartApp [-Dcheck.steps="..."] (see README).
 */
package ru.dorlenix.check.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {TBoxConnection.class, UsbPermissionDialog.class})
public final class StartApp {
  /** The app signs in against the stand-in server, started before CheckApplication. */
  @BeforeClass public static void server() throws Exception {
    StandInServer server = StandInServer.shared();
    System.out.println("Stand-in server " + server.origin() + "; accounts from standin.accounts");
  }

  /**
   * Steps, separated by ';': {@code type:<view id>=<text>}, {@code click:<view id or shown text>},
   * {@code wait:<seconds>}, {@code shot:<name>}, {@code notification:<action title>} (taps that
   * action of a shown notification, e.g. «Отключить»), {@code allow} / {@code deny} (the system's
   * answer to a permission request). The phone has standin.sims SIMs (default 1); an SMS the app
   * sends is carried to the stand-in cars after each step.
   */
  @Test public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String tbox = System.getProperty("check.tbox", "plugged");
    if (!tbox.equals("none")) TBox.plug(tbox.equals("granted"));
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Radio.sims(Integer.getInteger("standin.sims", 1));
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    Host.run(Long.getLong("check.start_ms", 1500L));
    show(activity, "start");
    String steps = System.getProperty("check.steps", "");
    for (String step : steps.split(";")) {
      step = step.trim();
      if (step.isEmpty()) continue;
      int colon = step.indexOf(':');
      String verb = colon < 0 ? step : step.substring(0, colon), arg = colon < 0 ? "" : step.substring(colon + 1);
      switch (verb) {
        case "type": {
          int eq = arg.indexOf('=');
          ((TextView) view(activity, arg.substring(0, eq))).setText(arg.substring(eq + 1));
          break;
        }
        case "click": Host.tap(activity, view(activity, arg)); break;
        case "wait": Host.run((long) (Double.parseDouble(arg) * 1000)); break;
        case "shot": Host.png(activity, new File("target/screens/" + arg + ".png")); break;
        case "notification": action(app, arg).send(); break;
        case "allow": case "deny": Host.permissions(activity, verb.equals("allow")); break;
        default: throw new IllegalArgumentException("Unknown step " + step);
      }
      if (Radio.deliver(StandInServer.shared().telematics, Activity.RESULT_OK) > 0) {
        System.out.println("(radio: SMS sent)");
      }
      Host.run(300);
      show(activity, step);
    }
    Host.png(activity, new File("target/screens/screen.png"));
    System.out.println("Screen saved to target/screens/screen.png");
  }

  private static View view(Activity activity, String name) {
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    Dialog dialog = ShadowDialog.getLatestDialog();
    View found = id == 0 ? null : dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
        ? dialog.findViewById(id) : activity.findViewById(id);
    if (found == null) found = Host.find(activity, name);
    if (found == null) throw new IllegalStateException("Nothing shown as " + name);
    return found;
  }

  private static PendingIntent action(Application app, String title) {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      if (notification.actions == null) continue;
      for (Notification.Action action : notification.actions) if (title.contentEquals(action.title)) return action.actionIntent;
    }
    throw new IllegalStateException("No notification action " + title);
  }

  private static void show(Activity activity, String step) {
    shadowOf(activity.getMainLooper()).idle();
    System.out.println("=== " + step + "\n" + Host.screen(activity));
  }
}
