package com.selbetia.passconnect.ui;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a sign-in field in the app's sans font (password input would switch it to monospace):
 * the hint in the normal style, entered text in bold.
 */
public class LoginFontTextWatcher implements TextWatcher {

    private final EditText mField;

    public LoginFontTextWatcher(EditText field) {
        mField = field;
        applyFont(field.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        applyFont(s);
    }

    private void applyFont(CharSequence text) {
        mField.setTypeface(Typeface.SANS_SERIF, text.length() > 0 ? Typeface.BOLD : Typeface.NORMAL);
    }
}
