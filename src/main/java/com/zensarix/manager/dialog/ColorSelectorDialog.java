/*
 * Lets the user pick a color in a bottom dialog and hands the result to a listener on confirm. The
 * user can pick from ten fixed swatch buttons or drag red, green, blue and alpha seek bars. The
 * caller sets the starting color with setDefaultColor before the dialog is created, can register a
 * ColorSelectorListener, and then shows it. The current choice is held twice: as intColor, an ARGB
 * int, and as hexColor, #AARRGGBB text. The static helpers convertHexColor, getRGB and
 * inputOpacity move between the two forms and split out channels, and both seek bar drags and
 * swatch clicks rewrite these fields and the preview.
 */
package com.zensarix.manager.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensarix.manager.R;

public class ColorSelectorDialog extends BottomDialog implements View.OnClickListener {
    //Quick color btn
    private TextView btn_red, btn_pink, btn_purple, btn_deepPurple, btn_indigo, btn_blue, btn_teal, btn_green, btn_black, btn_white;

    //Control
    private TextView textView_R, textView_B, textView_G, textView_A;
    /**
     * Each bar runs from 0 to 255 once onCreate sets its max, and the text view beside each bar
     * echoes its current value.
     */
    private SeekBar seekBar_R, seekBar_B, seekBar_G, seekBar_A;

    //Show Color
    private TextView textView_showColor, textView_colorCode;

    //Dialog
    private TextView btn_confirm, btn_cancel;

    //Default Value
    private String hexColor;
    /**
     * The seek bar listener keeps these channel values in step, including when progress is changed
     * from code. Only user drags rebuild the color from them.
     */
    private int rValue, gValue, bValue, aValue;
    /**
     * The current color as an ARGB int. This is the value onConfirm receives.
     */
    private int intColor;

    /**
     * Null until setListener is called, in which case confirm just dismisses.
     */
    private ColorSelectorListener mCallback; // 회신 콜백

