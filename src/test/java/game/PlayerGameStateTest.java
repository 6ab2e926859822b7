/*
 * Checks the player bookkeeping of the game state: slots numbered 1 to 8 with distinct colours,
 * slots and colours freed and reused, colour cycling, game over after the last life, and the game
 * clock. Every test starts the app first, takes the shared state from BaseGame and joins players
 * through it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.elements.player.Player;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import testing.AppTest;

/** The rules of players, lives and game time under the game screen. */
public class PlayerGameStateTest extends AppTest {

	/**
	 * Taken from BaseGame after startApp, so each test must call open before anything else.
	 */
	private BaseGameState state;

	/**
	 * Joining takes two calls: createPlayerInfo makes the record and addPlayer puts it in the
	 * state.
	 */
	private ServerPlayerInfo join() {
		ServerPlayerInfo pi = state.createPlayerInfo();
		state.addPlayer(pi);
		return pi;
	}

	private void open() {
		startApp();
		state = BaseGame.state();
	}

	@Test
	public void playersTakeFreeSlotsAndColoursUpToEight() {
		open();
		Set<Integer> slots = new HashSet<>();
		Set<Integer> colours = new HashSet<>();
		ServerPlayerInfo third = null;
		for (int i = 0; i < 8; i++) {
			ServerPlayerInfo pi = join();
			slots.add(pi.getPlayerNumber());
			colours.add(pi.getPlayerColor());
			if (i == 2) third = pi;
		}
		assertEquals(8, slots.size());
		assertTrue(slots.contains(1) && slots.contains(8));
		assertEquals(8, colours.size());
		// Eight players fill the state, so the state reports no room for another.
		assertFalse(state.canAddPlayerInfo());
		// The ninth still goes through addPlayer, but the list stays at eight and the record keeps
		// number 0.
		ServerPlayerInfo ninth = join();
		assertEquals(8, state.getPlayers().size());
		assertEquals(0, ninth.getPlayerNumber());

		// a leaving player frees its slot and colour for the next one
		state.removePlayer(third);
		ServerPlayerInfo next = join();
		// The third joiner held number 3, so the next join reuses that gap and does not take a
		// ninth number.
		assertEquals(3, next.getPlayerNumber());
		assertEquals(third.getPlayerColor(), next.getPlayerColor());
		// with all colours taken a colour change keeps the own colour
		assertEquals(next.getPlayerColor(), state.changePlayerColor(next));
	}

	@Test
	public void colourChangeSkipsColoursOfOtherPlayers() {
		open();
		ServerPlayerInfo a = join();
		ServerPlayerInfo b = join();
		assertEquals(1, a.getPlayerColor());
		assertEquals(2, b.getPlayerColor());
		// The colour steps from 1 to 3 because b holds 2.
		assertEquals(3, state.changePlayerColor(a));
		assertEquals(4, state.changePlayerColor(b));
		state.changePlayerColor(b);
		state.changePlayerColor(b);
		state.changePlayerColor(b);
		state.changePlayerColor(b);
		assertEquals(1, state.changePlayerColor(b)); // 5 6 7 8, then 1 after 3 is skipped
	}

	@Test
	public void gameIsOverWhenTheLastPlayerLostHisLastLife() {
		open();
		ServerPlayerInfo a = join();
		ServerPlayerInfo b = join();
		state.startGame();
		// Uses up all of a's lives while b keeps playing.
		for (int i = 0; i < BaseGame.PLAYER_LIVES; i++) a.getPlayer().lostLife();
		assertEquals(0, a.getLives());
		// Advances the game by 3.5 s and then runs queued tasks, so the lost last life turns into
		// a dead player.
		step(3.5);
		idle(0);
		assertFalse(a.isAlive());
		// One player is still alive, so the game keeps running.
		assertTrue(state.isGameRunning());
		Player last = b.getPlayer();
		last.lostLife();
		// One lost life does not end b, who still has lives left.
		assertTrue(b.isAlive() && last.playerAlive);
		// Starts from 1 because one of b's lives is already gone.
		for (int i = 1; i < BaseGame.PLAYER_LIVES; i++) last.lostLife();
		step(3.5);
		idle(0);
		assertTrue(state.isGameOver());
	}

	@Test
	public void restartedGameKeepsThePlayersSlotsAndColours() {
		open();
		ServerPlayerInfo a = join();
		ServerPlayerInfo b = join();
		state.startGame();
		// A second start must not renumber, recolour or reset the joined players.
		state.startGame();
		assertEquals(1, a.getPlayerNumber());
		assertEquals(2, b.getPlayerNumber());
		assertEquals(2, b.getPlayerColor());
		assertEquals(2, b.getPlayer().playerColor);
		assertEquals(BaseGame.PLAYER_LIVES, b.getLives());
	}

	@Test
	public void gameTimeRestartsWithEachGameAndStopsAtGameOver() {
		open();
		state.startGame();
		idle(2000);
		// Two seconds of idle time read as 2, so getGameTime counts in seconds.
		assertEquals(2, state.getGameTime(), 0.05);
		state.startGame();
		idle(500);
		// The restart set the clock back to zero before the 0.5 s idle.
		assertEquals(0.5, state.getGameTime(), 0.05);
		state.callGameOver();
		idle(1000);
		// After game over the clock stays at 0.5 s, whatever time passes.
		assertEquals(0.5, state.getGameTime(), 0.05);
		state.startDemo();
		assertEquals(0, state.getGameTime(), 0.001);
	}
}
