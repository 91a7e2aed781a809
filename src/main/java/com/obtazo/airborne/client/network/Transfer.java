/*
 * Represents one data item read out in chunks, either from a file or from an in-memory buffer,
 * while tracking the byte offset and a TransferState. Every instance takes a distinct id from a
 * static counter that all instances share. File transfers need open() before SetOffset or
 * readChunk; buffer transfers already hold their stream. readChunk advances the offset and closes
 * the stream with FINISHED once the offset reaches the declared size, or with ABORTED on a read
 * error.
 */
package com.obtazo.airborne.client.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

final class Transfer implements Serializable{
	private static final long serialVersionUID = 4285340666876112765L;
	/**
	 * getAndIncrement hands out ids 0, 1, 2 and so on without repeats across threads; being
	 * static, it is not serialized.
	 */
	private static AtomicInteger CurrentTransferId = new AtomicInteger();
	private final int mId;
	private TransferState mState;
	private File mFile;
	private String mObject;
	private long mOffset;
	private long mSize;
	private String mMimeType;
	/**
	 * Null after close(), and readChunk and SetOffset then do nothing.
	 */
	private InputStream mInputStream;

	public Transfer(File file, String object, String mime, long size) {
		mId = CurrentTransferId.getAndIncrement();
		mObject = object;
		mMimeType = mime;
		mSize = size;
		mFile = file;
		mState = TransferState.WAITING;
		mOffset = 0;
	}

	public Transfer(byte[] buffer, String object, String mime, long size) {
		mId = CurrentTransferId.getAndIncrement();
		mObject = object;
		mMimeType = mime;
		mSize = size;
		mState = TransferState.WAITING;
		mOffset = 0;

		mInputStream = new BufferedInputStream(new ByteArrayInputStream(buffer));
	}
	
	/**
	 * Returns true at once when a stream already exists, as it does for buffer transfers.
	 */
	public boolean open() {
		boolean res = false;
		try {
			if (mInputStream == null){
				mInputStream = new BufferedInputStream(new FileInputStream(mFile));
			}
			res = true;
		} catch (FileNotFoundException e) {
			res = false;
		}
		return res;
	}

	public void close() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the reference lets a later open() start a fresh file stream at byte 0.
			mInputStream = null;
		}
	}

	public long SetOffset(long position) {
		if (mInputStream != null) {
			try {
				// skip can move fewer bytes than asked, and that count becomes the offset, e.g.
				// asking 100 on a 60-byte file gives 60; this matches the position only when the
				// stream was at byte 0.
				mOffset = mInputStream.skip(position);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mOffset;
	}
	
	public int readChunk(byte[] buffer) {
		int bytesRead = -1;
		if (mInputStream != null) {
			try {
				bytesRead = mInputStream.read(buffer);
				if (bytesRead > 0) {
					mOffset += bytesRead;
				}
			} catch (IOException e) {
				close();
				mState = TransferState.ABORTED;
			}
			// Exact equality ends the transfer, e.g. size 10 read as 8 then 2 bytes reaches offset
			// 10 and becomes FINISHED.
			if (mOffset == mSize) {
				close();
				mState = TransferState.FINISHED;
			}
		}
		// -1 means end of stream, or that no stream is open.
		return bytesRead;
	}
	File getFile() {
    		return mFile;
    	}
	public int getId() {
		return mId;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public String getObject() {
		return mObject;
	}

	long getOffset() {
		return mOffset;
	}

	public long getSize() {
		return mSize;
	}

	TransferState getState() {
		return mState;
	}

	void setState(TransferState newState) {
		mState = newState;
	}
}
