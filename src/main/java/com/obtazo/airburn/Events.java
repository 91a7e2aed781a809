/*
 * Plain event payloads posted on the default EventBus. Connection fills OnStatusEvent with a
 * status and optional progress and info text. OnRetMsgEvent carries a parsed server reply other
 * than "info".
 */
package com.obtazo.airburn;

import org.json.JSONObject;

public class Events {
	public static class OnStatusEvent {
		/**
		 * Invalid until a status is assigned.
		 */
		public int status = Connection.STATUS_INVALID;
		public int progress = 0;
		public String info = "";
		/**
		 * Package-private, so only classes in this package can create status events.
		 */
		OnStatusEvent() {
		}
	}

	public static class OnBackPressEvent {
	}

	public static class OnRetMsgEvent {
		public JSONObject jsonObject;
	}

	public static class OnTransferringEvent {
		public long progress;
		public long total;
	}

	public static class OnTransferringError {
		public String filename;
	}

	public static class OnServerChangedEvent {
	}

	public static class OnCancelTransferEvent {
	}

	public static class OnRemoveFolderEvent {
		public int groupPosition;
	}

	public static class OnClearProjectEvent {
	}

	public static class OnRenameFolderEvent {
	}
}
