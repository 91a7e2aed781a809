/*
 * Listener that ABConnection hands, wrapped in a WeakReference, to its MessageReceiver when a
 * socket connects.
 */
package com.obtazo.airborne.client.network;

import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;

public interface MessageReceived
{
    void onMessageReceived(int _serverId, MessageType _type, Message message);
}
