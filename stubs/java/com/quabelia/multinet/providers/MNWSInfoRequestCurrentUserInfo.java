package com.quabelia.multinet.providers;

import com.quabelia.multinet.core.ws.data.MNWSCurrentUserInfo;

/**
 * Stand-in (see MNDirect): a request for the logged-in user's details; the answer goes to
 * eventHandler.
 */
public class MNWSInfoRequestCurrentUserInfo {
	public final IEventHandler eventHandler;

	public MNWSInfoRequestCurrentUserInfo(IEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public interface IEventHandler {
		void onCompleted(RequestResult result);
	}

	public static class RequestResult {
		private final MNWSCurrentUserInfo dataEntry;

		public RequestResult(MNWSCurrentUserInfo dataEntry) {
			this.dataEntry = dataEntry;
		}

		public MNWSCurrentUserInfo getDataEntry() {
			return dataEntry;
		}
	}
}
