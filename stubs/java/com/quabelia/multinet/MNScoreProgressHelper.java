package com.quabelia.multinet;

/**
 * Stand-in (see MNDirect): the SDK's live score display, which has nothing to show here.
 */
public class MNScoreProgressHelper {
	public void stop() {
	}
}
