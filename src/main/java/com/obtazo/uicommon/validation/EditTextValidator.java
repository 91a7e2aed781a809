/*
 * Checks an EditText's current text against an ordered list of ValidationExecutor rules and puts
 * the first failing rule's error message on the field. Callers chain addExecutor calls, then call
 * validate directly or through executeOnTextChanged, which reruns it on every text change.
 */
package com.obtazo.uicommon.validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.obtazo.commonandroid.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Validator for edittext
 * 
 */
public class EditTextValidator {

    private Context mContext;
    private EditText mEditText;
    /**
     * Checked in insertion order, so this order decides which error message appears when several
     * rules fail.
     */
    private List<ValidationExecutor> mValidationExecutors;

    /**
     * Construct
     * 
     * @param context
     * @param editText
     */
    public EditTextValidator(Context context, EditText editText) {
        mContext = context;
        mEditText = editText;
        mValidationExecutors = new ArrayList<ValidationExecutor>();
    }

    /**
     * Add validation executor
     * 
     * @param executor
     * @return
     */
    public EditTextValidator addExecutor(ValidationExecutor executor) {
        if (!Utility.isNull(executor)) {
        	mValidationExecutors.add(executor);
        }
        // Returning this lets addExecutor and executeOnTextChanged calls be chained.
        return this;
    }

    /**
     * Do validate on validation data
     * 
     * @return
     */
    public boolean validate() {
        for (ValidationExecutor executor : mValidationExecutors) {
            if (Utility.isNull(executor)) {
                continue;
            }
            // The text is read again for each executor, so every executor sees the field's current
            // contents.
            if (executor.doValidate(mContext, mEditText.getText().toString())) {
                continue;
            }
            mEditText.setError(executor.getErrorMessage());
            // Returns at the first failure, so later executors do not run and only this message is
            // set.
            return false;
        }
        return true;
    }

    public EditTextValidator executeOnTextChanged() {
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs after every edit, and the boolean result is ignored.
                validate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return this;
    }

    public EditText getEditText() {
        return mEditText;
    }
}
