/*
 * Base activity that locks the screen to portrait on devices whose physical diagonal is under 6
 * inches and leaves larger screens free to rotate.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

public class PortraitActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenPortrait();
    }

    private void setScreenPortrait()
    {
        if(!isPad())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private boolean isPad()
    {
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics disMetrics = new DisplayMetrics();
        display.getMetrics(disMetrics);
        return getSize(disMetrics) >= 6.0;

    }

    // screen diagonal in inches
    private double getSize(DisplayMetrics dm)
    {
        // xdpi is a float, so the division keeps fractions: 1080x1920 at 420 dpi gives 2.57 and
        // 4.57 inches, a diagonal of about 5.24, so portrait is locked.
        double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
        double screenInches = Math.sqrt( x + y);
        return screenInches;
    }
}
