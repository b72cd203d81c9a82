/*
 * Collects the settings for a new archive and hands them to ArchiveTaskDialog. onCreate reads the
 * source folder ("path") and the selected entries ("data") from the starting intent, fills in a
 * default name and wires the controls. The type spinner swaps the name's extension and shows the
 * compression level only for position 0. The location row opens PathSelectActivity, and
 * onActivityResult stores the chosen destination. Confirm refuses a name already present in the
 * destination, then starts ArchiveTaskDialog with every value as an extra and closes this screen.
 */
package com.zensarix.manager.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.activity.PathSelectActivity;
import com.zensarix.manager.util.Util;

import java.io.File;
import java.util.ArrayList;

public class ArchiveDialog extends BottomActivity implements View.OnClickListener {

    private EditText editText_archive;
    private Spinner archiveSpinner;
    private LinearLayout layout_compLevel;
    private RelativeLayout layout_location;
    private SeekBar seekBar_compLevel;
    private TextView btn_confirm, btn_cancel, textView_compLevel, textView_path;

    /**
     * Filled only at confirm time, from the name field.
     */
    private String ARCHIVE_NAME;
    /**
     * Destination folder. It starts as currentPath and changes only when PathSelectActivity
     * returns an accepted path.
     */
    private String ARCHIVE_PATH;
    /**
     * Range 0 to 9, matching the seek bar max. Choosing position 0 restores the default 8, while
     * the other types keep the last value, which confirm still sends.
     */
    private int COMPRESSION_LEVEL = 8;
    /**
     * Spinner position 0 to 5, whose branches append .zip, .tar, .tar.gz, .tar.bz2, .tar.xz and
     * .7z in that order. It is sent as archiveType.
     */
    private int ARCHIVE_TYPE = 0;

