/*
 * Shows a bottom dialog where the user types a file name and picks a type from a five-entry
 * spinner: empty, text, Word, Excel or PowerPoint. Picking a type rewrites the typed name with
 * that type's extension. The temp field keeps the bare name, so switching types does not pile up
 * extensions and the first entry can restore it. On confirm with a directory path, the file is
 * created on disk or through Util, depending on storage, and the listener gets its name; without a
 * path nothing is created and the listener gets the name joined to the chosen mime type.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.OpenWithInfo;
import com.zensarix.manager.adapter.Spinner.OpenWithSpinnerAdapter;
import com.zensarix.manager.listener.InputConfirmListener;
import com.zensarix.manager.util.Util;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NewFileDialog extends BottomDialog {
    private Button confirm,cancel;
    private TextView alret;
    private EditText input;
    private String currentPath;
    /**
     * Bare name saved before an extension was appended; null when the name has no added extension.
     */
    private String temp;
    private InputConfirmListener mCallback;
    /**
     * 0 writes through java.io, 1 goes through Util's tree-uri helper; any other value creates
     * nothing but still reports the name.
     */
    private int storage;
    private Spinner mSpinner;
    private ArrayList<OpenWithInfo> data;
    private OpenWithSpinnerAdapter spinnerAdapter;
    /**
     * Mime type of the current spinner pick, used only when no directory path was given.
     */
    private String mimeType;

    /**
     * Given a path, confirm creates the file there; the two-argument form leaves currentPath null,
     * so confirm only reports the name and mime type.
     */
    public NewFileDialog(Context context,int store,String path) {
        super(context);
        storage = store;
        currentPath = path;
    }

    public NewFileDialog(Context context,int store) {
        super(context);
        storage = store;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_newfile);
        onBottomDraw();
        confirm = (Button) findViewById(R.id.confirm);
        cancel = (Button) findViewById(R.id.cancel);
        alret = (TextView) findViewById(R.id.textView_alret);
        input = (EditText) findViewById(R.id.editText_input);
        mSpinner = (Spinner) findViewById(R.id.spinner_newfile);

        // data must exist and the adapter must be on the spinner before initMimeType, which fills
        // data and hands it to the adapter.
        data = new ArrayList<>();
        spinnerAdapter = new OpenWithSpinnerAdapter(getContext(),new ArrayList<OpenWithInfo>());
        mSpinner.setAdapter(spinnerAdapter);
        initMimeType();
        // Positions match the order of entries in initMimeType; reordering them there would
        // mismatch each branch's extension and mime type.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Empty type: puts back the saved bare name, then clears temp so the next typed
                // pick starts again from the current text.
                if (i == 0){
                    if(temp != null){
                        input.setText(temp);
                        input.setSelection(temp.length());
                        temp = null;
                    }
                    mimeType = data.get(i).getMimeType();
                }else if (i == 1){
                    // Base-name rule, the same in every typed branch: with nothing saved, the
                    // whole input is the base; otherwise the text before the last dot replaces
                    // temp, or the whole input does when there is no dot. Example: typing notes
                    // and picking Text gives notes.txt with temp notes; picking Word cuts
                    // notes.txt at its dot and shows notes.docx; editing it to report.txt and
                    // picking Excel gives report.xlsx.
                    if(temp == null){
                        temp = input.getText().toString();
                    }else {
                        String f = null;
                        if (input.getText().toString().contains(".")){
                            f = input.getText().toString().substring(0, input.getText().toString().lastIndexOf("."));
                        }
                        if (f != null){
                            if (!temp.equals(f)){
                                temp = f;
                            }
                        }else {
                            temp = input.getText().toString();
                        }
                    }
                    input.setText(temp + ".txt");
                    // Places the cursor at the end of the base name, just before the extension.
                    input.setSelection(temp.length());
                    mimeType = data.get(i).getMimeType();
                }else if (i == 2){
                    // Same base-name rule as the Text branch, ending in .docx.
                    if(temp == null){
                        temp = input.getText().toString();
                    }else {
                        String f = null;
                        if (input.getText().toString().contains(".")){
                            f = input.getText().toString().substring(0, input.getText().toString().lastIndexOf("."));
                        }
                        if (f != null){
                            if (!temp.equals(f)){
                                temp = f;
                            }
                        }else {
                            temp = input.getText().toString();
                        }
                    }
                    input.setText(temp + ".docx");
                    input.setSelection(temp.length());
                    mimeType = data.get(i).getMimeType();
                }else if (i == 3){
                    // Same base-name rule, ending in .xlsx.
                    if(temp == null){
                        temp = input.getText().toString();
                    }else {
                        String f = null;
                        if (input.getText().toString().contains(".")){
                            f = input.getText().toString().substring(0, input.getText().toString().lastIndexOf("."));
                        }
                        if (f != null){
                            if (!temp.equals(f)){
                                temp = f;
                            }
                        }else {
                            temp = input.getText().toString();
                        }
                    }
                    input.setText(temp + ".xlsx");
                    input.setSelection(temp.length());
                    mimeType = data.get(i).getMimeType();
                }else if (i == 4){
                    // Same base-name rule, ending in .pptx.
                    if(temp == null){
                        temp = input.getText().toString();
                    }else {
                        String f = null;
                        if (input.getText().toString().contains(".")){
                            f = input.getText().toString().substring(0, input.getText().toString().lastIndexOf("."));
                        }
                        if (f != null){
                            if (!temp.equals(f)){
                                temp = f;
                            }
                        }else {
                            temp = input.getText().toString();
                        }
                    }
                    input.setText(temp + ".pptx");
                    input.setSelection(temp.length());
                    mimeType = data.get(i).getMimeType();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filename = input.getText().toString();
                // The path is built before the null check but is only read when currentPath is
                // set.
                File file = new File(currentPath + File.separator + filename);
                if (currentPath != null){
                    if (file.exists()){
                        alret.setVisibility(View.VISIBLE);
                        alret.setText(getContext().getString(R.string.existfolder));
                        // Here, and for an empty name, the dialog stays open so the warning can be
                        // read.
                        return;
                    }else {
                        if (!filename.isEmpty()){
                            if (storage == 0){
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(file);
                                    // The new file is written with no bytes, so it is empty.
                                    fos.write(new byte[0]);
                                    fos.flush();
                                } catch (IOException e) {
                                    // A write failure is logged and shown, and the dialog stays
                                    // open.
                                    e.printStackTrace();
                                    alret.setVisibility(View.VISIBLE);
                                    alret.setText(getContext().getString(R.string.fail_title));
                                    return;
                                } finally {
                                    IOUtils.closeQuietly(fos);
                                }

                            }else if (storage == 1){
                                // This local shadows the field, so the spinner's pick is not what
                                // is passed here; Util derives the type from the file instead.
                                String mimeType = Util.getFileMimeType(file);
                                Util.mkFileFromtreeUri(getContext(),mimeType,file.toString());
                            }
                            // Only the last path segment is reported: input docs/a.txt gives
                            // a.txt.
                            filename = file.getName();
                        }else {
                            // An empty name shows the alert with whatever text it already holds.
                            alret.setVisibility(View.VISIBLE);
                            return;

                        }
                    }
                }else {
                    if (filename.isEmpty()){
                        alret.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Nothing is created on this path; for example, notes.txt with Text picked
                    // gives notes.txt/text/plain.
                    filename = filename + "/" + mimeType;
                }

                // The listener is optional; the dialog closes either way once a name is accepted.
                if (mCallback != null){
                    mCallback.refresh(filename);
                }
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void initMimeType() {
        OpenWithInfo info = new OpenWithInfo();
        // Each icon comes from Util.getCenterFile given a File named by a sample extension;
        // entries go in spinner order and reach the adapter in one call.
        info.setMimeIcon(Util.getCenterFile(getContext(),new File("1.")));
        info.setMimeName("Empty");
        info.setMimeType("*/*");
        data.add(info);

        OpenWithInfo info1 = new OpenWithInfo();
        info1.setMimeIcon(Util.getCenterFile(getContext(),new File("1.txt")));
        info1.setMimeName("Text");
        info1.setMimeType("text/plain");
        data.add(info1);

        OpenWithInfo info2 = new OpenWithInfo();
        info2.setMimeIcon(Util.getCenterFile(getContext(),new File("1.doc")));
        info2.setMimeName("Microsoft Word");
        info2.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        data.add(info2);

        OpenWithInfo info3 = new OpenWithInfo();
        info3.setMimeIcon(Util.getCenterFile(getContext(),new File("1.xls")));
        info3.setMimeName("Microsoft Excel");
        info3.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        data.add(info3);

        OpenWithInfo info4 = new OpenWithInfo();
        info4.setMimeIcon(Util.getCenterFile(getContext(),new File("1.ppt")));
        info4.setMimeName("Microsoft PowerPoint");
        info4.setMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        data.add(info4);

        spinnerAdapter.setData(data);
    }

    /**
     * Receives the accepted name on confirm; without a listener the dialog still creates the file
     * and closes.
     */
    public void setListener(InputConfirmListener listener) {
        mCallback = listener;
    }
    /**
     * These overrides only delegate to BottomDialog.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }
}
