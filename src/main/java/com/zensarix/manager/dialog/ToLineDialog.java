package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.TextViewerListener;

/**
 * Bottom dialog asking for a 1-based line number. The number is reported to the listener only on
 * confirm; a number past the last line is passed on as it is and the viewer goes to the end.
 */
public class ToLineDialog extends BottomDialog {
    private TextViewerListener mCallback;

    private EditText input;
    private TextView alret;
    private Button cancel, confirm;

    public ToLineDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_toline);
        onBottomDraw();

        input = (EditText) findViewById(R.id.editText_line);
        alret = (TextView) findViewById(R.id.textView_alret);
        cancel = (Button) findViewById(R.id.cancel);
        confirm = (Button) findViewById(R.id.confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int line;
                try {
                    line = Integer.parseInt(input.getText().toString().trim());
                } catch (NumberFormatException e) {
                    line = 0;
                }
                // Empty, too long or below 1 keeps the dialog open with the warning shown.
                if (line < 1) {
                    alret.setVisibility(View.VISIBLE);
                    return;
                }
                if (mCallback != null)
                    mCallback.onChangedValue(line);
                dismiss();
            }
        });
    }

    public void setListener(TextViewerListener callback){
        mCallback = callback;
    }
}
