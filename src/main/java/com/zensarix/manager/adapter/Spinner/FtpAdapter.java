/*
 * Supplies the rows of a spinner listing network interfaces. Each row shows the host address as
 * its title. The subtitle is the raw interface name when the ftpHelper constructor flag is true,
 * and otherwise the name formatted into the netInterfaceName string resource. setData refills the
 * list and asks the spinner to redraw.
 */
package com.zensarix.manager.adapter.Spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.NetworkInfo;

import java.util.ArrayList;

public class FtpAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<NetworkInfo> data;
    /**
     * Chooses the subtitle style in getView; the two-argument constructor leaves it false.
     */
    private Boolean ftpHelper = false;
    private LayoutInflater inflater;

    public FtpAdapter(Context context, ArrayList<NetworkInfo> spinnerAdapter) {
        this.mContext = context;
        this.data = spinnerAdapter;
        // The inflater is fetched once here and reused for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FtpAdapter(Context context, ArrayList<NetworkInfo> spinnerAdapter, boolean ftpHelper) {
        this.mContext = context;
        this.data = spinnerAdapter;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ftpHelper = ftpHelper;
    }

    /**
     * An existing list is cleared and refilled in place, so the caller's original list changes
     * too. Passing that same list clears it before addAll, which leaves zero items. With a
     * non-null current list, a null argument throws at addAll.
     */
    public void setData(ArrayList<NetworkInfo> data) {
        if (this.data != null){
            this.data.clear();
            this.data.addAll(data);
        }else{
            this.data = data;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        }
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call; convertView is not reused.
        View view = inflater.inflate(R.layout.item_spinner_ftpinfo, parent, false);
        ((TextView) view.findViewById(R.id.textView_netTitle)).setText(data.get(position).getHostAddress());
        if (this.ftpHelper){
            ((TextView) view.findViewById(R.id.textView_netSubTitle)).setText(data.get(position).getInterfaceName());
        }else {
            // The resource string is a format pattern; the interface name is its single argument.
            String name = mContext.getString(R.string.netInterfaceName);
            name = String.format(name, data.get(position).getInterfaceName());
            ((TextView) view.findViewById(R.id.textView_netSubTitle)).setText(name);
        }
        return view;
    }
}
