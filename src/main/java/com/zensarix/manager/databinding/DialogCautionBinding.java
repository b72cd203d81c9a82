/*
 * Binding base for a caution dialog layout. A subclass constructor supplies the title text view,
 * the content text view and the confirm button, and setDialog stores the CautionDialog whose
 * actions the subclass binds to those views.
 */
package com.zensarix.manager.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.zensarix.manager.dialog.CautionDialog;

public abstract class DialogCautionBinding extends ViewDataBinding {
    @NonNull
    public final TextView cautionContent;
    @NonNull
    public final TextView cautionTitle;
    @NonNull
    public final Button confirm;
    @Bindable
    protected CautionDialog mDialog;

    protected DialogCautionBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView cautionContent, TextView cautionTitle, Button confirm) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cautionContent = cautionContent;
        this.cautionTitle = cautionTitle;
        this.confirm = confirm;
    }

    public abstract void setDialog(@Nullable CautionDialog dialog);
}
