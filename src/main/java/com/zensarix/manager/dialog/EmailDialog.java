/*
 * Shows a bottom dialog with a text field and hands the typed text to an email app. The same title
 * resource serves as the dialog heading and as the mail subject. Cancel only dismisses. Send
 * dismisses only after an app has accepted the intent; otherwise it shows a toast and the dialog
 * stays open.
 */
package com.zensarix.manager.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.util.Util;

/**
 * Bottom dialog for writing a suggestion. Send hands the title as subject and the text as body to
 * an email app through a mailto intent; the recipient is chosen in that app.
 */
public class EmailDialog extends BottomDialog {
    /**
     * A string resource id, used for the heading and again in the send handler as the subject.
     */
    private int titleId;

    private TextView title;
    private EditText input;
    private Button cancel, send;

    public EmailDialog(Context context, int titleId) {
        super(context);
        this.titleId = titleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email);
        // Called after setContentView, once the window exists, so the bottom placement and width
        // apply to the inflated layout.
        onBottomDraw();

        title = (TextView) findViewById(R.id.textView_emailTitle);
        input = (EditText) findViewById(R.id.editText_suggestion);
        cancel = (Button) findViewById(R.id.cancel);
        send = (Button) findViewById(R.id.send);

        title.setText(titleId);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bare "mailto:" without an address limits the choice to email apps and leaves
                // the recipient empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(titleId));
                intent.putExtra(Intent.EXTRA_TEXT, input.getText().toString());
                try {
                    // dismiss comes after startActivity, so if no email app exists the exception
                    // skips it and the typed text is kept.
                    getContext().startActivity(intent);
                    dismiss();
                } catch (ActivityNotFoundException e) {
                    Util.showToast(getContext(), getContext().getString(R.string.email_noapp));
                }
            }
        });
    }
}
