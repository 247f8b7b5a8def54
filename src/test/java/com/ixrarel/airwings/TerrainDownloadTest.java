/*
 * Tests the terrain download path: after the splash, each level file is checked against its
 * checksum, and missing or wrong ones are fetched from a local TerrainCdn. Each file gets one row
 * in the LoadingProgressBarAndText list. Every test points the downloader at the server, passes
 * the splash and waits for the list to hide. It then checks the rows, the stored files, the
 * server's requests, or the dialog shown for no room, no network or a failed fetch.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import cdn.TerrainCdn;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class TerrainDownloadTest extends GameTestSupport {
	/**
	 * File names in list-row order; the index is also the level number, so Sandbox is 3, Maze 4
	 * and TheLoop 5.
	 */
	static final String[] NAMES = {"Training", "TableTop", "LightsOut", "Sandbox", "Maze", "TheLoop", "Fortress"};
	TerrainCdn cdn;

	@After
	public void stopCdn() {
		// Stops the server after every test, including tests that already stopped it.
		if (cdn != null) cdn.stop();
	}

	void startWithCdn() throws Exception {
		start();
		// The server is set up after start but before passSplash, when downloads begin.
		cdn = new TerrainCdn(TERRAIN);
		game.AWDownloader.URL = cdn.url();
	}

	LinearLayout list() {
		return game.findViewById(R.id.LoadingProgressBarAndText);
	}

	/** Lets the download thread run until it has hidden the list again. */
	void awaitDownloads() throws Exception {
		// Waits up to 500 rounds of 20 ms, ten seconds, while the list is empty or visible. Each
		// round idles so the rows and status updates posted from the download thread are applied,
		// and the assertion fails if the list never hides.
		for (int i = 0; i < 500 && (list().getChildCount() == 0 || list().getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(View.GONE, list().getVisibility());
	}

	String row(int index, int id) {
		return ((TextView) list().getChildAt(index).findViewById(id)).getText().toString();
	}

	boolean dialogTitled(String title) {
		// True only when the latest dialog is showing and has the title text somewhere in its view
		// tree.
		Dialog dialog = latestDialog();
		return dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), title) != null;
	}

	AirwingsDialogs dialogs() throws Exception {
		return (AirwingsDialogs) field(game, "AWDialogs");
	}

	void backClearsThePendingLevelDownload() {
		// Cancelling the dialog acts like Back and must clear the pending level download flag.
		game.attemptLevelDownload = true;
		latestDialog().cancel();
		idle();
		assertFalse(game.attemptLevelDownload);
	}

	@Test
	public void afterTheSplashEveryMissingFileIsDownloadedOnce() throws Exception {
		startWithCdn();
		passSplash();
		awaitDownloads();
		// All seven rows end Done at 100 with the file stored, each file requested exactly once. A
		// later needsDownload check finds nothing missing and makes no request.
		assertEquals(7, list().getChildCount());
		for (int i = 0; i < 7; i++) {
			assertEquals(NAMES[i], row(i, R.id.downloadLoadingFile));
			assertEquals("Done", row(i, R.id.downloadLoadingFileStatus));
			assertEquals(100, ((ProgressBar) list().getChildAt(i).findViewById(R.id.downloadLoadingProgressBar)).getProgress());
			assertTrue(game.getFileStreamPath(NAMES[i] + ".jpg").exists());
		}
		assertEquals(7, cdn.requests.size());
		assertFalse(game.AWDownloader.needsDownload(game));
		assertEquals(7, cdn.requests.size());
	}

	@Test
	public void aStoredFileWithTheWrongChecksumIsFetchedAgain() throws Exception {
		startWithCdn();
		storeTerrain();
		// Overwrites Maze with three bytes so its checksum no longer matches; only that file is
		// fetched again.
		try (FileOutputStream out = game.openFileOutput("Maze.jpg", 0)) {
			out.write(new byte[] {1, 2, 3});
		}
		passSplash();
		awaitDownloads();
		assertEquals(Arrays.asList("Maze.jpg"), cdn.requests);
		assertFalse(game.AWDownloader.needsDownload(game));
	}

	@Test
	public void theEngineAskingForALevelStartsOneDownload() throws Exception {
		startWithCdn();
		passSplash();
		awaitDownloads();
		game.getFileStreamPath("Sandbox.jpg").delete();
		// Two engine requests for level 3 after its file was deleted fetch Sandbox twice. The list
		// shows again with row 3 Done and the pending flag cleared.
		engineCall("downloadLevelData", 3);
		engineCall("downloadLevelData", 3);
		idle();
		assertEquals(2, Collections.frequency(cdn.requests, "Sandbox.jpg"));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals("Done", row(3, R.id.downloadLoadingFileStatus));
		assertFalse(game.attemptLevelDownload);
	}

	@Test
	public void shortInternalSpaceSavesToExternalStorage() throws Exception {
		startWithCdn();
		// The data directory has no free blocks while mounted external storage has room, so
		// TheLoop, level 5, is saved externally and flagged in filesStoredExternal.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(game.getExternalFilesDir(null), 100000, 100000, 100000);
		passSplash();
		awaitDownloads();
		assertTrue(new File(game.getExternalFilesDir(null), "TheLoop.jpg").exists());
		assertFalse(game.getFileStreamPath("TheLoop.jpg").exists());
		assertTrue(game.AWDownloader.filesStoredExternal[5]);

		byte[] stored = Files.readAllBytes(new File(TERRAIN, "TheLoop.jpg").toPath());
		// The engine read finds the external copy; only the first getLastInternalFileBufferLength
		// bytes of the buffer are compared with the file.
		byte[] buffer = game.AWLib.getInternalFileBuffer("TheLoop.jpg", 5);
		assertArrayEquals(stored, Arrays.copyOf(buffer, game.AWLib.getLastInternalFileBufferLength()));
	}

	@Test
	public void noRoomAnywhereShowsTheMemoryDialog() throws Exception {
		startWithCdn();
		// With no room on either store nothing is requested and the memory dialog shows; OK clears
		// the pending download and the dialogs' open flag.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(game.getExternalFilesDir(null), 100, 0, 0);
		passSplash();
		awaitDownloads();
		assertTrue(dialogTitled("Memory Requirements"));
		assertTrue(cdn.requests.isEmpty());
		game.attemptLevelDownload = true;
		click(latestDialog(), "OK");
		assertFalse(game.attemptLevelDownload);
		assertFalse(dialogs().isDialogOut());
	}

	@Test
	public void noNetworkShowsTheInternetConnectionDialog() throws Exception {
		startWithCdn();
		ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
		// Removing both network types leaves no connection, so the first row stays at Waiting and
		// no file is requested.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		passSplash();
		awaitDownloads();
		assertEquals("Waiting...", row(0, R.id.downloadLoadingFileStatus));
		assertTrue(dialogTitled("Internet connection"));
		assertTrue(cdn.requests.isEmpty());
		backClearsThePendingLevelDownload();
		// The dialog is shown again through the view handler to check that OK also closes it and
		// clears the open flag.
		game.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_INTERNETCONNECTION_DIALOG);
		idle();
		click(latestDialog(), "OK");
		assertFalse(latestDialog().isShowing());
		assertFalse(dialogs().isDialogOut());
	}

	@Test
	public void aFailedFetchShowsTheSaveFailedDialog() throws Exception {
		startWithCdn();
		// Stopping the server first makes the fetch fail: the save-failed dialog shows and
		// Training is not stored.
		cdn.stop();
		passSplash();
		awaitDownloads();
		assertTrue(dialogTitled("Save failed!"));
		assertFalse(game.getFileStreamPath("Training.jpg").exists());
		backClearsThePendingLevelDownload();
	}

	@Test
	public void theEngineReadsAStoredTerrainFile() throws Exception {
		start();
		// Reads a stored file as level 4 and checks both the reported length and the bytes.
		storeTerrain();
		assertFalse(game.AWDownloader.needsDownload(game));
		byte[] stored = Files.readAllBytes(new File(TERRAIN, "Maze.jpg").toPath());
		byte[] buffer = game.AWLib.getInternalFileBuffer("Maze.jpg", 4);
		assertEquals(stored.length, game.AWLib.getLastInternalFileBufferLength());
		assertArrayEquals(stored, Arrays.copyOf(buffer, stored.length));
	}
}
