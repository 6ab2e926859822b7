package game;

import android.os.SystemClock;

/**
 * State of the game: the phase, the game time and the game over clock.
 */
public class GameState
{
	public enum State
	{
		SELECTION, POLYGON, GAME_RUNNING, GAME_PAUSED, GAME_OVER
	}

	/**
	 * Volatile, because the is… getters read it without the lock.
	 */
	private volatile State state = State.SELECTION;

	// game time: ms of running play before runningSince (uptime of the last start or resume)
	private long gameTimeMs = 0;
	private long runningSince = 0;

	private volatile long timeGameOver = 0;

	private static final long GAMEOVER_RESTART_DELAY = 5000;

	public State getState()
	{
		return state;
	}

	/**
	 * The game time runs only in GAME_RUNNING. It restarts from zero when a game starts (not when
	 * it resumes from a pause) and is zero in the selection and polygon states.
	 */
	public synchronized void setState(State newState)
	{
		// A single uptime value is used both to bank the old run and to start the new one, so no
		// time is lost between them. Uptime does not count deep sleep.
		long now = SystemClock.uptimeMillis();
		if (state == State.GAME_RUNNING)
		{
			// Bank the running time before any state change.
			gameTimeMs += now - runningSince;
		}
		if (newState == State.GAME_RUNNING)
		{
			// Resuming from GAME_PAUSED continues the clock: 12 s played, then pause and resume,
			// reads on from 12 s. Any other entry starts from 0.
			if (state != State.GAME_PAUSED)
			{
				gameTimeMs = 0;
			}
			runningSince = now;
		}
		else if (newState == State.SELECTION || newState == State.POLYGON)
		{
			// GAME_PAUSED and GAME_OVER keep the banked time, so the clock freezes there.
			gameTimeMs = 0;
		}
		state = newState;
	}

	public boolean isGameRunning()
	{
		return state == State.GAME_RUNNING;
	}

	public boolean isGamePaused()
	{
		return state == State.GAME_PAUSED;
	}

	public boolean isGameOver()
	{
		return state == State.GAME_OVER;
	}

	public boolean isGameSelection()
	{
		return state == State.SELECTION;
	}

	/**
	 * @return seconds of running play in the current game
	 */
	public synchronized float getGameTime()
	{
		long ms = gameTimeMs;
		if (state == State.GAME_RUNNING)
		{
			ms += SystemClock.uptimeMillis() - runningSince;
		}
		return ms / 1000f;
	}

	/**
	 * @return uptime in ms when the game ended, 0 when not set
	 */
	public long getTimeGameOver()
	{
		return timeGameOver;
	}

	public void setTimeGameOver(long timeGameOver)
	{
		this.timeGameOver = timeGameOver;
	}

	public long timeSinceGameOver()
	{
		return SystemClock.uptimeMillis() - timeGameOver;
	}

	/**
	 * @return true when the game has been over long enough for a touch to leave it
	 */
	public boolean showGameOverRestart()
	{
		// A timeGameOver of 0 means unset; the restart is offered 5000 ms after gameOver().
		return isGameOver() && timeGameOver != 0 && timeSinceGameOver() > GAMEOVER_RESTART_DELAY;
	}

	void gameOver()
	{
		setTimeGameOver(SystemClock.uptimeMillis());
	}
}
