package game;

import android.graphics.PointF;

import app.CoreApplication;

import game.elements.EffectMoon;
import game.elements.SceneElement;
import game.elements.Sprite;

/**
   Factory for game visual elements (videos, graphics)
   depending on game level and game situations 
 */

public class SpriteFactory {

  /**
   * Chosen at random when the class loads. CreateMoonEffect() flips it before use, so the first
   * level shows the opposite of this starting value.
   */
  private static boolean dayNight = (CoreApplication.rand.nextBoolean()); // generate day/night effect on level start
  private static EffectMoon effectMoon = null;
  private static EffectMoon effectSun = null;
  
  //---------------------------------------------------------------------------
  SpriteFactory() {

    }

  //-----------------------------------------------------------------------------
  /**
     creates a flying arrow visual sign of player's area
   */
  public static SceneElement createPlayerArrow(boolean leftRight) {

    // area arrow
    SceneElement sipka = new SceneElement();
    sipka.setGlElement(BaseGame.helper().tex_arrow_white);
    PointF rozmery = sipka.getSize();  // obrazek
    // The arrow is drawn at three times its 48x41 base size, which gives 144x123.
    rozmery.x = 48*3;  // rozmery arrow
    rozmery.y = 41*3;

    // pozice arrow
    sipka.getPosition().y = GameHelper.GAME_HEIGHT - sipka.getSize().y/2; // dole u okraje obrazovky

    // nastaveni smeru arrow
    if(leftRight)  sipka.setRotation(-45f);
    else  sipka.setRotation( 180f+45f);

    // efekt mavani sipek up/down
    sipka.initFlutterEffect(7f+ CoreApplication.rand.nextFloat()*7f,
        23f+ CoreApplication.rand.nextFloat()*2.3f,
        CoreApplication.rand.nextFloat()*2f* (float)Math.PI,
        (float)Math.PI*(CoreApplication.rand.nextFloat()*2f),
        1.77f + CoreApplication.rand.nextFloat()*.23f,
        3.23f + CoreApplication.rand.nextFloat()*.88f );

    // The arrow starts fully opaque.
    sipka.setFadeAlpha(1f);
    
    return sipka;
  }

  /** 
      creates flying arrows for Matrix control test
   */
  public static void createMatrixArrows(Controller.Button matrixDirection) {

    //----------------------
    int max_sipek = 3;

    // advance the random generator (values are not used)
    CoreApplication.rand.nextFloat();
    // These four draws only move the shared random generator forward. Removing them changes every
    // later random value taken from CoreApplication.rand.
    CoreApplication.rand.nextFloat();
    CoreApplication.rand.nextFloat();
    CoreApplication.rand.nextFloat();

    //----------------------------
    // create moving arrows

    for(int si=0; si< max_sipek; si++) {

      // new arrow
      Sprite sipka = new Sprite() {

          private double pulsingPhase = 0.0d;
          
          @Override
            public void gameStepFadeOut(double deltatime) {
            super.gameStepFadeOut(deltatime);
            // The fade-out step does not move the sprite by itself, so the arrow keeps drifting
            // while it fades.
            if(isMoving()) move(deltatime);
            }
          
          @Override
            public void gameStep(double gameInterval) {
            pulsingPhase += (gameInterval * 2d);
            // calculate pulsing alpha from 0.5 to 1.0
            float actAlpha = .5f + ((float)Math.pow(Math.cos(pulsingPhase),2.0d)) * .5f;
            setAlpha(actAlpha);
            super.gameStep(gameInterval);
            }
          
        };

      sipka.setGlElement( BaseGame.helper().tex_arrow_white); 
      sipka.getSize().x = 25f*4;  // rozmery
      sipka.getSize().y = 22f*4;

      // Gives evenly spaced fractions that avoid the edges. With 3 arrows they are 0.25, 0.5 and
      // 0.75.
      float skoky=(si+1f)/ (float)(max_sipek+1); // sipky rovnomerne rozlozene
      float x = 0, y = 0;  

      // LEFT and RIGHT put a vertical column of arrows at a fixed x. Any other direction spreads
      // them across a 1000-wide row at a quarter of the game height.
      switch(matrixDirection) {
        case LEFT: x = 750f; y = GameHelper.GAME_HEIGHT*skoky; break;
        case RIGHT: x = 250f; y = GameHelper.GAME_HEIGHT*skoky; break;
        default: x = 1000f*skoky; y = GameHelper.GAME_HEIGHT*.25f; break;
        }

      sipka.getPosition().set(x,y);
      sipka.setRotation(180f - matrixDirection.getAngle());  // vzhled sipky pootoceny podle smeru
      sipka.setColor(0xffc000ff);  // fialova
      sipka.setDirection(- matrixDirection.getAngle());   // nastaveni smeru pohybu
      sipka.setSpeed(33f);  // pomaly pohyb
      sipka.setMoving(true);  // zapnuti pohybu sipky
      sipka.setFadeAlpha(1.0f);
      // The arrow is told to leave the scene after 7 seconds, so the test arrows remove
      // themselves.
      sipka.elementLeave(7d);  // ukonci po 7 sekundach

      BaseGame.scene().addElement(sipka);
      }

    }



  //-----------------------------------------------------------------------------
  public static boolean getDayNight() {
    return dayNight;
    }


  /**
     Create element for moon/sun effect in game level
     @return element
   */
  static SceneElement CreateMoonEffect() {

    EffectMoon moon;

    // Locked on EffectMoon.class so that the dayNight toggle and the sun and moon caches are read
    // and written together.
    synchronized(EffectMoon.class) {
      
      if(EffectMoon.videoJupiter) {
        moon = EffectMoon.createJupiter();
      } else {

        // Each call alternates between sun and moon, and both are skipped while the Jupiter video
        // is active.
        dayNight = ! dayNight;
        if(dayNight) {            // day/night
          if(effectSun == null) {
            moon = EffectMoon.createSun();
            effectSun = moon;
            } else {
            // Only one sun and one moon are ever created. Later levels reuse them and restart the
            // video from the start.
            moon = effectSun; // re-use of already created video element
            moon.restartVideo();
            }
          } else {
          if(effectMoon == null) {
            moon = EffectMoon.createMoon();
            effectMoon = moon;
            } else {
            moon = effectMoon; // re-use of already created video element
            moon.restartVideo();
            }
          }
      }

      // Every path, including Jupiter, resets the element before it is returned.
      moon.restart();

      return moon;

      }

    }

}  // konec tridy SpriteFactory
