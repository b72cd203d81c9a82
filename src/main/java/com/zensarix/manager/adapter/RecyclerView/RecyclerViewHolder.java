/*
 * Holds the logo image and the three text views of one list or grid row. They are looked up once,
 * when the holder is made, and handed to the adapters through getters.
 */
package com.zensarix.manager.adapter.RecyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarix.manager.R;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private ImageView appLogo;
    private TextView content, subContent, searchContent;

    public RecyclerViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for any id the inflated layout lacks, so a getter can return
        // null when its view is not in that layout.
        appLogo = itemView.findViewById(R.id.imageView_appLogo);
        content = itemView.findViewById(R.id.textView_content);
        subContent = itemView.findViewById(R.id.textView_subContent);
        searchContent = itemView.findViewById(R.id.textView_searchContent);
    }

    public ImageView getAppLogo() {return appLogo;}
    public TextView getContent() {return content;}
    public TextView getSubContent() {
        return subContent;
    }
    public TextView getSearchContent() {
        return searchContent;
    }
}
