/*
 * Maps layout ids and root-view tags to data-binding classes for the dialog_caution layout, the
 * one layout registered in this module's lookup table. getDataBinder checks the layout id against
 * the sparse array, then checks the root view's tag, and builds a DialogCautionBindingImpl.
 * getLayoutId does the reverse, from tag to layout id, and collectDependencies returns the base
 * adapters mapper as its single dependency.
 */
package com.zensarix.manager;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zensarix.manager.databinding.DialogCautionBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps public layout resource ids to local case numbers. SparseIntArray.get returns 0 for an
     * unknown id, so getDataBinder counts only positive values as a match.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_caution, 1);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A registered layout's root must carry its generated tag, so a missing tag throws
            // instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else {
                switch (localizedLayoutId) {
                    case 1:
                        // The tag must match exactly. A registered layout whose root carries
                        // another tag throws instead of returning null.
                        if ("layout/dialog_caution_0".equals(tag)) {
                            return new DialogCautionBindingImpl(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for dialog_caution is invalid. Received: " + tag);
                }
            }
        }
        // Layout ids that are not in the table give null.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // This multi-view variant never builds a binding. It returns null for null or empty input,
        // an unregistered layout or a tagged first view, and throws only when a registered
        // layout's first view has no tag.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override
    public int getLayoutId(String tag) {
        // The reverse of the tag check above: only the dialog_caution root tag is known.
        if ("layout/dialog_caution_0".equals(tag)) {
            return R.layout.dialog_caution;
        }
        // Any other tag, including null, gives 0, because equals on the literal accepts null.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // BR ids of this module: 0 is _all and 1 the dialog variable of DialogCautionBinding.
        switch (localId) {
            case 0:
                return "_all";
            case 1:
                return "dialog";
            default:
                return null;
        }
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