    private ArrayList<String> targetList;
    private String currentPath;
    /**
     * Base name without extension, kept across type changes so each switch replaces only the
     * suffix. It is null until the first spinner selection.
     */
    private String temp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_archive);
        onBottomDraw();

        Intent intent = getIntent();
        if (intent != null) {
            currentPath = intent.getStringExtra("path");
            targetList = intent.getStringArrayListExtra("data");
        }

        btn_confirm = findViewById(R.id.confirm);
        btn_cancel = findViewById(R.id.cancel);
        archiveSpinner = findViewById(R.id.spinner_archiveType);
        layout_compLevel = findViewById(R.id.layout_compressionLevel);
        textView_compLevel = findViewById(R.id.textView_compressionLevel);
        seekBar_compLevel = findViewById(R.id.seekBar_compressionLevel);
        layout_location = findViewById(R.id.layout_location);
        editText_archive = findViewById(R.id.editText_archive);
        textView_path = findViewById(R.id.textView_path);

        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        layout_location.setOnClickListener(this);

        ARCHIVE_PATH = currentPath;
        // Shows the destination with the internal-storage prefix replaced by a label. The SD check
        // below runs afterwards and, when it matches, overwrites this text; if neither matches,
        // the layout's own text stays.
        if (ARCHIVE_PATH.contains(Util.rootPath)) {
            textView_path.setText(ARCHIVE_PATH.replace(Util.rootPath, getString(R.string.internal_storage)));
        }

        if (Util.isSdPath(ARCHIVE_PATH)) {
            textView_path.setText(ARCHIVE_PATH.replace(Util.getSdPath(), getString(R.string.external_storage)));
        }

        // One selected entry gives a default name from Util.getFileNmae on that entry's name, and
        // several entries give "Archive". The spinner listener then appends the extension.
        if (targetList.size() == 1) {
            File file = new File(targetList.get(0));
            editText_archive.setText(Util.getFileNmae(file.getName()));
        } else {
            editText_archive.setText("Archive");
        }

        // Levels 0 to 9, starting at the default 8.
        seekBar_compLevel.setMax(9);
        seekBar_compLevel.setProgress(COMPRESSION_LEVEL);
        seekBar_compLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is true only for user drags. The spinner's own setProgress calls are ignored
                // here, which is why that branch sets textView_compLevel itself.
                if (b) {
                    COMPRESSION_LEVEL = i;
                    textView_compLevel.setText(Integer.toString(COMPRESSION_LEVEL));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        archiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every type except position 0 hides the compression level row.
                if (position != 0) {
                    layout_compLevel.setVisibility(View.GONE);
                }

                if (position == 0) {
                    ARCHIVE_TYPE = 0;
                    // Choosing zip again resets the level to 8, discarding any level set earlier.
                    COMPRESSION_LEVEL = 8;
                    seekBar_compLevel.setProgress(COMPRESSION_LEVEL);
                    textView_compLevel.setText(Integer.toString(COMPRESSION_LEVEL));
                    layout_compLevel.setVisibility(View.VISIBLE);
                    // The first call takes the whole field text as the base, for example "photos".
                    if (temp == null) {
                        temp = editText_archive.getText().toString();
                    } else {
                        String t = null;
                        // Later calls strip the current extension: the text is cut at the first
                        // ".tar." if present, else at the last ".". For example, "my.backup.zip"
                        // gives "my.backup", and text with no dot is kept whole.
                        if (editText_archive.getText().toString().contains(".tar.")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().indexOf(".tar."));
                        } else if (editText_archive.getText().toString().contains(".")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().lastIndexOf("."));
                        }

                        if (t != null) {
                            if (!temp.equals(t)) {
                                temp = t;
                            }
                        } else {
                            temp = editText_archive.getText().toString();
                        }
                    }

                    // Example: base "photos" gives "photos.zip", and selection 6 puts the cursor
                    // just before ".zip" so typing edits only the base.
                    editText_archive.setText(temp + ".zip");
                    editText_archive.setSelection(temp.length());
                } else if (position == 1) {
                    ARCHIVE_TYPE = 1;
                    if (temp == null) {
                        temp = editText_archive.getText().toString();
                    } else {
                        String t = null;
                        // "photos.tar" has no ".tar.", so it falls to the last-dot branch and
                        // still yields "photos".
                        if (editText_archive.getText().toString().contains(".tar.")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().indexOf(".tar."));
                        } else if (editText_archive.getText().toString().contains(".")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().lastIndexOf("."));
                        }

                        if (t != null) {
                            if (!temp.equals(t)) {
                                temp = t;
                            }
                        } else {
                            temp = editText_archive.getText().toString();
                        }
                    }

                    editText_archive.setText(temp + ".tar");
                    editText_archive.setSelection(temp.length());
                } else if (position == 2) {
                    ARCHIVE_TYPE = 2;
                    if (temp == null) {
                        temp = editText_archive.getText().toString();
                    } else {
                        String t = null;
                        // "photos.tar.gz" is cut at its first ".tar.", giving "photos" rather than
                        // "photos.tar".
                        if (editText_archive.getText().toString().contains(".tar.")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().indexOf(".tar."));
                        } else if (editText_archive.getText().toString().contains(".")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().lastIndexOf("."));
                        }

                        if (t != null) {
                            if (!temp.equals(t)) {
                                temp = t;
                            }
                        } else {
                            temp = editText_archive.getText().toString();
                        }
                    }

                    editText_archive.setText(temp + ".tar.gz");
                    editText_archive.setSelection(temp.length());
                } else if (position == 3) {
                    ARCHIVE_TYPE = 3;
                    if (temp == null) {
                        temp = editText_archive.getText().toString();
                    } else {
                        String t = null;
                        if (editText_archive.getText().toString().contains(".tar.")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().indexOf(".tar."));
                        } else if (editText_archive.getText().toString().contains(".")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().lastIndexOf("."));
                        }

                        if (t != null) {
                            if (!temp.equals(t)) {
                                temp = t;
                            }
                        } else {
                            temp = editText_archive.getText().toString();
                        }
                    }
                    // Example: base "photos" becomes "photos.tar.bz2" with the cursor at 6.
                    editText_archive.setText(temp + ".tar.bz2");
                    editText_archive.setSelection(temp.length());
                } else if (position == 4) {
                    ARCHIVE_TYPE = 4;
                    if (temp == null) {
                        temp = editText_archive.getText().toString();
                    } else {
                        String t = null;
                        if (editText_archive.getText().toString().contains(".tar.")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().indexOf(".tar."));
                        } else if (editText_archive.getText().toString().contains(".")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().lastIndexOf("."));
                        }

                        if (t != null) {
                            if (!temp.equals(t)) {
                                temp = t;
                            }
                        } else {
                            temp = editText_archive.getText().toString();
                        }
                    }

                    // Same stripping as the other branches, so switching from "photos.7z" gives
                    // "photos.tar.xz".
                    editText_archive.setText(temp + ".tar.xz");
                    editText_archive.setSelection(temp.length());
                } else if (position == 5) {
                    ARCHIVE_TYPE = 5;
                    if (temp == null) {
                        temp = editText_archive.getText().toString();
                    } else {
                        String t = null;
                        if (editText_archive.getText().toString().contains(".tar.")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().indexOf(".tar."));
                        } else if (editText_archive.getText().toString().contains(".")) {
                            t = editText_archive.getText().toString().substring(0,
                                    editText_archive.getText().toString().lastIndexOf("."));
                        }

                        if (t != null) {
                            if (!temp.equals(t)) {
                                temp = t;
                            }
                        } else {
                            temp = editText_archive.getText().toString();
                        }
                    }
                    // Switching from "photos.tar.xz" cuts at ".tar." and gives "photos.7z".
                    editText_archive.setText(temp + ".7z");
                    editText_archive.setSelection(temp.length());
                }

                // If the composed name already exists as a file in the destination folder, it is
                // replaced by Util.getValidateFileName, starting from counter 1. An existing
                // directory of that name is left as it is, and confirm then rejects it.
                if (existInFolder(ARCHIVE_PATH, editText_archive.getText().toString())) {
                    // existInFolder also returns true when the folder cannot be listed. isFile is
                    // then false, so the name stays unchanged.
                    File temp_file = new File(ARCHIVE_PATH + File.separator + editText_archive.getText().toString());
                    if (temp_file.isFile()) {
                        String new_name = Util.getValidateFileName(temp_file.getName(),
                                Util.getFileNmae(temp_file.getName()), Util.getFileExtension(temp_file), new File(ARCHIVE_PATH), 1);
                        editText_archive.setText(new_name);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.confirm:
                // The clash check lists ARCHIVE_PATH, the folder the archive is written to. It also
                // refuses when that folder cannot be listed.
                if (existInFolder(ARCHIVE_PATH, editText_archive.getText().toString())) {
                    Util.showToast(this, getString(R.string.existfolder));
                    return;
                }

                // The name is sent exactly as typed, including the extension the spinner appended.
                ARCHIVE_NAME = editText_archive.getText().toString();
                intent = new Intent(this, ArchiveTaskDialog.class);
                intent.putExtra("action", 1);
                intent.putExtra("archiveName", ARCHIVE_NAME);
                intent.putExtra("archivePath", ARCHIVE_PATH);
                intent.putExtra("data", targetList);
                // The type is the spinner position, 0 to 5.
                intent.putExtra("archiveType", ARCHIVE_TYPE);
                // Sent for every type. For non-zip types it is whatever value the level last had.
                intent.putExtra("compressionLevel", COMPRESSION_LEVEL);
                // The source folder is sent separately from archivePath, which may differ after a
                // location change.
                intent.putExtra("path", currentPath);
                startActivity(intent);
                // Closing here means Back from the task screen does not return to this form.
                finish();
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.layout_location:
                intent = new Intent(this, PathSelectActivity.class);
                intent.putExtra("action", PathSelectActivity.ARCHIVE_GET_PATH);
                // The picker always opens at the source folder, even after another destination was
                // chosen.
                intent.putExtra("defaultPath", currentPath);
                // Request code 1000 is the one case handled in onActivityResult.
                startActivityForResult(intent, 1000);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker leaves the destination and its label unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    String path = data.getStringExtra("path");

                    // A destination that exactly equals one of the entries being archived is
                    // refused with a toast, and the previous destination is kept.
                    for (int i = 0; i < targetList.size(); i++) {
                        if (targetList.get(i).equals(path)) {
                            Util.showToast(this, getString(R.string.canNotAllow));
                            return;
                        }
                    }

                    // A result without a "path" extra changes nothing.
                    if (path != null) {
                        ARCHIVE_PATH = path;
                        String text = null;
                        if (ARCHIVE_PATH != null) {
                            // Unlike onCreate, only one label applies: the root prefix wins, and a
                            // path matching neither rule updates ARCHIVE_PATH but leaves the old
                            // label shown.
                            if (ARCHIVE_PATH.contains(Util.rootPath)) {
                                text = ARCHIVE_PATH.replace(Util.rootPath, getString(R.string.internal_storage));
                            } else if (Util.isSdPath(ARCHIVE_PATH)) {
                                text = ARCHIVE_PATH.replace(Util.getSdPath(), getString(R.string.external_storage));
                            }

                            if (text != null) {
                                textView_path.setText(text);
                            }
                        }
                    }
                    // The name is not rechecked against the new folder here; the confirm handler's
                    // existInFolder check covers it.
                    break;
            }
        }
    }

    /**
     * Returns true when any entry in the folder has exactly this name (case-sensitive). An empty
     * folder gives false.
     */
    private Boolean existInFolder(String path, String name) {
        File folder = new File(path);
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].getName().equals(name)) {
                    return true;
                }
            }
            return false;
        } else {
            // listFiles returns null when the path is not a listable directory. That counts as a
            // clash, so confirm refuses to proceed.
            return true;
        }
    }
}
