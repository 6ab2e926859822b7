package game.elements;

import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;
import game.movement.polygon.MoveHelper;

import java.util.Locale;

/**
   Graficky element s automatickym pohybem
 */

public class Computer extends Sprite {

  // vypocet pohybu
  private MoveHelper mover = null;
  public SceneElement targetObject = null;  // pohyb k cilovemu objektu
  PointF destinationPos = null; // pohyb do urciteho bodu
  SceneElement followObject = null;  // objekt, ktery se nasleduje

  float targetDelay = 0f;   // cekani pred dalsim programem
  int reverseFactor = 0;

  double moveInterval = 0;
  private double fadeRatio = 1d;
  private boolean isFlipX = false;  // zrcadleni obrazku podle smeru

  // pocket position target element
  private RectF followRect = null;
  private RectF followAdaptRect = new RectF(); 

  // debugging
  private SceneLines moveGraphVisualiser = null;
  private SceneLines movePathVisualiser = null;

  // computer fade effect parameters
  private int computerFadeStatus = 0;
  private double computerFadeStartDist = 0.0d;
  private PointF computerFadeSizeOrig = null;

  // fast return parameters
  private PointF homePosition = null;

  // konstruktor
  Computer () {
    super();
    // Computer sprites draw at z-order 3. ComputerAuto raises this to 5.
    setzOrder(3);  
    // default rectMover, for change setMover()
    setMover(MoveHelper.rectMover);
    }

  MoveHelper getMover() {
    return mover;
    }

  // set mover for computer calculating movement + set parent for mover
  void setMover(MoveHelper newMover) {
    // The mover must get this computer as its parent, so always change it through setMover().
    mover = newMover;
    mover.setParent(this);
    }


  @Override
  public void setDirection(float fDirection) {
    
      super.setDirection(fDirection);

    // prepocet smeru do rozsahu 0..360
    int direkce = 0;
    // Brings negative angles into the range 0..360, so -90 becomes 270.
    direkce = ((int) fDirection) % 360;
    if( direkce < 0) direkce =  direkce + 360;
    // smer doleva (90..270) zrcadli obrazek
    if (isFlipX &&  ((direkce < 90) || direkce > 270)) isFlipX = false;
      else if(!isFlipX && ((direkce > 90) &&  (direkce < 270))) isFlipX = true;
    setFlipX(isFlipX);

    }


  // je v zadanem rectanglu?
  public boolean isInArea(PointF position, RectF area ){
    return super.isInArea(position, area, getAdaptSize());
    }


  //---------------------------------------------------------------------------------
  @Override
  public void collideWall() {
    this.setMoving(false);
    moveInterval = 0;
    // After hitting a wall the sprite stops and its current move interval is cleared.
    reverseFactor = 3;
    }


