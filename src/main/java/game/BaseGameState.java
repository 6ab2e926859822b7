/*
 * Drives the game's state machine (selection, polygon, running, paused, game over) and the banners
 * tied to those states, on top of PlayerGameState's player list. Transition methods set the new
 * state, then reset scene, controller, players and music through BaseGame's static objects and ask
 * the activity to lay out again. Activity lifecycle callbacks pause and resume through
 * togglePauseGame, remembering whether a pause came from onPause so resuming undoes only that
 * pause. Each iterate call blinks visible banners, detects long presses from touchTime, shows the
 * restart countdown and restarts after game over, while touch handlers write touchTime.
 */
package game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.BaseActivity;
import app.BaseApplication;
import app.CoreApplication;

import cz.neonproject.neonbase.R;

import game.elements.Banner;
import game.elements.ProgressVisualizer;
import game.elements.player.Player;
import game.geometry.PolygonHelper;

import network.ControlHandler;

public class BaseGameState extends PlayerGameState
{

	/**
	 * Set only when activityPause caused the pause; activityResume resumes only such pauses, and
	 * activityStop clears it so a stopped activity stays paused after resuming.
	 */
	private boolean pausedByActivityOnPause = false;
	private boolean stoppedActivityOnStop = false;

	boolean showExitGameMessage = false;
	/**
	 * While showExitGameMessage is set, iterate resets touchTime once more than 8000 ms have
	 * passed since this time.
	 */
	long exitGameMessageTime = 0;

	private boolean showGameOverMessage = false;
	private boolean showGamePausedMessage = false;

	Banner exitBanner = null;
	{
		exitBanner = new Banner();
	}
	private Banner gameOverBanner = new Banner();
	private Banner gamePausedBanner = new Banner();

	private ProgressVisualizer gameOverProgress = null;

	/**
	 * Milliseconds after game over before iterate restarts into the demo, here 90 s; the countdown
	 * ring uses this value minus 5000 as its total.
	 */
	private static final int RESTART_GAMEOVER_TIMEOUT = 90000;

	/**
	 * -1 at start, 0 after clearBanners or a touch release, otherwise the time of the last
	 * ACTION_DOWN; iterate treats only positive values as a press in progress.
	 */
	long touchTime = -1;

	/**
	 * Returns to SELECTION: unlike startGame it resets the player list instead of initializing
	 * players, then rebuilds scene, controller and textures.
	 */
	public void startDemo()
	{
		CoreApplication.logMsg("BaseGameState.startDemo()");
		setState(GameState.State.SELECTION);
		BaseGame.mediaManager().updateMusicOrNoise();
		clearBanners();
		resetPlayers();
		BaseGame.scene().reset();
		BaseGame.game().reset();
		BaseGame.game().initTextures();
		BaseGame.activity().resetController();
		BaseGame.activity().mainLayout();
	}

	void togglePauseGame()
	{
		togglePauseGame(false);
	}


	/**
	 * Switches only between GAME_RUNNING and GAME_PAUSED; in any other state the state is left
	 * alone and only the music is refreshed. Resuming also clears the onPause flag.
	 */
	public void togglePauseGame(boolean fromActivityOnPause)
	{
		CoreApplication.logMsg("pauseGame()");

		if (getState() == GameState.State.GAME_RUNNING)
		{
			setState(GameState.State.GAME_PAUSED);
			BaseGame.game().informPlayers(ControlHandler.PlayerState.PAUSED);
			clearBanners();
		}
		else if (getState() == GameState.State.GAME_PAUSED)
		{
			pausedByActivityOnPause = false;
			setState(GameState.State.GAME_RUNNING);
			BaseGame.game().informPlayers(ControlHandler.PlayerState.PLAYING);
			clearBanners();
		}

		BaseGame.mediaManager().updateMusicOrNoise();

		// Checked after the toggle, so the banner and the onPause flag are set only when this call
		// paused the game; the banner's second line starts hidden at alpha 0.
		if (getState() == GameState.State.GAME_PAUSED)
		{
			switchGamePausedMessage(true);
			gamePausedBanner.setBanner2Alpha(0.0f);

			if (fromActivityOnPause)
			{
				pausedByActivityOnPause = true;
			}
		}

	}

	public void startPolygon()
	{
		CoreApplication.logMsg("BaseGameState.startPolygon()");

		setState(GameState.State.POLYGON);
		BaseGame.mediaManager().updateMusicOrNoise();
		clearBanners();
		resetPlayers();
		BaseGame.activity().mainLayout();
	}


