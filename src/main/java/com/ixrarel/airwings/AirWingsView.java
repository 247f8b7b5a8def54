/*
 * Hosts the game's OpenGL surface and passes input and network data to the native game library
 * awLib. onTouchEvent on the UI thread counts taps and buffers touches in a fixed ten-slot array;
 * addMessage queues received network messages. On the render thread, onDrawFrame replays the
 * buffered touches, drains the message queue, runs awLib's heartbeat and asks the audio handler
 * for maintenance. Frames do nothing until onSurfaceChanged initialises the game, and native work
 * starts only after a startup phase that ends 2000 ms after the activity start time.
 * AirWingsViewInit and setAirWingsActivity must run before the first frame, since frames use
 * renderer, the queue and awActivity.
 */
package com.ixrarel.airwings;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AirWingsView extends GLSurfaceView {
	class Renderer implements GLSurfaceView.Renderer {
		/**
		 * Set when the surface is sized and cleared by AirWingsShutdown; while false, frames do
		 * nothing.
		 */
		private boolean mRun = false;
		private int _width, _height;
		private boolean loadGame = false;
		private byte[] data;
		private int loadSlot = 0;

		public void onDrawFrame(GL10 gl) {
			// Locked on the same object as AirWingsShutdown, so native shutdown cannot overlap a
			// frame.
			synchronized (renderer) {
				if (mRun) {
					// During startup no native work runs. After 2000 ms from activity start,
					// touches buffered so far are discarded and REMOVESPLASH is posted.
					if (!startUp) {
						// A tap burst ends 450 ms after its first down; its count is sent once, on
						// the first frame after that.
						if (tapping && (tapStartTime + tapLength) < System.currentTimeMillis()) {
							tapping = false;
							awLib.setTaps(tapCount);
						}
						// Replays events in capture order, then empties the buffer for the next
						// frame. The buffer is locked against onTouchEvent on the UI thread.
						synchronized (storedTouchEvents) {
							for (int iter = 0; iter < currentTouchEvents; iter++) {
								if (storedTouchEvents[iter].motion == MotionEvent.ACTION_MOVE) {
									awLib.touchesMoved(storedTouchEvents[iter].downTime, storedTouchEvents[iter].currX,
											storedTouchEvents[iter].currY);
								} else if (storedTouchEvents[iter].motion == MotionEvent.ACTION_UP) {
									awLib.touchesEnded(storedTouchEvents[iter].downTime, storedTouchEvents[iter].currX,
											storedTouchEvents[iter].currY);
								} else if (storedTouchEvents[iter].motion == MotionEvent.ACTION_DOWN) {
									awLib.touchesBegan(storedTouchEvents[iter].downTime, storedTouchEvents[iter].currX,
											storedTouchEvents[iter].currY);
								}
							}
							currentTouchEvents = 0;
						}
						if (loadGame == true) {
							loadGame = false;
						}
						// inJNI is true only while this frame is inside the message and heartbeat
						// calls.
						inJNI = true;
						doReceivedMessages();
						awLib.HeartBeatTimerCallback();
						inJNI = false;
						awActivity.audioHandler.sendEmptyMessage(AirWingsAudio.SOUNDMAINT);
					} else if (System.currentTimeMillis() - awActivity.getStartTime() > 2000) {
						startUp = false;
						synchronized (storedTouchEvents) {
							currentTouchEvents = 0;
						}
						awActivity.awViewHandler.sendEmptyMessage(AirWings.REMOVESPLASH);
					}
				}
			}
		}

		/**
		 * Each size change reinitialises the game with level -1 and re-enters the startup phase,
		 * which lasts until 2000 ms after activity start.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			_width = width;
			_height = height;
			mRun = true;
			int levelNum = -1;
			awLib.GameInitialize(_width, _height, levelNum, false);
			startUp = true;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig _config) {
		}

		/**
		 * Only the first request is kept until loadGame is cleared on the next frame past startup.
		 */
		public void setLoadGame(int slot, byte[] _data) {
			if (!loadGame) {
				loadSlot = slot;
				data = _data;
				loadGame = true;
			}
		}

		public void setRun(boolean _run) {
			mRun = _run;
		}
	}

	public AirWingsLib awLib = new AirWingsLib();
	/**
	 * Tap window length in milliseconds.
	 */
	private final int tapLength = 450;
	private long tapStartTime = 0;
	private boolean tapping = false;
	private int tapCount = 0;

	AssetManager assetManager;

	private boolean startUp = true;
	boolean inJNI = false;

	AirWings awActivity;

	public float xSens = 0f;
	public float ySens = 0f;
	public float zSens = 0f;

	/**
	 * Capacity of the per-frame touch buffer; the frame loop replays and resets it.
	 */
	int maxTouchEvents = 10;
	int currentTouchEvents = 0;
	myMotionCaptureEvent[] storedTouchEvents = new myMotionCaptureEvent[maxTouchEvents];

	public LinkedBlockingQueue<ReceivedMessage> receivedMessagesQueue;

	Renderer renderer;

	public AirWingsView(Context _context) {
		super(_context);
	}

	public AirWingsView(Context _context, AttributeSet attrs) {
		super(_context, attrs);
	}

	public AirWingsView(Context _context, AttributeSet attrs, int defStyle) {
		super(_context, attrs);
	}

	public void AirWingsViewInit() {
		awLib.setAirWingsView(this);
		// Unbounded, so messages arriving between frames all wait for the next one.
		receivedMessagesQueue = new LinkedBlockingQueue<ReceivedMessage>();
		createSurfaceView();

	}

	private void createSurfaceView() {
		renderer = new Renderer();
		// Requests 8-bit RGBA with a 16-bit depth buffer and no stencil, on a translucent surface.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(renderer);
		// Slots are allocated once and overwritten in place by onTouchEvent.
		for (int i = 0; i < maxTouchEvents; i++) {
			storedTouchEvents[i] = new myMotionCaptureEvent();
		}

	}

	public void loadGame(int slot, byte[] data) {
		renderer.setLoadGame(slot, data);
	}

	public void setAM(AssetManager _am) {
		assetManager = _am;
	}

	public void setAirWingsActivity(AirWings _Activity) {
		awActivity = _Activity;
	}

	public void addMessage(ReceivedMessage msg) {
		// Holding the queue's lock means a frame drains a batch without messages being added
		// midway.
		synchronized (receivedMessagesQueue) {
			try {
				receivedMessagesQueue.add(msg);
			} catch (IllegalStateException ignore) {
				ignore.printStackTrace();
			}
		}
	}

	private void doReceivedMessages() {
		synchronized (receivedMessagesQueue) {
			while (!receivedMessagesQueue.isEmpty()) {
				ReceivedMessage item = receivedMessagesQueue.remove();
				// Each message is passed with its byte length, its sender and its reliability
				// flag.
				awLib.didReceiveData(item.message, item.message.length,
						item.playerID, item.reliable);
			}
		}
	}

	public void AirWingsShutdown() {
		synchronized (renderer) {
			if (awLib != null) {
				awLib.AirWingsShutdown();
			}
			if (renderer != null) {
				renderer.setRun(false);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first down opens a tap window; later downs inside it add to the count, while downs
		// after it expires are ignored until the frame loop closes the window.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!tapping){
				tapStartTime = System.currentTimeMillis();
				tapCount = 1;
				tapping = true;
			}else {
				if (System.currentTimeMillis() < (tapStartTime + tapLength)) {
					tapCount++;
				}
			}
		}
		synchronized (storedTouchEvents) {
			// Up to ten events are kept per frame; once full, further moves and downs are dropped.
			if (currentTouchEvents < maxTouchEvents) {
				storedTouchEvents[currentTouchEvents].downTime = event.getDownTime();
				storedTouchEvents[currentTouchEvents].motion = event.getAction();
				storedTouchEvents[currentTouchEvents].currX = (int) event.getX();
				storedTouchEvents[currentTouchEvents].currY = (int) event.getY();
				currentTouchEvents++;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// buffer full: overwrite the latest move/down event so the release is not lost
				for (int iter = maxTouchEvents - 1; iter >= 0; iter--) {
					// Scans from the newest slot, so with ten buffered events the last move or
					// down is replaced by the release.
					if (storedTouchEvents[iter].motion == MotionEvent.ACTION_MOVE || storedTouchEvents[iter].motion == MotionEvent.ACTION_DOWN) {
						storedTouchEvents[iter].downTime = event.getDownTime();
						storedTouchEvents[iter].motion = event.getAction();
						storedTouchEvents[iter].currX = (int) event.getX();
						storedTouchEvents[iter].currY = (int) event.getY();
						break;
					}
				}
			}
		}

		// Consumes every touch so the game receives the whole gesture.
		return true;
	}

	/**
	 * A slot value of -1 marks a field never filled.
	 */
	private class myMotionCaptureEvent {
		public int motion = -1;
		public int currX = -1;
		public int currY = -1;
		public long downTime = -1;

		myMotionCaptureEvent() {

		}
	}

}
