/*
 * Entry screen: on first launch it hands over to ProtocolActivity and closes without showing a
 * layout. Otherwise it shows the splash layout and moves to MainActivity after 1000 ms or at the
 * first touch, whichever comes first.
 */
package com.obtazo.airburn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

public class SplashActivity extends PortraitActivity
{
    private final int SPLASH_DISPLAY_LENGHT = 1000;
    /**
     * Stays true until the timer fires or the user touches the screen; startActivity will not
     * proceed while it is true.
     */
    private boolean isDelay = true;
    private boolean isGoing = false;
    private int pendingtask = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (Util.isFirstLaunch(getApplicationContext())) {
            Intent protocolIntent = new Intent(SplashActivity.this, ProtocolActivity.class);
            startActivity(protocolIntent);
            finish();
        } else {

            setContentView(R.layout.activity_splash);

            if (isDelay)
            {
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        isDelay = false;
                        startActivity();
                    }
                }, SPLASH_DISPLAY_LENGHT);
            }   

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        
        isDelay = false;
        startActivity();
        
        return true;
    }
    
    /**
     * Both the timer and touches call this. isGoing lets only the first qualifying call start
     * MainActivity, and pendingtask must also be zero.
     */
    private void startActivity()
    {
        if (!isGoing && pendingtask == 0 && !isDelay)
        {
            isGoing = true;
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

}
