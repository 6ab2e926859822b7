package game.geometry;

/**
 * Edge of a polygon or of a movement graph.
 */
public class PolygonLine extends Vector
{
  /**
   * Shared by the two ends of one edge, which compareTriangleVertexByLine pairs by it.
   */
  int index;

  public PolygonLine(Vertex a, Vertex b)
  {
    super(a, b);
  }

  /**
   * With link set, the line becomes a's outgoing (v) and b's incoming (u) outline line.
   */
  PolygonLine(Vertex a, Vertex b, boolean link)
  {
    super(a, b);
    if (link)
    {
      // These links overwrite any earlier ones the two vertices had.
      a.v = this;
      b.u = this;
    }
  }

  public double getLength()
  {
    return Calculate.distance(a, b);
  }

  public double getOrthoLength()
  {
    return Calculate.orthoDistance(a, b);
  }

  /**
   * Point at ratio r along the line: 0 gives a, 1 gives b.
   */
  public Vertex getRelativePoint(double r)
  {
    // a (0,0), b (10,4) and r 0.5 give (5,2); r outside 0 to 1 gives points beyond the ends.
    return new Vertex(a.x + x() * r, a.y + y() * r);
  }
}
