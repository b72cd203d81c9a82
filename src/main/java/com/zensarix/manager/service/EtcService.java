/*
 * Runs root package operations on a background thread, either enabling or disabling a list of
 * packages or clearing one package's data, and reports progress to a bound ProgressListener and,
 * after message 2, to a notification. A client binds, takes the instance from EtcServiceBinder,
 * registers its callback and then calls multiServiceDisabler or clearData. Both jobs share the
 * progress fields, isBackGround and the static running flag with the main-thread handler. Message
 * 1, ACTION_CLOSE and task removal all cancel by clearing running.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.notification.NotificationUtil;
import com.zensarix.manager.util.root.RootUtil;

import java.util.ArrayList;

public class EtcService extends Service
{
    private final IBinder mBinder = new EtcServiceBinder();
    /**
     * Static, so a cancel reaches every instance; onCreate and onDestroy set it back to true so
     * each new job starts uncancelled.
     */
    private static volatile Boolean running = true;
    public static Boolean bind = false;

    private ProgressListener mCallback;
    private Handler inCommingHandler;
    private boolean isBackGround = false;

    private int progressCount = 0;
    private int totalCount = 0;
    private String progressName;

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

                    // Message 2 opens the notification channel and posts the current item right
                    // away; later updates come from the worker.
                    case 2:
                        NotificationUtil.openChannel(EtcService.this);
                        NotificationUtil.addAction(4, null);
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
        // Removing the app's task cancels the current job and dismisses its notification.
        running = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    public void registerCallback(ProgressListener callback)
    {
        this.mCallback = callback;
    }

    public Handler getHander()
    {
        return inCommingHandler;
    }

    /**
     * Each call starts a new thread and leaves any earlier one running, so jobs started together
     * share the progress fields and the running flag.
     */
    public void multiServiceDisabler(ArrayList<String> data, boolean nextState)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mCallback != null)
                    mCallback.onExit(2);
                totalCount = data.size();
                // A cancel takes effect before the next package; a package already being changed
                // is finished first.
                for (int i = 0; i < data.size() && running; i++)
                {
                    progressName = data.get(i);
                    progressCount = i;
                    if (mCallback != null)
                        mCallback.refreshProgress(progressName, progressCount, totalCount);
                    if (isBackGround)
                    {
                        NotificationUtil.addAction(4, null);
                        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                    }

                    // nextState applies to the whole list: true enables each package, false
                    // disables it.
                    if(nextState)
                        RootUtil.pkgEnable(data.get(i));
                    else
                        RootUtil.pkgDisable(data.get(i));
                }

                // A completed job reports onExit(0); a cancelled one reports onExit(3) then
                // onExit(4), with the matching notification text when in the background.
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
        }).start();

    }

    /**
     * Clears one package's data as a one-item job, so the listener sees progress 0 of 1 before the
     * root call.
     */
    public void clearData(String pkgName)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                progressName = pkgName;
                progressCount = 0;
                totalCount = 1;

                if (mCallback != null)
                    mCallback.onExit(2);
                if (mCallback != null)
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                if (isBackGround)
                {
                    NotificationUtil.addAction(4, null);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }

                RootUtil.clearData(pkgName);

                // The root call does not check for a cancel, so running only decides which result
                // is reported: a cancel during the clear still reports onExit(3) and onExit(4)
                // after the clear has run.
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
        }).start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resets the shared flag for the next job.
        running = true;
    }

    public class EtcServiceBinder extends Binder
    {
        public EtcService getService()
        {
            return EtcService.this;
        }
    }
}