	/**
	 * Unlike startDemo, picks long-play music and initializes players after the scene and
	 * controller have been reset.
	 */
	void startGame()
	{
		CoreApplication.logMsg("BaseGameState.startGame()");

		setState(GameState.State.GAME_RUNNING);
		BaseGame.mediaManager().updateMusicLongplay();
		clearBanners();
		BaseGame.scene().reset();
		BaseGame.game().reset();
		BaseGame.game().initPlayers();
		BaseGame.game().initTextures();

		BaseGame.activity().resetController();
		BaseGame.activity().mainLayout();
	}

	void restartGame()
	{
		CoreApplication.logMsg("BaseGameState.restartGame()");

		startDemo();
		BaseApplication.playTone(44, 77);
	}


	/**
	 * clearBanners also zeroes the game-over time, so it runs before super.gameOver to keep any
	 * time recorded there for the restart timeout.
	 */
	@Override
	void gameOver()
	{
		CoreApplication.logMsg("BaseGameState.gameOver()");

		clearBanners();

		super.gameOver();

		setState(GameState.State.GAME_OVER);

		// The restart line stays hidden until iterate sees showGameOverRestart hold.
		switchGameOverMessage(true);
		BaseGame.activity().mainLayout();
		BaseGame.mediaManager().changeNoise();
		BaseGame.mediaManager().updateMusicOrNoise();
	}


	/**
	 * Resumes only a pause made by activityPause; in SELECTION togglePauseGame changes no state
	 * and only refreshes the music.
	 */
	public void activityResume()
	{
		CoreApplication.logMsg("BaseGameState.activityResume()");

		if (getState() == GameState.State.GAME_PAUSED && pausedByActivityOnPause
			|| getState() == GameState.State.SELECTION)
		{
			togglePauseGame();
		}
		stoppedActivityOnStop = false;

		BaseGame.mediaManager().updateMusicOrNoise();
	}

	/**
	 * Pauses and marks the pause as coming from onPause; if the game is in some other state the
	 * toggle leaves it alone and the flag stays unset.
	 */
	public void activityPause()
	{
		if (getState() != GameState.State.GAME_PAUSED)
		{
			CoreApplication.logMsg("BaseGameState.activityPause()");

			togglePauseGame(true);
		}
	}

	/**
	 * Dropping the onPause flag stops activityResume from resuming automatically, and the banner's
	 * second line is revealed so the player resumes by touch.
	 */
	public void activityStop()
	{
		CoreApplication.logMsg("BaseGameState.activityStop()");

		if (pausedByActivityOnPause)
		{
			pausedByActivityOnPause = false;
			gamePausedBanner.setBanner2Alpha(1.0f);
		}

		stoppedActivityOnStop = true;

		BaseGame.mediaManager().updateMusicOrNoise();
	}




	/**
	 * @param position x and y of the reference point
	 * @return the active, living, playing player closest to position, or null
	 */
	public Player getNearestPlayer(PointF position)
	{
		// mindist of -1 means no candidate yet, so the first qualifying player is always taken;
		// strict comparison keeps the earlier player on ties. Example: position (0,0) with players
		// at (3,4) and (6,8) gives distances 5 and 10 and returns the first. Returns null when no
		// player is alive, playing and active.
		Player player = null;
		Player minPlayer = null;

		double mindist = -1;

		for (ServerPlayerInfo playerInfo : getPlayerList())
		{
			if (playerInfo != null && playerInfo.isAlive() && playerInfo.isPlaying())
			{
				player = playerInfo.getPlayer();
				if (player != null && player.isActive())
				{
					float dx = position.x - player.getPosition().x;
					float dy = position.y - player.getPosition().y;

					double dist = Math.sqrt(dx * dx + dy * dy);

					if (mindist < 0 || dist < mindist)
					{
						mindist = dist;
						minPlayer = player;
					}
				}
			}
		}

		return minPlayer;
	}

	public boolean isStoppedActivityOnStop()
	{
		return stoppedActivityOnStop;
	}

	private boolean settingsFragmentActive = false;

	public void setSettingsFragmentActive(boolean settingsFragmentActive)
	{
		this.settingsFragmentActive = settingsFragmentActive;
	}

	public boolean isSettingsFragmentActive()
	{
		return settingsFragmentActive;
	}

