package game;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import network.ControlHandler;

/**
 * Players of the game: the joined players in slots 1..8 and the players of the current round.
 */
public class PlayerGameState extends GameState
{
	static final int MAX_PLAYERS = 8;

	/** joined players keyed by playerNumber; callers lock on it */
	private final SparseArray<PlayerInfo> players = new SparseArray<PlayerInfo>();

	/** players of the current round; read by the game loop while the UI thread refills it */
	private final List<ServerPlayerInfo> playerList = new CopyOnWriteArrayList<ServerPlayerInfo>();

	public SparseArray<PlayerInfo> getPlayers()
	{
		return players;
	}

	public List<ServerPlayerInfo> getPlayerList()
	{
		return playerList;
	}

	void addPlayerToList(ServerPlayerInfo playerInfo)
	{
		playerList.add(playerInfo);
	}

	/**
	 * @return the joined players by score, highest first; equal scores keep the slot order
	 */
	public Set<PlayerInfo> getSortedPlayers()
	{
		List<PlayerInfo> sorted = new ArrayList<PlayerInfo>();
		// Copy under the lock and sort outside it, so the lock is held briefly.
		synchronized (players)
		{
			for (int i = 0; i < players.size(); i++)
			{
				sorted.add(players.valueAt(i));
			}
		}
		// b before a sorts descending. Collections.sort is stable and SparseArray iterates by
		// ascending key, so ties stay in slot order.
		Collections.sort(sorted, (a, b) -> Integer.compare(b.getScore(), a.getScore()));
		// LinkedHashSet keeps the sorted order.
		return new LinkedHashSet<PlayerInfo>(sorted);
	}

	/**
	 * Puts the player into the next free slot after its playerNumber and gives it the next free
	 * colour after its own. Nothing happens when all slots are taken.
	 */
	public void addPlayer(PlayerInfo playerInfo)
	{
		if (playerInfo == null)
		{
			return;
		}
		synchronized (players)
		{
			// Without this check the search below would never end on a full table.
			if (players.size() >= MAX_PLAYERS)
			{
				return;
			}
			do
			{
				// Advance at least once, wrapping 8 to 1. Number 0 tries slot 1 first, and 3 tries
				// 4.
				playerInfo.playerNumber = playerInfo.playerNumber % MAX_PLAYERS + 1;
			}
			while (players.get(playerInfo.playerNumber) != null);
			players.put(playerInfo.playerNumber, playerInfo);
		}
		// Called outside the block; changePlayerColor takes the lock itself.
		changePlayerColor(playerInfo);
	}

	/**
	 * Gives the player the next colour (1..8, cyclic) that no other player has.
	 * @return the new colour
	 */
	public int changePlayerColor(PlayerInfo playerInfo)
	{
		synchronized (players)
		{
			int color = playerInfo.getPlayerColor();
			// At most eight tries. The player's own colour comes last and is kept only when all
			// others are taken. For example, colour 3 with 4 and 5 taken gives 6, and colour 0
			// tries 1 first.
			for (int n = 0; n < MAX_PLAYERS; n++)
			{
				color = color % MAX_PLAYERS + 1;
				if (!isColorUsed(color, playerInfo))
				{
					break;
				}
			}
			playerInfo.setPlayerColor(color);
			return color;
		}
	}

	/**
	 * Callers hold the players lock.
	 */
	private boolean isColorUsed(int color, PlayerInfo except)
	{
		for (int i = 0; i < players.size(); i++)
		{
			PlayerInfo pi = players.valueAt(i);
			if (pi != except && pi.getPlayerColor() == color)
			{
				return true;
			}
		}
		return false;
	}

	void removePlayer(PlayerInfo playerInfo)
	{
		synchronized (players)
		{
			// indexOfValue matches by identity, not equals.
			int index = players.indexOfValue(playerInfo);
			if (index >= 0)
			{
				players.removeAt(index);
			}
		}
	}

	public void resetPlayers()
	{
		synchronized (players)
		{
			players.clear();
			// Clearing the round list under the same lock keeps both lists empty together.
			playerList.clear();
		}
	}

	/**
	 * Marks the player out of the round; a running or paused game is over when nobody plays any
	 * more.
	 */
	public void playerGameOver(PlayerInfo playerInfo)
	{
		playerInfo.setAlive(false);
		playerInfo.setPlaying(false);
		playerInfo.setState(ControlHandler.PlayerState.GAMEOVER);

		// Outside a running or paused game only the player is marked.
		if (!isGameRunning() && !isGamePaused())
		{
			return;
		}
		// The game ends only when no one in the round is both alive and playing; an empty round
		// list ends it at once.
		for (ServerPlayerInfo pi : playerList)
		{
			if (pi.isAlive() && pi.isPlaying())
			{
				return;
			}
		}
		gameOver();
	}
}
