/*
 * Lets the user pick a file category and an extension, or in date mode a date, a time and a
 * before/after direction, and reports the pick through one of two listener interfaces before
 * dismissing. The int field stack records how deep the user has navigated. The back and confirm
 * handlers read stack together with fileType to decide which panel to fade back in or which step
 * comes next. In type mode a category tap opens its extension table, a fixed extension reports at
 * once, and a custom entry goes through the edit text and the confirm button. Date mode must be
 * chosen in the constructor, because onCreate reads it once to swap the category table for the
 * pickers.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zensarix.manager.R;
import com.zensarix.manager.util.Util;
import com.zensarix.manager.util.customview.AnimationUtil;

import java.util.GregorianCalendar;

public class TypeDialog extends BottomDialog implements View.OnClickListener {
    /**
     * Receives the category and extension result; set through setListener and may stay null, in
     * which case the dialog still dismisses without reporting.
     */
    private TypeConfirmListener mCallback;
    /**
     * Receives the date result; set through setTimeListener and checked for null before each use.
     */
    private DateConfirmListener dCallback;
    private TextView textView_title;
    /**
     * Fixed at construction; onCreate and onClick both branch on it, so changing it after the
     * dialog is created would leave the layout and the handlers out of step.
     */
    private Boolean isDateOption = false;


    private TableLayout layout_type, layout_image_type, layout_video_type, layout_audio_type, layout_doc_type;
    private RelativeLayout layout_custom_intput;
    private LinearLayout layout_main, layout_image, layout_video, layout_audio, layout_doc, layout_custom;
    private TextView btn_confirm, btn_cancel;
    private ImageView btn_back;
    private EditText editText_custom;
    private TextView btn_image_all, btn_image_gif, btn_image_png, btn_image_bmp, btn_image_jpeg;
    private LinearLayout btn_image_custom;

    private TextView btn_video_all, btn_video_mp4, btn_video_wmv, btn_video_avi, btn_video_mkv;
    private LinearLayout btn_video_custom;

    private TextView btn_audio_all, btn_audio_mp3, btn_audio_flac, btn_audio_wav, btn_audio_ogg;
    private LinearLayout btn_audio_custom;

    private TextView btn_doc_all, btn_doc_xls, btn_doc_ppt, btn_doc_doc, btn_doc_txt;
    private LinearLayout btn_doc_custom;

    /**
     * These date views are looked up only when isDateOption is true, so in type mode they stay
     * null and the date branches of onClick must not run.
     */
    private LinearLayout layout_datePicker;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView btn_after, btn_before;

    /**
     * Null until a fixed extension button or the confirm button sets it. Fixed buttons store "all"
     * or a lowercase extension without a dot; confirm stores the typed text unchanged. It is never
     * reset to null, so once set it stays set for the dialog's life.
     */
    private String extensionType;
    /**
     * 0 image, 1 video, 2 audio, 3 document, 4 top-level custom; set by typeListener and passed
     * unchanged to onConfirm, so a custom extension typed from a category's table keeps that
     * category's number.
     */
    private int fileType;

    /**
     * Navigation depth. In type mode 0 is the category table, 1 an extension table or the
     * top-level custom input, 2 the custom input opened from an extension table. In date mode 0 is
     * the date picker and 1 the time picker. The back handler uses it to pick which panel to
     * restore.
     */
    private int stack = 0;
    /**
     * 1 after tapping the after button, 0 after tapping the before button; passed as sort to
     * DateConfirmListener.
     */
    private int dateSort = 0;
    /**
     * Stays false until after or before is tapped, so the default dateSort of 0 is never sent
     * without an explicit choice.
     */
    private boolean isSorted = false;


    public TypeDialog(Context context) {
        super(context);
    }

    /**
     * dateOption is unboxed in the test, so it must be non-null; false behaves like the
     * one-argument constructor.
     */
    public TypeDialog(Context context, Boolean dateOption) {
        super(context);
        if (dateOption) this.isDateOption = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or every lookup returns
        // null.
        setContentView(R.layout.dialog_type_selector);

        onBottomDraw();

        textView_title = findViewById(R.id.textView_title);
        btn_back = findViewById(R.id.btn_back);
        btn_confirm = findViewById(R.id.confirm);
        btn_cancel = findViewById(R.id.cancel);

        layout_type = findViewById(R.id.layout_type);
        layout_image_type = findViewById(R.id.layout_image_type);
        layout_video_type = findViewById(R.id.layout_video_type);
        layout_audio_type = findViewById(R.id.layout_audio_type);
        layout_doc_type = findViewById(R.id.layout_doc_type);
        layout_main = findViewById(R.id.layout_main);
        layout_custom_intput = findViewById(R.id.layout_custom_input);
        editText_custom = findViewById(R.id.editText_custom);

        layout_audio = findViewById(R.id.layout_audio);
        layout_image = findViewById(R.id.layout_image);
        layout_custom = findViewById(R.id.layout_custom);
        layout_doc = findViewById(R.id.layout_doc);
        layout_video = findViewById(R.id.layout_video);

        btn_image_all = findViewById(R.id.btn_image_all);
        btn_image_gif = findViewById(R.id.btn_image_gif);
        btn_image_png = findViewById(R.id.btn_image_png);
        btn_image_bmp = findViewById(R.id.btn_image_bmp);
        btn_image_jpeg = findViewById(R.id.btn_image_jpeg);
        btn_image_custom = findViewById(R.id.btn_image_custom);

        btn_video_all = findViewById(R.id.btn_video_all);
        btn_video_mp4 = findViewById(R.id.btn_video_mp4);
        btn_video_wmv = findViewById(R.id.btn_video_wmv);
        btn_video_avi = findViewById(R.id.btn_video_avi);
        btn_video_mkv = findViewById(R.id.btn_video_mkv);
        btn_video_custom = findViewById(R.id.btn_video_custom);

        btn_audio_all = findViewById(R.id.btn_audio_all);
        btn_audio_flac = findViewById(R.id.btn_audio_flac);
        btn_audio_mp3 = findViewById(R.id.btn_audio_mp3);
        btn_audio_ogg = findViewById(R.id.btn_audio_ogg);
        btn_audio_wav = findViewById(R.id.btn_audio_wav);
        btn_audio_custom = findViewById(R.id.btn_audio_custom);

        btn_doc_all = findViewById(R.id.btn_doc_all);
        btn_doc_custom = findViewById(R.id.btn_doc_custom);
        btn_doc_ppt = findViewById(R.id.btn_doc_ppt);
        btn_doc_txt = findViewById(R.id.btn_doc_txt);
        btn_doc_xls = findViewById(R.id.btn_doc_xls);
        btn_doc_doc = findViewById(R.id.btn_doc_doc);

        // Back, confirm and cancel (and after/before in date mode) share the dialog's own onClick,
        // which switches on view id; the category and extension views get separate listeners that
        // compare the clicked view to fields.
        btn_back.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        // Each call builds a new listener object, but all of them behave alike since they compare
        // v to fields and hold no state of their own.
        layout_image.setOnClickListener(typeListener());
        layout_video.setOnClickListener(typeListener());
        layout_audio.setOnClickListener(typeListener());
        layout_doc.setOnClickListener(typeListener());
        layout_custom.setOnClickListener(typeListener());

        btn_image_all.setOnClickListener(imageTypeListener());
        btn_image_custom.setOnClickListener(imageTypeListener());
        btn_image_jpeg.setOnClickListener(imageTypeListener());
        btn_image_png.setOnClickListener(imageTypeListener());
        btn_image_bmp.setOnClickListener(imageTypeListener());
        btn_image_gif.setOnClickListener(imageTypeListener());

        btn_video_all.setOnClickListener(videoTypeListener());
        btn_video_avi.setOnClickListener(videoTypeListener());
        btn_video_custom.setOnClickListener(videoTypeListener());
        btn_video_mp4.setOnClickListener(videoTypeListener());
        btn_video_mkv.setOnClickListener(videoTypeListener());
        btn_video_wmv.setOnClickListener(videoTypeListener());

        btn_audio_all.setOnClickListener(audioTypeListener());
        btn_audio_ogg.setOnClickListener(audioTypeListener());
        btn_audio_custom.setOnClickListener(audioTypeListener());
        btn_audio_mp3.setOnClickListener(audioTypeListener());
        btn_audio_flac.setOnClickListener(audioTypeListener());
        btn_audio_wav.setOnClickListener(audioTypeListener());

        btn_doc_all.setOnClickListener(docTypeListener());
        btn_doc_xls.setOnClickListener(docTypeListener());
        btn_doc_doc.setOnClickListener(docTypeListener());
        btn_doc_ppt.setOnClickListener(docTypeListener());
        btn_doc_txt.setOnClickListener(docTypeListener());
        btn_doc_custom.setOnClickListener(docTypeListener());


        // Date mode reuses the same layout: it shows the picker panel, hides the category table
        // and shows confirm from the start, since the date flow advances only through confirm. The
        // null checks let the layout lack any of these views without failing here.
        if (isDateOption) {
            layout_datePicker = findViewById(R.id.layout_datePick);

            datePicker = findViewById(R.id.datePicker);
            timePicker = findViewById(R.id.timePicker);
            btn_after = findViewById(R.id.btn_after);
            btn_before = findViewById(R.id.btn_before);

            btn_after.setOnClickListener(this);
            btn_before.setOnClickListener(this);

            if (layout_datePicker != null) layout_datePicker.setVisibility(View.VISIBLE);
            if (layout_type != null) layout_type.setVisibility(View.GONE);
            if (textView_title != null)
                textView_title.setText(getContext().getString(R.string.dateTitle));
            if (btn_confirm != null) btn_confirm.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Adds nothing to the base class; stack and the panels are walked back only by the btn_back
     * view.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the type flow reports through this listener; date results go to the one set by
     * setTimeListener.
     */
    public void setListener(TypeConfirmListener listener) {
        this.mCallback = listener;
    }

    /**
     * A category tap raises stack from 0 to 1 (never above 1 here), hides the category table and
     * fades in the matching extension table. Custom (fileType 4) instead shows the free-text input
     * and the confirm button, since it has no fixed extensions.
     */
    private View.OnClickListener typeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stack < 1) {
                    stack++;
                    btn_back.setVisibility(View.VISIBLE);
                }
                if (v == layout_image) {
                    fileType = 0;
                    layout_type.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(), layout_image_type, true);
                } else if (v == layout_video) {
                    fileType = 1;
                    layout_type.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(), layout_video_type, true);
                } else if (v == layout_audio) {
                    fileType = 2;
                    layout_type.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(), layout_audio_type, true);
                } else if (v == layout_doc) {
                    fileType = 3;
                    layout_type.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(), layout_doc_type, true);
                } else if (v == layout_custom) {
                    fileType = 4;
                    layout_type.setVisibility(View.GONE);
                    AnimationUtil.onFadeAnimation(getContext(), layout_custom_intput, true);
                    btn_confirm.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Fixed buttons store their extension and fall through to report and dismiss. The custom
     * button opens the free-text input at stack 2 and keeps fileType 0, so a typed extension is
     * reported as an image type. Unlike the video, audio and doc listeners, it does not focus the
     * field or raise the keyboard.
     */
    private View.OnClickListener imageTypeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btn_image_all) {
                    extensionType = "all";
                } else if (v == btn_image_bmp) {
                    extensionType = "bmp";
                } else if (v == btn_image_gif) {
                    extensionType = "gif";
                } else if (v == btn_image_jpeg) {
                    extensionType = "jpeg";
                } else if (v == btn_image_png) {
                    extensionType = "png";
                } else if (v == btn_image_custom) {
                    // Reached from the extension table, where stack is already 1; it becomes 2 so
                    // back returns to this table instead of the category list. When stack is 0
                    // this block is skipped and control reaches the shared check below.
                    if (stack > 0) {
                        stack++;
                        clearView();
                        AnimationUtil.onFadeAnimation(getContext(), layout_custom_intput, true);
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_back.setVisibility(View.VISIBLE);
                        editText_custom.setText("");
                        // Returning skips the report below; the result comes later from the
                        // confirm button.
                        return;
                    }

                }

                // Null only if no fixed button has been tapped yet in this dialog; otherwise the
                // latest extension is reported with the current fileType. Example: tapping PNG
                // reports (0, "png").
                if (extensionType != null) {
                    if (mCallback != null) {
                        mCallback.onConfirm(fileType, extensionType);
                    }
                    dismiss();
                }

            }
        };
    }

    /**
     * Same flow as the image listener with fileType 1, so MKV reports (1, "mkv"); its custom
     * button also focuses the field and raises the keyboard.
     */
    private View.OnClickListener videoTypeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btn_video_all) {
                    extensionType = "all";
                } else if (v == btn_video_avi) {
                    extensionType = "avi";
                } else if (v == btn_video_mkv) {
                    extensionType = "mkv";
                } else if (v == btn_video_mp4) {
                    extensionType = "mp4";
                } else if (v == btn_video_wmv) {
                    extensionType = "wmv";
                } else if (v == btn_video_custom) {
                    if (stack > 0) {
                        stack++;
                        clearView();
                        AnimationUtil.onFadeAnimation(getContext(), layout_custom_intput, true);
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_back.setVisibility(View.VISIBLE);
                        editText_custom.setText("");
                        // Posted to the view's queue so focus and the soft keyboard are requested
                        // after this click has finished changing visibility. selectAll on the
                        // just-cleared text leaves an empty selection with the caret in the field.
                        editText_custom.post(new Runnable() {
                            @Override
                            public void run() {
                                editText_custom.setFocusableInTouchMode(true);
                                editText_custom.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText_custom, 0);

                                editText_custom.selectAll();
                            }
                        });
                        return;
                    }

                }

                if (extensionType != null) {
                    if (mCallback != null) {
                        mCallback.onConfirm(fileType, extensionType);
                    }
                    dismiss();
                }

            }
        };
    }

    /**
     * Same flow with fileType 2, so FLAC reports (2, "flac").
     */
    private View.OnClickListener audioTypeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btn_audio_all) {
                    extensionType = "all";
                } else if (v == btn_audio_flac) {
                    extensionType = "flac";
                } else if (v == btn_audio_mp3) {
                    extensionType = "mp3";
                } else if (v == btn_audio_ogg) {
                    extensionType = "ogg";
                } else if (v == btn_audio_wav) {
                    extensionType = "wav";
                } else if (v == btn_audio_custom) {
                    if (stack > 0) {
                        stack++;
                        clearView();
                        AnimationUtil.onFadeAnimation(getContext(), layout_custom_intput, true);
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_back.setVisibility(View.VISIBLE);
                        editText_custom.setText("");
                        editText_custom.post(new Runnable() {
                            @Override
                            public void run() {
                                editText_custom.setFocusableInTouchMode(true);
                                editText_custom.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText_custom, 0);

                                editText_custom.selectAll();
                            }
                        });
                        return;
                    }

                }

                if (extensionType != null) {
                    if (mCallback != null) {
                        mCallback.onConfirm(fileType, extensionType);
                    }
                    dismiss();
                }


            }
        };
    }

    /**
     * Same flow with fileType 3, so TXT reports (3, "txt").
     */
    private View.OnClickListener docTypeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btn_doc_all) {
                    extensionType = "all";
                } else if (v == btn_doc_xls) {
                    extensionType = "xls";
                } else if (v == btn_doc_doc) {
                    extensionType = "doc";
                } else if (v == btn_doc_ppt) {
                    extensionType = "ppt";
                } else if (v == btn_doc_txt) {
                    extensionType = "txt";
                } else if (v == btn_doc_custom) {
                    if (stack > 0) {
                        stack++;
                        clearView();
                        AnimationUtil.onFadeAnimation(getContext(), layout_custom_intput, true);
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_back.setVisibility(View.VISIBLE);
                        editText_custom.setText("");

                        editText_custom.post(new Runnable() {
                            @Override
                            public void run() {
                                editText_custom.setFocusableInTouchMode(true);
                                editText_custom.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText_custom, 0);

                                editText_custom.selectAll();
                            }
                        });
                        return;
                    }

                }

                if (extensionType != null) {
                    if (mCallback != null) {
                        mCallback.onConfirm(fileType, extensionType);
                    }
                    dismiss();
                }


            }
        };
    }

    /**
     * Handles back, confirm and cancel in both modes plus the date-mode after/before buttons,
     * branching on view id and then on stack.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                // Date confirm takes two taps: at stack 0 it swaps the date picker for the time
                // picker; at stack 1 it builds the timestamp and reports it.
                if (isDateOption) {
                    if (stack == 0) {
                        stack++;
                        datePicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.VISIBLE);
                        btn_back.setVisibility(View.VISIBLE);
                    } else if (stack == 1) {
                        // Without an after/before choice the confirm is refused with a toast and
                        // the dialog stays open.
                        if (!isSorted) {
                            Util.showToast(getContext(), getContext().getString(R.string.dateSort_error));
                            return;
                        } else {
                            long milli;
                            // getHour and getMinute exist from API 23; older devices use the
                            // deprecated getCurrentHour and getCurrentMinute, whose Integer
                            // results are unboxed here. Both give an hour from 0 to 23.
                            if (Build.VERSION.SDK_INT >= 23) {
                                // DatePicker months are 0-based like GregorianCalendar's, so no
                                // adjustment is needed; seconds and milliseconds are zero and the
                                // default time zone applies. Example: getMonth() 2 is March for
                                // both, and hour 14, minute 30 give 14:30:00.000 local time on the
                                // picked day.
                                GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
                                milli = calendar.getTimeInMillis();
                            } else {
                                GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                                milli = calendar.getTimeInMillis();
                            }
                            if (dCallback != null) {
                                dCallback.onConfirm(dateSort, milli);
                            }
                            dismiss();
                        }
                    }


                } else {
                    // An empty field is refused with a toast and the dialog stays open; text of
                    // only spaces passes.
                    if (editText_custom.getText().toString().isEmpty()) {
                        Util.showToast(getContext(), getContext().getString(R.string.custom_search_error));
                        return;
                    }

                    // The typed text is reported as is with the current fileType: choosing Audio,
                    // then custom, then typing "m4a" gives (2, "m4a"), while the top-level custom
                    // entry gives fileType 4.
                    extensionType = editText_custom.getText().toString();
                    if (extensionType != null) {
                        if (mCallback != null) {
                            mCallback.onConfirm(fileType, extensionType);
                        }
                        dismiss();
                    }
                }
                break;
            case R.id.btn_back:
                // Back is made visible only when confirm moves to the time picker, so this returns
                // to the date picker at stack 0 and hides itself.
                if (isDateOption) {
                    stack--;
                    timePicker.setVisibility(View.GONE);
                    datePicker.setVisibility(View.VISIBLE);
                    btn_back.setVisibility(View.GONE);
                } else {
                    // At stack 1 the user is on an extension table or the top-level custom input,
                    // so the category table is restored and back and confirm are hidden. The
                    // keyboard is hidden first because the custom input may have raised it.
                    if (stack == 1) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText_custom.getWindowToken(), 0);
                        clearView();
                        AnimationUtil.onFadeAnimation(getContext(), layout_type, true);
                        btn_back.setVisibility(View.GONE);
                        btn_confirm.setVisibility(View.GONE);
                        stack--;
                    } else if (stack == 2) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText_custom.getWindowToken(), 0);
                        clearView();
                        if (fileType == 2) {
                            AnimationUtil.onFadeAnimation(getContext(), layout_audio_type, true);
                        } else if (fileType == 3) {
                            AnimationUtil.onFadeAnimation(getContext(), layout_doc_type, true);
                        } else if (fileType == 1) {
                            AnimationUtil.onFadeAnimation(getContext(), layout_video_type, true);
                        } else if (fileType == 0) {
                            AnimationUtil.onFadeAnimation(getContext(), layout_image_type, true);
                        }
                        btn_confirm.setVisibility(View.GONE);
                        stack--;
                    }
                }
                break;
            // After sends sort 1 and before sends 0; the chosen button is tinted with enableColor,
            // the other reset, and isSorted unlocks the final confirm. Tapping again simply
            // repeats the same assignments.
            case R.id.btn_after:
                isSorted = true;
                dateSort = 1;
                btn_after.setTextColor(getContext().getResources().getColor(R.color.enableColor));
                btn_before.setTextColor(getContext().getResources().getColor(R.color.blackTextColor));
                break;
            case R.id.btn_before:
                isSorted = true;
                dateSort = 0;
                btn_after.setTextColor(getContext().getResources().getColor(R.color.blackTextColor));
                btn_before.setTextColor(getContext().getResources().getColor(R.color.enableColor));
                break;
        }
    }

    /**
     * Hides every direct child of layout_main; each caller then fades in the one panel it wants
     * shown.
     */
    private void clearView() {
        for (int i = 0; i < layout_main.getChildCount(); i++) {
            layout_main.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Only the date flow reports through this listener.
     */
    public void setTimeListener(DateConfirmListener listener) {
        this.dCallback = listener;
    }

    /**
     * Called from onCreate right after setContentView; adds nothing to the base version.
     */
    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    /**
     * Passes touch events to the base class unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * fileType is 0 to 4 as set by typeListener; extensionType is "all", a fixed lowercase
     * extension or the user's text as typed.
     */
    public interface TypeConfirmListener {
        void onConfirm(int fileType, String extensionType);
    }

    /**
     * sort is 1 for after and 0 for before; date is epoch milliseconds of the picked local date
     * and time, with seconds zero.
     */
    public interface DateConfirmListener {
        void onConfirm(int sort, long date);
    }
}
