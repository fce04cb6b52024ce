/*
 * Handles GCM callbacks for the app's sender ID and turns each pushed message into a system
 * notification. A successful registration stores the device's ID in the static RegisteredID field,
 * where other code can read it. onMessage takes the title and msg extras from the incoming intent
 * and builds a notification whose tap opens the launch activity of a fixed package. Unregistration
 * and errors are received but not acted on.
 */
package com.example.jniexample;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Empty until onRegistered stores the ID the GCM server returned.
     */
    public static String RegisteredID = "";
    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The sender ID handed to the base class.
        super(PROJECT_ID);
    }

    @Override
    protected void onRegistered(Context context, String registeredId) {
        // 기기에서 GCM 서버로의 접속이 성공했을 때 호출됩니다.
        RegisteredID = registeredId;
    }

    @Override
    protected void onUnregistered(Context context, String unregisteredId) {
        // 기기에서 GCM 서버로의 접속을 해제했을 때 호출됩니다.
    }

    @Override
    protected void onError(Context context, String errorId) {
        // 기기에서 GCM 서버로의 접속이 실패했을 때 호출됩니다.
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("msg");


        NotificationManager notificationManager;
        Notification.Builder builder;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        builder = new Notification.Builder(getApplicationContext());

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.galvano.warshipbattle");

        PendingIntent contentIntent;
        // From API 23 the PendingIntent is made immutable; older versions get no flags since
        // FLAG_IMMUTABLE does not exist there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        }else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, 0);
        }

        //Set the properties for building a Message notification
        builder.setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(17)
                .setTicker(title)
                .setAutoCancel(true);

        // The fixed ID 1 makes each new message replace the previous notification rather than add
        // another one.
        notificationManager.notify(1, builder.build());

    }

}
