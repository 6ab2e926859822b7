package game.geometry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Comparators
{
  public static final Comparator<Vertex> comparePointByX = new Comparator<Vertex>()
  {
    @Override
    public int compare(Vertex a, Vertex b)
    {
      int result = Double.compare(a.x, b.x);
      // by y within one x, so a vertical edge's ends stay next to each other in the sweep
      return result != 0 ? result : Double.compare(a.y, b.y);
    }
  };

  /** Pairs the left and right ends of the same outline edge. */
  static final Comparator<TriangleVertex> compareTriangleVertexByLine = new Comparator<TriangleVertex>()
  {
    @Override
    public int compare(TriangleVertex a, TriangleVertex b)
    {
      // Both ends of one edge carry the same line, so they compare equal here.
      return Integer.compare(a.line.index, b.line.index);
    }
  };

  /** Top to bottom by the mean y of both ends. */
  static final Comparator<TriangleLine> compareTriangleLineByVertexY = new Comparator<TriangleLine>()
  {
    @Override
    public int compare(TriangleLine a, TriangleLine b)
    {
      // Comparing the sums gives the same order as the means, without dividing.
      return Double.compare(a.left.vertex.y + a.right.vertex.y, b.left.vertex.y + b.right.vertex.y);
    }
  };

  static final Comparator<Map.Entry<Double, Vertex>> compareVertexByDistance = new Comparator<Map.Entry<Double, Vertex>>()
  {
    @Override
    public int compare(Map.Entry<Double, Vertex> a, Map.Entry<Double, Vertex> b)
    {
      return Double.compare(a.getKey(), b.getKey());
    }
  };

  /**
   * Orders vertices by their values in the given map; vertices without a value come last. Only
   * the same vertex compares equal, so a TreeMap keeps vertices with equal values.
   */
  public static class VertexByDoubleComparator implements Comparator<Vertex>
  {
    private final HashMap<Vertex, Double> values;

    public VertexByDoubleComparator(HashMap<Vertex, Double> values)
    {
      this.values = values;
    }

    @Override
    public int compare(Vertex a, Vertex b)
    {
      // Without this check, the same vertex would compare unequal to itself through the identity
      // tie-break.
      if (a == b)
        return 0;
      Double da = values.get(a);
      Double db = values.get(b);
      int result;
      if (da == null || db == null)
        result = (da == null ? 1 : 0) - (db == null ? 1 : 0);
      else
        result = Double.compare(da, db);
      if (result == 0)
        result = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
      return result;
    }
  }
}
