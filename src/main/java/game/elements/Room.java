/*
 * Runs one pub room: each operate step compares what the room's drinkers still want with the beers
 * and burgers already on tiles, carried by barmen or claimed by drinkers, and sends free barmen to
 * place new items or collect empty glasses. Barmen and drinkers report arrival through
 * targetHitBarman and targetHitDrinker, which feed placeFood and eatObject; these keep the pools,
 * counters and tile occupancy in step. Drinkers enter at random intervals while pubObjectsToEat is
 * positive. Once nothing is left, the room enters a closing state that sends barmen away and makes
 * the room leave.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.NeonGame;
import game.NeonSpriteFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

/**
 * Subclasses fix the layout: the number of food places, each tile's position, where drinkers are
 * placed and where barmen exit.
 */
public abstract class Room extends Element {

	private RectF area;
	/**
	 * One flag per food place, true while the tile holds nothing; the array is null until
	 * gameStepInitialize builds it with every entry true.
	 */
	public boolean[] foodPlacesFree;
	/**
	 * Barmen with no current errand; gameStepOperate takes one from the head for each job, and
	 * targetHitBarman puts them back when they return.
	 */
	Queue<ComputerBarman> freeBarmans = new LinkedList<ComputerBarman>();
	/**
	 * Drinkers created by this room; eatObject searches it to release anyone still aiming at an
	 * eaten item.
	 */
	private final Set<Computer> consumers = new HashSet<Computer>();
	/**
	 * Drinkers waiting for an item; only the head is served each step, and a drinker whose wanted
	 * kind is out of stock is put back at the tail.
	 */
	private final Queue<ComputerDrinker> wantConsume = new LinkedList<ComputerDrinker>(); 
	/**
	 * Counted in steps, not seconds, unlike consumerEnterInterval.
	 */
	private int changeColorInterval = 10;
	/**
	 * Seconds left until the next drinker enters; zero means a new random delay is loaded on the
	 * next step.
	 */
	private double consumerEnterInterval = 5.1;
	int roomColor = 0;
	public int pubObjectsToEat = 0; // jidla+piti co se jeste ma vytvorit
	int wantFood = 0, wantDrinks = 0; // kolik chlastaci chteji jidla/piti
	private int barmanFood = 0, barmanDrinks = 0; // co prave drzi barman
	private int targetFood = 0, targetDrinks = 0; // kolik che sprayer k sobe prita
	private final Set<PacFood> foodPool = new HashSet<PacFood>(); // cedule s jidlem
	private final Set<PacFood> drinkPool = new HashSet<PacFood>(); // piti na baru
	/**
	 * Items made by placeObject and still carried by a barman; they are not yet children of the
	 * room and are counted in barmanFood or barmanDrinks.
	 */
	private final Set<PacFood> delivering = new HashSet<PacFood>(); 
	private final Set<PacFood> targetted = new HashSet<PacFood>(); // jidlo, ktery sprejer prave bere
	/**
	 * Empty glasses waiting for collection; placeFood queues them and gameStepOperate pairs each
	 * with a free barman.
	 */
	private final Queue<PacFood> emptyBeer = new LinkedList<PacFood>();
	// zavrena hospoda
	private boolean closingState = false;
	private TextElement infotext1=null, infotext2 = null, infotext3 = null;
	/**
	 * Milliseconds when targetHitBarman last sent a barman home during closing; read by the
	 * closing branch of gameStepOperate.
	 */
	private long closingTime=0;
	/**
	 * Equals the number of false entries in foodPlacesFree, kept by occupyFoodPosition and
	 * freeFoodPosition so gameStepOperate need not scan the array.
	 */
	private int tilesOccupied=0;
	
    public ElementSet elements;
	
	private void logMsg(String msg, boolean bError)
	{
	}
	private void logMsg(String msg)
	{
	}
	
	Room() {		
		// Barmen, drinkers and placed items live in this set, which is stepped and rendered
		// together with the room.
		this.elements =  new ElementSet("room");
		setzOrder(1);
	}

	RectF getArea() {
		return area;
	}
	
	public void setArea(RectF area) {
		this.area = area;
	}
	
	@Override
	public void gameStep(double dt) {
		elements.gameStep(dt);
		super.gameStep(dt);
	}	
	
