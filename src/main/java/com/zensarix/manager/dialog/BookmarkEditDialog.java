/*
 * Bottom dialog that creates or edits a folder bookmark: name, path, label text, folder tint and
 * label style. Setters called before show() seed the colors and style, and onCreate fills any
 * value still unset with a default, fills the fields and draws a preview icon. Each change to the
 * label text, the folder color (through ColorSelectorDialog) or the label style (through
 * LabelStyleDialog) rewrites the shared style fields and redraws the preview through
 * getLabelDrawable. On confirm the preview is encoded and written through BookmarkDB after a
 * duplicate-name check: as a new row when mode is 1, or as an update of row id when mode is 0.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.LabelView;
import com.zensarix.manager.util.db.BookmarkDB;

import java.util.ArrayList;

public class BookmarkEditDialog extends BottomDialog implements View.OnClickListener {
    /**
     * Selects the confirm action: 1 adds a new bookmark and 0 updates the bookmark at id. Any
     * other value saves nothing but still runs the callback and dismisses.
     */
    private int mode = -1;
    /**
     * Row id of the bookmark being edited, set through setId. It is used only in mode 0, both as
     * the database key and, minus one, as a position in the list from getBookmark.
     */
    private int id;
    private TextView btn_confirm, btn_cancel;
    private EditText editText_name, editText_label, editText_path;
    private ImageView imageView_bookmarkIcon;
    private ConfirmDialogListener mCallback;
    private String name, label, path;
    private RelativeLayout btn_iconStyle, btn_labelStyle;

    private Drawable icon;
    /**
     * A value of -2 (and -1 for style) marks a value that no setter has supplied. onCreate
     * replaces only those, so setters must run before the first show() to take effect.
     */
    private int style = -1, bgColor = -2, strokeColor = -2, textColor = -2, folderColor=-2;
    /**
     * Default folder color, reapplied to the icon tint after a save, because getLabelDrawable
     * leaves the icon tinted with the last chosen folderColor.
     */
    private int storeColor;
    private Context mContext;

    public BookmarkEditDialog(Context context, int mode, String setText, String setPath, String setLabel) {
        super(context);
        mContext = context;
        this.mode = mode;
        this.name = setText;
        this.path = setPath;
        this.label = setLabel;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bookmark);
        onBottomDraw();


        // The folder icon is loaded once and reused for every preview redraw, and each redraw
        // re-tints it.
        icon = getContext().getDrawable(R.drawable.ic_folder_black_24dp);

        // Context.getColor exists from API 23, so older versions go through Resources.getColor
        // instead, with the same defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(bgColor == -2) bgColor = getContext().getColor(android.R.color.white);
            if(strokeColor == -2) strokeColor = getContext().getColor(android.R.color.black);
            if(textColor == -2) textColor = getContext().getColor(android.R.color.black);
            if(folderColor==-2) folderColor = getContext().getColor(R.color.folderColoro);
            storeColor = getContext().getColor(R.color.folderColoro);
        } else {
            if(bgColor==-2) bgColor = getContext().getResources().getColor(android.R.color.white);
            if(strokeColor==-2) strokeColor = getContext().getResources().getColor(android.R.color.black);
            if(textColor==-2) textColor = getContext().getResources().getColor(android.R.color.black);
            if(folderColor==-2) folderColor = getContext().getResources().getColor(R.color.folderColoro);
            storeColor = getContext().getResources().getColor(R.color.folderColoro);
        }

        if(style==-1) style = 0;

        // findViewById /////////
        this.btn_iconStyle = findViewById(R.id.btn_iconStyle);
        this.btn_labelStyle = findViewById(R.id.btn_labelStyle);
        this.imageView_bookmarkIcon = findViewById(R.id.imageView_bookmarkIcon);
        this.editText_name = findViewById(R.id.editText_name);
        this.editText_label = findViewById(R.id.editText_label);
        this.editText_path = findViewById(R.id.editText_path);
        this.btn_confirm = findViewById(R.id.confirm);
        this.btn_cancel = findViewById(R.id.cancel);
        ////////////////////////

        // add Listener/////////
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_iconStyle.setOnClickListener(this);
        btn_labelStyle.setOnClickListener(this);
        ////////////////////////

        if (name != null) {
            editText_name.setText(name);
        }
        if (label != null) {
            editText_label.setText(label);
        }
        if (path != null) {
            editText_path.setText(path);
        }

        // Draws the first preview with the initial label; a null or empty label gives the tinted
        // folder alone.
        imageView_bookmarkIcon.setImageDrawable(getLabelDrawable(icon, label));

        editText_label.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeping label in sync on every keystroke means confirm saves the field's current
                // text. Name and path, by contrast, are read from their fields only at confirm
                // time.
                label = charSequence.toString();
                imageView_bookmarkIcon.setImageDrawable(getLabelDrawable(icon, label));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:

                BookmarkDB bookmarkDB = new BookmarkDB(getContext(), null, null, 1);
                // All stored bookmarks are loaded so the entered name can be compared against each
                // of them.
                ArrayList<BookmarkDB.BookmarkData> list = bookmarkDB.getBookmark();
                Boolean isexist = false;
                name = editText_name.getText().toString();
                path = editText_path.getText().toString();
                // The stored icon is the rendered preview, including folder tint and label, turned
                // into a bitmap and encoded by the Util helpers.
                String encodedIcon = Util.encodeToBase64(Util.getBitmapFromDrawable(imageView_bookmarkIcon.getDrawable()));

                if (mode == 1) {
                    // Names are compared with String.equals, so the check is exact and
                    // case-sensitive; an empty name is not rejected here.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getName().equals(name)) {
                            isexist = true;
                            break;
                        }
                    }
                    if (isexist) {
                        Util.showToast(mContext, mContext.getString(R.string.existfolder));
                        // Returning here leaves the dialog open so the user can change the name.
                        return;
                    }
                    bookmarkDB.addBookmark(name, path, label, folderColor, style, bgColor, strokeColor, textColor,  encodedIcon);
                    Util.showToast(mContext, mContext.getString(R.string.bookmarksuccess));
                } else if (mode == 0) {
                    // Dropping the edited bookmark from the in-memory list lets it keep its own
                    // name. For example, id 3 removes the third entry; an id whose position id - 1
                    // is outside the list makes ArrayList.remove throw IndexOutOfBoundsException.
                    list.remove(id - 1);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getName().equals(name)) {
                            isexist = true;
                            break;
                        }
                    }
                    if (isexist) {
                        Util.showToast(mContext, mContext.getString(R.string.existfolder));
                        return;
                    }

                    bookmarkDB.updateBookmark(id, name, path, label, folderColor, style, bgColor, strokeColor, textColor, encodedIcon);
                    Util.showToast(mContext, mContext.getString(R.string.bookmarkModified));
                }

                // The listener is told only after a write, since both duplicate paths return
                // earlier.
                if (mCallback != null) {
                    mCallback.onPositiveClick();
                }

                if(this.icon != null){
                    this.icon.setTint(storeColor);
                }
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                break;
            case R.id.btn_iconStyle:
                ColorSelectorDialog colorSelectorDialog = new ColorSelectorDialog(getContext());
                // The picker starts from the current folder color, and its result is applied only
                // in onConfirm.
                colorSelectorDialog.setDefaultColor(folderColor);
                colorSelectorDialog.setListener(new ColorSelectorDialog.ColorSelectorListener() {
                    @Override
                    public void onConfirm(int setColor) {
                        folderColor = setColor;
                        imageView_bookmarkIcon.setImageDrawable(getLabelDrawable(icon, label));
                    }
                });
                colorSelectorDialog.show();
                break;
            case R.id.btn_labelStyle:
                // The label dialog gets the current icon, the label and all four style values so
                // it can preview them. Its callback replaces all four at once and redraws the
                // preview.
                LabelStyleDialog labelStyleDialog = new LabelStyleDialog(getContext(), icon, label);
                labelStyleDialog.setBgColor(bgColor);
                labelStyleDialog.setStrokeColor(strokeColor);
                labelStyleDialog.setTextColor(textColor);
                labelStyleDialog.setDefaultStyle(style);
                labelStyleDialog.setListener(new LabelStyleDialog.LabelStyleListener() {
                    @Override
                    public void onChangedStyle(int newStyle, int newBgColor, int newStrokeColor, int newTextColor) {
                        style = newStyle;
                        bgColor = newBgColor;
                        strokeColor = newStrokeColor;
                        textColor = newTextColor;
                        imageView_bookmarkIcon.setImageDrawable(getLabelDrawable(icon, label));
                    }
                });
                labelStyleDialog.show();

                break;
            default:
                break;
        }
    }



    public void setListener(ConfirmDialogListener listener) {
        this.mCallback = listener;
    }

    /**
     * Renders a 144x144 ARGB bitmap. The icon, tinted with folderColor, fills the box from 15 to
     * 139 on both axes, a 124 px square with 15 px at top and left and 5 px at right and bottom.
     * When text is non-empty, a LabelView is laid out over the same box and drawn on top with the
     * current style and colors. The tint is set on the passed drawable itself, so it stays on
     * afterwards.
     */
    private Drawable getLabelDrawable(Drawable icon, String text) {
        icon.setTint(folderColor);

        Bitmap bitmap = android.graphics.Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        icon.setBounds(15, 15, 139, 139);
        icon.draw(canvas);
        if (text != null && !text.isEmpty()) {
            LabelView labelView = new LabelView(mContext, text, 0);
            labelView.layout(15, 15, 139, 139);

            labelView.setStyle(style);
            labelView.setBgColor(bgColor);
            labelView.setStrokeColor(strokeColor);
            labelView.setTextColor(textColor);
            labelView.draw(canvas);
        }


        return new BitmapDrawable(mContext.getResources(), bitmap);
    }


    public void setStyle(int newStyle) {
        this.style = newStyle;
    }

    public void setBgColor(int newBgColor) {
        this.bgColor = newBgColor;
    }

    public void setStrokeColor(int newStrokeColor) {
        this.strokeColor = newStrokeColor;
    }

    public void setTextColor(int newTextColor) {
        this.textColor = newTextColor;
    }

    public void setFolderColor(int newFolderColor){
        this.folderColor = newFolderColor;
    }

    /**
     * Sets the id that mode 0 uses as the database key and, minus one, as the list position; call
     * it before confirm.
     */
    public void setId(int setId) {
        this.id = setId;
    }
}
