/*
 * Shows a text file whose path arrives in the launching Intent's "filePath" extra. The file is
 * read on a daemon background thread, and the result is posted to the main thread through a
 * Handler half a second later, while a progress layout stays visible until then. The field txt
 * holds the last loaded or saved content, and edit, save, back and Up compare it with the
 * TextView's plain text to decide whether there are unsaved changes. A search panel highlights one
 * match at a time and keeps searchIndex as the end offset of the current match, shared by the
 * search box and the next and previous buttons. Menu items jump to a line, the top or the bottom,
 * change the font size through a dialog, and a two-finger pinch on the scroll view resizes the
 * text.
 */
package com.zensarix.manager.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.zensarix.manager.R;
import com.zensarix.manager.dialog.ConfirmDialog;
import com.zensarix.manager.dialog.FontSizeDailog;
import com.zensarix.manager.dialog.ToLineDialog;
import com.zensarix.manager.listener.ConfirmDialogListener;
import com.zensarix.manager.listener.TextViewerListener;
import com.zensarix.manager.util.Util;

import java.io.File;

/**
 * Registered in onResume as the scroll view's touch listener so that pinch gestures can change the
 * text size.
 */
public class TextViewerActivity extends AppCompatActivity implements View.OnTouchListener {

    private String filePath;
    /**
     * Content as last loaded or saved. It stays null until LoadRunnable delivers a non-null
     * result, and the menu and back handling treat null as still loading.
     */
    private String txt;
    private TextView textView_main;
    private ScrollView scrollView;
    private RelativeLayout layout_search;
    private RelativeLayout layout_progress;
    private EditText editText_serch;
    /**
     * Lowercased query set by performSearch. It is null until the first search action, so the next
     * and previous buttons do nothing before that.
     */
    private String search_txt;
    private ImageView btn_before, btn_next, btn_close;

    /**
     * First menu passed to onCreateOptionsMenu, kept so the edit and save items can be swapped
     * later.
     */
    private Menu mMenu;

    /**
     * Set when the edit item is chosen; while it is true, Up returns to view mode instead of
     * finishing.
     */
    private Boolean isEditMode = false;
    private ConfirmDialog confirmDialog;

    private Thread readThread;
    private Handler mHandler;