	@Override
	public void gameStepInitialize() {
		super.gameStepInitialize();
		// The size comes from the subclass, so its layout must be ready when the first step
		// starts.
		foodPlacesFree = new boolean[getFoodPlacesCount()];
		for(int i=0; i< getFoodPlacesCount(); i++) {
			foodPlacesFree[i]=true;
		}
	}
	
	@Override
	public void addChild(Element elem) {
		elem.setParent(this);
		logMsg(String.format("Room.addChild() %s",elem.getName()));
		elements.add(elem);
	}
	
	@Override
	public void removeChild(Element elem) {
		logMsg(String.format("Room.removeChild() %s",elem.getName()));
		elements.remove(elem);
	}
	
	@Override
	public void onAdd() {
		// onRemove undoes this registration.
		NeonGame.game().rooms.add(this);
	}
  @Override
  public void onRemove() {
     NeonGame.game().rooms.remove(this);
     
     // Placed items are also held in the game's foodElements set, so they are dropped from it
     // here; the lock on the element list is held while iterating.
     synchronized (elements.getElements()) {
         for(Element element: elements.getElements()) {
            if (element instanceof PacFood)
               NeonGame.game().foodElements.remove(element);
         }          
     }
  }
	
	@Override
	public void gameStepFadeIn(double dt) {
		super.gameStepFadeIn(dt);
		// Fading in still runs the full operate logic, so barmen and drinkers start working while
		// the room appears.
		gameStepOperate(dt);
	}
	
