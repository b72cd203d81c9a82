/*
 * Shows live device readings in a RecyclerView list: CPU and battery temperature, battery cycle
 * count, health and full capacity, and memory usage. onCreate builds the first list and a Handler.
 * onCreateView binds the list to an InfoListAdapter and starts a Timer whose task rebuilds the
 * list on the timer thread and posts it to the Handler, where the adapter receives it through
 * setFilter. onDestroyView cancels the timer, so each created view has its own timer for as long
 * as it lives.
 */
package com.zensarix.manager.fragment.systeminfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.Information;
import com.zensarix.manager.adapter.RecyclerView.InfoListAdapter;
import com.zensarix.manager.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorInfoFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<Information> list;
    private InfoListAdapter adapter;
    private Timer timer;
    private ActivityManager activityManager;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there and can touch
     * the adapter.
     */
    private Handler mHandler;

    public static MonitorInfoFragment newInstance() {
        return new MonitorInfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the view exists so the adapter has rows on the first draw.
        list = getSystemInfo();
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycle_info);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        adapter = new InfoListAdapter(getContext(), list);
        mRecyclerView.setAdapter(adapter);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (MonitorInfoFragment.this.isAdded() && activity != null)
                list = getSystemInfo();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                        adapter.setFilter(list);
                    }
                });
            }
        };
        timer = new Timer();
        if (timer != null)
        timer.schedule(task, 1000, 500);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops further rebuilds once the view is gone; a task that is already running still
        // finishes and posts.
        if (timer != null)
        timer.cancel();
    }

    /**
     * Needs an attached context, since it calls getContext and getString. Rows keep a fixed order,
     * and a row is left out when its source yields null; memory usage is always added.
     */
    public ArrayList<Information> getSystemInfo() {
        ArrayList<Information> list = new ArrayList<>();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (activityManager == null)
        activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long megByte = 1048576;
        // totalMem / megByte is long division, so the value is whole MiB before it becomes a
        // double: 3,900,000,000 bytes gives 3719.0.
        double total = mi.totalMem / megByte;
        double used = total - mi.availMem / megByte;
        String cpuTemp = getCPUTemp();
        if (cpuTemp != null)
        list.add(new Information(getString(R.string.cputemp), cpuTemp + " °C"));
        String batteryTemp = getBatteryTemp();
        if (batteryTemp != null)
        list.add(new Information(getString(R.string.batterytemp), batteryTemp + " °C"));
        String cycle = Util.readText("/sys/class/power_supply/battery/battery_cycle");
        if (cycle != null)
        list.add(new Information(getString(R.string.batterycycle), cycle));
        String health = getBatteryHealth();
        if (health != null)
        list.add(new Information(getString(R.string.batteryhealth), health));
        String maxVol = Util.readText("/sys/class/power_supply/battery/fg_fullcapnom");
        if (maxVol != null)
        list.add(new Information(getString(R.string.batterycapacity), maxVol + " mAh"));
        // The int cast truncates: with total 3719 and 1500 MiB available, used is 2219, and
        // 2219/3719 is 0.597, shown as 59%.
        String usage = Integer.toString((int) ((used / total) * 100)) + "%";
        if (usage != null)
        list.add(new Information(getString(R.string.memoryusage), usage));
        return list;
    }

    private String getBatteryHealth() {
        String value = null;
        String cap = Util.readText("/sys/class/power_supply/battery/fg_fullcapnom");
        if (cap != null) {
            Double max = Util.getBatteryCapacity(getContext());
            // Non-numeric file text makes Double.valueOf throw NumberFormatException, which is not
            // caught in this method.
            Double vol = Double.valueOf(cap);
            // With fg_fullcapnom 2850 against a capacity of 3000, this gives "95.00% / " followed
            // by the health file text when that file is readable, otherwise just "95.00%".
            String healthText = Util.readText("/sys/class/power_supply/battery/health");
            // %.2f follows the default locale, so the decimal separator can be a comma.
            value = String.format("%.2f", vol / max * 100) + "%";
            if (healthText != null)
            value += " / " + healthText;
        }
        return value;
    }

    private String getCPUTemp() {
        String value = null;
        String temp = Util.readText("/sys/class/thermal/thermal_zone0/temp");
        if (temp != null)
        value = Double.toString(Double.valueOf(temp) / 1000);
        return value;
    }

    private String getBatteryTemp() {
        String value = null;
        String temp = Util.readText("/sys/class/power_supply/battery/temp");
        if (temp != null)
        value = Double.toString(Double.valueOf(temp) / 10);
        return value;
    }
}
