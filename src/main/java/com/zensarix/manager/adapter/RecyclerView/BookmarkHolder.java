/*
 * Holds the views of one bookmark row, looked up once from the inflated item so that binding can
 * set the icon, name, path and background without searching again.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;

public class BookmarkHolder extends RecyclerView.ViewHolder {
    private ImageView icon;
    private TextView name;
    private TextView path;
    /**
     * Container whose background the adapter sets to show whether the bookmark is selected.
     */
    private LinearLayout layout_bookmark;

    public BookmarkHolder(View view) {
        super(view);

        icon = view.findViewById(R.id.imageView_icon);
        name = view.findViewById(R.id.textView_name);
        path = view.findViewById(R.id.textView_path);
        layout_bookmark = view.findViewById(R.id.layout_bookmark);
    }

    public ImageView getIcon() {
        return icon;
    }

    public TextView getName() {
        return name;
    }

    public TextView getPath() {
        return path;
    }

    public LinearLayout getLayout_bookmark() {
        return layout_bookmark;
    }
}
