/*
 * Checks that starting the app puts NeonActivity in charge of the game in the selection state,
 * with the demo's rectangle rooms in the scene and "Display 0" in the on-screen log. It also
 * checks that the activity's iteration counter advances while the activity lives, and that once
 * the activity is destroyed nothing is left queued on the main looper.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import cz.neonproject.neonbase.R;

import game.BaseGame;
import game.GameState;
import game.elements.RectangleRoom;

import java.time.Duration;

import org.junit.Test;

import testing.AppTest;

public class ColdStartTest extends AppTest {

	@Test
	public void launcherHandsOnToTheGameScreenWithTheDemo() {
		NeonActivity activity = startApp();

		assertSame(activity, BaseGame.activity());
		assertEquals(GameState.State.SELECTION, BaseGame.state().getState());
		step(5);
		assertTrue(count(BaseGame.scene().elements.getElements(), RectangleRoom.class) > 0);
		String log = ((EditText) activity.findViewById(R.id.log_text)).getText().toString();
		assertTrue(log, log.contains("Display 0"));
	}

	@Test
	public void theGameScreensTimerRunsWhileItLivesAndEndsWithIt() {
		NeonActivity activity = startApp();
		// A full pause, stop, restart and resume comes first, so the counter is shown to advance
		// after a restart too.
		neon.pause().stop().restart().resume();
		int iterations = activity.iterations;
		idle(1000);
		assertTrue(activity.iterations > iterations);

		neon.pause().stop().destroy();
		idle(1000);
		// Duration.ZERO as the next scheduled time means the main looper holds no pending task, so
		// the timer's callbacks did not outlive the destroyed activity.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
