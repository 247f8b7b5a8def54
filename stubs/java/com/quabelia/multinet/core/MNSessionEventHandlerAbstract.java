package com.quabelia.multinet.core;

import com.quabelia.multinet.MNGameParams;
import com.quabelia.multinet.MNUserInfo;

/**
 * Stand-in (see MNDirect): a handler for what the server sends the session.
 */
public abstract class MNSessionEventHandlerAbstract {
	public void mnSessionStatusChanged(int newStatus, int oldStatus) {
	}

	public void mnSessionRoomUserJoin(MNUserInfo userInfo) {
	}

	public void mnSessionRoomUserLeave(MNUserInfo userInfo) {
	}

	public void mnSessionExecUICommandReceived(String cmdName, String cmdParam) {
	}

	public void mnSessionRoomUserStatusChanged(int userStatus) {
	}

	public void mnSessionDoStartGameWithParams(MNGameParams gameParams) {
	}

	public void mnSessionDoFinishGame() {
	}

	public void mnSessionDoCancelGame() {
	}

	public void mnSessionJoinRoomInvitationReceived(MNJoinRoomInvitationParams params) {
	}
}
