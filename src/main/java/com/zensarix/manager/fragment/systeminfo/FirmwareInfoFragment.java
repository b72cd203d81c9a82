/*
 * Collects firmware and build details into label and value rows and lists them in a RecyclerView
 * with divider lines. getSystemInfo builds the rows once in onCreate, and they are handed to
 * InfoListAdapter when the view is created, so a recreated view shows the same list. Rows taken
 * from Build constants are always added. Build properties read through JniUtil, the Samsung CSC
 * file and the uname output are added only when a value was obtained.
 */
package com.zensarix.manager.fragment.systeminfo;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.Information;
import com.zensarix.manager.adapter.RecyclerView.InfoListAdapter;
import com.zensarix.manager.util.JniUtil;
import com.zensarix.manager.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FirmwareInfoFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private InfoListAdapter adapter;
    private ArrayList<Information> list;

    public FirmwareInfoFragment() {
        // Required empty public constructor
    }

    public static FirmwareInfoFragment newInstance() {
        FirmwareInfoFragment fragment = new FirmwareInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSystemInfo calls getString, which needs the fragment to be attached; by onCreate it
        // is.
        list = getSystemInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        mRecyclerView = view.findViewById(R.id.recycle_info);

        // Item changes do not alter the RecyclerView's own size, so layout can skip measuring it
        // again.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(mLayoutManager);

        adapter = new InfoListAdapter(getContext(), list);
        mRecyclerView.setAdapter(adapter);

        return view;
    }
    // Firmware에 관련된 시스템 정보를 반환하는 메소드
    public ArrayList<Information> getSystemInfo() {
        ArrayList<Information> temp = new ArrayList<Information>();
        // JniUtil reads the build properties below. Each of those rows is skipped when its
        // property comes back null, so the row count varies by device.
        JniUtil util = new JniUtil();

        temp.add((new Information(
                getString(R.string.androidverison),
                Build.VERSION.RELEASE + " / "
                        + "SDK " + Build.VERSION.SDK_INT
        )));

        temp.add((new Information(
                getString(R.string.buildnumber),
                Build.ID
        )));

        temp.add((new Information(
                getString(R.string.buildfingerprint),
                Build.FINGERPRINT
        )));

        String brd = util.getBuildProp("ro.build.description");
        if (brd != null) {
            temp.add((new Information(
                    getString(R.string.builddescription),
                    brd
            )));
        }

        // Build.TIME is the build time in milliseconds since the epoch, passed to Util.getDate for
        // display.
        temp.add((new Information(
                getString(R.string.builddate),
                Util.getDate(Build.TIME)
        )));

        String bl = util.getBuildProp("ro.build.changelist");
        if (bl != null) {
            temp.add((new Information(
                    getString(R.string.changelist),
                    bl
            )));
        }

        temp.add((new Information(
                getString(R.string.bootloaderversion),
                Build.BOOTLOADER
        )));

        String pda = util.getBuildProp("ro.build.PDA");
        if (pda != null) {
            temp.add((new Information(
                    getString(R.string.pdaversion),
                    pda
            )));
        }

        // The CSC version is read only when the manufacturer is samsung in any letter case. The
        // file is read from /system/omc/ when that directory exists and from /system otherwise. A
        // null or empty result adds no row.
        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            File file = new File("/system/omc/");
            String path;
            if (file.exists()) {
                path = "/system/omc/" + "CSCVersion.txt";
            } else {
                path = "/system/CSCVersion.txt";
            }
            String csc = Util.readText(path);
            if (csc != null && !csc.isEmpty()) {
                temp.add((new Information(
                        getString(R.string.cscversion),
                        csc
                )));
            }
        }

        temp.add((new Information(
                getString(R.string.basebandversion),
                Build.getRadioVersion()
        )));

        // The uname -a output is gathered line by line with a newline after each, so the value
        // ends in a newline. log is created only after exec succeeds: if exec throws, log stays
        // null and no kernel row is added. A failure during reading keeps the lines already read.
        // The process is destroyed in finally either way.
        Process process = null;
        StringBuilder log = null;
        try {
            process = Runtime.getRuntime().exec("uname -a");
            log = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line + "\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        if (log != null) {
            String fullKernelVersion = log.toString();

            if (fullKernelVersion != null) {
                temp.add((new Information(
                        getString(R.string.kernelversion),
                        fullKernelVersion
                )));
            }
        }

        return temp;
    }
}