  /**
     every-frame checking of events for computer moving
   */
  @Override
  public void gameStepOperate(double gameInterval) {

    if(BaseGame.state().isGamePaused()) return; // no moving of enemy when game is paused

    // err records which stage was running so the logged message can show where the exception
    // happened.
    int err = 0;
    try {

      if(isMoving()) {
        err = 1;
        move(gameInterval);
        }

      // A new program step starts only after the current movement has finished.
      if(isMoving()) return;

      err = 2;
      if(targetDelay > 0f) {
        targetDelay -= gameInterval;
        // The delay is clamped at zero, because program() runs only when targetDelay is exactly 0.
        if(targetDelay < 0f) targetDelay = 0f;
        }

      if(targetDelay == 0f) {
        program();
        return;
        }

      } catch(Exception e) {
        String serr = String.format(Locale.ENGLISH,"Computer.operate() name=%s err=%d, %s", getName(), err, e.getMessage());
        CoreApplication.logMsg(serr, true);
        return;
        }

      

    }  // Computer.operate


  
  public void program() {

    int err = 1;
    try {
    // All three kinds of move may run in turn. Each later one replaces the direction and interval
    // set by the one before.
    if(targetObject != null) targetMove();
    err = 2;
    if(destinationPos != null) destinationMove();
    err = 3;
    if(followObject != null) FollowMove();
    
    if(targetObject != null  &&  destinationPos != null) CoreApplication.logMsg("targetObject != null && destinationPos!=null"); // sem bych nemel nikdy dojit
    
    } catch (Exception e) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH,"Computer.program() name=%s err=%d %s", getName(), err, e.getMessage()), true);
      return;
      }
    
    }


  //---------------------------------------------------------------
  // pohyb k cilovemu objektu pomoci moveru
  public void targetMove() {

    if(targetObject == null) return;

    mover.callDestinationMove(getPosition(), targetObject.getPosition());

    setDirection(mover.getDirection());
    moveInterval = mover.getInterval();  // trvani pohybu

    // The move is capped at 300 time units for a target and at 100 for following.
    if (moveInterval > 300.) moveInterval = 300.;         // omezeni trvani pohybu
    setMoving(true);

    if(mover.getShortestPathTargetPoint() != null) {
      // Stops at the next shortest-path waypoint when the mover provides one, and otherwise at the
      // target itself.
      setStopAxes(mover.getShortestPathTargetPoint());
    } else {
      setStopAxes(targetObject.getPosition());
      }

    }

  public void setFollowObject(SceneElement follow) { // nastaveni pohybu za elementem sceny
    followObject = follow;
    int RECTSIZE = 20; // okraj rectu kolem elementu
    // The follow rectangle is relative to the followed object and is this sprite's size plus a
    // 20-unit margin on each side. It is fixed at the size this sprite has at the time of the
    // call.
    followRect = new RectF(
     -getSize().x/2 - RECTSIZE, 
     -getSize().y/2 - RECTSIZE,
     getSize().x/2 + RECTSIZE, 
     getSize().y/2 + RECTSIZE
  );
    }

  //---------------------------------------------------
  private void FollowMove() {

  mover.callDestinationMove(getPosition(), followObject.getPosition());
  setDirection(mover.getDirection());
  moveInterval = mover.getInterval();  // trvani pohybu

  if (moveInterval > 100.) moveInterval = 100.;         // omezeni trvani pohybu
  setMoving(true);

  }


  void setMoveGraphVisualiser(SceneLines moveGraphVisualiser) {
    this.moveGraphVisualiser = moveGraphVisualiser;
    }

  void setMovePathVisualiser(SceneLines movePathVisualiser) {
    this.movePathVisualiser = movePathVisualiser;
    }


  //----------------------------------------------------------------
  // pohyb do cilove pozice pomoci moveru
  public void destinationMove() {

    try {

      mover.callDestinationMove(getPosition(), destinationPos);

      setDirection(mover.getDirection());
      moveInterval = mover.getInterval();  // trvani pohybu

      setMoving(true);  // pohyb

      if(mover.getShortestPathTargetPoint() != null) {
        setStopAxes(mover.getShortestPathTargetPoint());
      } else {
        setStopAxes(destinationPos);
        }

      } catch(Exception e) { CoreApplication.logMsg(String.format("Computer.DestinationMove() name=%s %s", getName(), e.getMessage()));}

    }


  @Override
  public void setMoving(boolean moving) {
    super.setMoving(moving);
    // Stopping always clears the remaining move time.
    if(!moving) moveInterval = 0;
    }

  
  //-----------------------------------------------
  // fade status: 1 = fade in, 2 = fade out, podle vzdalenosti od cile
  public void setDistanceFade(int computerFadeStatus) {

    if(computerFadeStatus != 1 && computerFadeStatus != 2) {
      this.computerFadeStatus = 0;
      }
    // Starts the fade from the current distance to the target, which is -1 when there is no
    // target.
    this.computerFadeStatus = computerFadeStatus;
    
    // save initial parameters
    computerFadeStartDist = targetDistance();
    computerFadeSizeOrig = new PointF(getSize().x, getSize().y);
    fadeRatio = 0f;
    }

  
  //----------------------------------
  @Override
  public void move(double interval) {
    int err = 0;
    try {

      // The last step is shortened so that movement never runs past the remaining move time.
      if(moveInterval < interval) interval = moveInterval;

      err = 1;
      if(isMoving()) {

        if(computerFadeStatus == 0) {
          super.move(interval);   // direkt move
        } else {
          // While a fade is active the speed is scaled from half to full: a fadeRatio of 0 gives
          // 0.5 and a fadeRatio of 1 gives 1.0.
          super.move(interval * (fadeRatio*.5d+.5d));   // movement slower proportional to fade
        }
        
        err = 2;
        if(followObject != null && followRect != null) {
          followAdaptRect.set(followObject.getPosition().x + followRect.left, followObject.getPosition().y + followRect.top, followObject.getPosition().x + followRect.right, followObject.getPosition().y + followRect.bottom); // podle followRectu pozice
          // While following, the position is held inside the rectangle around the followed object.
          adaptToArea(getPosition(), followAdaptRect);
          }

          err = 3;
          targetTest();
        }

      err = 3;
      moveInterval -= interval;
      if(moveInterval <= 0) {
        moveInterval = 0;
        setMoving(false);
        if(moveGraphVisualiser != null) moveGraphVisualiser.setVertices(null);
        if(movePathVisualiser != null) movePathVisualiser.setVertices(null);
        }

      } catch(Exception e) {
        String serr = String.format("Computer[%s].Move() err=%d, %s", getName(), err, e.getMessage());
        CoreApplication.logMsg(serr, true);
        }

    }
  
  // konec moveComputer


  //---------------------------------------------------------------
  /**
     vrati vzdalenost od cile
   */
  public double targetDistance() {

    // zjistit X a Y souradnice TargetObject
    PointF tget=null;

    if(targetObject != null) tget = targetObject.getPosition();
      else tget = destinationPos;

    if(tget == null) return -1;

    // Uses Manhattan distance with each axis truncated to whole units. A target at (3.7, -4.2)
    // counts as 3 + 4 = 7.
    float difx = (int) ((getPosition().x - tget.x));
    float dify = (int) ((getPosition().y - tget.y));
    return Math.abs(difx) + Math.abs(dify);

    }


  /**
     sprite: blizko u cile
   */  
  public void targetTest() {
    
    double dist = targetDistance(); // vzdalenost od cile
    if(dist < 0) return; // nemam cil

    float hitDistance = 23f;
    
    if(targetObject != null) {
      // An object target counts as reached within 27 units, and a fixed destination within 23.
      if(dist <= hitDistance + 4) targetHit();
      }

    if(destinationPos != null) {

      if(dist <= hitDistance) targetHit();
      }

    }

  public void targetHit() {

    mover.reset();

    if(computerFadeStatus > 0) {
      // Rescale when finish
      if(computerFadeStatus == 1) { setSize(computerFadeSizeOrig); setFadeAlpha(1f); }
      computerFadeStatus = 0;
      }

  }

  //--------------------------------------------------------------------------
   /**
      Nastaveni cile
   */
  public void setTargetObject(SceneElement target) {

      // zrusit cilovou pozici
    if (destinationPos != null) destinationPos = null;

    // An object target and a fixed destination are exclusive, so setting a target clears the
    // destination.
    targetObject = target;

    }   // konec setTgtObject


  //---------------------------------------------------------------------------
  @Override
  public void gameStepFadeIn(double interval) {

    // nejprve animace vzhledem k parametrum Fade
    super.gameStepFadeIn(interval);

    // While fading in the computer already moves and runs its program.
    gameStepOperate(interval);

    }

  
  //-----------------------------------------------------------------------
  /**
     po snezeni se vraci domu
   */
  public void eat(Food lastTargetElement) {

    targetDelay = 0f;
    targetObject = null;
    goHome();
    }


  void setHome(PointF homePos) {
    homePosition = homePos;
    }

  void goHome() {
    if(targetObject != null) targetObject = null;
    // Goes back to the stored home point, and when no home is set the destination becomes null.
    destinationPos = homePosition; // new destination
    }

    
  //---------------------------------------------------------------------------
 @Override
  public void render() {

    if(computerFadeStatus > 0) {
      double dist = targetDistance(); // vzdalenost od cile
      double newFadeRatio=1d;

      if(dist < 10) {
        
        // revert to original appearance
        fadeRatio = (computerFadeStatus == 1 ? 1d : 0d);
        setFadeAlpha((float)fadeRatio);
        computerFadeStatus = 0;

      } else {

        // The ratio is the fraction of the starting distance already covered. With a start of 200
        // and 50 left, it is 0.75.
        if(dist >= 0) newFadeRatio = (computerFadeStartDist-dist) / computerFadeStartDist;
        else newFadeRatio = 0d;

        if(newFadeRatio < 0) newFadeRatio = 0d;
        if(newFadeRatio > 1) newFadeRatio = 1d;
        if(computerFadeStatus == 2) newFadeRatio = 1d - newFadeRatio;
        
        fadeRatio = newFadeRatio;
        // rescale size of object
        if(computerFadeSizeOrig != null) {
          // The size and alpha scale from 30 percent to 100 percent with the ratio.
          double scaleRatio = 0.3d + newFadeRatio*0.7d;
          getSize().x = (float)scaleRatio*computerFadeSizeOrig.x;
          getSize().y = (float)scaleRatio*computerFadeSizeOrig.y;
          setFadeAlpha((float)scaleRatio);
          }

        }
      }
     
    // call default sprite internal rendering
    super.render();

    } // render sprite

    
  
}      // konec tridy Computer
