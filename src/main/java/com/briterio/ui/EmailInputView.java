package com.briterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.EditText;

import com.briterio.ui.emailinputview.R;

/**
 * E-mail field: isValid() is true only for a well-formed address, and marks the field otherwise.
 */
public class EmailInputView extends EditText {

    public EmailInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHint(R.string.emailinputview_hint);
    }

    public boolean isValid() {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(getText().toString().trim()).matches();
        setError(valid ? null : getContext().getString(R.string.emailinputview_invalid_error));
        return valid;
    }
}
