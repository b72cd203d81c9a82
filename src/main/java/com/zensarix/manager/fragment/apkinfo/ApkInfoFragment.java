/*
 * Shows the details of an APK passed in as a parcelled AppInfo. When a package with the same name
 * is already installed, it also shows a second section with the installed copy's paths, target SDK
 * and version. onCreate reads the argument, onCreateView binds the views and calls setData, and
 * refreshData can later swap in installed-package info and redraw. The installed-package info
 * lives in a field that setData, the details button listener and refreshData all share.
 */
package com.zensarix.manager.fragment.apkinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.activity.PkgInfoActivity;
import com.zensarix.manager.listener.RefreshListener;
import com.zensarix.manager.util.Util;

public class ApkInfoFragment extends Fragment implements RefreshListener {
    private static final String ARG_DATA = "param1";
    private TextView apkName, apkPkgName, apkVersionCode, apkVersion, pkgDataPath, pkgInstalledPath, pkgTargetSdk, pkgVersion, apkMinSdk, apkTargetSdk;
    private LinearLayout layout_installed;
    private AppInfo data;
    private Button more;
    private AppInfo installedInfo;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, which is
     * why the AppInfo arrives through newInstance instead.
     */
    public ApkInfoFragment() {
    }

    /**
     * Puts the AppInfo in the arguments Bundle rather than a field, because the arguments survive
     * fragment recreation.
     */
    public static ApkInfoFragment newInstance(AppInfo param1) {
        ApkInfoFragment fragment = new ApkInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATA, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, data stays null and setData leaves every view at its layout default.
        if (getArguments() != null) {
            data = getArguments().getParcelable(ARG_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_apkinfo, container, false);
        apkName = root.findViewById(R.id.apkAppName);
        apkPkgName = root.findViewById(R.id.apkPkgName);
        apkVersionCode = root.findViewById(R.id.apkVersionCode);
        apkVersion = root.findViewById(R.id.apkVersion);
        apkMinSdk = root.findViewById(R.id.apkMinSdk);
        apkTargetSdk = root.findViewById(R.id.apkTargetSdk);
        layout_installed = root.findViewById(R.id.layout_installed);
        LinearLayout layout_main = root.findViewById(R.id.layout_main_apkinfo);
        pkgDataPath = root.findViewById(R.id.pkgDataPath);
        pkgInstalledPath = root.findViewById(R.id.pkgInstallPath);
        pkgTargetSdk = root.findViewById(R.id.pkgTargetSdk);
        pkgVersion = root.findViewById(R.id.pkgVersion);
        more = root.findViewById(R.id.more);
        // Clears any installed info from an earlier view, so each newly created view repeats the
        // installed-package lookup.
        installedInfo = null;
        setData();
        return root;
    }

    private void setData() {
        if (data != null) {
            apkName.setText(data.getAppName());
            apkPkgName.setText(data.getPackageName());
            apkVersion.setText(data.getVersion());
            apkVersionCode.setText(data.getVersionCode());
            // A null minimum SDK shows the localized unable-to-verify text instead of being passed
            // to setText.
            if (data.getMinSdk() != null) {
                apkMinSdk.setText(data.getMinSdk());
            } else {
                apkMinSdk.setText(getString(R.string.unabletoverify));
            }
            apkTargetSdk.setText(data.getTargetSdk());
            // Unless installed info was supplied, looks up an installed package by the APK's
            // package name. Null means none is installed, so the whole installed section is hidden.
            if (installedInfo == null) {
                installedInfo = Util.getPackage(getContext(), data.getPackageName(), false);
            }
            if (installedInfo == null) {
                layout_installed.setVisibility(View.GONE);
            } else {
                layout_installed.setVisibility(View.VISIBLE);
                pkgInstalledPath.setText(installedInfo.getInstallPath());
                pkgDataPath.setText(installedInfo.getDataPath());
                pkgTargetSdk.setText(installedInfo.getTargetSdk());
                pkgVersion.setText(installedInfo.getVersion());
                // The listener reads installedInfo only when clicked, so after refreshData the
                // button opens PkgInfoActivity with the newest value under the "data" extra.
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), PkgInfoActivity.class);
                        intent.putExtra("data", installedInfo);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void refreshData(AppInfo newData) {
        installedInfo = newData;
        setData();
    }

    @Override
    public void refreshData(String path) {

    }
}
