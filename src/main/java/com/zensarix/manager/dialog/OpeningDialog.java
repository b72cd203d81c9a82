/*
 * Copies a file into a temporary file on a worker thread, then opens it with Util.openFileFromMime
 * while showing percent, speed and ETA. The intent's MODE_KEY picks the source. Mode 1 reads the
 * stream held by ArchiveExplorerActivity. Mode 0 downloads the Drive file described by the
 * HOLDER_KEY parcel, using the service from GoogleDriveFragment. Any other value starts no thread.
 * Workers report through refreshProgressFile and post every view change to mHandler, because only
 * the main thread may touch views. The volatile running flag is shared by both sides: cancel,
 * destroy and failure clear it, and the workers read it to decide whether to open or delete the
 * temp file.
 */
package com.zensarix.manager.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.Drive;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.activity.ArchiveExplorerActivity;
import com.zensarix.manager.fragment.menuFragments.GoogleDriveFragment;
import com.zensarix.manager.util.ProgressOutputStream;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.TextProgressBar;

import org.apache.commons.compress.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finishing this activity also ends the copy, because onDestroy clears running, deletes the temp
 * file and interrupts the worker.
 */
public class OpeningDialog extends BottomActivity implements View.OnClickListener{
    /**
     * Written by the worker thread and read on the main thread in onDestroy and onCopyFailed. It
     * is null until a worker has created it, so every delete checks for null first.
     */
    private File tmpFile;

    /**
     * Read from the INPUT_STREAM_KEY extra and used only as the temp file suffix, so "pdf" gives a
     * name ending in ".pdf".
     */
    private String extension;
    private InputStream inputStream;
    /**
     * Volatile so that a change made on the main thread by cancel or onDestroy reaches the
     * worker's next check. It starts true in onCreate, and each worker sets it false when done,
     * which lets onResume close the dialog.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Byte count expected from the archive stream; the archive worker starts its remaining count
     * from it and uses it as the percent denominator.
     */
    private long totalSize;
    /**
     * Stays -1 until onCreate reads MODE_KEY. onClick branches on it to choose how cancel works.
     */
    private int mode=-1;

    //gdrive
    private Drive drive;
    private GoogleDriveFileHolder holder;

    //View and UI
    private LinearLayout layout_progress,layout_prepare;
    private TextProgressBar progressBar;
    private TextView textview_prepare,textView_speed,textView_eta;
    private Handler mHandler;
    private Button btn_cancel;

