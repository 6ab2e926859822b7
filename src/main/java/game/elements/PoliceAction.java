/*
 * Runs one police-car event from spawn to removal. The car drives in along the bottom edge, and
 * when it reaches its destination targetHitAuto either releases officers or makes the car wait.
 * gameStep advances a lifetime counter against timeToLive and moves the command through
 * TARGET_SINGLE, TARGET_MULTI, RECALL or WAIT to DEPART, sending the car off once no officers are
 * left on foot. Officers rely on programPolicajt each tick for steering and on targetHit when they
 * reach something, which leads to dollar pickups, arrests through Escort, or a return to the car.
 * A static duration shared by all actions grows with each arrival that has a target, so later
 * actions target for longer until resetDurationstep.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import game.BaseGame;
import game.GameHelper;
import game.NeonGame;
import game.NeonSpriteFactory;
import game.ServerPlayerInfo;
import game.elements.player.NeonPlayer;
import game.elements.player.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import media.MediaManager;

/**
 * Scene element that owns one car and its officers; onRemove takes all of them out of the scene
 * and drops this action from the game's policeActions list.
 */
public class PoliceAction extends Element {

    /**
     * States of the action; each carries a number and a name, and toString returns the name, which
     * the log messages below print.
     */
    public enum Command {
	    NOTHING(0, "NOTHING"),
	    ARRIVE(1, "ARRIVE"),
	    DEPART(2, "DEPART"),
	    TARGET_SINGLE(3, "TARGET_SINGLE"),
	    TARGET_MULTI(4, "TARGET_MULTI"),
	    RECALL(5, "RECALL"),
	    WAIT(6,"WAIT");

	    private int value;
	    private String name;

	    Command(int value, String name) {
	        this.value = value;
	        this.name = name;
	    }

		@Override
	    public String toString() {
	        return name;
	    }
	}
    /**
     * Starts as NOTHING in the constructor, but init switches it to ARRIVE straight away.
     */
    private Command command;
    /**
     * Seconds since the last reset, clamped in gameStep so it never exceeds timeToLive; exact
     * equality with timeToLive is how the timed states detect expiry.
     */
    private double lifetime = 0.0f;
    private double timeToLive = 0.0f;
    
    private ComputerAuto auto = null;
    /**
     * duration starts at 25 and each arrival with a target takes the current value and then adds
     * 10, capped at 50, so successive timeToLive values run 25, 35, 45, 50, 50.
     */
    private static final double DURATIONSTEP = 10.0f;
    private static final double MAXDURATION = 50.0f;
    private static final double MINDURATION = 25.0f;
    private static double duration = MINDURATION;
    /**
     * Player this car was sent for; chooseMaxPlayer may fill it in later, and Escort overwrites it
     * with whoever is arrested.
     */
    NeonPlayer targetPlayer = null;

    /**
     * Base officer count per car; vypustitPolicajty adds up to two more as game time passes.
     */
    public static int MAXPOLICEMEN = 2;
    /**
     * Officers still on foot; GetInCar removes them, and the car may only depart once the set is
     * empty.
     */
    public Set<ComputerPolicajt> policeElements = new HashSet<>();
    /**
     * Scratch list reused by chooseMaxPlayer to hold the tied candidates.
     */
    private List<ServerPlayerInfo> maxPlayers = new LinkedList<ServerPlayerInfo>();
    
    /**
     * Puts the shared duration back to its minimum so the next action again targets for 25
     * seconds.
     */
    public static void resetDurationstep() {
    	duration = MINDURATION;
    }

    /**
     * Private; CreatePoliceAction is the entry point because it also checks the player, names the
     * action and adds it to the scene.
     */
    private PoliceAction(NeonPlayer player) {
        this.command = Command.NOTHING;
        init(player);
    }
    
    public Command getCommand() { return this.command; }
    public void setCommand(Command command) {
    	this.command = command;
    }
    ComputerAuto getAuto() { return this.auto; }
    public NeonPlayer getTargetPlayer() { return this.targetPlayer; }

