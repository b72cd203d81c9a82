/*
 * Supplies the rows of an "open with" spinner. Each row shows an OpenWithInfo's MIME icon, MIME
 * name and MIME type. setData refills the list and asks the spinner to redraw.
 */
package com.zensarix.manager.adapter.Spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.abstraction.OpenWithInfo;

import java.util.ArrayList;

public class OpenWithSpinnerAdapter extends BaseAdapter {

    private ArrayList<OpenWithInfo> data;
    private LayoutInflater inflater;

    public OpenWithSpinnerAdapter(Context context, ArrayList<OpenWithInfo> spinnerAdapter) {
        this.data = spinnerAdapter;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * An existing list is cleared and refilled in place, which also changes the caller's list.
     * Passing that same list empties it first and leaves zero items. A null argument throws while
     * the current list is non-null.
     */
    public void setData(ArrayList<OpenWithInfo> data) {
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
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call; convertView is ignored.
        View view = inflater.inflate(R.layout.item_spinner_openwith, parent, false);
        ((ImageView) view.findViewById(R.id.imageView_mime)).setImageDrawable(data.get(position).getMimeIcon());
        ((TextView) view.findViewById(R.id.textView_mimeName)).setText(data.get(position).getMimeName());
        ((TextView) view.findViewById(R.id.textView_mimeType)).setText(data.get(position).getMimeType());
        return view;
    }
}
