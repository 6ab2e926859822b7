package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.BaseApplication;
import app.CoreApplication;
import app.LoaderActivity;
import app.NeonActivity;

import game.BaseGame;
import game.ControlView;
import game.elements.Element;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the launcher does (LoaderActivity from the manifest's launcher intent,
 * which hands on to NeonActivity) and drives its timers, frames and touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected ActivityController<NeonActivity> neon;

	@Before
	public void resetProcess() {
		// Robolectric keeps the app's statics between tests; a new process starts from scratch.
		BaseGame.setInitialized(false);
		BaseApplication.firstTime = true;
		app = ApplicationProvider.getApplicationContext();
	}

	/** Grants the Bluetooth permissions as the user would at the first start. */
	protected void grantPermissions() {
		shadowOf(app).grantPermissions(CoreApplication.getBluetoothPermissions());
	}

	/** Launcher intent -> LoaderActivity -> NeonActivity, set up and resumed. */
	protected NeonActivity startApp() {
		grantPermissions();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(LoaderActivity.class, launch).setup();
		// NeonActivity is built from the intent LoaderActivity started, so it receives that
		// intent's extras.
		Intent next = shadowOf(app).getNextStartedActivity();
		neon = Robolectric.buildActivity(NeonActivity.class, next).setup();
		idle(0);
		return neon.get();
	}

	/** Runs the main looper's timers for the given time. */
	protected void idle(long millis) {
		// idleFor advances the clock and runs what falls due; idle then runs what those tasks
		// posted without moving time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps the scene and the game as GameScene.calculateFrame does, in frames of 1/30 s. */
	protected void step(double seconds) {
		// Any positive duration runs at least one frame, zero or less runs none. Floating-point
		// steps of 1/30 can add one frame at exact multiples of 1/30.
		for (double t = 0; t < seconds; t += 1.0 / 30) {
			double dt = 1.0 / 30;
			BaseGame.scene().backgroundElements.gameStep(dt);
			BaseGame.scene().projectionElements.gameStep(dt);
			BaseGame.scene().elements.gameStep(dt);
			BaseGame.scene().triangleBackgroundElements.gameStep(dt);
			BaseGame.scene().triangleElements.gameStep(dt);
			BaseGame.game().gameStep(dt);
			// Each frame moves the clock by 33 ms, so 30 frames advance 990 ms rather than a full
			// second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	/** Taps the control view's button with that label, as the operator does. */
	protected void press(String label) {
		ControlView control = BaseGame.activity().getControlView();
		try {
			// buttonRect is private, so it is reached by reflection; a renamed or missing method
			// fails the test through the AssertionError.
			Method buttonRect = ControlView.class.getDeclaredMethod("buttonRect", String.class);
			buttonRect.setAccessible(true);
			RectF r = (RectF) buttonRect.invoke(control, label);
			tap(control, r.centerX(), r.centerY());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Runs what the tap posted to the main looper.
		idle(0);
	}

	/** A tap (down and up) on the view at the view's pixel coordinates. */
	protected static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	protected static boolean touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean ret = view.dispatchTouchEvent(ev);
		// The event returns to the pool here, so the view must not keep it after dispatch.
		ev.recycle();
		return ret;
	}

	/** Counts the elements of a type in the scene's element set. */
	protected static int count(Iterable<? extends Element> set, Class<?> type) {
		int n = 0;
		for (Element e : set) {
			// Subclasses of the type are counted too.
			if (type.isInstance(e)) n++;
		}
		return n;
	}
}