    /**
     * With a null player a target is picked by chooseMaxPlayer; a target with more than one life
     * gets a police car, otherwise an ambulance.
     */
    private void init(NeonPlayer player) {
        if (player == null)
            player = chooseMaxPlayer();

        if (player != null) {
            boolean isCop = player.getPlayerInfo().getLives() > 1;
            this.auto = NeonSpriteFactory.CreateAuto(isCop ? NeonGame.helper().tex_police : NeonGame.helper().tex_ambulance);
        } else
            this.auto = NeonSpriteFactory.CreateAuto(NeonGame.helper().tex_police);

        this.auto.setParent(this);
        // Parks the car on the bottom edge of the game area: half its height up from the edge,
        // then 20 lower.
        float y = NeonGame.game().getGameArea().height() - this.auto.getSize().y / 2.0f + 20.0f;

        float x;
        if (player != null) {
            this.targetPlayer = player;
            player.targetAuto = this.auto;
            x = player.getPosition().x;
        }
        else
            x = NeonGame.game().getGameArea().centerX() + (CoreApplication.rand.nextInt(3) - 1) * 1000.0f / 5.0f;

        setCommand(Command.ARRIVE);
        this.auto.destinationPos = new PointF(x, y);

        // A destination right of center makes the car enter off the left edge facing 0 degrees and
        // leave off the right edge; left of center mirrors this at 180 degrees, and exact center
        // picks a side at random.
        boolean isLeft;
        if (this.auto.destinationPos.x > NeonGame.game().getGameArea().centerX())
            isLeft = true;
        else if (this.auto.destinationPos.x < NeonGame.game().getGameArea().centerX())
            isLeft = false;
        else
            isLeft = CoreApplication.rand.nextBoolean();

        PointF posA, posB;
        float rot;
        if (isLeft) {
            posA = new PointF(-this.auto.getSize().x / 2, y);
            posB = new PointF(NeonGame.game().getGameArea().width() + this.auto.getSize().x / 2, y);
            rot = 0.0f;
            this.auto.setDirection(rot);
        } else {
            posA = new PointF(NeonGame.game().getGameArea().width() + this.auto.getSize().x / 2, y);
            posB = new PointF(-this.auto.getSize().x / 2, y);
            rot = 180.0f;
            this.auto.setDirection(rot);
        }

        this.auto.setPosition(posA);
        this.auto.leavePosition = posB;
        NeonGame.scene().addElement(this.auto);
        // The siren sound plays only when a target is known, using the same lives test as the
        // texture choice.
        if (player != null) {
            if (player.getPlayerInfo().getLives() > 1)
                BaseGame.mediaManager().play(MediaManager.Media.FX_POLICE);
            else
                BaseGame.mediaManager().play(MediaManager.Media.FX_AMBULANCE);
        }
    }

    @Override
	public void onRemove() {
        NeonGame.game().policeActions.remove(this);
        NeonGame.scene().removeElement(this.auto);
        for (ComputerPolicajt item : policeElements)
            NeonGame.scene().removeElement(item);
    }

    public static PoliceAction CreatePoliceAction(NeonPlayer player) {
    	// Returns null for a player who is dead, hidden or without control; a null player is
    	// allowed and the target is then chosen at arrival time.
    	if (player != null && (!player.playerAlive || !player.visible || !player.getPlayerInfo().isAlive() || !player.hasControl))
    		return null;

        PoliceAction result = new PoliceAction(player);
        result.setName("action");
        NeonGame.scene().addElement(result);
        BaseGame.mediaManager().play(MediaManager.Media.FX_ALERT1);
        return result;
    }

    /**
     * True only while the car is arriving or its officers are out hunting.
     */
    public boolean canPlaceMedikit() {
    	// neda sa zobrat Player objekt z auta
    	return (this.command == Command.ARRIVE || this.command == Command.TARGET_SINGLE || this.command == Command.TARGET_MULTI);
    }

