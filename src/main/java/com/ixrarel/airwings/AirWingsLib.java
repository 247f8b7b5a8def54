/*
 * Connects the native AirWingsLib library to the Android side of the game, and loads that library
 * when the class is first initialized. Native entry points are declared here. The Java helpers
 * mostly turn requests into messages for the activity's awViewHandler or audioHandler, read assets
 * and stored level files, and convert bitmaps into packed byte arrays. awLibHandler runs the
 * player callbacks (gotMatchPlayer, gotLocalPlayer, playerChangedState, gotPlayersSoStartGame) on
 * its own thread. Most helpers go through awView, so setAirWingsView must be called before them.
 * The static arrays fileBuffer, realBits and temp are shared and reused, so each call overwrites
 * the array an earlier call returned.
 */
package com.ixrarel.airwings;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.ixrarel.airwings.util.Base64;
import com.quabelia.multinet.MNDirect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AirWingsLib {
	public static final String TAG = "AirWings";
	public static final String TAGPP = "AW-QuabeLia";
	
	/**
	 * Message codes for awLibHandler. For the first three, obj must hold a Long player ID, and for
	 * AWLIB_SEND_PLAYER_CHANGED arg1 carries the state passed to playerChangedState.
	 */
	public static final int AWLIB_SEND_PLAYER_CHANGED = 92;
	public static final int AWLIB_GOT_MATCH_PLAYER = 93;
	public static final int AWLIB_GOT_LOCAL_PLAYER = 94;
	public static final int AWLIB_GOT_PLAYERS_START = 95;
	/**
	 * Most non-native helpers dereference this, so it must be set through setAirWingsView before
	 * they run.
	 */
	private AirWingsView awView;
	public void setAirWingsView(AirWingsView view) { awView = view; }
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds this
	 * object, so the native callbacks below run on that thread.
	 */
	public Handler awLibHandler = new Handler() {
    	public void handleMessage(Message m) {
    		switch (m.what) {
    		case AWLIB_SEND_PLAYER_CHANGED:
    			playerChangedState((Long) m.obj, m.arg1);
    			break;
    		case AWLIB_GOT_MATCH_PLAYER:
    			gotMatchPlayer((Long) m.obj);
    			break;
    		case AWLIB_GOT_LOCAL_PLAYER:
    			// Unboxing a null obj here, or in the two cases above, would throw a
    			// NullPointerException.
    			Long localPlayerID = (Long) m.obj;
    			Log.i(TAGPP, String.format("AWLib Local Player ID = %s", localPlayerID.toString()));
    			gotLocalPlayer(localPlayerID);
    			break;
    		case AWLIB_GOT_PLAYERS_START:
    			gotPlayersSoStartGame();
    			break;
    		}
    	}
	};
	
	/**
	 * Shared by every convertImage call; ARGB_8888 is requested so decoded bitmaps usually reach
	 * the format-1 branch of getBitmapFormat and getBitmapBits.
	 */
	static private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	static {
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Runs once at class initialization, so the library is loaded before any native method
		// here can be called; if it cannot be found, class initialization fails.
		System.loadLibrary("AirWingsLib");
	}
	
	public enum GKPlayerStatus {
		GKPlayerStateConnected,
		GKPlayerStateDisconnected,
		GKPlayerStateUnknown  
	}
	
	/* C functions called by the renderer: */
	public native void GameInitialize(int width, int height, int textureWidth, boolean textures);

	public native void touchesBegan(long id, int x, int y);
	public native boolean openMenu();

	public native void updateAccelerate(float accX, float accY, float accZ);
	public native void musicSwitchAction(boolean switchTo);
	public native void sfxSwitchAction(boolean switchTo);
	public native void musicSliderMoved(float newX);
	public native void sfxSliderAction(float newX);
	public native void controlSensitivitySliderAction(float newX);
	public native void videoQualitySliderAction(float newX);
	public native void toggleVibrationAction(boolean switchTo);
	public native boolean backPressed();
	public native void didReceiveData(byte[] data, int numBytes, long args, boolean reliable);
	public native void closeCredits();
	public native void closePause(int choice);
	public native void askRestoreClosed(int choice);
	public native void closeSettings();
	public native void setCredentials(String[] credentials);
	public native void doneUpgrade();
	public native void touchesEnded(long id, int x, int y);
	public native void closeCheat(int choice);
	public native void gotMatchPlayer(long id);
	public native void gotLocalPlayer(long id);
	public native void gotPlayersSoStartGame();
	public native void playerChangedState(long id, int state);
	public native void stopSounds(boolean[] sounds);
	public native void attachJNIThread();
	public native void setButtonPositions(float[] positions);
	// Retrieve information about whether user can upgrade
	public native void setUpgrades(boolean[] upgrades);
	/**
	 * The flags are identified only by their position (plane pack 1, plane pack 2, level pack 1),
	 * so changing the order changes what setUpgrades receives.
	 */
	public void getUpgrades() {
		boolean hasPlanePack1 = awView.awActivity.planePack1.getPurchased();
		boolean hasPlanePack2 = awView.awActivity.planePack2.getPurchased();
		boolean hasLevelPack1 = awView.awActivity.levelPack1.getPurchased();
		boolean[] upgrades = {hasPlanePack1, hasPlanePack2, hasLevelPack1};
		setUpgrades(upgrades);
	}
	public native void cancelUpgrade();
	public native void LevelDownloadComplete(int level);
	public native void LevelStoredInAssets(int level);
	public native void AirWingsShutdown();
	public native void touchesMoved(long id, int x, int y);
	public native void HeartBeatTimerCallback();
	public native void setTaps(int numTaps);
	public native void doUpgrade();
	/** Mimics a play phone method. Send message to all players. */
	public void sendMessageToAllPlayers(byte[] str) {
		// The bytes are Base64-encoded because sendGameMessage takes a String.
		MNDirect.sendGameMessage(Base64.encode(str));
	}

	
	private void quabeLiaInitialize() {
		// Uses the AirWings singleton rather than awView, so this works even before
		// setAirWingsView.
		AirWings.getInstance().awViewHandler.sendEmptyMessage(AirWings.DO_QUABELIA_INIT);
	}
	
	private void quabeLiaStop() {
		MNDirect.getSession().leaveRoom();
	}
	
	private void deleteDataGameState() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.CLEARRESTORESTATE);
	}
	
	private void switchToCheatView() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_CHEAT_VIEW);
	}

	private void switchToSettingsView() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_SETTINGS_VIEW);
	}

	/**
	 * The score travels in arg1; the same pattern is used by addPlayerScore.
	 */
	private void showQuabeLiaView(int score) {
		Message msg = Message.obtain();
		msg.what = AirWings.SHOW_QUABELIA_VIEW;
		msg.arg1 = score;
		awView.awActivity.awViewHandler.sendMessage(msg);
	}
	private void addPlayerScore(int score) {
		Log.w(TAGPP, String.format("AirWingsLib Posting Score = %d", score));
		Message finishMessage = Message.obtain();
		finishMessage.what = AirWings.POST_SCORE;
		finishMessage.arg1 = score;
		awView.awActivity.awViewHandler.sendMessage(finishMessage);
	}
	
	private void gameFinish() {
		Log.w(TAGPP, "AirWingsLib GameFinish");
		Message finishMessage = Message.obtain();
		finishMessage.what = AirWings.FINISH_GAME;
		awView.awActivity.awViewHandler.sendMessage(finishMessage);
	}


	private void hideQuabeLiaView() {
		Message msg = Message.obtain();
		msg.what = AirWings.HIDE_QUABELIA_VIEW;
		awView.awActivity.awViewHandler.sendMessage(msg);
	}
	private void startQuabeLiaView() {
		Message msg = Message.obtain();
		msg.what = AirWings.DISPLAY_QUABELIA_VIEW;
		awView.awActivity.awViewHandler.sendMessage(msg);
		
	}	
	private void showQuabeLiaLeaderboard() {
		Message msg = Message.obtain();
		msg.what = AirWings.DISPLAY_LEADERBOARD_VIEW;
		awView.awActivity.awViewHandler.sendMessage(msg);
	}
	private void hideQuabeLiaLeaderboard() {
		Message msg = Message.obtain();
		msg.what = AirWings.HIDE_LEADERBOARD_VIEW;
		awView.awActivity.awViewHandler.sendMessage(msg);
	}
	
	private void showQuabeLiaFriendMatch() {
		Message msg = Message.obtain();
		msg.what = AirWings.DISPLAY_FRIENDMATCH_VIEW;
		awView.awActivity.awViewHandler.sendMessage(msg);		
	}
	
	private void hideQuabeLiaFriendMatch() {
		Message msg = Message.obtain();
		msg.what = AirWings.HIDE_FRIENDMATCH_VIEW;
		awView.awActivity.awViewHandler.sendMessage(msg);		
	}

	private void switchToUpgradeView() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_UPGRADE_VIEW);
	}
	private void showUpgradeDialog() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_UPGRADE_DIALOG);
	}
	private void closeUpgradeView() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.CLOSE_UPGRADE_VIEW);
	}
	private void displayCreditsDialog() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_CREDITS_DIALOG);
	}
	private void displayPauseDialog() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_PAUSE_DIALOG);
	}
	private void displayLoadDialog() {
		awView.awActivity.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_LOAD_DIALOG);
	}
	
	/**
	 * BitmapFactory returns null when the bytes cannot be decoded, and a null array throws before
	 * decoding.
	 */
	private Bitmap convertImage(byte[] jpgArray) {
		return BitmapFactory.decodeByteArray(jpgArray, 0, jpgArray.length, decodeOptions);
	}
	
	private void openURL(String url) {
		awView.awActivity.openWebPage(url);
	}
	private void commitPreferences(float buttons[]) {
		awView.awActivity.buttonPositions = buttons;
		awView.awActivity.commitPreferences();
	}
	
	private void retrievePreferences() {
		awView.awActivity.retrievePreferences();
	}

	/**
	 * This starts equal to the array length below. Both grow only when a larger asset arrives and
	 * never shrink.
	 */
	static int currFileBufferLength = 8568200;
	/**
	 * Shared by getFileBuffer and getInternalFileBuffer, which both return this array itself. It
	 * is usually longer than the data, so callers take the length from getFileBufferLength or
	 * getLastInternalFileBufferLength.
	 */
	static byte[] fileBuffer = new byte[8568200];
	/**
	 * The size comes from openFd. If opening either the stream or the descriptor fails, the
	 * IOException is caught and null is returned.
	 */
	public byte[] getFileBuffer(String fname) {
		try (InputStream inputStream = awView.assetManager.open(fname, AssetManager.ACCESS_STREAMING);
				AssetFileDescriptor fd = awView.assetManager.openFd(fname)) {
			int fileLength = (int)fd.getLength();
			// Grows to the exact asset size. For example, a 9,000,000-byte asset replaces the
			// buffer with a 9,000,000-byte array, which later calls keep using.
			if (currFileBufferLength < fileLength) {
				currFileBufferLength = fileLength;
				fileBuffer = new byte[currFileBufferLength];
			}
			// Each read appends where the last one ended.
			int offset = 0, numRead;
			// The loop ends when read returns -1 at end of stream, or 0 once offset reaches the
			// buffer length and no room is left.
			while ((numRead = inputStream.read(fileBuffer, offset, fileBuffer.length - offset)) > 0)
				offset += numRead;
			return fileBuffer;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}	
	}

	/**
	 * Same result as getFileLength, and -1 signals that the asset could not be opened.
	 */
	public int getFileBufferLength(String fname) {
		try (AssetFileDescriptor fd = awView.assetManager.openFd(fname)) {
			return (int)fd.getLength();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Byte count from the last successful getInternalFileBuffer read. A failed call leaves the
	 * previous value in place.
	 */
	int internalByteSize = 0;
	/**
	 * levelNum indexes the downloader's storage flags. Internal storage is checked before external
	 * storage, and null is returned if neither flag is set or opening fails.
	 */
	public byte[] getInternalFileBuffer(String fname, int levelNum) {
		try {
			FileInputStream fis = null;
			if(awView.awActivity.AWDownloader.filesStoredInternal[levelNum]){
				fis = awView.awActivity.openFileInput(fname);
			}
			else if(awView.awActivity.AWDownloader.filesStoredExternal[levelNum]){
				File file = new File(awView.awActivity.getExternalFilesDir(null), fname);
				fis = new FileInputStream(file);
			}
			else{
				Log.e(TAG, "The files were not found on internal or external storage.");
				return null;
			}
			// One read call fills the shared buffer from index 0 without growing it. Its return
			// value, which is -1 for an empty file, becomes the reported length.
			internalByteSize = fis.read(fileBuffer);
			fis.close();
			return fileBuffer;
		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public int getLastInternalFileBufferLength(){
		return internalByteSize;
	}
	public int getFileLength(String fname) {
		try (AssetFileDescriptor fd = awView.assetManager.openFd(fname)) {
			return (int)fd.getLength();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private int getBitmapWidth(Bitmap b) {
		return b.getWidth();
	}
	private int getBitmapHeight(Bitmap b) {
		return b.getHeight();
	}
	/**
	 * Codes the bitmap format as 0 for RGB_565, 1 for ARGB_8888, and -1 for any other config.
	 */
	private int getBitmapFormat(Bitmap b) {
		if (b.getConfig() == Bitmap.Config.RGB_565)
			return 0;
		else if (b.getConfig() == Bitmap.Config.ARGB_8888)
			return 1;
		else
			return -1;
	}
	/**
	 * This is the row size of the Bitmap's own storage. The array from getBitmapBits has no
	 * padding, so its rows are width times 2 or 4 bytes long.
	 */
	private int getBitmapStride(Bitmap b) {
		return b.getRowBytes();
	}
	/**
	 * 1,048,576 bytes is exactly one 512x512 image at 4 bytes per pixel. Larger images replace the
	 * array, and smaller ones leave unused tail bytes.
	 */
	static byte[] realBits = new byte[1048576];
	/**
	 * 262,144 ints is 512 times 512 pixels, and the array grows the same way as realBits.
	 */
	static int temp[] = new int[262144];
	private byte[] getBitmapBits(Bitmap b) {
		if (temp == null || temp.length < b.getWidth() * b.getHeight())
			temp = new int[b.getWidth() * b.getHeight()];
		// getPixels returns one ARGB int per pixel whatever the config, with a row stride equal to
		// the width, so pixel (x, y) is at y*width+x.
		b.getPixels(temp, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		if (b.getConfig() == Bitmap.Config.RGB_565) {
			Log.e("Warheads", "Error: 565 bitmap");
			int width = b.getWidth();
			int height = b.getHeight();
			int realBitsPos = 0;
			int tempPos = 0;
			if (realBits == null || realBits.length < b.getWidth() * b.getHeight() * 2) {
				realBits = new byte[b.getWidth() * b.getHeight() * 2];
			}
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// The channels are cut to 5, 6 and 5 bits. The first byte holds red and the
					// top 3 green bits, and the second holds the low 3 green bits and blue. Pure
					// red 0xFFFF0000 gives r1=31, g1=0 and b1=0, which packs to the bytes 0xF8 and
					// 0x00.
					int b1 = Color.blue(temp[tempPos]) >> 3;
					int g1 = Color.green(temp[tempPos]) >> 2;
					int r1 = Color.red(temp[tempPos]) >> 3;
					realBits[realBitsPos] = (byte)((r1 << 3) | (g1 >> 3));
					realBitsPos++;
					realBits[realBitsPos] = (byte)((g1 << 5) | b1);
					realBitsPos++;
					
					tempPos++;
				}
			}
		}
		else if (b.getConfig() == Bitmap.Config.ARGB_8888) {
			if (realBits == null || realBits.length < b.getWidth() * b.getHeight() * 4) {
				realBits = new byte[b.getWidth() * b.getHeight() * 4];
			}
			int width = b.getWidth();
			int realBitsPos = 0;
			int tempPos = 0;
			for (int y = 0; y < b.getHeight(); y++) {
				for (int x = 0; x < width; x++) {
					// Bytes are written in R, G, B, A order. For example, 0x80FF0000 becomes FF 00
					// 00 80.
					realBits[realBitsPos] = (byte)Color.red(temp[tempPos]);
					realBitsPos++;
					realBits[realBitsPos] = (byte)Color.green(temp[tempPos]);
					realBitsPos++;
					realBits[realBitsPos] = (byte)Color.blue(temp[tempPos]);
					realBitsPos++;
					realBits[realBitsPos] = (byte)Color.alpha(temp[tempPos]);
					realBitsPos++;
					tempPos++;
				}
			}
		}
		
		// For a config other than the two handled above, the shared array comes back with contents
		// from an earlier call.
		return realBits;
	}
	
	private void recycleBitmap(Bitmap b) {
		b.recycle();
	}
	
	private void vibratePhone() {
		Vibrator v = (Vibrator)awView.awActivity.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 1000 milliseconds.
		v.vibrate(1000);
	}
	
	/**
	 * The parameters travel in a Bundle under the keys songNum, startPaused and volume, and the
	 * audio handler has to read them by the same names.
	 */
	private void playSong(int songNum, boolean startPaused, float volume) {
		Message msg = Message.obtain();
		if (msg == null) { msg = new Message(); }
		msg.what = AirWingsAudio.STARTSONG;
		Bundle b = new Bundle();
		b.putInt("songNum", songNum);
		b.putBoolean("startPaused", startPaused);
		b.putFloat("volume", volume);
		msg.setData(b);
		awView.awActivity.audioHandler.sendMessage(msg);
	}
	
	private void pauseSong() {
		awView.awActivity.audioHandler.sendEmptyMessage(AirWingsAudio.PAUSESONG);
	}
	
	private void resumeSong() {
		awView.awActivity.audioHandler.sendEmptyMessage(AirWingsAudio.RESUMESONG);
	}

	
	/**
	 * The channel is sent under the key "channel", which playSound2D also uses.
	 */
	private void stopSound(int channel) {
		Message msg = Message.obtain();
		if (msg == null) { msg = new Message(); }
		msg.what = AirWingsAudio.STOPSOUND;
		Bundle b = new Bundle();
		b.putInt("channel", channel);
		msg.setData(b);
		awView.awActivity.audioHandler.sendMessage(msg);
	}
	
	/**
	 * All seven arguments go into the Bundle under keys that match the parameter names, for
	 * AirWingsAudio to read.
	 */
	private void playSound2D(int channel, int effectNum, float leftVol, float rightVol, float pitch, float gain, boolean loop) {
		Message msg = Message.obtain();
		if (msg == null) { msg = new Message(); }
		msg.what = AirWingsAudio.PLAYSOUND2D;
		Bundle b = new Bundle();
		b.putInt("channel", channel);
		b.putInt("effectNum", effectNum);
		b.putFloat("leftVol", leftVol);
		b.putFloat("rightVol", rightVol);
		b.putFloat("pitch", pitch);
		b.putFloat("gain", gain);
		b.putBoolean("loop", loop);
		msg.setData(b);
		awView.awActivity.audioHandler.sendMessage(msg);
		
	}	
	
	/**
	 * Prints a stack trace of the calling thread without throwing, so the log shows where control
	 * was when this was called.
	 */
	public void onNativeCrashed() {
		Log.e(TAG, "NativeCrash");
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();
	}


	/**
	 * Indexed by level number, so the order here fixes which asset each of the six levels checks.
	 */
	private static final String levels[] = {"Terrain/Fortress.jpg", "Terrain/LightsOut.jpg", "Terrain/Maze.jpg", "Terrain/Sandbox.jpg", "Terrain/TableTop.jpg", "Terrain/TheLoop.jpg"};
	/**
	 * levelNum indexes levels, so it must be 0 to 5. If the asset exists, native code is told
	 * right away. Otherwise the activity gets DOWNLOAD_LEVEL3_DATA with the level in arg1.
	 */
	private void downloadLevelData(int levelNum) {
		boolean load_from_server = false;
		try{
			// Opening and then closing the stream only tests whether the asset exists. Any
			// IOException, not just a missing file, leads to the download message below.
			InputStream checkIS = awView.assetManager.open(levels[levelNum]);	
			checkIS.close();
			LevelStoredInAssets(levelNum);
		} catch(IOException IOE) {
				IOE.printStackTrace();
				load_from_server = true;
		}	
		if(load_from_server){
			Message msg = Message.obtain();
			if (msg == null) { msg = new Message(); }
			msg.what = AirWings.DOWNLOAD_LEVEL3_DATA;
			msg.arg1 = levelNum;
			awView.awActivity.awViewHandler.sendMessage(msg);
		}
	}
}