	@Override
	public void gameStepOperate(double dt) {
		// Nothing advances while paused, including the entry timer and the colour counter.
		if (NeonGame.state().isGamePaused()) return;

		// send a free barman for an empty beer
		if (!emptyBeer.isEmpty() && !freeBarmans.isEmpty()) {
			// The glass goes into targetted, so the closing checks wait until it has been
			// collected.
			PacFood emptybeer = emptyBeer.remove();
			ComputerBarman barman = freeBarmans.remove();
			barman.setTargetObject(emptybeer);
			targetted.add(emptybeer);
		}

		// Supply counts items in the pools, items being carried and items already claimed; demand
		// minus supply is what must still be made. Example: wantDrinks 5, two beers in drinkPool,
		// one carried and one claimed gives 5 - (1 + 2 + 1) = 1 drink to serve.
		int drinksInPool = drinkPool.size() + barmanDrinks;
		int drinksOnScene = targetDrinks + drinksInPool;        
		int foodInPool = foodPool.size() + barmanFood;
		int foodOnScene = targetFood + foodInPool;
		int drinksToServe = wantDrinks - drinksOnScene;
		int foodToServe = wantFood - foodOnScene;	

		if (!freeBarmans.isEmpty() && ((drinksToServe > 0) || (foodToServe > 0)))
		{
			// A new item needs a free tile. When every food place is already taken, the barman
			// stays in freeBarmans and is tried again next step.
			if (getTilesOccupied() < getFoodPlacesCount())
			{
				ComputerBarman barman = freeBarmans.remove();
				if (drinksToServe + foodToServe > getFoodPlacesCount())
					logMsg(String.format(Locale.ENGLISH, "Room.Operate() %s ROOM DEADLOCK ? drinksToServe+foodToServe< getFoodPlacesCount() [%d;%d;%d]", 
							barman.getName(), drinksToServe,foodToServe,getFoodPlacesCount()));

				Food.Type typ;
				// The kind is chosen in proportion to what is missing: draws from foodToServe
				// upward mean beer. With drinksToServe 3 and foodToServe 1, the draws 1, 2 and 3
				// give beer, so three in four.
				boolean bBeer =  CoreApplication.rand.nextInt(drinksToServe + foodToServe) >= foodToServe;
				if (bBeer)
					typ = Food.Type.BEER;
				else
					typ = Food.Type.BURGER;

				// placeObject reserves a tile and records the item as carried; deliverFood hands
				// it to the barman, whose arrival later calls targetHitBarman.
				PacFood food = placeObject(typ);
				barman.deliverFood(food);
			}
		}

		if (!wantConsume.isEmpty()) {
			PacFood food = null;
			Set<PacFood> drinkorfoodset = null;
			// A drinker with nothing left to want, or any drinker during closing, is sent away
			// instead of served.
			ComputerDrinker drinker = wantConsume.remove();
			Food.Type type = drinker.whatToConsume();
			if (((drinker.wantConsumeBeer == 0) && (drinker.wantConsumeFood == 0)) || closingState) {
				consumers.remove(drinker);
				removeConsumer(drinker);
				if (drinker.getElementState() != Element.State.LEAVING) {
					drinker.elementLeave(2.7);
					drinker.setDistanceFade(2);
				}
			}
			else {
				// The claim raises targetDrinks or targetFood at once, so the item still counts as
				// supply after it leaves its pool.
				if (type == Food.Type.BEER && !drinkPool.isEmpty()) {
					drinkorfoodset = drinkPool;
					targetDrinks++;
				}
				else
				if (type == Food.Type.BURGER && !foodPool.isEmpty()) {
					drinkorfoodset = foodPool;
					targetFood++;
				}
				if (drinkorfoodset != null) {
					// A random member is chosen by skipping nextInt(size) entries of the set's
					// iterator; with three items and a draw of 2, two are skipped and the third is
					// taken.
					int nextInt = CoreApplication.rand.nextInt(drinkorfoodset.size());
					Iterator<PacFood> it = drinkorfoodset.iterator();
					while (nextInt-- > 0) {
						it.next();
					}
					food = it.next();
					drinkorfoodset.remove(food);
					targetted.add(food);
					food.consumer = drinker;
					drinker.destinationPos = null;
					drinker.targetObject = food;
					drinker.targetDelay = 1.0f; // operate again in 1 seconds
					logMsg(String.format("Room: %s targetted by %s", food.getName(), drinker.getName()));
				}
				// Nothing of the wanted kind is available yet, so the drinker goes to the back of
				// the queue and is tried on a later step.
				if (food == null) {
					wantConsume.add(drinker);
				}
			}
		}		
		// Drinkers arrive only while items remain to be made. The timer counts down by dt and
		// creates a drinker at zero unless MAXCONSUMERS is reached; the next step then reloads it
		// with a random delay of 1.7 to 2.7 seconds.
		if (pubObjectsToEat > 0) {
			if (consumerEnterInterval > 0.0) {
				consumerEnterInterval-=dt;

				if (consumerEnterInterval<=0.0)
				{
					consumerEnterInterval=0.0;
					if (consumers.size() < NeonGame.MAXCONSUMERS)
						createConsumer();
				}
			} else 
				consumerEnterInterval=CoreApplication.rand.nextDouble()+1.7;
		}
		// close the room if it is empty
		if (!closingState && pubObjectsToEat <= 0 && drinksOnScene == 0 && foodOnScene == 0 && wantConsume.isEmpty() && 
				getTilesOccupied() <= 0 && emptyBeer.size()==0) {
			closingState = true;
		}
		if (closingState) { // close pub
			if (closingTime + 10000 > System.currentTimeMillis())
				elementLeave(7.0);

			// send barmen home
			if (consumers.size() == 0 && emptyBeer.size()==0) {
				// closeRoom sends the free barmen home once no item is claimed; when only barmen
				// remain among the children, the room itself leaves.
				if(targetted.size() == 0)
					closeRoom();
				boolean onlyBarmans = true;
				synchronized (elements.getElements()) {					
					for(Element element: elements.getElements()) {
						if (!(element instanceof ComputerBarman)) {
							onlyBarmans = false;
							break;
						}
					}
				}
				if (onlyBarmans)
					elementLeave(4.0);
			}
			else 
			{
				if (elements.getElements().size() == 0)
					elementLeave(3.0); // leave pub and completely disappear  
			}
		}
		if (changeColorInterval > 0) {
			changeColorInterval--;
			if (changeColorInterval == 0)
				changeRoomColor();
		} else {
			// The reload gives 166 to 342 steps until the next colour change.
			changeColorInterval = 166 + CoreApplication.rand.nextInt(177);
		}

	}

