/*
 * Connects the AirWings game to the MultiNet online service through MNDirect. It starts the
 * session, shows the dashboard and connecting views, and joins a random room named by the chosen
 * game set id. It rebuilds the room roster with the local player first, then hands each player and
 * a start signal to the AirWingsLib handler, and posts a score total that is stored on the device.
 * Session callbacks, a polling Timer and several Handlers all share the same state: the roster,
 * the player counts, the timer and the wait/ready flags. quabeLiaInitialize must run before a room
 * can be joined, and a join requested too early is held until login and shop readiness both
 * arrive.
 */
package com.ixrarel.airwings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.ixrarel.airwings.util.Base64;
import com.ixrarel.airwings.util.Base64DecoderException;
import com.quabelia.multinet.MNDirect;
import com.quabelia.multinet.MNDirectButton;
import com.quabelia.multinet.MNDirectEventHandlerAbstract;
import com.quabelia.multinet.MNDirectPopup;
import com.quabelia.multinet.MNDirectUIHelper;
import com.quabelia.multinet.MNGameParams;
import com.quabelia.multinet.MNScoreProgressHelper;
import com.quabelia.multinet.MNUserInfo;
import com.quabelia.multinet.core.MNJoinRoomInvitationParams;
import com.quabelia.multinet.core.MNSession;
import com.quabelia.multinet.core.MNSessionEventHandlerAbstract;
import com.quabelia.multinet.core.ws.data.MNWSCurrentUserInfo;
import com.quabelia.multinet.providers.MNPlayerListProvider;
import com.quabelia.multinet.providers.MNVShopProvider;
import com.quabelia.multinet.providers.MNWSInfoRequestCurrentUserInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each Handler field is built with the no-argument Handler constructor while the object is
 * constructed, so it binds to the constructing thread's Looper; callbacks and timer ticks funnel
 * their work through these handlers.
 */
public class CMQuabeLia {
	private MNScoreProgressHelper scoreProgress = null;

	private AirWings mActivity;
	private AirWingsView awView;
	private AirWingsLib awLib;
	private FrameLayout quabeLiaView = null;
	private FrameLayout quabeLiaDashView = null;
	private AWTextView quabeLiaStatus = null;
	private boolean quabeLiaInitialized = false;
	/**
	 * Both are created in quabeLiaInitialize and registered with MNDirect and the player list
	 * provider.
	 */
	private static MNPlayerEventHandler playerEventHandler = null;
	private static MNEventHandler eventHandler = null;
	private static final String TAGPPSU = "AW-PP Start";
	/**
	 * Only ON_START_GAME_EVENT is sent, to startHandler, which ignores the what code.
	 */
	protected static final int ON_START_GAME_EVENT = 1;
	protected static final int ON_FINISH_GAME_EVENT = 2;
	protected static final int ON_SCORE_UPDATED_EVENT = 3;
	protected static final int ON_CANCEL_GAME_EVENT = 4;
	protected static final int ON_GAME_STATUS_CHANGED_EVENT = 5;
	protected static final int ON_GAME_TIMER_EVENT = 6;

	private static final String TAGPP = "AW-QuabeLia";
	private static final String TAG = "AirWings";
	/**
	 * Last per-game score handed to quabeLiaPostScore.
	 */
	public int gGameScore;
	private Timer gameTimer;
	/**
	 * Running total across games; this, not gGameScore, is what gets posted online.
	 */
	public CummulativeScore gCummulativeGameScore = null;
	/**
	 * Guards onStartGame so it runs once per match; onCancelGame clears it.
	 */
	public boolean playingNetGame = false;
	public boolean showingScoreBoard = false;
	public boolean showingFriendMatch = false;
	public boolean connectedToRoom = false;

	/**
	 * Becomes true only when the virtual shop reports ready, and is one of the conditions required
	 * before a room join.
	 */
	private boolean quabeLiaReady = false;
	/**
	 * Passed to MNDirect.init along with the key below.
	 */
	final int PP_GAME_ID = 0;
	final String PP_SECRET_KEY = "YOUR_QUABELIA_SECRET_KEY";
	/**
	 * Ordered with the local player at index 0, which the label layout and onStartGame rely on.
	 */
	private ArrayList<MNUserInfo> roomPlayers = null;
	

	/**
	 * Keeps the running score in the app's SharedPreferences file under one long key, and every
	 * change is committed at once.
	 */
	public class CummulativeScore {
		private long score = 0;
		private String prefsString = "AW_CUMMULATIVE_SCORE";
		private Context mContext;

		CummulativeScore(Context context) {
			mContext = context;
			getSavedScore();
		}

