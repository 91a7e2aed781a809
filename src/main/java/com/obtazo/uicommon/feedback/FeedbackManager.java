package com.obtazo.uicommon.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Opens the feedback screen, where the user writes a helpdesk ticket.
 */
public class FeedbackManager {
    static final String EXTRA_SUBJECT = "subject";
    static final String EXTRA_TAGS = "tags";
    static final String EXTRA_ATTACHMENT = "attachment";

    private static FeedbackManager mInstance;

    public static synchronized FeedbackManager getInstance() {
        if (mInstance == null) {
            mInstance = new FeedbackManager();
        }
        return mInstance;
    }

    /**
     * subject (when not null) fills the subject field, tags go with the ticket, and attachment
     * (a file Uri, may be null) is sent with it.
     */
    public void showFeedbackActivity(Activity activity, String subject, ArrayList<String> tags, Uri attachment) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putStringArrayListExtra(EXTRA_TAGS, tags);
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
        activity.startActivity(intent);
    }

    public void showFeedbackActivity(Activity activity, ArrayList<String> tags) {
        showFeedbackActivity(activity, null, tags, null);
    }
}