	/**
	 * Called when a barman reaches its target. The branches are tried in order: going home during
	 * closing, setting down a carried item, collecting a targeted empty glass, or simply
	 * returning; err records the branch reached so a caught exception can be placed.
	 */
	void targetHitBarman(ComputerBarman barman) {
		int err=0;
		try {
			// With the room closing and every pool and queue empty, a barman that is not waiting
			// in freeBarmans is sent off and closingTime is stamped.
			if (closingState && 
					consumers.isEmpty() && 
					foodPool.isEmpty() && 
					delivering.isEmpty() && 
					targetted.isEmpty() && 
					emptyBeer.isEmpty() &&
					!freeBarmans.contains( barman ) )
			{
				logMsg(String.format("Room.targetHitBarman() name=%s barman jde domu.", getName(), err), true);
				barman.elementLeave(0.0);
				closingTime = System.currentTimeMillis();
			}
			else
			if (barman.deliverObject!=null) {
				err=2;
				PacFood food = barman.deliverObject;
				// Setting the item down moves it from delivering into its pool, after which the
				// barman is free again.
				placeFood(food);
				barman.deliverFood(null);
				barman.goHome();
				freeBarmans.add(barman);
			} else
				// if barman collect the bag
				if (barman.targetObject != null) {
					err=3;
					if (barman.targetObject instanceof PacFood) {
						PacFood food = (PacFood)barman.targetObject;
						// Only an empty glass is eaten by the barman; any other target is just
						// dropped.
						if (food.getType()==Food.Type.BEER_EMPTY) {
							barman.eat(food);
							eatObject(food, barman);
						}
					}
					barman.targetObject=null;
					barman.goHome();
					freeBarmans.add(barman);
				} else {
					err=4;
					if (closingState && 
							consumers.isEmpty() && 
							foodPool.isEmpty() && 
							delivering.isEmpty() && 
							targetted.isEmpty() && 
							emptyBeer.isEmpty())			
						barman.elementLeave(0.0);

					err=5;			
					// The contains check keeps a barman from being queued twice when it reports
					// arrival more than once.
					if (!freeBarmans.contains(barman)) {
						err=5;
						freeBarmans.add(barman);					
						if (getElementState() == Element.State.ENTERING){
							consumerEnterInterval=0.01; // enter immediately
						}
					}
					if (closingState) {
						barman.setFadeAlpha(0.9f);
						if (barman.destinationPos != null)
						{
							barman.destinationPos = null;
							barman.elementLeave(0.0);
						}
					}

					if (barman.destinationPos!=null)
						barman.destinationPos=null;
				}
		}catch(Exception e) {
			String emsg = e.getMessage();
			logMsg(String.format("Room.targetHitBarman() name=%s err=%d " + emsg, getName(), err), true);
		}
	}

	/**
	 * Called when a drinker arrives. With an item as target it eats it; otherwise a drinker of
	 * this room joins the wait queue, at most once.
	 */
	public void targetHitDrinker(ComputerDrinker drinker) {
		int err=0;
		try {
			if (drinker.targetObject instanceof PacFood) {
				PacFood food = (PacFood)drinker.targetObject;
				err=8;
				NeonGame.game().foodElements.contains(food);
				drinker.eat(food);
				eatObject(food, drinker);
				err=11;
				if (NeonGame.state().isGameSelection()) {
					int score = 50;
					if (food.getType() == Food.Type.BEER)
						score += score;
					String.format(Locale.ENGLISH, "%d!", score );
					
					EffectBubble bubble = new EffectBubble(food.getPosition(), -48960);
					bubble.setLifetime(5.0);
					bubble.setBitmap(NeonGame.helper().tex_herz);
					bubble.getGlElement().setRotation(0);
					NeonGame.scene().addElement(bubble);
				}
			} else {
				if (consumers.contains(drinker)) {
					if (!wantConsume.contains(drinker)) {
						drinker.destinationPos = null;
						wantConsume.add(drinker);
					}
				} 
			}
		}
		catch(Exception e)
		{
			String emsg = e.getMessage();
			logMsg(String.format("Room.targetHitDrinker() name=%s err=%d " + emsg, getName(), err), true);
		}
	}
	/**
	 * A served item passes through here twice: from placeObject, when it is new and goes into
	 * delivering, and from targetHitBarman, when it moves into its pool and onto the scene. Both
	 * calls occupy the same tile; the second finds it taken and does not count it again. Empty
	 * glasses are shown at once and queued in emptyBeer.
	 */
	void placeFood(PacFood food) {
		boolean bShow = true;
		if (delivering.contains(food)) {
			delivering.remove(food);
			NeonGame.game().foodElements.add(food);
			switch (food.getType()) {
			case BEER: 
				barmanDrinks--; 
				drinkPool.add(food);
				break;
			case BURGER: 
				barmanFood--; 
				foodPool.add(food); 
				break;
			default:			
			}
		} else {
			switch (food.getType()) {
			case BEER: barmanDrinks++;
			bShow = false;
			break;
			case BURGER: barmanFood++;
			bShow = false;
			break;
			case BEER_EMPTY: emptyBeer.add(food);
			break;
			default:
			}
			if (!bShow) // not yet accounted for
				delivering.add(food); // wait to be taken by barman
		}
		if (bShow) {
			addChild(food);
		}
		occupyFoodPosition(food.tileIdx);
	}

