/*
 * Restores app data from tar backups on a background thread, running root shell helpers for each
 * selected package. A client binds, reaches the instance through the binder, registers a
 * ProgressListener and calls multiRestoreData. Messages posted to the main-looper handler either
 * cancel the run or move progress reporting into a notification. The worker and the handler share
 * the progress fields and two flags: the static running flag, checked before each package, and
 * isBackGround. Each new restore call interrupts the previous worker, and the new one waits for it
 * to finish.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.BackupListInfo;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.notification.NotificationUtil;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.util.ArrayList;

public class RestoreService extends Service
{
    private final IBinder mBinder = new RestoreServiceBinder();
    private ProgressListener mCallback;
    /**
     * Volatile because the main-thread handler writes it and the worker thread reads it.
     */
    private volatile boolean isBackGround = false;
    /**
     * The worker writes these three progress fields and handler case 2 reads them, so the first
     * notification shows the package currently being restored.
     */
    private int progressCount = 0;
    private int totalCount = 0;
    private String progressName;
    private Handler inCommingHandler;
    private Thread restoreThread;
    public static Boolean bind = false;
    /**
     * Static, so it outlives a single service instance. ACTION_CLOSE, message 1 and onTaskRemoved
     * clear it; onCreate, worker start and onDestroy set it again.
     */
    private static volatile Boolean running = true;

    @Override
    public IBinder onBind(Intent intent)
    {
        bind = true;
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This only clears the flag. The package already being restored still finishes, and
            // the loop stops before the next one.
            if (action != null && action.equals("ACTION_CLOSE")) {
                running = false;
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;
        // Bound on the main looper, so messages from clients are handled on the UI thread rather
        // than the restore thread.
        inCommingHandler = new Handler(Looper.getMainLooper()) 
        {
                @Override
                public void handleMessage(Message msg) 
                {
                    switch (msg.what) 
                    {
                        // Cancel request.
                        case 1:
                            running = false;
                            break;
                        // Switches to background reporting. The notification is drawn once now,
                        // and afterwards the worker refreshes it for each package because
                        // isBackGround stays true.
                        case 2:
                            NotificationUtil.openChannel(RestoreService.this);
                            NotificationUtil.addAction(7, null);
                            NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                            isBackGround = true;
                            break;
                    }
                }
            };
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        bind = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        running = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    public class RestoreServiceBinder extends Binder
    {
        public RestoreService getService()
        {
            return RestoreService.this;
        }
    }

    public void registerCallback(ProgressListener callback)
    {
        mCallback = callback;
    }

    public Handler getHander()
    {
        return inCommingHandler;
    }

    /**
     * The new thread joins the interrupted previous one before running, so two restores do not run
     * their shell steps at the same time.
     */
    public void multiRestoreData(ArrayList<BackupListInfo> data)
    {
        final Thread previous = restoreThread;
        if (restoreThread != null)
        {
            restoreThread.interrupt();
            restoreThread = null;
        }
        if (restoreThread == null)
        {
            final Runnable task = new MultiRestroeThread(data);
            restoreThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (previous != null)
                    {
                        try
                        {
                            previous.join();
                        }
                        catch (InterruptedException e)
                        {
                            // If a further call interrupts this thread while it is still waiting,
                            // it gives up without restoring anything.
                            return;
                        }
                    }
                    task.run();
                }
            });
            if (restoreThread != null)
            {
                restoreThread.start();
            }
        }
    }
    
    class MultiRestroeThread implements Runnable
    {
        private ArrayList<BackupListInfo> data;

        MultiRestroeThread(ArrayList<BackupListInfo> data)
        {
            this.data = data;
        }
        @Override
        public void run()
        {
            // Setting this on entry means a cancel issued before the worker started is overridden.
            running = true;
            if (data != null)
            {
                totalCount = data.size();
                for (int i = 0; i < data.size() && running && !Thread.currentThread().isInterrupted(); i++)
                {
                    // The index is zero-based, so with three packages the reports read 0/3, 1/3,
                    // 2/3 and never 3/3.
                    progressCount = i;
                    progressName = data.get(i).getAppName();
                    if(mCallback != null)
                    {
                        mCallback.refreshProgress(progressName, progressCount, totalCount);
                    }
                    if(isBackGround)
                    {
                        NotificationUtil.addAction(7, null);
                        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                    }
                    // Owner, group and SELinux context are read from the existing data directory
                    // before it is cleared and replaced, so they can be applied again afterwards.
                    String chown = RootUtil.getChown(String.format("/data/data/%s", data.get(i).getPkgName()));
                    String gropChown = RootUtil.getGropChown(String.format("/data/data/%s", data.get(i).getPkgName()));
                    String rootPath = String.format("/data/data/%s", data.get(i).getPkgName());
                    String shr_context = RootUtil.getSelinux(rootPath);
                    String uid = "";
                    if (chown != null)
                    {
                        if (!chown.isEmpty())
                        {
                            // Example: chown "52" gives uid "10052", which becomes the group on
                            // cache and code_cache. A non-numeric value makes Integer.valueOf
                            // throw. An empty value leaves uid as "" and logs the package name.
                            uid = Integer.toString(Integer.valueOf(chown).intValue() + 10000);
                        }
                        else
                        {
                            Log.e("debug", data.get(i).getPkgName());
                        }
                    }
                    // An optional extra archive named external.<pkg>.tar, stored beside the main
                    // tar. It is copied to Util.rootPath, extracted at "/", and the copy is then
                    // deleted.
                    File ouput = new File(new File(data.get(i).getTarPath()).getParent(), "external." + data.get(i).getPkgName() + ".tar");
                    if (ouput.exists())
                    {
                        String path = ouput.toString();
                        RootUtil.cp(path, Util.rootPath);
                        RootUtil.tarDecompress(Util.rootPath + File.separator + "external." + data.get(i).getPkgName() + ".tar", "/");
                        RootUtil.rm(Util.rootPath + File.separator + "external." + data.get(i).getPkgName() + ".tar");
                    }
                    // The main archive is copied into /data/data and extracted at "/", so its
                    // entries must carry full paths.
                    RootUtil.clearData(data.get(i).getPkgName());
                    RootUtil.cp(data.get(i).getTarPath(), "/data/data/");
                    RootUtil.tarDecompress("/data/data/" + data.get(i).getPkgName() + ".tar", "/");

                    RootUtil.chcon(rootPath, shr_context);
                    // The whole tree first gets the saved owner and group, then the two cache
                    // folders are given the derived uid as group.
                    RootUtil.chownAll(chown, gropChown, rootPath);
                    RootUtil.chownAll(chown, uid, rootPath + File.separator + "cache");
                    RootUtil.chownAll(chown, uid, rootPath + File.separator + "code_cache");
                    RootUtil.rm("/data/data/" + data.get(i).getPkgName() + ".tar");

                }
            }
            // An interrupted worker exits without reporting, notifying or stopping the service,
            // leaving that to the thread that replaced it.
            if (Thread.currentThread().isInterrupted())
            {
                return;
            }
            if(running)
            {
                if(mCallback != null)
                {
                    // When the run was not cancelled, it reports completion with code 0.
                    mCallback.onExit(0);// Operation completed
                }
                if(isBackGround)
                {
                    NotificationUtil.onFinished(R.string.operation_completed);
                }
            }
            else
            {
                if(mCallback != null)
                {
                    // On cancellation the listener receives two exit codes in turn: 3, then 4.
                    mCallback.onExit(3);// Operation caceled
                }
                if(mCallback != null)
                {
                    mCallback.onExit(4);
                }
                if(isBackGround)
                {
                    NotificationUtil.onFinished(R.string.operation_caceled);
                }
            }
            stopSelf();
            // Calling onDestroy directly runs on this worker thread and resets running to true.
            onDestroy();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resetting the static flag here lets the next restore start uncancelled.
        running = true;
    }
}
