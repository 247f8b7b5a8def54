package com.quabelia.multinet;

/**
 * Stand-in (see MNDirect): the game's handler for what the SDK's server sends it.
 */
public abstract class MNDirectEventHandlerAbstract {
	public void mnDirectDoFinishGame() {
	}

	public void mnDirectDoCancelGame() {
	}

	public void mnDirectViewDoGoBack() {
	}

	public void mnDirectDidReceiveGameMessage(String message, MNUserInfo sender) {
	}
}
