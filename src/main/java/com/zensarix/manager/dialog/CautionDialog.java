/*
 * Bottom dialog showing a caution title and a message, where the message comes either as a string
 * or as a string resource id. The layout is inflated through data binding with this dialog bound
 * in. onConfirm notifies the optional listener and then closes the dialog.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.zensarix.manager.R;
import com.zensarix.manager.databinding.DialogCautionBinding;
import com.zensarix.manager.listener.ConfirmDialogListener;

public class CautionDialog extends BottomDialog {


    private int titleId;
    private ConfirmDialogListener lisitener;
    private int contentId;
    private DialogCautionBinding binding;
    /**
     * Starts empty so that the resource-id constructor falls through to contentId in onCreate.
     */
    private String contentText="";

    public CautionDialog(Context context, int titleId, String contentText) {
        super(context);
        //세팅
        this.titleId = titleId;
        this.contentText = contentText;
    }

    public CautionDialog(Context context, int titleId, int contentId) {
        super(context);
        //세팅
        this.titleId = titleId;
        this.contentId = contentId;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()),R.layout.dialog_caution,null,false);
        // Hands this dialog to the binding so the layout can reach its public methods, such as
        // onConfirm.
        binding.setDialog(this);
        //xml 내용 연결
        setContentView(binding.getRoot());
        onBottomDraw();

        //dialog modify
        if(contentText!=null && !contentText.isEmpty()){
            binding.cautionTitle.setText(titleId);
            binding.cautionContent.setText(contentText);
        }else{
            binding.cautionTitle.setText(titleId);
            binding.cautionContent.setText(contentId);
        }


    }

    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Takes a View, the shape of a click handler. The listener, when set, runs before dismiss.
     */
    public void onConfirm(View v){
        if(lisitener!=null) lisitener.onPositiveClick();
        dismiss();
    }

    public void setDialogLisitener(ConfirmDialogListener listener){
        this.lisitener = listener;
    }
}
