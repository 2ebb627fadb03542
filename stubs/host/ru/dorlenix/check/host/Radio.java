/*
 * Stand-in for the phone's SIM cards and radio under Robolectric: it puts SIMs in the phone
 * (SubscriptionManager and TelephonyManager shadows), and plays the radio for an SMS the app sent
 * through SmsManager: it fires the sent PendingIntent with a result code, and on success hands the
 * text to the stand-in cars (TelematicsStandIn.sms). Not part of the app.
 */
package ru.dorlenix.check.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public final class Radio {
  private static final List<Integer> ids = new ArrayList<>();

  private Radio() { }

  /** Puts {@code count} SIMs in slots 0.. (subscription ids 1..), with no default SMS SIM. */
  public static void sims(int count) {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
    List<SubscriptionInfo> list = new ArrayList<>();
    ids.clear();
    for (int slot = 0; slot < count; slot++) {
      ids.add(slot + 1);
      list.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
          .setId(slot + 1).setSimSlotIndex(slot).buildSubscriptionInfo());
    }
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(list);
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
  }

  /**
   * Carries the SMS each SIM has sent since the last call: the sent PendingIntent gets
   * {@code resultCode}, and a sent text reaches the stand-in cars. Returns the number of SMS.
   */
  public static int deliver(TelematicsStandIn cars, int resultCode) throws PendingIntent.CanceledException {
    Context app = RuntimeEnvironment.getApplication();
    int count = 0;
    for (int id : ids) {
      ShadowSmsManager sim = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(id));
      ShadowSmsManager.TextSmsParams sms = sim.getLastSentTextMessageParams();
      if (sms == null) continue;
      sim.clearLastSentTextMessageParams();
      count++;
      if (sms.getSentIntent() != null) sms.getSentIntent().send(app, resultCode, null);
      if (resultCode == Activity.RESULT_OK) cars.sms(sms.getDestinationAddress(), sms.getText());
    }
    return count;
  }
}
