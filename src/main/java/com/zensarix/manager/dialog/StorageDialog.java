/*
 * Shows a bottom dialog where the user picks internal storage or a mounted SD card, and passes the
 * chosen path to a ConfirmReturn callback. onCreate builds one StorageInformation record per
 * available volume and keeps the records in a list that the click handlers share. Used and total
 * space come from File space queries and are formatted by Util.getFileSize. Tapping a row clears
 * every record's selection and highlight, then marks the record whose name matches the row.
 * Confirm reports the selected path, and cancel reports and dismisses; without a listener from
 * setReturnListener, neither button reaches the caller.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.ConfirmReturn;
import com.zensarix.manager.util.Util;

import java.io.File;
import java.util.ArrayList;

public class StorageDialog extends BottomDialog {

    /**
     * Read once when the dialog is constructed; it becomes the path of the internal record.
     */
    private String root_path = Util.rootPath;
    private String sd_path;
    /**
     * Set by getSdPath; true only when Util.getSdPath returned a non-null path, and it picks
     * between showing capacity and the unmount text.
     */
    private boolean isMount = false;


    private TextView title;
    /**
     * String resource id shown in the title view.
     */
    private int titleId;
    private StorageInformation externalStorage, internalStorage;
    /**
     * Holds the internal record first, then the external one only when a card is mounted; every
     * click handler walks this list.
     */
    private ArrayList<StorageInformation> data;

    private TextView internal_size;
    private TextView external_size;

    private Button confirm, cancel;

    private LinearLayout layout_external, layout_internal;

    /**
     * May stay null; each use checks it first.
     */
    private ConfirmReturn mCallback;

    public StorageDialog(Context context, int titleId) {
        super(context);
        this.titleId = titleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_storage);
        onBottomDraw();

        internal_size = (TextView) findViewById(R.id.internal_size);
        external_size = (TextView) findViewById(R.id.external_size);

        title = (TextView) findViewById(R.id.textView_storage);
        confirm = (Button) findViewById(R.id.confirm);
        cancel = (Button) findViewById(R.id.cancel);

        layout_external = (LinearLayout) findViewById(R.id.layout_external_storage);
        layout_internal = (LinearLayout) findViewById(R.id.layout_internal_storage);


        title.setText(titleId);

        File root = new File(root_path);
        internalStorage = new StorageInformation();
        internalStorage.setName("internal");
        internalStorage.setPath(root_path);
        internalStorage.setLayout(layout_internal);
        internalStorage.setSelected(false);
        // Usage is total minus free bytes before formatting, so a volume of 64 GB with 20 GB free
        // shows 44 GB used.
        internalStorage.setUsage(Util.getFileSize(root.getTotalSpace() - root.getFreeSpace()));
        internalStorage.setMax(Util.getFileSize(root.getTotalSpace()));

        // Runs after layout_external is looked up, because getSdPath stores that view in the
        // external record for highlighting.
        getSdPath();

        data = new ArrayList<>();
        data.add(internalStorage);
        if (externalStorage != null) data.add(externalStorage);

        internal_size.setText(internalStorage.getUsage() + " / " + internalStorage.getMax());
        // isMount is true only when getSdPath created externalStorage, so it is non-null here.
        if (isMount) {
            external_size.setText(externalStorage.getUsage() + " / " + externalStorage.getMax());
        } else {
            external_size.setText(getContext().getString(R.string.unmount));
        }

        // Keeps the selection exclusive: the first loop resets every record to unselected and a
        // white background, and the second selects the record named "internal". The match is by
        // name, so these strings must equal the ones given to setName.
        layout_internal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        data.get(i).setSelected(false);
                        if (data.get(i).getLayout() != null) {
                            data.get(i).getLayout().setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                        }
                    }

                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).getName().equals("internal")) {
                            data.get(i).setSelected(true);
                            if (data.get(i).getLayout() != null) {
                                data.get(i).getLayout().setBackground(getContext().getDrawable(R.drawable.ic_round_gray));
                            }
                        }
                    }
                }
            }
        });


        // When no card is mounted, no record is named "external", so this tap only clears the
        // current selection.
        layout_external.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        data.get(i).setSelected(false);
                        if (data.get(i).getLayout() != null) {
                            data.get(i).getLayout().setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                        }
                    }

                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).getName().equals("external")) {
                            data.get(i).setSelected(true);
                            if (data.get(i).getLayout() != null) {
                                data.get(i).getLayout().setBackground(getContext().getDrawable(R.drawable.ic_round_gray));
                            }
                        }
                    }
                }
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts null so that confirming with nothing selected shows the error toast; if
                // several records were selected, the last one in the list would win. Confirm does
                // not dismiss the dialog.
                String select_path = null;
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).isSelected()) {
                        select_path = data.get(i).getPath();
                    }
                }
                if (select_path != null) {
                    if (mCallback != null) {
                        mCallback.onConfirm(select_path);
                    }
                } else {
                    Util.showToast(getContext(), getContext().getString(R.string.select_error_storage));
                }
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
                // Dismisses whether or not a callback is set.
                dismiss();
            }
        });
    }

    /**
     * Left empty, so the back key does not close this dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * One record per volume. Usage and max are kept as formatted strings for display, and layout
     * ties the record to its row so the handlers can highlight it.
     */
    private class StorageInformation {
        private boolean isSelected;
        private String name;
        private String path;
        private String usage;
        private String max;
        private LinearLayout layout;

        public LinearLayout getLayout() {
            return layout;
        }

        public void setLayout(LinearLayout layout) {
            this.layout = layout;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getUsage() {
            return usage;
        }

        public void setUsage(String usage) {
            this.usage = usage;
        }

        public String getMax() {
            return max;
        }

        public void setMax(String max) {
            this.max = max;
        }
    }


    /**
     * Creates externalStorage and sets isMount from Util.getSdPath, computing max and usage with
     * the same space formula as the internal record. It reads layout_external, so it needs the
     * views from onCreate. A later call replaces externalStorage but leaves the record already in
     * data.
     */
    public void getSdPath() {
        sd_path = Util.getSdPath();
        if (sd_path != null) {
            externalStorage = new StorageInformation();
            externalStorage.setName("external");
            externalStorage.setPath(sd_path);
            externalStorage.setLayout(layout_external);
            externalStorage.setSelected(false);
            File sd = new File(sd_path);
            externalStorage.setMax(Util.getFileSize(sd.getTotalSpace()));
            externalStorage.setUsage(Util.getFileSize(sd.getTotalSpace() - sd.getFreeSpace()));
            isMount = true;
        } else {
            isMount = false;
        }
    }

    /**
     * Only the latest listener is kept, and it is read when a button is tapped, so it can be set
     * before or after the dialog is shown.
     */
    public void setReturnListener(ConfirmReturn callback) {
        this.mCallback = callback;
    }

}
