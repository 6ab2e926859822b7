/*
 * Produces an oscillating offset around an object's position. Each gameStep while active advances
 * two phase angles by speed times delta, sets the offset to amplitudeX times cos(angleX) and
 * amplitudeY times sin(angleY), then wraps the angles. Callers add getDeltaPosition to the
 * object's own position.
 */
package game.movement;

import android.graphics.PointF;

import game.GameStepObject;

/**
 * kmitavý pohyb kolem pozice objektu
 */
public class FlutterMover implements ObjectMover, GameStepObject
{
  /** tento pohyb je povolený */
  private boolean active;
  private final double flutterX;
  private final double flutterY;
  private double flutterAngleX;
  private double flutterAngleY;
  private final double flutterSpeedX;
  private final double flutterSpeedY;

  private final PointF deltaPosition = new PointF(0, 0);
  private int gameStepPrio = -1;


  public FlutterMover(float x, float y, float anglex, float angley, float speedx, float speedy)
  {
    // Starts active only when an amplitude is positive; setActive can override this.
    this.active = x > 0 || y > 0;
    this.flutterX = x;
    this.flutterY = y;
    this.flutterAngleX = anglex;
    this.flutterAngleY = angley;
    this.flutterSpeedX = speedx;
    this.flutterSpeedY = speedy;
  }

  /** povoleni */
  @Override
  public void setActive(boolean active)
  {
    this.active = active;
  }

  @Override
  public void gameStep(double delta)
  {
    if (active)
    {
      flutterAngleX += flutterSpeedX * delta;
      flutterAngleY += flutterSpeedY * delta;
      // Example: amplitude 2 at angle 0 gives an x offset of 2; with speed pi/2 and delta 1 the
      // next step moves the angle to pi/2 and the offset to about 0.
      deltaPosition.x = (float) (flutterX * Math.cos(flutterAngleX));
      deltaPosition.y = (float) (flutterY * Math.sin(flutterAngleY));
      // Wrapping after the offset is computed changes nothing, since cos and sin repeat every 2
      // pi; an angle of 6.6 becomes about 0.32.
      flutterAngleX = normalizeAngle(flutterAngleX);
      flutterAngleY = normalizeAngle(flutterAngleY);
    }
  }

  /** relativní poloha (vztahá se k pozici objektu) */
  @Override
  public PointF getDeltaPosition()
  {
    // The same PointF is returned and updated in place, and it keeps its last value while
    // inactive.
    return deltaPosition;
  }

  /** normalizace uhlu abychom to zbytecne neroztahovali na gigantický radiany */
  private double normalizeAngle(double angle)
  {
    if (angle > 6.5)
    {
      angle -= 2 * Math.PI;
    }
    if (angle < -6.5)
    {
      angle += 2 * Math.PI;
    }
    return angle;
  }

  @Override
  public int getGameStepPrio()
  {
    return gameStepPrio;
  }

  @Override
  public void setGameStepPrio(int priority)
  {
    this.gameStepPrio = priority;
  }
}
