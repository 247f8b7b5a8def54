package com.quabelia.multinet.core;

import com.quabelia.multinet.MNUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (see MNDirect): the session with the game's server. A run sets the local user and the
 * room's user list and calls the handlers; the room asked for and each leave are recorded.
 */
public class MNSession {
	public final List<MNSessionEventHandlerAbstract> eventHandlers = new ArrayList<MNSessionEventHandlerAbstract>();
	public MNUserInfo[] roomUserList = new MNUserInfo[0];
	public long myUserId;
	public String myUserName = "";
	public String requestedRoom;
	public int roomLeaves;

	public void addEventHandler(MNSessionEventHandlerAbstract eventHandler) {
		eventHandlers.add(eventHandler);
	}

	public void reqJoinRandomRoom(String gameSetId) {
		requestedRoom = gameSetId;
	}

	public void leaveRoom() {
		roomLeaves++;
	}

	public MNUserInfo[] getRoomUserList() {
		return roomUserList;
	}

	public long getMyUserId() {
		return myUserId;
	}

	public String getMyUserName() {
		return myUserName;
	}
}
