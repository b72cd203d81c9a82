/*
 * Creates and extracts archives on worker threads inside a Service that is both started and bound.
 * Types 0 and 5 go to the zip and 7z helpers; any other type goes to the tar helper, with 1 to 4
 * meaning plain tar or gzip, bzip2 or xz wrapping. A start intent without an action must come
 * first: it builds the helper for its archiveType and a main-looper Handler. Bound clients
 * register a ProgressListener and call getArchive or extractArchive, each of which starts a fresh
 * thread. Helpers and the listener are static and shared by all instances until onTaskRemoved or
 * onDestroy clears the current type's helper.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.compression.SevenZipCompression;
import com.zensarix.manager.util.compression.TarCompression;
import com.zensarix.manager.util.compression.ZipCompression;
import com.zensarix.manager.util.notification.NotificationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

public class ArchiveService extends Service {
    /**
     * Static, so every instance shares it; each job reads it when its thread runs, and onDestroy
     * clears it once no job of the current type is running.
     */
    private static ProgressListener mCallback;
    private final IBinder mBinder = new ArchiveServiceBinder();
    /**
     * One static helper per archive family; a start command replaces only the one for its
     * archiveType and leaves the others as they were.
     */
    private static ZipCompression zipCompression;
    private static TarCompression tarCompression;
    private static SevenZipCompression sevenZipCompression;
    /**
     * The most recent thread of each kind; a new job of the same kind replaces the reference.
     */
    private Thread compressionThread, extractThread;
    /**
     * compressionType is 0 until set and is overwritten by each start command and each job call;
     * it picks the helper in the Handler, onTaskRemoved and onDestroy. mode starts at -1 and
     * reaches only extraction helpers.
     */
    private int compressionType, mode = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class ArchiveServiceBinder extends Binder {
        public ArchiveService getService() {
            return ArchiveService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent, which does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            if(action != null) {
                // Stops every helper that exists, then stops the service.
                if (action.equals("ACTION_CLOSE")) {
                    if (zipCompression != null)
                        zipCompression.setRunning(false);
                    if (sevenZipCompression != null)
                        sevenZipCompression.setRunning(false);
                    if (tarCompression != null)
                        tarCompression.setRunning(false);
                    ArchiveService.this.stopSelf();
                }
            } else {
                // A missing archiveType extra means 0, so zip.
                compressionType = intent.getIntExtra("archiveType", 0);
                if (compressionType == 0)
                    zipCompression = new ZipCompression();
                else if (compressionType == 5)
                    sevenZipCompression = new SevenZipCompression();
                else
                    tarCompression = new TarCompression();
                // Rebuilt on every start command without an action. Its messages run on the main
                // thread: what 1 stops the current helper, what 2 switches it to background mode
                // with a notification, and other values are ignored.
                inCommingHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        switch (inputMessage.what) {
                            // Stop request: only the helper that matches the last recorded
                            // compressionType gets setRunning(false).
                            case 1:
                                if (compressionType == 0)
                                    zipCompression.setRunning(false);
                                else if (compressionType == 5)
                                    sevenZipCompression.setRunning(false);
                                else
                                    tarCompression.setRunning(false);
                                break;
                            case 2:
                                // Background request: the notification channel is opened before
                                // the helper sets up its notification.
                                NotificationUtil.openChannel(ArchiveService.this);
                                if (compressionType == 0) {
                                    zipCompression.setBackGround(true);
                                    zipCompression.initNotification();
                                } else if (compressionType == 5) {
                                    sevenZipCompression.setBackGround(true);
                                    sevenZipCompression.initNotification();
                                } else {
                                    tarCompression.setBackGround(true);
                                    tarCompression.initNotification();
                                }
                                break;
                        }
                    }
                };
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Replaces any earlier listener for all instances; a job picks up whichever listener is
     * current when its thread starts.
     */
    public static void registerCallback(ProgressListener callback) {
        mCallback = callback;
    }

    private Handler inCommingHandler;
    /**
     * Returns null until a start command without an action has run.
     */
    public Handler getHander() {
        return inCommingHandler;
    }

    /**
     * Records the type so the Handler and shutdown code target this job's helper. interrupt() only
     * sets the old thread's interrupt flag and does not wait for that thread to end before the new
     * one starts.
     */
    public void extractArchive(String archivePath, String extractPath,
                                ArrayList<String> checkedItems, int compressionType) {
        this.compressionType = compressionType;
        if (extractThread != null) {
            extractThread.interrupt();
            extractThread = null;
        }
        if (extractThread == null) {
            extractThread = new Thread(new ExtractThread(archivePath, extractPath, checkedItems, compressionType));
            if (extractThread != null)
            extractThread.start();
        }
    }

    /**
     * Same replace-and-start pattern as extractArchive; the archive is written as fileName inside
     * the archivePath folder.
     */
    public void getArchive(String fileName, String archivePath, String path,
                                ArrayList<String> checkedItems, int compressionType, int compressionLevel) {
        this.compressionType = compressionType;
        if (compressionThread != null) {
            compressionThread.interrupt();
            compressionThread = null;
        }
        if (compressionThread == null) {
            compressionThread = new Thread(new CompressionThread(fileName, archivePath, path,
                    checkedItems, compressionType, compressionLevel));
            if (compressionThread != null)
                compressionThread.start();
        }
    }

    /**
     * Lists an archive's entries through the helper for type; for types 1 to 4 a tar stream is
     * opened with no, gzip, bzip2 or xz decoding. A missing file or I/O error is logged and the
     * empty list is returned, since list is reassigned only on success.
     */
    public ArrayList<String> getInnerData(String path, ArrayList<String> checkedItems, int type) {
        ArrayList<String> list = new ArrayList<>();
        try {
            if (type == 0)
                list = zipCompression.getInnerList(path, checkedItems);
            else if(type == 5)
                list = sevenZipCompression.getInnerList(path, checkedItems);
            else {
                TarArchiveInputStream tarArchiveInputStream = null;
                if (type == 1)
                    tarArchiveInputStream = new TarArchiveInputStream(new FileInputStream(path));
                else if (type == 2)
                    tarArchiveInputStream = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(path)));
                else if (type == 3)
                    tarArchiveInputStream = new TarArchiveInputStream(new BZip2CompressorInputStream(new FileInputStream(path)));
                else if (type == 4)
                    tarArchiveInputStream = new TarArchiveInputStream(new XZCompressorInputStream(new FileInputStream(path)));
                list = tarCompression.getInnerList(tarArchiveInputStream, checkedItems);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

     /**
      * Copies its arguments at call time but reads mode and the static listener only when run
      * executes, so a setMode call takes effect only if it is made before run reads it.
      */
     class ExtractThread implements Runnable {

        private String archivePath;
        private String extractPath;
        private ArrayList<String> checkedItems;
        private int compressionType;

         ExtractThread(String archivePath, String extractPath,
                       ArrayList<String> checkedItems, int compressionType) {
            this.archivePath = archivePath;
            this.extractPath = extractPath;
            this.checkedItems = checkedItems;
            this.compressionType = compressionType;
        }

        @Override
        public void run() {
            try {
                if (compressionType == 0) {
                    zipCompression.setListener(mCallback);
                    zipCompression.setMode(mode);
                    zipCompression.unzip(getApplicationContext(), archivePath,
                            extractPath, checkedItems);
                } else if(compressionType == 5) {
                    sevenZipCompression.setListener(mCallback);
                    sevenZipCompression.setMode(mode);
                    sevenZipCompression.unSeven(getApplicationContext(), archivePath,
                            extractPath, checkedItems);
                } else {
                    tarCompression.setListener(mCallback);
                    tarCompression.setMode(mode);
                    // untar takes two independent streams over the same archive
                    TarArchiveInputStream tarArchiveInputStream1 = null;
                    TarArchiveInputStream tarArchiveInputStream2 = null;
                    // Types 1 to 4 select no, gzip, bzip2 or xz decoding, applied alike to both
                    // streams.
                    if (compressionType == 1) {
                         tarArchiveInputStream1 = new TarArchiveInputStream(new FileInputStream(archivePath));
                         tarArchiveInputStream2 = new TarArchiveInputStream(new FileInputStream(archivePath));
                    } else if (compressionType == 2) {
                        tarArchiveInputStream1 = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(archivePath)));
                        tarArchiveInputStream2 = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(archivePath)));
                    } else if (compressionType == 3) {
                        tarArchiveInputStream1 = new TarArchiveInputStream(new BZip2CompressorInputStream(new FileInputStream(archivePath)));
                        tarArchiveInputStream2 = new TarArchiveInputStream(new BZip2CompressorInputStream(new FileInputStream(archivePath)));
                    } else if (compressionType == 4) {
                        tarArchiveInputStream1 = new TarArchiveInputStream(new XZCompressorInputStream(new FileInputStream(archivePath)));
                        tarArchiveInputStream2 = new TarArchiveInputStream(new XZCompressorInputStream(new FileInputStream(archivePath)));
                    }
                    tarCompression.untar(ArchiveService.this.getApplicationContext(), tarArchiveInputStream1,
                            tarArchiveInputStream2, extractPath, checkedItems);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes any existing file of the same name, opens the output, then hands it to the helper
     * for compressionType; compressionLevel reaches only the zip helper.
     */
    class CompressionThread implements Runnable {

        private String name;
        private String archivePath;
        private String path;
        private ArrayList<String> checkedItems;
        private int compressionType;
        private int compressionLevel;

        CompressionThread(String name, String archivePath, String path,
                          ArrayList<String> checkedItems, int compressionType, int compressionLevel) {
            this.name = name;
            this.archivePath = archivePath;
            this.path = path;
            this.checkedItems = checkedItems;
            this.compressionType = compressionType;
            this.compressionLevel = compressionLevel;
        }

        @Override
        public void run() {
            // Removes an earlier archive of the same name so the job starts from a new file.
            File file = new File(archivePath, name);
            if(file.exists())
            file.delete();
            // With archivePath "/storage/x" and name "a.zip" this is "/storage/x/a.zip", the same
            // file that was just deleted.
            String targetPath = archivePath + File.separator + name;
                // Missing-file and I/O errors are logged; a NullPointerException is logged and
                // the partial archive file is removed.
                try {
                    FileOutputStream out = null;
                    // Paths that Util.isSdPath accepts are written through the stream from
                    // Util.getOutputStreamFromDocument, cast to FileOutputStream; others are
                    // opened directly.
                    if(Util.isSdPath(targetPath))
                        out = (FileOutputStream) Util.getOutputStreamFromDocument(ArchiveService.this, name, targetPath);
                    else
                        out = new FileOutputStream(targetPath);
                    if (compressionType == 0) {
                        zipCompression.setListener(mCallback);
                        zipCompression.setLevel(compressionLevel);
                        zipCompression.zip(targetPath, path, checkedItems, out);
                    } else if(compressionType == 5) {
                        sevenZipCompression.setListener(mCallback);
                        sevenZipCompression.sevenZip(targetPath, path, checkedItems, out);
                    } else {
                        tarCompression.setListener(mCallback);
                        TarArchiveOutputStream out1 = null;
                        // Types 1 to 4 wrap the output in no, gzip, bzip2 or xz compression
                        // beneath the tar layer.
                        if (compressionType == 1) {
                            out1 = new TarArchiveOutputStream(out);
                        } else if (compressionType == 2) {
                            out1 = new TarArchiveOutputStream(new GzipCompressorOutputStream(out));
                        } else if (compressionType == 3) {
                            out1 = new TarArchiveOutputStream(new BZip2CompressorOutputStream(out));
                        } else if (compressionType == 4) {
                            out1 = new TarArchiveOutputStream(new XZCompressorOutputStream(out));
                        }
                        tarCompression.tar(targetPath, path, checkedItems, out1);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    file.delete();
                }
        }
    }

    /**
     * Stops and clears only the helper for the current compressionType, then stops the service and
     * dismisses the notification; helpers of other types stay.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (compressionType == 0) {
            if(zipCompression != null)
            zipCompression.setRunning(false);
            zipCompression = null;
        } else if (compressionType == 5) {
            if(sevenZipCompression != null)
            sevenZipCompression.setRunning(false);
            sevenZipCompression = null;
        } else {
            if(tarCompression != null)
            tarCompression.setRunning(false);
            tarCompression = null;
        }
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    /**
     * If the current type's helper is still running, returns early and keeps the helper and
     * listener so the job can go on reporting; otherwise both are cleared. Helpers of other types
     * are not checked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compressionType == 0) {
            if (zipCompression != null && zipCompression.isRunning())
                return;
            zipCompression = null;
            mCallback = null;
        } else if (compressionType == 5) {
            if (sevenZipCompression != null && sevenZipCompression.isRunning())
                return;
            sevenZipCompression = null;
            mCallback = null;
        } else {
            if (tarCompression != null && tarCompression.isRunning())
                return;
            tarCompression = null;
            mCallback = null;
        }
    }

    /**
     * Stored for the next extraction thread, which passes it to the helper through setMode when it
     * runs; compression never uses it.
     */
    public void setMode(int m) {
        mode = m;
    }
}
