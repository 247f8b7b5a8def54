package com.quabelia.multinet;

/**
 * Stand-in (see MNDirect): the SDK's dashboard button, kept as its location and whether it shows.
 */
public class MNDirectButton {
	public static MNDirectUIHelper.EventHandlerAbstract activityEventHandler;
	public static int location;
	public static boolean visible;

	public static void initWithLocation(int newLocation) {
		location = newLocation;
	}

	public static void show() {
		visible = true;
	}

	public static void hide() {
		visible = false;
	}
}
