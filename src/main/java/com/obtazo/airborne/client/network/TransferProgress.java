/*
 * Mutable progress pair whose total defaults to 100 and progress to 0.
 */
package com.obtazo.airborne.client.network;

public class TransferProgress {

	public long total;
	public long progress;

	public TransferProgress() {
		total = 100;
		progress = 0;
	}
}