    /**
     * Officer count is MAXPOLICEMEN, plus one past GAMETIME_POLICEMEN_COUNT and one more past game
     * time 540, so with the default 2 it ranges from 2 to 4. player.targetAuto must already be
     * set, since officers spawn relative to that car.
     */
    public void vypustitPolicajty(NeonPlayer player) {
        int pocet = MAXPOLICEMEN;

        if (NeonGame.state().getGameTime() > NeonGame.GAMETIME_POLICEMEN_COUNT)
            pocet++;
        if (NeonGame.state().getGameTime() > 540.0f)
            pocet++;

        for (int i = 0; i < pocet; ++i) {
            ComputerPolicajt policajt = NeonSpriteFactory.CreatePolicajt();
            policajt.setParent(this);
            this.policeElements.add(policajt);
            PointF posAuto = player.targetAuto.getPosition();
            // Officers stand 40 above the car, spread by 40 horizontally: x offsets -20, +20, +60,
            // +100 for i = 0..3.
            PointF posPolicajt = new PointF(posAuto.x + (i - 0.5f) * 40.0f, posAuto.y - 40.0f);
            policajt.setPosition(posPolicajt);
            policajt.targetObject = player;
            policajt.setCommand(ComputerPolicajt.Command.TARGET);

            NeonGame.scene().addElement(policajt);
        }	
	}
    /**
     * Sends the car back toward the edge stored in init; the second sound plays only when someone
     * is inside.
     */
    public void DepartAuto() {
        setCommand(Command.DEPART);
        this.auto.destinationPos = this.auto.leavePosition;
        this.auto.setFlutter(true);
        this.auto.setSpeed(123);
        BaseGame.mediaManager().play(MediaManager.Media.FX_CARLEFT);
        if (this.auto.arrestedPlayers.size() > 0)
            BaseGame.mediaManager().play(MediaManager.Media.FX_AMBULANCE);
    }
    private boolean CanAutoLeave() {
        return this.policeElements.size() == 0;
    }
    /**
     * Switches to RECALL with a fresh 20-second limit, after which gameStep departs even if
     * officers remain. Officers already returning or escorting keep their orders; the rest are
     * tinted, sent to the car and given at least speed 99.
     */
    public void CopsGoToCar() {
        setCommand(Command.RECALL);
        this.lifetime = 0.0f;
        this.timeToLive = 20.0f;
        for (ComputerPolicajt policajt : this.policeElements) {
        	if (policajt.getCommand() == ComputerPolicajt.Command.GO_TO_CAR
        			|| policajt.getCommand() == ComputerPolicajt.Command.ESCORT_MASTER
        			|| policajt.getCommand() == ComputerPolicajt.Command.ESCORT_SLAVE)
        		continue;
        	policajt.setColor(0xC08080FF);
            policajt.GoToCar();
            policajt.setMoving(false);	
        	if(policajt.getSpeed() < 99.0f)
                policajt.setSpeed(99.0f);
        }
    }
    /**
     * Called when an officer reaches the car; emptying policeElements this way is what lets
     * CanAutoLeave succeed.
     */
    public void GetInCar(ComputerPolicajt policajt) {  
        NeonGame.scene().removeElement(policajt);
        this.policeElements.remove(policajt);
    }

    /**
     * Entry point used by the car and officers when they reach their target; other callers are
     * ignored.
     */
    void targetHit(Computer who) {
        if (who == this.auto)
            targetHitAuto();
        if (who instanceof ComputerPolicajt)
            targetHitPolicajt((ComputerPolicajt) who);
    }

    /**
     * Picks a living player with the highest wobbly value, ignoring players whose object lacks
     * control or stands outside the game area. Ties are collected and one is taken at random:
     * values 3, 5, 5 keep both 5s. Because maxLatka starts at 0, players at 0 still qualify. An
     * info with no player object is not filtered and yields a null result if chosen.
     */
    private NeonPlayer chooseMaxPlayer() {
        float maxLatka = 0.0f;
        NeonPlayer maxPlayer = null;
        
        maxPlayers.clear();
        for (ServerPlayerInfo serverPlayerInfo : NeonGame.state().getPlayerList()) {
            if (!serverPlayerInfo.isAlive()) continue;
            
            if (serverPlayerInfo.getPlayer() != null) {
            	NeonPlayer player = (NeonPlayer)serverPlayerInfo.getPlayer();
                if (!player.hasControl) continue;
                if (!NeonGame.game().getGameArea().contains(player.getPosition().x, player.getPosition().y)) continue;
            }

            // najvacsie latky
            if (serverPlayerInfo.getWobbly() > maxLatka) {
                maxLatka = serverPlayerInfo.getWobbly();
                maxPlayers.clear();
            }
            if (serverPlayerInfo.getWobbly() == maxLatka) {
            	maxPlayers.add(serverPlayerInfo);
            }
        }
        
        if (maxPlayers.size() > 0) {
        	maxPlayer = (NeonPlayer)maxPlayers.get(CoreApplication.rand.nextInt(maxPlayers.size())).getPlayer();
		}
        return maxPlayer;
    }
    