    public ColorSelectorDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_colorselector);

        onBottomDraw();

        //Dialog bntview
        btn_confirm = (TextView) findViewById(R.id.confirm);
        btn_cancel = (TextView) findViewById(R.id.cancel);

        //Quick color btn
        btn_red = (TextView) findViewById(R.id.btn_red);
        btn_pink = (TextView) findViewById(R.id.btn_pink);
        btn_purple = (TextView) findViewById(R.id.btn_purple);
        btn_deepPurple = (TextView) findViewById(R.id.btn_deepPurple);
        btn_indigo = (TextView) findViewById(R.id.btn_indigo);
        btn_blue = (TextView) findViewById(R.id.btn_blue);
        btn_teal = (TextView) findViewById(R.id.btn_teal);
        btn_green = (TextView) findViewById(R.id.btn_green);
        btn_black = (TextView) findViewById(R.id.btn_black);
        btn_white = (TextView) findViewById(R.id.btn_white);

        //SeekBar
        textView_R = (TextView) findViewById(R.id.textView_R);
        textView_B = (TextView) findViewById(R.id.textView_B);
        textView_G = (TextView) findViewById(R.id.textView_G);
        textView_A = (TextView) findViewById(R.id.textView_A);
        seekBar_A = (SeekBar) findViewById(R.id.seekBar_A);
        seekBar_B = (SeekBar) findViewById(R.id.seekBar_B);
        seekBar_G = (SeekBar) findViewById(R.id.seekBar_G);
        seekBar_R = (SeekBar) findViewById(R.id.seekBar_R);

        // Caps each channel at 255 so that progress maps one to one onto an 8-bit color component.
        seekBar_R.setMax(255);
        seekBar_G.setMax(255);
        seekBar_B.setMax(255);
        seekBar_A.setMax(255);

        //Show color
        textView_showColor = (TextView) findViewById(R.id.textView_showColor);
        textView_colorCode = (TextView) findViewById(R.id.textView_colorCode);

        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        //SeekBar listener
        seekBar_R.setOnSeekBarChangeListener(seekBarListener(seekBar_R));
        // The listeners are attached before the progress is set below. Those setProgress calls
        // therefore pass through onProgressChanged with the user flag false and load rValue,
        // gValue, bValue and aValue from the default color.
        seekBar_B.setOnSeekBarChangeListener(seekBarListener(seekBar_B));
        seekBar_G.setOnSeekBarChangeListener(seekBarListener(seekBar_G));
        seekBar_A.setOnSeekBarChangeListener(seekBarListener(seekBar_A));

        //Set run quickColorSelector
        btn_red.setOnClickListener(quickColorSelector());
        // Every swatch gets its own instance of the same listener, which tells the buttons apart
        // by view id.
        btn_pink.setOnClickListener(quickColorSelector());
        btn_purple.setOnClickListener(quickColorSelector());
        btn_deepPurple.setOnClickListener(quickColorSelector());
        btn_indigo.setOnClickListener(quickColorSelector());
        btn_blue.setOnClickListener(quickColorSelector());
        btn_teal.setOnClickListener(quickColorSelector());
        btn_green.setOnClickListener(quickColorSelector());
        btn_black.setOnClickListener(quickColorSelector());
        btn_white.setOnClickListener(quickColorSelector());

        //Set Current Default Color & int & hex
        textView_showColor.setBackgroundColor(intColor);
        // hexColor comes from setDefaultColor. If that was never called, hexColor is null and the
        // getRGB calls below fail on its length.
        textView_colorCode.setText(hexColor);

        //Set Current Default Control
        seekBar_R.setProgress(getRGB(hexColor, 1));
        // hexColor is in #AARRGGBB form here, so mode 1 reads characters 3 and 4. For example,
        // "#FF3F51B5" gives R = 0x3F = 63.
        textView_R.setText(Integer.toString(getRGB(hexColor, 1)));

        seekBar_G.setProgress(getRGB(hexColor, 2));
        textView_G.setText(Integer.toString(getRGB(hexColor, 2)));

        seekBar_B.setProgress(getRGB(hexColor, 3));
        textView_B.setText(Integer.toString(getRGB(hexColor, 3)));

        seekBar_A.setProgress(getRGB(hexColor, 4));
        textView_A.setText(Integer.toString(getRGB(hexColor, 4)));

        //input alpha value
        hexColor = inputOpacity(hexColor, getRGB(hexColor, 4));
    }

    @Override
    public void onClick(View view) {
        // Only the two dialog buttons are registered with this listener, so any other id falls
        // through with no action.
        switch (view.getId()){
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                // The callback is optional. Confirm reports intColor, including the chosen alpha,
                // and then closes the dialog the same way cancel does.
                if(mCallback != null){
                    mCallback.onConfirm(intColor);
                }
                dismiss();
                break;
        }
    }

    //RGB seekBarListener(parameter: target SeekBar)
    private SeekBar.OnSeekBarChangeListener seekBarListener(View view){
        // The view argument fixes which channel this listener instance updates, whatever seekBar
        // is passed to each callback.
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
                seekBar.setProgress(progress);
                int changedProgress = progress;
                switch (view.getId()){
                    case R.id.seekBar_R:
                        textView_R.setText(Integer.toString(changedProgress));
                        rValue = changedProgress;
                        break;
                    case R.id.seekBar_G:
                        textView_G.setText(Integer.toString(changedProgress));
                        gValue = changedProgress;
                        break;
                    case R.id.seekBar_B:
                        textView_B.setText(Integer.toString(changedProgress));
                        bValue = changedProgress;
                        break;
                    case R.id.seekBar_A:
                        textView_A.setText(Integer.toString(changedProgress));
                        aValue = changedProgress;
                        break;
                }

                //user touch event
                if(changed){
                    // Runs only for user drags, not for setProgress calls from code. Color.rgb
                    // yields an opaque color, so the alpha is spliced in through the hex text:
                    // with R 255, G 0, B 0 and A 128, "#FFFF0000" becomes "#80FF0000".
                    intColor = Color.rgb(rValue, gValue, bValue);
                    hexColor = convertHexColor(intColor);
                    hexColor = inputOpacity(hexColor, aValue);
                    textView_showColor.setBackgroundColor(Color.parseColor(hexColor));
                    // Reading back the preview's ColorDrawable turns the hex text into an ARGB
                    // int, here 0x80FF0000, which becomes the new intColor.
                    ColorDrawable cd = (ColorDrawable) textView_showColor.getBackground();
                    intColor = cd.getColor();

                    textView_showColor.setBackgroundColor(intColor);
                    textView_colorCode.setText(hexColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }

    //Quick color selector
    private View.OnClickListener quickColorSelector(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each swatch's color is read from its layout background. Those backgrounds must
                // be plain ColorDrawables, or the cast throws ClassCastException.
                switch (view.getId()){
                    case R.id.btn_red:
                        ColorDrawable cd1 = (ColorDrawable) btn_red.getBackground();
                        intColor = cd1.getColor();
                        break;
                    case R.id.btn_pink:
                        ColorDrawable cd2 = (ColorDrawable) btn_pink.getBackground();
                        intColor = cd2.getColor();
                        break;
                    case R.id.btn_purple:
                        ColorDrawable cd3 = (ColorDrawable) btn_purple.getBackground();
                        intColor = cd3.getColor();
                        break;
                    case R.id.btn_deepPurple:
                        ColorDrawable cd4 = (ColorDrawable) btn_deepPurple.getBackground();
                        intColor = cd4.getColor();
                        break;
                    case R.id.btn_indigo:
                        ColorDrawable cd5 = (ColorDrawable) btn_indigo.getBackground();
                        intColor = cd5.getColor();
                        break;
                    case R.id.btn_blue:
                        ColorDrawable cd6 = (ColorDrawable) btn_blue.getBackground();
                        intColor = cd6.getColor();
                        break;
                    case R.id.btn_teal:
                        ColorDrawable cd7 = (ColorDrawable) btn_teal.getBackground();
                        intColor = cd7.getColor();
                        break;
                    case R.id.btn_green:
                        ColorDrawable cd8 = (ColorDrawable) btn_green.getBackground();
                        intColor = cd8.getColor();
                        break;
                    case R.id.btn_black:
                        ColorDrawable cd9 = (ColorDrawable) btn_black.getBackground();
                        intColor = cd9.getColor();
                        break;
                    case R.id.btn_white:
                        ColorDrawable cd10 = (ColorDrawable) btn_white.getBackground();
                        intColor = cd10.getColor();
                        break;
                }

                hexColor = convertHexColor(intColor);
                textView_showColor.setBackgroundColor(intColor);
                textView_colorCode.setText(hexColor);

                // Moving the bars from code reports changed as false, so the bar listener only
                // updates the labels and channel fields and does not recompute the color.
                seekBar_R.setProgress(getRGB(hexColor, 1));
                textView_R.setText(Integer.toString(getRGB(hexColor, 1)));
                seekBar_G.setProgress(getRGB(hexColor, 2));
                textView_G.setText(Integer.toString(getRGB(hexColor, 2)));
                seekBar_B.setProgress(getRGB(hexColor, 3));
                textView_B.setText(Integer.toString(getRGB(hexColor, 3)));

                //quick colors are always fully opaque
                seekBar_A.setProgress(255);
                textView_A.setText(Integer.toString(255));

                // Forces the alpha digits to FF to match the alpha bar set above, even if the
                // swatch background carried another alpha.
                hexColor = inputOpacity(hexColor, 255);
                textView_colorCode.setText(hexColor);

                textView_showColor.setBackgroundColor(Color.parseColor(hexColor));
                ColorDrawable cd = (ColorDrawable) textView_showColor.getBackground();
                // intColor is refreshed from the preview so that it matches the hex text shown.
                intColor = cd.getColor();
            }
        };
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

    //HEX color 0xAARRGGBB -> "#AARRGGBB"
    public static String convertHexColor(int intColor) {
        // %08X prints all 32 bits as eight uppercase digits, alpha first, and prints negative ints
        // as unsigned. For example, Color.RED (0xFFFF0000) gives "#FFFF0000".
        return String.format("#%08X", intColor);
    }

    //extract from HEXcolor(#RRGGBB or #AARRGGBB): R(1), G(2), B(3), A(4)
    public static int getRGB(String text, int mode) {
        // Picks the two hex digits for the channel by string position. For "#80FF0000", mode 4
        // reads "80" = 128 and mode 1 reads "FF" = 255. Text in #RRGGBB form has no alpha, so mode
        // 4 returns 0 there. Any other length or mode leaves the whole string, and its '#' makes
        // parseInt throw NumberFormatException.
        if(text.length() == 7){
            if(mode == 1){
                text = text.substring(1, 3);
            }else if(mode == 2){
                text = text.substring(3, 5);
            }else if(mode == 3){
                text = text.substring(5, 7);
            }else if(mode == 4){
                return 0;
            }
        }else if(text.length() == 9){
            if(mode == 1){
                text = text.substring(3, 5);
            }else if(mode == 2){
                text = text.substring(5, 7);
            }else if(mode == 3){
                text = text.substring(7, 9);
            }else if(mode == 4){
                text = text.substring(1, 3);
            }

        }
        return Integer.parseInt(text,16);
    }

    //input opacity
    private String inputOpacity(String _hexColor, int alpha){
        String newHexColor = _hexColor;
        // Converts alpha to two uppercase hex digits, zero-padding values below 16: 10 becomes
        // "0A" and 200 becomes "C8".
        String strAlpha = "00";

        // Six-digit text gains the alpha in front, and eight-digit text has its first two digits
        // replaced. Text of any other length is returned as given.
        if(newHexColor.length() == 7){
            if(alpha < 16){
                strAlpha = "0" + Integer.toHexString(alpha).toUpperCase();
                if(alpha == 0){
                    strAlpha = "00";
                }
            }else{
                strAlpha = Integer.toHexString(alpha).toUpperCase();
            }
            newHexColor = "#" + strAlpha + newHexColor.substring(1);  //ARGB code(#AARRGGBB)
        }else if(newHexColor.length() == 9){
            if(alpha < 16){
                strAlpha = "0" + Integer.toHexString(alpha).toUpperCase();
                if(alpha == 0){
                    strAlpha = "00";
                }
            }else{
                strAlpha = Integer.toHexString(alpha).toUpperCase();
            }
            newHexColor = "#" + strAlpha + newHexColor.substring(3);  //ARGB code(#AARRGGBB)
        }
        return newHexColor;
    }

    public void setListener(ColorSelectorListener callback){
        // Replaces any earlier listener. It is read only when confirm is clicked, so it can be set
        // before or after showing.
        mCallback = callback;
    }

    public void setDefaultColor(int intDefaultColor){
        // Must run before the dialog is created, since onCreate builds the preview and the bars
        // from hexColor.
        intColor = intDefaultColor;
        hexColor = convertHexColor(intColor);
    }

    public interface ColorSelectorListener{
        void onConfirm(int intColor);
    }
}