	boolean getShowExitGameMessage()
	{
		return showExitGameMessage;
	}

	public void setShowExitGameMessage(boolean showExitGameMessage)
	{
		this.showExitGameMessage = showExitGameMessage;
	}

	/**
	 * Hides all three banners and zeroes touchTime and the game-over time, so a press held across
	 * a transition is not read as a long press and the restart timeout stops.
	 */
	private void clearBanners()
	{
		switchExitGameMessage(false);
		switchGameOverMessage(false);
		switchGamePausedMessage(false);
		touchTime = 0;
		setTimeGameOver(0);
	}

	public void switchExitGameMessage(boolean show)
	{
	}

	/**
	 * Acts only when the flag changes, so repeated calls with the same value add or remove
	 * nothing; hiding also takes the countdown out of the scene and nulls it so iterate builds a
	 * fresh one next time.
	 */
	private void switchGameOverMessage(boolean show)
	{
		if (showGameOverMessage && !show)
		{
			gameOverBanner.remove();
			BaseGame.scene().removeElement(gameOverProgress);
			gameOverProgress = null;
		}

		if (!showGameOverMessage && show)
		{
			gameOverBanner.add(CoreGame.getString(R.string.game_gameover),
					CoreGame.getString(R.string.game_touch_to_restart)
			);
			gameOverBanner.setBanner2Alpha(0.0f);
		}

		showGameOverMessage = show;
	}

	private void switchGamePausedMessage(boolean show)
	{
		if (showGamePausedMessage && !show)
		{
			gamePausedBanner.remove();
		}

		if (!showGamePausedMessage && show)
		{
			gamePausedBanner.add(CoreGame.getString(R.string.game_game_paused),
					CoreGame.getString(R.string.game_touch_to_continue));
		}

		showGamePausedMessage = show;
	}


	/**
	 * A zero game-over time disables the timeout. Example: 95000 ms since game over gives true,
	 * exactly 90000 gives false.
	 */
	private boolean gameOverSwitchToSelectionByTimeout()
	{
		return isGameOver()
				&& getTimeGameOver() != 0
				&& timeSinceGameOver() > RESTART_GAMEOVER_TIMEOUT;
	}

	/**
	 * True only while the local player is enabled and the list holds exactly one player.
	 */
	public boolean isSinglePlayer()
	{
		return localPlayer && getPlayers().size() == 1;
	}

	private boolean localPlayer = false;

	/**
	 * Adds or removes the local player only when the flag actually changes, and writes the flag
	 * afterwards inside the same lock; the score view is refreshed outside the lock.
	 */
	public void setLocalPlayer(boolean localPlayer)
	{
		synchronized (this)
		{
			if (localPlayer && !this.localPlayer)
			{
				enableLocalPlayer();
			}
			else if (!localPlayer && this.localPlayer)
			{
				disableLocalPlayer();
			}
			this.localPlayer = localPlayer;
		}


		BaseActivity.updateScoreView();
	}

	public boolean isLocalPlayer()
	{
		return localPlayer;
	}

	public boolean canAddPlayerInfo()
	{
		synchronized (BaseGame.state().getPlayers())
		{
			return (BaseGame.state().getPlayers().size() < MAX_PLAYERS);
		}
	}

	/**
	 * Each render recomputes progress from the time left: 30000 ms after game over gives 60000,
	 * against the total of 85000 set in iterate.
	 */
	private class GameOverProgressVisualizer extends ProgressVisualizer
	{
		GameOverProgressVisualizer()
		{
			if (BaseGame.isNeon())
			{
				setHauptFarbe(Color.BLUE);
			}
		}

		@Override
		public void render()
		{
			setProgress(RESTART_GAMEOVER_TIMEOUT - timeSinceGameOver());
			updateGraphic();
			super.render();
		}

	}

	public ServerPlayerInfo createPlayerInfo()
	{
		return new ServerPlayerInfo();
	}

	@Override
	public void addPlayer(PlayerInfo playerInfo)
	{
		super.addPlayer(playerInfo);
		BaseActivity.updateScoreView();
	}

	@Override
	public int changePlayerColor(PlayerInfo playerInfo)
	{
		int update = super.changePlayerColor(playerInfo);
		BaseActivity.updateScoreView();
		return update;
	}

