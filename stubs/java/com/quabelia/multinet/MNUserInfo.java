package com.quabelia.multinet;

/**
 * Stand-in (see MNDirect): a user of the network.
 */
public class MNUserInfo {
	public long userId;
	public String userName;
}
