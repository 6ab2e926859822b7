package game.geometry;

/**
 * Directed segment from a to b; x() and y() give its components b - a.
 */
public class Vector
{
  /**
   * The vertices are held, not copied, so moving a vertex changes x() and y().
   */
  public Vertex a;
  public Vertex b;

  public Vector(Vertex a, Vertex b)
  {
    this.a = a;
    this.b = b;
  }

  public double x()
  {
    return b.x - a.x;
  }

  public double y()
  {
    return b.y - a.y;
  }
}