    /**
     * Called when the car reaches its destination. In ARRIVE it releases officers and starts the
     * timed hunt, or waits if there is nobody to chase; in DEPART it finishes the event; any other
     * state just stops the car and logs.
     */
    private void targetHitAuto() {
        if (getCommand() == Command.ARRIVE) {
            this.lifetime = 0.0f;
            //osoba na arest priradi sa k autu
            if (this.targetPlayer == null)
            {
                this.targetPlayer = chooseMaxPlayer();
                
                if (this.targetPlayer != null)
                    this.targetPlayer.targetAuto = this.auto;
            }
            if (this.targetPlayer != null) {
                vypustitPolicajty(this.targetPlayer);
                this.auto.destinationPos = null;
                setCommand(Command.TARGET_SINGLE);
                // This action takes the current shared duration; the increment only affects
                // actions created later.
                this.timeToLive = duration;
                duration += DURATIONSTEP;
                if (duration > MAXDURATION)
                    duration = MAXDURATION;
            } else {
                // With no target the car waits 5 to 7 seconds before gameStep sends it off.
                setCommand(Command.WAIT);
                this.timeToLive = CoreApplication.rand.nextFloat() * 2.0f + 5.0f; // krat cakaj a potom odist
            }
            this.auto.setFlutter(false);
        } else if (getCommand() == Command.DEPART) {
            // Leaving the screen ends the action: every arrested player is put back and loses a
            // life.
            NeonGame.scene().removeElement(this);
            this.targetPlayer = null;
            int offsetX = 0;
            for (NeonPlayer item : this.auto.arrestedPlayers) {
            	item.targetAuto = null;
                item.policajt = null;
                // Each prisoner reappears at the car's exit x, is pushed into the game area, then
                // is shifted by 1.2 of its width per earlier prisoner toward the middle: rightward
                // below x 1000, leftward otherwise.
                item.setPosition(new PointF(this.auto.leavePosition.x, GameHelper.GAME_HEIGHT));  //vysunu sa z pozadia
                item.adaptToArea(item.getPosition(), NeonGame.game().getGameArea());  //odsunu sa od pozadia k stene
                if (item.getPosition().x < 1000.0f)
                	item.getPosition().x += item.getSize().x * 1.2 * offsetX++;
                else
                	item.getPosition().x -= item.getSize().x * 1.2 * offsetX++;
                item.hasControl = true;
                item.detoxize();
                item.lostLife();
                item.visible = true;
            }
            this.auto.arrestedPlayers.clear();
            // Also detaches players still pointing at this car who were never arrested, such as
            // the original target.
            for (ServerPlayerInfo serverPlayerInfo : NeonGame.state().getPlayerList()) {
            	NeonPlayer player = (NeonPlayer)serverPlayerInfo.getPlayer();
            	if (player == null) continue;
            	if (player.targetAuto != this.auto) continue;
            	player.targetAuto = null;
            }
        } else {
            // Reaching a destination in any other state only halts the car.
            this.auto.targetObject = null;
            this.auto.destinationPos = null;
            this.auto.setMoving(false);
            this.auto.setFlutter(false);
            String msg = String.format(Locale.ENGLISH, "PoliceAction.targetHitAuto() command=%s", this.command.toString());
        	CoreApplication.logMsg(msg, true);
        }
    }

