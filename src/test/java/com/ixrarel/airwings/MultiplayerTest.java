/*
 * Tests the multiplayer flow built on the MNDirect network layer. network() starts the game,
 * initialises the session through the engine call and names the local player id 7. The static
 * helpers play the server's part by calling every handler registered on the session or the shop
 * provider. Assertions read the session's recorded requests and counters, the activity's views,
 * and the engine calls ShadowAirWingsLib logged. After each test, the coordinator's onCancelGame
 * is called.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import com.quabelia.multinet.MNDirect;
import com.quabelia.multinet.MNDirectButton;
import com.quabelia.multinet.MNDirectUIHelper;
import com.quabelia.multinet.MNGameParams;
import com.quabelia.multinet.MNUserInfo;
import com.quabelia.multinet.core.MNSession;
import com.quabelia.multinet.core.MNSessionEventHandlerAbstract;
import com.quabelia.multinet.core.ws.data.MNWSCurrentUserInfo;
import com.quabelia.multinet.providers.MNVShopProvider;
import com.quabelia.multinet.providers.MNWSInfoRequestCurrentUserInfo;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MultiplayerTest extends GameTestSupport {

	@After
	public void stopPolling() {
		game.getCMQuabeLia().onCancelGame();
	}

	MNSession network() throws Exception {
		start();
		engine("quabeLiaInitialize");
		// Set after initialising, so user 7 in the rooms below is the local player.
		MNDirect.session.myUserId = 7;
		MNDirect.session.myUserName = "me";
		return MNDirect.session;
	}

	static MNUserInfo user(long id, String name) {
		MNUserInfo user = new MNUserInfo();
		user.userId = id;
		user.userName = name;
		return user;
	}

	/** The server's part: every handler on the session hears the same event. */
	static void status(int newStatus) {
		// Every registered handler gets the new status with 0 as the second argument; idle then
		// runs what they posted.
		for (MNSessionEventHandlerAbstract h : MNDirect.session.eventHandlers) h.mnSessionStatusChanged(newStatus, 0);
		idle();
	}

	static void startFromServer() {
		for (MNSessionEventHandlerAbstract h : MNDirect.session.eventHandlers) h.mnSessionDoStartGameWithParams(new MNGameParams());
		idle();
	}

	/** A cancelled Timer takes no more tasks. */
	static boolean cancelled(Object timer) {
		// Timer.schedule throws IllegalStateException once the timer is cancelled. The probe is
		// set 60 s out, so on a live timer it doesn't run during the test.
		try {
			((Timer) timer).schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	static void shopReady() {
		for (MNVShopProvider.EventHandlerAbstract h : MNDirect.vShopProvider.eventHandlers) h.onVShopReadyStatusChanged(true);
		idle();
	}

	@Test
	public void initialisingHandsTheGameToTheNetworkOnce() throws Exception {
		MNSession session = network();
		assertTrue(session.eventHandlers.contains(game.getCMQuabeLia().ppSessionEventHandler));
		assertNotNull(MNDirect.eventHandler);
		assertSame(game.findViewById(R.id.quabeLiaDashView), MNDirect.getView().getParent());
		assertEquals(View.VISIBLE, visibility(R.id.quabeLiaDashView));
		assertTrue(MNDirectButton.visible);
		engine("quabeLiaInitialize");
		assertSame(session, MNDirect.session);
	}

	@Test
	public void askingForAGameWhenReadyJoinsThatRoomAtOnce() throws Exception {
		MNSession session = network();
		MNDirect.online = true;
		MNDirect.userLoggedIn = true;
		shopReady();
		// With network, login and shop all ready, the request for set 1 goes out at once and the
		// status line stays empty.
		engine("showQuabeLiaView", 1);
		assertEquals(View.VISIBLE, visibility(R.id.quabeLiaConnectingView));
		assertEquals("", text(R.id.quabeLiaStatus).trim());
		assertEquals("1", session.requestedRoom);
		assertEquals(1, MNDirect.defaultGameSetId);
	}

	@Test
	public void askingForAGameOfflineWaitsForLoginAndShop() throws Exception {
		MNSession session = network();
		engine("showQuabeLiaView", 0);
		assertEquals(View.VISIBLE, visibility(R.id.quabeLiaDashView));
		assertNull(session.requestedRoom);
		MNDirect.online = true;
		MNDirect.userLoggedIn = true;
		// Login alone is not enough: after status 50 and 1 s the dash view is gone, but no room is
		// asked for until the shop is ready and another 2 s pass.
		status(50);
		idleFor(1000);
		assertNull(session.requestedRoom);
		assertEquals(View.GONE, visibility(R.id.quabeLiaDashView));
		shopReady();
		idleFor(2000);
		assertEquals("0", session.requestedRoom);
		assertEquals(0, MNDirect.defaultGameSetId);
	}

	@Test
	public void leavingTheGameWhileWaitingStopsThePolling() throws Exception {
		network();
		engine("showQuabeLiaView", 0);
		// Taken before onDestroy, which is expected to cancel this timer.
		Object waiting = field(game.getCMQuabeLia(), "gameTimer");
		// The activity's onDestroy hands on to this, then ends the process.
		game.getCMQuabeLia().onDestroy();
		assertTrue(cancelled(waiting));
	}

	@Test
	public void roomStatusAndPlayerLabels() throws Exception {
		MNSession session = network();
		engine("showQuabeLiaView", 0);
		status(0);
		assertEquals("Offline...", text(R.id.quabeLiaStatus));
		status(1);
		assertEquals("Connecting...", text(R.id.quabeLiaStatus));
		status(100);
		idleFor(1000);
		assertEquals("Waiting for Player(s)...", text(R.id.quabeLiaStatus));
		MNUserInfo[] room = {user(1, "ann"), user(7, "me"), user(2, "bob"), user(3, "cy")};
		// Expected labels per room size. An empty list shows Unknown and no challenger, and two
		// players give me against ann. Three put both others on the challenger side, joined by
		// three spaces. Four give two names a side, me   ann against bob   cy.
		String[][] labels = {{"Unknown", ""}, {"me", "ann"}, {"me", "ann   bob"}, {"me   ann", "bob   cy"}};
		for (int players = 1; players <= 4; players++) {
			// A room of one is given an empty list; larger rooms take the first N users, ann, me,
			// bob, cy in that order.
			session.roomUserList = Arrays.copyOf(room, players == 1 ? 0 : players);
			for (MNSessionEventHandlerAbstract h : session.eventHandlers) h.mnSessionRoomUserJoin(room[players - 1]);
			idle();
			assertEquals(labels[players - 1][0], text(R.id.quabeLiaLocalUser));
			assertEquals(labels[players - 1][1], text(R.id.quabeLiaChallenger));
		}
	}

	@Test
	public void userInfoFromTheWebServiceNamesTheLocalPlayer() throws Exception {
		network();
		status(50);
		MNWSInfoRequestCurrentUserInfo request = MNDirect.wsProvider.sentRequests.get(0);
		// The web-service answer replaces the session's id 7 and name with 9 and pilot.
		request.eventHandler.onCompleted(new MNWSInfoRequestCurrentUserInfo.RequestResult(new MNWSCurrentUserInfo(9, "pilot", "p@example.org", 1)));
		idle();
		assertEquals(9, game.getCMQuabeLia().getLocalPlayerID());
		assertEquals("pilot", text(R.id.quabeLiaLocalUser));
	}

	@Test
	public void startWithEnoughPlayersHandsThemToTheEngine() throws Exception {
		MNSession session = network();
		engine("showQuabeLiaView", 2);
		session.roomUserList = new MNUserInfo[] {user(4, "ann"), user(7, "me")};
		startFromServer();
		assertEquals("Game Starting...", text(R.id.quabeLiaStatus));
		// In a two-player start for set 2, the engine hears the local player, then the match
		// player, then the start, in this order.
		assertEquals(Arrays.asList("gotLocalPlayer 7", "gotMatchPlayer 4", "gotPlayersSoStartGame"), ShadowAirWingsLib.calls);
		assertFalse(MNDirectButton.visible);
		// Made visible by hand so the 2 s idle can show the connecting view being hidden and the
		// main view shown.
		game.findViewById(R.id.quabeLiaConnectingView).setVisibility(View.VISIBLE);
		idleFor(2000);
		assertEquals(View.GONE, visibility(R.id.quabeLiaConnectingView));
		assertEquals(View.VISIBLE, visibility(R.id.mainView));
	}

	@Test
	public void aShortRoomOfThreeKeepsPollingInsteadOfStarting() throws Exception {
		MNSession session = network();
		engine("showQuabeLiaView", 1);
		Object waiting = field(game.getCMQuabeLia(), "gameTimer");
		session.roomUserList = new MNUserInfo[] {user(4, "ann"), user(7, "me")};
		// Set 1 with only two players does not start: playingNetGame stays false and the timer
		// held before the start is cancelled. Yet the labels keep refreshing when a third player
		// appears.
		startFromServer();
		assertFalse(game.getCMQuabeLia().playingNetGame);
		assertTrue(cancelled(waiting));
		session.roomUserList = new MNUserInfo[] {user(4, "ann"), user(7, "me"), user(5, "bob")};
		// The refresh isn't driven by the looper alone, so the loop sleeps in real time, up to 250
		// × 20 ms = 5 s, idling after each pause until the label changes.
		for (int i = 0; i < 250 && !text(R.id.quabeLiaChallenger).equals("ann   bob"); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("ann   bob", text(R.id.quabeLiaChallenger));
		assertTrue(ShadowAirWingsLib.calls.isEmpty());
	}

	@Test
	public void gameMessagesTravelAsBase64() throws Exception {
		network();
		storeTerrain();
		passSplash();
		MNDirect.eventHandler.mnDirectDidReceiveGameMessage("aGVsbG8=", user(4, "ann"));
		// A message that is not Base64 is dropped, so only the valid one is queued. It reaches the
		// engine at the next frame as hello from user 4.
		MNDirect.eventHandler.mnDirectDidReceiveGameMessage("not base64!", user(4, "ann"));
		assertEquals(1, game.AWView.receivedMessagesQueue.size());
		frame();
		assertTrue(ShadowAirWingsLib.calls.contains("didReceiveData hello 4 true"));
		assertTrue(game.AWView.receivedMessagesQueue.isEmpty());

		// Outgoing bytes are sent Base64-encoded: hi becomes aGk=.
		game.AWLib.sendMessageToAllPlayers("hi".getBytes());
		assertEquals(Arrays.asList("aGk="), MNDirect.sentGameMessages);
	}

	@Test
	public void scoresAddUpToThePostedTotal() throws Exception {
		// The 1500 already stored plus 300 gives 1800, which is saved at once; the posting to the
		// network is checked after 2 s.
		RuntimeEnvironment.getApplication().getSharedPreferences("PrefsAirWings", 0).edit().putLong("AW_CUMMULATIVE_SCORE", 1500).commit();
		network();
		engine("addPlayerScore", 300);
		assertEquals(1800, game.getSharedPreferences("PrefsAirWings", Context.MODE_PRIVATE).getLong("AW_CUMMULATIVE_SCORE", 0));
		idleFor(2000);
		assertEquals(1800, MNDirect.postedScore);
	}

	/**
	 * Puts the game into a two-player set 2 match and clears the calls, so each exit below is
	 * checked only on what it sends.
	 */
	void playing() throws Exception {
		MNDirect.session.roomUserList = new MNUserInfo[] {user(4, "ann"), user(7, "me")};
		engine("showQuabeLiaView", 2);
		startFromServer();
		assertTrue(game.getCMQuabeLia().playingNetGame);
		ShadowAirWingsLib.calls.clear();
	}

	void assertGameLeft(int leaves) {
		// roomLeaves counts up across the whole test, so each successive exit expects one more.
		assertEquals(leaves, MNDirect.session.roomLeaves);
		assertFalse(game.getCMQuabeLia().playingNetGame);
		assertEquals("", text(R.id.quabeLiaLocalUser));
		assertEquals(0, MNDirect.postedScore);
	}

	@Test
	public void finishingOrCancellingLeavesTheRoomAndAllowsANewGame() throws Exception {
		network();
		playing();
		engine("gameFinish");
		assertGameLeft(1);

		playing();
		// Cancelling this way closes the pause with 1, whereas End Game in the pause dialog closes
		// it with 0.
		game.gameSpyCancel(null);
		idle();
		assertGameLeft(2);
		assertEquals(Arrays.asList("closePause 1"), ShadowAirWingsLib.calls);

		playing();
		game.gameSpyCancelGame(null);
		idle();
		assertGameLeft(3);

		playing();
		engine("displayPauseDialog");
		click(latestDialog(), "End Game");
		assertGameLeft(4);
		assertEquals(Arrays.asList("closePause 0"), ShadowAirWingsLib.calls);

		playing();
		// The last two exits come from the network: the server finishing the game and the direct
		// handler cancelling it.
		for (MNSessionEventHandlerAbstract h : MNDirect.session.eventHandlers) h.mnSessionDoFinishGame();
		idle();
		assertGameLeft(5);

		playing();
		MNDirect.eventHandler.mnDirectDoCancelGame();
		idle();
		assertGameLeft(6);
	}

	@Test
	public void leaderboardAndFriendMatchOpenAndCloseAndBackClosesThem() throws Exception {
		network();
		// Opening the leaderboard sends jumpToLeaderboard and shows the dashboard and the
		// connecting view; hiding it undoes all three.
		engine("showQuabeLiaLeaderboard");
		assertEquals("jumpToLeaderboard", MNDirect.lastAppCommand);
		assertTrue(MNDirectUIHelper.dashboardShown);
		assertEquals(View.VISIBLE, visibility(R.id.quabeLiaConnectingView));
		engine("hideQuabeLiaLeaderboard");
		assertFalse(MNDirectUIHelper.dashboardShown);
		assertEquals(View.GONE, visibility(R.id.quabeLiaConnectingView));

		engine("showQuabeLiaFriendMatch");
		assertEquals("jumpToMultiplayerModeSelect", MNDirect.lastAppCommand);
		assertTrue(game.getCMQuabeLia().showingFriendMatch);
		engine("hideQuabeLiaFriendMatch");
		assertFalse(game.getCMQuabeLia().showingFriendMatch);
		assertEquals(View.GONE, visibility(R.id.quabeLiaDashView));

		// The network's go-back closes whichever of the friend match or the leaderboard is open.
		engine("showQuabeLiaFriendMatch");
		MNDirect.eventHandler.mnDirectViewDoGoBack();
		assertFalse(game.getCMQuabeLia().showingFriendMatch);
		assertEquals(View.GONE, visibility(R.id.quabeLiaConnectingView));
		engine("showQuabeLiaLeaderboard");
		MNDirect.eventHandler.mnDirectViewDoGoBack();
		assertFalse(game.getCMQuabeLia().showingScoreBoard);
		assertFalse(MNDirectUIHelper.dashboardShown);
	}
}
