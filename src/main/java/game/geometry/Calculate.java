package game.geometry;

public class Calculate
{
  public static double distance(Vertex a, Vertex b)
  {
    return distance(b.x - a.x, b.y - a.y);
  }

  public static double distance(double dx, double dy)
  {
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Manhattan distance |dx| + |dy|.
   */
  public static double orthoDistance(Vertex a, Vertex b)
  {
    return Math.abs(b.x - a.x) + Math.abs(b.y - a.y);
  }

  /**
   * Angle in degrees brought into [-180, 180); e.g. 270 gives -90, 180 gives -180.
   */
  public static float normalizeAngle(float deg)
  {
    // Java's % keeps the dividend's sign: -190 gives -10 % 360 = -10, plus 360 is 350, minus 180
    // is 170.
    float a = (deg + 180) % 360;
    if (a < 0)
      a += 360;
    return a - 180;
  }
}
