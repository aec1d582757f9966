// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * An amount keypad: a display of the amount (whole currency units) above the digit keys, a
 * backspace key and an enter key. Digits change the amount; backspace and enter are handed to
 * the listener, which decides what they do.
 */
public class iM3Keypad extends LinearLayout {

    /** What the screen hears from the keypad. */
    public interface KeypadListener {
        /** The amount changed; asString is its digits as typed. */
        void onValueChanged(iM3Keypad keypad, BigDecimal value, String asString);

        void onBackspacePressed(iM3Keypad keypad);

        void onEnterPressed(iM3Keypad keypad);
    }

    private static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232B", "0", "OK" };

    private final TextView mDisplay;
    private String mDigits = "";
    private KeypadListener mListener;

    public iM3Keypad(Context context) {
        this(context, null);
    }

    public iM3Keypad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDisplay = new TextView(context);
        mDisplay.setGravity(Gravity.CENTER);
        mDisplay.setTextSize(32);
        addView(mDisplay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            final String key = KEYS[i];
            Button button = new Button(context);
            button.setText(key);
            button.setContentDescription(key.equals("\u232B") ? "Backspace" : key);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        show();
    }

    public void setKeypadListener(KeypadListener listener) {
        mListener = listener;
    }

    /** The amount, zero when nothing is typed. */
    public BigDecimal getValue() {
        return mDigits.isEmpty() ? BigDecimal.ZERO : new BigDecimal(mDigits);
    }

    public void setValue(BigDecimal value) {
        mDigits = value.stripTrailingZeros().toPlainString();
        changed();
    }

    /** Adds a digit at the end of the amount (a lone 0 is replaced). */
    public void appendDigit(int digit) {
        mDigits = (mDigits.equals("0") ? "" : mDigits) + digit;
        changed();
    }

    /** Removes the last digit. */
    public void backspace() {
        if (!mDigits.isEmpty()) {
            mDigits = mDigits.substring(0, mDigits.length() - 1);
            changed();
        }
    }

    public void clear() {
        mDigits = "";
        changed();
    }

    private void onKey(String key) {
        if (key.equals("OK")) {
            if (mListener != null) mListener.onEnterPressed(this);
        } else if (key.equals("\u232B")) {
            if (mListener != null) mListener.onBackspacePressed(this);
        } else {
            appendDigit(Integer.parseInt(key));
        }
    }

    private void changed() {
        show();
        if (mListener != null) {
            mListener.onValueChanged(this, getValue(), mDigits);
        }
    }

    private void show() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMinimumFractionDigits(0);
        mDisplay.setText(format.format(getValue()));
    }
}