    /**
     * Scratch list reused by targetHitPolicajt to collect fellow officers chasing the same player.
     */
    private ArrayList<ComputerPolicajt> tmpPolicajti = new ArrayList<>();
    /**
     * err records how far handling got, so that an exception is logged with its stage instead of
     * escaping the game loop.
     */
    private void targetHitPolicajt(ComputerPolicajt policajt) {
    	int err = 0;
    	try {
    		if (policajt.getCommand() == ComputerPolicajt.Command.GO_TO_CAR){
    			err = 1;
        		GetInCar(policajt);
    		}
    		else if (policajt.getCommand() == ComputerPolicajt.Command.TARGET){
    			// A reached dollar is taken off both dollar lists, fades out with a heart bubble,
    			// and the officer heads back to the car.
    			if (policajt.targetObject instanceof SpecFood) {
    				err = 2;
        			SpecFood dolar = (SpecFood)policajt.targetObject;
        			NeonGame.game().dolarElements.remove(dolar);
        			NeonGame.game().dolarElementsTargetted.remove(dolar);
        			dolar.elementLeave(3.0f);
        			//dolar zmizne, policajt sa vracia
        			EffectBubble bubble = new EffectBubble(dolar.getPosition(), 0xFFFF40C0);
        		    bubble.setLifetime(4.0f);
        		    bubble.setBitmap(NeonGame.helper().tex_herz);
        		    bubble.getGlElement().setRotation(0.0f);
        		    NeonGame.scene().addElement(bubble);
        		    policajt.setColor(0xC0FF80FF);
        			policajt.GoToCar();
    			}
        		else if (policajt.targetObject instanceof Player) {
        			err = 3;
        			String msg = String.format("PoliceAction.targetHitPolicajt() command=%s", this.command.toString());
                	CoreApplication.logMsg(msg, true);
                	
                	tmpPolicajti.clear();
	        		for (ComputerPolicajt p : policeElements) {
	        			if (policajt == p) continue;
	        			if (p.targetObject == policajt.targetObject)
	        				tmpPolicajti.add(p);
	        		}
	        		
	        		err = 5;
	        		Escort((NeonPlayer) policajt.targetObject, policajt, tmpPolicajti);
	        		err = 6;
	        		//povypinat ostatne typa v ostatnych
        			for (PoliceAction otherActions : NeonGame.game().policeActions) {
        				if (this == otherActions)
        					continue;
        				for (ComputerPolicajt otherPol : otherActions.policeElements) {
        					if (otherPol.targetObject == policajt.targetObject) {
        						otherPol.targetObject = null;
        						otherPol.hasTarget = false;
        					}
        				}
        			}
        			
        			NeonGame.game().rotateCorners();
        			if (NeonGame.game().callPolicePlayer != null)
	        			NeonGame.game().callPolicePlayer = null;
        		}
    		}
    		else if (policajt.getCommand() == ComputerPolicajt.Command.ESCORT_MASTER) {
    			//konvoj sa rozpadne, vsetci sa vracaju k autu
    			err = 4;
        		policajt.escortTarget.policajt = null;
        		policajt.escortTarget.visible = false;
    			
        		policajt.GoToCar();
                for (ComputerPolicajt otherPolicajt : this.policeElements) {
                    if (otherPolicajt.followObject == policajt.escortTarget) {
                    	otherPolicajt.GoToCar();
                    }
                }
    		}
        } catch(Exception e) {
        	String msg = String.format(Locale.ENGLISH, "PoliceAction.targetHitPolicajt() err=%d e=%s", err, e.getMessage());
        	CoreApplication.logMsg(msg, true);
        }
    }
    /**
     * Runs only when the officer's moveInterval has run down. In TARGET it re-picks the nearest
     * dollar or player, passing the current dollar and, in TARGET_SINGLE only, this action's
     * target player as preferred candidates.
     */
    public void programPolicajt(ComputerPolicajt policajt) {
        if (policajt.moveInterval <= 0.0f) {
        	try {
	        	if (policajt.getCommand() ==  ComputerPolicajt.Command.TARGET) {
	                SpecFood presetDolar = null;
	                if (policajt.targetObject instanceof SpecFood) {
		                if (((SpecFood)policajt.targetObject).getType() == Food.Type.DOLAR)
		                	presetDolar = (SpecFood)policajt.targetObject;
	                }
	                
	                NeonPlayer presetPlayer = null;
	                if (getCommand() == Command.TARGET_SINGLE)
	                	presetPlayer = this.targetPlayer;
	                
	                Element nearestTarget = NeonGame.state().getNearestDolarOrPlayer(policajt, presetDolar, presetPlayer);
	                
	                if (nearestTarget instanceof SpecFood && ((SpecFood)nearestTarget).getType() == Food.Type.DOLAR)
	            		presetDolar = (SpecFood)nearestTarget;
	                else
	                	presetDolar = null;
	                
	                // Switching to a dollar another officer claimed takes it over: the old officer
	                // loses its target and the dollar is marked targetted by this one.
	                if (policajt.targetObject != nearestTarget) {
                        if (presetDolar != null) {
                            if (presetDolar.targettedBy instanceof ComputerPolicajt) {
                            	if (presetDolar.targettedBy == policajt)
                            		CoreApplication.logMsg(String.format("PoliceAction[%s].programPolicajt() dolar.targettedBy == policajt[%s] command=%s", this.getName(), policajt.getName(), policajt.getCommand().toString()));
                                ComputerPolicajt policajtOld = (ComputerPolicajt)presetDolar.targettedBy;
                                policajtOld.targetObject = null;
                                policajtOld.hasTarget = false;
                            }
                            presetDolar.targettedBy = policajt;
                            NeonGame.game().dolarElementsTargetted.add(presetDolar);
                        }
                        policajt.targetObject = (SceneElement)nearestTarget;
                        policajt.hasTarget = true;
                    }
	
	                // A player who has died or lost control is dropped as a target; a dollar is
	                // dropped once it is in neither dollar list; an officer left with no target is
	                // sent to the car.
	                if (policajt.targetObject instanceof Player) {
	                    NeonPlayer target = (NeonPlayer)policajt.targetObject;
	                    if (!target.playerAlive || !target.hasControl || !target.getPlayerInfo().isAlive()) {
	                        policajt.targetObject = null;
	                        policajt.escortTarget = null;
	                        policajt.hasTarget = false;
	                    }
	                    policajt.MovingTargetMove();
	                } else if (policajt.targetObject instanceof SpecFood) {
	                    presetDolar = (SpecFood)policajt.targetObject;
	                    if (!NeonGame.game().dolarElements.contains(presetDolar)
	                    && !NeonGame.game().dolarElementsTargetted.contains(presetDolar)) {
	                        policajt.targetObject = null;
	                        policajt.hasTarget = false;
	                    }
	                    if (policajt.targetObject != null)  //musi sa este raz skontrolovat
	                        policajt.targetMove();
	                } else if (policajt.targetObject == null) {
	    				CoreApplication.logMsg(String.format("PoliceAction[%s].programPolicajt() policajt[%s].targetObject == null? command=%s", this.getName(), policajt.getName(), policajt.getCommand().toString()));
	                	policajt.GoToCar();
	                }
	            } 
	            else if (policajt.getCommand() == ComputerPolicajt.Command.GO_TO_CAR) {
	                policajt.targetMove();
	            } else if (policajt.getCommand() == ComputerPolicajt.Command.ESCORT_MASTER) {
	                policajt.targetMove();
	            } else if (policajt.getCommand() == ComputerPolicajt.Command.ESCORT_SLAVE) {
	                policajt.EscortMove();
	            } else {
	            	String msg = String.format("PoliceAction[%s].programPolicajt() [%s] nothing to do? command=%s", this.getName(), policajt.getName(), policajt.getCommand().toString());
	                CoreApplication.logMsg(msg);
	            }
        	} catch (Exception e) {
        		String msg = String.format("PoliceAction[%s].programPolicajt() [%s] err=%s", this.getName(), policajt.getName(), e.getMessage());
                CoreApplication.logMsg(msg, true);
        	}
        }
    }