	/**
	 * localPlayerInfo survives a reset only while the local player is enabled; after the base
	 * reset it is reset, its color is stepped back by one when above zero, and it is added again
	 * through enableLocalPlayer.
	 */
	@Override
	public void resetPlayers()
	{
		BaseApplication.resetRemoteDevices();

		if (!localPlayer)
		{
			localPlayerInfo = null;
		}

		super.resetPlayers();

		if (localPlayer)
		{
			if (localPlayerInfo != null)
			{
				localPlayerInfo.resetInfo();
				if (localPlayerInfo.getPlayerColor() > 0)
				{
					localPlayerInfo.setPlayerColor(localPlayerInfo.getPlayerColor() - 1);
				}
			}
			enableLocalPlayer();
		}
		BaseActivity.updateScoreView();
	}

	private ServerPlayerInfo localPlayerInfo = null;

	public ServerPlayerInfo getLocalPlayerInfo()
	{
		return localPlayerInfo;
	}

	void toggleLocalPlayer()
	{
		setLocalPlayer(!isLocalPlayer());
	}

	/**
	 * Does nothing at MAX_PLAYERS. A new info is created only when none exists and there is room;
	 * an existing one gets its playerNumber decremented when positive before being added again.
	 */
	private void enableLocalPlayer()
	{
		if (getPlayers().size() >= MAX_PLAYERS)
		{
			// player limit reached
			return;
		}

		if (localPlayerInfo == null)
		{
			// try to create playerInfo
			if (canAddPlayerInfo())
			{
				localPlayerInfo = createPlayerInfo();
			}
		}
		else
		{
			if (localPlayerInfo.playerNumber > 0)
			{
				// decrement playerNumber
				localPlayerInfo.playerNumber--;
			}
		}

		addPlayer(localPlayerInfo);
	}

	private void disableLocalPlayer()
	{
		if (localPlayerInfo != null)
		{
			removePlayer(localPlayerInfo);
		}
	}


	/**
	 * Runs once per game: while not over, every player is marked GAMEOVER and dead, remote
	 * controllers are told their player died, then gameOver runs.
	 */
	void callGameOver()
	{
		if (!isGameOver())
		{
			for (PlayerInfo playerInfo : getPlayerList())
			{
				playerInfo.setState(ControlHandler.PlayerState.GAMEOVER);
				playerInfo.setAlive(false);
				if (playerInfo.getRemote() != null)
				{
					BaseApplication.getControlHandler().playerDie(playerInfo.getRemote());
				}
			}
			gameOver();
		}
	}

	/**
	 * Read under the polygon helper's lock, the same lock togglePolygonMode writes under.
	 */
	boolean isPolygonDrawModeEnabled()
	{
		synchronized (BaseGame.polygonHelper())
		{
			return polygonDrawModeEnabled;
		}
	}

	private boolean polygonDrawModeEnabled = false;

	/**
	 * On enabling, the helper's command and vertex-move flag are reset; a layout is requested in
	 * both directions.
	 */
	synchronized void togglePolygonMode()
	{
		synchronized (BaseGame.polygonHelper())
		{
			polygonDrawModeEnabled = !polygonDrawModeEnabled;
			if (polygonDrawModeEnabled)
			{
				BaseGame.polygonHelper().setCommand(PolygonHelper.Command.NOTHING);
				BaseGame.polygonHelper().polygonVertexMove = false;
			}
			BaseGame.activity().requestMainLayout();
		}
	}

