/*
 * Runs the game as a printed smoke check rather than an assertion test. play launches and drives
 * it, and print walks the decor view with printView and reports the showing dialog through
 * firstText and the latest toast.
 */
package com.ixrarel.airwings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cdn.TerrainCdn;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game with Robolectric as its Android host, doing the host's part only: the launcher
 * intent, window focus and the GL thread's calls, with the terrain served by the CDN stand-in. It
 * prints what is on screen at the start and once the splash and the terrain check are done.
 * Run with: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void play() throws Exception {
		// Registers 100000 free and available blocks for the data directory, so files fit in
		// internal storage instead of going external or raising the memory dialog.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		TerrainCdn cdn = new TerrainCdn(new File("stubs/terrain"));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixrarel.airwings");
		AirWings game = Robolectric.buildActivity(AirWings.class, launch).setup().get();
		// The base URL must be set before the splash is passed, which is when the missing-file
		// check fetches.
		game.AWDownloader.URL = cdn.url();
		game.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		print("At the start", game);

		View root = game.getWindow().getDecorView();
		// The renderer gets the decor view's measured size, as the GL thread would report it.
		game.AWView.renderer.onSurfaceChanged(null, root.getWidth(), root.getHeight());
		View list = game.findViewById(R.id.LoadingProgressBarAndText);
		// Gives up after 15 seconds. The loop runs while the splash shows, while the list has no
		// rows yet, or while the list is shown, so it ends once rows exist and the list has been
		// hidden.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && (game.findViewById(R.id.splashScreen).isShown()
				|| ((ViewGroup) list).getChildCount() == 0 || list.isShown())) {
			// Each pass draws one frame, runs queued main-thread work and sleeps 16 ms, close to
			// one frame at 60 per second.
			game.AWView.renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(16);
		}
		print("After the splash and the terrain check (" + cdn.requests.size() + " terrain files fetched)", game);
		cdn.stop();
	}

	static void print(String when, AirWings game) {
		System.out.println("== " + when);
		printView(game.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + firstText(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	static void printView(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, get an entry name;
		// other ids print without one.
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printView(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	static String firstText(View view) {
		// Searches depth-first and returns the first TextView with non-empty text, or null if
		// there is none.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
