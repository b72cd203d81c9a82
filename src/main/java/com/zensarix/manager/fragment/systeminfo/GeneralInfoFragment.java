/*
 * Builds general device rows, namely root and busybox status, manufacturer, model, product and
 * board, and lists them in a RecyclerView through InfoListAdapter. The list is built once in
 * onCreate and reused when the view is created. On Samsung devices, a manufacturing date read from
 * a display panel sysfs file is added when it can be parsed.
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
import com.zensarix.manager.util.Util;

import java.util.ArrayList;

public class GeneralInfoFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private InfoListAdapter adapter;
    private ArrayList<Information> list;

    public GeneralInfoFragment() {
    }

    public static GeneralInfoFragment newInstance() {
        GeneralInfoFragment fragment = new GeneralInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSystemInfo calls getString, which requires the fragment to be attached; by onCreate
        // it is.
        list = getSystemInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        mRecyclerView = view.findViewById(R.id.recycle_info);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(mLayoutManager);

        adapter = new InfoListAdapter(getContext(), list);
        mRecyclerView.setAdapter(adapter);

        return view;
    }

    public ArrayList<Information> getSystemInfo() {
        ArrayList<Information> temp = new ArrayList<Information>();

        // The root and busybox rows are always present, with the value OK or NO depending on the
        // Util checks.
        if (Util.devicesRooted()) {
            temp.add((new Information(
                    getString(R.string.devicerooted),
                    "OK"
            )));
        } else {
            temp.add((new Information(
                    getString(R.string.devicerooted),
                    "NO"
            )));
        }

        if (Util.busyboxInstalled()) {
            temp.add((new Information(
                    getString(R.string.busyboxinstalled),
                    "OK"
            )));
        } else {
            temp.add((new Information(
                    getString(R.string.busyboxinstalled),
                    "NO"
            )));
        }

        // The manufacturer is held in a local because it feeds both its own row and the samsung
        // check below.
        String manufacturer = Build.MANUFACTURER;
        temp.add((new Information(
                getString(R.string.manufacturer),
                manufacturer
        )));

        temp.add((new Information(
                getString(R.string.model),
                Build.MODEL
        )));

        temp.add((new Information(
                getString(R.string.productname),
                Build.PRODUCT
        )));

        temp.add((new Information(
                getString(R.string.board),
                Build.BOARD
        )));

        // The date row is added only on Samsung devices, and only when getManufacturingDate
        // returns a non-empty string.
        if (manufacturer.toLowerCase().equals("samsung")) {
            String md = getManufacturingDate();
            if (!md.isEmpty()) {
                temp.add((new Information(
                        getString(R.string.md),
                        md
                )));
            }
        }
        return temp;
    }

    // 제조일을 반환하는 메소드
    private String getManufacturingDate() {
        String path = "/sys/devices/platform/panel_drv@001/lcd/panel/manufacture_date";

        String md = Util.readText(path);
        if (md != null) {
            String[] split = md.split(",");
            if (split.length >= 2) {
                return split[0] + "." + split[1];
            }
        }
        return "";
    }
}
