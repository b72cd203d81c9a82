/*
 * Runs copy and move jobs between local storage, SD-card paths reached through document trees, and
 * Google Drive, as a bound Android service. Each job entry point sets the shared static running
 * flag to true and starts its work on a new thread or a single-thread executor. The worker first
 * totals file counts and sizes, then processes the selected items, and finishes by reporting
 * success or cancellation and calling stopSelf. Progress goes to the one registered
 * ProgressListener and, after handler message 2, also to a notification. Cancellation clears
 * running, and workers check it between items and between buffer reads.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.dialog.ChooseDialog;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.DriveServiceHelper;
import com.zensarix.manager.util.ProgressOutputStream;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.exception.SpaceException;
import com.zensarix.manager.util.notification.NotificationUtil;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CopyService extends Service {

    /**
     * The single listener that receives progress and exit codes; every report checks it for null,
     * so a job still runs when no client has registered.
     */
    private ProgressListener mCallback;
    private final IBinder mBinder = new CopyServiceBinder();
    /**
     * Conflict mode compared against the ChooseDialog RENAME, SKIP and OVERWRITE constants
     * whenever a target name already exists; it stays 0 until setMode is called.
     */
    private int mode;
    /**
     * Set to true only by handler message 2 and never cleared in this class; once true, each file
     * start also refreshes the notification, and the job end posts onFinished.
     */
    private boolean isBackGround = false;
    /**
     * Static and volatile, so one flag is shared by every worker thread and by every instance. The
     * cancel paths clear it; each job start and onDestroy set it back to true.
     */
    private static volatile Boolean running = true;
    /**
     * Public static marker that is true between onBind and onUnbind.
     */
    public static Boolean bind = false;
    /**
     * References to the latest local copy and move worker threads. Only copy and cut assign them.
     */
    private Thread copyThread, cutThread;
    /**
     * totalCount is filled by the counting phase before any transfer, and progressCount grows by
     * one per finished file. Together they form the "n of total" shown in progress reports.
     */
    private int progressCount = 0, totalCount = 0;
    /**
     * Bytes still to transfer. The counting phase adds each source size, and each written chunk
     * subtracts its length, so the ETA is computed against what remains.
     */
    private long totalSize = 0;
    /**
     * Name and destination of the file in progress. The handler reads them for message 2 so that
     * the notification can be rebuilt mid-job.
     */
    private String progressName, progressPath;
    /**
     * Reset to true before each Drive download, so that the first progress callback of that file
     * stamps the start time in before.
     */
    private boolean firstTry = true;
    /**
     * The folder child being copied or moved by copyDir or cutDir; it is overwritten for each
     * child.
     */
    private File tempFile;
    /**
     * Set when a folder upload to Drive could not create a folder or upload a file.
     */
    private boolean uploadFailed = false;
    /**
     * Main-looper handler that clients obtain through getHander to cancel a job or push it to the
     * background.
     */
    private Handler inCommingHandler;
    /**
     * Start time for Drive download speed. copyFile and cutFile declare their own local before,
     * which shadows this field.
     */
    private long before = 0;

    /**
     * Marks the service as bound and returns the binder whose getService hands the client this
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) { bind = true; return mBinder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("ACTION_CLOSE")) {
                running = false;
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the incoming handler
        inCommingHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what 1 cancels the job. what 2 opens the notification channel, shows the current
                // file and count, and switches the service to background reporting. Other values
                // are ignored.
                switch (msg.what) {
                    case 1:
                        running = false;
                        break;
                    case 2:
                        NotificationUtil.openChannel(CopyService.this);
                        NotificationUtil.addAction(3, progressPath);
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
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        running = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    /**
     * Replaces any earlier listener, so only the last registered client receives reports.
     */
    public void registerCallback(ProgressListener cb) {
        mCallback = cb;
    }

    /**
     * Exposes the handler so that a bound client can send message 1 (cancel) or message 2 (go to
     * background).
     */
    public Handler getHander() { return inCommingHandler; }

    /**
     * Zeroes the counters, then starts a fresh multiCopyThread over the given source paths into
     * destPath. Dropping the old copyThread reference does not stop a thread that is still
     * running.
     */
    public void copy(ArrayList<String> orgPath, String destPath) {
        running = true;
        progressCount = 0;
        totalCount = 0;
        totalSize = 0;
        if (copyThread != null) { copyThread = null; }
        if (copyThread == null) {
            copyThread = new Thread(new multiCopyThread(orgPath, new File(destPath)));
            if (copyThread != null) { copyThread.start(); }
        }
    }

    /**
     * Worker for a local copy job. It counts every source, then copies each top-level item with
     * the conflict rules of the current mode, then reports the result.
     */
    class multiCopyThread implements Runnable {
        ArrayList<String> orgPath;
        File destPath;
        multiCopyThread(ArrayList<String> orgPath, File destPath) {
            this.orgPath = orgPath;
            this.destPath = destPath;
        }
        @Override
        public void run() {
            // Counting phase. Folders add their file count and total size from Util, files add 1
            // and their length, and a path that is neither adds nothing.
            for (int i = 0; i < orgPath.size(); i++) {
                File org = new File(orgPath.get(i));
                if (org.isDirectory()) {
                    totalCount += Util.countFilesIn(org);
                    totalSize += Util.getSizeFoldersIn(org);
                }else if(org.isFile()) {
                    totalCount += 1;
                    totalSize += org.length();
                }
            }
            // Signal that the totals are known and the transfer starts
            if (mCallback != null) { mCallback.onExit(2); }
            // Stops before the next top-level item once running is cleared.
            for (int num = 0; num < orgPath.size() && !(!running) ; num++) {
                File org = new File(orgPath.get(num));
                String originName = org.getName();
                // The path after its parent and the separator, which is the item's own name: for
                // "/a/b/c.txt" the parent "/a/b" has length 4, so substring(5) gives "c.txt".
                String originExe = orgPath.get(num).substring(org.getParent().length() + 1);
                File destCheck = new File(destPath.getPath() + File.separator + originExe);
                // The source already sits in the destination folder under the same name, so the
                // item is always copied under a new name from Util.getValidateFileName. Files pass
                // their base name and extension; folders pass the name twice.
                if (orgPath.get(num).equals(destPath.toString() + File.separator + originName)) {
                    if (org.isFile()) {
                        originName = Util.getValidateFileName(originName, Util.getFileNmae(originName), Util.getFileExtension(org), destPath, 1);
                    } else {
                        originName = Util.getValidateFileName(originName, originName, destPath, 1);
                    }
                } else {
                    // The target exists and the mode is not overwrite. Rename mode picks a new
                    // name only when neither side is a folder. Skip mode drops the item when both
                    // sides are non-folders or both are files. A folder landing on an existing
                    // folder keeps its name and is merged by copyDir.
                    if (destCheck.exists() && !(mode == ChooseDialog.OVERWRITE_MODE)) {
                        if (mode == ChooseDialog.RENAME_MODE) {
                            if (!(org.isDirectory()) && !(destCheck.isDirectory())) {
                                if (org.isFile()) {
                                    originName = Util.getValidateFileName(originName, Util.getFileNmae(originName), Util.getFileExtension(org), destPath, 1);
                                } else {
                                    originName = Util.getValidateFileName(originName, originName, destPath, 1);
                                }
                            }
                        }else if (mode == ChooseDialog.SKIP_MODE) {
                            if ((!(org.isDirectory()) && !(destCheck.isDirectory())) || (org.isFile() && destCheck.isFile())) {
                                continue;// This file skip to continue
                            }
                        }
                        // Checks the name again after the rename step. A folder whose target is a
                        // file, or a file whose target is a folder, gets a new name, so the two
                        // kinds are not written over each other.
                        File destCheck2 = new File(destPath.toString() + File.separator + originName);
                        if (org.isDirectory() && destCheck2.isFile()) {
                            originName = Util.getValidateFileName(originName, originName, Util.getFileExtension(org), destPath, 1);
                        }else if (org.isFile() && destCheck2.isDirectory()) {
                            originName = Util.getValidateFileName(originName, originName, destPath, 1);
                        }
                    }else if (destCheck.exists() && mode == ChooseDialog.OVERWRITE_MODE) {
                        File destCheck2 = new File(destPath.toString() + File.separator + originName);
                        if (org.isDirectory() && destCheck2.isFile()) {
                            originName = Util.getValidateFileName(originName, originName, Util.getFileExtension(org), destPath, 1);
                        }else if (org.isFile() && destCheck2.isDirectory()) {
                            originName = Util.getValidateFileName(originName, originName, destPath, 1);
                        }
                    }
                }
                // Final target built from the destination folder and the name chosen above.
                File dest = new File(destPath.toString() + File.separator + originName);
                if (org.isFile()) {
                    copyFile(org, dest);
                }else if (org.isDirectory()) {
                    copyDir(org, dest);
                }
            }
            // End the process
            if (running) {
                if (mCallback != null) { mCallback.onExit(0); }
                if (isBackGround) { NotificationUtil.onFinished(R.string.operation_completed); }
            }else {
                if (mCallback != null) { mCallback.onExit(3); }
                if (mCallback != null) { mCallback.onExit(4); }
                if (isBackGround) { NotificationUtil.onFinished(R.string.operation_caceled); }
            }
            // Stops the service once the job thread has reported its result.
            stopSelf();
        }
    }

    /**
     * Creates the target folder, through the document tree for SD paths and with mkdirs otherwise,
     * then walks the source children recursively. Subfolders are always merged. Only file
     * conflicts use the mode: rename gets a new name, skip leaves the child out, and overwrite
     * writes over the target. A null or empty listing creates just the folder.
     */
    public void copyDir(File org, File dest) {
        //Make dest folder
        if (Util.isSdPath(dest.toString())) {
            Util.mkdirsFromtreeUri(this, dest.getPath());
        }else if (!dest.exists()) {
            dest.mkdirs();
        }
        File[] files = org.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                // Checked before each child, so a cancel stops the walk at the next entry at every
                // depth.
                if (!running) {
                    break;
                }
                File orgChild = new File(files[i].getPath());
                File destChild = new File(dest.getPath() + File.separator + files[i].getName());
                if (files[i].isDirectory()) {
                    copyDir(orgChild, destChild);
                }else if (files[i].isFile()) {
                    tempFile = files[i];
                    String originName = tempFile.getName();
                    // An existing target file is renamed or skipped by mode. In overwrite mode
                    // destChild keeps its path and copyFile writes over it.
                    if (destChild.exists()) {
                        if (mode == ChooseDialog.RENAME_MODE) {
                            originName = Util.getValidateFileName(originName, Util.getFileNmae(originName), Util.getFileExtension(tempFile), dest, 1);
                            destChild = new File(dest.getPath() + File.separator + originName);
                        }else if (mode == ChooseDialog.SKIP_MODE) {
                            continue;
                        }
                    }
                    copyFile(tempFile, destChild);
                }
            }
        }
    }

    /**
     * Copies one file through NIO channels with an 8192-byte direct buffer and reports bytes,
     * speed and ETA after each chunk. A cancel ends the loop early and removes the partial target.
     * Any exception is logged, and the finally block removes the target when the copy did not
     * finish.
     */
    public void copyFile(File org, File dest) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        // Becomes true only after all four streams have closed normally. The finally block uses it
        // to tell a completed or cancel-handled copy from one that threw midway.
        boolean finished = false;
        try {
            // To check whether file system is sdcard
            if (Util.isSdPath(dest.toString())) {
                // For SD paths the stream comes from a document created through Util and is cast
                // to FileOutputStream, because getChannel is needed below.
                fos = (FileOutputStream) Util.getOutputStreamFromDocument(this, org.getName(), dest.getPath());
            }else {
                fos = new FileOutputStream(dest);
            }
            fis = new FileInputStream(org);
            FileChannel fcin = fis.getChannel();
            FileChannel fcout = fos.getChannel();
            ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
            long copied = 0;
            int len;

            // Name and count are published before the space check, so the listener and
            // notification show the file even if the check throws.
            progressName = org.getName();
            progressPath = dest.getPath();
            if (mCallback != null) {
                mCallback.refreshProgress(progressName, progressCount, totalCount);
            }
            if (isBackGround) {
                NotificationUtil.addAction(3, progressPath);
                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
            }
            long before = System.currentTimeMillis();
            // A SpaceException thrown here is caught below. Because finished is still false and
            // fos is open, the empty target is then removed.
            SpaceException.calculateSpace(org.length());
            while (running) {
                // Read, flip, write, clear form one cycle per chunk. A 20000-byte file is read as
                // 8192, 8192 and 3616 bytes, and the fourth read returns -1 and ends the loop.
                len = fcin.read(buffer); // read into buffer.
                if (len == -1) { break; } // end of file.
                buffer.flip(); // make buffer ready for write

                fcout.write(buffer);
                copied += len;
                totalSize -= len;

                // Speed and ETA are skipped while the elapsed time is still 0 ms. Otherwise the
                // listener gets bytes so far, file length, rate and the ETA for the remaining
                // totalSize.
                long timeMillis = System.currentTimeMillis() - before;
                if (timeMillis != 0) {
                    float mbpsCopied = Util.getMBps(copied, timeMillis);
                    String eta = Util.getETA(copied, totalSize, timeMillis);
                    if (mCallback != null) {
                        mCallback.refreshProgressFile(copied, org.length(), mbpsCopied, eta);
                    }
                }
                buffer.clear();
            }
            // Counts the file once its loop ends, then closes the channels and streams before any
            // delete so the target is no longer held open.
            progressCount++;
            fcout.close();
            fcin.close();
            fos.close();
            fis.close();
            finished = true;
            // Cancelled midway: a target under Util.rootPath is deleted as a File, and an SD
            // target is deleted through its document.
            if (!running) {
                if (dest.getPath().contains(Util.rootPath)) {
                    dest.delete();
                } else if (Util.isSdPath(dest.getPath())) {
                    Util.getDocumentFromFilePath(this, dest.getPath()).delete();
                }
            }
        }catch (SpaceException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
            if (!finished && fos != null) {
                removePartial(dest);
            }
        }
    }

    /**
     * Sets running and starts a fresh multiCutThread. Unlike copy, it does not zero the progress
     * counters first.
     */
    public void cut(ArrayList<String> orgPath, String destPath) {
        running = true;
        if (cutThread != null) { cutThread = null; }
        if (cutThread == null) {
            cutThread = new Thread(new multiCutThread(orgPath, new File(destPath)));
            if (cutThread != null) { cutThread.start(); }
        }
    }

    /**
     * Worker for a local move job. It uses the same counting phase and conflict rules as
     * multiCopyThread but calls cutFile and cutDir, so sources are removed after they are moved.
     */
    class multiCutThread implements Runnable {
        ArrayList<String> orgPath;
        File destPath;
        multiCutThread(ArrayList<String> orgPath, File destPath) {
            this.orgPath = orgPath;
            this.destPath = destPath;
        }
        @Override
        public void run() {
            // Counting phase, identical to the copy worker, which supplies the totals for progress
            // and ETA.
            for (int i = 0; i < orgPath.size(); i++) {
                File org = new File(orgPath.get(i));
                if (org.isDirectory()) {
                    totalCount += Util.countFilesIn(org);
                    totalSize += Util.getSizeFoldersIn(org);
                }else if(org.isFile()) {
                    totalCount += 1;
                    totalSize += org.length();
                }
            }
            // Signal that the totals are known and the transfer starts
            if (mCallback != null) { mCallback.onExit(2); }
            // Same naming and conflict decisions as the copy loop: same-folder moves get a new
            // name, existing targets follow the mode, and file-versus-folder clashes are renamed.
            for (int num = 0; num < orgPath.size() && !(!running) ; num++) {
                File org = new File(orgPath.get(num));
                String originName = org.getName();
                String originExe = orgPath.get(num).substring(org.getParent().length() + 1);
                File destCheck = new File(destPath.getPath() + File.separator + originExe);
                if (orgPath.get(num).equals(destPath.toString() + File.separator + originName)) {
                    if (org.isFile()) {
                        originName = Util.getValidateFileName(originName, Util.getFileNmae(originName), Util.getFileExtension(org), destPath, 1);
                    } else {
                        originName = Util.getValidateFileName(originName, originName, destPath, 1);
                    }
                } else {
                    if (destCheck.exists() && !(mode == ChooseDialog.OVERWRITE_MODE)) {
                        if (mode == ChooseDialog.RENAME_MODE) {
                            if (!(org.isDirectory()) && !(destCheck.isDirectory())) {
                                if (org.isFile()) {
                                    originName = Util.getValidateFileName(originName, Util.getFileNmae(originName), Util.getFileExtension(org), destPath, 1);
                                } else {
                                    originName = Util.getValidateFileName(originName, originName, destPath, 1);
                                }
                            }
                        } else if (mode == ChooseDialog.SKIP_MODE) {
                            if ((!(org.isDirectory()) && !(destCheck.isDirectory())) || (org.isFile() && destCheck.isFile())) {
                                continue;// This file skip to continue
                            }
                        }
                        File destCheck2 = new File(destPath.toString() + File.separator + originName);
                        if (org.isDirectory() && destCheck2.isFile()) {
                            originName = Util.getValidateFileName(originName, originName, Util.getFileExtension(org), destPath, 1);
                        } else if (org.isFile() && destCheck2.isDirectory()) {
                            originName = Util.getValidateFileName(originName, originName, destPath, 1);
                        }
                    } else if (destCheck.exists() && mode == ChooseDialog.OVERWRITE_MODE) {
                        File destCheck2 = new File(destPath.toString() + File.separator + originName);
                        if (org.isDirectory() && destCheck2.isFile()) {
                            originName = Util.getValidateFileName(originName, originName, Util.getFileExtension(org), destPath, 1);
                        } else if (org.isFile() && destCheck2.isDirectory()) {
                            originName = Util.getValidateFileName(originName, originName, destPath, 1);
                        }
                    }
                }
                // Target path used by cutFile or cutDir for this top-level item.
                File dest = new File(destPath.toString() + File.separator + originName);
                if (org.isFile()) {
                    cutFile(org, dest);
                } else if (org.isDirectory()) {
                    cutDir(org, dest);
                }
            }
            // End the process
            if (running) {
                if (mCallback != null) { mCallback.onExit(0); }
                if (isBackGround) { NotificationUtil.onFinished(R.string.operation_completed); }
            }else {
                if (mCallback != null) { mCallback.onExit(3); }
                if (mCallback != null) { mCallback.onExit(4); }
                if (isBackGround) { NotificationUtil.onFinished(R.string.operation_caceled); }
            }
            // stopSelf is followed by a direct call to this class's onDestroy, which sets running
            // back to true after the result has been reported.
            stopSelf();
            onDestroy();
        }
    }

    /**
     * Mirrors copyDir: it creates the target folder, walks children recursively with the same
     * file-conflict rules, and moves each file with cutFile. A skipped or failed child stays in
     * the source, which keeps the source folder from being removed.
     */
    public void cutDir(File org, File dest) {
        //Make dest folder
        if (Util.isSdPath(dest.toString())) {
            Util.mkdirsFromtreeUri(this, dest.getPath());
        }else if (!dest.exists()) {
            dest.mkdirs();
        }
        File[] files = org.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (!running) {
                    break;
                }
                File orgChild = new File(files[i].getPath());
                File destChild = new File(dest.getPath() + File.separator + files[i].getName());
                if (files[i].isDirectory()) {
                    cutDir(orgChild, destChild);
                }else if (files[i].isFile()) {
                    tempFile = files[i];
                    String originName = tempFile.getName();
                    if (destChild.exists()) {
                        if (mode == ChooseDialog.RENAME_MODE) {
                            originName = Util.getValidateFileName(originName, Util.getFileNmae(originName), Util.getFileExtension(tempFile), dest, 1);
                            destChild = new File(dest.getPath() + File.separator + originName);
                        }else if (mode == ChooseDialog.SKIP_MODE) {
                            continue;
                        }
                    }
                    cutFile(tempFile, destChild);
                }
            }
        }
        // The source folder is removed only when the job was not cancelled, and only when it is
        // empty, so any child left behind keeps the folder.
        if (running) {
            if (Util.isSdPath(org.getPath())) {
                DocumentFile docInDirectory = Util.getDocumentFromFilePath(this, org.getPath());
                if (docInDirectory != null && docInDirectory.isDirectory() && docInDirectory.listFiles().length == 0) {
                    docInDirectory.delete();
                }
            }else if (org.isDirectory()) {
                org.delete();
            }
        }
    }

    /**
     * Moves one file by one of three routes. A destination on the SD card is streamed and then the
     * source is deleted. A source on the SD card is streamed into a plain file and then removed
     * through its document. Otherwise File.renameTo is used, which streams no bytes, so
     * refreshProgressFile is not called and totalSize is not reduced.
     */
    public void cutFile(File org, File dest) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            FileChannel fcin, fcout;
            ByteBuffer buffer;
            // The streaming loop here works like copyFile: an 8192-byte buffer, with speed and ETA
            // after each chunk.
            if (Util.isSdPath(dest.getPath())) { // Move to SD
                fos = (FileOutputStream) Util.getOutputStreamFromDocument(this, dest.getName(), dest.getPath());
                fis = new FileInputStream(org);
                fcin = fis.getChannel();
                fcout = fos.getChannel();
                buffer = ByteBuffer.allocateDirect(8192);
                int len;
                long copied = 0;

                progressName = org.getName();
                progressPath = dest.getPath();
                if (mCallback != null) {
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                }
                if (isBackGround) {
                    NotificationUtil.addAction(3, progressPath);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }
                long before = System.currentTimeMillis();
                while (running) {
                    len = fcin.read(buffer); // read into buffer.
                    if (len == -1) { break; } // end of file.
                    buffer.flip(); // make buffer ready for write

                    fcout.write(buffer);
                    copied += len;
                    totalSize -= len;

                    long timeMillis = System.currentTimeMillis() - before;
                    if (timeMillis != 0) {
                        float mbpsCopied = Util.getMBps(copied, timeMillis);
                        String eta = Util.getETA(copied, totalSize, timeMillis);
                        if (mCallback != null) {
                            mCallback.refreshProgressFile(copied, org.length(), mbpsCopied, eta);
                        }
                    }
                    buffer.clear();
                }
                progressCount++;
                fcout.close();
                fcin.close();
                fos.close();
                fis.close();

                // The source is deleted only after a complete copy: through its document when it
                // is also on the SD card, or as a File otherwise.
                if (running) {
                    if (Util.isSdPath(org.getPath())) {
                        DocumentFile toCutSD = Util.getDocumentFromFilePath(this, org.getPath());
                        if (toCutSD != null && toCutSD.exists()) {
                            toCutSD.delete();
                        }
                    } else {
                        if (org.exists()) {
                            org.delete();
                        }
                    }
                } else {
                    // Cancelled midway: the partial SD target is removed and the source is kept.
                    if (dest.getPath().contains(Util.rootPath)) {
                        dest.delete();
                    } else if (Util.isSdPath(dest.getPath())) {
                        Util.getDocumentFromFilePath(this, dest.getPath()).delete();
                    }
                }
            }else if (Util.isSdPath(org.getPath())) {// Move from SD
                fos = new FileOutputStream(dest);
                fis = new FileInputStream(org);
                fcin = fis.getChannel();
                fcout = fos.getChannel();
                buffer = ByteBuffer.allocateDirect(8192);
                int len;
                long copied = 0;

                progressName = org.getName();
                progressPath = dest.getPath();
                if (mCallback != null) {
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                }
                if (isBackGround) {
                    NotificationUtil.addAction(3, progressPath);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }
                long before = System.currentTimeMillis();
                while (running) {
                    len = fcin.read(buffer); // read into buffer.
                    if (len == -1) { break; } // end of file.
                    buffer.flip(); // make buffer ready for write

                    fcout.write(buffer);
                    copied += len;
                    totalSize -= len;

                    long timeMillis = System.currentTimeMillis() - before;
                    if (timeMillis != 0) {
                        float mbpsCopied = Util.getMBps(copied, timeMillis);
                        String eta = Util.getETA(copied, totalSize, timeMillis);
                        if (mCallback != null) {
                            mCallback.refreshProgressFile(copied, org.length(), mbpsCopied, eta);
                        }
                    }
                    buffer.clear();
                }
                progressCount++;
                fcout.close();
                fcin.close();
                fos.close();
                fis.close();
                // After a complete copy the source is removed through its document. On cancel the
                // partial target is removed, the same way as in copyFile.
                if (running) {
                    DocumentFile toCutSD = Util.getDocumentFromFilePath(this, org.getPath());
                    if (toCutSD != null && toCutSD.exists()) {
                        toCutSD.delete();
                    }
                } else {
                    if (dest.getPath().contains(Util.rootPath)) {
                        dest.delete();
                    }else if (Util.isSdPath(dest.getPath())) {
                        Util.getDocumentFromFilePath(this, dest.getPath()).delete();
                    }
                }
            }else {
                progressName = org.getName();
                progressPath = dest.getPath();
                if (mCallback != null) {
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                }
                if (isBackGround) {
                    NotificationUtil.addAction(3, progressPath);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }
                // The move needs no byte copy. The file is still counted when renameTo returns,
                // and its boolean result is not checked.
                org.renameTo(dest);
                progressCount++;
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    // GoogleDrive to Local
    public Task<String> copyDriveToLocal(ArrayList<GoogleDriveFileHolder> list, String targetPath, CancellationToken cancellationToken) {
        // Starts a Drive-to-local download job on a new single-thread executor and returns the
        // Task of a TaskCompletionSource bound to the caller's cancellation token. The worker
        // totals sizes and counts, downloads each item into targetPath, then reports and stops the
        // service.
        running = true;
        // Calling shutdown after execute lets the queued job finish and then ends the executor
        // thread, so each call gets its own short-lived thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(cancellationToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If the token was cancelled before the worker started, the bound task is already
                // complete, and the job returns without touching Drive.
                if (taskCompletionSource.getTask().isComplete()) { return; }
                // Create a Drive service.
                Drive driveService = DriveServiceHelper.getDriveService(CopyService.this);
                // Folder totals come from Util Drive queries by id. Single files use the size and
                // count from their holders.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isDirectory()) {
                        totalSize += Util.getFileSizeinGdrive(CopyService.this, list.get(i).getId());
                        totalCount += Util.getFileCountinGdrive(CopyService.this, list.get(i).getId());
                    }else {
                        totalSize += list.get(i).getSize();
                        totalCount++;
                    }
                }
                // Signal that the totals are known and the transfer starts
                if (mCallback != null) { mCallback.onExit(2); }
                for (int i = 0; i < list.size(); i++) {
                    // An IOException from one item, including a rejected name from checkDriveName,
                    // is logged and the loop continues with the next item.
                    try {
                        if (list.get(i).isDirectory()) {
                            copyFolderDriveToLocal(driveService, list.get(i), targetPath);
                        } else {
                            copyFIleDriveToLocal(driveService, list.get(i), targetPath);
                        }
                    } catch (IOException e) { e.printStackTrace(); }
                }
                if (running) {
                    if (mCallback != null) { mCallback.onExit(0); }
                    if (isBackGround) { NotificationUtil.onFinished(R.string.operation_completed); }
                }else {
                    if (mCallback != null) { mCallback.onExit(3); }
                    if (mCallback != null) { mCallback.onExit(4); }
                    if (isBackGround) { NotificationUtil.onFinished(R.string.operation_caceled); }
                }

                stopSelf();
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    /**
     * Downloads one Drive file into parent. It creates the local file, renaming it if the name is
     * taken, and wraps it in a ProgressOutputStream sized to the Drive size. Google-native types
     * are exported as PDF; other files are downloaded as media. The listener closes the stream and
     * counts the file when the download completes.
     */
    private void copyFIleDriveToLocal(Drive driveService, GoogleDriveFileHolder holder, String parent) throws IOException {
        firstTry = true;
        // Rejects Drive names that would leave parent or form a subpath when appended. The
        // IOException reaches the calling loop.
        String fname = checkDriveName(holder.getName());
        // parent is joined without a separator, so it must end with one: "/x/" + "a.txt" gives
        // "/x/a.txt". Folder recursion always passes a path ending in File.separator.
        File topf = new File(parent + fname);
        if (topf.exists()) {
            // An existing local name gets a new name from Util in the same folder, and that empty
            // file is created before the download writes into it.
            String originName = Util.getValidateFileName(topf.getName(), Util.getFileNmae(topf.getName()), Util.getFileExtension(topf), new File(parent), 1);
            topf = new File(parent + originName);
            topf.createNewFile();
        } else {
            topf.createNewFile();
        }
        ProgressOutputStream pos = new ProgressOutputStream(topf, holder.getSize());
        pos.setListener(new ProgressOutputStream.Transferred() {
            @Override
            public void transferred(long transferred, long needed, long localsize, long howmuch) {
                // The first chunk sets the start time, so the speed covers the transfer from its
                // first byte rather than from the request. If 4 MB have arrived 2000 ms after that
                // chunk, getMBps receives 4 MB over 2000 ms.
                if(firstTry) {
                    firstTry = false;
                    before = System.currentTimeMillis();
                }
                long now = System.currentTimeMillis();

                // howmuch is the size of this chunk, so totalSize keeps counting down across all
                // files of the job.
                totalSize -= howmuch;
                long timeMillis = (now-before);
                if (timeMillis != 0) {
                    float mbpsCopied = Util.getMBps(transferred, timeMillis);
                    String eta = Util.getETA(transferred, totalSize, timeMillis);
                    if (mCallback != null) {
                        mCallback.refreshProgressFile(transferred, localsize, mbpsCopied, eta);
                    }
                }
            }
        });

        progressName = holder.getName();
        progressPath = parent;
        if (mCallback != null) {
            mCallback.refreshProgress(progressName, progressCount, totalCount);
        }
        if (isBackGround) {
            NotificationUtil.addAction(3, progressPath);
            NotificationUtil.progressNotification(progressName, progressCount, totalCount);
        }

        // Drive types under application/vnd.google-apps are fetched through files.export as PDF.
        // The local file keeps the Drive name unchanged.
        if (holder.getMimeType().startsWith("application/vnd.google-apps")) {
            Drive.Files.Export export = driveService.files().export(holder.getId(), "application/pdf");
            export.getMediaHttpDownloader().setProgressListener(new MediaHttpDownloaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                    switch (downloader.getDownloadState()) {
                        case MEDIA_IN_PROGRESS:
                            break;
                        // The file is counted only when the downloader reports MEDIA_COMPLETE,
                        // which also closes the stream. A failed download closes it below.
                        case MEDIA_COMPLETE:
                            pos.close();
                            progressCount++;
                            break;
                    }
                }
            });
            try {
                // This blocks until the download ends, which is why the whole job runs on the
                // executor thread.
                export.executeMediaAndDownloadTo(pos); // must be Thread
            } catch (IOException e) {
                IOUtils.closeQuietly(pos);
                throw e;
            }
        } else {
            // Regular files are downloaded as media through files.get, with the same completion
            // handling as the export path.
            Drive.Files.Get get = driveService.files().get(holder.getId());
            MediaHttpDownloader downloader = get.getMediaHttpDownloader();
            downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                    switch (downloader.getDownloadState()) {
                        case MEDIA_IN_PROGRESS:
                            break;
                        case MEDIA_COMPLETE:
                            pos.close();
                            progressCount++;
                            break;
                    }
                }
            });
            try {
                get.executeMediaAndDownloadTo(pos); // must be Thread
            } catch (IOException e) {
                IOUtils.closeQuietly(pos);
                throw e;
            }
        }
    }

    /**
     * Recreates a Drive folder locally. It makes the folder, renaming it when the name is taken,
     * lists all non-trashed children by parent id, and recurses into subfolders or downloads
     * files. An IOException from any child ends this folder and passes up to the caller.
     */
    private void copyFolderDriveToLocal(Drive driveService, GoogleDriveFileHolder holder, String parent) throws IOException {

        String pageToken = null;
        List<com.google.api.services.drive.model.File> results = new ArrayList<>();
        // Drive query for direct children of this folder, leaving out trashed items.
        String q = String.format("'%s' in parents and trashed=false", holder.getId());
        String fname = checkDriveName(holder.getName());

        File topf = new File(parent + fname);
        if (topf.exists()) {
            String originName = Util.getValidateFileName(topf.getName(), Util.getFileNmae(topf.getName()), Util.getFileExtension(topf), new File(parent), 1);
            topf = new File(parent + originName);
            topf.mkdir();
        } else {
            topf.mkdir();
        }

        // Collects children page by page, up to 1000 per request, until no nextPageToken is
        // returned. For example, 2500 children take three list calls. Only id, name, size and
        // mimeType are requested.
        do {
            FileList result = driveService.files().list()
                    .setQ(q)
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .setFields("nextPageToken, files(id, name, size, mimeType)")
                    .execute();
            results.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        // Each child becomes a holder. The folder mime type chooses recursion into the new local
        // folder path, which ends with a separator, as copyFIleDriveToLocal expects.
        for (int i = 0; i < results.size(); i++) {
            GoogleDriveFileHolder fh = new GoogleDriveFileHolder();
            fh.setId(results.get(i).getId());
            fh.setName(results.get(i).getName());
            fh.setMimeType(results.get(i).getMimeType());
            fh.setSize(results.get(i).getSize());
            if ("application/vnd.google-apps.folder".equals(fh.getMimeType())) {
                copyFolderDriveToLocal(driveService, fh, topf.getPath() + File.separator);
            } else {
                copyFIleDriveToLocal(driveService, fh, topf.getPath() + File.separator);
            }
        }
    }

    /**
     * Same flow as copyDriveToLocal, but each top-level Drive item is deleted by id after its
     * download returns without an IOException. A failure anywhere inside a folder propagates out
     * and skips that folder's delete.
     */
    public Task<String> cutDriveToLocal(ArrayList<GoogleDriveFileHolder> list, String targetPath, CancellationToken cancellationToken) {
        running = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(cancellationToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (taskCompletionSource.getTask().isComplete()) { return; }
                // Create a Drive service.
                Drive driveService = DriveServiceHelper.getDriveService(CopyService.this);
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isDirectory()) {
                        totalSize += Util.getFileSizeinGdrive(CopyService.this, list.get(i).getId());
                        totalCount += Util.getFileCountinGdrive(CopyService.this, list.get(i).getId());
                    }else {
                        totalSize += list.get(i).getSize();
                        totalCount++;
                    }
                }
                // Signal that the totals are known and the transfer starts
                if (mCallback != null) { mCallback.onExit(2); }
                for (int i = 0; i < list.size(); i++) {
                    try {
                        if (list.get(i).isDirectory()) {
                            copyFolderDriveToLocal(driveService, list.get(i), targetPath);
                            // Delete happens only after copyFolderDriveToLocal returned normally,
                            // so a folder with a failed download is kept on Drive.
                            driveService.files().delete(list.get(i).getId()).execute();
                        }else {
                            copyFIleDriveToLocal(driveService, list.get(i), targetPath);
                            driveService.files().delete(list.get(i).getId()).execute();
                        }
                    } catch (IOException e) { e.printStackTrace(); }
                }
                if (running) {
                    if (mCallback != null) { mCallback.onExit(0); }
                    if (isBackGround) { NotificationUtil.onFinished(R.string.operation_completed); }
                }else {
                    if (mCallback != null) { mCallback.onExit(3); }
                    if (mCallback != null) { mCallback.onExit(4); }
                    if (isBackGround) { NotificationUtil.onFinished(R.string.operation_caceled); }
                }
                stopSelf();
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    // Local to GoogleDrive
    public Task<String> copyLocalToDrive(ArrayList<String> orgPath, String targetKey, CancellationToken cancellationToken) {
        // Starts a local-to-Drive upload job on its own single-thread executor. It counts local
        // sources, uploads files into the Drive folder whose id is targetKey, and recreates
        // folders through copyLocalToDriveInFolders.
        running = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(cancellationToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (taskCompletionSource.getTask().isComplete()) { return; }
                // Create a Drive service.
                Drive driveService = DriveServiceHelper.getDriveService(CopyService.this);
                // One Drive.Files handle is shared by every upload and recursion of this job.
                Drive.Files files = driveService.files();
                for (int i = 0; i < orgPath.size(); i++) {
                    File fcount = new File(orgPath.get(i));
                    if (fcount.isDirectory()) {
                        totalCount += Util.countFilesIn(fcount);
                        totalSize += Util.getSizeFoldersIn(fcount);
                    }else if (fcount.isFile()) {
                        totalCount += 1;
                        totalSize += fcount.length();
                    }
                }
                // Signal that the totals are known and the transfer starts
                if (mCallback != null) { mCallback.onExit(2); }
                // Stops before the next top-level item once running is cleared.
                for (int i = 0; i < orgPath.size() && !(!running); i++) {
                    File gFile = new File(orgPath.get(i));
                    if (gFile.isDirectory()) {
                        copyLocalToDriveInFolders(files, gFile, targetKey);
                    } else if (gFile.isFile()) {
                        // New Drive metadata: the local name, with targetKey as the only parent;
                        // the content mime type is taken from the file name by Util.
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setName(gFile.getName());
                        fileMetadata.setParents(Collections.singletonList(targetKey));
                        File filePath = new File(orgPath.get(i));
                        FileContent mediaContent = new FileContent(Util.getFileMimeType(gFile.getName()), filePath);
                        try {
                            progressName = gFile.getName();
                            if (mCallback != null) {
                                mCallback.refreshProgress(progressName, progressCount, totalCount);
                            }
                            if (isBackGround) {
                                NotificationUtil.addAction(3, progressPath);
                                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                            }
                            // Blocks until the upload finishes. The file is counted only when
                            // create returns; an IOException is logged and the loop moves on
                            // without counting it.
                            files.create(fileMetadata, mediaContent).execute();
                            progressCount++;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (running) {
                    if (mCallback != null) { mCallback.onExit(0); }
                    if (isBackGround) { NotificationUtil.onFinished(R.string.operation_completed); }
                }else {
                    if (mCallback != null) { mCallback.onExit(3); }
                    if (mCallback != null) { mCallback.onExit(4); }
                    if (isBackGround) { NotificationUtil.onFinished(R.string.operation_caceled); }
                }

                stopSelf();
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    /**
     * Recreates a local folder on Drive under targetKey, then uploads its files and recurses into
     * subfolders using the new folder's id. Errors do not throw: a failed folder create skips that
     * whole subtree, and a failed file upload is logged. Both set uploadFailed. Cancel is checked
     * before each child.
     */
    private void copyLocalToDriveInFolders(Drive.Files services, File file, String targetKey) {
        if (file.isDirectory() && running) {
            com.google.api.services.drive.model.File folder = null;
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(file.getName());
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            fileMetadata.setParents(Collections.singletonList(targetKey));
            try {
                folder = services.create(fileMetadata).execute();
            } catch (IOException e) {
                e.printStackTrace();
                uploadFailed = true;
                return;
            }

            File[] files = file.listFiles();
            // A null listing, as for an unreadable folder, leaves the new Drive folder empty.
            for (int i = 0; files != null && i < files.length; i++) {
                if (!running) { return; }
                if (files[i].isDirectory()) {
                    copyLocalToDriveInFolders(services, files[i], folder.getId());
                } else {
                    com.google.api.services.drive.model.File childFileMetadata = new com.google.api.services.drive.model.File();
                    childFileMetadata.setName(files[i].getName());
                    childFileMetadata.setParents(Collections.singletonList(folder.getId()));
                    File filePath = new File(files[i].getPath());
                    FileContent mediaContent = new FileContent(Util.getFileMimeType(files[i].getName()), filePath);
                    try {
                        progressName = files[i].getName();
                        if (mCallback != null) {
                            mCallback.refreshProgress(progressName, progressCount, totalCount);
                        }
                        services.create(childFileMetadata, mediaContent).execute();
                        progressCount++;
                        // Progress is refreshed again after the upload so the count includes the
                        // file just finished.
                        if (mCallback != null) {
                            mCallback.refreshProgress(progressName, progressCount, totalCount);
                        }
                        if (isBackGround) {
                            NotificationUtil.addAction(3, progressPath);
                            NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        uploadFailed = true;
                    }
                }
            }
        }
    }

    /**
     * Same as copyLocalToDrive, but each source is removed locally after it uploads without error
     * and before the job is cancelled.
     */
    public Task<String> cutLocalToDrive(ArrayList<String> orgPath, String targetKey, CancellationToken cancellationToken) {
        running = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(cancellationToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (taskCompletionSource.getTask().isComplete()) { return; }
                // Create a Drive service.
                Drive driveService = DriveServiceHelper.getDriveService(CopyService.this);
                Drive.Files files = driveService.files();
                for (int i = 0; i < orgPath.size(); i++) {
                    File fcount = new File(orgPath.get(i));
                    if (fcount.isDirectory()) {
                        totalCount += Util.countFilesIn(fcount);
                        totalSize += Util.getSizeFoldersIn(fcount);
                    } else if (fcount.isFile()) {
                        totalCount += 1;
                        totalSize += fcount.length();
                    }
                }
                // Signal that the totals are known and the transfer starts
                if (mCallback != null) { mCallback.onExit(2); }
                for (int i = 0; i < orgPath.size() && !(!running); i++) {
                    File gFile = new File(orgPath.get(i));
                    if (gFile.isDirectory()) {
                        // Cleared before each top-level folder, so an earlier folder's failure
                        // does not block deleting this one.
                        uploadFailed = false;
                        copyLocalToDriveInFolders(files, gFile, targetKey);
                        // A cancelled or partly failed folder is kept locally, so no local data is
                        // lost without a Drive copy.
                        if (!running || uploadFailed) { continue; }
                        // After a complete upload the local folder is deleted, directly on internal
                        // storage or through its document tree on the SD card.
                        if (gFile.getPath().contains(Util.rootPath)) {
                            deleteFolder(gFile);
                        } else if (Util.isSdPath(gFile.getPath())) {
                            DocumentFile docInDirectory = Util.getDocumentFromFilePath(CopyService.this, gFile.getPath());
                            deleteFolderExternal(docInDirectory);
                        }
                    } else if (gFile.isFile()) {
                        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                        fileMetadata.setName(gFile.getName());
                        fileMetadata.setParents(Collections.singletonList(targetKey));
                        File filePath = new File(orgPath.get(i));
                        FileContent mediaContent = new FileContent(Util.getFileMimeType(gFile.getName()), filePath);
                        try {
                            progressName = gFile.getName();
                            if (mCallback != null) {
                                mCallback.refreshProgress(progressName, progressCount, totalCount);
                            }
                            if (isBackGround) {
                                NotificationUtil.addAction(3, progressPath);
                                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                            }
                            files.create(fileMetadata, mediaContent).execute();
                            progressCount++;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed upload keeps the local file and skips the delete below.
                            continue;
                        }
                        // After a successful upload the local file is removed, directly on internal storage or through
                        // its document on the SD card.
                        if (gFile.getPath().contains(Util.rootPath)) {
                            gFile.delete();
                        } else if (Util.isSdPath(gFile.getPath())) {
                            Util.getDocumentFromFilePath(CopyService.this, gFile.getPath()).delete();
                        }
                    }
                }
                if (running) {
                    if (mCallback != null) {
                        mCallback.onExit(0);
                    }
                    if (isBackGround) {
                        NotificationUtil.onFinished(R.string.operation_completed);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onExit(3);
                    }
                    if (mCallback != null) {
                        mCallback.onExit(4);
                    }
                    if (isBackGround) {
                        NotificationUtil.onFinished(R.string.operation_caceled);
                    }
                }

                stopSelf();
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    // Drive to Drive
    public Task<String> copyDriveToDrive(ArrayList<GoogleDriveFileHolder> orgPath, String targetKey, CancellationToken cancellationToken) {
        // Starts a Drive-to-Drive copy job. Files are copied server-side into targetKey. Folders
        // are rebuilt by copyDriveToDriveInFolders. No byte progress exists, so only counts are
        // tracked.
        running = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(cancellationToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (taskCompletionSource.getTask().isComplete()) { return; }
                // Create a Drive service.
                Drive driveService = DriveServiceHelper.getDriveService(CopyService.this);
                Drive.Files files = driveService.files();
                // Only counts are totalled here; totalSize is not used because Drive copies
                // server-side and no bytes pass through this device.
                for (int i = 0; i < orgPath.size(); i++) {
                    GoogleDriveFileHolder fcount = orgPath.get(i);
                    if (fcount.isDirectory()) {
                        totalCount += Util.getFileCountinGdrive(CopyService.this, fcount.getId());
                    }else {
                        totalCount++;
                    }
                }
                // Signal that the totals are known and the transfer starts
                if (mCallback != null) { mCallback.onExit(2); }
                for (int i = 0; i < orgPath.size() && !(!running); i++) {
                    try {
                        GoogleDriveFileHolder gFile = orgPath.get(i);
                        if (gFile.isFIle()) {
                            progressName = gFile.getName();
                            if (mCallback != null) {
                                mCallback.refreshProgress(progressName, progressCount, totalCount);
                            }
                            if (isBackGround) {
                                NotificationUtil.addAction(3, progressPath);
                                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                            }
                            com.google.api.services.drive.model.File destFile = new com.google.api.services.drive.model.File();
                            destFile.setParents(Collections.singletonList(targetKey));
                            // Server-side copy with only the parent set, so the new file lands in
                            // targetKey.
                            files.copy(gFile.getId(), destFile).execute();
                            progressCount++;
                        } else {
                            // An IOException anywhere inside the folder recursion ends that folder
                            // and is logged by the catch below.
                            copyDriveToDriveInFolders(files, gFile.getId(), gFile.getName(), targetKey);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (running) {
                    if (mCallback != null) {
                        mCallback.onExit(0);
                    }
                    if (isBackGround) {
                        NotificationUtil.onFinished(R.string.operation_completed);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onExit(3);
                    }
                    if (mCallback != null) {
                        mCallback.onExit(4);
                    }
                    if (isBackGround) {
                        NotificationUtil.onFinished(R.string.operation_caceled);
                    }
                }

                stopSelf();
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    /**
     * Creates a folder named folderName under targetKey, lists every non-trashed child of the
     * source id page by page, then copies files into the new folder and recurses into subfolders
     * with the new folder's id as their target. Cancel is checked before each child. IOExceptions
     * pass up to the caller.
     */
    private void copyDriveToDriveInFolders(Drive.Files services, String id, String folderName, String targetKey) throws IOException {
        String pageToken = null;
        List<com.google.api.services.drive.model.File> results = new ArrayList<>();
        String q = String.format("'%s' in parents and trashed=false", id);
        com.google.api.services.drive.model.File fileMetadata = services.create(new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList(targetKey))
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName))
                .execute();
        // Up to 1000 children per request, repeated while Drive returns a nextPageToken.
        do {
            FileList files = services.list()
                    .setQ(q)
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .setFields("nextPageToken, files(id, name, mimeType)")
                    .execute();
            results.addAll(files.getFiles());
            pageToken = files.getNextPageToken();
        } while (pageToken != null);
        for (int i = 0; i < results.size(); i++) {
            if (!running) { return; }
            if (results.get(i).getMimeType().equals("application/vnd.google-apps.folder")) {
                copyDriveToDriveInFolders(services, results.get(i).getId(), results.get(i).getName(), fileMetadata.getId());
            } else {
                progressName = results.get(i).getName();
                if (mCallback != null) {
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                }
                if (isBackGround) {
                    NotificationUtil.addAction(3, progressPath);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }
                com.google.api.services.drive.model.File destFile = new com.google.api.services.drive.model.File();
                destFile.setParents(Collections.singletonList(fileMetadata.getId()));
                services.copy(results.get(i).getId(), destFile).execute();
                progressCount++;
            }
        }
    }

    public Task<String> cutDriveToDrive(ArrayList<GoogleDriveFileHolder> orgPath, String targetKey, CancellationToken cancellationToken) {
        // Starts a Drive-to-Drive move job. A file is re-parented in place, so its id stays the
        // same. A folder is rebuilt under the target, its files are re-parented into the new copy,
        // and the original is then deleted.
        running = true;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(cancellationToken);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (taskCompletionSource.getTask().isComplete()) { return; }
                // Create a Drive service.
                Drive driveService = DriveServiceHelper.getDriveService(CopyService.this);
                Drive.Files files = driveService.files();
                for (int i = 0; i < orgPath.size(); i++) {
                    GoogleDriveFileHolder fcount = orgPath.get(i);
                    if (fcount.isDirectory()) {
                        totalCount += Util.getFileCountinGdrive(CopyService.this, fcount.getId());
                    }else {
                        totalCount++;
                    }
                }
                // Signal that the totals are known and the transfer starts
                if (mCallback != null) { mCallback.onExit(2); }
                for (int i = 0; i < orgPath.size() && !(!running); i++) {
                    try {
                        GoogleDriveFileHolder gFile = orgPath.get(i);
                        if (gFile.isFIle()) {
                            progressName = gFile.getName();
                            if (mCallback != null) {
                                mCallback.refreshProgress(progressName, progressCount, totalCount);
                            }
                            if (isBackGround) {
                                NotificationUtil.addAction(3, progressPath);
                                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                            }
                            // Reads the current parent ids first, because re-parenting has to name
                            // the parents to remove.
                            com.google.api.services.drive.model.File oldParent = files.get(gFile.getId())
                                    .setFields("id, parents")
                                    .execute();
                            // Joins the parent ids with a trailing comma: parents A and B give
                            // "A,B,".
                            StringBuilder previousParents = new StringBuilder();
                            for (String parent : oldParent.getParents()) {
                                previousParents.append(parent).append(',');
                            }
                            // A metadata-only update, with null content, adds targetKey and
                            // removes the old parents in one call, which moves the file without
                            // copying it.
                            files.update(gFile.getId(), null)
                                    .setAddParents(targetKey)
                                    .setRemoveParents(previousParents.toString())
                                    .setFields("id, parents")
                                    .execute();
                            progressCount++;
                        } else {
                            // A folder is rebuilt under the target and its files are moved into
                            // the new copy. The original folder is deleted only if that recursion
                            // returned without an IOException and was not cancelled. Drive's files.delete removes
                            // permanently and bypasses the trash.
                            cutDriveToDriveInFolders(files, gFile.getId(), gFile.getName(), targetKey);
                            if (running) { files.delete(gFile.getId()).execute(); }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (running) {
                    if (mCallback != null) {
                        mCallback.onExit(0);
                    }
                    if (isBackGround) {
                        NotificationUtil.onFinished(R.string.operation_completed);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onExit(3);
                    }
                    if (mCallback != null) {
                        mCallback.onExit(4);
                    }
                    if (isBackGround) {
                        NotificationUtil.onFinished(R.string.operation_caceled);
                    }
                }

                stopSelf();
            }
        });
        executor.shutdown();
        return taskCompletionSource.getTask();
    }

    /**
     * Move counterpart of copyDriveToDriveInFolders. It creates a new folder under targetKey,
     * lists the source children across pages, recurses for subfolders, and moves each file into
     * the new folder by swapping its parents. The source subfolders themselves are not deleted
     * here. Cancel is checked before each child.
     */
    private void cutDriveToDriveInFolders(Drive.Files services, String id, String folderName, String targetKey) throws IOException {
        String pageToken = null;
        List<com.google.api.services.drive.model.File> results = new ArrayList<>();
        String q = String.format("'%s' in parents and trashed=false", id);
        com.google.api.services.drive.model.File newFolder = services.create(new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList(targetKey))
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName))
                .execute();
        do {
            FileList files = services.list()
                    .setQ(q)
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .setFields("nextPageToken, files(id, name, mimeType)")
                    .execute();
            results.addAll(files.getFiles());
            pageToken = files.getNextPageToken();
        } while (pageToken != null);
        for (int i = 0; i < results.size(); i++) {
            if (!running) { return; }
            if (results.get(i).getMimeType().equals("application/vnd.google-apps.folder")) {
                cutDriveToDriveInFolders(services, results.get(i).getId(), results.get(i).getName(), newFolder.getId());
            } else {
                progressName = results.get(i).getName();
                if (mCallback != null) {
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                }
                if (isBackGround) {
                    NotificationUtil.addAction(3, progressPath);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }
                // Same parent lookup and swap as for top-level files, with the new folder as the
                // added parent.
                com.google.api.services.drive.model.File oldParent = services.get(results.get(i).getId())
                        .setFields("id, parents")
                        .execute();
                StringBuilder previousParents = new StringBuilder();
                for (String parent : oldParent.getParents()) {
                    previousParents.append(parent).append(',');
                }
                services.update(results.get(i).getId(), null)
                        .setAddParents(newFolder.getId())
                        .setRemoveParents(previousParents.toString())
                        .setFields("id, parents")
                        .execute();
                progressCount++;
            }
        }
    }

    /**
     * Accepts a Drive name only when it is a single path segment. Null, empty, "." and "..", any
     * separator, and NUL are rejected with an IOException, so "../x" or "a/b" cannot point outside
     * the parent folder when appended to it.
     */
    private static String checkDriveName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.contains(File.separator) || name.contains("/") || name.indexOf('\0') >= 0) {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    /**
     * Deletes depth-first, children before the folder, because File.delete fails on a folder that
     * still has entries. A null listing falls through to a single delete attempt on the folder.
     */
    private void deleteFolder(File folder) {
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (int num = 0; num < files.length; num++) {
                    if (files[num].isDirectory()) {
                        deleteFolder(files[num]);
                    } else {
                        files[num].delete();
                    }
                }
            }
            folder.delete();
        }
    }

    /**
     * Same depth-first delete as deleteFolder, done through DocumentFile for SD-card folders.
     */
    private void deleteFolderExternal(DocumentFile folder) {
        if (folder != null) {
            DocumentFile docInD[] = folder.listFiles();
            if (docInD.length > 0) {
                for (int num = 0; num < docInD.length; num++) {
                    if (docInD[num].isDirectory()) {
                        deleteFolderExternal(docInD[num]);
                    } else {
                        docInD[num].delete();
                    }
                }
            }
            folder.delete();
        }
    }

    /**
     * Removes an unfinished target, routed like the cancel cleanup: by File under Util.rootPath,
     * or through its document on the SD card, where a missing document is ignored.
     */
    private void removePartial(File dest) {
        if (dest.getPath().contains(Util.rootPath)) {
            dest.delete();
        } else if (Util.isSdPath(dest.getPath())) {
            DocumentFile doc = Util.getDocumentFromFilePath(this, dest.getPath());
            if (doc != null) { doc.delete(); }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = true;
    }

    public class CopyServiceBinder extends Binder {
        /**
         * Returns the running service so a bound client can call the job methods directly.
         */
        public CopyService getService() {
            return CopyService.this;
        }
    }

    /**
     * Read by the local workers whenever a target exists, so it should be set before copy or cut
     * starts; a change during a job applies to the items still to come.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
