/*
 * Shows a bottom dialog that either creates a folder or renames an existing file, depending on
 * whether a File was passed in. With storage 0 the work goes through java.io, with storage 1
 * through Util's tree-uri helpers, and with storage 2 nothing is touched and the typed name is
 * just handed to the listener. In the first two modes, an existing name or an empty name shows the
 * alert and keeps the dialog open, as does a failed java.io call. Success reports the new name to
 * the listener and dismisses.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.InputConfirmListener;
import com.zensarix.manager.util.Util;

import java.io.File;

public class NewFolderDialog extends BottomDialog {
    private Button confirm,cancel;
    private TextView title,alret;
    private EditText input;
    private int titleId;
    private InputConfirmListener mCallback;
    private int storage;
    /**
     * When set, the dialog renames this file instead of creating a folder.
     */
    private File file;
    private String currentPath;

    /**
     * currentPath is read only in create mode with storage other than 2.
     */
    public NewFolderDialog(Context context,int titleId,int store,String path) {
        super(context);
        this.titleId = titleId;
        storage = store;
        currentPath = path;
    }

    public NewFolderDialog(Context context,int titleId,int store) {
        super(context);
        this.titleId = titleId;
        storage = store;
    }

    public NewFolderDialog(Context context,int titleId,int store,File file) {
        super(context);
        this.titleId = titleId;
        storage = store;
        this.file = file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_newfolder);
        onBottomDraw();
        confirm = (Button) findViewById(R.id.confirm);
        cancel = (Button) findViewById(R.id.cancel);
        title = (TextView) findViewById(R.id.input_title);
        alret = (TextView) findViewById(R.id.textView_alret);
        input = (EditText) findViewById(R.id.editText_input);

        title.setText(titleId);

        // Rename mode pre-fills the current name and puts the cursor before the extension:
        // photo.jpg places it at 5, and a name with no dot places it at the end.
        if(file != null){
            String currentfileText = file.getName();
            input.setText(file.getName());
            String temp = currentfileText;
            if (currentfileText.contains(".")){
                temp = currentfileText.substring(0, currentfileText.lastIndexOf("."));
            }
            input.setSelection(temp.length());
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filename = input.getText().toString();
                if(file == null){
                    // Storage 2 skips every file check and only passes the typed name on.
                    if (storage == 2){
                        if (filename.isEmpty()){
                            alret.setVisibility(View.VISIBLE);
                            return;
                        }
                        if (mCallback != null){
                            mCallback.refresh(filename);
                        }
                        dismiss();
                    }else {
                        // This local shadows the field, which is why the rename branch reaches the
                        // field through NewFolderDialog.this.
                        File file = new File(currentPath + File.separator + filename);
                        if (file.exists()){
                            alret.setVisibility(View.VISIBLE);
                            alret.setText(getContext().getString(R.string.existfolder));
                        }else {
                            if (!filename.isEmpty()){
                                if (storage == 0){
                                    // mkdirs also creates missing parents, so a name like a/b
                                    // makes both levels; a false result keeps the dialog open.
                                    if (!file.mkdirs()){
                                        alret.setVisibility(View.VISIBLE);
                                        alret.setText(getContext().getString(R.string.fail_title));
                                        return;
                                    }
                                }else if (storage == 1){
                                    // No result of this call is read, so the listener is told and
                                    // the dialog closes right after it.
                                    Util.mkdirFromtreeUri(getContext(),file.toString());
                                }
                                if (mCallback != null){
                                    mCallback.refresh(file.getName());
                                }
                                dismiss();
                            }else {
                                alret.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }else {
                    if (storage == 2){
                        if (filename.isEmpty()){
                            alret.setVisibility(View.VISIBLE);
                            return;
                        }
                        if (mCallback != null){
                            mCallback.refresh(filename);
                        }
                        dismiss();
                    }else {
                        // The new name is placed in the same parent folder as the original.
                        File file = new File(NewFolderDialog.this.file.getParent() + File.separator + filename);
                        if (file.exists()){
                            alret.setVisibility(View.VISIBLE);
                            alret.setText(getContext().getString(R.string.existfolder));
                        }else {
                            if (!filename.isEmpty()){
                                if (storage == 0){
                                    // A failed renameTo keeps the dialog open and shows the
                                    // failure message.
                                    if (!NewFolderDialog.this.file.renameTo(file)){
                                        alret.setVisibility(View.VISIBLE);
                                        alret.setText(getContext().getString(R.string.fail_title));
                                        return;
                                    }
                                }else if (storage == 1){
                                    // The helper gets the old absolute path and the bare new name,
                                    // not the full target path.
                                    Util.renameFromtreeUri(getContext(),NewFolderDialog.this.file.getAbsolutePath(),filename);
                                }
                                if (mCallback != null){
                                    // Reports the new name, not the old one.
                                    mCallback.refresh(file.getName());
                                }
                                dismiss();
                            }else {
                                alret.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * These overrides only delegate to BottomDialog.
     */
    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Receives the accepted name on confirm; it is optional.
     */
    public void setListener(InputConfirmListener listener) {
        mCallback = listener;
    }
}
