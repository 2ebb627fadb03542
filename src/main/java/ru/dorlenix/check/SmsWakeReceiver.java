package ru.dorlenix.check;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public final class SmsWakeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!AndroidSmsWake.ACTION.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data == null || !"tbox-sms".equals(data.getScheme())
            || !"sent".equals(data.getAuthority())) return;
        List<String> path = data.getPathSegments();
        // Exactly two segments are required: the vin and the attempt id.
        if (path.size() != 2) return;
        ((CheckApplication) context.getApplicationContext()).wake
            .sent(path.get(0), path.get(1), getResultCode());
    }
}
