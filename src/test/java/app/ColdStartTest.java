package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.BaseGame;
import game.GameState;
import game.elements.RectangleRoom;

import org.junit.Test;

import testing.AppTest;

public class ColdStartTest extends AppTest {

	@Test
	public void launcherHandsOnToTheGameScreenWithTheDemo() {
		NeonActivity activity = startApp();
		assertTrue(BaseGame.activity() == activity);
		assertEquals(GameState.State.SELECTION, BaseGame.state().getState());
		step(2);
		System.out.println("rooms: " + count(BaseGame.scene().elements.getElements(), RectangleRoom.class));
	}
}