    /**
     * Nothing advances while the game is paused. lifetime is clamped so the equality tests below
     * see expiry exactly once the limit is reached.
     */
    @Override
	public void gameStep(double deltaTime) {
        super.gameStep(deltaTime);
        if (NeonGame.state().isGamePaused()) return;

        this.lifetime += deltaTime;
        if (this.lifetime > this.timeToLive)
            this.lifetime = this.timeToLive;
        double percentage = this.lifetime / this.timeToLive;

        switch (this.command) {
            case ARRIVE:
                // pouzite pri targetHit
                break;
            case TARGET_SINGLE:
                // After 10 seconds TARGET_SINGLE becomes TARGET_MULTI, so programPolicajt no
                // longer prefers the original target player.
                if (this.lifetime > 10.0f) {
                    setCommand(Command.TARGET_MULTI);
                }
                if (CanAutoLeave())
                    DepartAuto();
                break;
            case TARGET_MULTI:
                // When the hunt time runs out the remaining officers are recalled; RECALL then
                // gives them 20 more seconds before departing regardless.
                if (this.lifetime > 0.0f && this.lifetime == this.timeToLive)
                    CopsGoToCar();

                if (CanAutoLeave())
                    DepartAuto();
                break;
            case WAIT:
                if (this.lifetime > 0.0f && this.lifetime == this.timeToLive)
                    DepartAuto();
                    // krat cakaj a potom odist
                break;
            case RECALL:
                if (this.lifetime > 0.0f && this.lifetime == this.timeToLive)
                    DepartAuto();

                if (CanAutoLeave()) {
                    DepartAuto();
                }
                break;
            default:
                break;
        }
        // Chasing officers speed up over time. Example: duration 35 and lifetime 15 give 0.4 * 0.5
        // + 15 / 50 = 0.5, so speed is 0.5 + 0.5 * 0.45 = 0.725 of the player's base speed. The
        // late-game additions come after the cap, so the factor can reach 1.5, which gives 1.175
        // times base speed.
        if (this.command == Command.TARGET_SINGLE || this.command == Command.TARGET_MULTI) {
            double durationPercentage = (duration - MINDURATION) / (MAXDURATION - MINDURATION);
            double lifetimePercentage = this.lifetime / MAXDURATION;
            double policePercentage = (lifetimePercentage + (durationPercentage * 0.5));
            if (policePercentage > 1.0f)
                policePercentage = 1.0f;

            if (NeonGame.state().getGameTime() > NeonGame.GAMETIME_POLICEMEN_INTENSIVE)
                policePercentage += 0.2;
            if (NeonGame.state().getGameTime() > 240.0f)
                policePercentage += 0.3;

            double minPercentage = 0.5;
            double maxPercentage = 0.95;

            double speedPercentage = minPercentage + policePercentage * (maxPercentage - minPercentage);
            for (ComputerPolicajt policajt : policeElements) {
                if (policajt.getCommand() == ComputerPolicajt.Command.TARGET) {
                    if (policajt.targetObject instanceof Player) {
                    	policajt.setSpeed((float)Player.getBaseSpeed() * (float)speedPercentage);
                    }
                }
            }
        }
    }

