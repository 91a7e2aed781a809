/*
 * Reads the tags, the optional attachment Uri and the subject from the starting intent. Name,
 * email and subject are prefilled from the cached "name|email|subject" text, and a subject from
 * the intent replaces the cached one. send validates all four fields, caches the trimmed triple,
 * builds the ticket, disables the button and starts SendTask. SendTask posts the ticket on a
 * background thread and reports back on the main thread. On success it shows the ticket id in a
 * toast and finishes; otherwise it re-enables the button and shows the error message in a dialog.
 * Because the button stays disabled while a request runs, a double tap cannot start a second task.
 */
package com.obtazo.uicommon.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.commonandroid.Freshdesk.CachedData;
import com.obtazo.commonandroid.Freshdesk.FreshdeskService;
import com.obtazo.commonandroid.Freshdesk.TicketEntity;
import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.commonandroid.R;
import com.obtazo.uicommon.activity.BaseActivity;
import com.obtazo.uicommon.validation.EditTextValidator;
import com.obtazo.uicommon.validation.ValidationExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The feedback form: name, email, subject and description become a helpdesk ticket, sent with the
 * tags and the attachment that FeedbackManager passed. Name, email and subject are kept for the
 * next time.
 */
public class FeedbackActivity extends BaseActivity {
    private EditText mName;
    private EditText mEmail;
    private EditText mSubject;
    private EditText mDescription;
    private Button mSend;
    /**
     * One validator per field in form order. The notEmpty executor is shared by all four fields,
     * and only the email field also gets the address-format check.
     */
    private List<EditTextValidator> mValidators = new ArrayList<>();
    private ArrayList<String> mTags;
    private Uri mAttachment;

    @Override
    protected void setupLayout() {
        setupTitle(getString(R.string.common_feedback));
        setContentView(R.layout.activity_feedback);

        mName = (EditText) findViewById(R.id.feedback_name);
        mEmail = (EditText) findViewById(R.id.feedback_email);
        mSubject = (EditText) findViewById(R.id.feedback_subject);
        mDescription = (EditText) findViewById(R.id.feedback_description);
        mSend = (Button) findViewById(R.id.feedback_send);
        TextView attachmentView = (TextView) findViewById(R.id.feedback_attachment);

        // This is null when the intent carries no tags, and it is passed to the ticket as it is.
        mTags = getIntent().getStringArrayListExtra(FeedbackManager.EXTRA_TAGS);
        mAttachment = getIntent().getParcelableExtra(FeedbackManager.EXTRA_ATTACHMENT);
        if (mAttachment != null) {
            // Only the last path segment is shown. For example, a Uri ending in "/logs/app.zip"
            // shows "app.zip".
            attachmentView.setText(getString(R.string.common_feedback_attachment, mAttachment.getLastPathSegment()));
            attachmentView.setVisibility(View.VISIBLE);
        } else {
            attachmentView.setVisibility(View.GONE);
        }

        // When nothing usable is cached, the three fields start empty.
        CachedData cachedData = CachedData.fromString(PreferenceUtility.getCachedData());
        if (cachedData != null) {
            mName.setText(cachedData.getUserName());
            mEmail.setText(cachedData.getEmailAddress());
            mSubject.setText(cachedData.getSubject());
        }
        // This runs after the cache is applied, so an explicit subject wins over the cached one.
        String subject = getIntent().getStringExtra(FeedbackManager.EXTRA_SUBJECT);
        if (subject != null) {
            mSubject.setText(subject);
        }

        ValidationExecutor notEmpty = new ValidationExecutor(this, getString(R.string.common_feedback_error_empty)) {
            @Override
            public boolean doValidate(Context context, String text) {
                // The text is trimmed, so a field holding only spaces counts as empty.
                return !TextUtils.isEmpty(text.trim());
            }
        };
        ValidationExecutor emailAddress = new ValidationExecutor(this, getString(R.string.common_feedback_error_email)) {
            @Override
            public boolean doValidate(Context context, String text) {
                // Trimmed before matching, just as send trims the address it sends.
                return Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
            }
        };
        mValidators.add(new EditTextValidator(this, mName).addExecutor(notEmpty));
        mValidators.add(new EditTextValidator(this, mEmail).addExecutor(notEmpty).addExecutor(emailAddress));
        mValidators.add(new EditTextValidator(this, mSubject).addExecutor(notEmpty));
        mValidators.add(new EditTextValidator(this, mDescription).addExecutor(notEmpty));

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Runs on the main thread from the send button. It returns without sending when any field
     * fails.
     */
    private void send() {
        // Every field is checked, so each one in error shows its message at once. A field that
        // passes loses an old message (typing clears it, pasting does not).
        boolean valid = true;
        for (EditTextValidator validator : mValidators) {
            if (validator.validate()) {
                validator.getEditText().setError(null);
            } else {
                valid = false;
            }
        }
        if (!valid) {
            return;
        }

        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String subject = mSubject.getText().toString().trim();
        PreferenceUtility.setCachedData(name + "|" + email + "|" + subject);

        TicketEntity ticket = new TicketEntity(email, name, subject,
                mDescription.getText().toString(), mTags, null);
        // The Uri's path is used as a file path, which holds for a file Uri such as the one
        // FeedbackManager passes.
        File attachment = mAttachment != null ? new File(mAttachment.getPath()) : null;
        // The button stays disabled until SendTask reports a failure. On success the activity
        // finishes instead.
        mSend.setEnabled(false);
        new SendTask(ticket, attachment).execute();
    }

    /**
     * The Object result is either the Long ticket id or the Exception that ended the send.
     */
    private class SendTask extends AsyncTask<Void, Void, Object> {
        private final TicketEntity mTicket;
        private final File mFile;

        SendTask(TicketEntity ticket, File file) {
            mTicket = ticket;
            mFile = file;
        }

        /**
         * Returns the new ticket's id, or the exception that stopped the sending.
         */
        @Override
        protected Object doInBackground(Void... params) {
            try {
                return FreshdeskService.createTicket(getApplicationContext(), mTicket, mFile);
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Once the activity is finishing, the result is dropped: no toast, no dialog.
            if (isFinishing()) {
                return;
            }
            // Only a successful send produces a Long, so on the other branch the result is always
            // the caught Exception and the cast holds.
            if (result instanceof Long) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.common_feedback_sent, String.valueOf(result)), Toast.LENGTH_LONG).show();
                finish();
            } else {
                mSend.setEnabled(true);
                new AlertDialog.Builder(FeedbackActivity.this)
                        .setTitle(R.string.common_feedback)
                        .setMessage(getString(R.string.common_feedback_failed, ((Exception) result).getMessage()))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }
}
