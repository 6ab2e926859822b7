/*
 * Drives the operator's controls as touches and checks the game state that follows. The Start,
 * Player and Pause buttons are pressed. The score view is tapped at fractions of its size, and the
 * game view is tapped as well. The long-touch menu's banners sit at the score view's corners:
 * police at 0.2,0.15, recall at 0.8,0.15, game over at 0.2,0.85, minus one life at 0.8,0.85. Each
 * test calls open() first, which starts the app, keeps its three views and adds a polygon so a
 * running game has a room to open.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import cz.neonproject.neonbase.R;

import display.gl.BitmapTexture;

import game.elements.Element;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.ProgressVisualizer;
import game.elements.TextElement;
import game.elements.player.Player;

import org.junit.Test;

import testing.AppTest;

/** The operator's jobs from the control view, the score view and the game view. */
public class BaseGameStateTest extends AppTest {

	/**
	 * Set by open(); null until it runs.
	 */
	private ControlView control;
	private View scoreView;
	private View gameView;

	private BaseGameState state() {
		return BaseGame.state();
	}

	private void open() {
		app.BaseActivity activity = startApp();
		control = activity.getControlView();
		scoreView = activity.findViewById(R.id.score_view);
		gameView = activity.findViewById(R.id.game_view);
		// a room the operator has drawn: a running game opens its rooms in polygons
		BaseGame.polygonHelper().addPolygonFromString("100,100;900,100;900,600;100,600", "none", 0);
	}

	/** A touch on the score view at a fraction of its size. */
	private void tapScore(float fx, float fy) {
		// Converts fractions to pixels; on a 400 by 200 view, 0.8,0.85 becomes 320,170.
		tap(scoreView, fx * scoreView.getWidth(), fy * scoreView.getHeight());
	}

	/** Holds a touch on the score view past the long-touch time, which opens the menu. */
	private void longTouch() {
		touch(scoreView, MotionEvent.ACTION_DOWN, scoreView.getWidth() / 2f, scoreView.getHeight() / 2f);
		// The touch is backdated by 1.5 s instead of waiting, and the idle lets the main looper
		// run the check that then sees a long touch; the touch is released afterwards.
		state().setTouchTime(System.currentTimeMillis() - 1500);
		idle(150);
		touch(scoreView, MotionEvent.ACTION_UP, scoreView.getWidth() / 2f, scoreView.getHeight() / 2f);
		assertTrue(state().getShowExitGameMessage());
	}

	/** Whether the scene shows a text element with this text. */
	private static boolean shows(String text) {
		// The match is by identity against the texture getStringTexture returns for the text; a
		// null texture means the text is not shown.
		BitmapTexture t = BaseGame.helper().getStringTexture(text);
		for (Element e : BaseGame.scene().elements.getElements()) {
			if (t != null && e instanceof TextElement && ((TextElement) e).getBitmapTexture() == t) return true;
		}
		return false;
	}

	@Test
	public void startButtonStartsAGameWithRoomsAndFood() {
		open();
		press("Start");
		assertEquals(GameState.State.GAME_RUNNING, state().getState());
		// Up to 60 one-second steps, ending as soon as food exists.
		for (int i = 0; i < 60 && NeonGame.game().foodElements.isEmpty(); i++) step(1);
		assertTrue(NeonGame.game().rooms.size() > 0);
		assertTrue(NeonGame.game().foodElements.size() > 0);
		assertTrue(state().getGameTime() > 5);
	}

	@Test
	public void localPlayerSteeredByArrowsEatsScoresAndLosesLives() {
		open();
		press("Player");
		assertTrue(state().isLocalPlayer());
		press("Start");
		for (int i = 0; i < 60 && NeonGame.game().foodElements.isEmpty(); i++) step(1);
		ServerPlayerInfo pi = state().getLocalPlayerInfo();
		Player player = pi.getPlayer();
		assertNotNull(player);

		// the player stands just left of a food and goes right
		PacFood food = NeonGame.game().foodElements.iterator().next();
		// 40 units left of the food, at the same height, so moving right reaches it.
		player.getPosition().set(food.getPosition().x - 40, food.getPosition().y);
		RectF right = control.buttonRect("RIGHT");
		// RIGHT is held for one step of a second, then released.
		touch(control, MotionEvent.ACTION_DOWN, right.centerX(), right.centerY());
		step(1);
		touch(control, MotionEvent.ACTION_UP, right.centerX(), right.centerY());
		assertTrue(player.getPosition().x > food.getPosition().x - 40);
		assertTrue(pi.getScore() > 0);
		float x = player.getPosition().x;
		// After release the player stands still: half a second later x is unchanged.
		step(0.5);
		assertEquals(x, player.getPosition().x, 0.01);

		// Counts down from PLAYER_LIVES - 1; with 3 lives the checks expect 2, 1, then 0.
		for (int lives = BaseGame.PLAYER_LIVES - 1; lives >= 0; lives--) {
			longTouch();
			tapScore(0.8f, 0.85f); // minus one life
			assertEquals(lives, pi.getLives());
		}
		// Losing the last life does not end the game at once; after 3.5 s of steps and an idle it
		// is over.
		assertTrue(state().isGameRunning());
		step(3.5);
		idle(0);
		assertEquals(GameState.State.GAME_OVER, state().getState());

		neon.pause().stop();
		// The local player switch reaches the default preferences when the screen stops.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("localPlayerEnabled", false));
	}

