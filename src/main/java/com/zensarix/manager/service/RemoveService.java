/*
 * Deletes selected items in the background: local or SD-card paths, system packages through root,
 * or Google Drive files, each job on its own worker. The static volatile running flag is the
 * shared cancel signal; workers check it between items, and ACTION_CLOSE, handler message 1, task
 * removal or the start of a new local job clear it. The worker writes progressName, progressCount
 * and totalCount, which feed callback refreshProgress and, after message 2 moves the job to the
 * background, the progress notification. The callback's onExit gets 2 when work begins, 0 on
 * completion, and 3 then 4 on cancel.
 */
package com.zensarix.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.abstraction.ListInfo;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.util.DriveServiceHelper;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.notification.NotificationUtil;
import com.zensarix.manager.util.root.RootUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoveService extends Service {

    public static Boolean bind = false;
    private final IBinder mBinder = new RemoveServiceBinder();
    /**
     * Volatile because the main thread writes it while workers read it between items.
     */
    private static volatile Boolean running = true;
    private Thread removeThread;
    /**
     * Runs on the main looper, so messages posted by clients are handled on the UI thread.
     */
    private Handler inCommingHandler;
    /**
     * Set by message 2 and reset when a job starts; while true, workers also update and finish the
     * notification.
     */
    private boolean isBackGround = false;
    private int progressCount = 0;
    private int totalCount = 0;
    private String progressName;
    private ProgressListener mCallback;

    @Override
    public IBinder onBind(Intent intent) {
        bind = true;
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_CLOSE")) {
                    running = false;
                }
            }
        }
        // The close action only clears running, so the current worker ends after its current item.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is static and may hold a cancel from an earlier instance, so it is reset here.
        running = true;
        inCommingHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // Message 1 cancels; message 2 shows the notification with the current
                    // progress and switches the workers to updating it.
                    case 1:
                        running = false;
                        break;
                    case 2:
                        NotificationUtil.openChannel(RemoveService.this);
                        NotificationUtil.addAction(6, null);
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
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away cancels the job, stops the service and removes the notification.
        running = false;
        stopSelf();
        NotificationUtil.dismissNotification();
    }

    public class RemoveServiceBinder extends Binder {
        public RemoveService getService() {
            return RemoveService.this;
        }
    }

    public void registerCallback(ProgressListener callback) {
        mCallback = callback;
    }

    /**
     * Clients post message codes 1 and 2 to this handler.
     */
    public Handler getHander() {
        return inCommingHandler;
    }

    /**
     * A previous worker is cancelled and joined before the shared progress fields are reused, then
     * running is restored for the new job.
     */
    public void removeRootFile(ArrayList<ListInfo> selectedRoot) {
        running = true;
        if (removeThread != null) {
            running = false;
            removeThread.interrupt();
            try {
                removeThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = true;
            removeThread = null;
        }
        isBackGround = false;
        // totalCount is left alone here because RootRemoveThread assigns it outright.
        progressCount = 0;

        if (removeThread == null) {
            removeThread = new Thread(new RootRemoveThread(selectedRoot));
            if (removeThread != null) {
                removeThread.start();
            }
        }
    }

    public void removeFile(ArrayList<String> selected) {
        running = true;
        if (removeThread != null) {
            running = false;
            removeThread.interrupt();
            try {
                removeThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = true;
            removeThread = null;
        }
        isBackGround = false;
        progressCount = 0;
        // totalCount must start at zero because RemoveMultiThread adds to it.
        totalCount = 0;
        if (removeThread == null) {
            removeThread = new Thread(new RemoveMultiThread(selected));
            if (removeThread != null) {
                removeThread.start();
            }
        }
    }


    /**
     * Deletes on a single-thread executor; the returned Task gets null on success or a
     * CancellationException when running was cleared, and the isComplete check skips all work if
     * the token was cancelled before the executor ran.
     */
    public Task<String> removeGdriveFile(final ArrayList<GoogleDriveFileHolder> selectedGdrive, final CancellationToken token) {
        running = true;
        isBackGround = false;
        progressCount = 0;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final TaskCompletionSource<String> taskCompletionSource =
                new TaskCompletionSource<>(token);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!taskCompletionSource.getTask().isComplete()) {
                    GoogleSignInAccount mGoogleSignInAccount = GoogleSignIn.getLastSignedInAccount(RemoveService.this);
                    // Uses the full Drive scope with the last signed-in account.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    RemoveService.this, Collections.singleton("https://www.googleapis.com/auth/drive"));
                    credential.setSelectedAccount(mGoogleSignInAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setRootUrl(DriveServiceHelper.rootUrl())
                                    .setApplicationName("Neuron")
                                    .build();
                    Drive.Files filesDb = googleDriveService.files();
                    // progressCount counts only successful deletions; with three files where the
                    // second throws, it ends at 2 and onExit(0) is still sent.
                    totalCount = selectedGdrive.size();
                    if (mCallback != null) {
                        mCallback.onExit(2);
                    }
                    for (int i = 0; i < selectedGdrive.size() && running; i++) {
                        try {
                            progressName = selectedGdrive.get(i).getName();
                            if (mCallback != null) {
                                mCallback.refreshProgress(progressName, progressCount, totalCount);
                            }
                            // Deletes by file id; execute blocks on the network call.
                            filesDb.delete(selectedGdrive.get(i).getId()).execute();
                            progressCount++;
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
                        // trySetResult and trySetException do not throw if the token already
                        // completed the task.
                        taskCompletionSource.trySetResult(null);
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
                        taskCompletionSource.trySetException(new CancellationException());
                    }
                    // onDestroy is called directly, which also sets running back to true.
                    stopSelf();
                    onDestroy();
                }
            }
        });
        // shutdown lets the submitted task finish and then releases the thread.
        executor.shutdown();
        return taskCompletionSource.getTask();
    }


    /**
     * For each selected package, clears its data and deletes its install location.
     */
    class RootRemoveThread implements Runnable {
        private ArrayList<ListInfo> selected;

        RootRemoveThread(ArrayList<ListInfo> s) {
            selected = s;
        }

        @Override
        public void run() {
            RootUtil.mount(true, "/system");
            if (mCallback != null) {
                mCallback.onExit(2);
            }
            totalCount = selected.size();
            for (int i = 0; i < selected.size() && running; i++) {
                progressName = selected.get(i).getPkgName();
                if (mCallback != null) {
                    mCallback.refreshProgress(progressName, progressCount, totalCount);
                }
                if (isBackGround) {
                    NotificationUtil.addAction(6, null);
                    NotificationUtil.progressNotification(progressName, progressCount, totalCount);
                }
                RootUtil.clearData(progressName);
                // remove the whole directory that holds the package, or only the apk when it lies
                // directly in a shared app folder
                String apkDir = selected.get(i).getInstallPath().substring(0, selected.get(i).getInstallPath().lastIndexOf("/") + 1);
                if (apkDir.endsWith("/app/") || apkDir.endsWith("/priv-app/")) {
                    RootUtil.rm(selected.get(i).getInstallPath());
                } else {
                    RootUtil.rm(apkDir);
                }
                progressCount++;
            }
            // Unlike the other workers, this one does not stop the service at the end.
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
        }
    }

    class RemoveMultiThread implements Runnable {
        private ArrayList<String> multiSelected;
        /**
         * The first pass overwrites this per path, so it ends with the last path's value.
         */
        private Boolean isSdCard = false;

        RemoveMultiThread(ArrayList<String> s) {
            multiSelected = s;
        }

        @Override
        public void run() {
            // The first pass sizes the job: a directory adds its counted files, and a file adds
            // one. Each deletion then takes the SD-card flag of its own path.
            for (int i = 0; i < multiSelected.size(); i++) {
                File f = new File(multiSelected.get(i));
                if (Util.isSdPath(multiSelected.get(i))) {
                    isSdCard = true;
                } else {
                    isSdCard = false;
                }
                if (f.isDirectory()) {
                    // A directory holding 5 files plus one plain file gives 6; directories
                    // themselves are not counted, matching removeDir, which counts only files.
                    totalCount += Util.countFilesIn(f);
                } else {
                    totalCount++;
                }
            }
            if (mCallback != null) {
                mCallback.onExit(2);
            }
            // Cancel is checked between top-level items here and inside directories by removeDir.
            for (int i = 0; i < multiSelected.size() && running; i++) {
                File f = new File(multiSelected.get(i));
                removeDir(f, Util.isSdPath(multiSelected.get(i)));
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
            // onDestroy is called directly, which sets running back to true.
            stopSelf();
            onDestroy();
        }
    }


    /**
     * Depth-first: each file is removed and counted, each directory is emptied before it is
     * removed; SD-card paths go through Util.rmFromtreeUri and others through File.delete, whose
     * result is ignored.
     */
    public void removeDir(File target, Boolean isSdCard) {
        if (target.isFile()) {
            progressName = target.getName();
            if (mCallback != null) {
                mCallback.refreshProgress(progressName, progressCount, totalCount);
            }
            if (isBackGround) {
                NotificationUtil.addAction(6, null);
                NotificationUtil.progressNotification(progressName, progressCount, totalCount);
            }
            if (isSdCard)
                Util.rmFromtreeUri(RemoveService.this, target.toString());
            else
                target.delete();
            progressCount++;
        } else if (target.isDirectory()) {
            File[] list = target.listFiles();
            // When listFiles returns null, as for an unreadable directory, nothing in it is
            // touched.
            if (list != null) {
                if (list.length == 0) {
                    if (isSdCard) {
                        Util.rmFromtreeUri(RemoveService.this, target.toString());
                    } else {
                        target.delete();
                    }
                } else {
                    // On cancel the loop stops early, and a local File.delete then returns false
                    // for the still non-empty directory, so it stays.
                    for (int j = 0; j < list.length && running; j++) {
                        removeDir(list[j], isSdCard);
                    }
                    if (isSdCard) {
                        Util.rmFromtreeUri(RemoveService.this, target.toString());
                    } else {
                        target.delete();
                    }
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the static flag so the next job does not start already cancelled.
        running = true;
    }

}
