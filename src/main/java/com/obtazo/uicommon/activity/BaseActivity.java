/*
 * Gives activities a shared toolbar setup: onCreate stores the activity in mContext, then calls
 * the subclass's setupLayout before setupView, so the layout that holds the toolbar view must
 * exist before setupView looks it up. setupView sets the toolbar's title, black title text and
 * back icon, and makes the icon call onBackPressed. A title passed to setupTitle only shows if it
 * is set before setupView runs.
 */
package com.obtazo.uicommon.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.Utility;

public abstract class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setupLayout();
        setupView();
    }

    protected void setupView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(!Utility.isNull(toolbar)) {
            // A null or empty mTitle falls back to the shared string resource.
            if (TextUtils.isEmpty(mTitle)) {
                toolbar.setTitle(R.string.common_nero_products);
            }
            else {
                toolbar.setTitle(mTitle);
            }
            toolbar.setTitleTextColor(BaseActivity.this.getResources().getColor(R.color.black));
            toolbar.setNavigationIcon(R.mipmap.ic_back_arrow);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.onBackPressed();
                }
            });
        }
    }

    protected abstract void setupLayout();

    protected void setupTitle(String title) {
        mTitle = title;
    }
}
