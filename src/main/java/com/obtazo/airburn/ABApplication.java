/*
 * Keeps one Connection and one Compilation for the whole process in static fields, made by
 * whichever runs first: a static getter or onCreate. onCreate starts the connection, loads the
 * compilation and sets up the image loader and the shared preference and data helpers; onTerminate
 * stops the connection, saves the compilation and releases the shared data.
 */
package com.obtazo.airburn;

import android.app.Application;

import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.commonandroid.SharedData;

public class ABApplication extends Application
{
    /**
     * Set only in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static ABApplication mInstance;
    private static Connection mConnection;
    private static Compilation mCompilation;

    /**
     * Creates the connection on first use and returns that same object on every later call.
     */
    public static Connection getConnection()
    {
        if (mConnection == null)
        {
            mConnection = new Connection();
        }
        return mConnection;
    }

    public static Compilation getCompilation()
    {
        if (mCompilation == null)
        {
            mCompilation = new Compilation();
        }
        return mCompilation;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mInstance = this;

        // Reuses any object a getter already made, so start and load below act on the instances
        // the rest of the app receives.
        if (mCompilation == null)
        {
            mCompilation = new Compilation();
        }
        if (mConnection == null)
        {
            mConnection = new Connection();
        }

        mConnection.start(getApplicationContext());
        mCompilation.load(getApplicationContext());
        FileUtil.imageLoader = new FileUtil.ImageLoader(getApplicationContext());

        PreferenceUtility.init(ABApplication.this);
        SharedData.getInstance().init(ABApplication.this);
        SharedData.getInstance().setMsTranslatorSubscriptionKey("YOUR_MS_TRANSLATOR_SUBSCRIPTION_KEY");
    }

    @Override
    public void onTerminate()
    {
        mConnection.stop();
        mCompilation.save(getApplicationContext());

        SharedData.getInstance().uninit();
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public static ABApplication getInstance()
    {
        return mInstance;
    }
}
