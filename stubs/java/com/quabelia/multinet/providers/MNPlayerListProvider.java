package com.quabelia.multinet.providers;

import com.quabelia.multinet.MNUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see MNDirect): tells its handlers of players joining and leaving.
 */
public class MNPlayerListProvider {
	public final List<EventHandlerAbstract> eventHandlers = new ArrayList<EventHandlerAbstract>();

	public void addEventHandler(EventHandlerAbstract eventHandler) {
		eventHandlers.add(eventHandler);
	}

	public static abstract class EventHandlerAbstract {
		public void onPlayerJoin(MNUserInfo player) {
		}

		public void onPlayerLeft(MNUserInfo player) {
		}
	}
}
