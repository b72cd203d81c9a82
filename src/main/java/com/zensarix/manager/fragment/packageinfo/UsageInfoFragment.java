/*
 * Shows how much storage one package uses, split into app, data and cache parts, as a circle
 * chart, percentages and sizes. It also offers buttons to launch the package or, with root, clear
 * its data. The package name arrives as a fragment argument and is read in onCreate. onCreateView
 * binds views and listeners; both it and onResume check usage-stats access, switch between the
 * usage layout and a permission notice, and call getSize. getSize fills the shared app, data,
 * cache and total fields: on Android O and later from StorageStatsManager, and before that through
 * a reflective getPackageSizeInfo call whose observer fills the same fields later and posts the
 * view updates.
 */
package com.zensarix.manager.fragment.packageinfo;

import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zensarix.manager.R;
import com.zensarix.manager.dialog.CautionDialog;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.ProgressDialog;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.CircleChart;
import com.zensarix.manager.util.root.RootUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UsageInfoFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the package name that onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";

    private String packageName;

    private TextView usageApplication, usageData, usageCache, usageTotal;
    private TextView textView_appUsage, textView_dataUsage, textView_cacheUsage;
    private TextView textView_gotoSettings;
    private CircleChart chart;
    private LinearLayout layout_usage;
    private RelativeLayout layout_permissionalret;

    /**
     * Byte counts for the package, written by getSize or by the IPackageStats callback and read
     * when the chart and labels are filled; total is the sum of the other three.
     */
    private long app, data, cache;
    private long total;

    private Button run;
    private Button goto_setting;

    private ConfirmDialog confirmDialog;

    public UsageInfoFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is the package whose usage is shown; if the fragment has no arguments, packageName
     * stays null.
     */
    public static UsageInfoFragment newInstance(String param1) {
        UsageInfoFragment fragment = new UsageInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            packageName = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_usageinfo, container, false);

        usageApplication = view.findViewById(R.id.usage_application);
        usageData = view.findViewById(R.id.usage_data);
        usageCache = view.findViewById(R.id.usage_cache);
        usageTotal = view.findViewById(R.id.usage_total);

        chart = view.findViewById(R.id.circleChart);

        layout_permissionalret = view.findViewById(R.id.layout_permissionalret);
        layout_usage = view.findViewById(R.id.layout_usage);

        textView_appUsage = view.findViewById(R.id.textView_appUsage);
        textView_cacheUsage = view.findViewById(R.id.textView_cacheUsage);
        textView_dataUsage = view.findViewById(R.id.textView_dataUsage);

        textView_gotoSettings = view.findViewById(R.id.goto_setting);
        goto_setting = view.findViewById(R.id.run_settings_detail);

        // Opens the system usage-access settings screen; onResume checks the permission again when
        // the user comes back.
        textView_gotoSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });
        run = view.findViewById(R.id.app_run);

        AppOpsManager aom = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; any other mode, including the default mode, shows
        // the permission notice instead of the usage layout.
        int mode = aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getContext().getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        if (granted) {
            layout_usage.setVisibility(View.VISIBLE);
            layout_permissionalret.setVisibility(View.GONE);
        } else {
            layout_usage.setVisibility(View.GONE);
            layout_permissionalret.setVisibility(View.VISIBLE);
        }
        // getSize runs whether or not access was granted; when its query fails, the exception is
        // swallowed and the views keep their current text.
        getSize();
        goto_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            // OnClick 클릭시 RootDialog를 띄운다.
            public void onClick(View v) {
                confirmDialog = new ConfirmDialog(getContext(), R.string.root_access_title, R.string.root_access_content);
                confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        // Root is checked only after the user accepts the first dialog. With root,
                        // a second dialog confirms the clear; without it, a caution dialog is
                        // shown.
                        if (RootUtil.rootAccess()) {
                            final ConfirmDialog tempDialog = new ConfirmDialog(getContext(), R.string.data_clear_title, R.string.clearwarn);
                            tempDialog.setDialogLisitener(new ConfirmDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    Intent i = new Intent(getContext(), ProgressDialog.class);
                                    i.putExtra("action", 5);
                                    i.putExtra("pkgName", packageName);
                                    i.putExtra("titleId", R.string.cleardata_title);
                                    startActivity(i);
                                    tempDialog.dismiss();
                                }
                                @Override
                                public void onNegativeClick() {
                                    tempDialog.dismiss();
                                }
                            });
                            tempDialog.show();
                        } else {
                            new CautionDialog(getContext(), R.string.caution_root_title, R.string.caution_root_content).show();
                        }
                        // The outer dialog closes in both branches after any follow-up dialog has
                        // been shown, so the follow-up stays on screen by itself.
                        confirmDialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });
        run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage gives null for a package with no launchable activity,
                // and that case shows a toast instead of starting anything.
                Intent i = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                if (i != null) startActivity(i);
                else
                    Toast.makeText(getContext(), R.string.cannotrun, Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppOpsManager aom = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
        int mode = aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getContext().getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        if (granted) {
            layout_usage.setVisibility(View.VISIBLE);
            layout_permissionalret.setVisibility(View.GONE);
        } else {
            layout_usage.setVisibility(View.GONE);
            layout_permissionalret.setVisibility(View.VISIBLE);
        }
        getSize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the first confirmation dialog is kept in a field, so it is the one dismissed here;
        // the nested dialogs are local to their listeners.
        if (confirmDialog != null) confirmDialog.dismiss();
    }

    /**
     * Returns number as a percentage of total with two decimals; for example, 40 of 52 gives
     * 76.92%. String.format uses the default locale, so the separator may be a comma. A total of
     * 0, which means all parts are 0, yields NaN%.
     */
    private String getPercent(long number, long total) {
        double per = ((double) number / total) * 100;
        return String.format("%.2f", per) + "%";
    }

    // get Package Properties
    private void getSize() {
        // StorageStatsManager is available from Android O; older releases fall back to the hidden
        // getPackageSizeInfo method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) getContext().getSystemService(Context.STORAGE_STATS_SERVICE);
            try {
                // The package's ApplicationInfo supplies the storage volume and uid for the query,
                // so stats are looked up per uid rather than per package name. An unknown package
                // or a failed query lands in the empty catch, leaving fields and views unchanged.
                ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(packageName, 0);
                StorageStats storageStats = storageStatsManager.queryStatsForUid(applicationInfo.storageUuid, applicationInfo.uid);

                app = storageStats.getAppBytes();
                // getDataBytes includes the cache; it is taken out so the three parts do not overlap.
                data = storageStats.getDataBytes() - storageStats.getCacheBytes();
                cache = storageStats.getCacheBytes();

                // e.g. app 40 MB, data 10 MB (without the cache) and cache 2 MB give 52 MB; the
                // chart's maximum is this sum, so the three values are measured against it.
                total = app + data + cache;
                chart.setAppValue(app);
                chart.setDataValue(data);
                chart.setCacheValue(cache);
                chart.setMaxValue(total);

                textView_appUsage.setText(getPercent(app, total));
                textView_dataUsage.setText(getPercent(data, total));
                textView_cacheUsage.setText(getPercent(cache, total));

                usageApplication.setText(Util.getFileSize(app));
                usageCache.setText(Util.getFileSize(cache));
                usageData.setText(Util.getFileSize(data));
                usageTotal.setText(Util.getFileSize(total));
            } catch (Exception e) {

            }
        } else {
            PackageManager pm = getContext().getPackageManager();
            Class<?>[] types = new Class[2];
            types[0] = String.class;
            types[1] = IPackageStatsObserver.class;
            try {
                // getPackageSizeInfo(String, IPackageStatsObserver) is looked up on the runtime
                // PackageManager class because it is not public API. If the lookup fails, the
                // exception is printed and nothing is shown.
                Method method = pm.getClass().getMethod("getPackageSizeInfo", types);

                // The call returns before the sizes are known; the result arrives later in
                // IPackageStats.onGetStatsCompleted, so code after this line cannot read the new
                // values.
                method.invoke(pm, new Object[]{ packageName, new IPackageStats() });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    // Get Chart Data
    private class IPackageStats extends IPackageStatsObserver.Stub {
        /**
         * Receives the asynchronous result of getPackageSizeInfo on a binder thread and fills the
         * same fields and views as the O branch, with codeSize as the app part. The views are
         * filled on the main thread.
         */
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            app = pStats.codeSize;
            data = pStats.dataSize;
            cache = pStats.cacheSize;

            total = app + data + cache;
            // The runnable reads app, data, cache and total when it runs, not when it is posted.
            chart.post(new Runnable() {
                @Override
                public void run() {
                    chart.setAppValue(app);
                    chart.setDataValue(data);
                    chart.setCacheValue(cache);
                    chart.setMaxValue(total);

                    textView_appUsage.setText(getPercent(app, total));
                    textView_dataUsage.setText(getPercent(data, total));
                    textView_cacheUsage.setText(getPercent(cache, total));

                    usageApplication.setText(Util.getFileSize(app));
                    usageCache.setText(Util.getFileSize(cache));
                    usageData.setText(Util.getFileSize(data));
                    usageTotal.setText(Util.getFileSize(total));
                }
            });
        }
    }

}
