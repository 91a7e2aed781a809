package com.obtazo.uicommon.validation;

import android.content.Context;

/**
 * Subclasses return true from doValidate when the text passes. On false, EditTextValidator shows
 * getErrorMessage on the field.
 */
public abstract class ValidationExecutor {
    
    protected Context mContext = null;
    protected String mErrorMessage = null;

    /**
     * Constructor
     * 
     * @param context
     * @param errorMessage
     */
    public ValidationExecutor(Context context, String errorMessage) {
        mContext = context;
        mErrorMessage = errorMessage;
    }
    
    /**
     * Do validation
     * 
     * @param text
     * @return
     */
    public abstract boolean doValidate(Context context, String text);

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

}
