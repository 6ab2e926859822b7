package game.movement;

import android.graphics.PointF;

/**
 * Extra motion of a scene element, stepped with the game and added to its drawn position.
 */
public interface ObjectMover
{
  void setActive(boolean active);

  void gameStep(double delta);

  /** offset relative to the element's position */
  PointF getDeltaPosition();
}
