/*
 * Builds the notification shown while the FTP service runs and keeps it in static fields shared by
 * all callers. openChannel must run first: it stores the context and host address, registers
 * channel F01 on Android O and later, and calls initBuilder. initBuilder creates a fresh builder
 * titled with the running message and showing the address, then addAction attaches copy-address
 * and stop buttons that send intents to FtpService. getBuilder hands the prepared builder to the
 * caller that posts it.
 */
package com.zensarix.manager.util.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zensarix.manager.R;
import com.zensarix.manager.service.FtpService;

public class FtpNotification {

    /**
     * Shown as the content text and sent as the copy button's intent action; only openChannel sets
     * it.
     */
    private static String hostAddress;
    private static Context mContext;

    private static NotificationChannel ftpChannel;

    private static NotificationCompat.Builder builder;

    public static void openChannel (Context context, String address) {

        mContext = context;
        hostAddress = address;

        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, so older devices get vibration through builder defaults
        // in initBuilder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ftpChannel = new NotificationChannel("F01", "FTP Service",
                    NotificationManager.IMPORTANCE_LOW);
            ftpChannel.setDescription("Vibration channel");
            ftpChannel.enableLights(true);
            ftpChannel.setLightColor(Color.GREEN);
            ftpChannel.enableVibration(true);
            ftpChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mManager.createNotificationChannel(ftpChannel);
        }

        initBuilder();
    }

    public static void initBuilder () {

        // If openChannel has not stored a context, the builder keeps its previous value, which may
        // be null.
        if (mContext == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationCompat.Builder mFFBuilder = new NotificationCompat.Builder(mContext, "F01");

            mFFBuilder.setSmallIcon(R.drawable.app_logo);
            mFFBuilder.setOngoing(false);
            mFFBuilder.setContentTitle(mContext.getString(R.string.ftpRunning));
            mFFBuilder.setContentText(hostAddress);

            // Replacing the builder on every call keeps actions from piling up across repeated
            // initBuilder calls.
            builder = mFFBuilder;

        } else {

            NotificationCompat.Builder mFBuilder = new NotificationCompat.Builder(mContext);
            mFBuilder.setSmallIcon(R.drawable.app_logo);
            mFBuilder.setOngoing(false);
            mFBuilder.setVibrate(new long[]{1});
            mFBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            mFBuilder.setContentTitle(mContext.getString(R.string.ftpRunning));
            mFBuilder.setContentText(hostAddress);

            builder = mFBuilder;
        }

        addAction();
    }

    public static void addAction () {

        Intent intent = new Intent(mContext, FtpService.class);

        // Stays null when no address is known, so only the stop button is added.
        PendingIntent copyIntent = null;

        // The host address is passed as the action so the service can copy it
        if (hostAddress != null) {
            intent.setAction(hostAddress);
            copyIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        // The copy PendingIntent has already been requested, so relabelling the same Intent with
        // ACTION_CLOSE gives a different action; that difference keeps the two PendingIntents
        // apart even though both use request code 0.
        intent.setAction("ACTION_CLOSE");
        PendingIntent closeIntent = PendingIntent.getService(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        if (copyIntent != null) {
            NotificationCompat.Action mAction = new NotificationCompat.Action(0,
                    mContext.getString(R.string.ftpCopyAddress), copyIntent);
            builder.addAction(mAction);
        }
        if (closeIntent != null) {
            NotificationCompat.Action mAction = new NotificationCompat.Action(0,
                    mContext.getString(R.string.ftpStopService), closeIntent);
            builder.addAction(mAction);
        }
    }

    public static NotificationCompat.Builder getBuilder () {
        // Null until openChannel has run with a context.
        return builder;
    }
}
