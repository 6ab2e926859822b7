/*
 * Runs the timed rules of this game mode on top of GameController: each unpaused gameStep counts
 * down timers that open rooms, place special food and start police actions. The room, food,
 * drunk-player and police-action collections are created in init and emptied in reset, so init
 * must run before reset or gameStep or those fields are still null. Rooms are taken from game
 * polygons with enough places, preferring ones that neither match nor overlap polygons of open
 * rooms. Special food goes to random points outside rooms and away from live players. initPlayers
 * builds a NeonPlayer for each active seat and spreads the players on an ellipse.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import game.elements.Food;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.PolygonRoom;
import game.elements.RectangleRoom;
import game.elements.Room;
import game.elements.SpecFood;
import game.elements.player.NeonPlayer;
import game.elements.player.Player;
import game.geometry.Polygon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ControlHandler;

public class NeonGameController extends GameController
{
	/**
	 * Countdown timers reduced by dDelta; a value of 0 means a new random interval is drawn on the
	 * next step, and a positive value means the countdown is running.
	 */
	private float roomCreateInterval = 0;
	private float specialFoodInterval = 0;
	private float callPoliceInterval = 0;


	public Set<Room> rooms;
	/**
	 * Drunk player picked as the target while the police countdown runs; cleared once the
	 * countdown fires.
	 */
	public NeonPlayer callPolicePlayer = null;
	public Set<PacFood> foodElements;
	public Set<SpecFood> dolarElements;
	public Set<SpecFood> dolarElementsTargetted;
	public ArrayList<PacFood> eatenFood;
	public Set<NeonPlayer> drunkPlayers;
	public Set<PoliceAction> policeActions;
	@Override public void init()
	{
		super.init();
		spriteFactory = new NeonSpriteFactory();
		rooms = new HashSet<Room>();
		foodElements =  new HashSet<PacFood>();
		dolarElements =  new HashSet<SpecFood>();
		dolarElementsTargetted =  new HashSet<SpecFood>();
		eatenFood =  new ArrayList<PacFood>();
		drunkPlayers =  new HashSet<NeonPlayer>();
		policeActions =  new HashSet<PoliceAction>();
	}
	/**
	 * Timers go back to 0 so the next gameStep and ProcessPolice draw fresh intervals instead of
	 * firing with stale ones.
	 */
	@Override public void reset()
	{
		super.reset();
		rooms.clear();
		foodElements.clear();
		dolarElements.clear();
		dolarElementsTargetted.clear();
		eatenFood.clear();
		drunkPlayers.clear();
		policeActions.clear();
		PoliceAction.resetDurationstep();
		roomCreateInterval = 0;
		specialFoodInterval = 0;
		callPoliceInterval = 0;
		callPolicePlayer = null;
		BaseGame.game().prepareGamePolygons();
	}
	/**
	 * Unknown menu IDs are ignored; on exit the configuration is saved first, because System.exit
	 * ends the process and nothing after it runs.
	 */
	@Override public void processMenuFunction(String strMenuID)
	{
		if (strMenuID.equals("game-settings"))
		{
			BaseApplication.instance().openSettings();
		}
		else if (strMenuID.equals("game-exit"))
		{
			// Persist settings
			BaseGame.activity().saveConfiguration();
			System.exit(0);
		}
	}
	/**
	 * Once the game is running or has elapsed time, only polygon rooms open, and none opens this
	 * time if no polygon qualifies; before that a RectangleRoom is used.
	 */
	private void OpenRoom()
	{
		Room pRoom = null;
		if (NeonGame.state().isGameRunning() || NeonGame.state().getGameTime()>0)
		{
			Polygon _poly = chooseAvailableRoomPolygon();
			if (_poly != null)
				pRoom = new PolygonRoom(_poly);
		}
		else
		{
			pRoom = new RectangleRoom();
		}
		if (pRoom!=null)
		{
			pRoom.pubObjectsToEat = (NeonGame.MAXPUBOBJECTS);
			pRoom.setFadeInterval(3);
			
			NeonGame.scene().addElement(pRoom);
		}
	}
	private void createTestElements()
	{
		//food
		SpecFood food = NeonSpriteFactory.CreateSpecFood(Food.Type.GLASS);
		food.setPosition(new PointF(400,470));
		float speed = CoreApplication.rand.nextFloat()*0.01f + 0.03f;
		float angle = CoreApplication.rand.nextFloat()*2*(float)Math.PI;
		food.setCenterRotation(333 - CoreApplication.rand.nextFloat()*60, 333 - CoreApplication.rand.nextFloat()*60, angle, speed);
		BaseGame.scene().addElement(food);
		//food
		food = NeonSpriteFactory.CreateSpecFood(Food.Type.MEDIKIT);
		food.setPosition(new PointF(600,400));
		speed = CoreApplication.rand.nextFloat()*0.01f + 0.03f;
		angle = CoreApplication.rand.nextFloat()*2*(float)Math.PI;
		food.setCenterRotation(333 - CoreApplication.rand.nextFloat()*60, 333 - CoreApplication.rand.nextFloat()*60, angle, speed);
		BaseGame.scene().addElement(food);
		food = NeonSpriteFactory.CreateSpecFood(Food.Type.DOLAR);
		food.setPosition(new PointF(500,333));
		speed = CoreApplication.rand.nextFloat()*0.01f + 0.03f;
		angle = CoreApplication.rand.nextFloat()*2*(float)Math.PI;
		food.setCenterRotation(333 - CoreApplication.rand.nextFloat()*60, 333 - CoreApplication.rand.nextFloat()*60, angle, speed);
		BaseGame.scene().addElement(food);
		//small foods
		int i=0;
		for (i=0;i<7;++i)
		{
			PacFood pac = NeonSpriteFactory.CreateFood(Food.Type.BURGER);
			pac.setPosition(new PointF(400 + CoreApplication.rand.nextInt(200),333 + CoreApplication.rand.nextInt(133)));
			BaseGame.scene().addElement(pac);
			speed = -0.13f - CoreApplication.rand.nextFloat()*0.07f ;
			angle = CoreApplication.rand.nextFloat()*2*(float)Math.PI;
			pac.setCenterRotation(233 - CoreApplication.rand.nextFloat()*60, 233 - CoreApplication.rand.nextFloat()*60, angle, speed);
			if (i==0) pac.setRotation(0,3.2857144f,0);
			if (i==3) pac.setRotation(0,7.0f,0);
		}
		for (i=0;i<13;++i)
		{
			PacFood pac = NeonSpriteFactory.CreateFood(Food.Type.BEER);
			pac.setPosition(new PointF(600 + CoreApplication.rand.nextInt(200),333 + CoreApplication.rand.nextInt(133)));
			speed = -0.13f - CoreApplication.rand.nextFloat()*0.07f ;
			angle = CoreApplication.rand.nextFloat()*2*(float)Math.PI;
			pac.setCenterRotation(233 - CoreApplication.rand.nextFloat()*60, 233 - CoreApplication.rand.nextFloat()*60, angle, speed);
			BaseGame.scene().addElement(pac);
		}
	}
	/**
	 * The room polygons are rebuilt while holding the helper's lock, so other code synchronized on
	 * the same helper cannot run during the rebuild.
	 */
	@Override public void prepareGamePolygons()
	{
		super.prepareGamePolygons();
		synchronized(BaseGame.polygonHelper())
		{
			BaseGame.polygonHelper().prepareRoomPolygons();
		}
	}
	/**
	 * Returns a random qualifying polygon, or null when no game polygon has getMinPlacesCount
	 * places. Polygons of open PolygonRooms, and any polygon that lists one of them (or is listed
	 * by one) as an overflow polygon, are excluded first.
	 */
	private Polygon chooseAvailableRoomPolygon()
	{
		Polygon ret = null;
		Set<Polygon> exclude = new HashSet<Polygon>(); // polygons of already open rooms
		ArrayList<Polygon> candidates = new ArrayList<Polygon>();
		// Only the first RectangleRoom met in the set is closed per call, and HashSet order
		// decides which one.
		boolean bMayCloseRoom = true; //close at most one rectangle room
		//fill set already open rooms
		for (Room room: rooms)
		{
			if (room instanceof PolygonRoom)
				exclude.add(((PolygonRoom)room).getPolygon());
			if (room instanceof RectangleRoom)
			{
				if (bMayCloseRoom)
				{
					bMayCloseRoom = false;
					room.closeRoom();
				}
			}
		}
		
		for (Polygon poly: NeonGame.polygonHelper().getGamePolygons())
		{
			boolean overl = false;
			for (Polygon ex: exclude)
			{
				if (poly==ex || poly.getOverflowPolygons().contains(ex) || ex.getOverflowPolygons().contains(poly))
				{
					overl = true;
					break;
				}
			}
			if (!overl && poly.getPlaces().size() >= getMinPlacesCount())
			{
				candidates.add(poly);
			}
		}
		// Fallback scoring: each excluded polygon adds 1 if this polygon lists it as overflow and
		// 1 if it lists this polygon, e.g. B overlapping open A both ways scores 2 and C
		// overlapping one way scores 1, so C wins. An open polygon scores 555, which ties the
		// start value and so never passes the strict comparison.
		if (candidates.size()==0)
		{
			// no free polygon: take the one with the fewest overlaps
			int overflCount = 555;
			Polygon poly = null;
			for (Polygon poly0: NeonGame.polygonHelper().getGamePolygons())
			{
				int overl = 0;
				for (Polygon ex: exclude)
				{
					if (poly0==ex)
					{
						overl = 555;
						break;
					}
					else overl += (poly0.getOverflowPolygons().contains(ex)? 1:0)+(ex.getOverflowPolygons().contains(poly0)? 1:0);
				}
				if (overflCount > overl && poly0.getPlaces().size() >= getMinPlacesCount())
				{
					overflCount = overl;
					poly = poly0;
				}
			}
			if (poly!=null)
			{
				candidates.add(poly);
			}
		}
		
		if (candidates.size()!=0)
		{
			//choose randomly
			int nPoly = CoreApplication.rand.nextInt(candidates.size());
			ret = candidates.get(nPoly);
		}
		return ret;
	}
	/**
	 * Draws from nextInt(7): 0 gives MEDIKIT (1 in 7), 1 to 3 give DOLAR (3 in 7) and 4 to 6 give
	 * GLASS. A MEDIKIT or DOLAR is kept only if some police action's canPlaceMedikit is true, else
	 * a GLASS is placed. The caps below return without placing anything, so that round yields no
	 * food.
	 */
	private void PlaceSpecialFood()
	{
		//select type of food
		//then choose random position (with player distance!!)
		Food.Type ret = Food.Type.GLASS;
		switch(CoreApplication.rand.nextInt(7))
		{
		case 0:ret = Food.Type.MEDIKIT;break;
		case 1:
		case 2:
		case 3:ret = Food.Type.DOLAR;break;
		default:ret = Food.Type.GLASS;break;
		}
		if (ret!=Food.Type.GLASS)
		{
			boolean bMedikit = false;
			for (PoliceAction polac: policeActions)
			{
				if (polac.canPlaceMedikit()) bMedikit = true;
			}
			if (!bMedikit)
				ret = Food.Type.GLASS; //no police action allows it: place a glass instead
		}
		if (ret == Food.Type.MEDIKIT) //max 1 Medikit
		{
			for (PacFood pfood : foodElements)
			{
				if (pfood.getType()==Food.Type.MEDIKIT)
					return;
			}
		}
		if (ret == Food.Type.DOLAR) //max 2 dolar
		{
			int count = 0;
			for (PacFood pfood : dolarElements)
			{
				if (pfood.getType()==Food.Type.DOLAR)
					count++;
			}
			if (count >= 2)
				return;
		}
		SpecFood pFood = NeonSpriteFactory.CreateSpecFood(ret);
		//position food
		PointF pos = placeInDistance(getGameArea(),pFood.getSize(),300);
		pFood.timeToLive = CoreApplication.rand.nextFloat() * 7.7f + 13.7f;
		pFood.setPosition(pos);
		NeonGame.scene().addElement(pFood);
		foodElements.add(pFood);
	}
	/**
	 * Picks a point on the border of the area, with the item's centre kept half its size inside.
	 * With usable width W and height H, left/right is chosen with probability H/(W+H), so each
	 * side is weighted by its length: W=800, H=200 gives left/right 20% of the time.
	 */
	public PointF placeInRectBorder(RectF area,PointF size,int playerDistance)
	{
		boolean placeok = false;
		float x=0;
		float y=0;
		int tries = 5; // 5 tries for rec. position
		// After five failed tries the last candidate is returned even if it is too close to a
		// player.
		while (!placeok && tries>0)
		{
			--tries;
			float fX = CoreApplication.rand.nextFloat(); // 0..1
			float fY = CoreApplication.rand.nextFloat(); // 0..1
			if ( (CoreApplication.rand.nextFloat()*(area.width()-size.x+area.height()-size.y)) > (area.width()-size.x) )
			{
				fX = CoreApplication.rand.nextInt(2); //place right /left border
			}
			else
			{
				fY = CoreApplication.rand.nextInt(2); //place top / bottom border
			}
			x = area.left + size.x / 2 + (area.width() - size.x) * (fX);
			y = area.top + size.y / 2 + (area.height() - size.y) * (fY);
			placeok = true;
			if (playerDistance > 0)
			for (ServerPlayerInfo pi : NeonGame.state().getPlayerList())
			{
				Player player = pi.getPlayer();
				if (player!=null && player.playerAlive)
				{
					int dx = (int) (player.getPosition().x - x);
					int dy = (int) (player.getPosition().y - y);
					// The distance is truncated to int before the comparison.
					int dist = (int) Math.sqrt(dx * dx + dy * dy);
					if (dist < playerDistance)
					{
						placeok = false;
						break;
					}
				}
			}
		}
		
		return new PointF(x,y);
	}
	/**
	 * Same retry rule as placeInRectBorder, but the point may lie anywhere inside the area.
	 */
	public PointF placeInRect(RectF area,PointF size,int playerDistance)
	{
		boolean placeok = false;
		float x=0;
		float y=0;
		int tries = 5; // 5 tries for rec. position
		while (!placeok && tries>0)
		{
			--tries;
			x = area.left + size.x / 2 + CoreApplication.rand.nextFloat() * (area.width() - size.x);
			y = area.top + size.y / 2 + CoreApplication.rand.nextFloat() * (area.height() - size.y);
			placeok = true;
			if (playerDistance > 0)
			for (ServerPlayerInfo pi : NeonGame.state().getPlayerList())
			{
				Player player = pi.getPlayer();
				if (player!=null && player.playerAlive)
				{
					int dx = (int) (player.getPosition().x - x);
					int dy = (int) (player.getPosition().y - y);
					int dist = (int) Math.sqrt(dx * dx + dy * dy);
					if (dist < playerDistance)
					{
						placeok = false;
						break;
					}
				}
			}
		}
		return new PointF(x,y);
	}
	/**
	 * A first random point is kept as the result when no try succeeds; that point is not checked
	 * against rooms or players. With playerDistance of 0 or less no try returns early, so this
	 * first point is always the result.
	 */
	private PointF placeInDistance(RectF area,PointF size,int playerDistance)
	{
		float x=0;
		float y=0;
		x = area.left + size.x / 2 + CoreApplication.rand.nextFloat()*(area.width() - size.x);
		y = area.top + size.y / 2 + CoreApplication.rand.nextFloat()*(area.height() - size.y);
		PointF maxPos = new PointF(x,y);
		int tries = 17; // 17 tries for a place outside rooms and away from players
		while (tries>0)
		{
			--tries;
			x = area.left + size.x / 2 + CoreApplication.rand.nextFloat()*(area.width() - size.x);
			y = area.top + size.y / 2 + CoreApplication.rand.nextFloat()*(area.height() - size.y);
			boolean overl = false;
			for (Room r: rooms)
			{
				if (r.contains(x,y))
				{
					overl = true;
					break;
				}
			}
			if (overl) continue;
			
			// Squared distances are compared, so no square root is needed: a distance of 300
			// checks dx*dx+dy*dy against 90000.
			if (playerDistance>0)
			{
				boolean placeok = true;
				int sumdist = 0;
				for (ServerPlayerInfo pi : NeonGame.state().getPlayerList())
				{
					Player player = pi.getPlayer();
					if (player!=null && player.playerAlive)
					{
						int dx = (int) (player.getPosition().x - x);
						int dy = (int) (player.getPosition().y - y);
						int dist = dx * dx + dy * dy;
						if (dist < playerDistance*playerDistance)
						{
							placeok = false;
							break;
						}
						sumdist+=dist;
					}
				}
				if (placeok) 
				{
					maxPos.x = x;
					maxPos.y = y;
					return maxPos;
				}
			}
		}
		return maxPos;
	}
	/**
	 * The countdown advances only while the game is running and no police action is active. The
	 * rate doubles after GAMETIME_LONG_GAME and doubles again while drunk players exist: dDelta
	 * 0.1 in a long game with a drunk player subtracts (1+1)*0.1*2 = 0.4.
	 */
	private void ProcessPolice(double dDelta)
	{
		if (NeonGame.state().getState()!=GameState.State.GAME_RUNNING) return;
		if (callPoliceInterval > 0 && policeActions.size()==0)
		{
			int nOldFactor=1;
			if (NeonGame.state().getGameTime()>NeonGame.GAMETIME_LONG_GAME) nOldFactor++;
			if (drunkPlayers.size()>0 && policeActions.size()==0)
			{
				int nPlayersFactor = 0;
				// In this branch drunkPlayers is not empty, so the factor is 1.
				if (drunkPlayers.size()>0) nPlayersFactor = 1;
				callPoliceInterval = (float)(callPoliceInterval - (1+nPlayersFactor)*dDelta*nOldFactor);
				// The first player from the set's iterator becomes the target, and the choice can
				// change on each step.
				callPolicePlayer = drunkPlayers.iterator().next();
			}
			else 
			{
				callPoliceInterval = (float)(callPoliceInterval - nOldFactor*dDelta);
			}
			
			if (callPoliceInterval <= 0)
			{
				callPoliceInterval = 0;
				// A new action needs room under both MAXPOLICEACTIONS and the number of players;
				// CreatePoliceAction may still return null, in which case none is added.
				if (policeActions.size()<NeonGame.MAXPOLICEACTIONS
					&& policeActions.size()<NeonGame.state().getPlayers().size()
					)
				{
					PoliceAction policeAction = PoliceAction.CreatePoliceAction(callPolicePlayer);
					if (policeAction != null)
						policeActions.add(policeAction);
				}
				callPolicePlayer = null;
			}
		}
		// Re-armed to 44 to 61 right after firing or on the first running step; a positive
		// interval is left alone while police actions are active.
		if (callPoliceInterval == 0)
		{
			callPoliceInterval = CoreApplication.rand.nextFloat()*17+44;
		}
	}
	/**
	 * The cops of the target car's parent are sent back to the car; clearing targetAuto makes a
	 * second call for the same player do nothing.
	 */
	public void CancelPoliceAction(NeonPlayer player)
	{
		if (player != null && player.targetAuto!=null)
		{
			player.targetAuto.getParent().CopsGoToCar();
			player.targetAuto = null;
		}
	}
	/**
	 * Spaces players evenly by 360/n degrees from a random start on an ellipse centred at x=500
	 * and half the game height, with radii 170 and 0.17*GAME_HEIGHT. With four players and a start
	 * of 90 the angles are 90, 180, 270 and 360; at 90 sin is 1 and cos is 0, giving (670,
	 * GAME_HEIGHT/2). With no players the loop does not run, so there is no division by zero.
	 */
	private void calcPlayerPositions()
	{
		// Player positions on an ellipse around the centre, starting at a random angle
		int px;
		int py;
		int rad = 170;
		int alpha0 = CoreApplication.rand.nextInt(360);
		int idx=0;
		float amount = (float)BaseGame.state().getPlayerList().size();
		for (ServerPlayerInfo pi : BaseGame.state().getPlayerList())
		{
			double alpha = idx*360/amount + alpha0;
			alpha = alpha*Math.PI/180;

			px = (int)(500 + rad*Math.sin(alpha));
			py = (int)(GameHelper.GAME_HEIGHT/2.0f + GameHelper.GAME_HEIGHT*0.17*Math.cos(alpha));
			
			PointF pos = new PointF(px,py);
			Player player = pi.getPlayer();
			if (player!=null) player.setPosition(pos);
			idx++;
		}
		
	}
	/**
	 * The live player list is cleared and rebuilt from seats 1 to MAX_PLAYERS while holding the
	 * lock on the players array. Positions and the PLAYING notice are sent before the lock is
	 * released.
	 */
	@Override public void initPlayers()
	{
		CoreApplication.logMsg("initPlayers()");
		super.initPlayers();
		
		SparseArray<PlayerInfo> sparsePlayers = BaseGame.state().getPlayers();
		List<ServerPlayerInfo> alivePlayers = BaseGame.state().getPlayerList();
		synchronized(BaseGame.state().getPlayers())
		{
		alivePlayers.clear();
		int playerCount = 0;
		for (int pNum=1;pNum<=PlayerGameState.MAX_PLAYERS;++pNum)
		{
			ServerPlayerInfo pi = (ServerPlayerInfo)sparsePlayers.get(pNum);
			if (pi != null)
			{
				boolean active = false;
				// A seat counts as active if it has no remote device or its remote is connected.
				if (pi.getRemote() == null) active = true;
				else if (pi.getRemote().isConnected()) active = true;
				if (active) // active player
				{
					playerCount++;
					// A seat that is neither local nor remote keeps its existing player object.
					Player player = pi.getPlayer();
					if (pi.isLocal())
					{
						player = new NeonPlayer(pi, null);
						// Connect the local player
						NeonGame.activity().connectToPlayer(pi);
					}
					else
					{
						RemoteDevice remoteDevice = pi.getRemote();
						if (remoteDevice != null && remoteDevice.isConnected())
							player = new NeonPlayer(pi, remoteDevice);
					}
					// Player init functions
					if (player != null)
					{
						pi.setPlayer(player);
						player.playerColor = pi.getPlayerColor();
						pi.setState(ControlHandler.PlayerState.PLAYING);
						BaseGame.state().addPlayerToList(pi);
						player.initGraphic();
						addRenderingElement(player);
					}
				}
			}// if pi != null
		}//for all playerNum
		calcPlayerPositions();
		informPlayers(ControlHandler.PlayerState.PLAYING);
		}//synch playerList
	}
	/**
	 * A polygon must offer at least this many places to hold a room; chooseAvailableRoomPolygon
	 * and isPolygonSatisfying share this threshold.
	 */
	public static int getMinPlacesCount()
	{
		return NeonGame.MAXCONSUMERS + 1 + NeonGame.MAXPUBOBJECTS;
	}
	@Override public boolean isPolygonSatisfying(Polygon poly)
	{
		return poly.getPlaces().size() >= getMinPlacesCount();
	}
	@Override public void gameStep(double dDelta)
	{
		// When paused, the base step and every timer are frozen.
		if (NeonGame.state().isGamePaused()) return;
		super.gameStep(dDelta);
		// When the room timer hits zero, a room opens only if fewer than MAXROOM exist. The timer
		// stays at 0 for that step and is re-armed to 2.0 to 4.3 on the next one.
		if (roomCreateInterval>0)
		{
			roomCreateInterval = (float)(roomCreateInterval - dDelta);
			if (roomCreateInterval <=0)
			{
				roomCreateInterval = 0;
				//create room when < max. count
				if (rooms.size() < NeonGame.MAXROOM)
				{
					OpenRoom();
				}
			}
		}
		else roomCreateInterval = CoreApplication.rand.nextFloat()*2.3f + 2.0f;
		// Without police actions this timer runs at half speed and is re-armed to 4.33 to 7.99;
		// with police actions it runs at full speed and is re-armed to 3.77 to 6.54. An interval
		// of 5 with no police and dDelta 0.5 therefore lasts 20 steps.
		if (specialFoodInterval>0)
		{
			if (policeActions.size()==0)
				specialFoodInterval = (float)(specialFoodInterval - dDelta/2); //half speed without police action
			else 
				specialFoodInterval = (float)(specialFoodInterval - dDelta);
			if (specialFoodInterval <=0)
			{
				specialFoodInterval = 0;
				PlaceSpecialFood();
			}
		}
		else 
		{
			if (policeActions.size()>0)
				specialFoodInterval = CoreApplication.rand.nextFloat()*2.77f + 3.77f;
			else
				specialFoodInterval = CoreApplication.rand.nextFloat()*3.66f + 4.33f;
		}

		ProcessPolice(dDelta);
	}
}
