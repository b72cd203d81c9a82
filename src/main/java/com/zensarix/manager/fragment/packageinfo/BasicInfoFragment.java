/*
 * Fills one screen of details about an installed package from a parcelled AppInfo: name, paths,
 * installer, version, target SDK, install and update dates, features and enabled state. onCreate
 * reads the argument, onCreateView binds the views and calls setData, and refreshData replaces the
 * AppInfo and redraws the same views. Depending on the data, the features row or the installer row
 * may be hidden.
 */
package com.zensarix.manager.fragment.packageinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.AppInfo;
import com.zensarix.manager.listener.RefreshListener;
import com.zensarix.manager.util.Util;

public class BasicInfoFragment extends Fragment implements RefreshListener {
    private static final String ARG_PARAM1 = "param1";
    private TextView pkgAppName, pkgName, pkgInstallPath, pkgDataPath, pkgInstaller, pkgVersionCode, pkgVersion, pkgTargetSdk, pkgFirstInstalled, pkgLastUpdateed, pkgType, pkgFeatures, pkgState;
    private LinearLayout layout_features, layout_installer;
    private AppInfo Appinfo;


    /**
     * The framework needs this constructor to recreate the fragment; the AppInfo comes back
     * through the arguments set in newInstance.
     */
    public BasicInfoFragment() {
    }

    public static BasicInfoFragment newInstance(AppInfo param1) {
        BasicInfoFragment fragment = new BasicInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, Appinfo stays null and setData writes nothing.
        if (getArguments() != null) {
            Appinfo = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basicinfo, container, false);
        layout_features = view.findViewById(R.id.layout_features);
        layout_installer = view.findViewById(R.id.layout_installer);
        pkgType = view.findViewById(R.id.pkgType);
        pkgName = view.findViewById(R.id.pkgName);
        pkgAppName = view.findViewById(R.id.pkgAppName);
        pkgInstallPath = view.findViewById(R.id.pkgInstallPath);
        pkgDataPath = view.findViewById(R.id.pkgDataPath);
        pkgVersionCode = view.findViewById(R.id.pkgVersionCode);
        pkgVersion = view.findViewById(R.id.pkgVersion);
        pkgTargetSdk = view.findViewById(R.id.pkgTargetSdk);
        pkgFirstInstalled = view.findViewById(R.id.pkgFirstInstalled);
        pkgLastUpdateed = view.findViewById(R.id.pkgLastUpdateed);
        pkgFeatures = view.findViewById(R.id.pkgFeatures);
        pkgInstaller = view.findViewById(R.id.pkgInstaller);
        pkgState = view.findViewById(R.id.pkgStatus);
        setData();
        return view;
    }

    public void setData() {
        if (Appinfo != null) {
            pkgType.setText(Appinfo.getPackageType());
            pkgAppName.setText(Appinfo.getAppName());
            pkgName.setText(Appinfo.getPackageName());
            pkgInstallPath.setText(Appinfo.getInstallPath());
            pkgDataPath.setText(Appinfo.getDataPath());
            // equals is called on the installer here and later on the status and the package type,
            // so AppInfo must return non-null strings for all three. The exact literal "Unable to
            // Verify" is swapped for its localized text, and any other value is shown as given.
            String installer = Appinfo.getInstaller();
            if (installer.equals("Unable to Verify")) {
                installer = getString(R.string.unabletoverify);
            }
            pkgInstaller.setText(installer);
            pkgVersionCode.setText(Appinfo.getVersionCode());
            pkgVersion.setText(Appinfo.getVersion());
            pkgTargetSdk.setText(Appinfo.getTargetSdk());
            pkgFirstInstalled.setText(Util.getDate(Appinfo.getFirstInstalled()));
            pkgLastUpdateed.setText(Util.getDate(Appinfo.getLastUpdated()));
            pkgFeatures.setText(Appinfo.getFeatures());
            String status = Appinfo.getStatus();
            pkgState.setText(status);
            // Only a status exactly equal to the localized enabled string gets the enable colour;
            // every other value, including an empty one, gets the disable colour.
            if (status.equals(getString(R.string.enabled))) {
                pkgState.setTextColor(getResources().getColor(R.color.enableColor));
            } else {
                pkgState.setTextColor(getResources().getColor(R.color.disableColor));
            }
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the
            // installer row. Nothing here sets either row back to VISIBLE, so once a row is hidden
            // it stays hidden for that view, even if refreshData brings values that would show it.
            if (Appinfo.getFeatures().isEmpty()) {
                layout_features.setVisibility(View.INVISIBLE);
            }
            // The installer row appears only when the package type exactly equals the localized
            // user-package string.
            if (!Appinfo.getPackageType().equals(getString(R.string.userpkg))) {
                layout_installer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshData(AppInfo newData) {
        Appinfo = newData;
        setData();
    }

    @Override
    public void refreshData(String path) {

    }
}
