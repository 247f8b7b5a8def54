/*
 * Checks that touch, tap and tilt input reach the native engine. Events are fed to the view or the
 * activity, a frame is run, and the engine calls recorded by ShadowAirWingsLib are picked out by
 * prefix.
 */
package com.ixrarel.airwings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class ControlsTest extends GameTestSupport {

	/**
	 * downTime serves as both down and event time, and it shows up as the first number in the
	 * recorded call.
	 */
	void touch(long downTime, int action, int x, int y) {
		game.AWView.onTouchEvent(MotionEvent.obtain(downTime, downTime, action, x, y, 0));
	}

	static List<String> engineCalls(String prefix) {
		List<String> found = new ArrayList<>();
		for (String call : ShadowAirWingsLib.calls) if (call.startsWith(prefix)) found.add(call);
		return found;
	}

	@Test
	public void touchesReachTheEngineOnTheNextFrame() throws Exception {
		startPastSplash();
		touch(5, MotionEvent.ACTION_DOWN, 10, 20);
		touch(5, MotionEvent.ACTION_MOVE, 11, 21);
		touch(5, MotionEvent.ACTION_UP, 12, 22);
		assertTrue(engineCalls("touches").isEmpty());
		frame();
		assertEquals(Arrays.asList("touchesBegan 5 10 20", "touchesMoved 5 11 21", "touchesEnded 5 12 22"), engineCalls("touches"));
	}

	@Test
	public void tenTouchesAreKeptAndAReleaseStillWhenFull() throws Exception {
		startPastSplash();
		touch(6, MotionEvent.ACTION_DOWN, 0, 0);
		// One down, eleven moves and one up make 13 events, but only 10 reach the engine: the
		// down, the moves to x = 1 through 8, and the up. The up is kept in the last slot even
		// though the moves after x = 8 were dropped.
		for (int x = 1; x <= 11; x++) touch(6, MotionEvent.ACTION_MOVE, x, 0);
		touch(6, MotionEvent.ACTION_UP, 50, 0);
		frame();
		List<String> touches = engineCalls("touches");
		assertEquals(10, touches.size());
		assertEquals("touchesMoved 6 8 0", touches.get(8));
		assertEquals("touchesEnded 6 50 0", touches.get(9));
	}

	@Test
	public void quickTapsAreCountedOnceTheirTimeHasPassed() throws Exception {
		startPastSplash();
		for (int tap = 0; tap < 3; tap++) {
			touch(tap, MotionEvent.ACTION_DOWN, 1, 1);
			touch(tap, MotionEvent.ACTION_UP, 1, 1);
		}
		frame();
		assertTrue(engineCalls("setTaps").isEmpty());
		// Taps are reported only after real time has passed since them. The frame before the sleep
		// gives nothing, and after it the three taps arrive as a single setTaps 3.
		Thread.sleep(460);
		frame();
		frame();
		assertEquals(Arrays.asList("setTaps 3"), engineCalls("setTaps"));
	}

	@Test
	public void tiltFollowsTheScreenRotation() {
		int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
		// The readings are 1, 2 and 3 times 9.81, which scale to 1, 2 and 3. For ROTATION_0 the
		// expected pair is (-2, 1), i.e. x = -y and y = x; each further quarter turn rotates the
		// pair again, and z is -3 every time.
		float[][] expected = {{-2, 1}, {-1, -2}, {2, -1}, {1, 2}};
		Display display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay();
		for (int i = 0; i < rotations.length; i++) {
			shadowOf(display).setRotation(rotations[i]);
			start();
			game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] {9.81f, 19.62f, 29.43f}).build());
			assertEquals(expected[i][0], game.AWView.xSens, 1e-5);
			assertEquals(expected[i][1], game.AWView.ySens, 1e-5);
			assertEquals(-3, game.AWView.zSens, 1e-5);
		}
		// calls is cleared only before each test, so the events from the four starts add up to
		// four updateAccelerate calls.
		assertEquals(4, engineCalls("updateAccelerate").size());
	}
}