    /**
     * Offset just past the highlighted match. Next searches from here and previous searches before
     * it. It is reset to 0 whenever the query text changes.
     */
    private int searchIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_textviewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.textviewer_title));

        textView_main = (TextView) findViewById(R.id.textView_main);
        scrollView = (ScrollView) findViewById(R.id.scrollview_textviewer);
        layout_search = (RelativeLayout) findViewById(R.id.layout_search);
        layout_progress = (RelativeLayout) findViewById(R.id.layout_progress);
        btn_close = (ImageView) findViewById(R.id.image_searchmenu_close);
        editText_serch = (EditText) findViewById(R.id.editText_search);
        btn_before = (ImageView) findViewById(R.id.btn_before);
        btn_next = (ImageView) findViewById(R.id.btn_next);

        // The progress view stays up and the text stays hidden until LoadRunnable posts the loaded
        // content.
        layout_progress.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        textView_main.setTextIsSelectable(true);

        // Created on the main thread, so runnables posted to it from the loader thread run on the
        // UI thread.
        this.mHandler = new Handler();
        //Intent에서 파일 경로 받아오기
        Intent intent = getIntent();
        // Used both by the loader thread and by every save.
        filePath = intent.getStringExtra("filePath");

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layout_search.getVisibility() == View.VISIBLE) {
                    layout_search.setVisibility(View.GONE);
                    editText_serch.setText("");
                    // Setting the plain string drops the highlight span added by a search.
                    textView_main.setText(textView_main.getText().toString());
                    if(scrollView!=null)
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });

        editText_serch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handle = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        performSearch();
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the soft keyboard once the search has run, so the highlighted
                            // line is not covered.
                            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                        }
                        handle = true;
                        break;
                }
                return handle;
            }
        });

        editText_serch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit to the query restarts next-searching from the start of the text.
                // search_txt itself only changes when the search action runs.
                searchIndex = 0;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (search_txt == null)
                    return;
                // Text and query are both lowercased, so matching ignores case. Example: text "Ab
                // ab", query "ab", searchIndex 0 finds 0 and sets searchIndex to 2; the next press
                // finds 3 and sets 5.
                int index = textView_main.getText().toString().toLowerCase().indexOf(search_txt, searchIndex);
                if (index != -1) {
                    searchIndex = index + search_txt.length();
                    // The line's top is read from the layout of the text shown now, and the scroll
                    // is posted so it runs after the new text is set.
                    final int y = textView_main.getLayout().getLineTop(textView_main.getLayout().getLineForOffset(index));
                    SpannableStringBuilder sb = new SpannableStringBuilder(textView_main.getText().toString());
                    // The builder starts from the plain string, so only the new match is
                    // highlighted and earlier spans are dropped.
                    sb.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.appColor)), index, searchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView_main.setText(sb);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, y);
                        }
                    });
                } else if (index == -1) {
                    // With no further match, the cursor returns to 0 so the next press wraps to
                    // the first match.
                    searchIndex = 0;
                }
            }
        });

        btn_before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (search_txt == null)
                    return;
                // searchIndex is the end of the current match, so the search starts just before
                // that match. Both strings are lowercased, so matching ignores case.
                int index = textView_main.getText().toString().toLowerCase().lastIndexOf(search_txt,searchIndex-search_txt.length()-1);
                if (index != -1) {
                    // As with next, searchIndex becomes the end of the found match. Example: in
                    // "ab ab" with searchIndex 5, the search starts backwards from 5-2-1 = 2,
                    // finds 0, and searchIndex becomes 2.
                    searchIndex = index + search_txt.length();
                    final int y = textView_main.getLayout().getLineTop(textView_main.getLayout().getLineForOffset(index));
                    SpannableStringBuilder sb = new SpannableStringBuilder(textView_main.getText().toString());
                    sb.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.appColor)), index, searchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView_main.setText(sb);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, y);
                        }
                    });
                } else if (index == -1) {
                    // When nothing earlier matches, the cursor jumps past the text end so the
                    // next press wraps to the last match.
                    searchIndex = textView_main.getText().toString().length() + search_txt.length();
                }
            }
        });

        //읽기 스레드 실행
        readThread = new Thread(new LoadRunnable());
        // As a daemon, the loader thread does not keep the process alive.
        readThread.setDaemon(true);
        readThread.start();
    }

    /**
     * Runs on the keyboard's search action. It stores the lowercased query, highlights the first
     * match from the start of the text and scrolls to its line, or shows a toast when there is no
     * match.
     */
    private void performSearch() {
        search_txt = editText_serch.getText().toString().toLowerCase();
        if (search_txt == null)
            return;
        int index = textView_main.getText().toString().toLowerCase().indexOf(search_txt, 0);
        if (index != -1) {
            searchIndex = index + search_txt.length();
            SpannableStringBuilder sb = new SpannableStringBuilder(textView_main.getText().toString());
            sb.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.appColor)), index, searchIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView_main.setText(sb);
            final int y = textView_main.getLayout().getLineTop(textView_main.getLayout().getLineForOffset(index));
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, y);
                }
            });
        } else if (index == -1) {
            Util.showToast(this, getString(R.string.search_no));
        }
    }

    /**
     * Keeps the first menu instance and makes icons visible in the overflow menu when the menu is
     * a MenuBuilder.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.textviewer_menu, menu);
        if (mMenu == null)
            mMenu = menu;
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            //show icons in the overflow menu
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item except Up is refused while the file is still loading. An empty text is
        // refused only while the progress view is still showing.
        if (item.getItemId() != android.R.id.home) {
            if (txt == null) {
                Util.showToast(this, getString(R.string.loading));
                return false;
            }
            if (txt.isEmpty() && layout_progress.getVisibility() == View.VISIBLE) {
                Util.showToast(this, getString(R.string.loading));
                return false;
            }
        }

        switch (item.getItemId()) {
            case R.id.edit_menu: {
                isEditMode = true;
                // Giving the TextView an input type lets the text be edited in place. Reloading
                // txt also drops any search highlight.
                textView_main.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                textView_main.setText(txt);
                final MenuItem item1 = mMenu.findItem(R.id.edit_menu);
                final MenuItem item2 = mMenu.findItem(R.id.save_menu);
                item1.setVisible(false);
                item2.setVisible(true);
                Util.showToast(this, getString(R.string.switch_editmode));
                return true;
            }
            case R.id.save_menu:
                // txt is updated before writing, so later back or Up checks see no unsaved change.
                final String text = textView_main.getText().toString();
                txt = text;
                Util.saveFile(this, filePath, text);
                Util.showToast(this, getString(R.string.savedone));
                return true;
            case R.id.search_menu:
                if (layout_search.getVisibility() == View.GONE) {
                    layout_search.setVisibility(View.VISIBLE);
                }
                return true;
            case R.id.toLine_menu:
                // The dialog reports a 1-based line number, and the scroll is posted to the scroll
                // view's queue.
                final ToLineDialog dialog = new ToLineDialog(this);
                dialog.setListener(new TextViewerListener() {
                    @Override
                    public void onChangedValue(final int value) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                int y = 0;
                                // split drops trailing empty strings, so blank lines at the end of
                                // the file are not counted.
                                String[] txtSplit = txt.split("\n");
                                if ((txtSplit.length) >= value) {
                                    // value is 1-based: the line starts after the lines and
                                    // line breaks before it.
                                    int index = 0;
                                    // Example: for txt "ab\ncd\nef" and value 3, index is 3+3 = 6,
                                    // the offset of "e". getLineForOffset then maps it to a
                                    // laid-out line, which can differ from the file line when
                                    // lines wrap.
                                    for (int i = 0; i < value - 1; i++) index += txtSplit[i].length() + 1;
                                    y = textView_main.getLayout().getLineForOffset(index);
                                    y = textView_main.getLayout().getLineTop(y);
                                } else if (txtSplit.length < value) {//end of file
                                    // A number past the last line scrolls to the top of the line
                                    // after the last laid-out line, which is the bottom of the
                                    // text.
                                    int count = textView_main.getLineCount();
                                    y = textView_main.getLayout().getLineTop(count);
                                }
                                scrollView.scrollTo(0, y);
                            }
                        });
                    }
                });
                dialog.show();
                return true;
            case R.id.toTop_menu:
                if (scrollView != null)
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                return true;
            case R.id.toBottom_menu:
                if (scrollView != null)
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                return true;
            case R.id.fontSize_menu:
                // The size is converted from pixels back to sp, so the dialog starts at the value
                // it later applies with COMPLEX_UNIT_SP.
                int nowSize = (int) (textView_main.getTextSize() / getResources().getDisplayMetrics().scaledDensity );
                FontSizeDailog dailog = new FontSizeDailog(this,nowSize);
                dailog.setListener(new TextViewerListener() {
                    @Override
                    public void onChangedValue(int value) {
                        textView_main.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
                    }
                });
                dailog.show();
                return true;
            case android.R.id.home:
                // Up in edit mode always leaves edit mode. If the text differs from txt, a dialog
                // asks to save or discard; otherwise it switches straight back to view mode.
                if (isEditMode) {//에디트모드 on일 때
                    isEditMode = false;
                    if (!txt.equals(textView_main.getText().toString())) {
                        ConfirmDialog dialog2 = new ConfirmDialog(this, R.string.filemodified_title, R.string.text_save, R.string.discard, R.string.save);
                        final ConfirmDialog finalDialog = dialog2;
                        dialog2.setDialogLisitener(new ConfirmDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                final MenuItem item1 = mMenu.findItem(R.id.edit_menu);
                                final MenuItem item2 = mMenu.findItem(R.id.save_menu);
                                // Saving copies the edited text into txt before writing, so the
                                // view and the stored content agree.
                                txt = textView_main.getText().toString();
                                // Clearing the input type returns the TextView to read-only
                                // display.
                                textView_main.setRawInputType(InputType.TYPE_NULL);
                                textView_main.setText(txt);
                                item1.setVisible(true);
                                item2.setVisible(false);
                                Util.saveFile(TextViewerActivity.this, filePath, txt);
                                Util.showToast(TextViewerActivity.this, getString(R.string.savedone));
                                finalDialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick() {
                                final MenuItem item1 = mMenu.findItem(R.id.edit_menu);
                                final MenuItem item2 = mMenu.findItem(R.id.save_menu);
                                textView_main.setRawInputType(InputType.TYPE_NULL);
                                // Discarding restores the view from txt, which throws away the
                                // edits.
                                textView_main.setText(txt);
                                item1.setVisible(true);
                                item2.setVisible(false);
                                Util.showToast(TextViewerActivity.this, getString(R.string.switch_viewmode));
                                finalDialog.dismiss();
                            }
                        });
                        dialog2.show();
                    } else {
                        final MenuItem item1 = mMenu.findItem(R.id.edit_menu);
                        final MenuItem item2 = mMenu.findItem(R.id.save_menu);
                        textView_main.setRawInputType(InputType.TYPE_NULL);
                        textView_main.setText(txt);
                        item1.setVisible(true);
                        item2.setVisible(false);
                        Util.showToast(this, getString(R.string.switch_viewmode));
                    }
                    return true;
                } else {
                    finish();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits at once while loading, because there is nothing to compare yet.
        if (txt == null) {
            finish();
            return;
        }
        // The comparison uses the plain text, so a search highlight alone does not count as a
        // change.
        if (!txt.equals(textView_main.getText().toString())) {
            // Kept in a field so onDestroy can dismiss it if the activity goes away while it is
            // showing.
            confirmDialog = new ConfirmDialog(this, R.string.filemodified_title, R.string.text_save, R.string.discard, R.string.save);
            confirmDialog.setDialogLisitener(new ConfirmDialogListener() {
                @Override
                public void onPositiveClick() {
                    Util.saveFile(TextViewerActivity.this, filePath, textView_main.getText().toString());
                    finish();
                }

                @Override
                public void onNegativeClick() {
                    finish();
                }
            });
            confirmDialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        //읽기 스레드 종료하기
        if (readThread != null) {
            // Interrupts the loader and waits up to 10 ms for it before dropping the reference.
            readThread.interrupt();
            if (readThread != null) {
                try {
                    readThread.join(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readThread = null;
            }
        }
    }

    /**
     * Reads the file on the worker thread, then hands the result to the main thread after 500 ms.
     * A null result leaves the progress view showing and txt null, so the menus keep refusing with
     * the loading toast.
     */
    public class LoadRunnable implements Runnable {
        @Override
        public void run() {
            //텍스트 파일 읽어들이기
            final String loaded = Util.readText(new File(filePath));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loaded != null) {
                        txt = loaded;
                        textView_main.setText(txt);
                        layout_progress.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                }
            },500);

        }
    }

    /**
     * Distance between the two fingers at the previous pinch step, set back to 0 when a finger
     * lifts.
     */
    private double distance = 0.0;
    /**
     * Euclidean distance between two points in pixels.
     */
    private Double getDistance(int x1, int y1, int x2, int y2){
        int x = x1-x2;
        int y = y1-y2;
        return  Math.sqrt(x*x + y*y);
    }

    /**
     * Pointer IDs and positions for pointer indexes 0 and 1 of a two-finger gesture.
     */
    private int[] id = new int[2];
    private int x[] = new int[2];
    private int y[] = new int[2];

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //안드로이드 화면에 touch 발생시

        int pointCnt = event.getPointerCount();     //현재 터치 개수 가져오기
        // Masking removes the pointer index bits, so a second finger going down matches
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The baseline distance is recorded only when exactly two fingers are down.
                if(pointCnt == 2) {
                    for(int i=0; i<pointCnt; i++){
                        id[i] = event.getPointerId(i);  //첫번째 터치, 두번째 터치 구분용 ID
                        x[i] = (int) event.getX(i);     //첫번째, 두번째 터치의 x 좌표
                        y[i] = (int) event.getY(i);     //첫번째, 두번째 터치의 y 좌표
                        distance = getDistance(x[0],y[0],x[1],y[1]);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:       //터치 이동시
                //two finger
                if(pointCnt == 2) {
                    for(int i=0; i<pointCnt; i++){
                        id[i] = event.getPointerId(i);
                        x[i] = (int) event.getX(i);
                        y[i] = (int) event.getY(i);
                    }
                    double curDistance = getDistance(x[0],y[0],x[1],y[1]);
                    // Current text size in sp, the unit the new size is applied in.
                    int width = (int) (textView_main.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
                    if(curDistance > distance){ // zoom in

                        if(width <= 30){
                            // The step is the eighth root of the finger distance, truncated.
                            // Example: 256 px gives 2, so size 14 becomes 16. Growth is applied
                            // only while the size is at most 30, so it can end one step above 30.
                            width += (int)Math.sqrt(Math.sqrt(Math.sqrt(curDistance)));
                        }

                        textView_main.setTextSize(TypedValue.COMPLEX_UNIT_SP, width);
                        distance = curDistance;
                    } else{ // zoom out
                        // Shrinking happens only above 6, so one step can take the size below 6.
                        // Example: 7 with a step of 2 becomes 5.
                        if(width > 6){
                            width -= (int)Math.sqrt(Math.sqrt(Math.sqrt(curDistance)));
                        }
                        textView_main.setTextSize(TypedValue.COMPLEX_UNIT_SP, width);
                        // Each move compares against the previous step's distance, so the size
                        // keeps changing on every move while the fingers keep spreading or
                        // closing.
                        distance = curDistance;

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                distance = 0;
                break;
        }
        // Returning false leaves the event to the ScrollView, so normal scrolling still works
        // alongside the pinch.
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached here rather than in onCreate, so it is set again each time the
        // activity resumes.
        if(scrollView!=null) scrollView.setOnTouchListener(this);
    }
}
