/*
 * Shows a bottom dialog that lets the user pick a content type for the file named by the "path"
 * extra, and then an app to open it with. initMimeType fills the spinner with a fixed list of nine
 * types. onCreate guesses a default type from the file and selects the matching spinner entry.
 * Each spinner selection calls getApps, which asks the package manager for ACTION_VIEW handlers
 * and puts this app's own viewers first. The user marks one app in the grid, and confirm starts
 * that app and closes the dialog; appData and mAdapter are rebuilt on every selection and read by
 * the click listeners.
 */
package com.zensarix.manager.dialog;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.ListInfo;
import com.zensarix.manager.abstraction.OpenWithInfo;
import com.zensarix.manager.activity.ImageViewerActivity;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.activity.TextViewerActivity;
import com.zensarix.manager.adapter.RecyclerView.OpenWithAdapter;
import com.zensarix.manager.adapter.Spinner.OpenWithSpinnerAdapter;
import com.zensarix.manager.listener.RecyclerItemClickListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.MaxHeightRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BottomActivity, so it runs as its own activity with a bottom-sheet look; every way out
 * (confirm with a selection, cancel, back) ends in finish().
 */
public class OpenWithDialog extends BottomActivity implements View.OnClickListener {

    private OpenWithAdapter mAdapter;
    private OpenWithSpinnerAdapter spinnerAdapter;
    private Spinner mSpinner;
    private MaxHeightRecyclerView mRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Button mConfirm, mCancel;
    private TextView textView_notice, textView_openPlaystore;
    private RelativeLayout layout_findPlaystore;
    /**
     * path comes from the launching intent, mimeType is the type of the current spinner entry, and
     * defaultMime is the type guessed from the file at creation.
     */
    private String path, mimeType, defaultMime;
    /**
     * Spinner entries in display order; a spinner position is used directly as an index into this
     * list.
     */
    private ArrayList<OpenWithInfo> data;
    /**
     * Apps shown in the grid for the current type; stays null until the first getApps call, and
     * the click listener keeps at most one entry selected.
     */
    private ArrayList<ListInfo> appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_openwith);
        onBottomDraw();

        // The extra must be present, since new File(path) below throws on a null path.
        path = getIntent().getStringExtra("path");
        data = new ArrayList<>();

        mSpinner = findViewById(R.id.spinner_openwith);
        mRecyclerView = findViewById(R.id.recyclerView_openwith);
        mConfirm = findViewById(R.id.confirm);
        mCancel = findViewById(R.id.cancel);
        layout_findPlaystore = findViewById(R.id.layout_findPlaystore);
        textView_notice = findViewById(R.id.textView_notice);
        textView_openPlaystore = findViewById(R.id.textView_openPlaytore);

        textView_notice.setText(String.format(getString(R.string.openWithHelper), new File(path).getName()));
        mConfirm.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // The adapter starts empty; initMimeType later hands it the same list as data so that
        // positions line up.
        spinnerAdapter = new OpenWithSpinnerAdapter(this, new ArrayList<OpenWithInfo>());
        mSpinner.setAdapter(spinnerAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads the app grid each time the user picks another type.
                mimeType = data.get(position).getMimeType();
                getApps(mimeType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clears every flag first so that a tap moves the single selection instead of
                // adding to it.
                for (int i = 0; i < appData.size(); i++) {
                    appData.get(i).setSelected(false);
                }
                appData.get(position).setSelected(true);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));

        // Must run before any setSelection call, because selection indexes into the populated
        // adapter and data.
        initMimeType();
        defaultMime = Util.getFileMimeType(path);
        String extension = Util.getFileExtension(path);
        if (extension.equals("log")) {
            defaultMime = "text/*";
        } else if (extension.equals("ini")) {
            defaultMime = "text/*";
        } else if (extension.equals("prop")) {
            defaultMime = "text/*";
        } else if (extension.equals("xlsx")) {
            defaultMime = "application/vnd.ms-excel";
        } else if (extension.equals("docx")) {
            defaultMime = "application/msword";
        } else if (extension.equals("pptx")) {
            defaultMime = "application/vnd.ms-powerpoint";
        }
        mSpinner.setSelection(4);

        if (defaultMime != null) {
            String mimeType = defaultMime.contains("*") ?
                    defaultMime.substring(0, defaultMime.indexOf("/")) : defaultMime;

            for (int i = 0; i < data.size(); i++) {
                String compareOption = !data.get(i).getMimeType().contains("application/") ?
                        data.get(i).getMimeType().substring(0, data.get(i).getMimeType().indexOf("/")) :
                        data.get(i).getMimeType();

                // The first match wins, so the list order settles ties.
                if (mimeType.startsWith(compareOption)) {
                    mSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View p1) {
        if (p1 == mConfirm) {
            ListInfo mInfo = null;
            // Scans the whole list; if more than one entry were flagged, the last one would be
            // used.
            for (int i = 0; i < appData.size(); i++) {
                if (appData.get(i).isSelected()) {
                    mInfo = appData.get(i);
                }
            }

            if (mInfo == null) {
                Util.showToast(this, getString(R.string.notselectitem));
            } else {
                try {
                    Uri fileUri = Util.getUri(this, path);
                    // This app's own viewers are recognised by their label, since getApps gives
                    // them no package or class name. The text viewer gets the raw path, while the
                    // others get the content URI.
                    if (mInfo.getAppName().equals(getString(R.string.neuronTextEditor))) {
                        Intent intent = new Intent(this, TextViewerActivity.class);
                        intent.putExtra("filePath", path);
                        startActivity(intent);
                    } else if (mInfo.getAppName().equals(getString(R.string.neuronImageViewer))) {
                        Intent intent = new Intent(this, ImageViewerActivity.class);
                        intent.setData(fileUri);
                        startActivity(intent);
                    } else if (mInfo.getAppName().equals(getString(R.string.neuronMusicPlayer))) {
                        Intent intent = new Intent(this, MusicDialog.class);
                        intent.setData(fileUri);
                        startActivity(intent);
                    } else {
                        // getApps stores the resolved activity's class name in installPath, so
                        // this builds an explicit intent for exactly that activity.
                        ComponentName cn = new ComponentName(mInfo.getPkgName(), mInfo.getInstallPath());
                        Intent intent = new Intent();
                        intent.setComponent(cn);
                        intent.setData(fileUri);
                        intent.setAction(Intent.ACTION_VIEW);
                        // Lets the receiving app read the URI; without the flag, another app may
                        // be refused access to the file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                finish();
            }
        } else if (p1 == mCancel) {
            finish();
        }
    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list holds the built-in entries for the type first, followed by one entry per resolved
     * activity. It then rebuilds the grid, or shows the store link when the list is empty.
     */
    private void getApps(String mimeType) {
        Uri mUri = Util.getUri(this, path);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        mIntent.setDataAndType(mUri, mimeType);
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appInfoList = pm.queryIntentActivities(mIntent, 0);

        // The same list object is cleared and reused rather than replaced.
        if (appData == null) {
            appData = new ArrayList<>();
        } else {
            appData.clear();
        }

        ListInfo info = new ListInfo();
        Drawable icon = getDrawable(R.drawable.app_logo_round);
        if (mimeType.startsWith("image/")) {
            info.setAppName(getString(R.string.neuronImageViewer));
            info.setIcon(icon);
            appData.add(info);
        } else if (mimeType.startsWith("text/")) {
            info.setAppName(getString(R.string.neuronTextEditor));
            info.setIcon(icon);
            appData.add(info);
        } else if (mimeType.startsWith("audio/")) {
            info.setAppName(getString(R.string.neuronMusicPlayer));
            info.setIcon(icon);
            appData.add(info);
        } else if (mimeType.startsWith("*/")) {
            info.setAppName(getString(R.string.neuronImageViewer));
            info.setIcon(icon);
            appData.add(info);

            ListInfo info1 = new ListInfo();
            info1.setAppName(getString(R.string.neuronTextEditor));
            info1.setIcon(icon);
            appData.add(info1);

            ListInfo info2 = new ListInfo();
            info2.setAppName(getString(R.string.neuronMusicPlayer));
            info2.setIcon(icon);
            appData.add(info2);
        }

        // Each resolved activity becomes an entry carrying its label, its app icon, its package
        // name and its activity class name.
        for (int i = 0; i < appInfoList.size(); i++) {
            ListInfo data = new ListInfo();
            data.setAppName(appInfoList.get(i).loadLabel(pm).toString());
            data.setIcon(appInfoList.get(i).activityInfo.applicationInfo.loadIcon(pm));
            data.setPkgName(appInfoList.get(i).activityInfo.applicationInfo.packageName);
            data.setInstallPath(appInfoList.get(i).activityInfo.name);

            appData.add(data);
        }

        // The span count comes from the grid's current width, which the configuration handler
        // recomputes after a new layout pass.
        layoutManager = new GridLayoutManager(this, Util.calculateSpanCount(this, mRecyclerView.getWidth(), 90));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        // A new adapter is created on every call, and the click listener uses whichever mAdapter
        // is current.
        mAdapter = new OpenWithAdapter(this, appData);
        mRecyclerView.setAdapter(mAdapter);

        if (appData.isEmpty()) {
            layout_findPlaystore.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);

            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(textView_openPlaystore.getText());
            // Underlines the whole current text of the link view.
            spanBuilder.setSpan(new UnderlineSpan(), 0, textView_openPlaystore.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            textView_openPlaystore.setText(spanBuilder);
            textView_openPlaystore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The store search uses the display name of the selected spinner entry, for
                    // example "PDF" or "Microsoft Word".
                    intent.setData(Uri.parse("https://play.google.com/store/search?q=" + data.get(mSpinner.getSelectedItemPosition()).getMimeName()));
                    intent.setPackage("com.android.vending");
                    startActivity(intent);
                }
            });
        } else {
            layout_findPlaystore.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void initMimeType() {
        OpenWithInfo info1 = new OpenWithInfo();
        info1.setMimeIcon(Util.getCenterFile(this, new File("1.txt")));
        info1.setMimeName(getString(R.string.plainTextTitle));
        info1.setMimeType("text/plain");
        data.add(info1);

        OpenWithInfo info2 = new OpenWithInfo();
        info2.setMimeIcon(Util.getCenterFile(this, new File("1.jpeg")));
        info2.setMimeName(getString(R.string.image_button));
        info2.setMimeType("image/*");
        data.add(info2);

        OpenWithInfo info3 = new OpenWithInfo();
        info3.setMimeIcon(Util.getCenterFile(this, new File("1.mp3")));
        info3.setMimeName(getString(R.string.audio_button));
        info3.setMimeType("audio/*");
        data.add(info3);

        OpenWithInfo info4 = new OpenWithInfo();
        info4.setMimeIcon(Util.getCenterFile(this, new File("1.mp4")));
        info4.setMimeName(getString(R.string.video_button));
        info4.setMimeType("video/*");
        data.add(info4);

        OpenWithInfo info5 = new OpenWithInfo();
        info5.setMimeIcon(Util.getCenterFile(this, null));
        info5.setMimeName("application/*");
        info5.setMimeType("*/*");
        data.add(info5);

        OpenWithInfo info6 = new OpenWithInfo();
        info6.setMimeIcon(Util.getCenterFile(this, new File("1.pdf")));
        info6.setMimeName("PDF");
        info6.setMimeType("application/pdf");
        data.add(info6);

        OpenWithInfo info7 = new OpenWithInfo();
        info7.setMimeIcon(Util.getCenterFile(this, new File("1.doc")));
        info7.setMimeName("Microsoft Word");
        info7.setMimeType("application/msword");
        data.add(info7);

        OpenWithInfo info8 = new OpenWithInfo();
        info8.setMimeIcon(Util.getCenterFile(this, new File("1.xls")));
        info8.setMimeName("Microsoft Excel");
        info8.setMimeType("application/vnd.ms-excel");
        data.add(info8);

        OpenWithInfo info9 = new OpenWithInfo();
        info9.setMimeIcon(Util.getCenterFile(this, new File("1.ppt")));
        info9.setMimeName("Microsoft PowerPoint");
        info9.setMimeType("application/vnd.ms-powerpoint");
        data.add(info9);

        // Gives the spinner the same list instance, keeping spinner positions and data indices in
        // step.
        spinnerAdapter.setData(data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new width is known only after the next layout pass, so the grid is rebuilt from a
        // global layout listener.
        ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rebuilds only when the main screen's layoutOption is 1; otherwise the old span
                // count stays.
                if (MainActivity.layoutOption == 1) {
                    mAdapter = new OpenWithAdapter(OpenWithDialog.this, appData);
                    layoutManager = new GridLayoutManager(OpenWithDialog.this, Util.calculateSpanCount(OpenWithDialog.this, mRecyclerView.getWidth(), 90));
                    layoutManager.setItemPrefetchEnabled(true);
                    mRecyclerView.setLayoutManager(layoutManager);
                    mRecyclerView.setAdapter(mAdapter);
                }
                // The listener removes itself so that it runs once for each configuration change.
                vto.removeOnGlobalLayoutListener(this);
            }
        });
    }
}
