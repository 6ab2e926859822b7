package game.geometry;

/**
 * Slab piece between two edge pieces: v1, v2 are the upper piece's left and right ends, v3, v4
 * the lower one's.
 */
public class Quad
{
  public final Vertex v1;
  public final Vertex v2;
  public final Vertex v3;
  public final Vertex v4;

  Quad(TriangleVertex a, TriangleVertex b, TriangleVertex c, TriangleVertex d)
  {
    // Only the vertices are kept; the edges the ends lay on are dropped.
    v1 = a.vertex;
    v2 = b.vertex;
    v3 = c.vertex;
    v4 = d.vertex;
  }
}
