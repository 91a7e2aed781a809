/*
 * Gate shown before MainActivity. Once agreement is recorded it starts MainActivity and finishes;
 * otherwise it shows the agreement dialog, where cancel finishes and agree stores the flag.
 */
package com.obtazo.airburn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ProtocolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        initProtocol();
    }

    private void initProtocol()
    {
        if(Util.isAgree(getApplicationContext()))
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        AgreementDialog.startDialog(this, new AgreementDialog.AgreementDialogClickListener() {
            @Override
            public void onDialogCancelClick() {
                finish();
            }
            @Override
            public void onDialogAgreeClick() {
                Util.setAgree(getApplicationContext());
                // Runs the check again, which takes the launch branch as long as isAgree sees the
                // value just stored.
                initProtocol();
            }
        });
    }
}
