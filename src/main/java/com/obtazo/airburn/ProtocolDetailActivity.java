package com.obtazo.airburn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the full text of the user agreement or of the privacy policy, the two links of the
 * agreement dialog.
 */
public class ProtocolDetailActivity extends PortraitActivity {
    private static final String EXTRA_AGREEMENT = "agreement";

    /**
     * @param agreement true for the user agreement, false for the privacy policy
     */
    public static Intent getIntent(Context context, boolean agreement) {
        Intent intent = new Intent(context, ProtocolDetailActivity.class);
        intent.putExtra(EXTRA_AGREEMENT, agreement);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_detail);
        boolean agreement = getIntent().getBooleanExtra(EXTRA_AGREEMENT, true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(agreement ? R.string.protocol_agreement_title : R.string.protocol_privacy_title);
        ((TextView) findViewById(R.id.protocol_text)).setText(Util.removePlaceHolder(
                getString(agreement ? R.string.protocol_agreement_text : R.string.protocol_privacy_text)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
