package com.quabelia.multinet.providers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see MNDirect): tells its handlers when the server's shop is ready.
 */
public class MNVShopProvider {
	public final List<EventHandlerAbstract> eventHandlers = new ArrayList<EventHandlerAbstract>();

	public void addEventHandler(EventHandlerAbstract eventHandler) {
		eventHandlers.add(eventHandler);
	}

	public static abstract class EventHandlerAbstract {
		public void onVShopReadyStatusChanged(boolean isVShopReady) {
		}
	}
}
