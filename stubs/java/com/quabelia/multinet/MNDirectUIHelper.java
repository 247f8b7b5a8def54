package com.quabelia.multinet;

import android.app.Activity;

/**
 * Stand-in (see MNDirect): the SDK's dashboard, kept as whether it shows; showing and hiding it
 * tell MNDirectButton.activityEventHandler.
 */
public class MNDirectUIHelper {
	public static Activity hostActivity;
	public static boolean dashboardShown;

	public static void setHostActivity(Activity activity) {
		hostActivity = activity;
	}

	public static void showDashboard() {
		dashboardShown = true;
		if (MNDirectButton.activityEventHandler != null) {
			MNDirectButton.activityEventHandler.onShowDashboard();
		}
	}

	public static void hideDashboard() {
		dashboardShown = false;
		if (MNDirectButton.activityEventHandler != null) {
			MNDirectButton.activityEventHandler.onHideDashboard();
		}
	}

	public static abstract class EventHandlerAbstract {
		public void onSetHostActivity(Activity newHostActivity) {
		}

		public void onShowDashboard() {
		}

		public void onHideDashboard() {
		}
	}
}
