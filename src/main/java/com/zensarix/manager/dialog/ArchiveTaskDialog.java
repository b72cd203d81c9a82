/*
 * Shows a bottom-sheet progress screen for packing files into an archive or extracting entries
 * from one, with the work done by ArchiveService, which this screen both starts and binds.
 * onCreate reads the task from the launching Intent, builds the views, then starts and binds the
 * service unless it is already running. On connection the dialog registers itself as the
 * ProgressListener and issues the compress or extract call, asking first through ChooseDialog when
 * an extracted entry would clash with an existing file. Progress and exit callbacks are posted to
 * the service's Handler. The background and cancel buttons send that Handler messages 2 and 1.
 */
package com.zensarix.manager.dialog;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.ProgressListener;
import com.zensarix.manager.service.ArchiveService;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.TextProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveTaskDialog extends BottomActivity implements View.OnClickListener, ProgressListener {

    private TextView textView_title, textView_progressTitle, textView_progressCount, textView_progressName, textView_eta, textView_speed, textView_completeMsg;
    private TextView btn_background, btn_cancel;
    private TextProgressBar progressBar, progressBar_one;
    private LinearLayout layout_progress, layout_prepare, layout_progress_one;
    /**
     * Handler taken from the service once connected; null before that, so button presses then send
     * nothing and onExit has to create its own.
     */
    private Handler mHandler;

    /**
     * Time of the last speed and ETA update; set on connection so the first update waits a full
     * second.
     */
    private long refreshTime = 0;

    /**
     * action 1 means compress and 2 means extract; any other value only registers the listener
     * once connected.
     */
    private int archiveType = 0, action = 0, compressionLevel;
    private String path, archiveName, archivePath;
    private ArrayList<String> data;

    private ArchiveService archiveService;

    private ServiceConnection mConntection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Starts the one-second throttle used by refreshProgressFile.
            refreshTime = System.currentTimeMillis();

            ArchiveService.ArchiveServiceBinder binder = (ArchiveService.ArchiveServiceBinder) service;
            archiveService = binder.getService();
            mHandler = archiveService.getHander();
            // Registered before any work starts so the earliest progress and exit callbacks reach
            // this dialog.
            ArchiveService.registerCallback(ArchiveTaskDialog.this);

            if (action == 1) {
                archiveService.getArchive(archiveName, archivePath, path, data, archiveType, compressionLevel);
            } else if (action == 2) {
                // Resolves the selected entries to the names they will get on disk, which are then
                // checked against the target directory path.
                ArrayList<String> inerData = archiveService.getInnerData(archivePath, data, archiveType);

                boolean isCanWrite = false;
                File file = null;

                // Look for an entry that already exists as a file in the target directory
                for (int i = 0; i < inerData.size(); i++) {
                    file = new File(path, inerData.get(i));
                    if (file.exists() && file.isFile()) {
                        isCanWrite = true;
                        break;
                    }
                }
                // On a clash the user's choice is passed to setMode before extraction starts. Only
                // the first clashing file is shown as the example, with its current name and the
                // name from Util.getValidateFileName in the same directory.
                if (isCanWrite) {


                    final ChooseDialog choose = new ChooseDialog(ArchiveTaskDialog.this);

                    if (file != null) {
                        String after = Util.getValidateFileName(file.getName(), Util.getFileNmae(file.getName()), Util.getFileExtension(file), new File(file.getParent()), 1);
                        choose.setBeforeName(file.getName());
                        choose.setAfterName(after);
                    }

                    choose.setListener(new ChooseDialog.ChooseListener() {

                        @Override
                        public void onConfirm(int id) {
                            // The mode must be set before extractArchive, since extraction starts
                            // right after.
                            archiveService.setMode(id);
                            archiveService.extractArchive(archivePath, path, data, archiveType);
                        }

                    });
                    choose.show();
                } else {
                    archiveService.extractArchive(archivePath, path, data, archiveType);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_progress);

        onBottomDraw();

        Intent intent = getIntent();

        // With no Intent every field keeps its default, so action 0 shows the decompress title and
        // the connection starts no work.
        if (intent != null) {
            action = intent.getIntExtra("action", 0);
            archiveName = intent.getStringExtra("archiveName");
            archivePath = intent.getStringExtra("archivePath");
            data = intent.getStringArrayListExtra("data");
            archiveType = intent.getIntExtra("archiveType", 0);
            // Compression level falls back to 8 when the extra is absent.
            compressionLevel = intent.getIntExtra("compressionLevel", 8);
            path = intent.getStringExtra("path");
        }


        textView_title = (TextView) findViewById(R.id.progress_title);
        layout_prepare = (LinearLayout) findViewById(R.id.layout_prepare);
        textView_progressTitle = (TextView) findViewById(R.id.prepare_content);
        btn_background = (TextView) findViewById(R.id.btn_background);
        textView_completeMsg = (TextView) findViewById(R.id.complete_msg);
        textView_progressCount = (TextView) findViewById(R.id.textView_progressCount);
        textView_progressName = (TextView) findViewById(R.id.textView_progressName);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        layout_progress_one = (LinearLayout) findViewById(R.id.layout_progress_one);
        progressBar_one = (TextProgressBar) findViewById(R.id.progressBar_one);
        textView_eta = (TextView) findViewById(R.id.textView_eta);
        textView_speed = (TextView) findViewById(R.id.textView_speed);
        progressBar = (TextProgressBar) findViewById(R.id.progressBar);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);

        btn_background.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        // Only action 1 gets the archive title; every other value, including 0, is labelled as
        // decompress.
        if (action == 1) {
            textView_title.setText(getString(R.string.archive).toUpperCase());
        } else {
            textView_title.setText(getString(R.string.decompress).toUpperCase());
        }
        // Binding comes last so the views and Intent fields are set before any callback can use
        // them.
        startServiceBind();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_background :
                // The label tells the two states apart. While it still reads as the background
                // string, in any case, message 2 goes to the service. After onExit codes 0, 1 or 5
                // it reads confirm, and pressing it returns the result extra false instead. The
                // dialog closes either way.
                if (btn_background.getText().toString().toLowerCase().equals(getString(R.string.background).toLowerCase())) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(2);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", false);
                    setResult(RESULT_OK, intent);
                }

                finish();
                break;
            case R.id.btn_cancel :
                // The dialog closes at once without waiting for the service to report the cancel
                // through onExit.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1);
                }
                finish();
                break;
            default :
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindService();
    }

    // Back is ignored while the task dialog is shown
    @Override
    public void onBackPressed() {

    }

    /**
     * Android throws IllegalArgumentException when the connection is not bound. That happens when
     * binding was skipped because the service was already running, or when stopServiceBind already
     * unbound before onDestroy.
     */
    private void unbindService() {
        try {
            unbindService(mConntection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the fully qualified class name against every service getRunningServices returns.
     */
    public boolean isRunning(String className) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);


        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (className.equals(serviceInfo.service.getClassName()))
                return true;
        }
        return false;
    }

    private void startServiceBind() {
        Intent intent = new Intent(this, ArchiveService.class);
        intent.putExtra("archiveType", archiveType);


        // Allows one archive task at a time: when the service already runs, this screen neither
        // starts nor binds it and shows the "is running" state through onExit(5).
        if (!isRunning("com.zensarix.manager.service.ArchiveService")) {
            startService(intent);
            // The flag value 1 is Context.BIND_AUTO_CREATE.
            bindService(intent, mConntection, 1);
        } else {
            onExit(5);
        }
    }

    /**
     * Unbinds first because a started service that is still bound keeps running after stopService.
     */
    private void stopServiceBind() {
        Intent intent = new Intent(this, ArchiveService.class);


        if (isRunning("com.zensarix.manager.service.ArchiveService")) {
            unbindService();
            stopService(intent);
        }
    }

    @Override
    public void refreshProgress(final String name, final int progress, final int total) {
        // mHandler is set here, since the listener is registered only after the Handler is taken.
        // The UI update runs on that Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Counts across items: progress 3 of total 12 gives 25.0, shown as "25%" and "3 /
                // 12".
                float percent = ((float) progress / (float) total) * 100;
                progressBar.setMax(total);
                progressBar.setProgress(progress);
                progressBar.setText((int) percent + "%");
                textView_progressName.setText(name);
                textView_progressCount.setText(progress + " / " + total);

            }
        });

    }

    /**
     * Tracks bytes within the current item on a fixed 0–100 bar. For example, 5,242,880 of
     * 20,971,520 bytes gives 25%.
     */
    @Override
    public void refreshProgressFile(final long progressSize, final long totalSIze, final float MBps, final String eta) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                long current = System.currentTimeMillis();

                float percent = ((float) progressSize / (float) totalSIze) * 100;
                layout_progress_one.setVisibility(View.VISIBLE);
                progressBar_one.setMax(100);
                progressBar_one.setProgress((int) percent);
                progressBar_one.setText((int) percent + "%");

                // Speed and ETA are refreshed at most once per second
                if (current - refreshTime > 1000) {
                    textView_speed.setText(String.format("%.1fMB/s", MBps));
                    textView_eta.setText(eta);

                    // Reset only after an update, so speed and ETA change at most once per second
                    // while the bar moves on every call.
                    refreshTime = System.currentTimeMillis();
                }

            }
        });
    }

    /**
     * Maps exit codes to screen states: 0 completed, 1 cancelled, 2 work started, 3 cancelling, 4
     * close without message, 5 another task already running.
     */
    @Override
    public void onExit(final int what) {
        // Code 5 arrives from startServiceBind before any connection, so no service Handler exists
        // yet. Created on the main thread there, the new Handler posts to it.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (what == 0) {

                    // Each view is null-checked before use in every branch.
                    if (textView_completeMsg != null) {
                        textView_completeMsg.setVisibility(View.VISIBLE);
                        textView_completeMsg.setText(R.string.operation_completed);
                    }

                    if (layout_prepare != null) {
                        layout_prepare.setVisibility(View.GONE);
                    }
                    if (layout_progress != null) {
                        layout_progress.setVisibility(View.GONE);
                    }
                    if (btn_background != null) {
                        btn_background.setText(getText(R.string.confirm));
                    }
                    if (btn_cancel != null) {
                        btn_cancel.setVisibility(View.GONE);
                    }
                    // On success the service is stopped and the screen closed straight away, so
                    // the completed message is barely visible.
                    stopServiceBind();
                    finish();
                } else if (what == 1) {

                    if (textView_completeMsg != null) {
                        textView_completeMsg.setVisibility(View.VISIBLE);
                    }
                    if (textView_title != null) {
                        textView_title.setText(R.string.fail_title);
                    }
                    if (textView_completeMsg != null) {
                        textView_completeMsg.setText(R.string.operation_caceled);
                    }
                    if (btn_background != null) {
                        btn_background.setText(getText(R.string.confirm));
                    }
                    if (layout_prepare != null) {
                        layout_prepare.setVisibility(View.GONE);
                    }
                    if (btn_cancel != null) {
                        btn_cancel.setVisibility(View.GONE);
                    }
                } else if (what == 2) {

                    if (layout_prepare != null) {
                        layout_prepare.setVisibility(View.GONE);
                    }
                    if (layout_progress != null) {
                        layout_progress.setVisibility(View.VISIBLE);
                    }
                } else if (what == 3) {

                    if (layout_prepare != null) {
                        layout_prepare.setVisibility(View.VISIBLE);
                    }
                    if (layout_progress != null) {
                        layout_progress.setVisibility(View.GONE);
                    }
                    if (textView_progressTitle != null) {
                        textView_progressTitle.setText(R.string.canceling);
                    }
                } else if (what == 4) {

                    // Stops and unbinds the service and closes without any message.
                    stopServiceBind();
                    finish();

                } else if (what == 5) {

                    if (textView_completeMsg != null) {
                        textView_completeMsg.setVisibility(View.VISIBLE);
                        textView_completeMsg.setText(R.string.operation_isrunning);
                    }

                    if (textView_title != null) {
                        textView_title.setText(R.string.fail_title);
                    }
                    if (btn_background != null) {
                        btn_background.setText(getText(R.string.confirm));
                    }
                    if (layout_prepare != null) {
                        layout_prepare.setVisibility(View.GONE);
                    }
                }

            }
        });
    }
}
