/*
 * Builds the client and returns null when the constructor throws ABClientException, so callers
 * must check the result before using it.
 */
package com.obtazo.airborne.client;

import android.content.Context;

public class ABClientFactory {

    public static IABClient CreateClient(int appId, Context context)
    {
        IABClient client = null;

        try
        {
            client = new ABClient(appId, context);
        }
        catch (ABClientException ex)
        {
        }

        return client;
    }
}
