/*
 * Callbacks for messages from a server, each led by the sender's id. ABMessageReceiver fills
 * missing numeric extras with -1 or 0 and missing flags with false.
 */
package com.obtazo.airborne.client.util;

public interface IABMessageNotify
{
	void onTextMessage(int serverId, int id, String text);
	void onProgressMessage(int serverId, int id, long min, long max, long progress);
	void onApplicationChecked(int serverId, int id, boolean result);
	void onApplicationStarted(int serverId, int id, boolean started, int result);
	void onTransferRequest(int serverId, int id, String name, String mimetype, long size);
	void onTransferData(int serverId, int id, long offset, int size, byte[] data);
}
