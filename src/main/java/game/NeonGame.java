/*
 * Holds the Neon-specific controller, state and helper in static fields next to BaseGame's generic
 * ones. Each setter stores the object in BaseGame first, then keeps a typed reference, so both
 * accessors return the same instance.
 */
package game;

import app.NeonActivity;

public class NeonGame
		extends BaseGame {
	public final static int GAMETIME_LONG_GAME = 120;
	public final static int GAMETIME_POLICEMEN_COUNT = 180;
	public final static int GAMETIME_POLICEMEN_INTENSIVE = 120;

	public final static int MAXPOLICEACTIONS = 2;

	public static int MAXPUBOBJECTS = 13;
	public static int MAXROOM = 3;
	public static int MAXCONSUMERS = 3;

	// Controller

	private static NeonGameController gameController = null;

	public static NeonGameController game() {
		return gameController;
	}

	/**
	 * Use this setter rather than BaseGame.setGame, because only this one also fills the typed
	 * field that game() returns.
	 */
	public static void setGame(NeonGameController gameController) {
		BaseGame.setGame(gameController);
		NeonGame.gameController = gameController;
	}

	// State

	private static NeonGameState state = null;

	public static NeonGameState state() {
		return state;
	}

	public static void setState(NeonGameState state) {
		BaseGame.setState(state);
		NeonGame.state = state;
	}

	// Helper

	private static NeonServerGameHelper helper = null;

	public static NeonServerGameHelper helper() {
		return helper;
	}

	public static void setHelper(NeonServerGameHelper helper) {
		BaseGame.setHelper(helper);
		NeonGame.helper = helper;
	}

	// Activity

	public static NeonActivity activity() {
		// The cast assumes the current activity is a NeonActivity. Any other activity type throws
		// ClassCastException here.
		return (NeonActivity) CoreGame.activity();
	}


}
