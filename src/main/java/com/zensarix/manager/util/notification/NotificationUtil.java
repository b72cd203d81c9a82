/*
 * Posts progress and completion notifications for the file-operation services, all under
 * notification id 0, so each post replaces the last. openChannel stores the context and manager
 * and, on Android O and later, registers a quiet channel C01 and an alerting channel C02 before
 * initBuilder creates one builder per channel. Services call addAction to attach open-folder and
 * cancel buttons, progressNotification to update the quiet builder and onFinished to post the
 * alerting one. dismissNotification removes whatever is shown. All state is static, so one
 * operation's actions and target path are shared by every caller.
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
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.service.ArchiveService;
import com.zensarix.manager.service.BackupService;
import com.zensarix.manager.service.CopyService;
import com.zensarix.manager.service.EtcService;
import com.zensarix.manager.service.ExtractService;
import com.zensarix.manager.service.RemoveService;
import com.zensarix.manager.service.RestoreService;

import java.io.File;

public class NotificationUtil {

    private static NotificationChannel mChannel;
    private static NotificationChannel sChannel;

    private static NotificationCompat.Builder freeBuilder;
    private static NotificationCompat.Builder viveBuilder;

    private static NotificationManager mManager;

    /**
     * Path recorded by addAction so that onFinished can rebuild the folder action after
     * initBuilder discards the old builders.
     */
    private static String TARGET_PATH;

    private static Context mContext;

    /**
     * Set once any action is attached. It turns later addAction calls into no-ops until
     * initBuilder clears it, which keeps buttons from being duplicated.
     */
    private static boolean isAddAction;

    /**
     * Service code last passed to addAction; addAction maps each code to a service class.
     */
    private static int SERVICE_TYPE;

    public static void openChannel (Context context) {

        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            mChannel = new NotificationChannel("C01", "Progress01",
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("Vibration-free channel");
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mManager.createNotificationChannel(mChannel);

            sChannel = new NotificationChannel("C02", "Progress02",
                    NotificationManager.IMPORTANCE_DEFAULT);
            sChannel.setDescription("Vibration channel");
            sChannel.enableLights(true);
            sChannel.setLightColor(Color.GREEN);
            sChannel.enableVibration(true);
            sChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mManager.createNotificationChannel(sChannel);
        }

        initBuilder();
    }

    public static void initBuilder () {

        // Before openChannel there is no context, so the builders keep their previous values,
        // which may be null.
        if (mContext == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationCompat.Builder mFreeBuilder = new NotificationCompat.Builder(mContext, "C01");
            mFreeBuilder.setSmallIcon(R.drawable.app_logo);
            mFreeBuilder.setOngoing(false);
            freeBuilder = mFreeBuilder;

            NotificationCompat.Builder mViveBuilder = new NotificationCompat.Builder(mContext, "C02");
            mViveBuilder.setSmallIcon(R.drawable.app_logo);
            mViveBuilder.setOngoing(false);
            viveBuilder = mViveBuilder;

            // Fresh builders carry no actions, so the guard is reopened.
            isAddAction = false;

        } else {
            NotificationCompat.Builder mFreeBuilder = new NotificationCompat.Builder(mContext);
            mFreeBuilder.setSmallIcon(R.drawable.app_logo);
            mFreeBuilder.setOngoing(false);
            mFreeBuilder.setVibrate(new long[]{-1});
            freeBuilder = mFreeBuilder;

            NotificationCompat.Builder mViveBuilder = new NotificationCompat.Builder(mContext);
            mViveBuilder.setSmallIcon(R.drawable.app_logo);
            mViveBuilder.setOngoing(false);
            mViveBuilder.setVibrate(new long[]{1});
            mViveBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            viveBuilder = mViveBuilder;

            isAddAction = false;
        }
    }

    public static void onFinished (int stringId) {

        // Rebuilding first drops the cancel button that was attached during progress.
        initBuilder();

        // Archive, copy and extract keep a folder action on the finished notification
        switch (SERVICE_TYPE) {
            case 1:
                // Type 0 matches no service, so only the folder action is re-added. This call also
                // sets SERVICE_TYPE to 0, so a second onFinished without a new addAction adds no
                // button.
                addAction(0, TARGET_PATH);
                break;
            case 3:
                addAction(0, TARGET_PATH);
                break;
            case 5:
                addAction(0, TARGET_PATH);
                break;
        }

        viveBuilder.setContentText(mContext.getString(stringId));
        // Posting under id 0 replaces the progress notification.
        mManager.notify(0, viveBuilder.build());

        // Leaves builders without actions for the next operation.
        initBuilder();
    }

    public static void addAction (int type, String path) {

        if (isAddAction) return;

        SERVICE_TYPE = type;

        TARGET_PATH = path;

        // 개방할 폴더
        PendingIntent folderIntent = null;

        // 취소할 서비스
        PendingIntent closeIntent = null;

        // Resolves the folder to open. An existing file gives its parent, an existing directory
        // gives itself and a missing path gives its parent; for example, an existing
        // /sdcard/out/a.zip becomes /sdcard/out.
        if (path != null) {
            String finalPath;

            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) finalPath = file.getParent();
                else finalPath = file.getPath();
            } else {
                finalPath = file.getParent();
            }

            // A path with no parent component ends the call before any action is added, including
            // cancel, although the type and path have already been recorded.
            if (finalPath == null) return;

            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra("folderPath", finalPath);
            folderIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        Intent intent = null;

        // An unlisted type such as 0 leaves intent null, so no cancel action is built.
        if (type == 3) {
            intent = new Intent(mContext, CopyService.class);
        } else if (type == 1) {
            intent = new Intent(mContext, ArchiveService.class);
        } else if (type == 2) {
            intent = new Intent(mContext, BackupService.class);
        } else if (type == 4) {
            intent = new Intent(mContext, EtcService.class);
        } else if (type == 5) {
            intent = new Intent(mContext, ExtractService.class);
        } else if (type == 6) {
            intent = new Intent(mContext, RemoveService.class);
        } else if (type == 7){
            intent = new Intent(mContext, RestoreService.class);
        }

        if (intent != null) {
            intent.setAction("ACTION_CLOSE");
            closeIntent = PendingIntent.getService(mContext, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }

        // The same action goes on both builders, so it appears whether progress or completion is
        // shown.
        if (folderIntent != null) {
            NotificationCompat.Action mAction = new NotificationCompat.Action(0,
                    mContext.getString(R.string.moveFolder), folderIntent);
            freeBuilder.addAction(mAction);
            viveBuilder.addAction(mAction);
            isAddAction = true;
        }
        if (closeIntent != null) {
            NotificationCompat.Action mAction = new NotificationCompat.Action(0,
                    mContext.getString(R.string.cancel), closeIntent);
            freeBuilder.addAction(mAction);
            viveBuilder.addAction(mAction);
            isAddAction = true;
        }
    }

    public static void progressNotification (String fileName, int current, int total) {
        // The indeterminate flag makes the bar animate instead of fill, and the counts appear in
        // the text, for example "a.txt ( 3 / 10 )". openChannel must have run first, because
        // freeBuilder and mManager are null until then.
        freeBuilder.setProgress(total, current, true);
        freeBuilder.setContentText(fileName + " ( " +  Integer.toString(current) + " / " + Integer.toString(total) + " )");
        mManager.notify(0, freeBuilder.build());
    }

    public static void dismissNotification () {
        // Does nothing until openChannel has set the manager.
        if (mManager != null) mManager.cancel(0);
    }
}
