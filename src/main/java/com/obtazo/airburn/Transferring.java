/*
 * Sends a list of compilation entries to the server one request at a time. startTransferring
 * queues the list and sends the first entry. Each mkdir or mkfile reply arriving through onEvent
 * frees the slot and sends the next entry. When both the slot and the queue are empty, the
 * connection is told the transfer finished. EventBus delivers events to the onEvent methods by
 * parameter type once this object is registered.
 */
package com.obtazo.airburn;

import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

public class Transferring
{
	private static final int		concurrenttask	= 1;	//最大同时执行任务数
	private ArrayList<Compilation.FileNode>	todoFiles;
	private SparseArray<Compilation.FileNode>	tasklist;
	
	public void startTransferring(ArrayList<Compilation.FileNode> selectedFiles)
	{
		// The caller's list is used directly, not copied, so sent entries are removed from it;
		// tasklist is created before the empty check so later replies find it.
		todoFiles = selectedFiles;
		tasklist = new SparseArray<Compilation.FileNode>(concurrenttask);
		
		if(true == todoFiles.isEmpty() )
		{
			return;
		}
		
		//Prepare Compilation time
		long transferrootsize = ABApplication.getCompilation().getRootFolder().fileSize;
		//Calculate the time left.
		ABApplication.getConnection().SetTransferSize(transferrootsize);
		Util.resetSysNetworkTransferSpeed();
		
		//把首次可以运行的任务塞进任务表中
		sendCompilation();
	}
	
	public void clearServerCompilation() 
	{
		int id = Util.getNextId();
		String message = Messages.getJsonRemove(id , "*");
		if(!message.isEmpty())
			ABApplication.getConnection().sendMessage(id, message);
	}
	
	public void onEvent(Events.OnCancelTransferEvent event) 
	{
		cancelTransfer();
		ABApplication.getConnection().onTransferCanceled();
	}
	
	public void onEvent(Events.OnRetMsgEvent event) 
	{
		//不匹配的都不处理
		if(Connection.STATUS_TRANSFERING != ABApplication.getConnection().getStatus())
			return;
		
		JSONObject retmsg = event.jsonObject;
		String ret = "";
		ret = retmsg.optString("ret");
		
		if(!ret.equals("mkfile") && !ret.equals("mkdir") )
			return;
		
		int code = retmsg.optInt("code");
		if( Messages.JsonCode.cmddone == code ||  Messages.JsonCode.cmdfail == code)
		{
			int id = Integer.parseInt(retmsg.optString("id"));
			if(Messages.JsonCode.cmdfail == code )
			{
				Compilation.FileNode file = tasklist.get(id);
				//处理错误并且移除出统计中
				// A reply for an id no longer in the task list names no file, so it posts no error.
				if(null != file)
				{
					Events.OnTransferringError errmsg = new Events.OnTransferringError();
					errmsg.filename = file.displayName;
					EventBus.getDefault().post(errmsg);
				}
				tasklist.remove(id);
				this.sendCompilation();
			}
			else
			{
				tasklist.remove(id);
				this.sendCompilation();
			}
		}
		
		// This runs after sendCompilation refills the slot, so it fires only when nothing is
		// pending and nothing is left to send.
		if(tasklist.size() == 0 && todoFiles.isEmpty())
		{
			//传输流程走完，移除统计信息
			ABApplication.getConnection().onTransferFinished();
		}
	}
	
	private void cancelTransfer()
	{
		tasklist.clear();
		ABApplication.getConnection().cancelTransfer();
	}
	
	/**
	 * Sends from the head of the queue until the slot is full. Example: with folder A then file B
	 * queued, A goes out as mkdir and is recorded, and the next pass finds the slot full and
	 * returns; A's reply frees the slot and B is sent.
	 */
	private void sendCompilation() 
	{
		while( 0 < todoFiles.size())
		{
			Compilation.FileNode file = todoFiles.get(0);

			if(null == file || tasklist.size() >= concurrenttask)
				return;
			
			int id = Util.getNextId();
			if (file instanceof Compilation.FolderNode) 
			{
				Compilation.FolderNode folder = (Compilation.FolderNode) file;
				String message = Messages.getJsonMkdir(id, folder.displayName);
				if(!message.isEmpty())
				{
					// If sendMessage returns false, the folder stays at the head and sending stops
					// until the next call.
					if(true == ABApplication.getConnection().sendMessage(id, message) )
					{
						todoFiles.remove(0);
						tasklist.append(id, file);
					}
					else
						return;
				}
			} 
			else 
			{
				String message = Messages.getJsonMkfile(id, file.displayName);
				if(!message.isEmpty())
				{
					int ret = ABApplication.getConnection().sendFile(file.absolutePath , message);
					// A result of -2 leaves the file queued and stops sending. A result of -1
					// drops the file without recording it or posting an error. Any other value
					// counts as sent.
					if(-1 != ret && -2 != ret)
					{
						todoFiles.remove(0);
						file.retryCount = 0;
						tasklist.append(id, file);
					}
					else if(-2 == ret)
						break;
					else
						todoFiles.remove(0);
				}
			} 
		} 
	}
}