	/**
	 * Banners blink by whole seconds since shown: odd seconds use the first color, even seconds
	 * the second; for example 3500 ms gives second 3 and the first color.
	 */
	public void iterate()
	{
		if (exitBanner.isVisible())
		{
			synchronized (BaseApplication.instance())
			{
				long sec = (System.currentTimeMillis() - exitBanner.getShowTime()) / 1000;
				int color;
				if (sec % 2 == 1)
				{
					color = 0xff40ff00;
				}
				else
				{
					color = 0xffffff00;
				}
				exitBanner.setColor(color);
			}
		}

		if (showExitGameMessage)
		{
			if (System.currentTimeMillis() - exitGameMessageTime > 8000)
			{
				// disable touch
				touchTime = 0;
				switchExitGameMessage(false);
			}
		}


		if (gameOverBanner.isVisible())
		{
			synchronized (BaseApplication.instance())
			{
				if (showGameOverRestart())
				{
					gameOverBanner.setBanner2Alpha(1.0f);
				}
				long sec = (System.currentTimeMillis() - gameOverBanner.getShowTime()) / 1000;
				int color;
				if (sec % 2 == 1)
				{
					color = 0xff40ff00;
				}
				else
				{
					color = 0xffffff00;
				}
				gameOverBanner.setColor(color);
			}
		}

		if (gamePausedBanner.isVisible())
		{
			synchronized (BaseApplication.instance())
			{
				long sec = (System.currentTimeMillis() - gamePausedBanner.getShowTime()) / 1000;
				int color;
				if (sec % 2 == 1)
				{
					color = 0xff40ff00;
				}
				else
				{
					color = 0xffffff00;
				}
				gamePausedBanner.setColor(color);
			}
		}

		if (getState() == GameState.State.GAME_OVER)
		{
			// The countdown is built once per game over (null check), centered vertically at x 500
			// and sized to 80% of min(1000, GAME_HEIGHT); a height of 600 gives 480. Alpha is 0.27
			// times 1.23 or 2.3 depending on variant.
			if (showGameOverRestart() && gameOverProgress == null)
			{
				gameOverProgress = new GameOverProgressVisualizer();
				gameOverProgress.getPosition().set(500, GameHelper.GAME_HEIGHT / 2);
				float minSize = Math.min(1000, GameHelper.GAME_HEIGHT) * 0.8f;
				gameOverProgress.getSize().set(minSize, minSize);
				gameOverProgress.setTotalValue(RESTART_GAMEOVER_TIMEOUT - 5000);
				gameOverProgress.setProgress(gameOverProgress.getTotalValue());
				gameOverProgress.setAlpha(0.27f * (BaseGame.isSeattle() || BaseGame.isBerlin() ? 1.23f : 2.3f));
				gameOverProgress.setStep(2);
				gameOverProgress.setFlipX(true);
				gameOverProgress.initRendering();

				BaseGame.scene().addElement(gameOverProgress);
			}

			// restartGame leads through startDemo to clearBanners, which also removes this
			// countdown.
			if (gameOverSwitchToSelectionByTimeout())
			{
				restartGame();
			}
		}

		if (getState() == GameState.State.GAME_RUNNING)
		{
			// A press held more than 1333 ms while running and no exit message showing triggers
			// the exit message and stamps its time.
			if (touchTime > 0 && !showExitGameMessage)
			{
				// long touch while running shows the exit message
				if (System.currentTimeMillis() - touchTime > 1333)
				{
					switchExitGameMessage(true);
					exitGameMessageTime = System.currentTimeMillis();
				}
			}
		}
	}

	void touchControlView()
	{
	}


	void touchExitMessage(PointF touchPoint)
	{
		togglePauseGame();
	}

	public long getTouchTime()
	{
		return touchTime;
	}

	public void setTouchTime(long touchTime)
	{
		this.touchTime = touchTime;
	}

	void touchGameView(MotionEvent event)
	{
		// Converts display pixels to scene coordinates before the menu logic compares them with
		// GAME_HEIGHT.
		PointF touchPoint = BaseGame.scene().getRenderer().displayToScene(event.getX(), event.getY());

		touchGameMenu(touchPoint, event.getAction());
	}

	/**
	 * ACTION_DOWN records touchTime first; when paused, only touches with y beyond 10% of
	 * GAME_HEIGHT resume (height 600 needs y above 60), and after game over a touch restarts only
	 * once the restart line is shown. ACTION_UP zeroes touchTime, ending any long press.
	 */
	void touchGameMenu(PointF touchPoint, int eventAction)
	{
		if (eventAction == MotionEvent.ACTION_DOWN)
		{
			touchTime = System.currentTimeMillis();
			if (getState() == GameState.State.GAME_RUNNING)
			{
				if (showExitGameMessage)
				{
					touchExitMessage(touchPoint);
				}
			}
			else if (getState() == GameState.State.GAME_PAUSED)
			{
				if (touchPoint.y > GameHelper.GAME_HEIGHT * 0.1f)
				{
					togglePauseGame();
				}
			}
			else if (getState() == GameState.State.GAME_OVER)
			{
				if (BaseGame.state().showGameOverRestart())
				{
					startDemo();
				}
			}
		}

		if (eventAction == MotionEvent.ACTION_UP)
		{
			touchTime = 0;
		}

	}


	void scoreViewPrintBanners(Canvas canvas, ScoreView scoreView)
	{
	}

}
