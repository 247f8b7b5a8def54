package com.quabelia.multinet.core.ws.data;

/**
 * Stand-in (see MNDirect): the web service's answer about the logged-in user.
 */
public class MNWSCurrentUserInfo {
	private final long userId;
	private final String userNickName;
	private final String userEmail;
	private final int userStatus;

	public MNWSCurrentUserInfo(long userId, String userNickName, String userEmail, int userStatus) {
		this.userId = userId;
		this.userNickName = userNickName;
		this.userEmail = userEmail;
		this.userStatus = userStatus;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public int getUserStatus() {
		return userStatus;
	}
}
