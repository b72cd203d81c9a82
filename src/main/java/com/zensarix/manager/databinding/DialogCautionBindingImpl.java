/*
 * Binds a CautionDialog to the caution layout, and its one effect is the confirm button's click
 * listener, which forwards clicks to the dialog's onConfirm. setDialog and invalidateAll set bits
 * in mDirtyFlags and request a rebind. executeBindings later reads and clears those bits under the
 * object lock, then installs or clears the listener. One OnClickListenerImpl is cached and
 * re-pointed at each new dialog rather than created again.
 */
package com.zensarix.manager.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zensarix.manager.R;
import com.zensarix.manager.dialog.CautionDialog;

public class DialogCautionBindingImpl extends DialogCautionBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps caution_title to slot 2 and caution_content to slot 3 of the four-slot array
     * mapBindings fills. The private constructor reads slot 0 as the root LinearLayout and slot 1
     * as the confirm button.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private OnClickListenerImpl mDialogOnConfirmAndroidViewViewOnClickListener;
    /**
     * Bit 1 means the dialog changed and bit 2 means a full refresh. The initial -1 sets every bit
     * until the constructor's invalidateAll replaces it with 2.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final LinearLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.caution_title, 2);
        sViewsWithIds.put(R.id.caution_content, 3);
    }

    public DialogCautionBindingImpl(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DialogCautionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0: there are no observable fields, which is why onFieldChange always
        // returns false.
        super(bindingComponent, root, 0, (TextView) bindings[3], (TextView) bindings[2], (Button) bindings[1]);
        this.confirm.setTag((Object) null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag((Object) null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Overwrites rather than ORs, so a pending bit 1 is dropped. executeBindings tests
            // both bits with mask 3, so either one triggers the same work.
            this.mDirtyFlags = 2;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void setDialog(@Nullable CautionDialog dialog) {
        this.mDialog = dialog;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Id 1 is the dialog variable, the same id setVariable accepts.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Any other variable id is refused with false and nothing changes.
        if (1 != variableId) {
            return false;
        }
        setDialog((CautionDialog) variable);
        return true;
    }

    protected void executeBindings() {
        long dirtyFlags;
        OnClickListenerImpl dialogOnConfirmAndroidViewViewOnClickListener;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            // Flags are copied and cleared under the lock. A setDialog arriving during this bind
            // sets a fresh bit and gets its own rebind.
            this.mDirtyFlags = 0;
        }
        OnClickListenerImpl clickListener = null;
        CautionDialog dialog = this.mDialog;
        // Example: right after construction the flags are 2, and 2 & 3 = 2, so the listener is
        // applied. With no dialog set yet, it is applied as null, which clears it.
        if ((dirtyFlags & 3) == 0 || dialog == null) {
            dialogOnConfirmAndroidViewViewOnClickListener = null;
        } else {
            OnClickListenerImpl cachedListener = this.mDialogOnConfirmAndroidViewViewOnClickListener;
            if (cachedListener == null) {
                cachedListener = new OnClickListenerImpl();
                this.mDialogOnConfirmAndroidViewViewOnClickListener = cachedListener;
            }
            // Re-points the cached listener at the current dialog and returns that same instance.
            dialogOnConfirmAndroidViewViewOnClickListener = cachedListener.setValue(dialog);
            clickListener = dialogOnConfirmAndroidViewViewOnClickListener;
        }
        if ((dirtyFlags & 3) != 0) {
            this.confirm.setOnClickListener(clickListener);
        }
    }

    public static class OnClickListenerImpl implements View.OnClickListener {
        private CautionDialog value;

        /**
         * Returns null for a null dialog, so the caller can hand the result straight to
         * setOnClickListener.
         */
        public OnClickListenerImpl setValue(CautionDialog value) {
            this.value = value;
            if (value == null) {
                return null;
            }
            return this;
        }

        public void onClick(View view) {
            this.value.onConfirm(view);
        }
    }
}
