/*
 * Configures itself in the constructor as a single-line, centred, large-text field held to
 * CODE_LENGTH characters, and checks its text after every change. Each time the text reaches
 * exactly that length, the listener set through setOnCodeListener receives it. setCode and
 * showSoftInput let the caller reset the field and bring up the keyboard.
 */
package com.evterel.component.widget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Input for a short verification code (4 letters or digits). Once the whole code has been typed
 * the code listener is called with it.
 */
public class CodeInput extends AppCompatEditText {

    private static final int CODE_LENGTH = 4;

    private Function1<? super String, Unit> onCodeListener;

    public CodeInput(Context context) {
        this(context, null);
    }

    public CodeInput(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CodeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The length filter truncates input beyond four characters, so pasting six keeps the first
        // four and afterTextChanged never sees a longer text.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // setLetterSpacing exists only from API 21, so older devices keep normal spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLetterSpacing(0.8f);
        }
        // A hint given in XML is kept; the default text applies only when none was set.
        if (getHint() == null) {
            setHint("请输入图形验证码");
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires every time the text becomes exactly four characters, including when
                // setCode sets a full code, and again after a character is deleted and retyped;
                // nothing fires while no listener is set.
                if (s.length() == CODE_LENGTH && onCodeListener != null) {
                    onCodeListener.invoke(s.toString());
                }
            }
        });
    }

    /**
     * Takes a Kotlin function type so a Kotlin lambda can be passed; its Unit result is ignored.
     */
    public void setOnCodeListener(Function1<? super String, Unit> listener) {
        this.onCodeListener = listener;
    }

    /**
     * Replaces the typed code ("" clears it).
     */
    public void setCode(String code) {
        setText(code);
        // Moves the cursor after the new text so typing continues at the end.
        setSelection(length());
    }

    public void showSoftInput() {
        // Focus comes first, since the keyboard is shown for a focused view; the call is skipped
        // if the input method service is unavailable.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
