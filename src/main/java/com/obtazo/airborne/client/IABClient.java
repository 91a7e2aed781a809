/*
 * Declares the client operations on a discovered server: discovery, connection, passcode, text and
 * key input, file transfer and application checks. It also defines the broadcast action strings,
 * grouped into four IntentFilters so that a receiver can register for server, connection, transfer
 * or message events with a single filter each.
 */
package com.obtazo.airborne.client;

import android.content.IntentFilter;

public interface IABClient 
{
	/**
	 * The passcode is stored per server id, so it can be set for a server before Connect is called
	 * on it.
	 */
	void SetPasscode(int ServerId, String passcode);
	boolean IsConnected();	
	int getAppId();	
	void RemoveServerList();	
	void RemoveServer(int ServerId);
	void StartDiscovery();
	void StopDiscovery();
	void Search();		
	void Refresh();	
	void SetHeartBeat(int heartBeat);
	void Connect(int ServerId)  throws ABClientException;
	void UpdateServer(int ServerId)  throws ABClientException;	
	void Disconnect()  throws ABClientException;	
	void SendText(int id, String text)  throws ABClientException;
	void SendControlKey(ControlKeys key) throws ABClientException;	
	void ServerNoResponse() throws ABClientException;	
	/**
	 * One overload sends in-memory bytes under a file name; the other takes a file name together
	 * with the name the file should end up with.
	 */
	int StartTransfer(byte[] data, String fileName) throws ABClientException;
	int StartTransfer(String fileName, String finalName) throws ABClientException;
	/**
	 * Answers a transfer request by id, with accept deciding the outcome and offset giving the
	 * byte position the transfer starts from.
	 */
	void SendTransferAck(boolean accept, int transferId, long offset) throws ABClientException;
	void SetTransferSize(long size) throws ABClientException;
	void CancelTransfer() throws ABClientException;
	/**
	 * The reason says whether the application should be checked as installed or as running.
	 */
	void CheckApplication(int AppId, CheckApplicationReason reason) throws ABClientException;
	void OnHeartBeatTimeout(int serverId) throws ABClientException;
	
	/**
	 * Each filter is an anonymous IntentFilter subclass whose instance initializer adds its
	 * actions. The action strings are compile-time constants, so using them here before their
	 * declarations still adds the full strings and not null.
	 */
	public static final IntentFilter SERVER_FILTER = new IntentFilter()
	{{
		addAction(NOTIFY_ON_SERVER);
		addAction(NOTIFY_ON_SERVER_LOST);
	}};
	
	public static final IntentFilter CONNECTION_FILTER = new IntentFilter()
	{{
	    addAction(NOTIFY_ON_CONNECT);
	    addAction(NOTIFY_ON_DISCONNECT);
	    addAction(NOTIFY_ON_CONNECT_ERROR);
	    addAction(NOTIFY_ON_AUTH_NEEDED);
	    addAction(NOTIFY_ON_HEARTBEAT_TIMEOUT);
	}};
		
	public static final IntentFilter TRANSFER_FILTER = new IntentFilter()
	{{
	    addAction(NOTIFY_ON_TRANSFER_START);
	    addAction(NOTIFY_ON_TRANSFER_CANCELLED);
	    addAction(NOTIFY_ON_TRANSFER_FINISHED);
	    addAction(NOTIFY_ON_TRANSFER_PROGRESS);	    
	}};				
	
	/**
	 * NOTIFY_ON_MSG_PROGRESS belongs to this message filter, not to TRANSFER_FILTER, which has its
	 * own progress action.
	 */
	public static final IntentFilter MESSAGE_FILTER = new IntentFilter()
	{{
	    addAction(NOTIFY_ON_MSG_TEXT);
	    addAction(NOTIFY_ON_MSG_PROGRESS);
	    addAction(NOTIFY_ON_MSG_CHECKAPP);
	    addAction(NOTIFY_ON_MSG_STARTAPP);
	       
	    addAction(NOTIFY_ON_MSG_TRANS_REQ);
	    addAction(NOTIFY_ON_MSG_TRANS_DATA);	    	    
	 
	}};	
	/**
	 * Every action shares the com.obtazo.airborne.client.notify. prefix. IntentFilter matches
	 * actions by exact string, so changing a value here also changes which broadcasts the matching
	 * filter delivers.
	 */
	public static final String NOTIFY_ON_SERVER =  "com.obtazo.airborne.client.notify.ON_SERVER";
	public static final String NOTIFY_ON_SERVER_LOST =  "com.obtazo.airborne.client.notify.ON_SERVER_LOST";
    
    public static final String NOTIFY_ON_CONNECT = "com.obtazo.airborne.client.notify.ON_CONNECT";
	public static final String NOTIFY_ON_DISCONNECT = "com.obtazo.airborne.client.notify.ON_DISCONNECT";
	public static final String NOTIFY_ON_CONNECT_ERROR = "com.obtazo.airborne.client.notify.ON_CONNECT_ERROR";
	public static final String NOTIFY_ON_AUTH_NEEDED = "com.obtazo.airborne.client.notify.ON_AUTH_NEEDED";
	public static final String NOTIFY_ON_HEARTBEAT_TIMEOUT = "com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT";

	public static final String NOTIFY_ON_TRANSFER_START = "com.obtazo.airborne.client.notify.ON_TRANSFER_START";
	public static final String NOTIFY_ON_TRANSFER_CANCELLED = "com.obtazo.airborne.client.notify.ON_TRANSFER_CANCELLED";
	public static final String NOTIFY_ON_TRANSFER_FINISHED = "com.obtazo.airborne.client.notify.ON_TRANSFER_FINISHED";
	public static final String NOTIFY_ON_TRANSFER_PROGRESS = "com.obtazo.airborne.client.notify.ON_TRANSFER_PROGRESS";
	
	public static final String NOTIFY_ON_MSG_TEXT = "com.obtazo.airborne.client.notify.ON_MSG_TEXT";
	public static final String NOTIFY_ON_MSG_PROGRESS = "com.obtazo.airborne.client.notify.ON_MSG_PROGRESS";
	public static final String NOTIFY_ON_MSG_CHECKAPP = "com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP";
	public static final String NOTIFY_ON_MSG_STARTAPP = "com.obtazo.airborne.client.notify.ON_MSG_STARTAPP";		

	public static final String NOTIFY_ON_MSG_TRANS_REQ = "com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ";
	public static final String NOTIFY_ON_MSG_TRANS_DATA = "com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA";	
}