		public void getSavedScore() {
			SharedPreferences settings = mContext.getSharedPreferences(AirWings.PREFS_FILE,
					Context.MODE_PRIVATE);
			// Reads 0 when nothing has been saved yet.
			score = settings.getLong(prefsString, 0);
		}

		public void saveScore() {
			SharedPreferences settings = mContext.getSharedPreferences(AirWings.PREFS_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putLong(prefsString, score);
			// commit writes synchronously before returning.
			edit.commit();
		}

		public long getScore() {
		    return score;
		}

		public void setScore(long value) {
		    score = value; 
			saveScore();
	}

		public void addScore(long value) {
			// Adds and persists, for example 1200 + 300 stores 1500.
			score = score + value;
			saveScore();
}
	}

	/**
	 * Views are looked up through the activity, so its layout should already be set; a missing
	 * view stays null and the lazy getters try again later.
	 */
	public CMQuabeLia(AirWings activ, AirWingsView awViewIn, AirWingsLib libIn) {
		this.mActivity = activ;
		this.awView = awViewIn;
		this.awLib = libIn;
		getQuabeLiaView();
		getQuabeLiaDashView();
		roomPlayers = new ArrayList<MNUserInfo>();
		gCummulativeGameScore = new CummulativeScore(mActivity);
	}	

