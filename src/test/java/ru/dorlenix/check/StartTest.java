/*
 * Checks that the manifest launches CheckApplication and MainActivity and that a fresh start shows
 * the sign-in form: the form's parent is visible, the signed-in panel is gone, the version label
 * contains VERSION_NAME, and the login button shows its expected text.
 */
package ru.dorlenix.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void appStartsFromItsManifestOnTheSignInForm() {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof CheckApplication);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // Builds the activity from the manifest's own launch intent, so a wrong launcher entry fails
    // this test rather than being bypassed.
    MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    assertEquals(View.VISIBLE, ((View) screen.findViewById(R.id.login_form).getParent()).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.signed_in).getVisibility());
    assertTrue(((TextView) screen.findViewById(R.id.version)).getText().toString().contains(BuildConfig.VERSION_NAME));
    assertEquals("Войти", ((TextView) screen.findViewById(R.id.login)).getText().toString());
  }
}
