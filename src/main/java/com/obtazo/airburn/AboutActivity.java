/*
 * Shows an about screen built from a shared fragment given the app icon, name and version, under
 * an action bar whose title joins the about text and app name and whose up button closes the
 * screen.
 */
package com.obtazo.airburn;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.obtazo.commonandroid.Utility;
import com.obtazo.uicommon.fragment.AboutFragment;

public class AboutActivity extends PortraitActivity implements AboutFragment.OnFragmentInteractionListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after recreation the fragment manager restores it, and
        // adding again would stack a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AboutFragment.newInstance(R.drawable.icon_airburn,
                            getString(R.string.app_name), Utility.getAppVersion(AboutActivity.this)))
                    .commit();
        }
        setContentView(R.layout.activity_about);
        initTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Matches on the item's order, not its id: any item with order 0 finishes the activity,
        // and the event still reaches the superclass.
        switch (item.getOrder())
        {
            case 0:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initTitle()
    {
        String strTitle = getString(R.string.about_title);
        String strAircast = getString(R.string.app_name);
        // about_title becomes part of the format pattern, so a % in it is read as a specifier;
        // "About" and "App" give "About App".
        String title = String.format(strTitle + " %1$s", strAircast);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(title);
    }

    @Override
    public void onFragmentInteraction(Uri uri)
    {

    }
}
