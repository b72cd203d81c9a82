/*
 * Shows the storage location, absolute path, last-modified date, size and MIME type of the file or
 * directory whose path arrives through newInstance. onCreate reads the path, and onCreateView
 * binds the views and fills them once.
 */
package com.zensarix.manager.fragment.apkinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zensarix.manager.R;
import com.zensarix.manager.util.Util;

import java.io.File;

public class FileDetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private TextView textView_path, textView_location, textView_lastModified, textView_size, textView_mediaType;
    private String filePath;

    public static FileDetailFragment newInstance(String param1) {
        FileDetailFragment fragment = new FileDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filePath = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail, container, false);
        textView_path = root.findViewById(R.id.textview_path);
        textView_location = root.findViewById(R.id.textview_location);
        textView_lastModified = root.findViewById(R.id.textview_lastmodified);
        textView_size = root.findViewById(R.id.textview_size);
        textView_mediaType = root.findViewById(R.id.textview_mediaType);
        setData();
        return root;
    }

    private void setData() {
        // filePath must be non-null here, since new File throws NullPointerException on null. A
        // path that does not exist leaves every view at its default.
        File file = new File(filePath);
        if (file.exists()) {
            // This is a substring test, so any path containing Util.rootPath anywhere, not only as
            // its prefix, is labelled internal storage.
            if (file.getPath().contains(Util.rootPath)) {
                textView_location.setText(getString(R.string.internal_storage));
            } else {
                textView_location.setText(getString(R.string.external_storage));
            }
            textView_path.setText(file.getAbsolutePath());
            // File.lastModified gives epoch milliseconds, or 0 when it cannot be read, and
            // Util.getDate then formats that value.
            textView_lastModified.setText(Util.getDate(file.lastModified()));
            // Directories have no meaningful length, so for them the size view keeps its layout
            // text.
            if (file.isFile()) {
                textView_size.setText(Util.getFileSize(file.length()));
            }
            textView_mediaType.setText(Util.getFileMimeType(file));
        }
    }
}
