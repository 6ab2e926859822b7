package game.movement.polygon;

import android.graphics.PointF;

import game.elements.Computer;

/**
 * Plans one leg of a computer's move. The plain helper moves along one axis per leg: horizontally
 * when the target is at least as far in x as in y, else vertically; the computer's stop axes end
 * the leg at the target's coordinate and the next leg is planned from there.
 */
public class MoveHelper
{
  /** shared by every computer that has no mover of its own */
  public static MoveHelper rectMover = new MoveHelper();

  Computer parent = null;
  float direction = 0;
  double interval = 0;
  PointF shortestPathTargetPoint = null;

  public void setParent(Computer parent)
  {
    this.parent = parent;
  }

  public void callDestinationMove(PointF from, PointF to)
  {
    float dx = to.x - from.x;
    float dy = to.y - from.y;
    double distance;
    // Ties go horizontal. For dx = -5, dy = 5 the direction is 180 and the distance 5.
    if (Math.abs(dx) >= Math.abs(dy))
    {
      direction = dx >= 0 ? 0 : 180;
      distance = Math.abs(dx);
    }
    else
    {
      // dy is never 0 here, because |dx| >= 0 would have taken the first branch.
      direction = dy > 0 ? 90 : 270;
      distance = Math.abs(dy);
    }
    interval = intervalFor(distance);
    // Null makes the computer stop at the target itself.
    shortestPathTargetPoint = null;
  }

  /** time the parent needs for the distance, 0 when it cannot move */
  double intervalFor(double distance)
  {
    // With no parent or a speed of 0 or less, the interval is 0 rather than a division by zero.
    float speed = parent == null ? 0 : parent.getSpeed();
    return speed > 0 ? distance / speed : 0;
  }

  /** degrees, 0 = +x, 90 = +y */
  public float getDirection()
  {
    return direction;
  }

  public double getInterval()
  {
    return interval;
  }

  /** next waypoint to stop at, or null to stop at the target itself */
  public PointF getShortestPathTargetPoint()
  {
    return shortestPathTargetPoint;
  }

  public void reset()
  {
    interval = 0;
    shortestPathTargetPoint = null;
  }
}
