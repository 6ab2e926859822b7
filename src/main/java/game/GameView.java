/*
 * Hosts the game's OpenGL ES 2 surface and passes touches on to the game. The constructor installs
 * a custom EGL context factory and a layout listener that reports real size changes. Touches go to
 * BaseGame's state and game controller, and a second tap within 300 ms becomes a click. onPause
 * and onResume detach and reattach the activity's renderer around the GL thread's lifecycle.
 */
package game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.BaseApplication;

import display.GameGLRenderer;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GameView
		extends GLSurfaceView {
	private long touchEventTime = 0;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// GLSurfaceView accepts a context factory only before setRenderer, so it is installed here
		// before initRenderer runs.
		setEGLContextFactory(new NeonEGLContextFactory());

		this.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			// Zero-size bounds and unchanged bounds are both skipped, so sizeChanged runs only on
			// a real resize.
			if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				return;
			}

			if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
				return;
			}

			((GameView) v).sizeChanged();
		});


		// Display / Renderer

		displayIndex = -1;
		// Index 0 is not reset here and keeps the zero it got when the array was created.
		for (int i = 1; i < 10; i++) {
			drawTime[i] = 0L;
		}
	}

	public void initRenderer() {
		BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView.initRenderer()"));
		BaseGame.scene().initRenderer(this);
	}

	@Override
	public boolean performClick() {
		// Calls the super implementation, which generates an AccessibilityEvent
		// and calls the onClick() listener on the view, if any
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CoreGame.activityUpdateUI();

		// Down

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Double Tap
			if (touchEventTime > 0) {
				// For example, a down at 1000 ms then another at 1200 ms gives 200 < 300, so this
				// is a double tap and the stamp resets to 0. A later down then starts a fresh
				// first tap.
				if (System.currentTimeMillis() - touchEventTime < 300) { // kleiner 300ms Abstand?
					touchEventTime = 0;
					// A double tap returns early, so neither the state nor TouchPolygon sees that
					// down event.
					performClick();

					return true;
				} else
					touchEventTime = System.currentTimeMillis();
			}
			// First Tap
			else
				touchEventTime = System.currentTimeMillis();

			// State
			BaseGame.state().touchGameView(event);
		}

		// Up

		if (event.getAction() == MotionEvent.ACTION_UP)
			BaseGame.state().touchGameView(event);

		// Game

		boolean ret = BaseGame.game().TouchPolygon(event);

		// signal control view ...
		if (ret) {
			// The control view is repainted only when TouchPolygon reports a change.
			BaseGame.repaintControlView();
		}

		// Returning true for every event, including ACTION_DOWN, keeps the later move and up
		// events of the gesture coming to this view.
		return true;
	}

	// Display / Renderer
	public int displayIndex = -1;
	public boolean firstDisplay = false;
	GameGLRenderer renderer = null;

	public void sizeChanged() {
		BaseApplication.logMsg(String.format(Locale.ENGLISH, "GameView[%d] sizeChanged() [%dx%d]", displayIndex, getWidth(), getHeight()));
	}

	public long[] drawTime = new long[10];

	@Override
	public void onPause() {
		// The activity drops its renderer before the GL thread pauses, and onResume registers it
		// again only after super.onResume has restarted that thread.
		BaseGame.activity().setGlRenderer(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseGame.scene().setActivityRenderer(this);
	}

	private static class NeonEGLContextFactory
			implements EGLContextFactory {
		/**
		 * Attribute key for the EGL client version, paired with glVersion to request an OpenGL ES
		 * 2 context.
		 */
		private final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		private final int glVersion = 2;

		public EGLContext createContext(EGL10 egl,
		                                EGLDisplay display,
		                                EGLConfig eglConfig) {
			// Select Version
			int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL10.EGL_NONE};

			// Create Context
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
		}

		public void destroyContext(EGL10 egl,
		                           EGLDisplay display,
		                           EGLContext context) {
			// A failed destroy throws and carries the EGL error code in its message.
			if (!egl.eglDestroyContext(display, context)) {
				throw new RuntimeException("eglDestroyContex: egl.eglGetError()=" + egl.eglGetError());
			}
		}
	}
}
