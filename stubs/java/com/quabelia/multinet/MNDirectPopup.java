package com.quabelia.multinet;

/**
 * Stand-in (see MNDirect): the SDK's notification popup, kept as its flags and whether it is on.
 */
public class MNDirectPopup {
	public static int actionsMask;
	public static boolean active;

	public static void init(int newActionsMask) {
		actionsMask = newActionsMask;
	}

	public static void setActive(boolean newActive) {
		active = newActive;
	}
}