	@Test
	public void pauseByButtonAndResumeByTouchBelowTheTopTenth() throws InterruptedException {
		open();
		press("Start");
		step(2);
		press("Pause");
		assertTrue(state().isGamePaused());
		// A short step lets the scene build the pause banner.
		step(0.1);
		assertTrue(shows(CoreGame.getString(R.string.game_game_paused)));
		float time = state().getGameTime();
		step(2);
		// Game time stays frozen across 2 s of steps while paused.
		assertEquals(time, state().getGameTime(), 0.001);

		// A tap in the top tenth (0.05 of the height) leaves the game paused; a tap at mid-height
		// resumes it.
		tapScore(0.5f, 0.05f);
		assertTrue(state().isGamePaused());
		tapScore(0.5f, 0.5f);
		assertTrue(state().isGameRunning());
		idle(1000);
		// One second of idle adds exactly one second of game time after resuming.
		assertEquals(time + 1, state().getGameTime(), 0.01);
		step(0.1);
		assertFalse(shows(CoreGame.getString(R.string.game_game_paused)));

		press("Pause");
		// The game view follows the same top-tenth rule as the score view.
		tap(gameView, gameView.getWidth() / 2f, gameView.getHeight() * 0.05f);
		assertTrue(state().isGamePaused());
		Thread.sleep(350); // a second tap within 300 ms is a double tap
		tap(gameView, gameView.getWidth() / 2f, gameView.getHeight() / 2f);
		assertTrue(state().isGameRunning());
	}

	@Test
	public void longTouchMenuBannersDoTheirActions() {
		open();
		press("Start");
		step(1);
		longTouch();
		step(0.1);
		assertTrue(shows(CoreGame.getString(R.string.game_menu)));

		tapScore(0.2f, 0.15f); // call the police
		assertFalse(state().getShowExitGameMessage());
		// Calling the police adds exactly one police action.
		assertEquals(1, NeonGame.game().policeActions.size());
		step(1);
		longTouch();
		tapScore(0.8f, 0.15f); // recall the police
		assertEquals(PoliceAction.Command.RECALL, NeonGame.game().policeActions.iterator().next().getCommand());
		// "minus one life" and "game over" are tapped in the tests of those jobs
		longTouch();
		tapScore(0.5f, 0.5f); // outside the banners: pause
		assertTrue(state().isGamePaused());
		assertFalse(state().getShowExitGameMessage());
	}

	@Test
	public void gameOverShowsBannerAndRingThenReturnsToTheDemo() {
		open();
		press("Start");
		step(1);
		longTouch();
		tapScore(0.2f, 0.85f); // the menu's game over
		assertTrue(state().isGameOver());
		step(0.1);
		assertTrue(shows(CoreGame.getString(R.string.game_gameover)));
		// A tap while the game-over banner is up does not leave the game-over state yet.
		tapScore(0.5f, 0.5f);
		assertTrue(state().isGameOver());

		// After 5.5 s the ring appears as one ProgressVisualizer; a tap then returns to selection
		// and removes both the ring and the banner.
		idle(5500);
		step(0.1);
		assertEquals(1, count(BaseGame.scene().elements.getElements(), ProgressVisualizer.class));
		tapScore(0.5f, 0.5f);
		assertTrue(state().isGameSelection());
		step(0.1);
		assertFalse(shows(CoreGame.getString(R.string.game_gameover)));
		assertEquals(0, count(BaseGame.scene().elements.getElements(), ProgressVisualizer.class));

		press("Start");
		longTouch();
		tapScore(0.2f, 0.85f);
		// Without a tap the game stays over for at least 89 s after the game over, and returns to
		// selection by 90.5 s.
		idle(89000);
		assertTrue(state().isGameOver());
		idle(1500);
		assertTrue(state().isGameSelection());
	}
}
