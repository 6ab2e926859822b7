package game.geometry;

/**
 * Crossing of two lines; u and v are the lines (either may be null), uFactor and vFactor the
 * parameters of the point along them.
 */
public class IntersectionPoint extends Vertex
{
  double uFactor;
  double vFactor;

  IntersectionPoint(double x, double y, PolygonLine L1, PolygonLine L2)
  {
    super(x, y);
    // Vertex's u and v fields hold the two crossing lines here.
    u = L1;
    v = L2;
  }
}