	/**
	 * Posts the cumulative total, not the single game score; the message code is ignored.
	 */
	Handler postScore = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MNDirect.postGameScore(gCummulativeGameScore.getScore());
		}
	};
	
	/**
	 * Only refreshes the connecting view; the session itself is started by quabeLiaInitialize and
	 * ShowQuabeLiaView.
	 */
	public void quabeLiaStart() {
		Log.w(TAGPPSU, "Called quabeLiaStart");
 		if (quabeLiaView != null) {
			quabeLiaView.invalidate();
 }
			}

	public void quabeLiaFinish() {
		onFinishGame();
			}

	public void quabeLiaPostScore(int score) {
		Log.w(TAGPPSU, "Called quabeLiaFinish");
		gGameScore = score;

		// Folds this game's score into the stored total before it is posted.
		gCummulativeGameScore.addScore(gGameScore);
		Log.w(TAGPP, "CMQuabeLia Posting CummulativeScore = " + gCummulativeGameScore.getScore());
		// The online post runs 2 seconds later on postScore's thread.
		postScore.sendEmptyMessageDelayed(1, 2000);
		Log.w(TAGPP, String.format("CMQuabeLia Posting Score = %d", score));
	}

	/**
	 * The quabeLiaInitialized guard makes setup run once, and later calls only show the button.
	 * MNDirect.init has to come before getSession and the provider registrations below.
	 */
	public void quabeLiaInitialize() {
		Log.w(TAGPPSU, "Called quabeLiaInitialize");
		if (!quabeLiaInitialized) {
			eventHandler = new MNEventHandler();
			playerEventHandler = new MNPlayerEventHandler();
			MNDirect.init(PP_GAME_ID, PP_SECRET_KEY, eventHandler, mActivity);
	        MNDirect.handleApplicationIntent( mActivity.getIntent() );
	        MNDirect.getSession().addEventHandler(ppSessionEventHandler);
	        MNDirect.getPlayerListProvider().addEventHandler(playerEventHandler);

        	MNDirectUIHelper.setHostActivity( mActivity );
            MNDirectButton.initWithLocation(83); 
            MNDirectButton.activityEventHandler = new MNDirectButtonEventHandler();
            // The dashboard container receives the MNDirect view itself.
            quabeLiaDashView = (FrameLayout)mActivity.findViewById(R.id.quabeLiaDashView);
            quabeLiaDashView.addView( MNDirect.getView() );
            showQuabeLiaDashView();
            quabeLiaDashView.invalidate();

        	MNDirectPopup.init(7);
            MNDirectPopup.setActive(true);
	        MNDirect.handleApplicationIntent( mActivity.getIntent() );
        	quabeLiaInitialized = true;
        	// When the shop becomes ready, a join that was held back is retried 2 seconds later.
        	MNDirect.getVShopProvider().addEventHandler( new MNVShopProvider.EventHandlerAbstract() {
				@Override
				public void onVShopReadyStatusChanged(boolean isVShopReady) {
					if (isVShopReady) {
						quabeLiaReady = true;
						checkWaitingToStartHandler.sendEmptyMessageDelayed(1, 2000);	
					}
					super.onVShopReadyStatusChanged(isVShopReady);
				}
        	});
			}
			// Runs on every call, including ones after setup.
			MNDirectButton.show();
				}
		
		
	Handler checkWaitingToStartHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			checkWaitingToStart();
		}
	};

	/**
	 * Moves onStartGame from the session callback onto this handler's thread.
	 */
	private Handler startHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onStartGame();
		}
	};

	/**
	 * Performs a join held back by ShowQuabeLiaView once the client is online, logged in and the
	 * shop is ready. It is triggered both by shop readiness and by login.
	 */
	private void checkWaitingToStart() {
		Log.w(TAGPPSU, "Called checkWaitingToStart");
	
		if (gameWaitingToStart && MNDirect.isOnline() && MNDirect.isUserLoggedIn() && quabeLiaReady) {
			// The flag is cleared first so the second trigger cannot join a second room.
			gameWaitingToStart = false;
		
			// The game set id and the room name share one number, for example 2 becomes game set 2
			// and room "2".
			MNDirect.setDefaultGameSetId( requestRoom );
			Log.w(TAGPPSU, String.format("Called reqJoinRandomRoom = %d", requestRoom));
			MNDirect.getSession().reqJoinRandomRoom(String.format("%d", requestRoom));
			connectedToRoom = true;
			roomPlayers = new ArrayList<MNUserInfo>(); 
		}		
	}
	
	public void showQuabeLiaDashView() {
		if (quabeLiaDashView != null) {
			quabeLiaDashView.setVisibility(View.VISIBLE);
			quabeLiaDashView.invalidate();
		}
	}

	/**
	 * Hides the dashboard but repaints the connecting view, not the dashboard.
	 */
	public void hideQuabeLiaDashView() {
		if (quabeLiaDashView != null) {
			quabeLiaDashView.setVisibility(View.GONE);
			if (quabeLiaView != null) {
				quabeLiaView.invalidate();
	}
		}
	}
	
	public void hideQuabeLiaView() {
		if (quabeLiaView != null) {
			quabeLiaView.setVisibility(View.GONE);
			}
	}
					
	public void showQuabeLiaView() {
		if (quabeLiaView != null) {
			quabeLiaView.setVisibility(View.VISIBLE);
			quabeLiaView.invalidate();
		}
	}
	
	/**
	 * The flag tells mnDirectViewDoGoBack which overlay to close.
	 */
	public void showLeaderBoard() {
		showingScoreBoard = true;
		MNDirect.execAppCommand( "jumpToLeaderboard", null );
		MNDirectUIHelper.showDashboard();
		MNDirectButton.show();
		showQuabeLiaDashView();
		showQuabeLiaView();
	}

		public void hideLeaderBoard() {
			showingScoreBoard = false;
		hideQuabeLiaDashView();
			hideQuabeLiaView();
			MNDirectUIHelper.hideDashboard();
		}

	public void showFriendMatch() {
		showingFriendMatch = true;
		MNDirect.execAppCommand("jumpToMultiplayerModeSelect", null);
		MNDirectUIHelper.showDashboard();
		MNDirectButton.show();
		showQuabeLiaDashView();
		showQuabeLiaView();
	}

	public void hideFriendMatch() {
		showingFriendMatch = false;
		hideQuabeLiaDashView();
		hideQuabeLiaView();
		MNDirectUIHelper.hideDashboard();
		}
	
	/**
	 * Only the dashboard-shown event does anything, re-showing the dashboard container.
	 */
	private class MNDirectButtonEventHandler extends MNDirectUIHelper.EventHandlerAbstract {
		
		@Override
		public void onSetHostActivity(Activity newHostActivity) {
		}

		@Override
		public void onShowDashboard() {
			showQuabeLiaDashView();
		}
		
		@Override
		public void onHideDashboard() {
		}
	}

	/**
	 * Finish and cancel from MNDirect both end in onCancelGame.
	 */
	private class MNEventHandler extends MNDirectEventHandlerAbstract {
		
		@Override
		public void mnDirectDoFinishGame() {
			Log.w(TAGPPSU, "Called mnDirectDoFinishGame");
			onFinishGame();
			}

		@Override
		public void mnDirectDoCancelGame() {
			Log.w(TAGPPSU, "Called mnDirectDoCancelGame");
			onCancelGame();
			}

		/**
		 * Closes whichever of leaderboard or friend match is open, then hides the dashboard in
		 * every case.
		 */
		@Override
		public void mnDirectViewDoGoBack() {
			if (showingScoreBoard) {
				hideLeaderBoard();
			}
			if (showingFriendMatch) {
				hideFriendMatch();
			}
			MNDirectUIHelper.hideDashboard();
		}

		/**
		 * Game messages arrive as Base64 text. The decoded bytes go to the game view tagged with
		 * the sender's id, and a message that fails to decode is only logged and dropped.
		 */
		@Override
		public void mnDirectDidReceiveGameMessage(String message,
				MNUserInfo sender) {
			try {
				byte[] byteArr = Base64.decode(message);
				ReceivedMessage msg = new ReceivedMessage(byteArr,
						sender.userId, true);
				awView.addMessage(msg);
			} catch (Base64DecoderException e) {
			e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only logs; roster rebuilds are driven by the session events.
	 */
	private class MNPlayerEventHandler extends MNPlayerListProvider.EventHandlerAbstract {
		
		@Override
		public void onPlayerJoin(MNUserInfo player) {
			Log.w(TAGPPSU, "Called onPlayerJoin");
			super.onPlayerJoin(player);
		}

		@Override
		public void onPlayerLeft(MNUserInfo player) {
			Log.w(TAGPPSU, "Called onPlayerLeft");
			super.onPlayerLeft(player);
		}
	}

	/**
	 * Rebuilds roomPlayers from the session's room list with the local player moved to the front,
	 * adding a local entry if the room lacks one. For example, room [7, 3] with local id 3 gives
	 * [3, 7]. Room [7] with local id 3 gives [local 3, 7] and currentPlayers becomes 2.
	 */
	private void updateRoomPlayers() {
		MNSession session = MNDirect.getSession();
		// Without a session the previous roster and count are kept.
		if (session == null)
			return;
		
		MNUserInfo[] players = session.getRoomUserList();
		Log.i(TAGPPSU, String.format("In UpdateRoomPlayers Players = %d Expected Players = %d", players.length, expectedPlayers));

		roomPlayers = new ArrayList<MNUserInfo>();
		boolean foundLocalUser = false;
		long localPlayerID = getLocalPlayerID();

		// The local player always goes first in the list
		for (int i = 0; i < players.length; i++){
			MNUserInfo item = players[i];
			if (item.userId == localPlayerID) {
				// Inserting at 0 keeps the local player first whatever its position in the server
				// list.
				roomPlayers.add(0,item);
				foundLocalUser = true;
			} else {
					roomPlayers.add(item);
			}
		}
		
		if (!foundLocalUser) {
			// The synthesized entry uses the stored id and nickname, which may be "Unknown" before
			// user info arrives.
			MNUserInfo localUser = new MNUserInfo();
			localUser.userId = getLocalPlayerID();
			localUser.userName = getLocalPlayerNickName();
			roomPlayers.add(0, localUser);
			Log.i(TAGPP, "In UpdateRoomPlayers Added Local Player");
		}

		currentPlayers = roomPlayers.size();
		Log.i(TAGPP, String.format("In UpdateRoomPlayers CurrentPlayers = %d", currentPlayers));
		// The list holds at least the local player by this point, so the label update is always
		// queued.
		if (currentPlayers > 0) {
			Message updateMsg = Message.obtain();
			updateMsg.what = QUABELIA_VIEW_STATUS_UPDATE_PLAYERS;
			updateQuabeLiaViewStatus.sendMessage(updateMsg);
			}		
	}
	
	/**
	 * Turns session status codes into status text and actions; the field ppSessionEventHandler
	 * holds the one instance, registered in quabeLiaInitialize.
	 */
	protected class SessionEventHandler extends MNSessionEventHandlerAbstract {
		
		@Override
		public void mnSessionStatusChanged(int newStatus, int oldStatus) {
			// Obtained for every status but sent only for the offline, connecting and waiting
			// cases.
			Message msg = Message.obtain();

			switch(newStatus) {
				case 0:
					Log.w(TAGPPSU, "Called mnSessionStatusChanged MN_OFFLINE");
					msg.what = QUABELIA_VIEW_STATUS_UPDATE_STATUS;
					msg.obj = "Offline...";
					updateQuabeLiaViewStatus.sendMessage(msg);
					Log.i(TAGPP, "PhonePlay Status: Offline");
				break;

				case 1:
					Log.w(TAGPPSU, "Called mnSessionStatusChanged MN_CONNECTING");
					msg.what = QUABELIA_VIEW_STATUS_UPDATE_STATUS;
					msg.obj = "Connecting...";
					updateQuabeLiaViewStatus.sendMessage(msg);
					Log.i(TAGPP, "PhonePlay Status: Connecting");
				break;

				// On login it fetches the user profile, rechecks a held-back join after 1 second,
				// and hides the dashboard.
				case 50:
					Log.w(TAGPPSU, "Called mnSessionStatusChanged MN_LOGGEDIN");
					Log.i(TAGPP, "PhonePlay Status: Logged In");
					getCurrentQuabeLiaUserInfo() ;
					checkWaitingToStartHandler.sendEmptyMessageDelayed(1, 1000);	
					MNDirectUIHelper.hideDashboard();
					getQuabeLiaDashView().setVisibility(View.GONE);
				break;

				case 100:
					Log.w(TAGPPSU, "Called mnSessionStatusChanged MN_IN_GAME_WAIT");
					msg.what = QUABELIA_VIEW_STATUS_UPDATE_STATUS;
					msg.obj = "Waiting for Player(s)...";
					// The waiting text is delayed 1 second, so it lands after the immediate
					// updates.
					updateQuabeLiaViewStatus.sendMessageDelayed(msg, 1000);
					Log.i(TAGPP, "Got MN_IN_GAME_WAIT");
					updateRoomPlayers();
					MNDirectUIHelper.hideDashboard();
					hideQuabeLiaDashView();
					Log.i(TAGPP, "PhonePlay Status: Game Wait");
				break;

				case 120:
					Log.w(TAGPPSU, "Called mnSessionStatusChanged MN_IN_GAME_PLAY");
					Log.i(TAGPP, "PhonePlay Status: Game Play");
				break;

				case 180:
					Log.w(TAGPPSU, "Called mnSessionStatusChanged MN_IN_GAME_END");
					Log.i(TAGPP, "PhonePlay Status: Game End");
				break;

				default:
					Log.w(TAGPPSU, String.format("Called mnSessionStatusChanged Status = %d", newStatus));
					Log.i(TAGPP, String.format("PhonePlay Status: Unknown Code %d", newStatus));
				break;
			}			
		}

		@Override
		public void mnSessionRoomUserJoin(MNUserInfo userInfo) {
			Log.w(TAGPPSU, "Called mnSessionRoomUserJoin");
			Log.i(TAGPP, "Got mnSessionRoomUserJoin");
			updateRoomPlayers();
			super.mnSessionRoomUserJoin(userInfo);
		}

		@Override
		public void mnSessionRoomUserLeave(MNUserInfo userInfo) {
			Log.w(TAGPPSU, "Called mnSessionRoomUserLeave");
			Log.i(TAGPP, "Got mnSessionRoomUserLeave");
			// The roster is rebuilt before the game is told the player left.
			updateRoomPlayers();

			// Tell GameKit that the player has left... 
			Message msg = Message.obtain();
			// The game library receives the leaving user's id with the disconnected state after
			// 500 ms.
			msg.what = AirWingsLib.AWLIB_SEND_PLAYER_CHANGED;
			msg.obj = userInfo.userId;
			msg.arg1 = AirWingsLib.GKPlayerStatus.GKPlayerStateDisconnected.ordinal();
			awLib.awLibHandler.sendMessageDelayed(msg, 500);

			super.mnSessionRoomUserLeave(userInfo);
		}

		@Override
		public void mnSessionExecUICommandReceived(String cmdName, String cmdParam) {
			Log.w(TAGPPSU, "Called mnSessionExecUICommandReceived");
			super.mnSessionExecUICommandReceived(cmdName, cmdParam);
		}

		@Override
		public void mnSessionRoomUserStatusChanged(int userStatus) {
			Log.w(TAGPPSU, String.format("Called mnSessionRoomUserStatusChanged - userStatus = %d", userStatus));
			super.mnSessionRoomUserStatusChanged(userStatus);
			Log.i(TAGPP, "Got mnSessionRoomUserStatusChanged");
			updateRoomPlayers();
		}
	
		@Override
		public void mnSessionDoStartGameWithParams(MNGameParams gameParams) {
			Log.w(TAGPPSU, "Called mnSessionDoStartGameWithParams");
			Log.i(TAGPP, "Got mnDirectDoStartGameWithParams");
			
			updateRoomPlayers();
			
			// A match with fewer players than expected keeps polling the roster instead of
			// starting, but a 2-player match starts at once. For example, expected 3 with current
			// 2 starts the timer, while expected 2 with current 1, or expected 4 with current 4,
			// starts the game.
			if (currentPlayers < expectedPlayers && expectedPlayers != 2) {
				// An earlier timer is cancelled so only one polls at a time.
				if (gameTimer != null) {
					gameTimer.cancel();
				}
				gameTimer = new Timer("gameTimer");     
				// Refreshes the roster every second starting now; it never starts the game itself.
				gameTimer.scheduleAtFixedRate(getNewTimerTask(), 0, 1000);            
			} else {
				if (gameTimer != null) {
					gameTimer.cancel();
					gameTimer = null;
				}
				
				Message msg = Message.obtain();
				msg.what = QUABELIA_VIEW_STATUS_UPDATE_STATUS;
				msg.obj = "Game Starting...";
				updateQuabeLiaViewStatus.sendMessage(msg);
				// The start goes through startHandler rather than running inside this callback.
				startHandler.sendEmptyMessage(ON_START_GAME_EVENT);
			}
		
			super.mnSessionDoStartGameWithParams(gameParams);
		}

		@Override
		public void mnSessionDoFinishGame() {
			Log.w(TAGPPSU, "Called mnSessionDoFinishGame");
		}

		@Override
		public void mnSessionDoCancelGame() {
			Log.w(TAGPPSU, "Called mnSessionDoCancelGame");
		}

		@Override
		public void mnSessionJoinRoomInvitationReceived(
				MNJoinRoomInvitationParams params) {
			Log.w(TAGPPSU, "Called mnSessionJoinRoomInvitationReceived");
			super.mnSessionJoinRoomInvitationReceived(params);
		}
	}

	/**
	 * Timer ticks run on the Timer's own thread, so they post here to rebuild the roster on this
	 * handler's thread.
	 */
	Handler playersUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateRoomPlayers();
		}
	};

	protected TimerTask getNewTimerTask() {
		return new TimerTask() {        
			@Override
			public void run() {
                playersUpdateHandler.sendEmptyMessage(1);
            }       
        };
	}

	/**
	 * Hands the roster to the game library, one message per player (match or local), then sends
	 * the start message. All go to the same handler queue, so players are registered before the
	 * start, and the main view follows 2 seconds later.
	 */
	protected void onStartGame() {
		
		if (!playingNetGame) {
			playingNetGame = true;
 			System.gc();
			
			if (gameTimer != null) {
				gameTimer.cancel();
		}
			hideQuabeLiaDashView();
			FrameLayout quabeLiaView = getQuabeLiaView();
			if (quabeLiaView != null) {
				quabeLiaView.invalidate();
		}

			awLib.attachJNIThread();

			Log.i(TAGPP, "Got onStartGame()");
			
			// Set up players and such...
			long localPlayerID = getLocalPlayerID();
			Log.i(TAGPP, String.format("AirWings Activity Local Player ID = %d", localPlayerID));
			for (MNUserInfo item : roomPlayers){
				Message msgMatch = Message.obtain();
				if (localPlayerID != item.userId) {
					msgMatch.what = AirWingsLib.AWLIB_GOT_MATCH_PLAYER;
						} else {
					msgMatch.what = AirWingsLib.AWLIB_GOT_LOCAL_PLAYER;
				}
				// The user id is boxed into the message object.
				msgMatch.obj = item.userId;
		        awLib.awLibHandler.sendMessage(msgMatch);				
			}
			Message msgStart = Message.obtain();
			msgStart.what = AirWingsLib.AWLIB_GOT_PLAYERS_START;
	        awLib.awLibHandler.sendMessage(msgStart);
			mActivity.awViewHandler.sendEmptyMessageDelayed(AirWings.DISPLAY_MAIN_VIEW, 2000);
			MNDirectButton.hide();
		}
	}

	/**
	 * Tears down a match: stops the polling timer, clears the roster, and repaints the labels (an
	 * empty roster leaves both blank). It then posts the total score at once, leaves the room and
	 * clears the flags.
	 */
	protected void onCancelGame() {
		if (scoreProgress != null) {
			scoreProgress.stop();
		}
		
		if (gameTimer != null) {
			gameTimer.cancel();
		}

		playingNetGame = false;
		gameTimer = null;
		roomPlayers.clear();
		Message updateMsg = Message.obtain();
		updateMsg.what = QUABELIA_VIEW_STATUS_UPDATE_PLAYERS;
		updateQuabeLiaViewStatus.sendMessage(updateMsg);

		MNSession sess = MNDirect.getSession();
		MNDirect.postGameScore(gCummulativeGameScore.getScore());
		if (sess != null) {
			sess.leaveRoom();
		}
		connectedToRoom = false;
		System.gc();
	}

	/**
	 * Finishing is handled the same way as cancelling.
	 */
	protected void onFinishGame() {
		onCancelGame();
	}

	protected void onScoreUpdated() {
		
	}

	/**
	 * Stores the profile from the web service. Once it is non-null, the id and nickname lookups
	 * use it, and the roster is rebuilt so the local name shows.
	 */
	protected class UserInfoResponseHandler implements MNWSInfoRequestCurrentUserInfo.IEventHandler {
		
		@Override
		public void onCompleted(	MNWSInfoRequestCurrentUserInfo.RequestResult result ) {	
			Log.w(TAGPPSU, "Called User Info onCompleted");	
			quabeLiaLocalUserInfo = result.getDataEntry();
			if (quabeLiaLocalUserInfo != null) {
				Log.i(TAGPP, String.format("Got Quabelia User Info - Nickname = %s", quabeLiaLocalUserInfo.getUserNickName()));
				Log.i(TAGPP, String.format("Got Quabelia User Info - EMail = %s", quabeLiaLocalUserInfo.getUserEmail()));
				Log.i(TAGPP, String.format("Got Quabelia User Info - UserStatus = %d", quabeLiaLocalUserInfo.getUserStatus()));
				updateRoomPlayers();
}
}
	}
	
	/**
	 * Falls back to the session's own user id until the profile arrives.
	 */
	public long getLocalPlayerID() {
		if (quabeLiaLocalUserInfo == null) {
			return MNDirect.getSession().getMyUserId();
		}
		return quabeLiaLocalUserInfo.getUserId();
	}

	/**
	 * Returns "Unknown" before the profile arrives and the session user name when the profile
	 * nickname is empty.
	 */
	public String getLocalPlayerNickName() {
		if (quabeLiaLocalUserInfo == null) {
			return "Unknown";
		}
		if (quabeLiaLocalUserInfo != null) {
			if (quabeLiaLocalUserInfo.getUserNickName().length() == 0) {
				return MNDirect.getSession().getMyUserName();
			}
		}
		return quabeLiaLocalUserInfo.getUserNickName();
	}

	private void getCurrentQuabeLiaUserInfo() {
		MNDirect.getWSProvider().send(new MNWSInfoRequestCurrentUserInfo(new UserInfoResponseHandler()));
	}
	
	/**
	 * This value is both the game set id and the room name. Codes map to sizes as 2 for two
	 * players, 1 for three and 0 for four.
	 */
	private int requestRoom = 2;
	private final int GAME_TYPE_2_PLAYER = 2;
	private final int GAME_TYPE_3_PLAYER = 1;
	private final int GAME_TYPE_4_PLAYER = 0;

	/**
	 * currentPlayers is rewritten by updateRoomPlayers; expectedPlayers is set only by
	 * ShowQuabeLiaView.
	 */
	private int currentPlayers = 1;
	private int expectedPlayers = 2;
	private boolean gameWaitingToStart = false;
	
	/**
	 * Clears the labels, sets the expected size from gameID, and shows the connecting view. It
	 * then joins a random room right away if ready, or otherwise marks the join as waiting and
	 * polls the roster.
	 */
	public void ShowQuabeLiaView(int gameID) {
		Log.w(TAGPPSU, "Called ShowQuabeLiaView");

		Message msg = Message.obtain();
		msg.what = QUABELIA_VIEW_STATUS_CLEAR_STATUS;
		updateQuabeLiaViewStatus.sendMessage(msg);

		requestRoom = gameID;

		// For example, gameID 1 sets expected to 3. A code outside the three leaves the earlier
		// counts in place but is still used as the room id.
		switch (requestRoom) {
			case GAME_TYPE_2_PLAYER:
				currentPlayers = 1;
				expectedPlayers = 2;
			break;
			
			case GAME_TYPE_3_PLAYER:
				currentPlayers = 1;
				expectedPlayers = 3;
			break;

			case GAME_TYPE_4_PLAYER:
				currentPlayers = 1;
				expectedPlayers = 4;
			break;
		}
		
		if (quabeLiaView == null) {
			quabeLiaView = (FrameLayout)mActivity.findViewById(R.id.quabeLiaConnectingView);
	}
		if (quabeLiaStatus == null) {
			quabeLiaStatus = (AWTextView)mActivity.findViewById(R.id.quabeLiaStatus);
			}
		quabeLiaView.setVisibility(View.VISIBLE);
		
		if (MNDirect.isOnline() && MNDirect.isUserLoggedIn() && quabeLiaReady) {
			Log.w(TAGPPSU, String.format("Called reqJoinRandomRoom = %d", requestRoom));
			MNDirect.setDefaultGameSetId( requestRoom );
			MNDirect.getSession().reqJoinRandomRoom(String.format("%d", requestRoom));
			roomPlayers = new ArrayList<MNUserInfo>(); 
		} else {
			// Not ready yet; join once logged in and the shop is ready
			gameWaitingToStart = true;
			showQuabeLiaDashView();
			if (gameTimer != null) {
				gameTimer.cancel();
			}
			// Polls the roster every second while waiting.
			gameTimer = new Timer("gameTimer");     
			gameTimer.scheduleAtFixedRate(getNewTimerTask(), 0, 1000);            
			MNDirectButton.show();
}
					}

	/**
	 * Lazily looks up the connecting view and caches it.
	 */
	public FrameLayout getQuabeLiaView() {
		if (quabeLiaView == null) {
			quabeLiaView = (FrameLayout)mActivity.findViewById(R.id.quabeLiaConnectingView);
	}
		return quabeLiaView;
				}
				
	/**
	 * Lazily looks up the dashboard container and caches it.
	 */
	public FrameLayout getQuabeLiaDashView() {
		if (quabeLiaDashView == null) {
			quabeLiaDashView = (FrameLayout)mActivity.findViewById(R.id.quabeLiaDashView);
		}
		return quabeLiaDashView;
			}

	/**
	 * Message codes understood by updateQuabeLiaViewStatus.
	 */
	public static final int QUABELIA_VIEW_STATUS_UPDATE_STATUS = 221;
	public static final int QUABELIA_VIEW_STATUS_UPDATE_PLAYERS = 222;
	public static final int QUABELIA_VIEW_STATUS_CLEAR_STATUS = 223;
	AWTextView localPlayer = null;
	AWTextView netPlayer = null;
	/**
	 * Updates the status line and the two player labels on this handler's thread, looking up each
	 * text view again while it is still null.
	 */
	public Handler updateQuabeLiaViewStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			String message = (String) msg.obj;
			
			if (quabeLiaStatus == null) {
				quabeLiaStatus = (AWTextView)mActivity.findViewById(R.id.quabeLiaStatus);
		}
			if (localPlayer == null) {
				localPlayer = (AWTextView)mActivity.findViewById(R.id.quabeLiaLocalUser);
			}
			if (netPlayer == null) {
				netPlayer = (AWTextView)mActivity.findViewById(R.id.quabeLiaChallenger);
			}

			switch(msg.what) {
				case QUABELIA_VIEW_STATUS_UPDATE_STATUS:
					if (message != null) {
						if (quabeLiaStatus != null) {
							quabeLiaStatus.setText(message);
						}
		}
				break;
				
				// Splits the roster across the two labels. Sizes 1 to 3 put index 0 in the local
				// label, and size 4 puts indexes 0 and 1 there. The net label shows index 1 for
				// size 2, indexes 1 and 2 for size 3, and indexes 2 and 3 for size 4. For example,
				// [Me, X, Y] shows "Me" and "X   Y", and any other size leaves a label empty.
				case QUABELIA_VIEW_STATUS_UPDATE_PLAYERS:
					if (roomPlayers != null) {
						if (localPlayer != null) {
							message = "";
							if (roomPlayers.size() > 0 && roomPlayers.size() < 4) {
								message = roomPlayers.get(0).userName;
			}
							if (roomPlayers.size() == 4) {
								message = roomPlayers.get(0).userName + "   " + roomPlayers.get(1).userName;
							}
							if (message != null) {
								localPlayer.setText(message);
		}
		}
	}

					if (roomPlayers != null) {
						if (netPlayer != null) {
				message = "";
							if (roomPlayers.size() == 2) {
								message = roomPlayers.get(1).userName;
							}
							if (roomPlayers.size() == 3) {
								message = roomPlayers.get(1).userName + "   " + roomPlayers.get(2).userName;
			}
							if (roomPlayers.size() == 4) {
								message = roomPlayers.get(2).userName + "   " + roomPlayers.get(3).userName;
			}
				if (message != null) {
					netPlayer.setText(message);
				}
				}
						}
				break;
				
				case QUABELIA_VIEW_STATUS_CLEAR_STATUS:
					if (quabeLiaStatus != null) {
						// Cleared by writing a run of spaces.
						quabeLiaStatus.setText("                      ");
	}
					if (netPlayer != null) {
						netPlayer.setText("                      ");
					}
					if (localPlayer != null) {
						localPlayer.setText("                      ");
		}
		break;
			}
 			quabeLiaView.invalidate();
			}
		};


	/**
	 * Makes the dashboard container visible, then repaints the connecting view through
	 * quabeLiaStart.
	 */
	public void SwitchToQuabeLiaView(int blankView) {
		if (quabeLiaDashView == null) {
			quabeLiaDashView = (FrameLayout)mActivity.findViewById(R.id.quabeLiaDashView);
	}
		if (quabeLiaDashView != null) {
			quabeLiaDashView.setVisibility(View.VISIBLE);
}
		quabeLiaStart();
}
	
	/**
	 * The timer is cancelled in every case. Flags and roster are reset and the session shut down
	 * only after initialization, and any exception from that block is caught and discarded.
	 */
	protected void onDestroy() {
		if (gameTimer != null) {
			gameTimer.cancel();
		}
					
		if (quabeLiaInitialized) {
			try {
				playingNetGame = false;
				connectedToRoom = false;
				gameWaitingToStart = false;
				roomPlayers = new ArrayList<MNUserInfo>(); 
				MNDirect.shutdownSession();
			} catch (Exception e) {
		}
		}
						}
	
	/**
	 * Built at construction and registered with the session in quabeLiaInitialize.
	 */
	SessionEventHandler ppSessionEventHandler = new SessionEventHandler();
	/**
	 * Null until UserInfoResponseHandler receives a profile.
	 */
	public MNWSCurrentUserInfo quabeLiaLocalUserInfo = null;
	}
