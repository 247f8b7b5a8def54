package com.quabelia.multinet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.quabelia.multinet.core.MNSession;
import com.quabelia.multinet.core.MNSessionEventHandlerAbstract;
import com.quabelia.multinet.providers.MNPlayerListProvider;
import com.quabelia.multinet.providers.MNVShopProvider;
import com.quabelia.multinet.providers.MNWSProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the multiplayer network SDK's client; the game's server is not here. It keeps what
 * the game hands it and the state the game reads, and records what the game sends, in the public
 * fields below. Nothing arrives by itself: a run plays the server by setting that state and
 * calling the stored handlers.
 */
public class MNDirect {
	public static MNDirectEventHandlerAbstract eventHandler;
	public static MNSession session;
	public static MNPlayerListProvider playerListProvider;
	public static MNVShopProvider vShopProvider;
	public static MNWSProvider wsProvider;
	public static View view;

	public static boolean online;
	public static boolean userLoggedIn;

	public static final List<String> sentGameMessages = new ArrayList<String>();
	public static long postedScore = -1;
	public static int defaultGameSetId = -1;
	public static String lastAppCommand;
	public static boolean sessionShutdown;

	/**
	 * Starts a new session, offline and logged out with an empty room, and registers the SDK's own
	 * session handler on it.
	 */
	public static void init(int gameId, String gameSecret, MNDirectEventHandlerAbstract handler, Activity activity) {
		eventHandler = handler;
		session = new MNSession();
		playerListProvider = new MNPlayerListProvider();
		vShopProvider = new MNVShopProvider();
		wsProvider = new MNWSProvider();
		view = new View(activity);
		online = false;
		userLoggedIn = false;
		sentGameMessages.clear();
		postedScore = -1;
		defaultGameSetId = -1;
		lastAppCommand = null;
		sessionShutdown = false;
		session.addEventHandler(new SessionEventHandler(handler));
	}

	public static void handleApplicationIntent(Intent intent) {
	}

	public static MNSession getSession() {
		return session;
	}

	public static MNPlayerListProvider getPlayerListProvider() {
		return playerListProvider;
	}

	public static MNVShopProvider getVShopProvider() {
		return vShopProvider;
	}

	public static MNWSProvider getWSProvider() {
		return wsProvider;
	}

	public static View getView() {
		return view;
	}

	public static boolean isOnline() {
		return online;
	}

	public static boolean isUserLoggedIn() {
		return userLoggedIn;
	}

	public static void setDefaultGameSetId(int gameSetId) {
		defaultGameSetId = gameSetId;
	}

	public static void execAppCommand(String name, String param) {
		lastAppCommand = name;
	}

	public static void postGameScore(long score) {
		postedScore = score;
	}

	public static void sendGameMessage(String message) {
		sentGameMessages.add(message);
	}

	public static void shutdownSession() {
		sessionShutdown = true;
	}

	/**
	 * The SDK's own handler on its session: a finish from the server reaches the game's handler
	 * through FinishGameRunnable on the main thread.
	 */
	static class SessionEventHandler extends MNSessionEventHandlerAbstract {
		MNDirectEventHandlerAbstract eventHandler;

		SessionEventHandler(MNDirectEventHandlerAbstract handler) {
			eventHandler = handler;
		}

		@Override
		public void mnSessionDoFinishGame() {
			new Handler(Looper.getMainLooper()).post(new FinishGameRunnable(this));
		}
	}
}
