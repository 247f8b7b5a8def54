/*
 * Checks that the main view shows under the splash from launch, that one frame with terrain stored
 * keeps the splash up, and that after passSplash the splash and four other screens are gone.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;

public class StartTest extends GameTestSupport {
	@Test
	public void launcherShowsMainViewUnderSplashUntilItsTimeHasPassed() throws Exception {
		start();
		assertEquals(View.VISIBLE, visibility(R.id.mainView));
		assertEquals(View.VISIBLE, visibility(R.id.splashScreen));
		storeTerrain();
		game.AWView.renderer.onSurfaceChanged(null, 800, 480);
		frame();
		assertEquals(View.VISIBLE, visibility(R.id.splashScreen));
		passSplash();
		assertEquals(View.GONE, visibility(R.id.splashScreen));
		for (int id : new int[] {R.id.settingsView, R.id.cheatView, R.id.upgradeView, R.id.quabeLiaConnectingView}) {
			assertEquals(View.GONE, visibility(id));
		}
	}
}
