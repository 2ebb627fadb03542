package ru.dorlenix.check;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

final class AndroidSmsWake implements SmsWakeController.Gateway {
    static final String ACTION="ru.dorlenix.check.PRIVATE_SMS_RESULT";
    private final Context context;
    /**
     * The application context is kept so that no activity is held.
     */
    AndroidSmsWake(Context c){context=c.getApplicationContext();}
    public SmsWakeController.Probe probe(){
        boolean send=context.checkSelfPermission(Manifest.permission.SEND_SMS)==PackageManager.PERMISSION_GRANTED,
                phone=context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED;
        TelephonyManager tm=context.getSystemService(TelephonyManager.class);
        boolean capable=tm!=null&&tm.isSmsCapable();
        List<SmsWakeController.Sim> sims=new ArrayList<>();String error="";
        // The default SMS subscription is only read on API 24+. Otherwise it is -1.
        int dft=Build.VERSION.SDK_INT>=24?SubscriptionManager.getDefaultSmsSubscriptionId():-1;
        // SIMs are listed only with the phone-state permission and SMS capability. Negative ids or
        // slots are skipped. A runtime failure is reported as "SIM_" plus the class name, for
        // example "SIM_SecurityException".
        if(phone&&capable)try{SubscriptionManager sm=context.getSystemService(SubscriptionManager.class); List<SubscriptionInfo> list=sm==null?null:sm.getActiveSubscriptionInfoList(); if(list!=null)for(SubscriptionInfo i:list)if(i.getSubscriptionId()>=0&&i.getSimSlotIndex()>=0)sims.add(new SmsWakeController.Sim(i.getSubscriptionId(),i.getSimSlotIndex()));}catch(RuntimeException e){error="SIM_"+e.getClass().getSimpleName();}
        return new SmsWakeController.Probe(capable,send,phone,dft,sims,error);}
    private SmsManager manager(int id){
        // Negative ids and Integer.MAX_VALUE are rejected, so every send uses an explicitly chosen
        // subscription.
        if(id<0||id==Integer.MAX_VALUE)throw new IllegalArgumentException("Explicit SIM required");
        return Build.VERSION.SDK_INT>=31?context.getSystemService(SmsManager.class).createForSubscriptionId(id):SmsManager.getSmsManagerForSubscriptionId(id);}
    public boolean singlePart(int id,String text){
        // True only when the text stays a single part with its content unchanged.
        ArrayList<String> p=manager(id).divideMessage(text); return p.size()==1&&text.equals(p.get(0));}
    public void send(int id,String number,String text,String vin,String request){
        // The data URI carries the VIN and request, so each send gets its own PendingIntent even
        // though request code 0 is shared.
        Intent intent=new Intent(context,SmsWakeReceiver.class).setAction(ACTION)
                .setData(new Uri.Builder().scheme("tbox-sms").authority("sent").appendPath(vin).appendPath(request).build());
        PendingIntent sent=PendingIntent.getBroadcast(context,0,intent,
                PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        // No delivery intent is passed, so only the sent result is reported.
        manager(id).sendTextMessage(number,null,text,sent,null);
    }
}