    /**
     * Time of the last speed/ETA refresh, compared in refreshProgressFile against a one-second
     * window.
     */
    private long refreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_opening);
        onBottomDraw();


        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        mHandler = new Handler();
        running = true;

        // The intent must carry extras: getExtras() returning null would throw here before any
        // view is set up.
        extension=getIntent().getExtras().getString("INPUT_STREAM_KEY");
        totalSize=getIntent().getExtras().getLong("TOTAL_SIZE_KEY");
        mode = getIntent().getExtras().getInt("MODE_KEY");

        layout_progress= findViewById(R.id.layout_progress);
        layout_prepare = findViewById(R.id.layout_prepare);
        progressBar = findViewById(R.id.progressBar);
        textView_speed= findViewById(R.id.textView_speed);
        textView_eta = findViewById(R.id.textView_eta);
        textview_prepare = findViewById(R.id.textView_prepare);

        btn_cancel = findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(this);

        // Only modes 1 and 0 start a worker. With any other value the dialog keeps its preparing
        // layout until it is closed.
        if(mode==1) { //archive
            // The stream comes from a static getter, so it must be set before this dialog starts.
            // The worker reads it to the end and closes it.
            inputStream = ArchiveExplorerActivity.getInputStream();
            thread = new Thread(new OpeningArchiveRunnable());
            // As a daemon, the copy thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            thread.start();
        }else if( mode==0){ //google drive
            drive = GoogleDriveFragment.getDriveService();
            holder = getIntent().getParcelableExtra("HOLDER_KEY");

            thread = new Thread(new OpeningGdriveRunnable());
            thread.setDaemon(true);
            thread.start(); //running thread and initialize File tmpFile

        }

        refreshTime = System.currentTimeMillis();
    }


    /**
     * Called from worker threads; it only captures the values and posts the view updates to the
     * main thread. The percent is progressSize divided by totalSIze times 100, truncated to int.
     * For example, 512 of 2048 bytes gives 0.25, so the bar and label show 25. The division is
     * done in float, so a zero total does not throw.
     */
    public void refreshProgressFile(final long progressSize, final long totalSIze, final float MBps, final String eta ){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                float danVal = ((float)progressSize)/totalSIze;
                float percent = danVal * 100;

                progressBar.setMax(100);
                progressBar.setProgress((int)percent);
                progressBar.setText((int)percent+"%");


                textView_speed.setText(String.format("%.1fMB/s",MBps));
                textView_eta.setText(eta);

                // After more than one second since the last refresh, speed and ETA are written
                // again and the window restarts from now.
                if( now - refreshTime > 1000){
                    textView_speed.setText(String.format("%.1fMB/s",MBps));
                    textView_eta.setText(eta);

                    refreshTime=System.currentTimeMillis();
                }
            }
        });

    }

    @Override
    //app 꺼졌다가 다시 켜졌을때 작업들...
    protected void onResume() {
        super.onResume();
        if(!running){
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        if( tmpFile!=null && tmpFile.isFile()) {
            tmpFile.delete();
        }

        if( thread!=null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Runs on the worker thread after any exception. running is captured before it is cleared, so
     * the toast only shows when no cancel or destroy had already cleared it. The finish is posted
     * to the main thread together with the toast.
     */
    private void onCopyFailed(final Exception e){
        e.printStackTrace();
        final boolean wasRunning = running;
        running = false;
        if( tmpFile!=null && tmpFile.isFile()) tmpFile.delete();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( wasRunning) Toast.makeText(OpeningDialog.this, e.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onBottomDraw(){ super.onBottomDraw(); }


    @Override
    public void onBackPressed() { finish(); }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // For the archive copy, cancel only clears running; the worker then leaves its loop,
        // deletes the temp file and finishes itself. The Drive download never checks running until
        // it completes, so the dialog finishes directly and onDestroy cleans up.
        if( v == btn_cancel ){
            if( this.mode == 1) {
                running = false;
                //this will trigger the thread to stop.
                //the result will be modified later in the thread.
            }else{ //GOOGLEDRIVE
                finish();
            }
        }
    }

    /**
     * Downloads one Drive file into tmpFile through a ProgressOutputStream whose listener drives
     * the progress views. Files whose MIME type starts with application/vnd.google-apps are
     * exported as PDF; all others are fetched with get. Opening or deleting the result happens in
     * the downloader's listener once the state reaches MEDIA_COMPLETE.
     */
    private class OpeningGdriveRunnable implements Runnable{

        private Drive.Files.Export export ;
        private Drive.Files.Get get ;

        private ProgressOutputStream fileOutputStream = null;
        /**
         * Set on the first transferred callback rather than at thread start, so the speed leaves
         * out the time spent preparing the request.
         */
        private long before ; //start time in milliseconds
        /**
         * Guards the one-time switch from the preparing layout to the progress layout and the
         * setting of before.
         */
        private boolean firstTry =true;
        @Override
        public void run() {
            try{

                // If the dialog was closed before this thread ran, nothing is created or
                // downloaded.
                if( running ==true){

                    tmpFile = File.createTempFile("tmp", "."+extension);
                    tmpFile.deleteOnExit(); //delete when the VM is terminated normally

                    // holder.getSize() is the total that the stream reports progress against.
                    fileOutputStream= new ProgressOutputStream(tmpFile,holder.getSize());
                    fileOutputStream.setListener(new ProgressOutputStream.Transferred() {
                        @Override
                        public void transferred(long diff, long remain, long total,long nowTime) {
                            if( firstTry == true){
                                firstTry=false;
                                before = System.currentTimeMillis();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        layout_prepare.setVisibility(View.GONE);
                                        layout_progress.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            long now = System.currentTimeMillis();
                            // Skips a callback landing in the same millisecond as before, since
                            // Util.getMBps and Util.getETA divide by the elapsed time.
                            if( now-before !=0 ){
                                float MBps = Util.getMBps(diff,now-before);
                                String eta = Util.getETA(diff,remain,now-before);

                                refreshProgressFile(diff,total,MBps,eta);
                            }
                        }
                    });
                    // Even when the content is exported as PDF, the temp file keeps the suffix
                    // taken from the extension extra.
                    if ( holder.getMimeType().startsWith("application/vnd.google-apps")) {
                        export = drive.files().export(holder.getId(),
                                "application/pdf"); //if u want to expand converting type, just modify this.
                        export.getMediaHttpDownloader().setProgressListener(new MediaHttpDownloaderProgressListener() {

                            @Override
                            public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                                if( downloader.getDownloadState() == MediaHttpDownloader.DownloadState.MEDIA_COMPLETE) {
                                    // The stream is closed before the branch, so the file is
                                    // complete when it is opened or deleted.
                                    fileOutputStream.close();
                                    //check thread status! because it can't interrupt io thread.
                                    if( running == false ){
                                        // running is false here if the dialog was cancelled or
                                        // destroyed during the download; the downloaded file is
                                        // then discarded and the canceling text shown.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                layout_prepare.setVisibility(View.VISIBLE);
                                                layout_progress.setVisibility(View.GONE);
                                                textview_prepare.setText(R.string.canceling);
                                            }
                                        });

                                        if( tmpFile.exists()) tmpFile.delete();
                                        finish();
                                    }else{
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Util.openFileFromMime(OpeningDialog.this,tmpFile);
                                            }
                                        });
                                    }
                                    // Cleared in both branches, so onResume closes the dialog when
                                    // the user returns from the opened file.
                                    running = false;
                                }
                            }
                        });
                        // Blocks this thread until the download ends. An error thrown here reaches
                        // the catch, which closes the stream quietly and reports through
                        // onCopyFailed.
                        export.executeMediaAndDownloadTo(fileOutputStream);

                    } else {
                        get = drive.files().get(holder.getId());
                        get.getMediaHttpDownloader().setProgressListener(new MediaHttpDownloaderProgressListener() {
                            @Override
                            public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                                if( downloader.getDownloadState() == MediaHttpDownloader.DownloadState.MEDIA_COMPLETE) {
                                    fileOutputStream.close();
                                    //check thread status! because it can't interrupt io thread.
                                    if( running == false ){
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                layout_prepare.setVisibility(View.VISIBLE);
                                                layout_progress.setVisibility(View.GONE);
                                                textview_prepare.setText(R.string.canceling);
                                            }
                                        });

                                        if( tmpFile.exists()) tmpFile.delete();
                                        finish();
                                    }else{
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Util.openFileFromMime(OpeningDialog.this,tmpFile);
                                            }
                                        });
                                    }
                                    running = false;
                                }
                            }
                        });
                        get.executeMediaAndDownloadTo(fileOutputStream);
                    }

                    // Posted after the download call returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            layout_prepare.setVisibility(View.GONE);
                            layout_progress.setVisibility(View.VISIBLE);
                        }
                    });

                }
            } catch (Exception e) { IOUtils.closeQuietly(fileOutputStream); onCopyFailed(e); }
        }
    }

    /**
     * Copies the archive stream into tmpFile in reads of up to 8192 bytes, refreshing progress
     * after each write. It stops early once running turns false.
     */
    private class OpeningArchiveRunnable implements Runnable{

        private FileOutputStream fileOutputStream = null;
        private BufferedOutputStream bufferedOutputStream= null;

        @Override
        public void run() {
            try {
                tmpFile = File.createTempFile("tmp", "."+extension );
                tmpFile.deleteOnExit(); //delete automatically when program terminates.
                fileOutputStream= new FileOutputStream(tmpFile);
                int buffersize=8192;
                byte[] buff = new byte[buffersize];

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        layout_prepare.setVisibility(View.GONE);
                        layout_progress.setVisibility(View.VISIBLE);
                    }
                });

                long before = System.currentTimeMillis(); //milisec
                long totalTransferred=0;
                long bytes_diff;
                long remain = totalSize;
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                while( running==true && ( bytes_diff=inputStream.read(buff)) >=0 ){ //running sign is false when cancel button is clicked
                    bufferedOutputStream.write(buff, 0, (int) bytes_diff);
                    totalTransferred+=bytes_diff;
                    // remain starts at totalSize and shrinks by each read. With totalSize 10000
                    // and a first read of 8192 bytes, 1808 bytes remain for the ETA.
                    remain-=bytes_diff;

                    long now = System.currentTimeMillis();
                    if( now-before !=0 ){ //it checks out division by 0 at Util.getMBps and Util.getEta
                        float MBps = Util.getMBps(totalTransferred,now-before);
                        String eta = Util.getETA(totalTransferred,remain,now-before);

                        refreshProgressFile(totalTransferred,totalSize,MBps,eta);
                    }

                }
                // Closing the buffered stream writes out its last bytes. The input stream is
                // closed here too, so this dialog owns it once copying starts.
                bufferedOutputStream.close();
                inputStream.close();
                fileOutputStream.close();
                //check thread status! because it can't interrupt io thread.
                if( running == false ){
                    // Reached when cancel or onDestroy cleared running; the partial temp file is
                    // deleted instead of opened.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            layout_prepare.setVisibility(View.VISIBLE);
                            layout_progress.setVisibility(View.GONE);
                            textview_prepare.setText(R.string.canceling);
                        }
                    });

                    if( tmpFile.exists()) tmpFile.delete();
                    finish();
                }else{
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Util.openFileFromMime(OpeningDialog.this,tmpFile);
                        }
                    });
                }
                // Cleared after either branch, so a later onResume closes the dialog.
                running = false;
            } catch (Exception e) {
                // Some streams may still be null if the failure came early; closeQuietly skips
                // nulls and swallows close errors.
                IOUtils.closeQuietly(bufferedOutputStream);
                IOUtils.closeQuietly(fileOutputStream);
                IOUtils.closeQuietly(inputStream);
                onCopyFailed(e);
            }
        }
    }
}
