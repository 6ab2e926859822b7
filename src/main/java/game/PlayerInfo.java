package game;

import network.ControlHandler;

/**
 * Data of one player slot: controller, colour, lives, score and state, kept across the player's
 * figures in the rounds.
 */
public class PlayerInfo
{
	/**
	 * Indexed by playerColor - 1.
	 */
	private static final int[] COLORS = {
			0xFFFFE000, 0xFFFF3030, 0xFF30A0FF, 0xFF30FF50,
			0xFFFF40FF, 0xFF00FFFF, 0xFFFF9000, 0xFFA070FF
	};

	/** slot 1..8, 0 while the player has none */
	int playerNumber = 0;

	private Controller controller = null;
	/** colour 1..8, 0 while the player has none */
	private int playerColor = 0;
	private int lives = 0;
	private int score = 0;
	private boolean alive = false;
	private boolean playing = false;
	private float wobbly = 0f;
	private float health;
	private float playerSize = 0f;
	private ControlHandler.PlayerState state = null;
	private RemoteDevice remote = null;

	public PlayerInfo()
	{
		// init() resets only health; colour, score, lives and the rest are kept.
		init();
	}

	public void init()
	{
		health = 1f;
	}

	/**
	 * @return ARGB of player colour 1..8; white for none
	 */
	static int colorValue(int playerColor)
	{
		// 0 (no colour) and out-of-range values give white.
		return (playerColor < 1 || playerColor > COLORS.length) ? 0xFFFFFFFF : COLORS[playerColor - 1];
	}

	public int getPlayerNumber()
	{
		return playerNumber;
	}

	public Controller getController()
	{
		return controller;
	}

	public void setController(Controller controller)
	{
		this.controller = controller;
	}

	/**
	 * Called when the buttons of the controller changed.
	 */
	public void controllerChanged()
	{
	}

	public int getPlayerColor()
	{
		return playerColor;
	}

	public void setPlayerColor(int playerColor)
	{
		this.playerColor = playerColor;
	}

	public int getPlayerColorValue()
	{
		return colorValue(playerColor);
	}

	/**
	 * @return the player colour lightened halfway to white, for score bubbles
	 */
	public int getBubbleColor()
	{
		int c = getPlayerColorValue();
		// Each channel moves halfway to 255. For example, 0xFFFF3030 gives r = 255 and g = b = (48
		// + 255) / 2 = 151, so 0xFFFF9797.
		int r = (((c >> 16) & 0xFF) + 0xFF) / 2;
		int g = (((c >> 8) & 0xFF) + 0xFF) / 2;
		int b = ((c & 0xFF) + 0xFF) / 2;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	public int getLives()
	{
		return lives;
	}

	public void setLives(int lives)
	{
		this.lives = lives;
	}

	public void lostLife()
	{
		// Lives never go below zero.
		if (lives > 0)
		{
			lives--;
		}
	}

	public int getScore()
	{
		return score;
	}

	public void setScore(int score)
	{
		this.score = score;
	}

	public void addScore(int points)
	{
		// Not clamped; negative points lower the score.
		score += points;
	}

	public boolean isAlive()
	{
		return alive;
	}

	public void setAlive(boolean alive)
	{
		this.alive = alive;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
	}

	public float getWobbly()
	{
		return wobbly;
	}

	public void setWobbly(float wobbly)
	{
		this.wobbly = wobbly;
	}

	public float getHealth()
	{
		return health;
	}

	public void setHealth(float health)
	{
		this.health = health;
	}

	public void setPlayerSize(float playerSize)
	{
		this.playerSize = playerSize;
	}

	public ControlHandler.PlayerState getState()
	{
		return state;
	}

	public void setState(ControlHandler.PlayerState state)
	{
		this.state = state;
	}

	public RemoteDevice getRemote()
	{
		return remote;
	}

	public void setRemote(RemoteDevice remote)
	{
		this.remote = remote;
	}

	/**
	 * @return true for the player on this device (no remote controller)
	 */
	public boolean isLocal()
	{
		return remote == null;
	}
}