    /**
     * Ignored for a player who already lost control, so a second arrest of the same player does
     * nothing. Otherwise the player loses control and is bound to this car and to the arresting
     * officer.
     */
    private void Escort(NeonPlayer player, ComputerPolicajt policajt, ArrayList<ComputerPolicajt> doprovod) {
        if (!player.hasControl) {
        	String msg = String.format("PoliceAction[%s].Escort()  !player[%s].hasControl", this.getName(), player.getName());
            CoreApplication.logMsg(msg, true);
            return;
        }
        this.targetPlayer = player;
        
        player.hasControl = false;
        player.targetAuto = auto;
        player.policajt = policajt;
        
        this.auto.arrestedPlayers.add(player);
        // The car follows the first arresting officer; later arrests do not change what the car
        // follows.
        if (this.auto.arrestedPlayers.size() == 1)
            this.auto.targetObject = policajt;

        // The leader keeps an offset of 0.6 player widths on the side where it stands: positive
        // when it is left of the player.
        float x = policajt.getPosition().x < player.getPosition().x ? player.getSize().x : -player.getSize().x;
        x *= 0.60f;
        PointF offset = new PointF(x, 0.0f);
        policajt.commandEscort(ComputerPolicajt.Command.ESCORT_MASTER, player, this.auto, offset);

        // The first follower gets the leader's offset. Later ones are spread behind the player by
        // 0.6 officer widths: with 3 followers, counters 1 and 2 get x offsets of -0.3 and +0.3
        // widths and y of minus one player height.
        int counter = 0;
        for (ComputerPolicajt item : doprovod) {
	        if (counter > 0) {
	            offset.x = (counter - doprovod.size() * 0.5f) * policajt.getSize().x * 0.60f;
	            offset.y = -player.getSize().y;
	        }
	        item.commandEscort(ComputerPolicajt.Command.ESCORT_SLAVE, player, this.auto, offset);
	        counter++;
        }
    }
}
