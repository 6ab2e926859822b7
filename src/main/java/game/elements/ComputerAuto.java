/*
 * Moves a Computer-driven unit along the x axis only. targetMove and destinationMove pick a
 * heading of 0 or 180 degrees by comparing x values, move for a random 1.33 to 2.10 seconds, and
 * stop at the target. targetDistance counts only the x gap. Hits go to the parent PoliceAction,
 * which also makes destinationMove follow the target player's x during ARRIVE.
 */
package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.elements.player.NeonPlayer;

import java.util.LinkedList;
import java.util.List;

/**
   Police unit
 */
public class ComputerAuto extends Computer {

  PointF leavePosition = null;

  List<NeonPlayer> arrestedPlayers = new LinkedList();


  public ComputerAuto() {
    super();
    setzOrder(5);
    }

    
  /**
   * Always true, so area checks made through this method never hold the unit back.
   */
  @Override
  public boolean isInArea(PointF position, RectF area) {
    return true;
  }


  /**
   * The cast assumes the parent is a PoliceAction; any other parent throws ClassCastException.
   */
  @Override
  public PoliceAction getParent() {
    return (PoliceAction) super.getParent();
    }

  
  // methods overriden from Computer 
  //---------------------------------------------------------------------------
  @Override
  public void targetHit() {
    getParent().targetHit(this);
    }


  // pohyb jen horizontalne k cili
  @Override
  public void targetMove() {

    if(targetObject == null) return;

    PointF tgtpos = targetObject.getPosition();

    // smer horizontalne
    PointF pos = getPosition();
    // For example, at x=300 with a target at x=500 the heading is 0; at equal x it is 180.
    float fDirection = (pos.x < tgtpos.x ? 0f : 180f);

    setDirection(fDirection);

    // trvani pohybu
    moveInterval =  1.33d + CoreApplication.rand.nextDouble()*.77d;

    setStopAxes(tgtpos);
    setMoving(true);

    }


  // pohyb jen horizontalne do cilove pozice
  @Override
  public void destinationMove(){

    // pri prijezdu sleduje x pozici hrace
    if (getParent().getCommand() == PoliceAction.Command.ARRIVE && getParent().targetPlayer!=null) destinationPos.x = getParent().targetPlayer.getPosition().x;

    PointF pos = getPosition();
    float fDirection = (pos.x < destinationPos.x ? 0f : 180f);
    setDirection(fDirection);

    // trvani pohybu
    moveInterval =  1.33d + CoreApplication.rand.nextDouble()*.77d;

    setStopAxes(destinationPos);
    setMoving(true);

    }


  /**
     vrati horizontalni vzdalenost od cile
   */
  @Override
  public double targetDistance() {

    // zjistit X souradnici cile
    PointF tgt=null;
    if(targetObject != null) tgt = targetObject.getPosition();
    else tgt = destinationPos;
    if(tgt == null) return -1;

    // The int cast truncates the gap before abs, so -3.7 counts as 3.
    float difx = (int) ((getPosition().x - tgt.x));
    return Math.abs(difx);
    }


}  // trida ComputerAuto
