/*
 * Shows a bottom dialog with the total size and the file and folder counts of a selection, either
 * for local paths (mode 1) or for Google Drive items (mode 2). Callers build it with one of the
 * two constructors, set it up through the setters, and then show it. onCreate reads that setup to
 * decide which rows to hide, then starts the count off the UI thread. Both workers add into the
 * shared size, fileCount and folderCount fields, then fill the size and "include" rows on the main
 * thread. In Drive mode, confirm and back cancel a running count instead of closing the dialog,
 * and the cancel listener then closes it.
 */
package com.zensarix.manager.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.FileListInfo;
import com.zensarix.manager.abstraction.GoogleDriveFileHolder;
import com.zensarix.manager.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailDialog extends BottomDialog {
    /**
     * Must be set before the dialog is shown, because onCreate and both workers branch on it. 0
     * walks nonSelect or nonSelectGdrive, 1 looks only at the first entry of the selected list,
     * and 2 walks the whole selected list.
     */
    private int selecteOption;  //0 : nonselect, 1 : select, 2 : select_all
    private ArrayList<String> selected;
    private ArrayList<FileListInfo> nonSelect;
    private ArrayList<GoogleDriveFileHolder> nonSelectGdrive;
    private ArrayList<GoogleDriveFileHolder> selectedGdrive;
    /**
     * Each of these fills one row in onCreate, and a null value hides that row.
     */
    private String path = null, name = null, modifiedDate = null;
    /**
     * Running totals written by the background worker and read afterwards on the main thread. They
     * start at zero and are only ever added to.
     */
    private long size = 0;
    /**
     * mode 1 runs the local file walk and mode 2 runs the Google Drive walk. Any other value
     * starts no count.
     */
    private int fileCount = 0, folderCount = 0, mode;
    /**
     * The Drive worker sets this true once it starts, and the success and cancel listeners set it
     * false again. It is volatile because it is written on the worker thread and read by the click
     * and back-key handlers on the main thread.
     */
    private volatile boolean isLoading = false;

    private Handler mHandler;
    private TextView textView_name, textView_size, textView_include, textView_modified, textView_path;
    private LinearLayout layout_name, layout_include, layout_modified, layout_path;
    private Button confirm;

    /**
     * Created only in mode 2. Its token is tied to the task from gDriveThread, so cancel()
     * completes that task as cancelled.
     */
    private CancellationTokenSource cancellationTokenSource;

    /**
     * Local-path form: selected holds file system paths, used by options 1 and 2 in mode 1.
     */
    public DetailDialog(Context context, int mode, ArrayList<String> selected) {
        super(context);
        this.selected = selected;
        this.mode = mode;
    }

    /**
     * Drive form: selectedGdrive holds the Drive items, and path is the text shown in the path
     * row.
     */
    public DetailDialog(Context context, int mode, ArrayList<GoogleDriveFileHolder> selectedGdrive, String path) {
        super(context);
        this.selectedGdrive = selectedGdrive;
        this.mode = mode;
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_detail);
        onBottomDraw();

        confirm = (Button)findViewById(R.id.confirm);
        layout_name = (LinearLayout) findViewById(R.id.layout_name);
        LinearLayout layout_size = (LinearLayout) findViewById(R.id.layout_size);
        layout_modified = (LinearLayout) findViewById(R.id.layout_modification);
        layout_include = (LinearLayout) findViewById(R.id.layout_include);
        layout_path = (LinearLayout) findViewById(R.id.layout_path);

        textView_name = (TextView) findViewById(R.id.textview_filename);
        textView_size = (TextView) findViewById(R.id.textview_size);
        textView_include = (TextView) findViewById(R.id.textview_include);
        textView_modified = (TextView) findViewById(R.id.textview_modified);
        textView_path = (TextView) findViewById(R.id.textview_path);

        // Created on the thread running onCreate, so the update LocalThread posts runs on that
        // same thread.
        mHandler = new Handler();

        // With select-all there is no single name or date, so those rows are hidden. The storage
        // root in path is also replaced by a readable label: a path of Util.rootPath followed by
        // "/Music" becomes the internal storage string followed by "/Music". String.replace swaps
        // every occurrence, not only the prefix.
        if(selecteOption == 2){
            layout_name.setVisibility(View.GONE);
            layout_modified.setVisibility(View.GONE);
            /*저장소 경로를 "내부 저장소" 및 "외부 저장소" 이름으로 바꿔 표시해준다.*/
            if(path != null) {
                if (path.contains(Util.rootPath)) {
                    path = path.replace(Util.rootPath, getContext().getString(R.string.internal_storage));  //내부 저장소
                }

                if (Util.getSdPath() != null && path.contains(Util.getSdPath())) {
                    path = path.replace(Util.getSdPath(), getContext().getString(R.string.external_storage));  //외부 저장소
                }
            }
        }
        else if(selecteOption == 1){
            if(mode == 1) {
                if (!new File(selected.get(0)).isDirectory()) {
                    layout_include.setVisibility(View.GONE);
                }
            }
            else{
                if(selectedGdrive.get(0).isFIle()){
                    layout_include.setVisibility(View.GONE);
                }
            }
        }

        if(path != null)
            textView_path.setText(path);
        else
            layout_path.setVisibility(View.GONE);

        if(name != null)
            textView_name.setText(name);
        else
            layout_name.setVisibility(View.GONE);

        if(modifiedDate != null)
            textView_modified.setText(modifiedDate);
        else
            layout_modified.setVisibility(View.GONE);

        // In mode 1 the button always closes the dialog. In other modes, a tap while isLoading is
        // true cancels the token and the cancel listener closes the dialog. A tap before the
        // worker sets isLoading, or after the count finishes, closes directly.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 1)
                    dismiss();
                else{
                    if(isLoading){
                        cancellationTokenSource.cancel();
                    }
                    else{
                        dismiss();
                    }
                }
            }
        });

        if(mode == 1){
            // Daemon thread, so the runtime does not wait for it to finish.
            Thread thread = new Thread(new LocalThread());
            thread.setDaemon(true);
            thread.start();
        }
        else if(mode == 2){
            cancellationTokenSource = new CancellationTokenSource();
            // Listeners added without an executor run on the main thread, so they can touch the
            // views directly.
            gDriveThread(cancellationTokenSource.getToken())
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            // Formats the byte total through Util.getFileSize. The row keeps its
                            // layout text if that returns null.
                            String sizeValue = Util.getFileSize(size);
                            if(sizeValue != null)
                                textView_size.setText(sizeValue);
                            String countValue = null;
                            // The label depends on which counts are non-zero. 0 files and 3
                            // folders gives the folders label then "3", and 4 files with 0 folders
                            // gives the files label then "4". Any other pair, including both zero,
                            // lists both, as in files 2, folders 1.
                            if(fileCount == 0 && folderCount !=0){
                                countValue = getContext().getString(R.string.folders) + " " + folderCount;
                            }
                            else if(fileCount != 0 && folderCount ==0){
                                countValue = getContext().getString(R.string.files) + " " + fileCount;
                            }
                            else{
                                countValue = getContext().getString(R.string.files) + " " + fileCount
                                        + ", " + getContext().getString(R.string.folders) + " " + folderCount;
                            }
                            if(countValue != null)
                                textView_include.setText(countValue);
                            // Once this is cleared, confirm and back close the dialog instead of
                            // cancelling.
                            isLoading = false;
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // Reached when the token is cancelled. The dialog closes without
                            // filling the rows.
                            isLoading = false;
                            dismiss();
                        }
                    });
        }
    }

    /**
     * Local counterpart of gDriveThread. It walks paths with java.io.File off the UI thread, then
     * posts the display step through mHandler.
     */
    private class LocalThread implements Runnable{

        @Override
        public void run() {
            if(selecteOption == 0){ //nonselect
                if(nonSelect != null){
                    // Each entry counts once for itself. A 100-byte file adds 100 to size and 1 to
                    // fileCount. A directory adds 1 to folderCount plus whatever the Util helpers
                    // count beneath it. A path that is neither a directory nor a file, such as one
                    // that no longer exists, adds nothing.
                    for(int n = 0; n < nonSelect.size(); n++){
                        File file = new File(nonSelect.get(n).getPath());
                        if(file.isDirectory()){
                            size += Util.getSizeFoldersIn(file);
                            ++folderCount;
                            folderCount += Util.countFoldersIn(file);
                            fileCount += Util.countFilesIn(file);
                        }
                        else if(file.isFile()){
                            size += file.length();
                            ++fileCount;
                        }
                    }
                }
            }
            else if(selecteOption == 1){ //select
                if(selected != null){
                    // A single selection counts only the first path.
                    File file = new File(selected.get(0));
                    if(file.isDirectory()){
                        size += Util.getSizeFoldersIn(file);
                        ++folderCount;
                        folderCount += Util.countFoldersIn(file);
                        fileCount += Util.countFilesIn(file);
                    }
                    else if(file.isFile()){
                        size += file.length();
                        ++fileCount;
                    }
                }
            }
            else if(selecteOption == 2){ //select all
                if(selected != null){
                    for(int n = 0; n < selected.size(); n++){
                        File file = new File(selected.get(n));
                        if(file.isDirectory()){
                            size += Util.getSizeFoldersIn(file);
                            ++folderCount;
                            folderCount += Util.countFoldersIn(file);
                            fileCount += Util.countFilesIn(file);
                        }
                        else if(file.isFile()){
                            size += file.length();
                            ++fileCount;
                        }
                    }
                }
            }

            // Views must be updated on the thread that owns them, so the result goes back through
            // the Handler made in onCreate.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String sizeValue = Util.getFileSize(size);
                    if(sizeValue != null)
                        textView_size.setText(sizeValue);
                    String countValue = null;
                    if(fileCount == 0 && folderCount !=0){
                        countValue = getContext().getString(R.string.folders) + " " + folderCount;
                    }
                    else if(fileCount != 0 && folderCount ==0){
                        countValue = getContext().getString(R.string.files) + " " + fileCount;
                    }
                    else{
                        countValue = getContext().getString(R.string.files) + " " + fileCount
                                + ", " + getContext().getString(R.string.folders) + " " + folderCount;
                    }
                    if(countValue != null)
                        textView_include.setText(countValue);
                }
            });
        }
    }

    /**
     * Runs the Drive count on a new single-thread executor and returns a task that succeeds with
     * an empty string once the totals are ready, or completes as cancelled through the token. The
     * totals are not in the result; the listeners read the shared fields.
     */
    private Task<String> gDriveThread(CancellationToken token) {
        // With the token passed in, the task completes as cancelled as soon as the token is
        // cancelled, even while the worker is still running.
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>(token);

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                // If the task was cancelled before the worker started, the Drive calls are skipped
                // entirely.
                if(taskCompletionSource.getTask().isComplete()){
                    return;
                }
                else{
                    isLoading = true;
                    try {
                        if (selecteOption == 0) { //nonselect
                            if (nonSelectGdrive != null) {
                                for (int n = 0; n < nonSelectGdrive.size(); n++) {
                                    if (nonSelectGdrive.get(n).isDirectory()) {
                                        // Folder size and nested counts come from Util helpers
                                        // queried by the item's Drive id. A plain file uses the
                                        // size its holder already carries.
                                        size += Util.getFileSizeinGdrive(getContext(), nonSelectGdrive.get(n).getId());
                                        ++folderCount;
                                        folderCount += Util.getFolderCountinGdrive(getContext(), nonSelectGdrive.get(n).getId());
                                        fileCount += Util.getFileCountinGdrive(getContext(), nonSelectGdrive.get(n).getId());
                                    } else if (nonSelectGdrive.get(n).isFIle()) {
                                        size += nonSelectGdrive.get(n).getSize();
                                        ++fileCount;
                                    }
                                }
                            }
                        } else if (selecteOption == 1) { //select
                            if (selectedGdrive != null) {
                                if (selectedGdrive.get(0).isDirectory()) {
                                    size += Util.getFileSizeinGdrive(getContext(), selectedGdrive.get(0).getId());
                                    ++folderCount;
                                    folderCount += Util.getFolderCountinGdrive(getContext(), selectedGdrive.get(0).getId());
                                    fileCount += Util.getFileCountinGdrive(getContext(), selectedGdrive.get(0).getId());
                                } else if (selectedGdrive.get(0).isFIle()) {
                                    size += selectedGdrive.get(0).getSize();
                                    ++fileCount;
                                }
                            }
                        } else if (selecteOption == 2) { //select all
                            if (selectedGdrive != null) {
                                for (int n = 0; n < selectedGdrive.size(); n++) {
                                    if (selectedGdrive.get(n).isDirectory()) {
                                        size += Util.getFileSizeinGdrive(getContext(), selectedGdrive.get(n).getId());
                                        ++folderCount;
                                        folderCount += Util.getFolderCountinGdrive(getContext(), selectedGdrive.get(n).getId());
                                        fileCount += Util.getFileCountinGdrive(getContext(), selectedGdrive.get(n).getId());
                                    } else if (selectedGdrive.get(n).isFIle()) {
                                        size += selectedGdrive.get(n).getSize();
                                        ++fileCount;
                                    }
                                }
                            }
                        }

                        // A cancel during the loop has already completed the task, and setting a
                        // result on a completed task throws, so this check keeps a late result
                        // from failing the worker. The loop keeps running after a cancel; its
                        // totals are simply not shown.
                        if(!taskCompletionSource.getTask().isComplete())
                            taskCompletionSource.setResult("");
                    }
                    catch (IndexOutOfBoundsException e){
                        if(!taskCompletionSource.getTask().isComplete())
                            taskCompletionSource.setException(e);
                    }
                }
            }
        });

        // shutdown still lets the already submitted runnable run. It only stops the executor from
        // taking more work, and its thread ends afterwards.
        service.shutdown();
        return taskCompletionSource.getTask();
    }


    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the confirm button: during a Drive count, back cancels instead of closing.
        if(mode == 1)
            dismiss();
        else {
            if(isLoading){
                cancellationTokenSource.cancel();
            }
            else{
                dismiss();
            }
        }
    }

    /**
     * Must be called before show(); 0, 1 and 2 pick which list the workers walk.
     */
    public void setSelecteOption(int selecteOption) {
        this.selecteOption = selecteOption;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Read only with option 0 in mode 1, where each entry's getPath() is walked.
     */
    public void setNonSelect(ArrayList<FileListInfo> nonSelect) {
        this.nonSelect = nonSelect;
    }

    /**
     * Read only with option 0 in mode 2.
     */
    public void setNonSelectGdrive(ArrayList<GoogleDriveFileHolder> nonSelectGdrive) {
        this.nonSelectGdrive = nonSelectGdrive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
