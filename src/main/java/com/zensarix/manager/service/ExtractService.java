/*
 * Copies the APK files of selected apps to a target folder on a worker thread, naming each copy
 * after the item's rename value. It reports per-app and per-byte progress with speed and time
 * left. A client binds, takes the instance from ExtractServiceBinder, registers its callback and
 * calls extractApp. ExtractThread sums all sizes first, then hands each file to copyFile, which
 * streams it and updates the shared progress fields. The static running flag is cleared by message
 * 1, ACTION_CLOSE or task removal and is checked between files and between 8 KB blocks, so a
 * cancel also stops a copy in progress.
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
import com.zensarix.manager.abstraction.ExtractInfo;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.notification.NotificationUtil;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ExtractService extends Service
{
    private final IBinder mBinder = new ExtractServiceBinder();
    private static volatile Boolean running = true;
    public static Boolean bind = false;

    private ProgressListener mCallback;
    private Handler inCommingHandler;
    private boolean isBackGround = false;
    private int progressCount = 0;
    private int totalCount = 0;
    /**
     * Bytes still to copy across the whole run: set to the sum of all APK sizes, reduced by every
     * block read, and passed to the ETA.
     */
    private long totalSize = 0;
    private String progressName;
    private String progressPath;
    private Thread extractThread;
    /**
     * Set by copyFile when a copy throws and reset at the start of each run.
     */
    private boolean failed;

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

                    // Message 2 opens the notification channel and shows the current item, passing
                    // its output path to addAction along with action 5.
                    case 2:
                        NotificationUtil.openChannel(ExtractService.this);
                        NotificationUtil.addAction(5, progressPath);
                        NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                        isBackGround = true;
                        break;
                }
            }
        };
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        running = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    class ExtractThread implements Runnable
    {
        private ArrayList<ExtractInfo> data; private String targetPath;

        public ExtractThread(ArrayList<ExtractInfo> arrayList, String targetPath)
        {
            this.data = arrayList;
            this.targetPath = targetPath;
        }

        @Override
        public void run()
        {
            // The first loop only measures sizes: for APKs of 10, 20 and 30 MB totalSize starts at
            // 60 MB, and after 4 MB of the first copy it holds 56 MB.
            totalCount = data.size();
            progressCount = 0;
            totalSize = 0;
            failed = false;
            for (int i = 0; i < data.size(); i++)
            {
                File apk = new File(data.get(i).getApkPath());
                totalSize += apk.length();
            }

            if (mCallback != null)
                mCallback.onExit(2);
            // Each item becomes targetPath/<rename>.apk; a cancel skips the remaining items.
            for (int i = 0; i < data.size() && running; i++)
            {
                String targetName = targetPath + File.separator + data.get(i).getReName() + ".apk";
                copyFile(data.get(i).getApkPath(), targetName);
            }

            // A copy that threw makes the whole run end as failed, not completed.
            if (running && failed)
            {
                if (mCallback != null)
                    mCallback.onExit(1);
                if (isBackGround)
                    NotificationUtil.onFinished(R.string.fail_title);
            }
            else if (running)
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

    /**
     * Each call starts a new ExtractThread, and the field keeps only the newest thread.
     */
    public void extractApp(ArrayList<ExtractInfo> arrayList, String targetPath)
    {
        if ((extractThread != null))
            extractThread = null;

        if (extractThread == null)
        {
            extractThread = new Thread(new ExtractThread(arrayList, targetPath));
            if (extractThread != null)
                extractThread.start();
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bind = false;
        return super.onUnbind(intent);
    }

    public void registerCallback(ProgressListener callback)
    {
        mCallback = callback;
    }

    public void copyFile(String inFile, String outFile)
    {
        copyFile(new File(inFile), new File(outFile));
    }

    public void copyFile(File inFile, File outFile)
    {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try
        {

            // getChannel needs a FileOutputStream, so the stream opened for an SD card document is
            // cast to one; other paths are opened directly.
            if(Util.isSdPath(outFile.toString()))
                fos = (FileOutputStream) Util.getOutputStreamFromDocument(this, inFile.getName(), outFile.getPath());
            else
                fos = new FileOutputStream(outFile);

            fis = new FileInputStream(inFile);
            FileChannel inChannel = fis.getChannel();

            FileChannel outChannel = fos.getChannel();
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 8);
            int bytesRead;

            // The output file's name and path become the current item for the listener and the
            // notification.
            progressName = outFile.getName();
            progressPath = outFile.getPath();
            if (mCallback != null)
                mCallback.refreshProgress(progressName, progressCount, totalCount);

            if (isBackGround)
            {
                NotificationUtil.addAction(5, progressPath);
                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
            }

            long total = 0; long time = System.currentTimeMillis();
            // Each pass reads up to 8 KB, flips the buffer so only the bytes just read are
            // written, then clears it for the next read; a cancel ends the loop after the current
            // block.
            while (running && ((bytesRead = inChannel.read(buffer)) != -1))
            {
                ((Buffer) buffer).flip();
                outChannel.write(buffer);
                total += bytesRead;
                totalSize -= bytesRead;

                // Speed and ETA use the bytes of this file and the time since this file's copy
                // began, measured against the run-wide remaining bytes; the update is skipped
                // while elapsed time is still zero.
                long elapsedTime = System.currentTimeMillis() - time;
                if(elapsedTime != 0)
                {
                    float Mbps = Util.getMBps(total, elapsedTime);
                    String remaining = Util.getETA(total, totalSize, elapsedTime);

                    if (mCallback != null)
                        mCallback.refreshProgressFile(total, inFile.length(), Mbps, remaining);
                }
                ((Buffer) buffer).clear();
            }
            // Counted even when the loop ended by a cancel, but not when an exception jumps to the
            // catch block.
            progressCount++;

            // Channels and streams are closed before the delete below; the finally block closes
            // them again, which only matters when an exception skipped these lines.
            outChannel.close();
            inChannel.close();
            fos.close();
            fis.close();
            // A cancelled copy leaves a partial APK, removed through its document on the SD card.
            if (!running && total < inFile.length())
            {
                if (Util.isSdPath(outFile.getPath()))
                    Util.getDocumentFromFilePath(this, outFile.getPath()).delete();
                else
                    outFile.delete();
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and this file is skipped. ExtractThread then moves on to the
            // next item and reports the run as failed at the end.
            e.printStackTrace();
            failed = true;
        }
        finally
        {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(fis);
        }
    }

    public Handler getHander()
    {
        return inCommingHandler;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Resets the shared flag so the next run starts uncancelled.
        running = true;
    }

    public class ExtractServiceBinder extends Binder
    {
        public ExtractService getService()
        {
            return ExtractService.this;
        }
    }
}
