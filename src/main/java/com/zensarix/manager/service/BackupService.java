/*
 * Backs up a list of installed apps on a worker thread, one app at a time, and reports progress to
 * a bound ProgressListener and, once message 2 arrives, to a progress notification. A client
 * binds, gets this instance through CopyDirServiceBinder, registers its callback and then calls
 * backupData. The worker and the main-thread handler share the progress fields, isBackGround and
 * the static running flag. Message 1, an ACTION_CLOSE start intent or removal of the task clears
 * running, and the loop checks it before each app.
 */
package com.zensarix.manager.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.notification.NotificationUtil;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.util.ArrayList;

public class BackupService extends Service
{
    private final IBinder mBinder = new CopyDirServiceBinder();
    /**
     * Static, so one cancel flag is shared by every instance of this service; onCreate and
     * onDestroy set it back to true so a new run does not start already cancelled.
     */
    private static volatile Boolean running = true;
    /**
     * Set while a client is bound and cleared in onUnbind, so other code can read
     * BackupService.bind.
     */
    public static Boolean bind = false;

    private ProgressListener mCallback;
    private Handler inCommingHandler;
    /**
     * Volatile because the handler sets it on the main thread while the worker reads it before
     * each app to decide whether to update the notification.
     */
    private volatile boolean isBackGround = false;
    private int progressCount = 0;
    private int totalCount = 0;
    private String progressName;
    private Thread dirThread;

    @Override
    public IBinder onBind(Intent intent)
    {
        bind = true;
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // An ACTION_CLOSE intent cancels the current run at the next app; START_STICKY asks
            // the system to recreate the service if its process is killed.
            if (action != null && action.equals("ACTION_CLOSE"))
                running = false;
        }
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;
        // The handler runs on the main looper, so clients can post to it from any thread; message
        // 1 cancels, and message 2 switches progress to the notification and shows the current app
        // at once instead of waiting for the next one.
        inCommingHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        running = false;
                        break;

                    case 2:
                        NotificationUtil.openChannel(BackupService.this);
                        NotificationUtil.addAction(2, null);
                        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                        isBackGround = true;
                        break;
                }
            }
        };
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bind = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // Closing the app's task cancels any run and removes the progress notification.
        running = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    public void registerCallback(ProgressListener callback)
    {
        mCallback = callback;
    }

    public Handler getHander()
    {
        return inCommingHandler;
    }

    public void backupData(ArrayList<BackupListInfo> data)
    {
        Util.initBackupPath(this);

        // A new backup interrupts the previous worker, which stops before its next app and returns
        // without reporting, so only the newest run reports a result.
        if((dirThread != null))
        {
            dirThread.interrupt();
            dirThread = null;
        }

        if(dirThread == null)
        {
            dirThread = new Thread(new multiCopyDirThread(data));
            if(dirThread != null)
                dirThread.start();
        }
    }

    class multiCopyDirThread implements Runnable
    {
        private ArrayList<BackupListInfo> data;

        multiCopyDirThread(ArrayList<BackupListInfo> data)
        {
            this.data = data;
        }

        public void run()
        {
            // onExit(2) goes out before the first app; with a null list the loop is skipped and
            // the run goes straight to the final report.
            if (data != null)
            {
                if (mCallback != null)
                    mCallback.onExit(2);
                totalCount = data.size();
                // Cancel and interrupt are only checked here, so an app whose archives are already
                // being written is finished before the loop stops.
                for (int i = 0; i < data.size() && running && !Thread.currentThread().isInterrupted(); i++)
                {
                    progressName = data.get(i).getAppName();
                    // progressCount is the zero-based index of the current app, so for three apps
                    // the listener sees 0, 1 and 2 out of 3.
                    progressCount = i;
                    if (mCallback != null)
                        mCallback.refreshProgress(progressName, progressCount, totalCount);
                    if (isBackGround)
                    {
                        NotificationUtil.addAction(2, null);
                        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                    }

                    // The app's background processes are killed before its files are archived.
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(data.get(i).getPkgName());

                    String datetime = Util.getDate();
                    // Each backup goes to its own folder made of apkPath, the package name and the
                    // date string, e.g. apkPath + "a.b" + "/" + date; the path is stored on the
                    // item so the archive and APK steps below reuse it.
                    String targetPath = Util.apkPath + data.get(i).getPkgName() + File.separator + datetime;
                    data.get(i).setTargetPath(targetPath);

                    if (!new File(targetPath).exists())
                    {
                        // Paths on the SD card are created through the document tree helper, other
                        // paths with plain mkdirs.
                        if(Util.isSdPath(targetPath))
                            Util.mkdirsFromtreeUri(BackupService.this, targetPath);
                        else
                            new File(targetPath).mkdirs();
                    }

                    // The app's icon is stored Base64-encoded together with its name, package and
                    // the same date through Util.initBackupIni.
                    Drawable d = Util.getPackageIcon(BackupService.this, data.get(i).getPkgName());
                    Bitmap bitmap = Util.getBitmapFromDrawable(d);
                    Util.initBackupIni(BackupService.this, data.get(i).getAppName(), data.get(i).getPkgName(), Util.encodeToBase64(bitmap), datetime);

                    // If the app has a folder under Android/data on the storage root, it is packed
                    // into external.<package>.tar beside it and that archive is then moved into
                    // the backup folder.
                    File external = new File(Util.rootPath + File.separator + "Android" + File.separator + "data" + File.separator + data.get(i).getPkgName() + File.separator);
                    if(external.exists())
                    {
                        RootUtil.tarCompress(Util.rootPath + File.separator + "Android" + File.separator + "data" + File.separator + "external." + data.get(i).getPkgName() + ".tar", external.toString());
                        RootUtil.mv(Util.rootPath + File.separator + "Android" + File.separator + "data" + File.separator + "external." + data.get(i).getPkgName() + ".tar", data.get(i).getTargetPath() + File.separator);
                    }

                    // The directory from getPath is packed into /data/data/<package>.tar, with
                    // "lib" passed as an extra argument, and moved into the backup folder; the
                    // installed APK is then copied there as <package>.apk.
                    RootUtil.tarCompress("/data/data/" + data.get(i).getPkgName() + ".tar", data.get(i).getPath(), "lib");
                    RootUtil.mv("/data/data/" + data.get(i).getPkgName() + ".tar", data.get(i).getTargetPath() + File.separator);
                    RootUtil.cp(data.get(i).getInstallPath(), data.get(i).getTargetPath() + File.separator + data.get(i).getPkgName() + ".apk");
                }
            }

            // A worker replaced by a newer run leaves quietly; the newer run reports the result.
            if (Thread.currentThread().isInterrupted())
                return;

            // A run that was not cancelled reports onExit(0); a cancelled one reports onExit(3)
            // followed by onExit(4), and either case also finishes the notification when it is in
            // use.
            if(running)
            {
                if (mCallback != null)
                    mCallback.onExit(0);
                if (isBackGround)
                    NotificationUtil.onFinished(R.string.operation_completed);
            }
            else
            {
                if (mCallback != null)
                    mCallback.onExit(3);
                if (mCallback != null)
                    mCallback.onExit(4);
                if (isBackGround)
                    NotificationUtil.onFinished(R.string.operation_caceled);
            }
            stopSelf();
            onDestroy();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resets the shared flag so the next run starts uncancelled.
        running = true;
    }

    /**
     * Returned from onBind so a client in the same process can call getService and reach this
     * instance directly.
     */
    public class CopyDirServiceBinder extends Binder
    {
        public BackupService getService()
        {
            return BackupService.this;
        }
    }
}
