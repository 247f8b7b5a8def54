package com.ixrarel.airwings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the game as the launcher does and plays the host's and the engine's parts around it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAirWingsLib.class, instrumentedPackages = "com.ixrarel.airwings.AirWingsLib")
public abstract class GameTestSupport {
	static final File TERRAIN = new File("stubs/terrain");
	AirWings game;
	ActivityController<AirWings> controller;

	@Before
	public void engineAndStorage() {
		ShadowAirWingsLib.calls.clear();
		ShadowAirWingsLib.takesBack = false;
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	AirWings start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixrarel.airwings");
		controller = Robolectric.buildActivity(AirWings.class, launch).setup();
		game = controller.get();
		game.onWindowFocusChanged(true);
		idle();
		return game;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Plays the GL thread: the surface, then a frame once the splash's 2 s have passed. */
	void passSplash() throws Exception {
		game.AWView.renderer.onSurfaceChanged(null, 800, 480);
		Thread.sleep(Math.max(0, game.getStartTime() + 2050 - System.currentTimeMillis()));
		frame();
	}

	/** Starts with the terrain already stored and plays the GL thread past the splash. */
	void startPastSplash() throws Exception {
		start();
		storeTerrain();
		passSplash();
	}

	void frame() {
		game.AWView.renderer.onDrawFrame(null);
		idle();
	}

	/** Stores every terrain file as a finished download would have. */
	void storeTerrain() throws Exception {
		for (File file : TERRAIN.listFiles()) {
			try (FileOutputStream out = game.openFileOutput(file.getName(), 0)) {
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
	}

	/** Calls one of AirWingsLib's private methods, as the native engine does, then lets the UI run. */
	Object engine(String name, Object... args) throws Exception {
		Object result = engineCall(name, args);
		idle();
		return result;
	}

	Object engineCall(String name, Object... args) throws Exception {
		for (Method m : AirWingsLib.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(game.AWLib, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	int visibility(int id) {
		return game.findViewById(id).getVisibility();
	}

	String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The view under root that shows this text. */
	static View withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	void click(Dialog dialog, String text) {
		withText(dialog.getWindow().getDecorView(), text).performClick();
		idle();
	}
}
