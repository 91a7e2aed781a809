/*
 * Parses a cached string of pipe-separated fields into an immutable holder of a user name, email
 * address and subject, read back through getters only.
 */
package com.obtazo.commonandroid.Freshdesk;

import android.text.TextUtils;

public class CachedData {
    private String mUserName;
    private String mEmailAddress;
    private String mSubject;

    private CachedData(String mUserName, String mEmailAddress, String mSubject) {
        this.mUserName = mUserName;
        this.mEmailAddress = mEmailAddress;
        this.mSubject = mSubject;
    }

    public static CachedData fromString(String cachedData) {
        if (TextUtils.isEmpty(cachedData))
            return null;

        String[] components = cachedData.split("\\|");
        String userName = "";
        String emailAddress = "";
        String subject = "";
        if (components.length >= 2) {
            userName = components[0];
            emailAddress = components[1];
            if (components.length >= 3)
                subject = components[2];
        }
        return new CachedData(userName, emailAddress, subject);
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getUserName() {
        return mUserName;
    }

}
