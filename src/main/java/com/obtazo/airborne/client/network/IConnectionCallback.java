/*
 * Receives the server id once ABConnection's executor teardown has closed the socket.
 */
package com.obtazo.airborne.client.network;

public interface IConnectionCallback
{
    void onDisconnect(int nServerId);
}
