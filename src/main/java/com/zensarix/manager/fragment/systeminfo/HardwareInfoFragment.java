/*
 * Lists hardware details in a RecyclerView through InfoListAdapter: platform, chip, screen size
 * and resolution, battery, and one row per sensor. getSystemInfo builds the rows once in onCreate.
 * Its sources are build properties read by Util.BuildParser, display helpers given the activity, a
 * sysfs battery file combined with the battery capacity, and the SensorManager's full sensor list.
 */
package com.zensarix.manager.fragment.systeminfo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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
import java.util.List;

public class HardwareInfoFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private InfoListAdapter adapter;
    private ArrayList<Information> list;

    public HardwareInfoFragment(){

    }

    public static HardwareInfoFragment newInstance() {
        HardwareInfoFragment fragment = new HardwareInfoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows use getContext, getActivity and getString, all of which are available once
        // onCreate is reached.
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
    // 하드웨어와 관련된 시스템 정보를 반환하는 메소드
    public ArrayList<Information> getSystemInfo(){
        ArrayList<Information> temp = new ArrayList<Information>();

        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sm.getSensorList(Sensor.TYPE_ALL);

        // The platform and chip rows are added only when their property reads as non-null.
        String platform = Util.BuildParser("ro.board.platform");
        if (platform != null) {
            temp.add((new Information(
                    getString(R.string.platform),
                    platform
            )));
        }

        String chipname = Util.BuildParser("ro.chipname");
        if (chipname != null) {
            temp.add((new Information(
                    getString(R.string.chip),
                    chipname
            )));
        }

        temp.add((new Information(
                getString(R.string.screensize),
                Util.getDisplaySize(getActivity())
        )));

        temp.add((new Information(
                getString(R.string.screenresolution),
                Util.getDisplayResolution(getActivity())
        )));

        // A missing technology file leaves only the capacity, for example 3000 mAh instead of
        // Li-ion 3000 mAh. The capacity is cast to int, so any fraction is dropped.
        String technology = Util.readText("/sys/class/power_supply/battery/technology");

        String capacity = Integer.toString((int)Util.getBatteryCapacity(getContext()));

        temp.add((new Information(
                getString(R.string.battery),
                (technology != null ? technology + " " : "") + capacity + " mAh"
        )));

        // Each sensor reported for TYPE_ALL becomes a row, with its name as the label and its
        // vendor as the value. Sensors that share a name produce separate rows with the same
        // label.
        for(int i=0; i<sensorList.size(); i++){
            temp.add((new Information(
                    sensorList.get(i).getName(),
                    sensorList.get(i).getVendor()
            )));
        }


        return temp;
    }
}