	/**
	 * Takes the item out of every set and counter it may be in, frees its tile and returns what
	 * food.eaten gives back, or null if an exception was caught.
	 */
	public PacFood eatObject(PacFood food, Sprite who) {
		logMsg(String.format(Locale.ENGLISH, "Room[%s].eatObject() who=%s food=%s tile[%d]==%s",
				getName(), who.getName(), food.getName(), food.tileIdx, foodPlacesFree[food.tileIdx]? "free" : "occp"));
		PacFood emptyFood = null;
		int err = 0;
		try {
			if (targetted.contains(food)) {
				targetted.remove(food);
				if (food.getType() == Food.Type.BEER)
					targetDrinks--;
				if (food.getType() == Food.Type.BURGER)
					targetFood--;
			}
			if (delivering.contains(food)) { 
				delivering.remove(food);
				if (food.getType() == Food.Type.BEER)
					barmanDrinks--;
				if (food.getType() == Food.Type.BURGER)
					barmanFood--;
			}
			err=1;
			if (drinkPool.contains(food)) 
				drinkPool.remove(food);
			if (foodPool.contains(food)) 
				foodPool.remove(food);
			err=2;
			// release consumers that targetted this food
			for (Computer consumer : consumers)
			{
				if (consumer.targetObject == food)
				{
					consumer.destinationPos = consumer.targetObject.getPosition();
					consumer.targetObject = null;
				}
			}
			err=3;
			removeChild(food);		
			err=4;
			// pubObjectsToEat drops only for items registered in foodElements by placeFood, so
			// each item lowers it at most once.
			if (NeonGame.game().foodElements.contains(food)) {
				NeonGame.game().foodElements.remove(food);
				pubObjectsToEat--;
			}

			freeFoodPosition(food.tileIdx);
			err=5;        
			emptyFood = food.eaten(who);
		} catch (Exception e)
		{
			String msg = String.format(Locale.ENGLISH,"Room.eatObject() err=%d, msg=%s", err, e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
		return emptyFood;
	}

	private int getTilesOccupied() {
		return tilesOccupied;
	}

	private void occupyFoodPosition(int tileIdx) {
		// Counting only a change from free to taken keeps tilesOccupied equal to the number of
		// taken tiles even when one tile is occupied twice.
		if (foodPlacesFree[tileIdx])
			tilesOccupied++;
		else {
			String msg = "occupied";
			if (BaseApplication.debugRoomStats && infotext1 != null)
				infotext1.setText(msg);
		}
		foodPlacesFree[tileIdx]=false;
	}

	private void freeFoodPosition(int tileIdx) {
		// Decrements only when the tile was occupied, so a second free does not count twice.
		if (!foodPlacesFree[tileIdx])
			tilesOccupied--;
		foodPlacesFree[tileIdx]=true;
	}

	public void changeRoomColor() {
	}

	public boolean contains(float x, float y) {
		return false;
	}

	@Override
	public void render() {
		super.render();
		BaseGame.scene().renderElementSet(elements);
	}

	//------------------------------------------------------------------------------
	PointF getDebugTextPosition(){
		return new PointF(getArea().left + 5, getArea().top);
	}
	void drawDebugTexts() {

		PointF point = getDebugTextPosition(); 
		// The three labels are built once, stacked 23 units apart starting 5 units in from the
		// area's top-left corner.
		if (infotext1 == null) {
			infotext1=new TextElement(point, Color.RED);
			point.y += 23;
			infotext2=new TextElement(point, Color.BLUE);
			point.y += 23;
			infotext3=new TextElement(point, Color.WHITE);
			infotext1.setzOrder(8);
			infotext2.setzOrder(8);
			infotext3.setzOrder(8);
		}
		// update debug info
		String msg = String.format(Locale.ENGLISH,"Type/Drink=%d/%d", foodPool.size(), drinkPool.size());  
		infotext1.setText(msg);
		msg = String.format(Locale.ENGLISH,"Want f/d=%d/%d", wantFood, wantDrinks); 
		infotext2.setText(msg);
		msg = String.format(Locale.ENGLISH,"Obj=%d", pubObjectsToEat); 
		infotext3.setText(msg);

		infotext1.render();
		infotext2.render();
		infotext3.render();
	}
	//------------------------------------------------------------------------------
	public static int getBackgroundColor() {
		// Blue, red and green are equally likely; nextInt(3) only returns 0 to 2, so the cyan
		// default is never reached.
		int roomColor = CoreApplication.rand.nextInt(3);
		int col;
		switch (roomColor) {
		case 0: col=Color.BLUE;
		break;
		case 1: col = Color.RED;
		break;
		case 2: col = Color.GREEN;
		break;
		default: col = Color.CYAN;
		}
		return col;
	}
	
	void removeConsumer(ComputerDrinker drinker) {
	}
	//------------------------------------------------------------------------------
	private void createConsumer() {
		ComputerDrinker drinker = NeonSpriteFactory.CreateDrinker(this);
		placeConsumer(drinker);
		drinker.goHome();

		// Each drinker wants 2 to 4 beers and 1 to 3 burgers; each count adds two draws of 0 or 1,
		// so the middle value is twice as likely as either end. Both counts are added to the
		// room's demand.
		drinker.wantConsumeBeer = 2 + CoreApplication.rand.nextInt(2) + CoreApplication.rand.nextInt(2);
		wantDrinks += drinker.wantConsumeBeer;
		drinker.wantConsumeFood = 1 + CoreApplication.rand.nextInt(2) + CoreApplication.rand.nextInt(2);
		wantFood += drinker.wantConsumeFood;
		addChild(drinker);
		drinker.setFadeAlpha(0.f);
		drinker.setDistanceFade(1);
		consumers.add(drinker);
	}	 


	private PacFood placeObject(Food.Type typ) {        
		PacFood food = NeonSpriteFactory.CreateFood(typ); 

		// Free tiles are counted first so the search loop below runs only when one exists.
		int foodPlacesCheck = 0;
		for(int i =0; i< getFoodPlacesCount(); i++) {
			if (foodPlacesFree[i])
				foodPlacesCheck++;
		}
		int tileIdx=-1;
		// Tries random tiles until a free one comes up. The value stays -1 only when no tile is
		// free, and then any tile is chosen.
		while (foodPlacesCheck > 0) {
			tileIdx = CoreApplication.rand.nextInt(getFoodPlacesCount());
			if (foodPlacesFree[tileIdx])
				break;
		}
		if (tileIdx == -1)
			tileIdx = CoreApplication.rand.nextInt(getFoodPlacesCount());
		food.tileIdx = tileIdx;
		PointF dest = getTilePosition(tileIdx);
		food.setPosition(dest);
		placeFood(food);
		return food;
	}
	//--------------------------------------------------------
	public void closeRoom() {
		                  
		// Removing through the iterator empties freeBarmans while each barman gets its exit point
		// as home and is sent there.
		for (Iterator<ComputerBarman> it = freeBarmans.iterator(); it.hasNext();) {
			ComputerBarman barman = it.next();
			it.remove();
			PointF home = getBarmanLeavePosition(barman);
			barman.setHome(home);
			barman.goHome();
			barman.setDistanceFade(2);
		}

	}
	//------------------------------------------------------------------------------
	abstract PointF getBarmanLeavePosition(ComputerBarman barman);
	//------------------------------------------------------------------------------
	abstract void placeConsumer(ComputerDrinker consumer);
	//------------------------------------------------------------------------------
	abstract PointF getTilePosition(int tileIdx);
	//------------------------------------------------------------------------------
	abstract int getFoodPlacesCount();


	
}
